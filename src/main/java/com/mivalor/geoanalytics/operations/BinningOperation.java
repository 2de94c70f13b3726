/*
 * Builds a grid of rectangular or hexagonal cells over a point dataset and returns a table that
 * pairs each point's key with the cell polygon around it, plus the cell center when the selection
 * asks for one. The constructor reads the dataset and the gridSize, gridWidthHeightRatio and type
 * parameters. execute computes the cells in Java. executeEmpty returns an empty table with the
 * same columns and, for inline table sources, attaches a generated load script that builds the
 * same kind of grid from the source table's coordinates. The fields cellIds and centers are shared
 * state: execute and executeEmpty overwrite them before createDataset reads them.
 */
package com.mivalor.geoanalytics.operations;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import static java.util.Locale.US;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import com.mivalor.areafiltering.GeometryUtil;
import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.DatasetException;
import com.mivalor.geoanalytics.datasource.GeometryColumns;
import com.mivalor.geoanalytics.datasource.Selection;

/**
 * Cell size and shape are fixed at construction, while cellIds and centers are rewritten by each
 * run.
 */
public final class BinningOperation extends Operation {

    private static final Logger LOG = Logger.getLogger("com.mivalor.geoanalytics.operations.BinningOperation");

    /**
     * Throws ServiceException when the named dataset is absent, and ReplyException when its
     * geometry column cannot be read as points or either size parameter is not a number.
     */
    public BinningOperation(QueryContext context) throws ServiceException {
        dataset = context.getDatasets().get(context.getRequiredParameter("dataset", "binning operation"));
        if (dataset == null) {
            throw new ServiceException("Dataset named " + context.getRequiredParameter("dataset", "binning operation") + " not found in Binning operation.");
        }

        String type = (String) dataset.getMetadata().get("_mainType");
        String crs = (String) dataset.getMetadata().get("crs");
        // The script path is taken only for inline datasets whose geometry type is not
        // LOCATIONNAMEDPOINT and whose crs is present and either auto or empty; a null crs turns
        // it off.
        this.hasTableSource = "inline".equalsIgnoreCase(type)
                && !"LOCATIONNAMEDPOINT".equalsIgnoreCase((String)dataset.getMetadata().get("geometryType"))
                && crs != null
                && (crs.equalsIgnoreCase("auto") || crs.isEmpty());
        if (this.hasTableSource) {
            tableName = (String) dataset.getMetadata().get("tableName");

            GeometryColumns columns = new GeometryColumns(dataset.getMetadata());
            geometryColumn = columns.getGeometryColumn();
            xColumn = columns.getXColumn();
            yColumn = columns.getYColumn();
        } else {
            // geometryColumn is final, so it must be assigned on both branches; tableName, xColumn
            // and yColumn stay null here and are read only when hasTableSource is true.
            geometryColumn = null;
        }

        // cellIds and points are parallel arrays: the rectangular branch of execute reads
        // points[i] for each index i of cellIds.
        cellIds = dataset.getIndexValues();
        keyColumn = dataset.getIndexColumnName();
        try {
            // Any exception from reading the geometry column becomes the same ReplyException, so
            // the cause is not passed on.
            points = dataset.getPointColumn(dataset.getGeometryIndex());
        } catch (Exception e) {
            throw new ReplyException("The dataset in the binning operation must have point geometries.");
        }

        double gridSize;
        try {
            gridSize = GeometryUtil.parseCommaDecimal(context.getRequiredParameter("gridSize", "binning operation"));
        } catch (NumberFormatException e) {
            throw new ReplyException("The Side length parameter in the binning operation must be a number.");
        }

        double widthHeightRatio;
        try {
            widthHeightRatio = GeometryUtil.parseCommaDecimal(context.getRequiredParameter("gridWidthHeightRatio", "binning operation"));
        } catch (NumberFormatException e) {
            throw new ReplyException("The Cell width-height-ratio parameter in the binning operation must be a number.");
        }

        this.cellHeight = gridSize;
        // Height is the side length and width is that times the ratio; gridSize 0.1 with ratio 2
        // gives cells 0.2 wide and 0.1 high.
        this.cellWidth = gridSize * widthHeightRatio;
        // The comparison ignores case through toLowerCase, and any type other than rect, including
        // a misspelling, selects hexagons.
        this.rectangular = "rect".equals(context.getParameterOrDefault("type", "RECT").toLowerCase());
        // Must run after cellWidth, cellHeight and rectangular are set, because findCenterField
        // builds the default center column name from them.
        this.hasCenterPoints = findCenterField(context.getSelection());
    }

    private boolean findCenterField(Selection selection) {
        // Default name, e.g. RH0_1W0_2_CenterPoint for a 0.2 by 0.1 rectangular grid; it is kept
        // when all columns are selected.
        this.centerField = gridLabel(cellWidth, cellHeight, rectangular) + "_CenterPoint";

        if (selection == null)
            return false;

        if (selection.isAllColumns())
            return true;

        // The first selected column ending in CenterPoint wins and its name is used as is, even if
        // its grid label differs from this one.
        for (String column:(List<String>) selection.getColumnNames()) {
            if (column.endsWith("CenterPoint")) {
                centerField = column;
                return true;
            }
        }

        return false;
    }

    private static String encodeNumber(double v) {
        String s = formatNumber(v);
        return s.replace('.','_');
    }

    /**
     * Rounds to 8 significant digits with HALF_DOWN, prints without an exponent and strips
     * trailing fractional zeros: 0.1, whose double is inexact, rounds to 0.10000000 and comes out
     * as 0.1, while 3.0 gives 3 and 100.0 gives 100.
     */
    static String formatNumber(double v) {
        String r = new BigDecimal(v, new MathContext(8, RoundingMode.HALF_DOWN)).toPlainString();
        int j = r.indexOf('.');
        if (j > 0) {
            for (int i = (r.length() - 1); i > j; --i) {
                char c = r.charAt(i);
                if (c != '0' && c != '.') {
                    return r.substring(0, i + 1);
                }
            }
            // Reached only when every fractional digit is zero, so the integer part is returned
            // without the point.
            return r.substring(0, j);
        }
        return r;
    }

    /**
     * The label is the shape letter R or H, then H with the height and W with the width, with dots
     * turned into underscores; height 0.1 and width 0.2 on a rectangular grid give RH0_1W0_2. It
     * names the polygon column and prefixes the table name.
     */
    private static String gridLabel(double cellWidth, double cellHeight, boolean rectangular) {
        final String cellType = rectangular ? "R" : "H";
        return cellType + 'H' + encodeNumber(cellHeight) + 'W' + encodeNumber(cellWidth);
    }

    @Override
    public final OperationResult execute() {
        String label = gridLabel(cellWidth, cellHeight, rectangular);

        MultiPolygon[] cells;
        if (rectangular) {
            // Compute grid-based rectangular cells.
            int count = cellIds.length;
            MultiPolygon[] geometries = new MultiPolygon[cellIds.length];
            Point[] centers = new Point[cellIds.length];
            for (int i=0; i<count; ++i) {
                Point point = points[i];
                // Floor snaps each coordinate down to its cell origin, also for negatives: x 0.35
                // with width 0.2 gives floor(1.75) * 0.2 = 0.2, and y -0.05 with height 0.1 gives
                // floor(-0.5) * 0.1 = -0.1.
                double gridStartX = Math.floor(point.getX() / cellWidth) * cellWidth;
                double gridStartY = Math.floor(point.getY() / cellHeight) * cellHeight;
                Coordinate a = new Coordinate(gridStartX, gridStartY);
                Coordinate b = new Coordinate(gridStartX, gridStartY + cellHeight);
                Coordinate c = new Coordinate(gridStartX + cellWidth, gridStartY + cellHeight);
                Coordinate d = new Coordinate(gridStartX + cellWidth, gridStartY);
                // The ring repeats a as its fifth coordinate because a JTS linear ring must be
                // closed.
                Coordinate[] cell = new Coordinate[] { a, b, c, d, a };
                // Each point gets its own MultiPolygon, so points sharing a cell produce equal but
                // separate geometries and repeated cells in the output.
                geometries[i] = point.getFactory().createMultiPolygon(new Polygon[]{point.getFactory().createPolygon(cell)});
                // Without center points, centers keeps null entries; createDataset then leaves the
                // centers column out.
                if (hasCenterPoints) {
                    Coordinate center = new Coordinate(gridStartX + cellWidth / 2, gridStartY + cellHeight / 2);
                    centers[i] = point.getFactory().createPoint(center);
                }
            }
            // Stored in the field because createDataset reads centers rather than taking it as an
            // argument.
            this.centers = centers;
            cells = geometries;
        } else {
            // buildHexPolygons also replaces the cellIds and centers fields, so createDataset
            // below sees the hex rows, not the original index values.
            cells = buildHexPolygons();

        }

        Dataset result = createDataset(label, cells);
        return new OperationResult(result);
    }

    /**
     * Rows pair cellIds[i] with cells[i] and, when center points are requested, centers[i]; the
     * table is named label plus BinningTable and keyed by keyColumn.
     */
    private Dataset createDataset(String label, MultiPolygon[] cells) {
        Dataset result;
        if (hasCenterPoints)
            result = new Dataset(label + "BinningTable",
                    new String [] {keyColumn, label, centerField},
                    new ColumnType [] { ColumnType.STRING, ColumnType.POLYGON, ColumnType.POINT},
                    keyColumn,
                    new Object[] { cellIds, cells, centers});
        else
            result = new Dataset(label + "BinningTable",
                    new String [] {keyColumn, label},
                    new ColumnType [] { ColumnType.STRING, ColumnType.POLYGON},
                    keyColumn,
                    new Object[] { cellIds, cells});
        return result;
    }


    private MultiPolygon[] buildHexPolygons() {
        List<MultiPolygon> geometries = new ArrayList<MultiPolygon>();
        List<Point> centers = new ArrayList<Point>();

        Envelope envelope = dataset.getEnvelope();
        // r and s are the horizontal and vertical radii derived from the requested width and
        // height through the first two angle constants; the six vertex offsets below scale them by
        // cos and sin of each angle.
        double r = (cellWidth / 2.0 / Math.cos(0.5235987755982988));
        double s = (cellHeight / 2.0 / Math.sin(1.5707963267948966));
        // Vertex offsets of the hexagon relative to its center.
        double p0x = r * Math.cos(0.5235987755982988);
        double p0y = s * Math.sin(0.5235987755982988);
        double p1x = r * Math.cos(1.5707963267948966);
        double p1y = s * Math.sin(1.5707963267948966);
        double p2x = r * Math.cos(2.6179938779914944);
        double p2y = s * Math.sin(2.6179938779914944);
        double p3x = r * Math.cos(3.6651914291880923);
        double p3y = s * Math.sin(3.6651914291880923);
        double p4x = r * Math.cos(4.71238898038469);
        double p4y = s * Math.sin(4.71238898038469);
        double p5x = r * Math.cos(5.759586531581287);
        double p5y = s * Math.sin(5.759586531581287);

        // Extend the grid size a bit to make sure the entire size is covered.
        double minx = envelope.getMinX() - r;
        double maxx = envelope.getMaxX() + r;
        double miny = envelope.getMinY() - s;
        double maxy = envelope.getMaxY() + s;
        double w = maxx - minx;
        double h = maxy - miny;

        List<Polygon> hexGrid = new ArrayList<Polygon>();
        List<Point> hexCenters = new ArrayList<Point>();
        GeometryFactory factory = new GeometryFactory();
        // Columns step by cellWidth and rows by three quarters of cellHeight, with odd rows
        // shifted half a cell right; the bounds round up, so w 1.0 with cellWidth 0.3 gives
        // columns 0 to 3.
        for (int i=0; i<w/cellWidth; ++i) {
            for (int j=0; j<h/(cellHeight * 0.75); ++j) {
                double cellX = minx + i * cellWidth + (j % 2) * (cellWidth * 0.5);
                double cellY = miny + j * cellHeight * 0.75;
                Coordinate[] hex = new Coordinate[7];
                hex[0] = new Coordinate(cellX + p0x, cellY + p0y);
                hex[1] = new Coordinate(cellX + p1x, cellY + p1y);
                hex[2] = new Coordinate(cellX + p2x, cellY + p2y);
                hex[3] = new Coordinate(cellX + p3x, cellY + p3y);
                hex[4] = new Coordinate(cellX + p4x, cellY + p4y);
                hex[5] = new Coordinate(cellX + p5x, cellY + p5y);
                hex[6] = new Coordinate(cellX + p0x, cellY + p0y); // Repeat the first coordinate to close the hexagon.
                hexGrid.add(factory.createPolygon(hex));
                hexCenters.add(factory.createPoint(new Coordinate(cellX, cellY)));
            }
        }

        // This local list shadows the cellIds field, so point keys are read from
        // dataset.getIndexValues() and the field is replaced only after the loop.
        List<String> cellIds = new ArrayList<String>();
        for (int i=0; i<hexGrid.size(); ++i) {
            Polygon hex = hexGrid.get(i);
            Point center = hexCenters.get(i);
            // The envelope query narrows the candidates and contains then keeps only points inside
            // the hexagon; each accepted point adds one row, so a hexagon holding three points
            // appears three times and an empty one not at all.
            List<Integer> pointIndices = dataset.query(hex.getEnvelopeInternal());
            for (Integer index:pointIndices) {
                try {
                    if (hex.contains(dataset.getGeometries()[index])) {
                        cellIds.add(dataset.getIndexValues()[index]);
                        geometries.add(factory.createMultiPolygon(new Polygon[]{hex}));
                        centers.add(center);
                    }
                } catch (DatasetException e) {
                    LOG.error(e);
                }
            }
        }

        // Output order follows the hexagon grid, not the dataset's row order.
        this.cellIds = cellIds.toArray(new String[cellIds.size()]);
        this.centers = centers.toArray(new Point[centers.size()]);
        return geometries.toArray(new MultiPolygon[geometries.size()]);
    }

    /**
     * Returns a result with no rows but the same column layout as execute; for inline table
     * sources it also supplies a load script that bins the source table itself.
     */
    @Override
    public final OperationResult executeEmpty() {
        final String label = gridLabel(cellWidth, cellHeight, rectangular);

        // Set before createDataset so the centers column, when present, holds an empty array
        // rather than null.
        this.centers = new Point[0];
        Dataset ds = createDataset(label, new MultiPolygon[0]);

        final OperationResult r = new OperationResult(ds);

        if (hasTableSource) {
            // Drops any qualifier up to the first dot, so Points.Id becomes Id; without a dot
            // indexOf gives -1 and the whole name is kept.
            final String keyColumn = this.keyColumn.substring(this.keyColumn.indexOf('.') + 1, this.keyColumn.length());
            final String gridScript;
            // Separate X and Y columns are used when yColumn is known; otherwise the coordinates
            // are parsed out of the geometry column text.
            if (yColumn != null) {
                // Separate X and Y columns are available
                if (rectangular) {
                    // Snaps coordinates down with Floor as the rectangular branch of execute does,
                    // then gridScript writes the cell text and tagScript tags the fields.
                    gridScript = String.format(US,
                            "[GridTempTable]:\nLoad\n  [%2$s],\n  Floor([%3$s]/%5$s) * %5$s as x,\n  Floor([%4$s]/%6$s) * %6$s as y\nresident [%1$s]\n",
                            tableName, keyColumn, xColumn, yColumn, formatNumber(cellWidth), formatNumber(cellHeight)) +
                            gridScript(keyColumn, cellWidth, cellHeight, label) +
                            tagScript(keyColumn, label);
                } else {
                    // Both cell sizes are divided by twice this cosine to get the hex size for the
                    // axial coordinates qq and rr; unlike formatNumber, the %f format prints six
                    // decimal places.
                    final double x = Math.cos(0.5235987755982988);
                    gridScript = String.format(US,
                            "[HexTemp1]:\nLoad\n  %2$s,\n  sqrt(3)/3 * %3$s/%5$f - 1/3 * %4$s/%6$f as qq,\n  2/3 * %4$s/%6$f as rr\nResident '%1$s'\n",
                            tableName, keyColumn, xColumn, yColumn, cellWidth/(2 * x), cellHeight/(2 * x)) +
                            hexScript(keyColumn, cellWidth/(2 * x), cellHeight/(2 * x), label) +
                            tagScript(keyColumn, label);
                }
            } else if (rectangular) {
                // The text between the brackets is split on commas, so [12.5,40.1] yields x 12.5
                // and y 40.1.
                gridScript = String.format(US,
                        "[GridTempTable]:\nLoad\n  [%2$s],\n  Floor(subfield(TextBetween([%3$s], '[', ']'), ',' ,1)/%4$s) * %4$s as x,\n  Floor(subfield(TextBetween([%3$s], '[', ']'), ',' ,2)/%5$s) * %5$s as y\nresident [%1$s]\n",
                        tableName, keyColumn, geometryColumn, formatNumber(cellWidth), formatNumber(cellHeight)) +
                        gridScript(keyColumn, cellWidth, cellHeight, label) +
                        tagScript(keyColumn, label);
            } else {
                final double x = Math.cos(0.5235987755982988);
                gridScript = String.format(US,
                        "[HexTemp1]:\nLoad\n  %2$s,\n  sqrt(3)/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,1)/%4$f - 1/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,2)/%5$f as qq,\n  2/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,2)/%5$f as rr\nResident '%1$s'\n",
                        tableName, keyColumn, geometryColumn, cellWidth/(2 * x), cellHeight/(2 * x)) +
                        hexScript(keyColumn, cellWidth/(2 * x), cellHeight/(2 * x), label) +
                        tagScript(keyColumn, label);
            }
            // The whole script is attached as a column with ColumnMode.REPLACE while the rows of
            // the result stay empty.
            r.addColumn(gridScript, ColumnMode.REPLACE);
        }

        return r;
    }

    /**
     * Starts with a semicolon to close the caller's Load statement, then turns each cell origin
     * into a closed five-point polygon text and a center at half width and half height before
     * dropping GridTempTable; width 0.2 and height 0.1 give center offsets 0.1 and 0.05.
     */
    private static String gridScript(String key, double width, double height, String label) {
        return String.format(US,
                ";\n\n[%6$sGridTable]:\nLoad\n" +
                "  [%1$s],\n" +
                "  '[[[[' & Num(x,'########','.') & ',' & Num(y,'########','.') & '],['\n" +
                "    & Num(x,'########','.') & ',' & Num(y+%3$s,'########','.') & '],['\n" +
                "    & Num(x+%2$s,'########','.') & ',' & Num(y+%3$s,'########','.') & '],['\n" +
                "    & Num(x+%2$s,'########','.') & ',' & Num(y,'########','.') & '],['\n" +
                "    & Num(x,'########','.') & ',' & Num(y,'########','.') & ']]]]' as %6$s,\n" +
                "    '[' & Num(x+%4$s,'########','.') & ',' & Num(y+%5$s,'########','.') & ']' as %6$s_CenterPoint\n" +
                "resident [GridTempTable]\n" +
                ";\n\n" +
                "drop tables GridTempTable;\n",
                key, formatNumber(width), formatNumber(height), formatNumber(width / 2), formatNumber(height /2), label);
    }

    /**
     * Adds ss = -qq - rr to form cube coordinates, measures each one's rounding error, and rounds
     * all three while recomputing the one with the largest error from the other two so they still
     * sum to zero. The rounded rq and rr are then turned back into a center lon and lat, and six
     * vertex offsets build the closed polygon. Each temporary table is dropped once the next is
     * loaded.
     */
    private static String hexScript(String key, double width, double height, String label) {
        // Same six angles as buildHexPolygons, with the hex size passed in as width and height in
        // place of r and s.
        double p0x = width * Math.cos(0.5235987755982988);
        double p1x = width * Math.cos(1.5707963267948966);
        double p2x = width * Math.cos(2.6179938779914944);
        double p3x = width * Math.cos(3.6651914291880923);
        double p4x = width * Math.cos(4.71238898038469);
        double p5x = width * Math.cos(5.759586531581287);
        double p0y = height * Math.sin(0.5235987755982988);
        double p1y = height * Math.sin(1.5707963267948966);
        double p2y = height * Math.sin(2.6179938779914944);
        double p3y = height * Math.sin(3.6651914291880923);
        double p4y = height * Math.sin(4.71238898038469);
        double p5y = height * Math.sin(5.759586531581287);
        return String.format(US,
                ";\n\n" +
                "[HexRoundTable1]:\n" +
                "Load\n" +
                "  %1$s,\n" +
                "  qq,\n" +
                "  rr,\n" +
                "  -qq - rr as ss\n" +
                "Resident [HexTemp1]\n" +
                ";\n" +
                "drop table [HexTemp1];\n\n" +
                "[HexRoundTable2]:\n" +
                "Load\n" +
                "  %1$s,\n" +
                "  qq,\n" +
                "  rr,\n" +
                "  ss,\n" +
                "  fabs(Round(qq) - qq) as qDiff,\n" +
                "  fabs(Round(rr) - rr) as rDiff,\n" +
                "  fabs(Round(ss) - ss) as sDiff\n" +
                "Resident [HexRoundTable1]\n" +
                ";\n" +
                "drop table [HexRoundTable1];\n\n" +
                "[HexRoundTable3]:\n" +
                "Load\n" +
                "  %1$s,\n" +
                "  If(qDiff > rDiff and qDiff > sDiff, -Round(rr) - Round(ss), Round(qq)) as rq,\n" +
                "  If(rDiff > sDiff and (qDiff <= rDiff or qDiff <= sDiff), -Round(qq) - Round(ss), Round(rr)) as rr,\n" +
                "  If((qDiff <= rDiff or qDiff <= sDiff) and (rDiff <= sDiff), -Round(qq) - Round(rr), Round(ss)) as rs\n" +
                "Resident [HexRoundTable2]\n" +
                ";\n" +
                "drop table [HexRoundTable2];\n\n" +
                "[HexToCoordTable]:\n" +
                "Load\n" +
                "  %1$s,\n" +
                "  (sqrt(3) * rq + sqrt(3)/2 * rr) * %3$f as lon,\n" +
                "  (3/2 * rr) * %4$f as lat\n" +
                "Resident [HexRoundTable3]\n" +
                ";\n" +
                "drop table [HexRoundTable3];\n\n" +
                "[%2$sGridTable]:\n" +
                "Load\n" +
                "  %1$s,\n" +
                "  '[[[['\n" +
                "    & Num(lon + %5$f,'########','.') & ',' & Num(lat + %11$f,'########','.') & '],['\n" +
                "    & Num(lon + %6$f,'########','.') & ',' & Num(lat + %12$f,'########','.') & '],['\n" +
                "    & Num(lon + %7$f,'########','.') & ',' & Num(lat + %13$f,'########','.') & '],['\n" +
                "    & Num(lon + %8$f,'########','.') & ',' & Num(lat + %14$f,'########','.') & '],['\n" +
                "    & Num(lon + %9$f,'########','.') & ',' & Num(lat + %15$f,'########','.') & '],['\n" +
                "    & Num(lon + %10$f,'########','.') & ',' & Num(lat + %16$f,'########','.') & '],['\n" +
                "    & Num(lon + %5$f,'########','.') & ',' & Num(lat + %11$f,'########','.')\n" +
                "    & ']]]]' as %2$s,\n" +
                "    '[' & Num(lon,'########','.') & ',' & Num(lat,'########','.') & ']' as %2$s_CenterPoint\n" +
                "Resident [HexToCoordTable]\n" +
                ";\n" +
                "drop table [HexToCoordTable];\n",
                key, label, width, height, p0x, p1x, p2x, p3x, p4x, p5x, p0y, p1y, p2y, p3y, p4y, p5y);
    }

    /**
     * Tags the polygon column as $geopolygon and its _CenterPoint column as $geopoint so the
     * loading engine reads them as geometries.
     */
    private static String tagScript(String table, String column) {
        return String.format(US, "tag field [%2$s] with '$geopolygon';\ntag field [%2$s_CenterPoint] with '$geopoint';\n", table, column);
    }

    /**
     * Index column of the dataset; it keys both the Java result and the generated script.
     */
    private final String keyColumn;
    private final String geometryColumn;
    /**
     * Point geometry for each dataset row, read once in the constructor.
     */
    private final Point[] points;
    private final double cellWidth;
    private final double cellHeight;
    // true if rectangular grid cells, false if they are hexagon grid cells.
    private boolean rectangular = true;
    /**
     * True when the selection asks for a center column; decides whether createDataset adds it.
     */
    private final boolean hasCenterPoints;
    /**
     * Name of the center column, set by findCenterField.
     */
    private String centerField;

    /**
     * Whether executeEmpty emits a load script; the constructor sets the conditions.
     */
    private final boolean hasTableSource;

    // Source table and columns used to generate the load script.
    private String tableName;
    private String xColumn;
    private String yColumn;
    /**
     * Filled by execute or executeEmpty before createDataset reads it, and null until then.
     */
    private Point[] centers;
    /**
     * Starts as the dataset's index values and is replaced by buildHexPolygons with one key per
     * point-hexagon match.
     */
    private String[] cellIds;
    private Dataset dataset;
}
