/* Stand-in for kabeja's DXFText (see DXFEntity): text (code 1, and code 3 for the leading chunks of MTEXT) at a point. */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFText extends DXFEntity {
    private final Point insert = new Point();
    private final StringBuilder text = new StringBuilder();

    public String getType() {
        return "TEXT";
    }

    public void setProperty(int groupCode, String value) {
        switch (groupCode) {
            case 1:
            case 3: text.append(value); break;
            case 10: insert.setX(Double.parseDouble(value)); break;
            case 20: insert.setY(Double.parseDouble(value)); break;
            default: super.setProperty(groupCode, value);
        }
    }

    public String getText() {
        return text.toString();
    }

    public Point getInsertPoint() {
        return insert;
    }
}
