// Stands in for the Integration Server (IS) API: typed access to a document through its cursor.
package com.wm.data;

import com.wm.util.Values;

import java.util.Arrays;
import java.util.Comparator;

public class IDataUtil {
  private static Values values(IDataCursor cursor) {
    return ((Values.Cursor) cursor).getValues();
  }

  /** Replaces the key's value, or appends the key. */
  public static void put(IDataCursor cursor, String key, Object value) {
    values(cursor).put(key, value);
  }

  public static Object get(IDataCursor cursor, String key) {
    return values(cursor).get(key);
  }

  public static String getString(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    return value instanceof String ? (String) value : null;
  }

  public static IData getIData(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    return value instanceof IData ? (IData) value : null;
  }

  /** A single document comes back as a one-element array. */
  public static IData[] getIDataArray(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    if (value instanceof IData) {
      return new IData[] { (IData) value };
    }
    return value instanceof IData[] ? (IData[]) value : null;
  }

  /** A single string comes back as a one-element array. */
  public static String[] getStringArray(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    if (value instanceof String) {
      return new String[] { (String) value };
    }
    return value instanceof String[] ? (String[]) value : null;
  }

  /** A Boolean or the text "true"; absent is false. */
  public static boolean getBoolean(IDataCursor cursor, String key) {
    Object value = get(cursor, key);
    return Boolean.TRUE.equals(value) || "true".equals(value);
  }

  /** A Number or its text; absent or unreadable gives the default. */
  public static int getInt(IDataCursor cursor, String key, int defaultValue) {
    Object value = get(cursor, key);
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    try {
      return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** A new array sorted by the key's values compared as text; absent values first. */
  public static IData[] sortIDataArrayByKey(IData[] array, String key, int compareMode, String pattern,
      boolean descending) {
    // compareMode and pattern are ignored here, so values always compare as text; the server uses
    // them to compare numbers or times.
    Comparator<IData> byKey = Comparator.comparing(doc -> {
      Object value = values(doc.getCursor()).get(key);
      return value == null ? null : value.toString();
    }, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
    IData[] result = array.clone();
    Arrays.sort(result, descending ? byKey.reversed() : byKey);
    return result;
  }
}
