/*
 * Writes each message as one line of source, level tag and text, info to out and warnings to err;
 * for example, "db" and "up" give "db [INFO]: up".
 */
package com.mivalor.log;

import java.io.PrintStream;

public class PrintStreamLogger
{
  private final PrintStream out;
  private final PrintStream err;

  public PrintStreamLogger(PrintStream out, PrintStream err) {
    this.out = out;
    this.err = err;
  }

  public void info(String source, String message) {
    out.println(source + " [INFO]: " + message);
  }

  public void warning(String source, String message) {
    err.println(source + " [WARNING]: " + message);
  }
}
