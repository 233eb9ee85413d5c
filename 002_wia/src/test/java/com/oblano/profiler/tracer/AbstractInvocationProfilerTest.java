package com.oblano.profiler.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import com.oblano.wm.is.profiler.ServiceProfiler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import fixture.calls;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The licence check refuses; behind it, on the instance that ServiceProfiler creates, the services the
 * host invokes are recorded and their XML goes through data.snapshot and data.threadDump.
 */
public class AbstractInvocationProfilerTest {
  /**
   * Profiler instance taken from ServiceProfiler; shared by setup, the tests and sample.
   */
  private AbstractInvocationProfiler mProfiler;

  @Before
  public void startBehindTheCheck() throws Exception {
    // The fixture package supplies the outer, inner, failing, hold and park services the tests
    // invoke.
    Server.loadPackage("ProfilerFixture");
    // The status call comes before the reflective read; the field is then cast, so setup fails if
    // it does not hold an AbstractInvocationProfiler.
    invoke("wia.issprofiler.admin:getStatus");
    Field xField = ServiceProfiler.class.getDeclaredField("m_serviceProfilerImpl");
    xField.setAccessible(true);
    mProfiler = (AbstractInvocationProfiler) xField.get(null);
    mProfiler.startRecording();
    // Resetting after starting clears counts left by other tests, so the first sample sees only
    // this test's invocations.
    mProfiler.resetCounters();
  }

  @After
  public void stop() throws Exception {
    invoke("wia.issprofiler.admin:stop");
    assertFalse((Boolean) get(invoke("wia.issprofiler.admin:getStatus"), "isStarted"));
  }

  @Test
  public void licenceRefusesStartAndSnapshotsAndShutdownStops() throws Exception {
    for (String xService : new String[] { "wia.issprofiler.admin:start", "wia.issprofiler.api:getSnapshotStream",
        "wia.issprofiler.api:getThreadDumpStream" }) {
      try {
        // Each service is called with reset set to true and must still fail with the licence
        // message instead of running.
        invoke(xService, "reset", "true");
        fail(xService);
      } catch (ServiceException e) {
        assertEquals("No valid license key is set.", e.getMessage());
      }
    }
    // Shutdown deactivates the profiler instance itself, beyond the stop done in teardown.
    invoke("wia.issprofiler.admin:shutdown");
    assertFalse(mProfiler.isActive());
  }

  @Test
  public void recordsInvocationTreeAndResets() throws Exception {
    invoke("fixture.calls:outer");
    // Order matters: the first sample includes and resets the counters, the second includes only
    // what was counted after that reset, which is nothing.
    IData xReset = sample(new SnapshotParameters().withServiceCountersIncluded(true).withServiceCountersReset(true));
    IData xAfterReset = sample(new SnapshotParameters().withServiceCountersIncluded(true));
    IData xTarget = toDocument("snapshot", xReset);
    assertEquals(1, ((Object[]) get(xTarget, "RootInvocations")).length);
    Object xOuter = get(xTarget, "RootInvocations/0");
    assertEquals("ProfilerFixture", get(xOuter, "PackageName"));
    assertEquals("fixture.calls:outer", get(xOuter, "ServiceName"));
    // A root invocation carries no calling service, while each child names its parent as caller.
    assertNull(get(xOuter, "CallingServiceName"));
    assertEquals(1L, get(xOuter, "CallCount"));
    assertEquals(0L, get(xOuter, "ExceptionCount"));
    assertEquals("fixture.calls:inner", get(xOuter, "ChildInvocations/0/ServiceName"));
    assertEquals("fixture.calls:outer", get(xOuter, "ChildInvocations/0/CallingServiceName"));
    assertEquals(0L, get(xOuter, "ChildInvocations/0/ExceptionCount"));
    assertEquals("fixture.calls:failing", get(xOuter, "ChildInvocations/1/ServiceName"));
    assertEquals(1L, get(xOuter, "ChildInvocations/1/CallCount"));
    // The failing child counts one exception while the outer call counts none.
    assertEquals(1L, get(xOuter, "ChildInvocations/1/ExceptionCount"));
    IData xEmpty = toDocument("snapshot", xAfterReset);
    // The sample after the reset begins where the reset sample ended, so consecutive samples cover
    // time without gaps.
    assertEquals(get(xTarget, "SampleEndTime"), get(xEmpty, "SampleBeginTime"));
    // With no invocations since the reset, the list is absent rather than empty.
    assertNull(get(xEmpty, "RootInvocations"));
  }

  @Test
  public void threadDumpShowsCallStackOfRunningService() throws Exception {
    // Two latches tie the worker to the test: the test waits on arrived before sampling and opens
    // release when done.
    calls.arrived = new java.util.concurrent.CountDownLatch(1);
    calls.release = new java.util.concurrent.CountDownLatch(1);
    Thread xWorker = new Thread(() -> {
      try {
        invoke("fixture.calls:hold");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, "worker-1");
    xWorker.start();
    // Waiting here makes the dump run while hold and park are on the worker's stack.
    calls.arrived.await();
    try {
      IData xTarget = toDocument("threadDump", sample(new SnapshotParameters().withThreadDumpIncluded(true)));
      assertEquals(1, ((Object[]) get(xTarget, "RunningThreads")).length);
      Object xThread = get(xTarget, "RunningThreads/0");
      assertEquals("worker-1", get(xThread, "Name"));
      assertEquals("fixture.calls:hold", get(xThread, "CallStack/0/ServiceName"));
      // The call stack runs from the outermost service at index 0 to the innermost.
      assertEquals("fixture.calls:park", get(xThread, "CallStack/1/ServiceName"));
      // The thread's last event is the start of its innermost call.
      assertEquals(get(xThread, "CallStack/1/BeginTime"), get(xThread, "LastEventBeginTime"));
      assertEquals("fixture.calls:hold", get(xThread, "RootInvocation/ServiceName"));
      assertEquals("fixture.calls:park", get(xThread, "RootInvocation/ChildInvocations/0/ServiceName"));
      assertTrue((Long) get(xThread, "RootInvocation/ElapsedMillis") >= 0);
    } finally {
      // Released and joined in finally so the worker never stays parked when an assertion fails.
      calls.release.countDown();
      xWorker.join();
    }
  }

  /** A sample's XML parsed as the host parses XML. */
  private IData sample(SnapshotParameters parameters) throws Exception {
    // Serialised with toXml and reparsed, so the converters see the same XML shape they get from
    // the host.
    return Server.parseXml(mProfiler.buildSample(parameters).toXml(null));
  }

  private static IData toDocument(String converter, IData source) throws Exception {
    return (IData) get(invoke("wia.issprofiler.data." + converter + ":toDocument", "source", source), "target");
  }
}
