/*
 * Checks the running-services tree, built from the threaddump.xml resource. The dump is turned
 * into a document, analysed into a view and rendered as a script through a config of one-letter
 * values. The details services later in the same test get only an id or date mask, so they depend
 * on the generateTreeScript call made before them.
 */
package wia.pub.issprofiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wia.ServiceHost.document;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;
import static wia.ServiceHost.xml;

import com.wm.data.IData;

import org.junit.Test;

public class BrowseRunningServicesTest {
  private static IData view() throws Exception {
    IData xDump = (IData) get(invoke("wia.issprofiler.data.threadDump:toDocument", "source", xml("threaddump.xml")), "target");
    return (IData) get(invoke("wia.pub.issprofiler.analyze:browseRunningServices", "source", xDump), "targetView");
  }

  /**
   * pageSize goes into the config as given, so passing null puts a null pageSize in the config.
   */
  private static IData treeScript(IData view, String pageSize) throws Exception {
    return invoke("wia.pub.issprofiler.ui.browseRunningServices:generateTreeScript", "source", view,
        "config", document("objectName", "t", "serverPageURL", "s", "servicePageURL", "d", "imagesFolder", "i/", "pageSize", pageSize));
  }

  @Test
  public void threadTreesWithStackOverlaysAndRunningTime() throws Exception {
    String xScript = (String) get(treeScript(view(), null), "script");
    // Expected tree: thread worker-1 is node 1 under root 0, startup is node 2 under it, and
    // initialize is node 3 under startup.
    assertTrue(xScript.contains("var a12=new Array(o2,o3);"));
    assertTrue(xScript.contains("t.add(1,0,'worker-1','','',f1,i4,i4);"));
    assertTrue(xScript.contains("t.add(2,1,'wia.issprofiler.admin:startup',u1+2,'Called 1 time, taking 3.000',f1,i3,i3, a4);"));
    assertTrue(xScript.contains("t.add(3,2,'wia.issprofiler.admin:initialize',u1+3,'Called 1 time, taking 1.000',f1,i3,i3, a8);"));

    assertEquals("myhost:5555", get(invoke("wia.pub.issprofiler.ui.browseRunningServices:getServerFormattedDetails",
        "dateFormatMask", "yyyy"), "sn"));
    // Ids are node numbers from the script. The re values 3.000 and 1.000 match the "taking" times
    // in the tooltips of nodes 2 and 3.
    IData xDetails = invoke("wia.pub.issprofiler.ui.browseRunningServices:getServiceDetails", "id", "2");
    assertEquals("2.000", get(xDetails, "oce"));
    assertEquals("3.000", get(xDetails, "re"));
    assertEquals("1.000", get(invoke("wia.pub.issprofiler.ui.browseRunningServices:getServiceDetails", "id", "3"), "re"));
    // A missing id comes back as a message in the output, not as a thrown exception.
    assertEquals("Missing mandatory parameter: 'id'.", get(invoke("wia.pub.issprofiler.ui.browseRunningServices:getServiceDetails"), "message"));
  }

  @Test
  public void pagesBreakBetweenThreadsAndNoThreadsGiveOnePage() throws Exception {
    // The first thread of the real view is repeated three times.
    IData xThread = (IData) get(view(), "RunningThreads/0");
    // three threads of three nodes each: the third starts page 2
    assertEquals("2", get(treeScript(document("RunningThreads", new IData[] { xThread, xThread, xThread }), "2"), "pageCount"));
    // A view with only ServerName and no RunningThreads still gives one page, whose root node (id
    // 0, parent -1) is the server name.
    IData xEmpty = treeScript(document("ServerName", "box"), "2");
    assertEquals("1", get(xEmpty, "pageCount"));
    assertTrue(((String) get(xEmpty, "script")).contains("t.add(0,-1,'box',"));
  }
}
