// Stands in for the Integration Server (IS) API: the document class, insertion-ordered.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.LinkedHashMap;

public class Values extends LinkedHashMap<String, Object> implements IData {
  public IDataCursor getCursor() {
    return new Cursor();
  }

  public class Cursor implements IDataCursor {
    public Values getValues() {
      return Values.this;
    }

    public void insertAfter(String key, Object value) {
      put(key, value);
    }

    public void destroy() {
    }
  }
}
