package com.oblano.amabr.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a span of time written as 'D HH:MM:SS.m' or one of its shorter right-hand forms (SS, MM:SS,
 * HH:MM:SS), each with an optional fraction of a second. Fields may overflow: "90" is 1:30.
 */
public class TimeFormat {
  /**
   * Group 1 is the sign, 2 the days, 3 the colon-separated fields and 4 a fraction of one to three
   * digits.
   */
  private static final Pattern K_FORMAT = Pattern.compile("(-)?(?:(\\d+) )?(\\d+(?::\\d+){0,2})(?:\\.(\\d{1,3}))?");

  public Time parse(String text) throws ParseException {
    // The trimmed text must match as a whole, and null is read as "" and rejected.
    Matcher xMatcher = K_FORMAT.matcher(text == null ? "" : text.trim());
    if (!xMatcher.matches() || (xMatcher.group(2) != null && xMatcher.group(3).split(":").length != 3)) {
      throw new ParseException("Invalid duration: '" + text + "'", 0);
    }
    // a day field is always followed by all three of HH:MM:SS
    long xSeconds = xMatcher.group(2) == null ? 0 : Long.parseLong(xMatcher.group(2)) * 86400;
    String[] xFields = xMatcher.group(3).split(":");
    long xFieldSeconds = 0;
    for (int xIdx = 0; xIdx < xFields.length; xIdx++) {
      // Each field counts in base 60 from the left: 1:02:03 gives 3723 seconds, and a lone "90"
      // gives 90.
      xFieldSeconds = xFieldSeconds * 60 + Long.parseLong(xFields[xIdx]);
    }
    xSeconds += xFieldSeconds;
    long xMillis = xSeconds * 1000;
    if (xMatcher.group(4) != null) {
      // The fraction is padded to milliseconds: ".5" gives 500, ".05" gives 50 and ".004" gives 4.
      xMillis += Long.parseLong((xMatcher.group(4) + "00").substring(0, 3));
    }
    // The sign applies to the whole span: "-2.500" gives -2500.
    return new Time(xMatcher.group(1) == null ? xMillis : -xMillis);
  }
}
