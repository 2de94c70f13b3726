/*
 * Builds an XmlNode tree by chaining calls: create makes the root, child appends a new node to the
 * current one and returns a builder for that child, and attribute sets a value and returns the
 * same builder.
 */
package com.mivalor.xml;

import app.config.xml.ConfigNode;

public final class ElementBuilder {
    private final XmlNode node;
    private final ElementBuilder parent;

    private ElementBuilder(String name) {
        this(new XmlNode(name),null);
    }

    private ElementBuilder(XmlNode node,ElementBuilder parent) {
        this.node   = node;
        this.parent = parent;
    }

    public static ElementBuilder create(String name) {
        return new ElementBuilder(name);
    }

    public final ElementBuilder child(String name) {
        XmlNode child = new XmlNode(name);
        node.addChild(child);
        return new ElementBuilder(child, this);
    }

    public final ElementBuilder attribute(String key,String value) {
        node.putAttribute(key,value);
        return this;
    }

    /**
     * On a child builder this returns that child's node, not the root.
     */
    public final ConfigNode getNode() {
        return node;
    }
}
