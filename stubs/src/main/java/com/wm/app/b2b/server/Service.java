// Stands in for the Integration Server (IS) API: the running service, its caller, the session and
// invocation of other services.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSService;

import java.util.Iterator;

public class Service {
  public static Session getSession() {
    return Server.sessions.get();
  }

  /** The service that invoked the one running on this thread; null at top level. */
  public static NSService getCallingService() {
    Iterator<BaseService> stack = Server.stacks.get().iterator();
    if (stack.hasNext()) {
      stack.next();
    }
    return stack.hasNext() ? stack.next() : null;
  }

  public static BaseService getServiceEntry() {
    return Server.stacks.get().peek();
  }

  public static IData doInvoke(String folder, String service, IData input) throws Exception {
    BaseService target = ServerAPI.getService(folder + ":" + service);
    if (target == null) {
      throw new ServiceException("Service not found: " + folder + ":" + service);
    }
    return Server.invoke(target, input);
  }
}
