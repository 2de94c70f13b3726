/*
 * Parses http, https, file and resource locations, or bare absolute filesystem paths, into an
 * immutable scheme, host, port and path, and resolves further references against them. parse
 * splits off the scheme and hands the rest to parseAuthority, which dispatches per scheme: http
 * and https go through parseHttp and create, while file and resource are normalized directly.
 * Paths are normalized by collapsing "." and ".." segments and doubled slashes. equals and
 * hashCode both use the rendered string, so two instances are equal exactly when their toString
 * output matches.
 */
package com.mivalor.http;

import com.mivalor.areafiltering.GeometryUtil;

import java.util.EmptyStackException;
import java.util.Stack;

public final class Url
{
  /**
   * Lowercased, and only http, https, file or resource, since parseAuthority throws for any other
   * scheme.
   */
  private final String scheme;
  private final String host;
  /**
   * -1 for file and resource URLs, whose host is also empty.
   */
  private final int port;
  /**
   * Stored without a leading slash for http, https and resource; getPath adds it back for
   * resource.
   */
  private final String path;

  private Url(String scheme, String host, int port, String path)
  {
    this.scheme = scheme;
    this.host = host;
    this.port = port;
    this.path = path;
  }

  /**
   * Absolute Windows or Unix paths and "file:" forms without "//" become file URLs; relative paths
   * throw IllegalArgumentException.
   */
  public static Url parse(String absolutePathOrUrl)
  {
    GeometryUtil.requireNonNull(absolutePathOrUrl, "absolutePathOrUrl");

    int schemePos = absolutePathOrUrl.indexOf("://");
    if (schemePos != -1)
    {
      String scheme = absolutePathOrUrl.substring(0, schemePos);
      String remainder = absolutePathOrUrl.substring(schemePos + 3);
      return parseAuthority(scheme.toLowerCase(), remainder);
    }

    if (absolutePathOrUrl.startsWith("file:"))
    {
      String remainder = absolutePathOrUrl.substring(5);

      // Peel off leading slash.
      if (remainder.startsWith("/"))
      {
        // The slash is dropped only before a drive, so "file:/C:/x" gives "C:/x" while
        // "file:/usr/x" keeps its slash.
        String rem2 = remainder.substring(1);
        if (startsWithDrive(rem2))
          remainder = rem2;
      }

      return parseLocal(remainder, false);
    }

    return parseLocal(absolutePathOrUrl, false);
  }

  private static Url parseLocal(String absolutePathOrUrl, boolean allowRelative)
  {
    boolean isFsPath = absolutePathOrUrl.startsWith("/") || startsWithDrive(absolutePathOrUrl);
    if (!isFsPath)
    {
      if (allowRelative)
        return GeometryUtil.toFile(absolutePathOrUrl);

      throw new IllegalArgumentException("Relative paths not allowed");
    }

    return parseAuthority("file", "localhost/" + absolutePathOrUrl);
  }

  /**
   * True when the string starts with a letter followed by ':' or '|', as in "C:" or "c|"; strings
   * shorter than two characters are never drives.
   */
  private static boolean startsWithDrive(String fsPath)
  {
    if (fsPath.length() < 2)
      return false;

    if (!Strings.isLetter(fsPath.charAt(0)))
      return false;

    char num = fsPath.charAt(1);
    return num == ':' || num == '|';
  }

  private static Url parseAuthority(String scheme, String remainder)
  {
    int pathPos = remainder.indexOf("/");
    if (scheme.equals("http") || scheme.equals("https"))
    {
      if (pathPos == -1)
        return parseHttp(scheme, remainder, "");

      // The separating slash is dropped, so "h:81/a/b" yields authority "h:81" and path "a/b".
      return parseHttp(scheme, remainder.substring(0, pathPos), remainder.substring(pathPos + 1));
    }

    if (scheme.equals("file"))
    {
      if (pathPos == -1)
        throw new IllegalArgumentException("Incomplete file URL " + scheme + "://" + remainder);

      String authority = remainder.substring(0, pathPos);
      remainder = remainder.substring(pathPos + 1);

      if (startsWithDrive(remainder))
      {
        // Drive paths are lowercased, use forward slashes and get ':' after the letter, so
        // "C|\Dir" becomes "c:/dir"; a bare "C:" becomes "c:/".
        remainder = remainder.replace('\\', '/');
        remainder = stripLeadingSlash(remainder.toLowerCase());
        remainder = remainder.charAt(0) + ":" + remainder.substring(2);
        if (remainder.length() == 2)
          remainder = remainder + "/";
      }

      if (authority.length() > 0 && !authority.equalsIgnoreCase("localhost"))
        throw new IllegalArgumentException("Remote file URLs not allowed");

      return new Url("file", "", -1, normalizePath(remainder));
    }

    if (scheme.equals("resource"))
    {
      if (Strings.isEmpty(remainder))
        throw new IllegalArgumentException("Resource path is missing.");

      // Any of these characters, including backslash and whitespace, rejects the path, and the
      // message names the offending character.
      int pos = Strings.indexOfAny(remainder, ": \t\n\r\\!|?#");
      if (pos != -1)
      {
        char c = remainder.charAt(pos);
        throw new IllegalArgumentException("Resource paths may not contain the character " + c);
      }

      String path = normalizePath(remainder);
      return new Url("resource", "", -1, stripLeadingSlash(path));
    }

    throw new IllegalArgumentException("Unknown protocol " + scheme);
  }

  private static String stripLeadingSlash(String path)
  {
    if (path.startsWith("/"))
      return path.substring(1);

    return path;
  }

  private static Url parseHttp(String scheme, String authority, String path)
  {
    if (!scheme.equals("http") && !scheme.equals("https"))
    {
      throw new IllegalArgumentException("Unknown protocol " + scheme);
    }

    int defaultPort = scheme.equals("http") ? 80 : 443;

    // Look for the port separator after any user info or bracketed host.
    int start = authority.indexOf('@') + 1;

    int end;
    // A ']' marks a bracketed host, so the colon search starts after it; "[::1]:8080" then yields
    // port 8080 instead of splitting inside the address.
    if ((end = authority.indexOf("]")) != -1)
      start = end;

    if ((start = authority.indexOf(":", start)) == -1)
      return create(scheme, authority, defaultPort, path);

    // A non-numeric port makes Integer.parseInt throw NumberFormatException.
    return create(scheme, authority.substring(0, start), Integer.parseInt(authority.substring(start + 1)), path);
  }

  private static Url create(String scheme, String host, int port, String path)
  {
    path = normalizeUrlPath(path);
    path = stripLeadingSlash(path);
    return new Url(scheme, host, port, path);
  }

  private static String normalizeUrlPath(String url)
  {
    int pos = url.indexOf("://");
    if (pos != -1)
    {
      String prefix = url.substring(0, pos + 3);
      if (prefix.equalsIgnoreCase("file://"))
      {
        // Do not process past first slash.
        prefix = url.substring(0, url.indexOf('/', prefix.length()) + 1);
      }

      String remainder = url.substring(prefix.length());
      return prefix + normalizeUrlPath(remainder);
    }

    return normalizePath(url);
  }

  /**
   * "." pushes an empty segment and ".." pops one, then empty segments collapse: "a/./b/../c"
   * gives a, "", c, joined as "a//c" and collapsed to "a/c".
   */
  private static String normalizePath(String path)
  {
    String[] parts = Strings.split(path, '/');
    Stack<String> resultParts = new Stack<String>();
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i].equals(".."))
      {
        popSegment(path, resultParts);
      }
      else
      {
        if (parts[i].equals("."))
        {
          // Push empty string to yield a trailing delimiter.
          resultParts.push("");
        }
        else
        {
          resultParts.push(parts[i]);
        }
      }
    }

    String result = Strings.join(resultParts, "/");

    // A path ending in "/." or "/.." names a directory, so "a/b/.." becomes "a/" rather than "a".
    if (path.endsWith("/.") || path.endsWith("/.."))
    {
      result = result + "/";
    }

    // replaceAll repeats until no "//" remains, so runs such as "///" shrink to one slash.
    result = replaceAll(result, "//", "/");
    return result;
  }

  /**
   * A ".." with nothing left to pop, as in "../a", throws IllegalArgumentException.
   */
  private static void popSegment(String path, Stack<String> resultParts)
  {
    // Pop the last path segment when the path is well-formed, otherwise throw.
    try
    {
      resultParts.pop();
    }
    catch (EmptyStackException ex)
    {
      throw new IllegalArgumentException("Path, " + path + ", references above root");
    }
  }

  private static String replaceAll(String str, String search, String replace)
  {
    int pos;
    while ((pos = str.indexOf(search)) != -1)
    {
      String before = str.substring(0, pos);
      String after = str.substring(pos + search.length());
      str = before + replace + after;
    }

    return str;
  }

  public final String getScheme()
  {
    return this.scheme;
  }

  public final String getPath()
  {
    return this.scheme.equals("resource") ? "/" + this.path : this.path;
  }

  @Override
  public final String toString()
  {
    return scheme + "://" + host + portSuffix() + "/" + path;
  }

  private String portSuffix()
  {
    if (scheme.equals("http"))
    {
      return port == 80 ? "" : ":" + port;
    }
    else if (scheme.equals("https"))
    {
      return port == 443 ? "" : ":" + port;
    }

    return "";
  }

  /**
   * Full URLs are parsed as given, and paths starting with '/' (or with a drive, for file URLs)
   * replace the whole path; other paths are taken relative to the current one.
   */
  public final Url resolve(String path)
  {
    GeometryUtil.requireNonNull(path, "path");

    String lower = path.toLowerCase();
    boolean fullUrl = lower.startsWith("file://") ||
        lower.startsWith("http://") ||
        lower.startsWith("https://") || lower.startsWith("resource://");

    if (fullUrl)
    {
      return parse(path);
    }

    String prefix = this.scheme + "://" + this.host + portSuffix() + "/";
    if (path.startsWith("/"))
    {
      return parse(prefix + path);
    }

    if (this.scheme.equals("file") && startsWithDrive(path))
    {
      return parse(prefix + path);
    }

    // Without a trailing slash the last segment is a file name, which "/../" removes: base
    // "a/b.html" plus "c.html" gives "a/b.html/../c.html", normalized to "a/c.html".
    String newPath = !this.path.endsWith("/") ? "/../" + path : path;
    return parse(prefix + getPath() + newPath);
  }

  @Override
  public final boolean equals(Object obj)
  {
    if (obj instanceof Url)
    {
      Url u = (Url)obj;
      return toString().equals(u.toString());
    }

    return false;
  }

  @Override
  public final int hashCode()
  {
    return toString().hashCode();
  }

  public final boolean isResource()
  {
    return scheme.equalsIgnoreCase("resource");
  }
}
