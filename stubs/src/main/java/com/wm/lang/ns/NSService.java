// Stands in for the Integration Server (IS) API: a namespace node that is a service.
package com.wm.lang.ns;

public abstract class NSService extends NSNode {
  protected NSService(NSPackage pkg, String nsName) {
    super(pkg, nsName);
  }
}
