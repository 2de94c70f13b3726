/*
 * Reduces the number of vertices in a dataset's geometries, scaling the amount by a named
 * resolution. Polygon datasets go to AreaProcessor.processArea. Line datasets with a non-null
 * envelope are simplified here with Douglas-Peucker, using an epsilon derived from the extent, the
 * row count and the mean line length. Datasets of any other geometry type, or lines with a null
 * envelope, are returned unchanged. Simplified output is named by appending "_Simplified" to the
 * dataset name.
 */
package com.mivalor.geoanalytics.operations;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

import com.mivalor.geoanalytics.areaprocessing.AreaProcessor;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;

public final class SimplifyOperation extends Operation
{
    public static final String definition;
    private final Dataset dataset;
    private final double tolerance;
    private static Logger log;
    
    /**
     * The resolution is checked before the dataset, so a bad resolution is reported even when no
     * dataset was found.
     */
    private SimplifyOperation(final Dataset dataset, final String resolution) throws ReplyException, QueryException {
        this.dataset = dataset;
        try {
            this.tolerance = SimplifyResolution.valueOf(resolution).tolerance;
        }
        catch (Exception e) {
            throw new QueryException("Invalid resolution in Simplify operation: " + resolution);
        }
        if (this.dataset == null) {
            throw new ReplyException("No dataset in simplify operation");
        }
    }
    
    public SimplifyOperation(final QueryContext ctx) throws ReplyException, QueryException {
        // The resolution defaults to Auto, a tolerance multiplier of 1.0.
        this(ctx.getDatasets().get(ctx.getParameterOrDefault("dataset", "Simplify operation")), ctx.getParameterOrDefault("resolution", "Auto"));
    }
    
    @Override
    public final OperationResult execute() {
        Dataset data = this.dataset;
        final String newName = this.dataset.getName() + "_Simplified";
        final String newGeoms = this.dataset.getName() + "_Simplified_Geometry";
        if (this.dataset.getColumnType(this.dataset.getGeometryIndex()) == ColumnType.POLYGON) {
            data = AreaProcessor.processArea(this.dataset, this.dataset.getIndexColumnName(), this.tolerance, newName, newGeoms);
        }
        else if (this.dataset.getColumnType(this.dataset.getGeometryIndex()) == ColumnType.LINE && !this.dataset.getEnvelope().isNull()) {
            data = this.simplifyDataset(newName, newGeoms);
        }
        return new OperationResult(data);
    }
    
    private Dataset simplifyDataset(final String name, final String geometry) {
        final Envelope env = this.dataset.getEnvelope();
        final int size = this.dataset.getRowCount();
        // Takes the smaller of the envelope height and the width scaled by the cosine of the
        // centre latitude; for example, 2 wide by 1 high centred at 60 degrees gives min(1, 2*0.5)
        // = 1.
        final double height = Math.min(env.getHeight(), env.getWidth() * Math.cos(env.centre().y * Math.PI / 180.0));
        // With height 1 and 100 rows, result1 = 1/10/200 = 0.0005 and result2 = 0.04/10 = 0.004.
        final double result1 = height / Math.sqrt(size) / 200.0;
        final double result2 = 0.04 / Math.sqrt(size);
        final Geometry[] geoms = this.dataset.getGeometries();
        double len = 0.0;
        for (final Geometry g : geoms) {
            len += g.getLength();
        }
        len /= geoms.length;
        // The mean line length divided by 20, so a mean length of 0.2 gives 0.01.
        len /= 20.0;
        // Averages the three terms and applies the resolution multiplier; the numbers above give
        // about 0.00483 at Auto, twice that at AutoLow and half at AutoHigh.
        final double epsilon = this.tolerance * (result1 + result2 + len) / 3.0;
        final MultiLineString[] lines = this.dataset.getLineColumn(this.dataset.getGeometryIndex());
        final MultiLineString[] newgeoms = new MultiLineString[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            // The original line is kept unless simplification yields a line type.
            newgeoms[i] = lines[i];
            try {
                final Geometry simplified = DouglasPeuckerSimplifier.simplify(lines[i], epsilon);
                if (simplified instanceof MultiLineString) {
                    newgeoms[i] = (MultiLineString)simplified;
                }
                else if (simplified instanceof LineString) {
                    // A single LineString result is wrapped so the column stays all
                    // MultiLineString; any other result type or exception keeps the original and
                    // only logs at debug level.
                    newgeoms[i] = lines[i].getFactory().createMultiLineString(new LineString[] { (LineString)simplified });
                }
                else if (SimplifyOperation.log.isDebugEnabled()) {
                    SimplifyOperation.log.debug("Failed simplifying line " + lines[i].toString());
                }
            }
            catch (Exception e) {
                if (SimplifyOperation.log.isDebugEnabled()) {
                    SimplifyOperation.log.debug("Failed simplifying line, " + e + ", " + lines[i].toString());
                }
            }
        }
        // The output holds only the index column and the new line column; other input columns are
        // not carried over.
        return new Dataset(name, new String[] { this.dataset.getIndexColumnName(), geometry }, new ColumnType[] { ColumnType.STRING, ColumnType.LINE }, this.dataset.getIndexColumnName(), new Object[] { this.dataset.getIndexValues(), newgeoms });
    }
    
    @Override
    public final OperationResult executeEmpty() {
        // Any geometry type other than LINE yields an empty POLYGON column.
        final boolean lines = this.dataset.getColumnType(this.dataset.getGeometryIndex()) == ColumnType.LINE;
        final Dataset data = new Dataset(this.dataset.getName() + "_Simplified", new String[] { this.dataset.getIndexColumnName(), this.dataset.getName() + "_Simplified_Geometry" }, new ColumnType[] { ColumnType.STRING, lines ? ColumnType.LINE : ColumnType.POLYGON }, this.dataset.getIndexColumnName(), new Object[] { ArrayUtils.EMPTY_STRING_ARRAY, lines ? new MultiLineString[0] : new MultiPolygon[0] });
        return new OperationResult(data);
    }
    
    static {
        // Each resolution uses its own name as both option value and label.
        definition = Parameter.toOperationJson("Simplify", null, new Parameter("dataset", "dataset", "Geometries to simplify"), new Parameter("resolution", "string", "Resolution").setOptions(SimplifyResolution.AutoLow.names(), SimplifyResolution.Auto.names(), SimplifyResolution.AutoHigh.names()).setDefaultValue("Auto"));
        SimplifyOperation.log = Logger.getLogger("com.mivalor.geoanalytics.operations.SimplifyOperation");
    }
}
