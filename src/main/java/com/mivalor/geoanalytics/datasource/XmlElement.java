/*
 * Holds one XML element's tag name, attribute map and text as public mutable fields.
 */
package com.mivalor.geoanalytics.datasource;

import java.util.HashMap;

final class XmlElement {
   public String tagName;
   public HashMap attributes;
   public String text;

   /**
    * The attribute map passed in is stored by reference, not copied.
    */
   public XmlElement(String text, String qName, String tagName, HashMap attributes) {
      this.text = text;
      this.tagName = tagName;
      this.attributes = attributes;
   }
}
