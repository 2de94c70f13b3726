/*
 * Checks the GEOFILE data source on sample files in the /geo test resource folder. load resolves a
 * file name against that folder, builds a file URI and runs one Load query with the extra
 * parameters given. Each test compares chosen columns of the reply, or the message of the
 * DatasetException thrown. The cases cover GeoJSON, Esri JSON, GML, zipped shapefiles, DXF
 * drawings, a folder of drawings, and reprojection through the crs parameter.
 */
package com.mivalor.geoanalytics.datasource;

import static com.mivalor.geoanalytics.Queries.execute;
import static com.mivalor.geoanalytics.Queries.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GeoFileTest {

    private static String load(String file, String parameters) throws Exception {
        // getResource gives the folder's location on the test class path. Going through Path lets
        // the file name be resolved against it, and toUri turns the result back into an absolute
        // file URI.
        final String url = Path.of(GeoFileTest.class.getResource("/geo").toURI()).resolve(file).toUri().toString();
        // parameters are appended right after the closing quote of url, so each must begin with ",
        // ". An empty string adds no parameters at all, as the last test does for mercator.data.
        return execute("SELECT * FROM Load(dataset='G')\nDATASOURCE G GEOFILE url='" + url + "'" + parameters + "\n");
    }

    @Test
    void geoJsonKeepsPropertiesAndTheFeaturesOfOneGeometryType() throws Exception {
        // The same file gives different rows for different expectedGeomType values. With none
        // given, the two point features Alpha and Beta come back. With 'line' only Road comes
        // back. So each load yields features of one geometry type, and the properties pop,
        // capital, name and id are kept as columns.
        assertEquals("[18.07,59.33]\t1200.5\ttrue\tAlpha\t1\n[11.97,57.71]\t300\tfalse\tBeta\t2\n",
                table(load("places.geojson", ", keyField='id'"), "G_Geometry\tpop\tcapital\tname\tid"));
        assertEquals("[[0,0],[1,1]]\t0\tfalse\tRoad\t3\n",
                table(load("places.geojson", ", keyField='id', expectedGeomType='line'"), "G_Geometry\tpop\tcapital\tname\tid"));
    }

    @Test
    void esriJsonIsReadByItsContent() throws Exception {
        // The file ends in .json, not .geojson, and is still read as Esri JSON. The third row is a
        // multipolygon: its first polygon has a hole (the second ring), and a separate triangle
        // follows.
        assertEquals("[[[0,0],[0,1],[1,1],[1,0],[0,0]]]\t1\t1\tSquare\n[[[10,10],[10,12],[12,12],[12,10],[10,10]]]\t2\t4\tOther\n"
                + "[[[[20,20],[20,22],[22,22],[22,20],[20,20]],[[21,21],[21.5,21],[21.5,21.5],[21,21]]],[[[30,30],[30,31],[31,31],[30,30]]]]\t3\t1\tIslands\n",
                table(load("areas.json", ", keyField='OBJECTID'"), "G_Geometry\tOBJECTID\tAREA\tNAME"));
    }

    @Test
    void gmlReadsIndentedCoordinatesHolesAndMultiPolygons() throws Exception {
        // P1 has an outer ring and one hole. P3 is a multipolygon of two triangles, so its
        // geometry has one more level of brackets than P1's.
        assertEquals("P1\t[[[0,0],[1,0],[1,1],[0,0]],[[0.5,0.2],[0.8,0.2],[0.8,0.5],[0.5,0.2]]]\nP2\t[[[5,5],[6,5],[6,6],[5,5]]]\n"
                + "P3\t[[[[0,0],[2,0],[0,2],[0,0]]],[[[10,10],[12,10],[10,12],[10,10]]]]\nP4\t[[[0,0],[3,0],[0,3],[0,0]]]\n",
                table(load("parcels.gml", ", keyField='Parcel_id'"), "Parcel_id\tG_Geometry"));
    }

    @Test
    void zippedShapefileIsReprojectedByItsPrj() throws Exception {
        // The shapefile's coordinates come out in degrees, e.g. [18.07,59.33] for Stockholm, so
        // its .prj projection is converted. The second file names type='shape' explicitly; its
        // polygon keeps a hole from (2,2) to (4,4).
        assertEquals("[18.07,59.33]\tStockholm\t975551\n[11.97,57.71]\tGoteborg\t587549\n",
                table(load("cities.zip", ", keyField='NAME'"), "Geometry\tNAME\tPOP"));
        assertEquals("[[[0,0],[0,10],[10,10],[10,0],[0,0]],[[2,2],[4,2],[4,4],[2,4],[2,2]]]\tP1\t96\n",
                table(load("parcels.zip", ", type='shape', keyField='ID'"), "Geometry\tID\tAREA"));
    }

    @Test
    void dxfReadsEntitiesBlocksAndFolders() throws Exception {
        // All entities of drawing.dxf are loaded with no geometry type filter; the next line
        // expects exactly 10 rows. The checks after it match fragments, because arc and spline
        // points are computed coordinates.
        final String lines = table(load("drawing.dxf", ", keyField='entityId'"), "G_Geometry\tfileName\tlayerName\tentityType\tentityId");
        assertEquals(10, lines.split("\n").length);
        assertTrue(lines.contains(",-1],") && lines.contains("\tLWPOLYLINE\t21\n"), "a bulge of 1 is a half circle below");
        // 2.414213562373095 equals 1 + √2.
        assertTrue(lines.contains(",-2.414213562373095],") && lines.contains("\tLWPOLYLINE\t32\n"), "a bulge over 1 is an arc over 180 degrees");
        assertTrue(lines.contains("[[0,0],[1,0],[1,1],[0,0]]\tdrawing\troads\tPOLYLINE\t22\n"), lines);
        assertTrue(lines.contains(",[1,1],") && lines.contains("\tSPLINE\t28\n"), "the spline's middle point");
        // The block line is inserted three times with different scale, rotation or mirroring.
        // Every copy keeps the block's own id, B1, and layer 0.
        assertTrue(lines.contains("[[100,100],[100,102]]\tdrawing\t0\tLINE\tB1\n"), "the block line, scaled by 2 and turned 90 degrees");
        assertTrue(lines.contains("[[10,20],[10,22]]\tdrawing\t0\tLINE\tB1\n"), "scaled by 2 along x, then turned 90 degrees");
        assertTrue(lines.contains("[[10,20],[10,18]]\tdrawing\t0\tLINE\tB1\n"), "mirrored and scaled by 2 along x, then turned 90 degrees");
        // Filtering on 'point' keeps the POINT, TEXT and MTEXT entities. The TEXT column holds
        // their text and is empty for the plain POINT.
        assertEquals("[5,6]\tdrawing\tmarks\tPOINT\t10\t\n[1,2]\tdrawing\tmarks\tTEXT\t11\tHello\n[3,4]\tdrawing\tmarks\tMTEXT\t12\tLong text\n",
                table(load("drawing.dxf", ", keyField='entityId', expectedGeomType='point'"), "G_Geometry\tfileName\tlayerName\tentityType\tentityId\tTEXT"));
        // plans is a folder. The rows carry fileName a and b, so each drawing in it is read and
        // named by its file.
        assertEquals("[[0,0],[3,4]]\ta\twalls\tLINE\tA1\n[[0,0],[1,0],[1,1],[0,0]]\tb\twalls\tLWPOLYLINE\tB1\n",
                table(load("plans", ", keyField='entityId'"), "G_Geometry\tfileName\tlayerName\tentityType\tentityId"));
    }

    @Test
    void crsParameterReprojectsAndUnknownFilesAreRefused() throws Exception {
        // The expected coordinates keep the full doubles of the reprojection, which lands within
        // about 1e-8 degrees of 18.07, 59.33.
        assertEquals("[18.070000003283763,59.32999999860709]\tStockholm\n",
                table(load("mercator.data", ", type='geojson', crs='EPSG:3857', keyField='name'"), "G_Geometry\tname"));
        assertEquals("The CRS EPSG:2400 is not supported. Please convert the data to WGS84 (EPSG:4326).", assertThrows(DatasetException.class,
                () -> load("mercator.data", ", type='geojson', crs='EPSG:2400'")).getMessage());
        // The template varies only the AUTHORITY code. With 3857 the same result comes back as for
        // crs='EPSG:3857', and with 3395 the CRS is refused, so the answer turns on that code.
        final String mercator1sp = "PROJCS[\"Mercator\",GEOGCS[\"WGS 84\"],PROJECTION[\"Mercator_1SP\"],AUTHORITY[\"EPSG\",\"%s\"]]";
        assertEquals("[18.070000003283763,59.32999999860709]\tStockholm\n", table(load("mercator.data",
                ", type='geojson', crs='" + String.format(mercator1sp, "3857") + "', keyField='name'"), "G_Geometry\tname"));
        // The message shows the WKT reformatted, with quotes dropped and a space after each comma,
        // rather than the text passed in.
        assertEquals("The CRS PROJCS[Mercator, GEOGCS[WGS 84], PROJECTION[Mercator_1SP], AUTHORITY[EPSG, 3395]] is not supported. Please convert the data to WGS84 (EPSG:4326).",
                assertThrows(DatasetException.class, () -> load("mercator.data", ", type='geojson', crs='" + String.format(mercator1sp, "3395") + "'")).getMessage());
        // Without a type parameter the .data extension decides. The message lists the readable
        // types.
        assertEquals("Can not read the GEOFILE of type .data only possible to read files of the types geojson, shp, gml.",
                assertThrows(DatasetException.class, () -> load("mercator.data", "")).getMessage());
    }
}
