package com.oblano.amabr.util;

/**
 * A span of time in milliseconds.
 */
public class Time implements Comparable<Time> {
  public static final int DAYS = 1;
  public static final int HOURS = 2;
  public static final int MINUTES = 3;
  public static final int SECONDS = 4;
  public static final int MILLISECONDS = 5;

  /**
   * Both tables are indexed by the field constants, and slot 0 is unused. For example, 90061001 ms
   * gives 1 day, 1 hour, 1 minute, 1 second and 1 ms.
   */
  private static final long[] K_FIELD_MILLIS = { 0, 86400000L, 3600000L, 60000L, 1000L, 1L };
  private static final long[] K_FIELD_RANGE = { 0, Long.MAX_VALUE, 24, 60, 60, 1000 };

  private long mMilliseconds = 0;

  public Time() {
  }

  public Time(long milliseconds) {
    mMilliseconds = milliseconds;
  }

  public Time add(long milliseconds) {
    mMilliseconds += milliseconds;
    return this;
  }

  public void set(long milliseconds) {
    mMilliseconds = milliseconds;
  }

  public long getAsMilliseconds() {
    return mMilliseconds;
  }

  /**
   * One field of the span: DAYS are whole days, the others the hours, minutes, seconds or
   * milliseconds left over by the larger fields.
   */
  public int get(int field) {
    // The field must be 1 to 5: field 0 divides by zero. Division truncates toward zero, so a
    // negative span gives negative fields.
    return (int) (mMilliseconds / K_FIELD_MILLIS[field] % K_FIELD_RANGE[field]);
  }

  public int compareTo(Time other) {
    return Long.compare(mMilliseconds, other.mMilliseconds);
  }
}
