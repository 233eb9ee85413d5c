package com.oblano.wm.is.profiler.ui;

import com.oblano.amabr.util.Time;

/**
 * Formats values for the profiler pages.
 */
public class ValueHelper {
  /**
   * Writes a span as 'D HH:MM:SS.mmm' with the leading zero fields left out, e.g. 2.500 or
   * 1:01.500; TimeFormat reads it back.
   */
  public static String getTrimmedTime(Time time) {
    long xMillis = time.getAsMilliseconds();
    // Fields are taken from the absolute value, so the sign is written once in front.
    Time xAbsolute = new Time(Math.abs(xMillis));
    String xSign = xMillis < 0 ? "-" : "";
    int xDays = xAbsolute.get(Time.DAYS);
    int xHours = xAbsolute.get(Time.HOURS);
    int xMinutes = xAbsolute.get(Time.MINUTES);
    int xSeconds = xAbsolute.get(Time.SECONDS);
    int xMs = xAbsolute.get(Time.MILLISECONDS);
    if (xDays > 0) {
      // With days present, all of HH:MM:SS follow, as TimeFormat requires after a day field.
      return xSign + String.format("%d %02d:%02d:%02d.%03d", xDays, xHours, xMinutes, xSeconds, xMs);
    }
    if (xHours > 0) {
      return xSign + String.format("%d:%02d:%02d.%03d", xHours, xMinutes, xSeconds, xMs);
    }
    if (xMinutes > 0) {
      // For example, 61500 ms gives "1:01.500" and 2500 ms gives "2.500".
      return xSign + String.format("%d:%02d.%03d", xMinutes, xSeconds, xMs);
    }
    return xSign + String.format("%d.%03d", xSeconds, xMs);
  }
}
