/*
 * Adapts an Iterator to the older Enumeration interface by forwarding hasMoreElements to hasNext
 * and nextElement to next; XmlNode uses it to return attribute names.
 */
package com.mivalor.xml;

import java.util.Enumeration;
import java.util.Iterator;

/** An enumeration container utilizing an iterator.
 *
 */
final class KeyEnumeration implements Enumeration {
    private final Iterator iterator;

    KeyEnumeration(Iterator iterator) {
        this.iterator=iterator;
    }

    @Override
    public final boolean hasMoreElements() {
        return iterator.hasNext();
    }
    @Override
    public final Object nextElement() {
        return iterator.next();
    }
}
