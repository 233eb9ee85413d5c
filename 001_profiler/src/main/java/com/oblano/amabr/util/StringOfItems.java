/*
 * Holds an ordered list of values, each optionally paired with a key, parsed from one
 * separator-joined string and written back with the delimiters and separator set at that time.
 * Keyed sets replace the first item with the same key, and unkeyed sets and the parsing
 * constructor always append. toString reads the settings when it is called, so setters may come
 * after the items are added.
 */
package com.oblano.amabr.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of items, optionally keyed, read from and written to one string of separated values.
 */
public class StringOfItems {
  /**
   * Each item is a {key, value} pair; the key is null for items added without one.
   */
  private final List<String[]> mItems = new ArrayList<String[]>();
  private String mItemSeparator = "";
  private String mStartDelimiter = "";
  private String mEndDelimiter = "";
  private boolean mDropLastSeparator = false;

  public StringOfItems() {
  }

  /**
   * Null or "" gives no items; otherwise the pieces between separators, a trailing separator adding
   * no empty item.
   */
  public StringOfItems(String text, String separator) {
    mItemSeparator = separator;
    if (text != null && text.length() > 0) {
      // Pattern.quote makes the separator literal, and the limit -1 keeps trailing empty pieces so
      // the next line can decide about the last one.
      String[] xPieces = text.split(Pattern.quote(separator), -1);
      // e.g. "a,,b," splits into a, empty, b, empty and keeps three items, the middle one empty;
      // "," gives one empty item.
      int xCount = xPieces[xPieces.length - 1].length() == 0 ? xPieces.length - 1 : xPieces.length;
      for (int xIdx = 0; xIdx < xCount; xIdx++) {
        set(xPieces[xIdx]);
      }
    }
  }

  public void set(String value) {
    mItems.add(new String[] { null, value });
  }

  public void set(String[] values) {
    for (int xIdx = 0; xIdx < values.length; xIdx++) {
      set(values[xIdx]);
    }
  }

  /** Replaces the value of the keyed item, else appends it. */
  public void set(String key, String value) {
    int xIdx = indexOf(key);
    if (xIdx < 0) {
      mItems.add(new String[] { key, value });
    } else {
      mItems.get(xIdx)[1] = value;
    }
  }

  public void remove(String key) {
    int xIdx = indexOf(key);
    if (xIdx >= 0) {
      mItems.remove(xIdx);
    }
  }

  public int count() {
    return mItems.size();
  }

  public String valueOf(int index) {
    return mItems.get(index)[1];
  }

  public String keyOf(int index) {
    return mItems.get(index)[0];
  }

  public void setItemSeparator(String separator) {
    mItemSeparator = separator;
  }

  public void setStartDelimiter(String delimiter) {
    mStartDelimiter = delimiter;
  }

  public void setEndDelimiter(String delimiter) {
    mEndDelimiter = delimiter;
  }

  public void setDropLastSeparator(boolean dropLastSeparator) {
    mDropLastSeparator = dropLastSeparator;
  }

  public String toString() {
    StringBuffer xResult = new StringBuffer();
    for (int xIdx = 0; xIdx < mItems.size(); xIdx++) {
      String xValue = valueOf(xIdx);
      xResult.append(mStartDelimiter).append(xValue == null ? "" : xValue).append(mEndDelimiter);
      // With ; as separator, items a and b write a;b; by default and a;b when the last separator
      // is dropped.
      if (!mDropLastSeparator || xIdx < mItems.size() - 1) {
        xResult.append(mItemSeparator);
      }
    }
    return xResult.toString();
  }

  private int indexOf(String key) {
    for (int xIdx = 0; xIdx < mItems.size(); xIdx++) {
      // A null key never matches, so set(null, value) always appends and remove(null) does
      // nothing.
      if (key != null && key.equals(keyOf(xIdx))) {
        return xIdx;
      }
    }
    return -1;
  }
}
