// Stands in for the Integration Server (IS) API: a package of the namespace.
package com.wm.lang.ns;

public abstract class NSPackage {
  public abstract String getName();
}
