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
  @Test
  public void threadTreesWithStackOverlaysAndRunningTime() throws Exception {
    IData xDump = (IData) get(invoke("wia.issprofiler.data.threadDump:toDocument", "source", xml("threaddump.xml")), "target");
    IData xView = (IData) get(invoke("wia.pub.issprofiler.analyze:browseRunningServices", "source", xDump), "targetView");
    String xScript = (String) get(invoke("wia.pub.issprofiler.ui.browseRunningServices:generateTreeScript", "source", xView,
        "config", document("objectName", "t", "serverPageURL", "s", "servicePageURL", "d", "imagesFolder", "i/")), "script");
    assertTrue(xScript.contains("var a12=new Array(o2,o3);"));
    assertTrue(xScript.contains("t.add(1,0,'worker-1','','',f1,i4,i4);"));
    assertTrue(xScript.contains("t.add(2,1,'wia.issprofiler.admin:startup',u1+2,'Called 1 time, taking 3.000',f1,i3,i3, a4);"));
    assertTrue(xScript.contains("t.add(3,2,'wia.issprofiler.admin:initialize',u1+3,'Called 1 time, taking 1.000',f1,i3,i3, a8);"));

    assertEquals("myhost:5555", get(invoke("wia.pub.issprofiler.ui.browseRunningServices:getServerFormattedDetails",
        "dateFormatMask", "yyyy"), "sn"));
    IData xDetails = invoke("wia.pub.issprofiler.ui.browseRunningServices:getServiceDetails", "id", "2");
    assertEquals("2.000", get(xDetails, "oce"));
    assertEquals("3.000", get(xDetails, "re"));
    assertEquals("1.000", get(invoke("wia.pub.issprofiler.ui.browseRunningServices:getServiceDetails", "id", "3"), "re"));
    assertEquals("Missing mandatory parameter: 'id'.", get(invoke("wia.pub.issprofiler.ui.browseRunningServices:getServiceDetails"), "message"));
  }
}
