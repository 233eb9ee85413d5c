/*
 * Checks the export services: generated file names count up, to_csv writes one numbered row per
 * invocation together with its parent's number, and to_xml writes the given text only inside the
 * target folder.
 */
package wia.issprofiler.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;
import static wia.ServiceHost.xml;

import com.wm.app.b2b.server.ServiceException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ExportTest {
  @Test
  public void fileNamesCountUp() throws Exception {
    String xFirst = (String) get(invoke("wia.issprofiler.export.filename:generate", "extension", "csv"), "targetFileName");
    String xSecond = (String) get(invoke("wia.issprofiler.export.filename:generate"), "targetFileName");
    // The name is "ss-", two numbers and the extension; the second call gives no extension, so its
    // name ends in the counter.
    assertTrue(xFirst, xFirst.matches("ss-\\d+-\\d+\\.csv"));
    // The last number rises by one from one call to the next, for example 7 and then 8.
    assertEquals(Integer.parseInt(xFirst.replaceAll(".*-(\\d+)\\.csv", "$1")) + 1,
        Integer.parseInt(xSecond.replaceAll(".*-", "")));
  }

  @Test
  public void csvNumbersNodesAndParents() throws Exception {
    invoke("wia.issprofiler.export.to_csv:writeToFile", "targetFileName", "ss.csv", "dir", "export",
        "withHeaders", "true", "snapshot", xml("snapshot.xml"));
    List<String> xLines = Files.readAllLines(new File("export", "ss.csv").toPath());
    // One header line plus four rows, one for each invocation in snapshot.xml.
    assertEquals(5, xLines.size());
    assertEquals(16, xLines.get(0).split(",").length);
    // Rows are numbered from 1 in document order and column two holds the parent's row, 0 for a
    // root: rows 2 and 3 are children of row 1, and row 4 is a second root.
    assertTrue(xLines.get(1).startsWith("\"1\",\"0\",\"ISSPROF-1-1\",\"myhost:5555\""));
    assertTrue(xLines.get(2).startsWith("\"2\",\"1\","));
    assertTrue(xLines.get(3).startsWith("\"3\",\"1\","));
    assertTrue(xLines.get(4).startsWith("\"4\",\"0\","));
    // The row names the service as package/service and its caller as "Other/x:y".
    assertTrue(xLines.get(4).endsWith("\"WmRoot/wm.server.ui:addSolution\",\"Other/x:y\",\"1\",\"0\",\"7\",\"1000000\",\"7\",\"7\",\"1000000\",\"1000000\""));
  }

  @Test
  public void xmlWrittenInsideFolderOnly() throws Exception {
    invoke("wia.issprofiler.export.to_xml:writeToFile", "targetFileName", "ss.xml", "dir", "export", "xmldata", "<a/>");
    assertEquals("<a/>", new String(Files.readAllBytes(new File("export", "ss.xml").toPath())));
    try {
      // A relative name that climbs out of the folder is refused, and nothing is written outside
      // it.
      invoke("wia.issprofiler.export.to_xml:writeToFile", "targetFileName", "../outside.xml", "dir", "export",
          "xmldata", "<a/>");
      fail();
    } catch (ServiceException e) {
      assertEquals("File '../outside.xml' is not inside folder 'export'.", e.getMessage());
    }
    assertFalse(new File("outside.xml").exists());
  }
}
