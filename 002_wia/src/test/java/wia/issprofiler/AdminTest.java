/*
 * Checks what loading the package sets up in the host: an ACL group allowing Administrators and
 * Developers on both service folders, Internal ACLs on startup and shutdown, and a Service
 * Profiler solution entry; also that initialize keeps existing ACLs and that status reports the
 * package loaded but the profiler not started.
 */
package wia.issprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import com.wm.app.b2b.server.ACLManager;

import org.junit.Test;

import wia.ServiceHost;

public class AdminTest {
  @Test
  public void startupSetsAclsAndRegistersSolution() throws Exception {
    ServiceHost.start();
    assertArrayEquals(new String[] { "Administrators", "Developers" },
        ACLManager.getGroup("WiaServiceProfilers").getAllowed());
    assertEquals("WiaServiceProfilers", ACLManager.getAclGroup("wia.issprofiler"));
    assertEquals("WiaServiceProfilers", ACLManager.getAclGroup("wia.pub.issprofiler"));
    // Startup and shutdown are held under Internal while the folders as a whole get the profiler
    // group.
    assertEquals("Internal", ACLManager.getAclGroup("wia.issprofiler.admin:startup"));
    assertEquals("Internal", ACLManager.getAclGroup("wia.issprofiler.admin:shutdown"));
    Object xSolution = wm.server.ui.getSolution("issprofiler");
    assertEquals("Service Profiler", get(xSolution, "text"));
    assertEquals("../WiaServiceProfiler", get(xSolution, "url"));
    assertEquals("Service Profiler", get(xSolution, "target"));
  }

  @Test
  public void initializeLeavesAclsWhenGroupExists() throws Exception {
    ServiceHost.start();
    // Because the group already exists, initialize must not overwrite the changed ACL.
    ACLManager.setAclGroup("wia.pub.issprofiler", "Changed");
    invoke("wia.issprofiler.admin:initialize");
    assertEquals("Changed", ACLManager.getAclGroup("wia.pub.issprofiler"));
    // Restores the ACL so later tests see the state loading left.
    ACLManager.setAclGroup("wia.pub.issprofiler", "WiaServiceProfilers");
  }

  @Test
  public void statusShowsStoppedAndLoaded() throws Exception {
    Object xStatus = invoke("wia.issprofiler.admin:getStatus");
    // Loading alone leaves the profiler stopped.
    assertEquals(Boolean.FALSE, get(xStatus, "isStarted"));
    assertEquals(Boolean.TRUE, get(xStatus, "isLoaded"));
    assertNull(get(xStatus, "stackTrace"));
  }
}
