/*
 * Maps each resolution name to a tolerance multiplier: AutoLow doubles it, AutoHigh halves it.
 */
package com.mivalor.geoanalytics.operations;

enum SimplifyResolution
{
    AutoLow(2.0), 
    Auto(1.0), 
    AutoHigh(0.5);
    
    final double tolerance;
    
    private SimplifyResolution(final double tolerance) {
        this.tolerance = tolerance;
    }
    
    /**
     * Returns the name twice, as the value and label pair that Parameter.setOptions takes.
     */
    final String[] names() {
        return new String[] { this.toString(), this.toString() };
    }
}
