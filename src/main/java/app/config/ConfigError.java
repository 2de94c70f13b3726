/*
 * Declares a checked exception with no message or state of its own.
 */
package app.config;

public final class ConfigError extends Exception {}
