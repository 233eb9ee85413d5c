// Stands in for the Integration Server (IS) API: the error a service throws.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
