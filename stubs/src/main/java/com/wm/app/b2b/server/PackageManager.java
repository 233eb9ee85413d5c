// Stands in for the Integration Server (IS) API: the loaded packages.
package com.wm.app.b2b.server;

public class PackageManager {
  /** null if the package is not loaded. */
  public static Package getPackage(String name) {
    return Server.packages.get(name);
  }
}
