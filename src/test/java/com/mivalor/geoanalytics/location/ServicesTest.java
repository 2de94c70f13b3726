/*
 * Runs location lookup, IP lookup, routing, travel area and closest-by-route queries against a
 * StandInServer. The server is started once on a free port before all tests and stopped after
 * them. execute gives each query a manager built from that server's address, so every lookup goes
 * to it. TRIPS is shared by the Routes and Closest tests, and each test compares the columns that
 * table picks out under a header with tab-separated expected rows.
 */
package com.mivalor.geoanalytics.location;

import static com.mivalor.geoanalytics.Queries.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalor.geoanalytics.Queries;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Location lookup, IP lookup and routing through the stand-in services on a free port of this machine. */
class ServicesTest {
    private static HttpServer standIn;

    /**
     * tableFields names only Id and From, while the header line inside the braces also carries To,
     * Lat, Lon and Place. The Routes tests use those extra columns as destinations in three forms:
     * a point, a lat/lon pair and a place name.
     */
    private static final String TRIPS = "DATASOURCE T INLINE tableName='T', tableFields='Id,From', geometryType='POINT' {\n"
            + "Id\tFrom\tTo\tLat\tLon\tPlace\nt1\t[18.0,59.0]\t[18.1,59.0]\t59.0\t18.1\tSolna\nt2\t[12.0,57.0]\t[13.0,57.0]\t57.0\t13.0\tUppsala\n}\n";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks the system for any free port, so parallel runs or a busy port do not clash.
        standIn = StandInServer.start(0);
    }

    @AfterAll
    static void stop() {
        standIn.stop(0);
    }

    private static String execute(String query) throws Exception {
        return Queries.run(Queries.manager("http://127.0.0.1:" + standIn.getAddress().getPort()), query, false);
    }

    @Test
    void locationServiceExportsPlacesOfTheTypesAndCountries() throws Exception {
        // Both countries of country='SE,NO' give rows: Oslo from NO and Stockholm from SE, each
        // with its admin codes and the PPPLC type.
        final String points = execute("SELECT * FROM Load(dataset='W')\nDATASOURCE W LOCATIONSERVICE geometry='POINT', type='PPPLC', country='SE,NO'\n");
        assertEquals("P4\t[10.75,59.91]\tOslo\tNO\t03\t0301\tPPPLC\nP1\t[18.07,59.33]\tStockholm\tSE\tAB\t0180\tPPPLC\n",
                table(points, "LocationDbId\tW_Geometry\tW_Name\tCountryIso2\tW_Adm1Code\tW_Adm2Code\tLocationDbType"));
        final String areas = execute("SELECT * FROM Load(dataset='W')\nDATASOURCE W LOCATIONSERVICE geometry='AREA', type='AADM1', country='SE'\n");
        // Only the Vastra Gotaland row is checked. Its id SE-O joins the country and Adm1 code,
        // its geometry is a closed polygon ring, and its Adm2 field is empty.
        assertTrue(areas.contains("\nSE-O\t[[[11,57.1],[14.5,57.1],[14.5,59.3],[11,59.3],[11,57.1]]]\tVastra Gotaland\tSE\tO\t\tAADM1\n"), areas);
    }

    @Test
    void namedLookupsResolveNamesAndDropUnknownAndAmbiguousOnes() throws Exception {
        // The names cover a plain city, a second city, a name with a country suffix, and a name
        // with no match.
        final String names = "DATASOURCE N INLINE tableName='N', tableFields='City', geometryType='NONE' {\n"
                + "City\nStockholm\nLund\nUppsala,SE\nNowhere\n}\n";
        // Only Stockholm and Uppsala,SE get rows, so Lund and Nowhere are dropped. The City column
        // keeps the text as given, "Uppsala,SE", while the Name column holds the resolved
        // "Uppsala".
        assertEquals("Stockholm\t[18.07,59.33]\tStockholm\tSE\tAB\t0180\tPPPLC\nUppsala,SE\t[17.64,59.86]\tUppsala\tSE\tC\t0380\tPPPLA\n",
                table(execute("SELECT * FROM NamedPointLookup(nameTable='N', nameField='City', type='P*')\n" + names),
                        "City\tN_Geometry\tN_Name\tCountryIso2\tN_Adm1Code\tN_Adm2Code\tLocationDbType"));
        // For an area lookup of type ANY in SE, Stockholm resolves to its AADM1 county polygon.
        // The other names give no row.
        assertEquals("Stockholm\t[[[17.2,58.7],[19.5,58.7],[19.5,60.2],[17.2,60.2],[17.2,58.7]]]\tStockholm\tSE\tAB\t\tAADM1\n",
                table(execute("SELECT * FROM NamedAreaLookup(nameTable='N', nameField='City', type='ANY', country='SE')\n" + names),
                        "City\tN_Geometry\tN_Name\tCountryIso2\tN_Adm1Code\tN_Adm2Code\tLocationDbType"));
        assertTrue(execute("SELECT * FROM NamedAreaLookup(nameTable='N', nameField='City', type='ANY')\n" + names)
                .contains("\nStockholm\t[[[17.2,58.7],"), "the country is optional");
    }

    @Test
    void inlinePlaceNamesGetTheirLocations() throws Exception {
        // suffix='SE' is applied to each Town value. Row 3, Nowhere, has no match and is missing
        // from the expected output.
        final String inline = "DATASOURCE S INLINE tableName='S', tableFields='Id,Town', geometryType='LOCATIONNAMEDPOINT', suffix='SE' {\n"
                + "Id\tTown\n1\tLund\n2\tGoteborg\n3\tNowhere\n}\n";
        assertEquals("1\tLund\t[13.19,55.7]\tLund\tSE\tM\t1281\tPPPL\n2\tGoteborg\t[11.97,57.71]\tGoteborg\tSE\tO\t1480\tPPPLA2\n",
                table(execute("SELECT * FROM Load(dataset='S')\n" + inline), "Id\tTown\tS_Geometry\tS_Name\tCountryIso2\tS_Adm1Code\tS_Adm2Code\tLocationDbType"));
        // Replacing POINT turns the type into LOCATIONNAMEDAREA. Replacing Lund makes row 1 read
        // Stockholm, and its geometry is the county polygon seen in the NamedAreaLookup test.
        assertTrue(execute("SELECT Id, S_Geometry FROM Load(dataset='S')\n" + inline.replace("POINT", "AREA").replace("Lund", "Stockholm"))
                .contains("\n1\t[[[17.2,58.7],[19.5,58.7],[19.5,60.2],[17.2,60.2],[17.2,58.7]]]\n"), "the county outranks the city");
    }

    @Test
    void ipLookupLocatesAddresses() throws Exception {
        assertEquals("192.0.2.7\t[18.07,59.33]\tSE\tAB\tStockholm\n198.51.100.200\t[11.97,57.71]\tSE\tO\tGoteborg\n203.0.113.1\t\t\t\t\n",
                table(execute("SELECT * FROM IpLookup(ipTable='V', ipField='Address')\nDATASOURCE V INLINE tableFields='Address', geometryType='NONE' {\n"
                        + "Address\n192.0.2.7\n198.51.100.200\n203.0.113.1\n}\n"), "Address\tV_Geometry\tCountryIso2\tV_Adm1Code\tV_City"));
    }

    @Test
    void routesGoToPointsLatLonsAndNamedPoints() throws Exception {
        final String header = "Id\tT_Distance\tT_Duration\tT_Status\tT_PathLowRes";
        // Durations give the speed used. Bike: 5727 m in 1145.4 s and 60560.6 m in 12112.1 s, both
        // 5 m/s. Without transportation (next check) the same distances take 286.3 s and 3028 s,
        // 20 m/s. Routes run from each From point.
        assertEquals("t1\t5727\t1145.4\tok\t[[18,59],[18.1,59]]\nt2\t60560.6\t12112.1\tok\t[[12,57],[13,57]]\n",
                table(execute("SELECT * FROM Routes(dataset='T', dest='To', destType='Point', transportation='bike', criteria='shortest')\n" + TRIPS), header));
        assertEquals("t1\t5727\t286.3\tok\t[[18,59],[18.1,59]]\nt2\t60560.6\t3028\tok\t[[12,57],[13,57]]\n",
                table(execute("SELECT * FROM Routes(dataset='T', dest='Lat,Lon', destType='LatLon')\n" + TRIPS), header));
        // Place names resolve with the suffix: Solna gives [18,59.36] and Uppsala gives
        // [17.64,59.86], the same point NamedPointLookup finds. 40030.2 m in 2001.5 s is again 20
        // m/s.
        assertEquals("t1\t40030.2\t2001.5\tok\t[[18,59],[18,59.36]]\nt2\t456809.1\t22840.5\tok\t[[12,57],[17.64,59.86]]\n",
                table(execute("SELECT * FROM Routes(dataset='T', dest='Place', destType='NamedPoint', suffix='SE')\n" + TRIPS), header));
    }

    @Test
    void travelAreasReachTheCostInTimeOrDistance() throws Exception {
        // o1 starts at [18.0,59.0]. Budget is an extra column, read by costField in the second
        // query.
        final String origins = "DATASOURCE O INLINE tableName='O', tableFields='Id,At', geometryType='POINT' {\nId\tAt\tBudget\no1\t[18.0,59.0]\t1000\n}\n";
        // 10 minutes at 20 m/s is 600 s × 20 = 12000 m. At about 111195 m per degree of latitude
        // that is 0.107918°, so a boundary point reaches 59.107918.
        final String minutes = execute("SELECT * FROM TravelAreas(dataset='O', costUnit='Minutes', costValue='10')\n" + origins);
        assertTrue(minutes.contains("\t[18.0,59.0]\t10\tMinutes\tok\n") && minutes.contains("[18,59.107918]"), "12 km north at 20 m/s");
        // 1000 m from the Budget column is 1000 / 111195 ≈ 0.008993°, giving the boundary point
        // 59.008993.
        final String meters = execute("SELECT * FROM TravelAreas(dataset='O', costUnit='Meters', costField='Budget')\n" + origins);
        assertTrue(meters.contains("\t[18.0,59.0]\t1000\tMeters\tok\n") && meters.contains("[18,59.008993]"), meters);
    }

    @Test
    void closestByRouteInOneOrTwoDatasets() throws Exception {
        final String others = "DATASOURCE B INLINE tableFields='Name,Pos', geometryType='POINT' {\nName\tPos\nb1\t[18.1,59.0]\nb2\t[18.0,59.1]\nb3\t[13.0,57.0]\n}\n";
        // With one dataset each point is paired with its nearest other one by car within 100000 m:
        // b1 and b2 are 12504 m apart both ways. b3 lies hundreds of kilometres off and gets no
        // row.
        assertEquals("0\tb2\tb1\t12504\t[[18,59.1],[18.1,59]]\n1\tb1\tb2\t12504\t[[18.1,59],[18,59.1]]\n",
                table(execute("SELECT * FROM Closest(dataset1='B', distance='100000', distanceType='car')\n" + others),
                        "B_Other_B_RelationId\tName\tOther_Name\tB_Other_B_Distance\tB_Other_B_Route"));
        // costUnit='Minutes' turns distance into minutes of travel, rounded. t1 to b1 is 5727 m /
        // 20 m/s = 286.4 s ≈ 4.8 min, shown as 5. t2 to b3 is 3028 s ≈ 50.5 min, shown as 50. Both
        // are under the limit of 100.
        assertEquals("0\tt1\tb1\t5\n1\tt2\tb3\t50\n", table(execute("SELECT T_B_RelationId, Id, Name, T_B_Distance FROM Closest("
                + "dataset1='T', dataset2='B', distance='100', distanceType='car', costUnit='Minutes')\n" + TRIPS + others),
                "T_B_RelationId\tId\tName\tT_B_Distance"));
        // Renaming b3 to t2 gives B a Name equal to T's Id t2. The pair is still reported, as
        // relation 1.
        assertTrue(execute("SELECT T_B_RelationId, Id, Name, T_B_Distance FROM Closest(dataset1='T', dataset2='B', distance='100', "
                + "distanceType='car', costUnit='Minutes')\n" + TRIPS + others.replace("b3", "t2")).contains("\n1\tt2\tt2\t50\n"), "ids of two datasets may match");
    }
}
