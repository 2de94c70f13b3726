/*
 * Appends the element's source and line to a configuration parse message, capturing both when the
 * exception is constructed.
 */
package app.config.xml;

/**
 * Parse exception, variant that includes the element's source and a line number.
 */

public final class ElementException extends ConfigException {

  private final int line;
  private final String source;

  public ElementException(final XmlConfig element, final String message) {
    super(message);
    // A null element leaves source null and line -1, so getMessage omits the suffix.
    if (element == null) {
      source = null;
      line = -1;
    } else {
      source = element.getSource();
      line = element.getLine();
    }
  }

  @Override
  public final String getMessage() {
    return source == null ? super.getMessage()
            : super.getMessage() + " (" + (source == null ? "" : source + ":" + line) + ")";
  }

}
