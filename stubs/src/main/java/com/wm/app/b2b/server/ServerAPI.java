// Stands in for the Integration Server (IS) API: facts about this server and its namespace.
package com.wm.app.b2b.server;

import java.net.InetAddress;

public class ServerAPI {
  public static String getServerName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "localhost";
    }
  }

  /** The setting watt.server.port, 5555 unless set. */
  public static int getCurrentPort() {
    return Integer.getInteger("watt.server.port", 5555);
  }

  /** A fresh array on each call. */
  public static String[] getPackages() {
    return Server.packages.keySet().toArray(new String[0]);
  }

  /** The service named folder:service, or null. */
  public static BaseService getService(String name) {
    return Server.services.get(name);
  }
}
