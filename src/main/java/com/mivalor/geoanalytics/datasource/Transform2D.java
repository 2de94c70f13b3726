/*
 * Builds 2D affine transforms that can be chained to parent transforms, and parses WKT coordinate
 * reference system text into a tree of Crs nodes. A Transform2D stores separate translation,
 * rotation and scale matrices and applies them to a coordinate, then applies each ancestor's own
 * transform in turn. The WKT parser tokenizes the text and uses a stack of open bracketed nodes to
 * attach each name or quoted value to its enclosing node.
 */
package com.mivalor.geoanalytics.datasource;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Stack;

import org.locationtech.jts.geom.Coordinate;

public class Transform2D {
    private double[][] translation;
    private double[][] scale;
    private double[][] rotation;
    /**
     * Ancestors ordered from root to immediate parent; filled only by the chaining constructor.
     */
    private ArrayList<Transform2D> parents = new ArrayList<>();

    /**
     * The parent must be non-null; its ancestor list is copied first and the parent is appended,
     * so the immediate parent ends up at the last index.
     */
    public Transform2D(double x, double y, double sx, double sy, double rotation, Transform2D parent) {
        this(x, y, sx, sy, rotation);
        parents.addAll(parent.parents);
        parents.add(parent);
    }

    public Transform2D(double x, double y, double sx, double sy, double rotation) {
        // Rotation is given in degrees.
        double rotInRadians = Math.toRadians(rotation);
        double cr = Math.cos(rotInRadians);
        double sr = Math.sin(rotInRadians);
        translation = new double[][] {
            {1, 0, x},
            {0, 1, y},
            {0, 0, 1},
        };
        scale = new double[][] {
            {sx,  0, 0},
            { 0, sy, 0},
            { 0,  0, 1},
        };
        this.rotation = new double[][] {
            { cr, sr, 0},
            {-sr, cr, 0},
            { 0,  0,  1},
        };
    }

    /**
     * Multiplies two matrices together
     * @param a Left side matrix [Rows(A), Columns(A)].
     * @param b Right side matrix [Columns(B), Rows(B)].
     * @return Product matrix [Rows(A), Columns(B)]
     */
    private static double[][] multiply(double[][] a, double[][] b) {
        double[][] result = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                for (int k = 0; k < b.length; k++) {
                    result[i][j] += a[i][k] * b[j][k];
                }
            }
        }
        return result;
    }

    private Coordinate applyOwn(Coordinate coordinate) {
        double[] v1 = new double[] { coordinate.x, coordinate.y, 1 };
        // Rebuilt on each call from the three stored matrices; the coordinate is treated as a
        // homogeneous vector (x, y, 1), and the third output component is discarded.
        double[][] m = multiply(multiply(translation, rotation), scale);
        double[] v2 = new double[m.length];
        for (int x=0; x < m.length; x++) {
            for (int y=0; y < 3; y++) {
                v2[x] += m[x][y] * v1[y];
            }
        }
        return new Coordinate(v2[0], v2[1]);
    }

    private Coordinate applyChain(Coordinate coordinate) {
        Coordinate c = applyOwn(coordinate);
        // Walks from the last index, so the immediate parent is applied first and the root last,
        // e.g. child, then parent, then grandparent.
        for (int i = parents.size()-1; i >= 0; i--) {
            c = parents.get(i).applyOwn(c);
        }
        return c;
    }

    public final Coordinate transform(Coordinate coordinate) {
        // Copies only x and y, so any z value is dropped.
        return applyChain(new Coordinate(coordinate.x, coordinate.y));
    }

    static Crs parseWkt(String data) throws DatasetException {
        // Replace typographic quotes with plain ones
        data = data.replace('“','"').replace('”','"');
        Stack<Crs> stack = new Stack<>();
        Crs curr = null;
        Crs crs = null;
        try (StringReader reader = new StringReader(data)) {
            StreamTokenizer tokenizer = new StreamTokenizer(reader);
            tokenizer.resetSyntax();
            tokenizer.wordChars('a', 'z');
            tokenizer.wordChars('A', 'Z');
            // Accepts the upper Latin-1 range (160 to 255) as word characters.
            tokenizer.wordChars(128 + 32, 255);
            // Digits, signs and dots are word characters, so numbers arrive as words and become
            // uppercased Crs nodes too.
            tokenizer.wordChars('0', '9');
            tokenizer.wordChars('-', '-');
            tokenizer.wordChars('+', '+');
            tokenizer.wordChars('.', '.');
            tokenizer.whitespaceChars(0, ' ');
            tokenizer.commentChar('#');
            tokenizer.eolIsSignificant(false);
            tokenizer.quoteChar('"');
            // Commas and other unlisted characters come back as single-character tokens that no
            // case matches, so they are ignored.
            while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                switch (tokenizer.ttype) {
                    case '"': {
                        // A quoted value before any '[' makes peek throw on the empty stack, which
                        // the catch below turns into DatasetException.
                        stack.peek().children.add(new Crs(tokenizer.sval));
                        break;
                    }
                    case '[': {
                        // Pushes the most recent word, so e.g. in PROJCS["a",GEOGCS[...]] the node
                        // PROJCS collects "a" and GEOGCS as children.
                        stack.push(curr);
                        break;
                    }
                    case ']': {
                        stack.pop();
                        break;
                    }
                    case StreamTokenizer.TT_WORD: {
                        curr = new Crs(tokenizer.sval.toUpperCase());
                        if (!stack.isEmpty()) {
                            stack.peek().children.add(curr);
                        } else {
                            // A word read while no bracket is open becomes the root; a later
                            // top-level word replaces it.
                            crs = curr;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including unbalanced brackets, is reported with this one message.
            throw new DatasetException("Could not parse WKT CRS. Please set manually.");
        }
        if (crs==null) {
            // Input with no words, such as an empty string, yields a node named EMPTY rather than
            // null.
            return new Crs("EMPTY");
        }
        return crs;
    }
}
