// Stands in for the Integration Server (IS) API: a cursor on a document.
package com.wm.data;

public interface IDataCursor {
  void insertAfter(String key, Object value);

  void destroy();
}
