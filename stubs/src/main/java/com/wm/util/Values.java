// Stands in for the Integration Server (IS) API: the document class, insertion-ordered.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.LinkedHashMap;

public class Values extends LinkedHashMap<String, Object> implements IData {
  public IDataCursor getCursor() {
    return new Cursor();
  }

  /** A destroyed cursor refuses further use. */
  public class Cursor implements IDataCursor {
    private boolean destroyed;

    public Values getValues() {
      if (destroyed) {
        throw new IllegalStateException("The cursor is destroyed.");
      }
      return Values.this;
    }

    public void insertAfter(String key, Object value) {
      getValues().put(key, value);
    }

    public void destroy() {
      destroyed = true;
    }
  }
}
