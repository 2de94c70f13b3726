/*
 * Named log handle whose info and warning calls go, tagged with the name, to one static
 * PrintStreamLogger: info to a stream over NullStreams.nullOutput, warnings to System.err.
 */
package com.mivalor.log;

import com.mivalor.http.NullStreams;

import java.io.PrintStream;

public final class Log
{
  private static PrintStreamLogger logger;
  static {
    logger = new PrintStreamLogger(new PrintStream(NullStreams.nullOutput), System.err);
  }

  private final String name;

  public static Log forName(String name) {
    return new Log(name);
  }

  private Log(String name) {
    this.name = name;
  }

  public final void info(String message) {
    logger.info(this.name, message);
  }

  public final void warning(String message) {
    logger.warning(this.name, message);
  }
}
