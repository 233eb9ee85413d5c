// Stands in for the Integration Server (IS): the host. Its root folder is the working folder. It loads a
// package from packages/<name>/ (installing the package's files there from the classpath when missing),
// registers its Java services, runs its startup and shutdown services, keeps the invoke stack of each
// thread and a session per client thread, answers cacheable services from their cache and calls the
// registered invoke processors around every invocation. It has no listener, no flow engine and does
// not enforce ACLs.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Debug;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Server {
  static final Map<String, BaseService> services = new ConcurrentSkipListMap<>();
  static final Map<String, Package> packages = Collections.synchronizedMap(new LinkedHashMap<>());
  static final ThreadLocal<Deque<BaseService>> stacks = ThreadLocal.withInitial(ArrayDeque::new);
  static final ThreadLocal<Session> sessions = ThreadLocal.withInitial(Session::new);
  private static final List<InvokeProcessor> processors = new CopyOnWriteArrayList<>();

  /** Loads the server's own package WmRoot, with the built-in wm.server.ui services. */
  public static synchronized void start() throws Exception {
    if (!packages.containsKey("WmRoot")) {
      Package root = new Package("WmRoot", new Values());
      register(root, Class.forName("wm.server.ui"));
      packages.put("WmRoot", root);
    }
  }

  public static synchronized Package loadPackage(String name) throws Exception {
    start();
    Package pkg = packages.get(name);
    if (pkg != null) {
      return pkg;
    }
    String manifestPath = "packages/" + name + "/manifest.v3";
    URL manifestUrl = Thread.currentThread().getContextClassLoader().getResource(manifestPath);
    if (manifestUrl == null) {
      throw new ServiceException("Package not found on the classpath: " + name);
    }
    // the classpath entry that holds the package's files also holds its Java services
    String location = manifestUrl.toString();
    String base = location.substring(0, location.length() - manifestPath.length());
    Map<String, URL> entries = new TreeMap<>();
    if (base.startsWith("jar:")) {
      try (JarFile jar = new JarFile(new File(new URI(base.substring(4, base.length() - 2))))) {
        for (JarEntry entry : Collections.list(jar.entries())) {
          entries.put(entry.getName(), new URL(base + entry.getName()));
        }
      }
    } else {
      Path root = Paths.get(new URI(base));
      try (Stream<Path> files = Files.walk(root)) {
        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
          entries.put(root.relativize(file).toString().replace(File.separatorChar, '/'), file.toUri().toURL());
        }
      }
    }
    List<Class<?>> classes = new ArrayList<>();
    for (Map.Entry<String, URL> entry : entries.entrySet()) {
      String entryName = entry.getKey();
      File installed = new File(entryName);
      if (entryName.startsWith("packages/" + name + "/") && !entryName.endsWith("/") && !installed.exists()) {
        installed.getParentFile().mkdirs();
        try (InputStream in = entry.getValue().openStream()) {
          Files.copy(in, installed.toPath());
        }
      } else if (entryName.endsWith(".class") && entryName.indexOf('$') < 0 && entryName.indexOf('-') < 0) {
        String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
        classes.add(Class.forName(className, false, Thread.currentThread().getContextClassLoader()));
      }
    }
    Values manifest;
    try (InputStream in = new FileInputStream(manifestPath)) {
      manifest = readValues(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    }
    pkg = new Package(name, manifest);
    for (Class<?> serviceClass : classes) {
      register(pkg, serviceClass);
    }
    packages.put(name, pkg);
    Debug.log(4, "Server", "Package " + name + " loaded with " + pkg.services.size() + " services");
    runServices(pkg, "startup_services");
    return pkg;
  }

  /** Runs the shutdown services of every package and unloads them. */
  public static synchronized void shutdown() {
    List<Package> loaded = new ArrayList<>(packages.values());
    Collections.reverse(loaded);
    for (Package pkg : loaded) {
      runServices(pkg, "shutdown_services");
    }
    packages.clear();
    services.clear();
  }

  public static void registerInvokeProcessor(InvokeProcessor processor) {
    processors.add(processor);
  }

  /** Marks the service cacheable, as an administrator sets it. */
  public static void setCacheable(String name, boolean cacheable) throws ServiceException {
    BaseService service = services.get(name);
    if (service == null) {
      throw new ServiceException("Service not found: " + name);
    }
    service.cacheable = cacheable;
  }

  public static Values getServiceStatistics() {
    List<Values> stats = new ArrayList<>();
    for (BaseService service : services.values()) {
      if (service.invoked) {
        String[] name = service.getNSName().split(":");
        Values stat = new Values();
        stat.put("ifc", new Name(name[0]));
        stat.put("svc", new Name(name[1]));
        stat.put("isCached", service.cacheable ? "Y" : "N");
        stat.put("cEntries", service.cacheable ? "" + service.cache.size() : "&nbsp;");
        stat.put("cHitTotal", service.cacheable ? "" + service.cacheHits : "&nbsp;");
        stats.add(stat);
      }
    }
    Values result = new Values();
    result.put("SvcStats", stats.toArray(new Values[0]));
    return result;
  }

  /**
   * Parses XML into a document: the root element under its name, an element as a document, an
   * attribute as @name, a repeated element as a list, an element with only text as a string.
   */
  public static IData parseXml(InputStream in) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    Values document = new Values();
    document.put(root.getTagName(), toValue(root));
    return document;
  }

  static IData invoke(BaseService service, IData pipeline) throws Exception {
    Deque<BaseService> stack = stacks.get();
    stack.push(service);
    Throwable failure = null;
    try {
      for (InvokeProcessor processor : processors) {
        processor.beforeInvoke(service, pipeline);
      }
      return service.run(pipeline);
    } catch (Exception | Error e) {
      failure = e;
      throw e;
    } finally {
      for (InvokeProcessor processor : processors) {
        processor.afterInvoke(service, pipeline, failure);
      }
      stack.pop();
    }
  }

  private static void register(Package pkg, Class<?> serviceClass) {
    for (Method method : serviceClass.getDeclaredMethods()) {
      if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())
          && method.getReturnType() == void.class && method.getParameterTypes().length == 1
          && method.getParameterTypes()[0] == IData.class) {
        BaseService service = new BaseService(pkg, method);
        services.put(service.getNSName(), service);
        pkg.services.add(service);
      }
    }
  }

  private static void runServices(Package pkg, String manifestKey) {
    Object names = pkg.manifest.get(manifestKey);
    if (names instanceof Values) {
      for (String name : ((Values) names).keySet()) {
        try {
          invoke(services.get(name), new Values());
        } catch (Throwable t) {
          Debug.log(1, "Server", "Service " + name + " of package " + pkg.getName() + " failed: " + t);
        }
      }
    }
  }

  /** Reads the values form of manifest.v3: value, record and null elements named by their name attribute. */
  private static Values readValues(Element element) {
    Values values = new Values();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        Element child = (Element) node;
        Object value = child.getTagName().equals("record") ? readValues(child)
            : child.getTagName().equals("null") ? null : child.getTextContent();
        values.put(child.getAttribute("name"), value);
      }
    }
    return values;
  }

  private static Object toValue(Element element) {
    Values document = new Values();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      document.put("@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }
    Map<String, List<Object>> children = new LinkedHashMap<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        children.computeIfAbsent(node.getNodeName(), k -> new ArrayList<>()).add(toValue((Element) node));
      }
    }
    if (children.isEmpty() && attributes.getLength() == 0) {
      return element.getTextContent();
    }
    for (Map.Entry<String, List<Object>> child : children.entrySet()) {
      List<Object> list = child.getValue();
      document.put(child.getKey(), list.size() == 1 ? list.get(0)
          : list.get(0) instanceof IData ? list.toArray(new IData[0]) : list.toArray(new String[0]));
    }
    return document;
  }
}
