/*
 * Static string helpers: splitting on a single character or on runs of spaces, joining arrays or
 * Vectors with a glue string, emptiness tests, an ASCII letter test and a search for the first
 * character drawn from a set.
 */
package com.mivalor.http;

import com.mivalor.areafiltering.GeometryUtil;

import java.util.Vector;

public final class Strings {

    private final static String[] iec = { "", "kibi", "mebi", "gibi", "tebi", "pebi", "exbi", "zebi", "yobi" };
    private final static String[] iecSymbols = { "", "Ki", "Mi", "Gi", "Ti", "Pi", "Ei", "Zi", "Yi" };
    private final static String[] si = { "", "kilo", "mega", "giga", "tera", "peta", "exa", "zetta", "yotta" };
    private final static String[] siSymbols = { "", "K", "M", "G", "T", "P", "E", "Z", "Y" };
            
    public static String[] split(String str, char delim) {
        
        GeometryUtil.requireNonNull(str, "str");
        return split(str, delim, str);
    }

    /**
     * Sizes the array by counting delimiters in src and then cuts str; the public split passes the
     * same string for both. Example: "a,,b" on ',' has 2 delimiters, giving 3 parts "a", "", "b";
     * an empty string gives one part "".
     */
    private static String[] split(String src, char delim, final String str) {
        
        int len = 0;
        for(int i=0; i<src.length(); i++) {
            if(src.charAt(i) == delim) len++;
        }
        len++; // there is atleast one.
        len = Math.min(len, Integer.MAX_VALUE);
        final String[] parts = new String[len];
        int ptr = 0;
        int pos = 0;
        int nextPos = str.indexOf(delim);

        // The last slot is kept free, so the text after the final delimiter always lands in
        // parts[length - 1].
        while(nextPos >= 0 && ptr < parts.length - 1) {

            final String s = str.substring(pos, nextPos);
            parts[ptr++] = s;
            pos = nextPos + 1;
            nextPos = str.indexOf(delim, pos);
        }
        final String s = str.substring(pos);
        parts[parts.length - 1] = s;
        return parts;
    }
    
    public static String[] splitOnSpaces(String str, char delim) {
        
        // remove spaces
        str = str == null ? null : str.trim();
        
        // Counts runs of spaces rather than single spaces: the inner loop skips the rest of a run,
        // so "a  b c" counts 2 and yields "a", "b", "c".
        int len = 0;
        for(int i=0; i<str.length(); i++) {
            if(str.charAt(i) == 32) { 
                len++;
            }
            // just move past double spaces
            while(str.charAt(i) == ' ') i++; 
        }
        len++; // there is atleast one.
        final String[] parts = new String[len];
        int ptr = 0;
        int pos = 0;
        int nextPos = str.indexOf(' ');

        while(nextPos >= 0 && ptr < parts.length - 1) {

            final String s = str.substring(pos, nextPos);
            parts[ptr++] = s;
            pos = nextPos + 1;
            // handle double spaces overruns
            while(str.charAt(pos) == ' ') pos++;

            nextPos = str.indexOf(' ', pos);
        }
        final String s = str.substring(pos);
        parts[parts.length - 1] = s;
        return parts;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * NotNull and Not Empty
     */
    public static boolean isNotEmpty(String cs) {
        return (cs != null) && cs.length() > 0;
    }

    /**
     * Copies the Vector into an array with copyInto and reuses the array version.
     */
    public static String join(Vector parts, String glue) {
        GeometryUtil.requireNonNull(parts, "parts");
        final String[] collect = new String[parts.size()];
        parts.copyInto(collect);
        return join(collect, glue);
    }
 
    /**
     * Puts glue between elements only, never before the first; an empty array gives "".
     */
    public static String join(String[] parts, String glue) {
        GeometryUtil.requireNonNull(parts, "parts");
        GeometryUtil.requireNonNull(glue, "glue");
        final StringBuffer buffer = new StringBuffer();
        for(int i=0; i<parts.length; i++) {
            if(i>0) buffer.append(glue);
            buffer.append(parts[i]);
        }
        return buffer.toString();
    }

    /**
     * Only the ASCII letters a–z count, compared after lowercasing, so accented or other non-ASCII
     * letters return false.
     */
    public static boolean isLetter(char x) {
        return "abcdefghijklmnopqrstuvwxyz".indexOf(Character.toLowerCase(x)) != -1;
    }

    /**
     * Returns the index of the first character of str that appears in the set, e.g. "ab3" with
     * "0123456789" gives 2; it returns -1 when either string is null or empty, or when nothing
     * matches.
     */
    public static int indexOfAny(String str, String validNumericChars) {
        if(isEmpty(str) || isEmpty(validNumericChars)) {
            return -1;
        }
        for (int i = 0; i < str.length(); i++) {
            if (validNumericChars.indexOf(str.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

}
