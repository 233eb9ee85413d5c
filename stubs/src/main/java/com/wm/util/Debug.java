// Stands in for the Integration Server (IS) API: the server log, written to standard output.
package com.wm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug {
  public static void log(int level, String facility, String message) {
    System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + facility + "] "
        + message);
  }
}
