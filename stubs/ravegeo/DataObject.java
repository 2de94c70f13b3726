/* Stand-in for ravegeo's DataObject (see GeoDatabase): one attribute value of an object. */
package ravegeo;

public final class DataObject {
    private final ClassObject type;
    private final String value;

    DataObject(ClassObject type, String value) {
        this.type = type;
        this.value = value == null ? "0" : value;
    }

    public ClassObject getClassObject() {
        return type;
    }

    public String getString() {
        return value;
    }

    public String getEnumerationString() {
        return value;
    }

    public int getInt() {
        return Integer.parseInt(value);
    }

    public short getShort() {
        return Short.parseShort(value);
    }

    public byte getByte() {
        return Byte.parseByte(value);
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(value);
    }

    public float getFloat() {
        return Float.parseFloat(value);
    }

    public double getDouble() {
        return Double.parseDouble(value);
    }
}
