/*
 * Assigns each point to a rectangular grid cell and builds a chain of coarser grids, each level's
 * cells levelFactor times larger per side. execute outputs one two-column table per level: the
 * first maps row keys to base cell ids "x|y", and each later one maps a cell id to its parent cell
 * id. executeEmpty outputs the same tables with no rows. When the sequence equals Constants.ONE,
 * or the dataset is inline, it also adds script text that computes the same cells from the source
 * table. Grid names encode cell height and width, so tables, field lists and script agree on
 * names.
 */
package com.mivalor.geoanalytics.operations;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.Point;

import com.mivalor.geoanalytics.data.ReplyException;
import com.mivalor.geoanalytics.data.ServiceException;
import com.mivalor.geoanalytics.datasource.ColumnType;
import com.mivalor.geoanalytics.datasource.Dataset;
import com.mivalor.geoanalytics.datasource.GeometryColumns;

public final class SpatialIndexOperation extends Operation
{
    private final String[] ids;
    private final String keyColumn;
    private final Point[] points;
    private final double cellWidth;
    private final double cellHeight;
    private final boolean inline;
    private final int levels;
    private final int levelFactor;
    private final boolean replaceMode;
    private final String geometryColumn;
    private String xColumn;
    private String yColumn;
    private final String tableName;
    
    public SpatialIndexOperation(final QueryContext ctx) throws ServiceException {
        final Dataset data = ctx.getDatasets().get(ctx.getRequiredParameter("dataset", "Spatial Index operation"));
        if (data == null) {
            throw new ReplyException("Dataset named " + ctx.getRequiredParameter("dataset", "Spatial Index operation") + " not found in Spatial Index operation.");
        }
        // Inline holds only when metadata _mainType is "inline" in any case and geometryType is
        // not LOCATIONNAMEDPOINT.
        this.inline = ("inline".equalsIgnoreCase((String)data.getMetadata().get("_mainType")) && !"LOCATIONNAMEDPOINT".equalsIgnoreCase((String)data.getMetadata().get("geometryType")));
        this.ids = data.getIndexValues();
        this.keyColumn = data.getIndexColumnName();
        try {
            this.points = data.getPointColumn(data.getGeometryIndex());
        }
        catch (Exception e) {
            throw new ReplyException("The dataset in the binning operation must have point geometries.");
        }
        // With the defaults, cells are 0.04 high and 0.04*1.5 = 0.06 wide.
        final double size = ctx.getDoubleParameter("gridSize", 0.04, "Spatial Index operation");
        final double ratio = ctx.getDoubleParameter("gridWidthHeightRatio", 1.5, "Spatial Index operation");
        this.cellHeight = size;
        this.cellWidth = size * ratio;
        // The defaults give six levels, each four times the previous cell size per side.
        this.levels = ctx.getIntParameter("nLevels", 6, "Spatial Index operation");
        this.levelFactor = ctx.getIntParameter("levelFactor", 4, "Spatial Index operation");
        this.replaceMode = (ctx.getSequence() == Constants.ONE);
        // xColumn and yColumn stay null for non-inline data; they are read only when building
        // inline script.
        if (this.inline) {
            this.tableName = (String)data.getMetadata().get("tableName");
            final GeometryColumns cols = new GeometryColumns(data.getMetadata());
            this.geometryColumn = cols.getGeometryColumn();
            this.xColumn = cols.getXColumn();
            this.yColumn = cols.getYColumn();
        }
        else {
            this.geometryColumn = null;
            this.tableName = "";
        }
    }
    
    /**
     * Dots become underscores, so if formatNumber gives "0.04" and "0.06", the name is
     * "MivalorSIndexH0_04W0_06".
     */
    private static String gridName(final double width, final double height) {
        return "MivalorSIndexH" + formatCellSize(height) + 'W' + formatCellSize(width);
    }
    
    private static String formatCellSize(final double size) {
        return BinningOperation.formatNumber(size).replace('.', '_');
    }
    
    @Override
    public final OperationResult executeEmpty() {
        final OperationResult result = new OperationResult();
        double width = this.cellWidth;
        double height = this.cellHeight;
        String prevColumn = this.keyColumn;
        String fields = "";
        // Each table is keyed by the previous level's column, starting from the dataset key, so
        // the empty tables chain the same way as those from execute.
        for (int i = 0; i < this.levels; ++i) {
            final String name = gridName(width, height);
            // Builds a comma-separated list of every level's grid name.
            if (i > 0) {
                fields += ',';
            }
            fields += name;
            final Dataset data = new Dataset(name + "Table", new String[] { prevColumn, name }, new ColumnType[] { ColumnType.STRING, ColumnType.STRING }, prevColumn, new Object[] { ArrayUtils.EMPTY_STRING_ARRAY, ArrayUtils.EMPTY_STRING_ARRAY });
            result.addDataset(data);
            width *= this.levelFactor;
            height *= this.levelFactor;
            prevColumn = name;
        }
        if (this.replaceMode) {
            result.addColumn("_MivalorSIndexFields='" + fields + "'\n", ColumnMode.PREPEND);
        }
        if (this.inline) {
            // Keeps the text after the first dot; a key with no dot gives indexOf -1 and keeps the
            // whole name.
            final String cName = this.keyColumn.substring(this.keyColumn.indexOf('.') + 1, this.keyColumn.length());
            final String script = "_MivalorSIndexFields='" + fields + "'\n\n";
            String geoScript;
            // With separate x and y columns the cell is floor(x/width) and floor(y/height);
            // otherwise both coordinates are parsed from the bracketed "x,y" text in the geometry
            // column.
            if (this.yColumn != null) {
                geoScript = script + String.format(Locale.US, "gridtype=replace('MivalorSIndexH%1$sW%2$s', '.', '_')\n[$(gridtype)Table]:\nLoad\n  [%3$s],\n  floor([%4$s]/%2$s) & '|' & floor([%5$s]/%1$s) as  \"$(gridtype)\"\nresident [%6$s]\n;\n\n", BinningOperation.formatNumber(this.cellHeight), BinningOperation.formatNumber(this.cellWidth), cName, this.xColumn, this.yColumn, this.tableName) + levelScript(this.cellHeight, this.cellWidth, this.levels, this.levelFactor);
            }
            else {
                geoScript = script + String.format(Locale.US, "gridtype=replace('MivalorSIndexH%1$sW%2$s', '.', '_')\n[$(gridtype)Table]:\nLoad\n  [%3$s],\n  floor(subfield(TextBetween([%4$s], '[', ']'), ',' ,1)/%2$s) & '|' & floor(subfield(TextBetween([%4$s], '[', ']'), ',' ,2)/%1$s) as  \"$(gridtype)\"\nresident [%5$s]\n;\n\n", BinningOperation.formatNumber(this.cellHeight), BinningOperation.formatNumber(this.cellWidth), cName, this.geometryColumn, this.tableName) + levelScript(this.cellHeight, this.cellWidth, this.levels, this.levelFactor);
            }
            result.addColumn(geoScript, ColumnMode.REPLACE);
        }
        return result;
    }
    
    @Override
    public final OperationResult execute() {
        final String name = gridName(this.cellWidth, this.cellHeight);
        final int rows = this.ids.length;
        final String[] cellIds = new String[this.ids.length];
        for (int i = 0; i < rows; ++i) {
            final Point p = this.points[i];
            // floor keeps negative coordinates in the lower cell; point (0.13, 0.05) with 0.06 by
            // 0.04 cells gives "2|1", and x = -0.01 gives -1.
            final int x = (int)Math.floor(p.getX() / this.cellWidth);
            final int y = (int)Math.floor(p.getY() / this.cellHeight);
            cellIds[i] = x + "|" + y;
        }
        final Dataset data = new Dataset(name + "Table", new String[] { this.keyColumn, name }, new ColumnType[] { ColumnType.STRING, ColumnType.STRING }, this.keyColumn, new Object[] { this.ids, cellIds });
        final OperationResult result = new OperationResult(data);
        double prevWidth = this.cellWidth;
        double prevHeight = this.cellHeight;
        String parentName = name;
        String[] parentIds = cellIds;
        // Starts at 1 because the base level table is already built above.
        for (int j = 1; j < this.levels; ++j) {
            final HashSet<String> uniqueCells = new HashSet<String>();
            prevWidth *= this.levelFactor;
            prevHeight *= this.levelFactor;
            final String prevName = parentName;
            parentName = gridName(prevWidth, prevHeight);
            // Removes duplicates so each child cell appears once in its parent table.
            Collections.addAll(uniqueCells, parentIds);
            parentIds = new String[uniqueCells.size()];
            final String[] childIds = new String[uniqueCells.size()];
            int k = 0;
            for (final String s : uniqueCells) {
                final String[] c = s.split("[|]");
                // Floor division by the factor maps a child cell to its parent, so "-1|5" with
                // factor 4 becomes "-1|1".
                final int x2 = (int)Math.floor(Integer.parseInt(c[0]) / (double)this.levelFactor);
                final int y2 = (int)Math.floor(Integer.parseInt(c[1]) / (double)this.levelFactor);
                childIds[k] = s;
                // The parent ids become the next level's children; duplicates among them are
                // collapsed at the top of the next pass.
                parentIds[k] = x2 + "|" + y2;
                ++k;
            }
            // Keyed by the previous level's name, so each table joins to the one before it.
            final Dataset parentData = new Dataset(parentName + "Table", new String[] { prevName, parentName }, new ColumnType[] { ColumnType.STRING, ColumnType.STRING }, prevName, new Object[] { childIds, parentIds });
            result.addDataset(parentData);
        }
        return result;
    }
    
    /**
     * The script loops levels-1 times, multiplying the cell size by the factor each time and
     * deriving parent cells the same way execute does; the where not exists clause loads each
     * child cell only once.
     */
    private static String levelScript(final double height, final double width, final int levels, final double factor) {
        return String.format(Locale.US, "gridHeight=%1$s\ngridWidth=%2$s\n\n\nfor a=1 to %3$d\n  prevgridtype=gridtype\n  gridHeight=%4$s*gridHeight\n  gridWidth=%4$s*gridWidth\n  gridtype=replace('MivalorSIndexH'&$(#gridHeight)&'W'&$(#gridWidth),'.','_')\n  [$(gridtype)Table]:\n  Load\n    \"$(prevgridtype)\" as \"$(prevgridtype)\",\n    \"$(prevgridtype)\" as \"$(gridtype)$(prevgridtype)\",\n    floor(subfield(\"$(prevgridtype)\",'|',1)/%4$s) & '|' & floor(subfield(\"$(prevgridtype)\",'|',2)/%4$s) as \"$(gridtype)\"\n\n  resident [$(prevgridtype)Table]\n  where not exists('$(gridtype)$(prevgridtype)', \"$(prevgridtype)\")\n  ;\n  drop field \"$(gridtype)$(prevgridtype)\";\n\nNext\n", BinningOperation.formatNumber(height), BinningOperation.formatNumber(width), levels - 1, Double.toString(factor));
    }
}
