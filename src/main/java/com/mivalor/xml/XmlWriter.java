/*
 * Writes a ConfigNode tree as XML: write prints a declaration naming UTF-8 and a blank line, then
 * writeNode recurses depth-first and indents each level by four more spaces.
 */
package com.mivalor.xml;

import app.config.xml.ConfigNode;

import com.mivalor.areafiltering.GeometryUtil;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

/** Writes an XML from ConfigNode structure.
 *
 */
public final class XmlWriter {
    private final ConfigNode root;
    
    public XmlWriter(ConfigNode root) {
        this.root=root;
    }
    
    public final void write(OutputStream stream) {
        PrintStream out=GeometryUtil.utf8PrintStream(stream,false);
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println();
        writeNode(root,out,"");
    }
    
    private static void writeNode(
        ConfigNode node,
        PrintStream stream,
        String indent
    ){
        stream.print(indent);
        stream.print('<');
        stream.print(node.getName());
        Enumeration attrNames=node.getAttributeNames();
        String attr;
        while (attrNames.hasMoreElements()) {
            attr=(String)attrNames.nextElement();
            stream.print(' ');
            stream.print(attr);
            stream.print("=\"");
            // Attribute values are escaped, but attribute names are written as they are stored.
            stream.print(escape(node.getString(attr)));
            stream.print('\"');
        }
        String text=node.getText();
        ConfigNode[] children=node.getChildren();
        // A node with non-empty text goes on one line with its text and closing tag, for example
        // <a>x</a>, and its children are not written.
        if ((text!=null) && (text.length()>0)) {
            stream.print('>');
            stream.print(escape(text));
            writeClosingTag(node,stream);
        } else if (children.length>0) {
            stream.println('>');
            for (int i=0;i<children.length; ++i) {
                writeNode(children[i],stream,indent+"    ");
            }
            stream.print(indent);
            writeClosingTag(node,stream);
        } else {
            stream.println(" />");
        }
    }
    
    private static String escape(String original) {
        // & is replaced first so the entities added by later steps are not escaped again; "a<b"
        // becomes "a&lt;b".
        return original.
            replaceAll("&","&amp;").
            replaceAll("<","&lt;").
            replaceAll(">","&gt;").
            replaceAll("\"","&quot;");
    }
    
    private static void writeClosingTag(ConfigNode node,PrintStream stream) {
        stream.print("</");
        stream.print(node.getName());
        stream.println('>');
    }    
}
