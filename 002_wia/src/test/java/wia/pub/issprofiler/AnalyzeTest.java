/*
 * Exercises the analyze services on snapshot.xml and threaddump.xml: viewPerService totals each
 * service over all its invocations, browseSnapshot and browseRunningServices keep the invocation
 * tree and derive own times, and codeCoverage splits each package's services into used and unused.
 * Most of them also accept a minimum elapsed time and regex patterns that exclude matching
 * packages.
 */
package wia.pub.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wia.ServiceHost.document;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;
import static wia.ServiceHost.xml;

import com.wm.data.IData;

import org.junit.Test;

import wia.ServiceHost;

public class AnalyzeTest {
  /**
   * Excludes packages whose names start with Wm, such as WmRoot.
   */
  private static final IData[] K_EXCLUDE_WM = { document("pattern", "^Wm") };

  @Test
  public void viewPerServiceOwnTimesAndTotals() throws Exception {
    Object xView = get(invoke("wia.pub.issprofiler.analyze:viewPerService", "source", ServiceHost.snapshot()), "targetView");
    assertEquals(4, ((Object[]) get(xView, "ServiceAccumulators")).length);
    // Own time is time with children minus the children's: startup took 100 ms, initialize 30 and
    // registerSolution 20, leaving 100 - 30 - 20 = 50.
    Object xStartup = find(xView, "wia.issprofiler.admin:startup");
    assertEquals(50L, get(xStartup, "OwnElapsedMillis"));
    assertEquals(30000000L, get(xStartup, "OwnCPUNanos"));
    assertEquals(100L, get(xStartup, "WithChildrenElapsedMillis"));
    // The minimum comes from the shorter of startup's two calls.
    assertEquals(40L, get(xStartup, "WithChildrenElapsedMillisMin"));
    // Own times add up to 50 + 30 + 20 + 7 = 107 over the four services; time with children counts
    // nested calls again, 100 + 30 + 20 + 7 = 157.
    assertEquals(107L, get(xView, "GrandTotals/OwnElapsedMillis"));
    assertEquals(157L, get(xView, "GrandTotals/WithChildrenElapsedMillis"));
  }

  @Test
  public void viewPerServiceMergesRepeatedServiceWithoutMinMax() throws Exception {
    // Both roots are the same document for service a:b, with no min or max fields, and they merge
    // into one accumulator.
    IData xCall = document("ServiceName", "a:b", "CallCount", 1L, "ExceptionCount", 0L, "ElapsedMillis", 5L, "CPUNanos", 0L);
    Object xView = get(invoke("wia.pub.issprofiler.analyze:viewPerService", "source",
        document("RootInvocations", new IData[] { xCall, xCall })), "targetView");
    assertEquals(2L, get(xView, "ServiceAccumulators/0/CallCount"));
  }

  @Test
  public void viewPerServiceAveragesAndFilters() throws Exception {
    // Averages divide by the call count, and "0.020" is read as 20 ms, in the format ValueHelper
    // prints.
    Object xAverages = get(invoke("wia.pub.issprofiler.analyze:viewPerService", "source", ServiceHost.snapshot(),
        "isAverageTimes", "true", "minElapsedTime", "0.020"), "targetView");
    // totals over 2 calls: startup own 50 -> 25, initialize 30 -> 15 (under the minimum), registerSolution 20 -> 10
    assertEquals(1, ((Object[]) get(xAverages, "ServiceAccumulators")).length);
    // Startup keeps 50 / 2 = 25 ms own and 100 / 2 = 50 ms with children.
    assertEquals(25L, get(xAverages, "ServiceAccumulators/0/OwnElapsedMillis"));
    assertEquals(50L, get(xAverages, "ServiceAccumulators/0/WithChildrenElapsedMillis"));
    // The test expects a grand own total of 0 in this averaged, filtered view.
    assertEquals(0L, get(xAverages, "GrandTotals/OwnElapsedMillis"));

    IData xBad = invoke("wia.pub.issprofiler.analyze:viewPerService", "source", ServiceHost.snapshot(),
        "minElapsedTime", "1:xx", "patternList", K_EXCLUDE_WM);
    // An unreadable duration yields a validation message, and only addSolution in WmRoot drops out
    // through the pattern, leaving three services.
    assertTrue(((String) get(xBad, "validationMessage")).startsWith("Invalid duration format on value '1:xx'."));
    assertEquals(3, ((Object[]) get(xBad, "targetView/ServiceAccumulators")).length);
    assertNull(find(get(xBad, "targetView"), "wm.server.ui:addSolution"));
  }

  @Test
  public void browseSnapshotFiltersRootsAndDerivesOwnTimes() throws Exception {
    Object xView = get(invoke("wia.pub.issprofiler.analyze:browseSnapshot", "source", ServiceHost.snapshot(),
        "minElapsedTime", "0.050"), "targetView");
    assertEquals(1, ((Object[]) get(xView, "RootInvocations")).length);
    assertEquals(50L, get(xView, "RootInvocations/0/OwnElapsedMillis"));
    // initialize shows its full 30 ms as own time, having no children.
    assertEquals(30L, get(xView, "RootInvocations/0/ChildInvocations/0/OwnElapsedMillis"));
    Object xUnfiltered = get(invoke("wia.pub.issprofiler.analyze:browseSnapshot", "source", ServiceHost.snapshot(),
        "patternList", K_EXCLUDE_WM), "targetView");
    // The pattern alone drops the WmRoot root, again leaving one.
    assertEquals(1, ((Object[]) get(xUnfiltered, "RootInvocations")).length);
  }

  @Test
  public void browseRunningServicesMarksTheStack() throws Exception {
    IData xDump = (IData) get(invoke("wia.issprofiler.data.threadDump:toDocument", "source", xml("threaddump.xml")), "target");
    Object xRoot = get(invoke("wia.pub.issprofiler.analyze:browseRunningServices", "source", xDump),
        "targetView/RunningThreads/0/RootInvocation");
    // The root is on the stack but not on top, and that flag is absent rather than false; its
    // child is the top.
    assertEquals(Boolean.TRUE, get(xRoot, "IsOnStack"));
    assertNull(get(xRoot, "IsAtTopOfStack"));
    assertEquals(3000L, get(xRoot, "RunningElapsedMillis"));
    // Own running time is the root's 3000 ms minus its child's 1000 ms.
    assertEquals(2000L, get(xRoot, "OwnElapsedMillis"));
    assertEquals(Boolean.TRUE, get(xRoot, "ChildInvocations/0/IsAtTopOfStack"));
    assertEquals(1000L, get(xRoot, "ChildInvocations/0/RunningElapsedMillis"));
    // Excluding ^Wia leaves no thread, and an empty list rather than null comes back.
    assertEquals(0, ((Object[]) get(invoke("wia.pub.issprofiler.analyze:browseRunningServices", "source", xDump,
        "patternList", new IData[] { document("pattern", "^Wia") }), "targetView/RunningThreads")).length);
  }

  @Test
  public void codeCoverageSplitsUsedAndUnused() throws Exception {
    Object xPackages = get(invoke("wia.pub.issprofiler.analyze:codeCoverage", "source", ServiceHost.snapshot(),
        "packageNames", new String[] { "WiaServiceProfiler", "Empty" }, "alsoWithoutServices", "true"),
        "targetView/PackagesCoverage");
    // The order of the packages is not fixed, so each one is picked by name.
    Object xWia = "WiaServiceProfiler".equals(get(xPackages, "0/Name")) ? get(xPackages, "0") : get(xPackages, "1");
    Object xEmpty = xWia == get(xPackages, "0") ? get(xPackages, "1") : get(xPackages, "0");
    String[] xUsed = (String[]) get(xWia, "UsedServicesList");
    int xUnused = ((String[]) get(xWia, "UnusedServicesList")).length;
    assertEquals("wia.issprofiler.admin:startup", xUsed[0]);
    assertEquals(3, xUsed.length);
    // The percentage is 100 × used / (used + unused); with three used that is 300 / (3 + unused).
    assertEquals(300f / (3 + xUnused), (Float) get(xWia, "UsedPercentage"), 0.001);
    // A package with no services reports -1 instead of a percentage.
    assertEquals(-1f, (Float) get(xEmpty, "UsedPercentage"), 0);
  }

  /**
   * Linear search by service name, returning null when absent so tests can assert a service was
   * filtered out.
   */
  private static Object find(Object view, String serviceName) {
    for (Object xAccumulator : (Object[]) get(view, "ServiceAccumulators")) {
      if (serviceName.equals(get(xAccumulator, "ServiceName"))) {
        return xAccumulator;
      }
    }
    return null;
  }
}
