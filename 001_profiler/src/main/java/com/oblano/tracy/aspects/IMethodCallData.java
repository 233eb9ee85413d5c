package com.oblano.tracy.aspects;

/**
 * An intercepted call.
 */
public interface IMethodCallData {
  /** The call's arguments; for a service invocation the BaseService first, then the pipeline. */
  Object[] getArguments();
}
