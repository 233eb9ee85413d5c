package wia;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.io.InputStream;
import java.lang.reflect.Array;

/** Loads the package into the stand-in host as the runner does, and invokes its services. */
public final class ServiceHost {
  /**
   * invoke calls this before every call, so a test needs no setup of its own.
   */
  public static void start() throws Exception {
    Server.loadPackage("WiaServiceProfiler");
  }

  /** Invokes "folder:service" on a pipeline of key/value pairs and returns the output pipeline. */
  public static IData invoke(String service, Object... keyValues) throws Exception {
    start();
    // The name must contain a colon; without one, substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    int colon = service.indexOf(':');
    return Service.doInvoke(service.substring(0, colon), service.substring(colon + 1), document(keyValues));
  }

  public static IData document(Object... keyValues) {
    // The cast relies on this host's factory returning Values.
    Values document = (Values) IDataFactory.create();
    // Arguments come in key/value pairs. An odd count throws on the last key, and every key must
    // be a String.
    for (int i = 0; i < keyValues.length; i += 2) {
      document.put((String) keyValues[i], keyValues[i + 1]);
    }
    return document;
  }

  /** The value at a path such as "targetView/ServiceAccumulators/0/CallCount". */
  public static Object get(Object value, String path) {
    for (String step : path.split("/")) {
      // A missing key gives null, which the tests check with assertNull. A further step after that
      // null throws.
      value = value instanceof Values ? ((Values) value).get(step) : Array.get(value, Integer.parseInt(step));
    }
    return value;
  }

  /** A test resource parsed as the host parses XML. */
  public static IData xml(String resource) throws Exception {
    // The leading slash resolves the name from the classpath root.
    try (InputStream in = ServiceHost.class.getResourceAsStream("/" + resource)) {
      return Server.parseXml(in);
    }
  }

  /** The snapshot test resource turned into its document by data.snapshot:toDocument. */
  public static IData snapshot() throws Exception {
    return (IData) get(invoke("wia.issprofiler.data.snapshot:toDocument", "source", xml("snapshot.xml")), "target");
  }
}
