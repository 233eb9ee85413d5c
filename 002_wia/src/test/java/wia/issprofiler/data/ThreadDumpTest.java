package wia.issprofiler.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;
import static wia.ServiceHost.xml;

import java.util.Date;

import org.junit.Test;

public class ThreadDumpTest {
  @Test
  public void toDocumentReadsRunningThreads() throws Exception {
    Object xThread = get(invoke("wia.issprofiler.data.threadDump:toDocument", "source", xml("threaddump.xml")),
        "target/RunningThreads/0");
    assertEquals("worker-1", get(xThread, "Name"));
    assertTrue(get(xThread, "LastEventBeginTime") instanceof Date);
    assertEquals(900L, get(xThread, "LastEventBeginCPUNanos"));
    assertEquals("wia.issprofiler.admin:startup", get(xThread, "RootInvocation/ServiceName"));
    assertEquals(1000L, get(xThread, "RootInvocation/ChildInvocations/0/ElapsedMillis"));
    assertEquals("WiaServiceProfiler", get(xThread, "CallStack/1/PackageName"));
    // Index 1 of the stack holds initialize, a level below the startup call at the root.
    assertEquals("wia.issprofiler.admin:initialize", get(xThread, "CallStack/1/ServiceName"));
    assertEquals(100L, get(xThread, "CallStack/0/BeginCPUNanos"));
  }
}
