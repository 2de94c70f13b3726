/*
 * Holds one named configuration node with string attributes, ordered children and text, and
 * answers ConfigNode queries from them. Typed getters parse the stored string on each call and use
 * the default only when the attribute is absent, so a present but malformed value throws from the
 * parser. Children and attributes are added through addChild and putAttribute, as ElementBuilder
 * does.
 */
package com.mivalor.xml;

import app.config.xml.ConfigException;
import app.config.xml.ConfigNode;

import com.mivalor.http.Strings;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Implements a node.
 *
 */
public final class XmlNode implements ConfigNode {
    private final String name;
    /**
     * Children keep insertion order, but attributes live in a HashMap, so getAttributeNames
     * returns them in no defined order.
     */
    private final List children = new ArrayList();
    private final Map attributes = new HashMap();
    private String text = "";

    
    public XmlNode(String name) {
        if (name==null) throw new IllegalArgumentException(
            "Node name may not be null."
        );
        this.name=name;
    }

    @Override
    public final String getText() {
        return text;
    }

    @Override
    public final String getName() {
        return name;
    }
    
    @Override
    public final Enumeration getAttributeNames() {
        return new KeyEnumeration(attributes.keySet().iterator());
    }

    @Override
    public final ConfigNode getChild(String name) {
        // Linear scan that returns the first child whose name matches, or null when none does.
        Iterator iter = children.iterator();
        ConfigNode aChild;
        while (iter.hasNext()) {
            if ((aChild=(ConfigNode)iter.next()).getName().equals(name)) {
                return aChild;
            }
        }
        return null;
    }

    @Override
    public final ConfigNode[] getChildrenNamed(String name) {
        List matches = new ArrayList();
        Iterator iter = children.iterator();
        ConfigNode aChild;

        while (iter.hasNext()) {
            if ((aChild=(ConfigNode)iter.next()).getName().equals(name)) {
                matches.add(aChild);
            }
        }
        // Returns an empty array, not null, when no child matches.
        return (ConfigNode[])matches.toArray(new ConfigNode[0]);
    }

    @Override
    public final ConfigNode[] getChildren() {
        return (ConfigNode[])children.toArray(new ConfigNode[0]);
    }
    
    @Override
    public final String getString(String attributeName) {
        if (hasAttribute(attributeName)) {
            return (String)attributes.get(attributeName);
        } else {
            // Unlike the other getters there is no default, so a missing attribute raises
            // ConfigException.
            throw new ConfigException(
                "Missing value "+attributeName+" in "+name+"."
            );
        }
    }
    @Override
    public final String getStringOr(String attributeName,String def) {
        return hasAttribute(attributeName) ? (String)attributes.get(attributeName) : def;
    }
    @Override
    public final String[] getStringArray(String attributeName,String[] def) {
        // The stored value is split on the space character.
        return hasAttribute(attributeName) ?
            Strings.split((String)attributes.get(attributeName),' ' ) :
            def;
    }

    @Override
    public final float getFloat(String attributeName,float def) {
        return hasAttribute(attributeName) ? 
            Float.valueOf((String)attributes.get(attributeName)).floatValue() : def;
    }

    @Override
    public final double getDouble(String attributeName,double def){
        return hasAttribute(attributeName) ? 
            Double.valueOf((String)attributes.get(attributeName)).doubleValue() : def;
    }

    @Override
    public final int getInt(String attributeName,int def) {
        // Non-numeric text such as "1.5" makes parseInt throw NumberFormatException, and the
        // default is not used.
        return hasAttribute(attributeName) ? 
            Integer.parseInt((String)attributes.get(attributeName)) : def;
    }

    @Override
    public final boolean getBoolean(String attributeName,boolean def){
        // Any value other than "true" in any letter case, such as "yes" or "1", gives false rather
        // than the default.
        return hasAttribute(attributeName) ? 
            ((String)attributes.get(attributeName)).equalsIgnoreCase("true") : def;
    }

    @Override
    public final boolean hasAttribute(String attributeName){
        return attributes.containsKey(attributeName);
    }

    public final void addChild(ConfigNode child){
        children.add(child);
    }

    public final String putAttribute(String nameValue,String value){
        if (nameValue==null) throw new IllegalArgumentException(
            "Value name may not be null. Node \""+name+"\"."
        );
        if (value==null) throw new IllegalArgumentException(
            "Value may not be null for \""+nameValue+"\" in node \""+name+"\"."
        );
        // Because nulls are rejected, every stored value is a non-null String that the getters
        // cast and parse directly. A repeated name replaces the old value, and put returns that
        // old value, or null if the name is new.
        return (String)attributes.put(nameValue,value);
    }
}
