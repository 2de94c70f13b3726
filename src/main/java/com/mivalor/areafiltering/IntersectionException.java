/*
 * Checked exception that carries the Vertex at which it was raised.
 */
package com.mivalor.areafiltering;

final class IntersectionException extends Exception {
    final Vertex vertex;

    IntersectionException(Vertex v) { vertex = v; }
}
