// Stands in for the Integration Server (IS) API: a node of the namespace, named folder:service.
package com.wm.lang.ns;

public abstract class NSNode {
  private final NSPackage pkg;
  private final String nsName;

  protected NSNode(NSPackage pkg, String nsName) {
    this.pkg = pkg;
    this.nsName = nsName;
  }

  public String getNSName() {
    return nsName;
  }

  public NSPackage getPackage() {
    return pkg;
  }
}
