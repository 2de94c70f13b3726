/*
 * Tests the query manager through the Queries helpers and a separately started StartLocal process.
 * The cases cover the licence refusal reply, the capability listing, each inline geometry type,
 * CSV loading, header-only evaluation and the messages for refused operations, unknown data sets,
 * missing parameters and unknown columns. Most checks compare the tab-separated rows that
 * Queries.table cuts out of a reply.
 */
package com.mivalor.geoanalytics.data;

import static com.mivalor.geoanalytics.Queries.evaluate;
import static com.mivalor.geoanalytics.Queries.execute;
import static com.mivalor.geoanalytics.Queries.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalor.geoanalytics.LocalServerAccessManager;
import com.mivalor.geoanalytics.Queries;
import com.mivalor.geoanalytics.operations.QueryException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

class GeoAnalyticsIQLManagerTest {

    /**
     * Wraps the rows in inline data source T, whose first row is the header line, and loads it.
     */
    private static String load(String geometryType, String fields, String rows) throws Exception {
        return execute("SELECT * FROM Load(dataset='T')\n"
                + "DATASOURCE T INLINE tableName='T', tableFields='" + fields + "', geometryType='" + geometryType + "' {\n"
                + rows + "\n}\n");
    }

    @Test
    void startedServerReportsTheLicenceRefusal(@TempDir Path dir) throws Exception {
        final HttpServer standIn = StandInServer.start(0);
        final String services = "http://127.0.0.1:" + standIn.getAddress().getPort();
        final int port;
        // Opening and closing a socket on port 0 yields a free port for the server process to
        // bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server logs the refusal once its licence check is done
        final Path logConfig = dir.resolve("log4j.properties");
        // With the root logger at ERROR, the refusal line reaches the console only if it is logged
        // at ERROR or above.
        Files.write(logConfig, List.of("log4j.rootLogger=ERROR, out", "log4j.appender.out=org.apache.log4j.ConsoleAppender",
                "log4j.appender.out.layout=org.apache.log4j.SimpleLayout"));
        // The child JVM uses the same Java home and class path as the test. redirectErrorStream
        // merges its stderr into the stream read below.
        final Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-DlicenseService=" + services, "-Dlog4j.configuration=" + logConfig.toUri(), "-cp", System.getProperty("java.class.path"),
                "com.mivalor.geoanalytics.StartLocal", "" + port, "KEY", "test", services, services, services).redirectErrorStream(true).start();
        try {
            final BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // A null line means the process ended before logging the refusal, so the test fails
            // instead of blocking.
            do {
                line = log.readLine();
                assertNotNull(line, "the server ended without its licence check");
            } while (!line.contains("refuses every licence key"));
            Thread.sleep(500); // StartLocal marks itself unhealthy just after it logs the refusal
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // The request is testconnection followed by ";"-terminated sections. readAllBytes
                // waits until the server closes the connection and then compares the whole reply.
                new PrintStream(socket.getOutputStream(), true).print("testconnection\n;\n\n;\n");
                assertEquals("GA\n*This licence service is a stand-in and refuses every licence key.",
                        new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            server.destroyForcibly();
            standIn.stop(0);
        }
    }

    @Test
    void capabilitiesListAllowedOperationsAndDataSources() throws Exception {
        final JSONObject capabilities = (JSONObject) new JSONParser().parse(
                Queries.manager("http://127.0.0.1:9").getCapabilities(Queries.CONTEXT));
        final String operations = capabilities.get("operations").toString();
        assertTrue(operations.contains("\"name\":\"Routes\"") && operations.contains("\"name\":\"Simplify\""));
        assertTrue(!operations.contains("AddressPointLookup"), "refused on a local server");
        // With all four services registered, five data sources are listed.
        assertEquals(5, ((JSONArray) capabilities.get("datasources")).size());
        // Closest is described by its route definition with a route service, else by its bird definition
        final String bird = new GeoAnalyticsIQLManager(null, new LocalServerAccessManager(), null).getCapabilities(Queries.CONTEXT);
        for (Object operation : (JSONArray) ((JSONObject) new JSONParser().parse(bird)).get("operations")) {
            for (Object parameter : (JSONArray) ((JSONObject) operation).get("parameters")) {
                final JSONObject options = (JSONObject) ((JSONObject) parameter).get("options");
                final Object standard = ((JSONObject) parameter).get("default");
                assertTrue(options == null || standard == null || options.containsKey(standard), "the default is an option: " + parameter);
            }
        }
    }

    @Test
    void loadsEachInlineGeometryType() throws Exception {
        assertEquals("1\t[18.07,59.33]\tShop\n", table(load("POINT", "Id,At", "Id\tAt\tName\n1\t[18.07,59.33]\tShop"), "Id\tAt\tName"));
        // POINTLATLON adds a T_Geometry column built as [lon,lat] from the Lat and Lon columns,
        // here [18.25,59.5].
        assertEquals("1\t59.5\t18.25\t[18.25,59.5]\n",
                table(load("POINTLATLON", "Id,Lat,Lon", "Id\tLat\tLon\n1\t59.5\t18.25"), "Id\tLat\tLon\tT_Geometry"));
        assertEquals("r\t[[0,0],[1,1]]\n", table(load("LINE", "Id,Path", "Id\tPath\nr\t[[0,0],[1,1]]"), "Id\tPath"));
        assertEquals("a\t[[[0,0],[1,0],[1,1],[0,0]]]\n",
                table(load("POLYGON", "Id,Area", "Id\tArea\na\t[[[0,0],[1,0],[1,1],[0,0]]]"), "Id\tArea"));
        // WKT input comes back as a JSON coordinate array.
        assertEquals("a\t[[[0,0],[2,0],[2,2],[0,0]]]\n",
                table(load("WKT", "Id,Shape", "Id\tShape\na\tPOLYGON ((0 0, 2 0, 2 2, 0 0))"), "Id\tShape"));
        assertEquals("1\tMain street\n", table(load("NONE", "Id", "Id\tStreet\n1\tMain street"), "Id\tStreet"));
    }

    @Test
    void loadsCsvFileWithQuotesAndSeparators(@TempDir Path dir) throws Exception {
        final Path csv = dir.resolve("cities.csv");
        // Files.write uses UTF-8 here, so the non-ASCII name reaches the reader as written. The
        // quoted field holds the separator and doubled quotes; the blank line is expected to be
        // skipped.
        Files.write(csv, List.of("Id;At;Name", "1;[18.07,59.33];\"Stockholm; \"\"city\"\"\"", "", "2;[11.97,57.71];Göteborg"));
        final String reply = execute("SELECT Id, Name AS Town FROM Load(dataset='Cities')\n"
                + "DATASOURCE Cities CSV url='" + csv.toUri() + "', keyField='Id', geometryField='At', fieldSeparator='SEMICOLON'\n");
        assertEquals("1\tStockholm; \"city\"\n2\tGöteborg\n", table(reply, "Id\tTown"));
        // The table list reads Cities, 2 rows, then 1 and 2 for the default-included columns (the
        // two selected ones, Id and Town), then the tags, in the column order shown by the
        // evaluate reply below.
        assertTrue(reply.contains("Cities\t2\t1\t2\tId:primarykey;"));
    }

    @Test
    void evaluateAnswersColumnsWithoutRows() throws Exception {
        final String reply = evaluate("SELECT * FROM Within(enclosed='P', enclosing='A')\n"
                + "DATASOURCE P INLINE tableFields='Id,At', geometryType='POINT' {\nId\tAt\np\t[0.5,0.5]\n}\n"
                + "DATASOURCE A INLINE tableFields='Name,Area', geometryType='POLYGON' {\nName\tArea\na\t[[[0,0],[1,0],[1,1],[0,0]]]\n}\n");
        // The reply has the version table, the list of tables with WithinAssociations at 0 rows,
        // and then each table's column names and types with no rows at all.
        assertEquals("Version\tNumDataTables\tScript\tScriptMode\nSTRING\tINT\tSTRING\tSTRING\n1.3\t1\t\tNONE\n;\n\n"
                + "TableName\tNumRows\tDefaultIncluded\tNumColumnsDefaultIncluded\tTags\nSTRING\tINT\tINT\tINT\tSTRING\n"
                + "WithinAssociations\t0\t1\t2\tId:primarykey;\n;\n\nId\tName\nSTRING\tSTRING\n\n", reply);
    }

    @Test
    void refusesOperationsOfNoLocalServer() {
        // The local access manager refuses AddressPointLookup with a QueryException before the
        // data source is used.
        final QueryException refused = assertThrows(QueryException.class, () -> execute(
                "SELECT * FROM AddressPointLookup(dataset='T')\nDATASOURCE T INLINE tableFields='Id', geometryType='NONE' {\nId\n1\n}\n"));
        assertEquals("You are not allowed to use the AddressPointLookup operation on a local server.", refused.getMessage());
    }

    @Test
    void answersMissingDataSourcesAndParametersWithTheOperationsError() {
        // Unknown data sets, missing parameters and unknown columns each surface as a
        // ServiceException carrying the operation's message.
        assertEquals("Dataset named Nope not found in Load operation.",
                assertThrows(ServiceException.class, () -> execute("SELECT * FROM Load(dataset='Nope')")).getMessage());
        assertEquals("Missing parameter 'dataset' in Load operation",
                assertThrows(ServiceException.class, () -> execute("SELECT * FROM Load()")).getMessage());
        assertEquals("The column Nope is not available in the requested result.",
                assertThrows(ServiceException.class, () -> execute("SELECT Nope FROM Load(dataset='T')\nDATASOURCE T INLINE tableFields='Id', geometryType='NONE' {\nId\n1\n}\n")).getMessage());
    }
}
