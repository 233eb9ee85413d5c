// Stands in for the Integration Server (IS) API: a loaded package, its manifest values and services.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Package extends NSPackage {
  private final String name;
  final Values manifest;
  final List<BaseService> services = new CopyOnWriteArrayList<>();

  Package(String name, Values manifest) {
    this.name = name;
    this.manifest = manifest;
  }

  public String getName() {
    return name;
  }

  public Object getProperty(String name) {
    return manifest.get(name);
  }

  public BaseService[] getServices() {
    return services.toArray(new BaseService[0]);
  }
}
