package com.mivalor.geoanalytics.shapefile.dbf;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the header of a dBASE (.dbf) stream: the record count and the fields. The records follow,
 * each a marker byte (see {@link #readMarker()}) and then the value of each field.
 */
public final class DbfReader {
    private final DataInputStream in;
    private final int recordCount;
    private final List<DbfField> fields = new ArrayList<>();

    public DbfReader(DataInputStream in) throws IOException {
        this.in = in;
        final byte[] header = new byte[32];
        in.readFully(header);
        final ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        recordCount = buffer.getInt(4);
        final int headerLength = buffer.getShort(8) & 0xffff;
        int read = 32;
        final byte[] descriptor = new byte[32];
        while (true) {
            descriptor[0] = in.readByte();
            read++;
            if (descriptor[0] == 0x0D) {
                break;
            }
            in.readFully(descriptor, 1, 31);
            read += 31;
            int nameLength = 0;
            while (nameLength < 11 && descriptor[nameLength] != 0) {
                nameLength++;
            }
            fields.add(new DbfField(new String(descriptor, 0, nameLength, StandardCharsets.ISO_8859_1).trim(),
                    (char) descriptor[11], descriptor[16] & 0xff, descriptor[17] & 0xff));
        }
        in.skipBytes(headerLength - read);
    }

    public List<DbfField> getFields() {
        return fields;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /** @return the marker of the next record: ' ' kept, '*' deleted, 0x1A end of file. */
    public byte readMarker() throws IOException {
        return in.readByte();
    }
}
