// Stands in for the Integration Server (IS) API: a Java service, each public static void m(IData) of a
// class F being the service F:m; it answers from its cache when marked cacheable.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseService extends NSService {
  private final Method method;
  volatile boolean cacheable = false;
  volatile boolean invoked = false;
  final Map<String, Values> cache = new ConcurrentHashMap<>();
  volatile long cacheHits = 0;

  BaseService(Package pkg, Method method) {
    super(pkg, method.getDeclaringClass().getName() + ":" + method.getName());
    this.method = method;
  }

  public String getPackageName() {
    return getPackage().getName();
  }

  public String getServiceType() {
    return "java";
  }

  IData run(IData pipeline) throws Exception {
    invoked = true;
    Values values = (Values) pipeline;
    String input = cacheable ? toText(values) : null;
    Values cached = cacheable ? cache.get(input) : null;
    if (cached != null) {
      cacheHits++;
      values.putAll(cached);
      return pipeline;
    }
    try {
      method.invoke(null, pipeline);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Exception) {
        throw (Exception) e.getCause();
      }
      throw (Error) e.getCause();
    }
    if (cacheable) {
      Values output = new Values();
      output.putAll(values);
      cache.put(input, output);
    }
    return pipeline;
  }

  private static String toText(Object value) {
    StringBuilder text = new StringBuilder();
    if (value instanceof Values) {
      for (Map.Entry<String, Object> entry : ((Values) value).entrySet()) {
        text.append(entry.getKey()).append('=').append(toText(entry.getValue())).append(';');
      }
      return "{" + text + "}";
    }
    if (value instanceof Object[]) {
      for (Object item : (Object[]) value) {
        text.append(toText(item)).append(',');
      }
      return "[" + text + "]";
    }
    return String.valueOf(value);
  }
}
