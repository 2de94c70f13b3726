/*
 * Stand-in for the kabeja DXF library (org.kabeja), which no registry serves.
 * Only the members that the project calls, written from its callers; the entities take their
 * properties from DXF group codes (setProperty), as org.kabeja.parser.Parser reads them.
 */
package org.kabeja.dxf;

/** An entity of a DXF drawing: its type (the upper-case DXF name), handle, layer and visibility. */
public abstract class DXFEntity {
    protected String id = "";
    protected String layerName = "0";
    protected boolean visible = true;

    public abstract String getType();

    /** Takes one group code and value of the entity as a DXF file gives them. */
    public void setProperty(int groupCode, String value) {
        if (groupCode == 5) {
            id = value;
        } else if (groupCode == 8) {
            layerName = value;
        } else if (groupCode == 60) {
            visible = !"1".equals(value);
        }
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public boolean isVisibile() {
        return visible;
    }

    public void setVisibile(boolean visible) {
        this.visible = visible;
    }
}
