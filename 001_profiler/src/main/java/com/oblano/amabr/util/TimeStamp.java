package com.oblano.amabr.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time, written as a stamp.
 */
public class TimeStamp {
  private final Date mDate;

  public TimeStamp() {
    this(new Date());
  }

  public TimeStamp(Date date) {
    mDate = date;
  }

  /** The stamp as text, yyyyMMddHHmmssSSS. */
  public String getValue() {
    // Each call makes its own formatter, so none is shared between threads. It writes in the
    // default time zone.
    return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(mDate);
  }

  /** The stamp's milliseconds written in the given radix. */
  public String getValue(int radix) {
    // The epoch milliseconds do not depend on the time zone.
    return Long.toString(mDate.getTime(), radix);
  }
}
