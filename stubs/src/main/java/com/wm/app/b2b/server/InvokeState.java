// Stands in for the Integration Server (IS) API: the state of the invocation on this thread.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;

public class InvokeState {
  public static NSService getCurrentService() {
    return Service.getServiceEntry();
  }
}
