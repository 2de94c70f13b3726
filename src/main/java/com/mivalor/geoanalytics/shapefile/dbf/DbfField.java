package com.mivalor.geoanalytics.shapefile.dbf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A field of a dBASE file: its name, type letter, length and decimal count.
 */
public final class DbfField {
    public final String name;
    private final char type;
    private final int length;
    private final int decimals;

    DbfField(String name, char type, int length, int decimals) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimals = decimals;
    }

    /**
     * Reads the field's value of the current record.
     * @return null for an empty number, an Integer, Long or Double for a number, a Boolean for a logical
     * value, else the trimmed text
     */
    public Object readValue(DataInputStream in, String encoding) throws IOException {
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        final String text = new String(bytes, encoding).trim();
        switch (Character.toUpperCase(type)) {
            case 'N':
            case 'F':
                if (text.isEmpty() || text.startsWith("*")) {
                    return null;
                }
                if (decimals > 0 || text.contains(".")) {
                    return Double.valueOf(text);
                }
                final long value = Long.parseLong(text);
                return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
            case 'L':
                return text.isEmpty() || text.equals("?") ? null : Boolean.valueOf("TtYy".indexOf(text.charAt(0)) >= 0);
            default:
                return text;
        }
    }
}
