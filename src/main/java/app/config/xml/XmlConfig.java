package app.config.xml;

import com.mivalor.http.Resource;
import com.mivalor.http.Strings;
import com.mivalor.http.Url;
import com.mivalor.xml.parser.dom.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An implementation of the ConfigNode interface that allows loading of XML configuration files.
 */

public final class XmlConfig implements ConfigNode {

  private final XmlElement element;

  private Hashtable variables;

  private Hashtable includeCache;

  private final XmlConfig parent;

  private int flags = 0x07;

  // Bits of flags
  private static final int ALLOW_INCLUDE = 0x01;

  private static final int ALLOW_REF = 0x02;

  private static final int ALLOW_DEFINE = 0x04;


  /**
   * Create a new {@code XmlConfig} from an {@code InputStream}.
   *
   * <p>{@link XmlConfig} instances created by this method will support {@code ref} attributes
   * with absolute paths and {@code define} elements, but not {@code include} elements.</p>
   *
   * @param refRoot Not used; the name of the root element is not checked.
   */
  public XmlConfig(final InputStream inputStream, final String refRoot)
          throws IOException, ConfigParseException {

    XmlElement rootElem = new XmlElement();

    rootElem.setBase(null);
    rootElem.parse(inputStream, null);
    // No root element name is required when reading from a stream
    final String rootName = null;
    final String refPath;
    if (rootName != null && !rootElem.getName().equals(rootName)) {
      throw new ConfigParseException("Name of root element does not match actual root element in "
              + "input stream.");
    }

    if ((refPath = rootElem.getAttribute("ref")) != null) {
      rootElem = loadDocument(parseLocation(refPath), rootName);
    }
    this.element = rootElem;
    this.parent = null;
    processChildren();
  }

  private XmlConfig(final Url url, final String refRoot, final XmlConfig parent,
                    final int flags) throws IOException, ConfigParseException {
    this.element = loadDocument(url, refRoot);
    this.parent = parent;
    if (this.parent != null) {
      this.flags = this.parent.flags;
    }
    processChildren();
  }

  private XmlConfig(final XmlElement refElement, final XmlConfig parent, final Url pathToBase)
          throws IOException, ConfigParseException {
    this.parent = parent;
    if (this.parent != null) {
      this.flags = this.parent.flags;
    }
    XmlElement element = refElement;
    final String refPath = (flags & ALLOW_REF) != 0 ? element.getAttribute("ref") : null;
    if (refPath != null) {
      element = loadDocument(resolveLocation(pathToBase, refPath), element.getName());
    } else {
      element.setBase(pathToBase);
    }
    this.element = element;
    processChildren();
  }


  private static Url resolveLocation(final Url pathToBase, final String refPath) {
    return pathToBase == null ? Url.parse(refPath) : pathToBase.resolve(refPath);
  }

  private static Url parseLocation(final String refPath)
          throws ConfigParseException {
    try {
      return Url.parse(refPath);
    } catch (final Exception e) {
      throw new ConfigParseException(
              "ref-elements not allowed when XmlConfig is used with an InputStream "
                      + "if they do not point to an absolute path.");
    }
  }

  private static XmlElement loadDocument(final Url url, final String refRoot) throws IOException,
          ConfigParseException {
    final var resource = Resource.builder(url).useCaches(true).build();
    try {
      XmlElement root = new XmlElement();
      root.setBase(resource.getLocation());
      root.parse(resource.openStream(), resource.getDescription());
      if (refRoot != null && !root.getName().equals(refRoot)) {
        throw new ConfigParseException("Name of root element does not match actual root element "
                + "in " + url);
      }
      final String refPath;
      if ((refPath = root.getAttribute("ref")) != null) {
        root = loadDocument(resolveLocation(url, refPath), refRoot);
      }
      return root;
    } finally {
      resource.close();
    }
  }

  private void processChildren() throws IOException, ConfigParseException {
    final Vector children = element.getChildren();
    for (int i = 0; i < children.size(); i++) {
      final XmlElement child = (XmlElement) children.elementAt(i);
      if (isDefine(child)) {
        final String name;
        final String value;
        if ((name = child.getAttribute("name")) == null) {
          throw new ConfigParseException("Invalid variable declaration, name is missing");
        }
        if ((value = child.getAttribute("value")) == null) {
          throw new ConfigParseException("Invalid variable declaration, value is missing");
        }
        if (variables == null) {
          variables = new Hashtable();
        }
        variables.put(name, value);
      } else if (isInclude(child)) {
        mergeInclude(child);
      }
    }
  }

  private void mergeInclude(final XmlElement include) throws IOException, ConfigParseException {
    XmlConfig includeConfig = loadInclude(include);
    Hashtable vars;
    vars = includeConfig.variables;
    if (variables == null) {
      variables = new Hashtable();
    }
    if (vars != null) {
      for (final Enumeration enumeration = vars.keys(); enumeration.hasMoreElements(); ) {
        Object key = enumeration.nextElement();
        variables.put(key, vars.get(key));
      }
    }
  }

  private String resolveValue(final String value) {
    return value.length() > 0 && value.charAt(0) == '@' && (flags & ALLOW_DEFINE) != 0
            ? lookupVariable(value.substring(1)) : value;
  }

  private String lookupVariable(String name) {
    XmlConfig config = this;
    while (true) {
      if (name.startsWith("@")) {
        return name;
      }
      Object value;
      if (config.variables != null && (value = config.variables.get(name)) != null) {
        return (String) value;
      }
      if (config.parent == null) {
        throw new RuntimeException("Variable " + name + " not found.");
      }
      config = config.parent;
    }

  }

  /**
   * Get an attribute as a string.
   *
   * @param name The attribute's name.
   * @return The attribute's value as an string.
   * @throws ElementException If the attribute does not exist.
   */
  @Override
  public final String getString(final String name) {
    final String value;
    if ((value = element.getAttribute(name)) == null) {
      String msg = "Missing value '" + name + "'";
      if (element.getBase() != null) {
        msg += " in element '" + element.getName() + "'";
      }
      throw sneakyThrow(new ElementException(this, msg));
    }
    return resolveValue(value);
  }

  /**
   * Get an attribute as a string.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as an string or the default value.
   */
  @Override
  public final String getStringOr(final String name, final String defaultValue) {

    if (hasAttribute(name)) {
      return resolveValue(element.getAttribute(name));

    }
    return defaultValue;
  }

  /**
   * Get an attribute as a string array.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's values as an array of java.lang.String, or defaultValue if the attribute
   * does not exist.
   */
  @Override
  public final String[] getStringArray(final String name, final String[] defaultValue) {
    if (hasAttribute(name)) {
      final String value = resolveValue(element.getAttribute(name));
      return Strings.splitOnSpaces(value, ' ');

    }
    return defaultValue;
  }

  /**
   * Get an attribute as a float.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as a float or the default value.
   * @throws NumberFormatException if the attribute's value cannot be converted to a float.
   */
  @Override
  public final float getFloat(final String name, final float defaultValue) {
    if (hasAttribute(name)) {
      String value = resolveValue(element.getAttribute(name));
      try {
        return Float.valueOf(value);
      } catch (NumberFormatException e1) {
        throw invalidValueError(name);
      }
    }
    return defaultValue;

  }


  /**
   * Get an attribute as a double.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as a double or the default value.
   */
  @Override
  public final double getDouble(final String name, final double defaultValue) {
    if (hasAttribute(name)) {
      final String value = resolveValue(element.getAttribute(name));
      try {
        return FilterPipeline.parseDouble(value);
      } catch (NumberFormatException e) {
        throw invalidValueError(name);
      }
    }
    return defaultValue;
  }

  /**
   * Get an attribute as an int.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as an int or the default value.
   * @throws NumberFormatException if the attribute's value cannot be converted to int.
   */
  @Override
  public final int getInt(final String name, final int defaultValue) {
    if (hasAttribute(name)) {
      final String value = resolveValue(element.getAttribute(name));
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e1) {
        throw invalidValueError(name);
      }
    }
    return defaultValue;
  }

  /**
   * Get an attribute as a boolean.
   *
   * @param name         The attribute's name.
   * @param defaultValue The value to return if the attribute does not exist.
   * @return The attribute's value as a boolean or the default value. The attribute is considered
   * to be <code>true</code> if its value, ignoring case, is the string <code>"true"</code>.
   */
  @Override
  public final boolean getBoolean(final String name, final boolean defaultValue) {
    if (hasAttribute(name)) {
      final String value = resolveValue(element.getAttribute(name));
      return value.equalsIgnoreCase("true");
    }
    return defaultValue;

  }

  /**
   * Test if an attribute exists.
   *
   * @param name The attribute's name.
   * @return True if the attribute is exists, false otherwise.
   */
  @Override
  public final boolean hasAttribute(final String name) {
    return element.getAttribute(name) != null;
  }

  @Override
  public final String getText() {
    final String text = element.getText();
    return text == null ? "" : text;
  }

  private NumberFormatException invalidValueError(final String name) {
    String msg = "Invalid value for attribute \"" + name + "\" in element \""
            + element.getName() + "\" on line " + element.getLine();
    Url base = element.getBase();
    if (base != null) {
      msg += "\nin \"" + base + "\"";
    }
    return new NumberFormatException(msg + ".");
  }

  private XmlConfig findChild(final String wantedName) throws ConfigParseException, IOException {
    final Vector children = element.getChildren();
    for (int i = 0; i < children.size(); i++) {
      final XmlElement child = (XmlElement) children.elementAt(i);
      if (child.getName().equals(wantedName)) {
        return new XmlConfig(child, this, element.getBase());
      } else if (isInclude(child)) {
        final XmlConfig include = loadInclude(child);
        final XmlConfig result = include.findChild(wantedName);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  private void collectChildrenNamed(final ObjectList config, final String wantedName)
          throws IOException, ConfigParseException {
    final Vector children = element.getChildren();
    for (int i = 0; i < children.size(); i++) {
      final XmlElement child = (XmlElement) children.elementAt(i);
      if (!isDefine(child)) {
        if (isInclude(child)) {
          final XmlConfig include = loadInclude(child);
          include.collectChildrenNamed(config, wantedName);
        } else if (child.getName().equals(wantedName)) {
          config.add(new XmlConfig(child, this, element.getBase()));
        }
      }
    }
  }

  private void collectChildren(final ObjectList config) throws IOException, ConfigParseException {
    final Vector children = element.getChildren();
    for (int i = 0; i < children.size(); i++) {
      final XmlElement child = (XmlElement) children.elementAt(i);
      if (!isDefine(child)) {
        if (isInclude(child)) {
          final XmlConfig include = loadInclude(child);
          include.collectChildren(config);
        } else {
          config.add(new XmlConfig(child, this, element.getBase()));
        }
      }
    }
  }

  private boolean isInclude(final XmlElement element) {
    return (flags & ALLOW_INCLUDE) != 0 && element.getName().equalsIgnoreCase("include");
  }

  private boolean isDefine(final XmlElement element) {
    return (flags & ALLOW_DEFINE) != 0 && element.getName().equalsIgnoreCase("define");
  }

  private XmlConfig loadInclude(final XmlElement element)
          throws IOException, ConfigParseException {
    if (this.element.getBase() == null) {
      throw new ConfigParseException(
              "include-elements not allowed when Config is used with an InputStream");
    }
    final String includeFile;
    if ((includeFile = element.getAttribute("file")) == null) {
      throw new ConfigParseException("Invalid include declaration, file is missing");
    }
    final Url url = resolveLocation(this.element.getBase(), includeFile);
    XmlConfig value = null;
    XmlConfig include;

    value = includeCache == null ? null : (XmlConfig) includeCache.get(url);
    if (value != null) {
      value.flags = flags;
      include = value;
    } else {
      include = new XmlConfig(url, "fragment", this,
              ALLOW_INCLUDE | ALLOW_REF | ALLOW_DEFINE);
      if (includeCache == null) {
        includeCache = new Hashtable();
      }
      includeCache.put(url, include);
    }
    return include;
  }

  public final String getSource() {
    final Url base = element.getBase();
    return base == null ? "" : base.toString();
  }

  @Override
  public final Enumeration getAttributeNames() {
    return element.getAttributeNames();
  }

  @Override
  public final ConfigNode getChild(final String name) {
    try {
      return findChild(name);
    } catch (Exception e) {
      throw sneakyThrow(new ElementException(this, e.getMessage() + " (" + name + ")"));
    }
  }

  @Override
  public final ConfigNode[] getChildrenNamed(final String name) {
    final ObjectList configs = new ObjectList();
    try {
      collectChildrenNamed(configs, name);
    } catch (Exception e) {
      throw sneakyThrow(new ElementException(this, e.getMessage() + " (" + name + ")"));
    }
    return toChildArray(configs);
  }

  @Override
  public final ConfigNode[] getChildren() {
    final ObjectList configs = new ObjectList();
    try {
      collectChildren(configs);
    } catch (Exception e) {
      throw sneakyThrow(new ElementException(this, e.getMessage()));
    }
    return toChildArray(configs);
  }

  private static XmlConfig[] toChildArray(ObjectList childList) {
    final XmlConfig[] children = new XmlConfig[childList.size()];
    for (int i = 0; i < children.length; i++) {
      children[i] = (XmlConfig) childList.get(i);
    }
    return children;
  }

  @Override
  public final String getName() {
    return element.getName();
  }

  final int getLine() {
    return element.getLine();
  }

  /** Throws a checked exception from a method that does not declare it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
          throws T {
    throw (T) thrown;
  }

}
