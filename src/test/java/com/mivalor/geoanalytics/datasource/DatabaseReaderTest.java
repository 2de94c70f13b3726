/*
 * Checks the DATABASE data source against a live JDBC database. fill runs once before the tests
 * and recreates a places table with three rows: two points and one polygon, one of the points with
 * a NULL population. The expected strings are built from those rows, so every test depends on fill
 * having run first. Each test builds a query text, runs it through Queries.execute (or through
 * Queries.run with a StandInServer for name lookups), and compares the rows that table picks out
 * under a header with tab-separated expected text.
 */
package com.mivalor.geoanalytics.datasource;

import static com.mivalor.geoanalytics.Queries.execute;
import static com.mivalor.geoanalytics.Queries.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import com.mivalor.geoanalytics.Queries;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Runs against the MariaDB database that .ci/run starts (GA_TEST_DATABASE names another JDBC URL). */
class DatabaseReaderTest {
    /**
     * GA_TEST_DATABASE overrides the local default. Both fill and SOURCE use this one value, so
     * the rows written by JDBC and the url parameter of every query always point to the same
     * database.
     */
    static final String URL = System.getenv().getOrDefault("GA_TEST_DATABASE", "jdbc:mariadb://127.0.0.1:3306/geoanalytics");
    /**
     * SOURCE ends with ", " so that load can append more reader parameters straight after it. The
     * user and password match the ones fill connects with, and one test relies on the exact
     * substring passwordField='geo' to swap in a wrong password.
     */
    private static final String SOURCE = "DATASOURCE D DATABASE url='" + URL + "', userField='geo', passwordField='geo', ";

    @BeforeAll
    static void fill() throws Exception {
        // try-with-resources closes the statement and then the connection, even when one of the
        // statements fails.
        try (Connection connection = DriverManager.getConnection(URL, "geo", "geo"); Statement st = connection.createStatement()) {
            // Dropping the table first makes fill repeatable: a table left by an earlier run is
            // replaced, so CREATE does not fail and the rows are not doubled.
            st.execute("DROP TABLE IF EXISTS places");
            st.execute("CREATE TABLE places (id VARCHAR(10), name VARCHAR(50), shape TEXT, lat DOUBLE, lon DOUBLE, pop INT, capital BOOLEAN)");
            // p2 has a NULL pop, which the expected rows show as an empty field. a1 is the only
            // polygon, so the selects with LIKE 'POINT%' or LIKE 'p%' leave it out.
            st.execute("INSERT INTO places VALUES ('p1', 'Stockholm', 'POINT (18.07 59.33)', 59.33, 18.07, 975551, true),"
                    + " ('p2', 'Goteborg', 'POINT (11.97 57.71)', 57.71, 11.97, NULL, false),"
                    + " ('a1', 'Square', 'POLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))', 0.5, 0.5, 0, false)");
        }
    }

    /**
     * The query is the Load line, then the DATASOURCE line for D. The trailing newline ends that
     * second line.
     */
    private static String load(String parameters) throws Exception {
        return execute("SELECT * FROM Load(dataset='D')\n" + SOURCE + parameters + "\n");
    }

    @Test
    void loadsATableWithItsTypes() throws Exception {
        // With geometryType='NONE' the shape column keeps its raw WKT text, and p2's NULL pop
        // becomes nothing between two tabs.
        assertEquals("p1\tStockholm\tPOINT (18.07 59.33)\t59.33\t18.07\t975551\ttrue\np2\tGoteborg\tPOINT (11.97 57.71)\t57.71\t11.97\t\tfalse\n"
                + "a1\tSquare\tPOLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))\t0.5\t0.5\t0\tfalse\n",
                table(load("tableField='places', keyField='id', geometryType='NONE'"), "id\tname\tshape\tlat\tlon\tpop\tcapital"));
    }

    @Test
    void loadsTheRowsOfASelectAsWktOrLatLonGeometry() throws Exception {
        // Quotes inside the single-quoted selectField are doubled (''POINT%''). With no
        // geometryType the WKT text is still turned into coordinates: POINT (18.07 59.33) gives
        // [18.07,59.33], x first.
        assertEquals("p1\t[18.07,59.33]\np2\t[11.97,57.71]\n",
                table(load("selectField='SELECT id, shape FROM places WHERE shape LIKE ''POINT%''', keyField='id', geometryField='shape'"), "id\tshape"));
        assertEquals("a1\t[[[0,0],[1,0],[1,1],[0,1],[0,0]]]\n",
                table(load("selectField='SELECT id, shape FROM places WHERE id = ''a1''', keyField='id', geometryField='shape', geometryType='WKT'"), "id\tshape"));
        // geometryField names lat then lon, and the point is built as [lon,lat]. For p1, lat 59.33
        // and lon 18.07 give [18.07,59.33] in the added D_Geometry column, while lat and lon stay
        // as columns.
        assertEquals("p1\t59.33\t18.07\t[18.07,59.33]\np2\t57.71\t11.97\t[11.97,57.71]\n",
                table(load("selectField='SELECT id, lat, lon FROM places WHERE id LIKE ''p%''', keyField='id', geometryField='lat,lon', geometryType='POINTLATLON'"),
                        "id\tlat\tlon\tD_Geometry"));
    }

    @Test
    void placeNamesOfATableWithNumberAndBooleanColumnsDropTheNamesNotFound() throws Exception {
        // Port 0 lets the system choose a free port. The manager is then given whatever port the
        // server got, read back through getAddress().getPort().
        final HttpServer standIn = StandInServer.start(0);
        try {
            // Only p1 and p2 appear: a1's name, Square, gives no row. Stockholm comes back with
            // type AADM1, the point [18.3,59.4] and an empty Adm2 field. Goteborg comes back as a
            // PPPLA2 point with Adm2 1480. The numeric pop and boolean capital columns pass
            // through unchanged.
            assertEquals("p1\tStockholm\t975551\ttrue\t[18.3,59.4]\tStockholm\tSE\tAB\t\tAADM1\n"
                    + "p2\tGoteborg\t\tfalse\t[11.97,57.71]\tGoteborg\tSE\tO\t1480\tPPPLA2\n", table(Queries.run(
                    Queries.manager("http://127.0.0.1:" + standIn.getAddress().getPort()), "SELECT * FROM Load(dataset='D')\n" + SOURCE
                            + "selectField='SELECT id, name, pop, capital FROM places', keyField='id', geometryField='name', geometryType='LOCATIONNAMEDPOINT'\n",
                    false), "id\tname\tpop\tcapital\tD_Geometry\tD_Name\tCountryIso2\tD_Adm1Code\tD_Adm2Code\tLocationDbType"));
        } finally {
            // Stopping in finally releases the server's port even when the assertion above fails.
            standIn.stop(0);
        }
    }

    @Test
    void aSelectWithNoRowsGivesAnEmptyResult() throws Exception {
        // The largest pop is 975551, so the WHERE clause matches no row and D is empty. Within
        // then has nothing to pair with Z's polygon, and table gives the empty string.
        assertEquals("", table(execute("SELECT * FROM Within(enclosed='D', enclosing='Z')\n" + SOURCE
                + "selectField='SELECT pop, lat, lon FROM places WHERE pop > 10000000', keyField='pop', geometryField='lat,lon', geometryType='POINTLATLON'\n"
                + "DATASOURCE Z INLINE tableName='Z', tableFields='Id,Area', geometryType='POLYGON' {\nId\tArea\nz1\t[[[0,50],[30,50],[30,70],[0,50]]]\n}\n"), "pop\tId"));
    }

    @Test
    void answersAWrongPasswordOrAMissingTableWithTheReadersError() {
        // Only the password differs from SOURCE. The check is on the start of the message, so the
        // driver's own text after "Could not connect to Database. " may vary.
        assertTrue(assertThrows(DatasetException.class, () -> execute("SELECT * FROM Load(dataset='D')\n"
                + SOURCE.replace("passwordField='geo'", "passwordField='wrong'") + "tableField='places'\n"))
                .getMessage().startsWith("Could not connect to Database. "));
        // tableField='nosuch' is read with the query SELECT * FROM nosuch, and the message quotes
        // that query before the driver's error.
        assertTrue(assertThrows(DatasetException.class, () -> load("tableField='nosuch'"))
                .getMessage().startsWith("Could not execute query. 'SELECT * FROM nosuch'."));
    }
}
