/*
 * Abstract hook that processes one Bounds value, emitting results into a FeatureSink.
 */
package com.mivalor.areafiltering;

public abstract class Handler {
    public abstract void process(Bounds aFile, FeatureSink aDataSink);
}
