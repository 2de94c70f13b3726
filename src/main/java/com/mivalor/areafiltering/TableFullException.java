/*
 * Unchecked exception carrying no message, so callers need not declare or catch it.
 */
package com.mivalor.areafiltering;

public final class TableFullException extends RuntimeException {
    public TableFullException() {
    }
}
