/*
 * Registers one invoke processor with the server when the class is initialized, and passes each
 * service invocation to every attached profiler. Each profiler's methodEntry is called before the
 * invocation and its methodExit after it, with the failure passed along.
 */
package com.oblano.tracy.aspects;

import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeProcessor;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Attaches to the server's invoke processors and hands every attached profiler each service
 * invocation, at entry and at exit (with the throwable when it failed).
 */
public final class ServiceInvocationAspect implements InvokeProcessor {
  /**
   * Copy-on-write lets invocations iterate while attach adds a profiler, without locking; each
   * loop sees the list as it was when the loop began.
   */
  private static final List<AbstractInvocationProfiler> s_profilers = new CopyOnWriteArrayList<AbstractInvocationProfiler>();

  static {
    // Runs once, when the class is first initialized, e.g. by the first attach call.
    Server.registerInvokeProcessor(new ServiceInvocationAspect());
  }

  private ServiceInvocationAspect() {
  }

  public static void attach(AbstractInvocationProfiler profiler) {
    s_profilers.add(profiler);
  }

  public void beforeInvoke(BaseService service, IData pipeline) {
    IMethodCallData xCallData = callData(service, pipeline);
    for (AbstractInvocationProfiler xProfiler : s_profilers) {
      xProfiler.methodEntry(xCallData);
    }
  }

  public void afterInvoke(BaseService service, IData pipeline, Throwable failure) {
    IMethodCallData xCallData = callData(service, pipeline);
    for (AbstractInvocationProfiler xProfiler : s_profilers) {
      xProfiler.methodExit(xCallData, failure);
    }
  }

  /**
   * Each getArguments call builds a new array, with the service first and the pipeline second.
   */
  private static IMethodCallData callData(final BaseService service, final IData pipeline) {
    return new IMethodCallData() {
      public Object[] getArguments() {
        return new Object[] { service, pipeline };
      }
    };
  }
}
