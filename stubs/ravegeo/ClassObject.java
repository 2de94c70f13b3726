/* Stand-in for ravegeo's ClassObject (see GeoDatabase): an object class with its attributes, or an attribute type. */
package ravegeo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ClassObject {
    private static final List<String> PRIMITIVES =
            Arrays.asList("int", "", "short", "", "byte", "", "boolean", "", "", "float", "double");

    final String name;
    private final int baseType;
    final List<String> attributeNames = new ArrayList<>();
    final List<ClassObject> attributeTypes = new ArrayList<>();

    ClassObject(String name, int baseType) {
        this.name = name;
        this.baseType = baseType;
    }

    void addAttribute(String attribute, ClassObject type) {
        attributeNames.add(attribute);
        attributeTypes.add(type);
    }

    public short getAttributeId(String attribute) {
        return (short) attributeNames.indexOf(attribute);
    }

    public int getBaseType() {
        return baseType;
    }

    public boolean isString() {
        return "string".equals(name);
    }

    public boolean isEnumeration() {
        return "enum".equals(name);
    }

    public boolean isArray() {
        return name.endsWith("[]");
    }

    public boolean isPrimitive() {
        return PRIMITIVES.contains(name) && !name.isEmpty();
    }

    /** 0 int, 2 short, 4 byte, 6 boolean, 9 float, 10 double. */
    public int getPrimitiveType() {
        return PRIMITIVES.indexOf(name);
    }
}
