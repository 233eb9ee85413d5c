/*
 * Checks how setAsReport formats a per-service view from the snapshot. Dates follow
 * dateFormatMask, and durations are shown as seconds with three decimals. The service type is
 * found from the service name, and refreshTimeFormat normalises durations typed as text.
 */
package wia.pub.issprofiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import org.junit.Test;

import wia.ServiceHost;

public class ViewPerServiceTest {
  @Test
  public void reportFormatsDatesTimesAndTypes() throws Exception {
    IData xView = (IData) get(invoke("wia.pub.issprofiler.analyze:viewPerService", "source", ServiceHost.snapshot()), "targetView");
    Object xReport = get(invoke("wia.pub.issprofiler.ui.viewPerService:setAsReport", "source", xView,
        "dateFormatMask", "yyyy-MM-dd HH:mm"), "targetView");
    // The end time is formatted with the mask given, here to the minute.
    assertEquals("2026-12-12 10:05", get(xReport, "SampleEndTime"));
    for (Object xRow : (Object[]) get(xReport, "ServiceAccumulators")) {
      if ("wia.issprofiler.admin:startup".equals(get(xRow, "ServiceName"))) {
        // The stub's BaseService reports "java" as the type of every registered service.
        assertEquals("java", get(xRow, "ServiceType"));
        assertEquals("2", get(xRow, "CallCount"));
        assertEquals("0.050", get(xRow, "OwnElapsedTime"));
        assertEquals("0.030", get(xRow, "OwnSpentTime"));
        assertEquals("0.060", get(xRow, "WithChildrenElapsedTimeMax"));
      }
    }
    assertEquals("0.107", get(xReport, "GrandTotals/OwnElapsedTime"));
  }

  @Test
  public void reportRaisesElapsedToCpuAndWarnsOnUnknownService() throws Exception {
    IData xView = (IData) get(invoke("wia.pub.issprofiler.analyze:viewPerService", "source", ServiceHost.snapshot()), "targetView");
    // Row 0 is changed in place before the report is built. It gets a name that no loaded service
    // has, and 2500000000 ns of CPU time.
    Object xRow = get(xView, "ServiceAccumulators/0");
    ((com.wm.util.Values) xRow).put("ServiceName", "gone:service");
    ((com.wm.util.Values) xRow).put("OwnCPUNanos", 2500000000L);
    Object xReport = get(invoke("wia.pub.issprofiler.ui.viewPerService:setAsReport", "source", xView,
        "dateFormatMask", "yyyy"), "targetView/ServiceAccumulators/0");
    // The stub's ServerAPI.getService gives null for an unregistered name, and the report marks
    // that row's type as a warning.
    assertEquals("warning", get(xReport, "ServiceType"));
    // 2500000000 ns is 2.5 s. The elapsed time shows 2.500, so it is raised to at least the CPU
    // time.
    assertEquals("2.500", get(xReport, "OwnElapsedTime"));
  }

  @Test
  public void timeValueNormalised() throws Exception {
    // 90.5 seconds is 1 minute and 30.5 seconds, shown as 1:30.500.
    assertEquals("1:30.500", get(invoke("wia.pub.issprofiler.ui.viewPerService:refreshTimeFormat", "timeValue", "90.5"), "timeValue"));
    try {
      // Text that is not a valid duration throws a ServiceException rather than returning a
      // message.
      invoke("wia.pub.issprofiler.ui.viewPerService:refreshTimeFormat", "timeValue", "1 30");
      fail();
    } catch (ServiceException e) {
      assertEquals("Invalid duration: '1 30'", e.getMessage());
    }
  }
}
