/*
 * Turns a throwable's printed stack trace, with causes as printStackTrace writes them, into one
 * string.
 */
package com.oblano.amabr.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {
  public static String stackTraceToString(Throwable throwable) {
    StringWriter xWriter = new StringWriter();
    throwable.printStackTrace(new PrintWriter(xWriter));
    return xWriter.toString();
  }
}
