// Stands in for the Integration Server (IS) API: a client's session values.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Session {
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  public Object get(String key) {
    return values.get(key);
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }
}
