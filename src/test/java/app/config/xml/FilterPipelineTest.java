/*
 * Tests the XML-configured raster filter pipeline from configuration text to traced polygons. Most
 * tests write a Pipeline document into the temporary folder and run FilterPipeline.main on it.
 * They then collect every CustomPolygon element that the XMLWriter left in that folder as
 * "category tileId: coordinates" strings. The sources are StaticSource text grids, an SQL reader
 * or RaveGeoReader files, and reclassify, overlay, kernel, resample and traveler filters transform
 * them. A TileProcessor element gives the extent, resolution and tile size. Two tests build the
 * pipeline node by node through createFilter and inspect getLastFilter instead of running it.
 */
package app.config.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterPipelineTest {
    /**
     * Captures the name, tileId and posList attributes, in that order and with nothing between
     * them, so an element written any other way is not counted.
     */
    private static final Pattern POLYGON = Pattern.compile("<CustomPolygon name=\"([^\"]*)\" tileId=\"([^\"]*)\" posList=\"([^\"]*)\">");

    @TempDir
    Path dir;

    // Runs the pipeline of the configuration; the output folder is the temporary folder, kept from run to run
    private List<String> run(String elements) throws Exception {
        final Path config = dir.resolve("pipeline.xml");
        // Every literal OUT, such as the XMLWriter directory from writer(), becomes the temporary
        // folder, so the tiles land where the listing below looks; the lowercase "Out" of catOut
        // or defaultOut is not touched.
        Files.writeString(config, "<Pipeline>\n" + elements.replace("OUT", dir.toString()) + "\n</Pipeline>\n");
        FilterPipeline.main(new String[] { config.toString() });
        final List<String> polygons = new ArrayList<>();
        try (var files = Files.list(dir)) {
            // Sorting by path makes the order of polygons from several tile files the same on
            // every run, which the exact list comparisons rely on.
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                // Only XML files other than pipeline.xml are scanned; any other file is matched
                // against an empty string and yields nothing. Files left by an earlier run of the
                // same test are read again, which is why a rerun must overwrite its tile file
                // rather than add one.
                final Matcher m = POLYGON.matcher(file.toString().endsWith(".xml") && !file.equals(config) ? Files.readString(file) : "");
                while (m.find()) {
                    // The coordinate list is trimmed, giving entries such as ". t-0-0: 0.0 0.0
                    // 10.0 0.0 ...".
                    polygons.add(m.group(1) + " " + m.group(2) + ": " + m.group(3).trim());
                }
            }
        }
        return polygons;
    }

    /**
     * Shared output stage: a Vectorizer whose XMLWriter writes into the placeholder folder that
     * run() replaces.
     */
    private static String writer() {
        return "<Vectorizer name=\"vec\"><XMLWriter directory=\"OUT\"/></Vectorizer>\n";
    }

    @Test
    void staticSourceThroughKernelFilterIsTracedToXml() throws Exception {
        // A 12 by 8 grid holding a 4-wide A block with one extra A in its third row and a 2 by 2 B
        // block, traced over a 10 by 6 extent as the single tile t-0-0.
        final String pipeline = "<StaticSource name=\"land\">\n............\n............\n..AAAA......\n..AAAA..BB..\n"
                + "..AAAAA.BB..\n..AAAA......\n............\n............\n</StaticSource>\n"
                + "<KernelFilter name=\"smooth\" input=\"land\" type=\"allsame/3/1\"/>\n" + writer()
                + "<TileProcessor name=\"t\" xmin=\"0\" ymin=\"0\" xmax=\"10\" ymax=\"6\" resolution=\"1\" tileSize=\"10\"/>";
        final List<String> polygons = run(pipeline);
        assertEquals(List.of(". t-0-0: 0.0 0.0 10.0 0.0 10.0 6.0 0.0 6.0 0.0 0.0", "A t-0-0: 2.0 1.0 4.75 1.25 3.75 4.75 1.25 3.75 2.0 1.0"), polygons,
                "the lone A cell and the small B block are smoothed away");
        // The same tile name is written again into the same folder, so an equal list proves the
        // file is replaced, not appended to or duplicated.
        assertEquals(polygons, run(pipeline), "a second run writes the tile afresh");
    }

    @Test
    void filtersChainAndRunOverSeveralTiles() throws Exception {
        // The reclassify maps A to field, W to water and the rest to other, and the overlay then
        // turns every cell that is R in roads into road. The expected coordinates put the first
        // text row at the top: with four rows, row 1 spans y 2 to 3. The road therefore covers y 2
        // to 3 across the whole width, and the field keeps only its lower row, y 1 to 2.
        final List<String> classes = run("<StaticSource name=\"land\">\n......WWWW\n..AA..WWWW\n..AA..WWWW\n......WWWW\n</StaticSource>\n"
                + "<StaticSource name=\"roads\">\n..........\nRRRRRRRRRR\n..........\n..........\n</StaticSource>\n"
                + "<ReclassifyFilter name=\"classes\" input=\"land\" defaultOut=\"other\"><map cat=\"A\" catOut=\"field\"/><map cat=\"W\" catOut=\"water\"/></ReclassifyFilter>\n"
                + "<OverlayFilter name=\"merged\" input=\"classes\" input2=\"roads\"><function cat2=\"R\" catOut=\"road\"/></OverlayFilter>\n" + writer()
                + "<TileProcessor name=\"b\" xmin=\"0\" ymin=\"0\" xmax=\"10\" ymax=\"4\" resolution=\"1\" tileSize=\"10\"/>");
        assertTrue(classes.contains("field b-0-0: 2.0 2.0 2.0 1.0 4.0 1.0 4.0 2.0 2.0 2.0"), classes.toString());
        assertTrue(classes.contains("road b-0-0: 2.0 2.0 4.0 2.0 6.0 2.0 10.0 2.0 10.0 3.0 6.0 3.0 0.0 3.0 0.0 2.0 2.0 2.0"), classes.toString());
        final StringBuilder speeds = new StringBuilder();
        for (int y = 0; y < 12; y++) {
            speeds.append("5555555555\n");
        }
        // The 20 by 12 extent with tileSize 10 needs two tile columns and two tile rows, so c-1-1
        // exists only if tiles past the first are processed.
        final List<String> reach = run("<StaticSource name=\"speeds\">\n" + speeds + "</StaticSource>\n"
                + "<ResampleFilter name=\"coarse\" input=\"speeds\" resampleFactor=\"2\"/>\n"
                + "<TravelerFilter name=\"reach\" input=\"speeds\" costs=\"200000 400000\"/>\n" + writer()
                + "<TileProcessor name=\"c\" xmin=\"0\" ymin=\"0\" xmax=\"20\" ymax=\"12\" resolution=\"1\" tileSize=\"10\"/>");
        assertTrue(reach.stream().anyMatch(p -> p.startsWith("200000.0 c-1-1: ")), "the second tile is traced as well: " + reach);
        // This ReclassifyFilter has no input attribute and follows TileProcessor a; field polygons
        // in tile d show that it read the land source before that processor.
        final List<String> after = run("<StaticSource name=\"land\">\n....\n.AA.\n....\n</StaticSource>\n"
                + "<TileProcessor name=\"a\" xmin=\"0\" ymin=\"0\" xmax=\"4\" ymax=\"3\" resolution=\"1\" tileSize=\"4\"/>\n"
                + "<ReclassifyFilter name=\"classes\" defaultOut=\"other\"><map cat=\"A\" catOut=\"field\"/></ReclassifyFilter>\n" + writer()
                + "<TileProcessor name=\"d\" xmin=\"0\" ymin=\"0\" xmax=\"4\" ymax=\"3\" resolution=\"1\" tileSize=\"4\"/>");
        assertTrue(after.stream().anyMatch(p -> p.startsWith("field d-0-0: ")), "a filter after a tile processor takes the filter before it: " + after);
    }

    @Test
    void aConfigurationRefersToAClasspathResource() throws Exception {
        final FilterPipeline pipeline = new FilterPipeline();
        // The Pipeline element only refers to a classpath resource, so the nodes handed to
        // createFilter come from that resource; a last filter named land shows they were loaded.
        for (ConfigNode node : new XmlConfig(new ByteArrayInputStream("<Pipeline ref=\"resource://pipeline/land.xml\"/>".getBytes()), null).getChildren()) {
            pipeline.createFilter(node);
        }
        assertEquals("land", pipeline.getLastFilter().getName());
    }

    @Test
    void kernelFilterSmoothsWhereItsTriggerFires() throws Exception {
        final String pipeline = "<StaticSource name=\"land\">\n............\n..A.........\n........BB..\n........BB..\n............\n</StaticSource>\n"
                + "<KernelFilter name=\"smooth\" input=\"land\" type=\"allsame/3/1\" triggerType=\"TRIGGER\" triggerMin=\"0\" triggerMax=\"1\"/>\n" + writer()
                + "<TileProcessor name=\"k\" xmin=\"0\" ymin=\"0\" xmax=\"12\" ymax=\"5\" resolution=\"1\" tileSize=\"12\"/>";
        // TRIGGER is swapped for a kernel spec, leaving the kernel trigger range at 0 to 1: the
        // lone A cell is removed and the 2 by 2 B block survives.
        final List<String> lone = run(pipeline.replace("TRIGGER", "allsame/3/0.5"));
        assertTrue(lone.stream().anyMatch(p -> p.startsWith("B k-0-0: ")) && lone.stream().noneMatch(p -> p.startsWith("A ")),
                "half a point for each cell of its class: only the lone A, at most 1, is smoothed away: " + lone);
        // With the trigger disabled the kernel smooths everywhere, so neither the A cell nor the B
        // block is left.
        final List<String> all = run(pipeline.replace("TRIGGER", "disabled"));
        assertTrue(all.stream().noneMatch(p -> p.startsWith("B ") || p.startsWith("A ")), "no trigger: all is smoothed: " + all);
    }

    @Test
    void filtersTakeMoreThan127Categories() throws Exception {
        final StringBuilder many = new StringBuilder();
        final StringBuilder numbers = new StringBuilder();
        // The characters U+0100 to U+0181 give 130 distinct categories. Each one is also mapped to
        // the number i - 2, so the numeric categories run from -2 to 127.
        for (int i = 0; i < 130; i++) {
            many.append((char) (0x100 + i));
            numbers.append("<map cat=\"" + (char) (0x100 + i) + "\" catOut=\"" + (i - 2) + "\"/>");
        }
        // Four identical rows of the 130 categories; the plain source has the same shape with
        // every cell set to a.
        final String rows = many + "\n" + many + "\n" + many + "\n" + many + "\n";
        final String source = "<StaticSource name=\"many\">\n" + rows + "</StaticSource>\n<StaticSource name=\"plain\">\n"
                + rows.replaceAll("[^\n]", "a") + "</StaticSource>\n";
        final String tile = "<TileProcessor name=\"m%d\" xmin=\"0\" ymin=\"0\" xmax=\"%d\" ymax=\"%d\" resolution=\"1\" tileSize=\"200\"/>";
        final String[] filters = {
            "<ReclassifyFilter name=\"f\" input=\"many\" defaultOut=\"other\"><map cat=\"" + (char) 0x181 + "\" catOut=\"last\"/></ReclassifyFilter>",
            "<ResampleFilter name=\"f\" input=\"many\" resampleFactor=\"2\"/>",
            "<OverlayFilter name=\"f\" input=\"plain\" input2=\"many\"><function cat1=\"a\" catOut=\"x\"/></OverlayFilter>",
            "<KernelFilter name=\"f\" input=\"many\" type=\"allsame/3/1\" triggerType=\"allsame/3/1\" triggerMin=\"0\" triggerMax=\"9\"/>",
            "<ReclassifyFilter name=\"n\" input=\"many\" defaultOut=\"0\">" + numbers + "</ReclassifyFilter><TravelerFilter name=\"f\" input=\"n\" costs=\"1 2\"/>" };
        // Width and height of each case's extent, in the order of filters: the resample case with
        // factor 2 uses half of 130 by 4, that is 65 by 2.
        final int[][] sizes = { { 130, 4 }, { 65, 2 }, { 130, 4 }, { 128, 2 }, { 130, 4 } };
        for (int i = 0; i < filters.length; i++) {
            final String tileId = " m" + i + "-0-0: ";
            // A tileSize of 200 exceeds every width, so each case has the one tile m<i>-0-0, and
            // finding any polygon of it is enough.
            assertTrue(run(source + filters[i] + "\n" + writer() + String.format(tile, i, sizes[i][0], sizes[i][1])).stream().anyMatch(p -> p.contains(tileId)), filters[i]);
        }
    }

    @Test
    void readsFeaturesFromADatabaseAndWritesThePolygonsBack() throws Exception {
        // GA_TEST_DATABASE overrides the default local JDBC URL; the account is geo with password
        // geo.
        final String url = System.getenv().getOrDefault("GA_TEST_DATABASE", "jdbc:mariadb://127.0.0.1:3306/geoanalytics");
        try (Connection connection = DriverManager.getConnection(url, "geo", "geo"); Statement st = connection.createStatement()) {
            // Both tables are dropped first so that a rerun finds no rows from an earlier one.
            st.execute("DROP TABLE IF EXISTS areas");
            st.execute("DROP TABLE IF EXISTS traced");
            st.execute("CREATE TABLE areas (category VARCHAR(50), shape GEOMETRY NOT NULL)");
            st.execute("INSERT INTO areas VALUES ('forest', ST_GeomFromText('POLYGON((1 1, 5 1, 5 5, 1 5, 1 1))')),"
                    + " ('road', ST_GeomFromText('LINESTRING(0 7, 10 7)'))");
            // User and password are appended as URL parameters, after ? or after & when the URL
            // already has a query part. Each & becomes &amp; because the string is placed inside
            // an XML attribute.
            final String connect = (url + (url.contains("?") ? "&" : "?") + "user=geo&password=geo").replace("&", "&amp;");
            // The road line at y 7 with lineRadius 0.5 is expected back as the band from y 6.5 to
            // 7.5.
            run("<Source name=\"db\" defaultCategory=\"empty\"><SQLReader connectionString=\"" + connect + "\" geometryQueryField=\"shape\" lineRadius=\"0.5\">"
                    + "SELECT category, ST_AsText(shape) AS geometry FROM areas WHERE :inMBR</SQLReader></Source>\n"
                    + "<Vectorizer name=\"vec\"><SQLWriter connectionString=\"" + connect + "\" driver=\"org.mariadb.jdbc.Driver\" table=\"traced\"/></Vectorizer>\n"
                    + "<TileProcessor name=\"g\" xmin=\"0\" ymin=\"0\" xmax=\"10\" ymax=\"10\" resolution=\"0.1\" tileSize=\"100\"/>");
            final List<String> traced = new ArrayList<>();
            // Rows of the default category empty are the background and are left out; ordering by
            // category fixes the list order.
            try (ResultSet rs = st.executeQuery("SELECT category, ST_AsText(geometry) FROM traced WHERE category <> 'empty' ORDER BY category")) {
                while (rs.next()) {
                    traced.add(rs.getString(1) + " " + rs.getString(2));
                }
            }
            assertEquals(List.of("forest POLYGON((1 1,4.9750000000000005 1.0250000000000001,4.9750000000000005 4.9750000000000005,"
                    + "1.0250000000000001 4.9750000000000005,1 1))", "road POLYGON((0 6.5,10 6.5,10 7.5,0 7.5,0 6.5))"), traced);
        }
    }

    @Test
    void tileWithMoreThan255CategoriesIsSplitAndKeepsThemAll() throws Exception {
        // 300 cells, each named c<i> and so its own category, laid out 20 to a row with 5 units
        // per step; for example i = 23 gives x = 3 * 5 = 15 and y = 1 * 5 = 5.
        final StringBuilder cells = new StringBuilder("dataset grid 0.1 0.1\nclass cell 9\nattribute name string\n");
        for (int i = 0; i < 300; i++) {
            final int x = i % 20 * 5, y = i / 20 * 5;
            cells.append(String.format("object name=c%d : %d %d, %d %d, %d %d, %d %d, %d %d%n", i, x, y, x + 5, y, x + 5, y + 5, x, y + 5, x, y));
        }
        // The database file goes to the system temporary folder, not dir, so the output listing
        // never scans it.
        final Path database = Files.createTempFile("grid", ".geodb");
        Files.writeString(database, cells);
        final List<String> polygons = run("<Source name=\"rg\" defaultCategory=\"empty\"><RaveGeoReader database=\"" + database
                + "\" dataset=\"grid\" class=\"cell\" categoryAttribute=\"name\"/></Source>\n" + writer()
                + "<TileProcessor name=\"s\" xmin=\"0\" ymin=\"0\" xmax=\"10\" ymax=\"7.5\" resolution=\"0.05\" tileSize=\"200\"/>");
        Files.delete(database);
        // Category names come back XML-escaped as &quot;c...&quot;; counting the distinct c names
        // checks that all 300 categories survive the split of the tile.
        assertEquals(300, polygons.stream().map(p -> p.substring(0, p.indexOf(' '))).filter(n -> n.startsWith("&quot;c")).distinct().count());
    }

    @Test
    void readsARaveGeoDatabase() throws Exception {
        // The sample database path is resolved against the working directory.
        final String database = Path.of("stubs/ravegeo/sample.geodb").toAbsolutePath().toString();
        // Two readers feed one source: the areas, and the wells drawn as circles of radius 0.5.
        final List<String> polygons = run("<Source name=\"rg\" defaultCategory=\"empty\">"
                + "<RaveGeoReader database=\"" + database + "\" dataset=\"landuse\" class=\"area\" categoryAttribute=\"kind\"/>"
                + "<RaveGeoReader database=\"" + database + "\" dataset=\"landuse\" class=\"well\" categoryAttribute=\"kind\" pointRadius=\"0.5\"/>"
                + "</Source>\n" + writer() + "<TileProcessor name=\"h\" xmin=\"0\" ymin=\"0\" xmax=\"10\" ymax=\"10\" resolution=\"0.1\" tileSize=\"100\"/>");
        assertTrue(polygons.contains("&quot;lake&quot; h-0-0: 6.0 2.0 8.975 2.025 8.975 3.975 6.025 3.975 6.0 2.0"), polygons.toString());
        assertTrue(polygons.stream().anyMatch(p -> p.startsWith("&quot;well&quot; h-0-0: ")), polygons.toString());
        assertTrue(polygons.stream().anyMatch(p -> p.startsWith("&quot;forest&quot; h-0-0: 1.0 1.0 ")), polygons.toString());
    }
}
