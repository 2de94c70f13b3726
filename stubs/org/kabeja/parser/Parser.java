/*
 * Stand-in for kabeja's DXF parser (see org.kabeja.dxf.DXFEntity): reads the group code / value pairs of
 * a DXF text file, the entities of its BLOCKS and ENTITIES sections, and the vertices of POLYLINEs.
 */
package org.kabeja.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.kabeja.dxf.DXFArc;
import org.kabeja.dxf.DXFBlock;
import org.kabeja.dxf.DXFCircle;
import org.kabeja.dxf.DXFDocument;
import org.kabeja.dxf.DXFEntity;
import org.kabeja.dxf.DXFInsert;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFLine;
import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFMText;
import org.kabeja.dxf.DXFPoint;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFText;
import org.kabeja.dxf.DXFVertex;

public class Parser {
    private DXFDocument document;

    public void parse(InputStream in, String encoding) throws ParseException {
        document = new DXFDocument();
        String section = "";
        DXFBlock block = null;
        DXFEntity entity = null;
        DXFPolyline polyline = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in,
                encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding)))) {
            String codeLine;
            while ((codeLine = reader.readLine()) != null) {
                if (codeLine.trim().isEmpty()) {
                    continue;
                }
                final int code;
                try {
                    code = Integer.parseInt(codeLine.trim());
                } catch (NumberFormatException e) {
                    throw new ParseException("Not a DXF group code: " + codeLine);
                }
                final String value = reader.readLine();
                if (value == null) {
                    throw new ParseException("The DXF file ends after group code " + code);
                }
                if (code != 0) {
                    if (entity != null) {
                        entity.setProperty(code, code == 1 || code == 3 ? value : value.trim());
                    } else if (code == 2 && "SECTION".equals(section)) {
                        section = value.trim();
                    } else if (code == 2 && block != null && block.getName() == null) {
                        block = new DXFBlock(value.trim());
                        document.addDXFBlock(block);
                    }
                    continue;
                }
                final String type = value.trim();
                if (entity instanceof DXFVertex && polyline != null) {
                    polyline.addVertex((DXFVertex) entity);
                } else if (entity != null && block != null) {
                    block.addDXFEntity(entity);
                } else if (entity != null) {
                    document.addDXFEntity(entity);
                }
                entity = null;
                if (type.equals("SEQEND")) {
                    polyline = null;
                } else if (type.equals("SECTION")) {
                    section = "SECTION";
                } else if (type.equals("ENDSEC")) {
                    section = "";
                } else if (type.equals("BLOCK") && section.equals("BLOCKS")) {
                    block = new DXFBlock(null);
                } else if (type.equals("ENDBLK")) {
                    block = null;
                } else if (section.equals("BLOCKS") || section.equals("ENTITIES")) {
                    entity = createEntity(type);
                    if (entity instanceof DXFPolyline && !(entity instanceof DXFLWPolyline)) {
                        polyline = (DXFPolyline) entity;
                    }
                }
            }
        } catch (IOException e) {
            throw new ParseException(e.getMessage());
        }
    }

    public DXFDocument getDocument() {
        return document;
    }

    private static DXFEntity createEntity(String type) {
        switch (type) {
            case "POINT": return new DXFPoint();
            case "TEXT": return new DXFText();
            case "MTEXT": return new DXFMText();
            case "LINE": return new DXFLine();
            case "ARC": return new DXFArc();
            case "CIRCLE": return new DXFCircle();
            case "POLYLINE": return new DXFPolyline();
            case "LWPOLYLINE": return new DXFLWPolyline();
            case "VERTEX": return new DXFVertex();
            case "SPLINE": return new DXFSpline();
            case "MLINE": return new DXFMLine();
            case "INSERT": return new DXFInsert();
            // Any other type, such as ELLIPSE, HATCH, SOLID or DIMENSION, gives null here, so its
            // group codes are dropped, whereas kabeja's parser builds entities of those types.
            default: return null;
        }
    }
}
