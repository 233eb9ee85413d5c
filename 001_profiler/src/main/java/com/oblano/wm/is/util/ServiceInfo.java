package com.oblano.wm.is.util;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;

/**
 * Facts about the services in the server's namespace.
 */
public class ServiceInfo {
  /**
   * The type of service 'folder:service' as the tree icons name it: flow, java, AdapterService,
   * webservice, c or xsltservice. An unknown name throws.
   */
  public static String getServiceType(String serviceName) throws ServiceException {
    BaseService xService = ServerAPI.getService(serviceName);
    // An unknown name is reported as a ServiceException quoting the name.
    if (xService == null) {
      throw new ServiceException("Unknown service: '" + serviceName + "'");
    }
    return xService.getServiceType();
  }
}
