// Stands in for the Integration Server (IS) API: statistics of the invoked services.
package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.Server;
import com.wm.util.Values;

public class Statistics {
  /** SvcStats: one Values per invoked service (ifc, svc, isCached, cEntries, cHitTotal). */
  public static Values getSvcStatValues(boolean unused) {
    return Server.getServiceStatistics();
  }
}
