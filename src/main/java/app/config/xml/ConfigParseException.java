package app.config.xml;

/**
 * Thrown when a configuration document is invalid or cannot be resolved.
 */

public final class ConfigParseException extends Exception {

  public ConfigParseException(final String message) {
    super(message);
  }
}
