/*
 * Checks the snapshot tree UI on ServiceHost.snapshot(): icon variables built from imagesFolder,
 * tooltips with call counts and times, the details services, and paging. A later
 * generateTreeScript call given only pageNumber must find the pages kept from the call before it
 * on the same thread. For the same reason, the details services are called after a tree has been
 * generated.
 */
package wia.pub.issprofiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wia.ServiceHost.document;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import org.junit.Test;

import wia.ServiceHost;

public class BrowseSnapshotTest {
  private static IData view() throws Exception {
    return (IData) get(invoke("wia.pub.issprofiler.analyze:browseSnapshot", "source", ServiceHost.snapshot()), "targetView");
  }

  /**
   * With a null pageSize the whole tree comes in one page and isPaging is false. With "1" the
   * snapshot splits into two pages.
   */
  private static IData config(String pageSize) {
    return document("objectName", "t", "serverPageURL", "srv.dsp", "servicePageURL", "svc.dsp", "imagesFolder",
        "images/", "pageSize", pageSize);
  }

  @Test
  public void treeScriptWithIconsOverlaysAndDetails() throws Exception {
    IData xOut = invoke("wia.pub.issprofiler.ui.browseSnapshot:generateTreeScript", "source", view(), "config", config(null));
    String xScript = (String) get(xOut, "script");
    // Icon paths are imagesFolder with the file name appended, so the folder value needs its
    // trailing slash.
    assertTrue(xScript.contains("var i3='images/tree_java.gif';"));
    assertTrue(xScript.contains("var a3=new Array(o0,o1);"));
    // The root node links to serverPageURL with id=0.
    assertTrue(xScript.contains("t.add(0,-1,'myhost:5555','srv.dsp?id=0','ISSPROF-1-1',f1);"));
    assertTrue(xScript.contains("t.add(2,1,'wia.issprofiler.admin:initialize',u1+2,'Called 2 times, taking 0.030',f1,i3,i3, a1);"));
    // Node 4 hangs directly under root 0, which makes it a second top-level entry beside node 1.
    assertTrue(xScript.contains("t.add(4,0,'wm.server.ui:addSolution',u1+4,'Called 1 time, taking 0.007',f1,i3,i3, a2);"));
    assertEquals(Boolean.FALSE, get(xOut, "isPaging"));

    IData xServer = invoke("wia.pub.issprofiler.ui.browseSnapshot:getServerFormattedDetails", "dateFormatMask", "HH:mm");
    assertEquals("10:05", get(xServer, "set"));
    // An id padded with spaces is still accepted.
    IData xDetails = invoke("wia.pub.issprofiler.ui.browseSnapshot:getServiceDetails", "id", " 1 ");
    assertEquals("2", get(xDetails, "cc"));
    assertEquals("0.050", get(xDetails, "oce"));
    assertEquals("0.100", get(xDetails, "wce"));
    assertEquals("0.040", get(xDetails, "wcemn"));
    // Bad ids give a message in the output instead of an exception. The highest node in the script
    // is 4, so 5 is out of range.
    assertEquals("Invalid 'id' value: 'x'.", get(invoke("wia.pub.issprofiler.ui.browseSnapshot:getServiceDetails", "id", "x"), "message"));
    assertEquals("'id' out of range: '5'.", get(invoke("wia.pub.issprofiler.ui.browseSnapshot:getServiceDetails", "id", "5"), "message"));
  }

  @Test
  public void snapshotWithoutInvocationsGivesTheServerOnly() throws Exception {
    // A snapshot holding only ServerName still analyses to a view whose tree is the server node
    // alone.
    IData xView = (IData) get(invoke("wia.pub.issprofiler.analyze:browseSnapshot", "source", document("ServerName", "box")), "targetView");
    IData xOut = invoke("wia.pub.issprofiler.ui.browseSnapshot:generateTreeScript", "source", xView, "config", config(null));
    assertEquals("1", get(xOut, "pageCount"));
    assertTrue(((String) get(xOut, "script")).contains("t.add(0,-1,'box',"));
  }

  @Test
  public void pagesKeptInSession() throws Exception {
    // With pageSize 1, node 4 starts page 2 and is therefore missing from page 1.
    IData xFirst = invoke("wia.pub.issprofiler.ui.browseSnapshot:generateTreeScript", "source", view(), "config", config("1"));
    assertEquals("2", get(xFirst, "pageCount"));
    assertFalse(((String) get(xFirst, "script")).contains("t.add(4,"));
    // There is no source or config here, so page 2 comes from the pages kept by the previous call.
    IData xSecond = invoke("wia.pub.issprofiler.ui.browseSnapshot:generateTreeScript", "pageNumber", 2);
    assertTrue(((String) get(xSecond, "script")).contains("t.add(4,0,"));
    assertFalse(((String) get(xSecond, "script")).contains("t.add(1,"));
    assertEquals(Boolean.TRUE, get(xSecond, "hasPreviousPage"));
    assertEquals(Boolean.FALSE, get(xSecond, "hasNextPage"));
    // A page past pageCount 2 throws a ServiceException, unlike the details services, which report
    // in the output.
    try {
      invoke("wia.pub.issprofiler.ui.browseSnapshot:generateTreeScript", "pageNumber", 3);
      fail();
    } catch (ServiceException e) {
      assertEquals("Invalid page number: 3", e.getMessage());
    }
  }
}
