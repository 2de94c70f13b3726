/*
 * Checks spatial operations by running each on small inline datasets and comparing chosen columns
 * of the reply, with values small enough to work out by hand. Where evaluate is used, the test
 * looks for script lines in the text it returns rather than data rows. POINTS are three points
 * around the unit square and SQUARES two overlapping squares. PLACES holds two datasets near
 * Stockholm plus points about one degree apart near 57°N.
 */
package com.mivalor.geoanalytics.operations;

import static com.mivalor.geoanalytics.Queries.evaluate;
import static com.mivalor.geoanalytics.Queries.execute;
import static com.mivalor.geoanalytics.Queries.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalor.geoanalytics.data.ReplyException;

import org.junit.jupiter.api.Test;

class OperationsTest {

    /**
     * p1 lies in square a and on b's left edge (x = 0.5), p2 lies only in b, and p3 lies outside
     * both.
     */
    private static final String POINTS = "DATASOURCE P INLINE tableName='P', tableFields='Id,At', geometryType='POINT', crs='Auto' {\n"
            + "Id\tAt\np1\t[0.5,0.5]\np2\t[1.5,0.5]\np3\t[-0.5,-0.5]\n}\n";
    /**
     * Square a is [0,1]×[0,1] with area 1, and b is [0.5,2]×[0,1] with area 1.5. They overlap in
     * [0.5,1]×[0,1], area 0.5.
     */
    private static final String SQUARES = "DATASOURCE A INLINE tableName='A', tableFields='Name,Area', geometryType='POLYGON' {\n"
            + "Name\tArea\na\t[[[0,0],[1,0],[1,1],[0,1],[0,0]]]\nb\t[[[0.5,0],[2,0],[2,1],[0.5,1],[0.5,0]]]\n}\n";
    // In Stockholm: b1 0.1 degree of longitude east of a1, b2 0.1 degree of latitude north of it
    private static final String PLACES = "DATASOURCE S INLINE tableFields='Id,At', geometryType='POINT' {\n"
            + "Id\tAt\na1\t[18.0,59.0]\na2\t[12.0,57.0]\n}\n"
            + "DATASOURCE T INLINE tableFields='Name,Pos', geometryType='POINT' {\n"
            + "Name\tPos\nb1\t[18.1,59.0]\nb2\t[18.0,59.1]\nb3\t[13.0,57.0]\n}\n";

    @Test
    void binningPutsPointsInRectangularAndHexagonalCells() throws Exception {
        // With gridSize 1 each point falls in the cell from floor(coordinate) to floor + 1. p3 at
        // -0.5 gives floor -1, so its cell runs from -1 to 0. The column name RH1W1 carries the
        // cell height and width.
        final String rect = execute("SELECT * FROM Binning(dataset='P', gridSize='1', gridWidthHeightRatio='1', type='rect')\n" + POINTS);
        assertEquals("p1\t[[[0,0],[0,1],[1,1],[1,0],[0,0]]]\t[0.5,0.5]\np2\t[[[1,0],[1,1],[2,1],[2,0],[1,0]]]\t[1.5,0.5]\n"
                + "p3\t[[[-1,-1],[-1,0],[0,0],[0,-1],[-1,-1]]]\t[-0.5,-0.5]\n", table(rect, "Id\tRH1W1\tRH1W1_CenterPoint"));
        final String hex = execute("SELECT * FROM Binning(dataset='P', gridSize='1', gridWidthHeightRatio='1', type='hex')\n" + POINTS);
        assertTrue(hex.contains("\np1\t[[[1.4226497308103743,0.75],[0.9226497308103743,1],"), hex);
        // The text from evaluate holds newlines as the two characters backslash and n, hence "\\n"
        // in the Java literal. The Floor(x/1)*1 step is the cell arithmetic traced above.
        assertTrue(evaluate("SELECT * FROM Binning(dataset='P', gridSize='1', gridWidthHeightRatio='1', type='rect')\n" + POINTS)
                .contains("[GridTempTable]:\\nLoad\\n  [Id],\\n  Floor(subfield(TextBetween([At], '[', ']'), ',' ,1)/1) * 1 as x,"));
        assertTrue(execute("SELECT * FROM Binning(dataset='P', gridSize='110.0000001', gridWidthHeightRatio='1', type='rect')\n" + POINTS)
                .contains("\nId\tRH110W110\tRH110W110_CenterPoint\n"), "the label keeps the zero of 110");
    }

    @Test
    void closerPairsPointsWithinTheDistanceInMeters() throws Exception {
        // The 12000 m limit keeps b1 at 5733 m and b2 at 11143 m from a1. a2 is about 60.6 km from
        // b3, so it has no row.
        final String reply = execute("SELECT * FROM Closer(dataset1='S', dataset2='T', distance='12000')\n" + PLACES);
        assertEquals("0\ta1\tb1\t5733.3776238097635\n1\ta1\tb2\t11143.166829623635\n", table(reply, "SToTRelationKey\tId\tName\tS_T_Distance"));
    }

    @Test
    void closestFindsTheNearestOthersInEitherOneOrTwoDatasets() throws Exception {
        // costUnit='Kilometers' gives two decimals, e.g. 5733.38 m becomes 5.73. closestCount='2'
        // allows two partners: a1 gets b1 and b2, while a2 gets only b3, the one within 100 km.
        final String two = execute("SELECT * FROM Closest(dataset1='S', dataset2='T', distance='100', closestCount='2', costUnit='Kilometers')\n" + PLACES);
        assertEquals("0\ta1\tb1\t5.73\n1\ta1\tb2\t11.14\n2\ta2\tb3\t60.63\n", table(two, "S_T_RelationId\tId\tName\tS_T_Distance"));
        // The substring keeps only the T datasource. With one dataset b1 and b2 pair with each
        // other at 12714 m, and b3 is too far to pair.
        final String one = execute("SELECT * FROM Closest(dataset1='T', distance='100000')\n" + PLACES.substring(PLACES.indexOf("DATASOURCE T")));
        assertEquals("0\tb1\tb2\t12714\n1\tb2\tb1\t12714\n", table(one, "T_Other_T_RelationId\tName\tOther_Name\tT_Other_T_Distance"));
    }

    @Test
    void clusterGroupsPointsInMetersOrDegreesAndAnswersEachRequestedTable() throws Exception {
        // p1 and p2 are 0.01° of longitude apart, about 570 m at 59°N. p3 and p4 lie far from them
        // and from each other.
        final String points = "DATASOURCE P INLINE tableFields='Id,At', geometryType='POINT' {\nId\tAt\n"
                + "p1\t[18.000,59.000]\np2\t[18.010,59.000]\np3\t[18.500,59.300]\np4\t[10.0,50.0]\n}\n";
        // The second SELECT asks again for the Clusters table that Cluster produces.
        final String meters = execute("SELECT * FROM Cluster(points='P', distance='2000', distanceUnit='METERS')\nSELECT * FROM Clusters\n" + points);
        // With 2000 m, p1 and p2 share one cluster id, and p3 and p4 each form their own.
        assertEquals("p3\t1191|6601\np1\t1159|6567\np2\t1159|6567\np4\t644|5565\n", table(meters, "Id\tClusters_ClusterID"));
        // The center is the mean of the members: (18.0 + 18.01) / 2 gives 18.005000000000003 in
        // floating point.
        final String clusters = "1191|6601\t[18.5,59.3]\t1\n1159|6567\t[18.005000000000003,59]\t2\n644|5565\t[10,50]\t1\n";
        assertEquals(clusters, table(meters, "Clusters_ClusterID\tClusters_ClusterCenter\tClusters_PointCount"));
        assertTrue(meters.endsWith("\nSTRING\tPOINT\tINT\n" + clusters + ";\n\n"), "asked again by the second SELECT");
        final String degrees = execute("SELECT * FROM Cluster(points='P', distance='0.5', distanceUnit='degrees')\n" + points);
        // With 0.5 degrees, p1, p2 and p3 merge. Their mean is (18 + 18.01 + 18.5) / 3 = 18.17 and
        // (59 + 59 + 59.3) / 3 = 59.1. p4 stays alone.
        assertEquals("41|236\t[18.17,59.1]\t3\n23|200\t[10,50]\t1\n", table(degrees, "Clusters_ClusterID\tClusters_ClusterCenter\tClusters_PointCount"));
        assertEquals("Distance unit (parameter distanceUnit) need to be 'METERS' or 'DEGREES' it was MILES.", assertThrows(ReplyException.class,
                () -> execute("SELECT * FROM Cluster(points='P', distance='1', distanceUnit='MILES')\n" + points)).getMessage());
    }

    @Test
    void intersectsPairsOverlappingGeometriesWithTheirOverlap() throws Exception {
        // p1 pairs with both a and b, so a point on b's boundary at x = 0.5 counts as
        // intersecting. p3 gets no pair.
        final String points = execute("SELECT * FROM Intersects(dataset1='P', dataset2='A')\n" + POINTS + SQUARES);
        assertEquals("0\tp1\ta\n1\tp1\tb\n2\tp2\tb\n", table(points, "P_A_RelationKey\tId\tName"));
        // The overlap of 0.5 is divided by the other square's area: a against b gives 0.5 / 1.5 =
        // 0.333…, and b against a gives 0.5 / 1 = 0.5.
        final String one = execute("SELECT Name, Other_Name, Other_A_RelativeOverlap FROM Intersects(dataset1='A')\n" + SQUARES);
        assertEquals("a\tb\t0.3333333333333333\nb\ta\t0.5\n", table(one, "Name\tOther_Name\tOther_A_RelativeOverlap"));
    }

    @Test
    void intersectsMostKeepsTheLargestOverlap() throws Exception {
        // Strip x covers 0.3 of square a and strip y covers 0.7. Only y is kept, with 0.7 / 1 for
        // a's side and 0.7 / 1.7 = 0.41176… for y's side. The replace removes b, so A holds only
        // a.
        final String strips = "DATASOURCE B INLINE tableFields='Id,Shape', geometryType='POLYGON' {\nId\tShape\n"
                + "x\t[[[0,0],[0.3,0],[0.3,1],[0,1],[0,0]]]\ny\t[[[0.3,0],[2,0],[2,1],[0.3,1],[0.3,0]]]\n}\n";
        assertEquals("0\ta\ty\t0.7\t0.4117647058823529\n", table(execute("SELECT * FROM IntersectsMost(dataset1='A', dataset2='B')\n"
                + SQUARES.replace("\nb\t[[[0.5,0],[2,0],[2,1],[0.5,1],[0.5,0]]]", "") + strips),
                "A_B_RelationKey\tName\tId\tA_RelativeOverlap\tB_RelativeOverlap"));
        // With one dataset each square's only other is also its largest overlap, so a gets b and b
        // gets a.
        assertEquals("a\tb\nb\ta\n", table(execute("SELECT Name, Other_Name FROM IntersectsMost(dataset1='A')\n" + SQUARES),
                "Name\tOther_Name"));
    }

    @Test
    void spatialIndexNumbersCellsOnEachLevelAndScriptsThem() throws Exception {
        // Level 1 cells are 1 high and 2 wide (H1W2). Level 2 multiplies both by levelFactor 4
        // (H4W8). p2 at x 1.5 still falls in cell 0|0, since floor(1.5 / 2) = 0.
        final String query = "SELECT * FROM SpatialIndex(dataset='P', gridSize='1', gridWidthHeightRatio='2', nLevels='2', levelFactor='4')\n" + POINTS;
        final String reply = execute(query);
        assertEquals("p1\t0|0\np2\t0|0\np3\t-1|-1\n", table(reply, "Id\tMivalorSIndexH1W2"));
        assertEquals("0|0\t0|0\n-1|-1\t-1|-1\n", table(reply, "MivalorSIndexH1W2\tMivalorSIndexH4W8"));
        // The script sets _MivalorSIndexFields to the names of both levels, joined by a comma.
        assertTrue(evaluate(query).contains("1.3\t0\t_MivalorSIndexFields='MivalorSIndexH1W2,MivalorSIndexH4W8'\\n"));
    }

    @Test
    void withinPairsPointsWithTheirEnclosingArea() throws Exception {
        // The replacement moves b to [1,2]×[0,1], so the squares no longer overlap. p1 then lies
        // only in a, p2 only in b, and p3 in neither, so it gets no row.
        assertEquals("p1\ta\np2\tb\n", table(execute("SELECT * FROM Within(enclosed='P', enclosing='A')\n" + POINTS
                + SQUARES.replace("[[[0.5,0],[2,0],[2,1],[0.5,1],[0.5,0]]]", "[[[1,0],[2,0],[2,1],[1,1],[1,0]]]")), "Id\tName"));
    }
}
