// Stands in for the Integration Server (IS) API: called by the server around every invocation.
package com.wm.app.b2b.server;

import com.wm.data.IData;

public interface InvokeProcessor {
  void beforeInvoke(BaseService service, IData pipeline);

  /** failure is null when the service returned normally. */
  void afterInvoke(BaseService service, IData pipeline, Throwable failure);
}
