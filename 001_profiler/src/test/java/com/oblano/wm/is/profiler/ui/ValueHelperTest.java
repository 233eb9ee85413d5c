/*
 * Round-trips durations: getTrimmedTime drops leading zero fields, so 61500 ms prints as
 * "1:01.500" and 90061001 ms (one day, 1 h, 1 min, 1.001 s) as "1 01:01:01.001", and
 * TimeFormat.parse reads each text back to the same milliseconds, sign included.
 */
package com.oblano.wm.is.profiler.ui;

import static org.junit.Assert.assertEquals;

import com.oblano.amabr.util.Time;
import com.oblano.amabr.util.TimeFormat;

import org.junit.Test;

public class ValueHelperTest {
  @Test
  public void leadingZeroFieldsLeftOutAndReadBack() throws Exception {
    long[] xMillis = { 0, 2500, 61500, 3723004, 90061001, -61500 };
    String[] xTexts = { "0.000", "2.500", "1:01.500", "1:02:03.004", "1 01:01:01.001", "-1:01.500" };
    for (int xIdx = 0; xIdx < xMillis.length; xIdx++) {
      assertEquals(xTexts[xIdx], ValueHelper.getTrimmedTime(new Time(xMillis[xIdx])));
      assertEquals(xMillis[xIdx], new TimeFormat().parse(xTexts[xIdx]).getAsMilliseconds());
    }
  }
}
