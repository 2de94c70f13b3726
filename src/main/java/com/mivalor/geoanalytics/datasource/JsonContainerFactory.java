/*
 * Supplies the json-simple parser with the collections to build, so that parsed JSON arrays become
 * ArrayList instances and JSON objects become HashMap instances.
 */
package com.mivalor.geoanalytics.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;

final class JsonContainerFactory implements ContainerFactory {
   JsonContainerFactory(GeoJsonDataSource source) {
   }

   public final List creatArrayContainer() {
      return new ArrayList();
   }

   /**
    * A HashMap does not keep key order, so parsed objects lose their source member order.
    */
   public final Map createObjectContainer() {
      return new HashMap();
   }
}
