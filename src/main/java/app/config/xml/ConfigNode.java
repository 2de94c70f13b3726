package app.config.xml;

import java.util.Enumeration;

/**
 * Represents a node of a configuration.
 */
public interface ConfigNode {

  /**
   * Get an attribute as a string.
   *
   * @param name The attribute's name.
   * @return The attribute's value as an string.
   * @throws ElementException if the attribute does not exist.
   */
  String getString(String name);

  /**
   * Get an attribute as a string.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as an string or the default value.
   */
  String getStringOr(String name, String defaultValue);

  /**
   * Get an attribute as a string array.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's values as an array of java.lang.String, or defaultValue if the attribute
   * does not exist.
   */
  String[] getStringArray(String name, String[] defaultValue);

  /**
   * Get an attribute as an int.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as an int or the default value.
   * @throws NumberFormatException if the attribute's value cannot be converted to int.
   */
  int getInt(String name, int defaultValue);

  /**
   * Get the names of the available attributes.
   */
  Enumeration getAttributeNames();

  /**
   * Get an attribute as a float.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as a float or the default value.
   * @throws NumberFormatException if the attribute's value cannot be converted to a float.
   */
  float getFloat(String name, float defaultValue);

  /**
   * Get an attribute as a double.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as a double or the default value.
   */
  double getDouble(String name, double defaultValue);

  /** Returns the element's text content. */
  String getText();

  /**
   * Get an attribute as a boolean.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as a boolean or the default value. The attribute is considered
   * to be <code>true</code> if its value, ignoring case, is the string <code>"true"</code>.
   */
  boolean getBoolean(String name, boolean defaultValue);

  /**
   * Test if an attribute exists.
   *
   * @param name The attribute's name.
   * @return True if the attribute is exists, false otherwise.
   */
  boolean hasAttribute(String name);

  /**
   * The first child with the given name, or null if there is none.
   */
  ConfigNode getChild(String name);

  /**
   * The children named name.
   */
  ConfigNode[] getChildrenNamed(String name);

  /**
   * All children.
   */
  ConfigNode[] getChildren();

  /**
   * The name of this element.
   */
  String getName();
}
