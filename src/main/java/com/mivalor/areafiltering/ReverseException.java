/*
 * Checked exception that Ring.reverse throws when a segment's opposite side is already taken.
 */
package com.mivalor.areafiltering;

final class ReverseException extends Exception {
    private ReverseException() { }

    ReverseException(byte b) {
       this();
    }
}
