// Stands in for the Integration Server (IS) API: a document of key/value pairs.
package com.wm.data;

public interface IData {
  IDataCursor getCursor();
}
