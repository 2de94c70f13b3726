/*
 * Abstract Operation subtype that only declares nine raw ArrayList fields for subclasses; nothing
 * here initializes them, so each starts null.
 */
package com.mivalor.geoanalytics.operations;

import java.util.ArrayList;

public abstract class BufferedOperation extends Operation
{
    protected ArrayList names;
    protected ArrayList types;
    protected ArrayList values;
    protected ArrayList keys;
    protected ArrayList rows;
    protected ArrayList labels;
    protected ArrayList flags;
    protected ArrayList indices;
    protected ArrayList extras;
}
