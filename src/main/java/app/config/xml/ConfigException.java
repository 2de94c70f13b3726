package app.config.xml;

/**
 * General Exception in a configuration file.<br></br>
 * For an ElementException, the element's source and line are included in its error message
 * when the source is known.
 */

public class ConfigException extends RuntimeException {
  public ConfigException(final String message) {
    super(message);
  }
}
