/*
 * Checks TimeFormat.parse against worked durations in milliseconds, and against text its pattern
 * or day rule must reject.
 */
package com.oblano.amabr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class TimeFormatTest {
  private static long parse(String text) throws ParseException {
    return new TimeFormat().parse(text).getAsMilliseconds();
  }

  @Test
  public void readsEachFormWithFractionAndOverflow() throws Exception {
    assertEquals(5000, parse("5"));
    assertEquals(500, parse("0.5"));
    // The fraction is padded on the right to three digits: .05 reads as 050, so 50 ms.
    assertEquals(50, parse("0.05"));
    assertEquals(90000, parse("90"));
    assertEquals(61500, parse("1:01.5"));
    assertEquals(3723004, parse("1:02:03.004"));
    // One day is 86400000 ms, plus 3661000 for 01:01:01, plus 1 ms, giving 90061001.
    assertEquals(90061001, parse("1 01:01:01.001"));
    assertEquals(-2500, parse("-2.500"));
  }

  @Test
  public void rejectsOtherText() {
    // A day needs all of HH:MM:SS, so 1 30 and 1 1:30 fail, and a fraction of four digits fails
    // too.
    for (String xText : new String[] { "", "abc", "1:2:3:4", "1 30", "1 1:30", "1.2345", "1:" }) {
      try {
        parse(xText);
        fail(xText);
      } catch (ParseException e) {
        // expected
      }
    }
  }
}
