package wia.issprofiler.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static wia.ServiceHost.get;

import java.text.SimpleDateFormat;

import org.junit.Test;

import wia.ServiceHost;

public class SnapshotTest {
  @Test
  public void toDocumentTypesCountersAndSplitsNames() throws Exception {
    Object xTarget = ServiceHost.snapshot();
    assertEquals("ISSPROF-1-1", get(xTarget, "SampleKey"));
    assertEquals("myhost:5555", get(xTarget, "ServerName"));
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-12-12 10:05:00.000"),
        get(xTarget, "SampleEndTime"));
    assertEquals("WiaServiceProfiler", get(xTarget, "RootInvocations/0/PackageName"));
    assertEquals("wia.issprofiler.admin:startup", get(xTarget, "RootInvocations/0/ServiceName"));
    // The first root has no caller, its child names it as caller, and the second root keeps its
    // recorded caller "x:y".
    assertNull(get(xTarget, "RootInvocations/0/CallingServiceName"));
    assertEquals(100L, get(xTarget, "RootInvocations/0/ElapsedMillis"));
    assertEquals(30000000L, get(xTarget, "RootInvocations/0/MaxCPUNanos"));
    assertEquals(1L, get(xTarget, "RootInvocations/0/ChildInvocations/0/ExceptionCount"));
    assertEquals("wia.issprofiler.admin:startup", get(xTarget, "RootInvocations/0/ChildInvocations/0/CallingServiceName"));
    assertEquals("x:y", get(xTarget, "RootInvocations/1/CallingServiceName"));
  }
}
