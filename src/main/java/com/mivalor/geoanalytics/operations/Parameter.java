/*
 * Builds hand-assembled JSON descriptors for an operation and its parameters. Callers create each
 * Parameter, chain the fluent setters to add a default, option pairs or the optional flag, then
 * pass the parameters to toOperationJson, which places each one's toString output in a
 * "parameters" array.
 */
package com.mivalor.geoanalytics.operations;

public final class Parameter {
    private final String name;
    private final String type;
    private final String label;
    private String defaultValue;
    private String[][] options;
    private boolean optional = false;

    /**
     * Needs at least one parameter: the loop puts a comma before every entry and substring(1)
     * drops the first, so two parameters give "{a},{b}".
     */
    public static String toOperationJson(String id, String label, Parameter... parameters) {
        String parmJson = "";
        for (Parameter p:parameters)
            parmJson += "," + p;
        parmJson = parmJson.substring(1);

        StringBuilder sb = new StringBuilder("{");
        sb.append("\"name\":\"").append(id).append("\",");
        // A null label leaves the key out entirely rather than writing "null".
        if (label != null)
            sb.append("\"label\":\"").append(label).append("\",");
        sb.append("\"parameters\":[").append(parmJson).append("]");
        sb.append("}");
        return sb.toString();
    }

    public Parameter(String name, String type, String label) {
        this.name = name;
        this.type = type;
        this.label = label;
    }

    public final Parameter setDefaultValue(String value) {
        this.defaultValue = value;
        return this;
    }

    public final Parameter setOptions(String[]... values) {
        this.options = values;
        return this;
    }

    public final Parameter markOptional() {
        this.optional = true;
        return this;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("{");

        sb.append("\"name\":\"").append(name).append("\",");
        sb.append("\"type\":\"").append(type).append("\",");
        sb.append("\"label\":\"").append(label).append("\"");
        if (defaultValue != null)
            sb.append(",\"default\":\"").append(defaultValue).append("\"");

        if (options != null) {
            sb.append(",\"options\":{");
            // Only the first two elements of each inner array are read, as key then value.
            for (String[] parts:options)
                sb.append("\"").append(parts[0]).append("\":\"").append(parts[1]).append("\",");
            // Removes the comma after the last option pair.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("}");
        }
        if (this.optional)
            sb.append(",\"optional\":\"true\"");
        sb.append("}");

        return sb.toString();
    }
}
