/*
 * Covers the util services: filtering loaded package names by regex patterns, cache statistics for
 * a cacheable service, sorting document and string lists, and the export folder with its clearing.
 */
package wia.issprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wia.ServiceHost.document;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilTest {
  @Test
  public void packagesFilteredByPatterns() throws Exception {
    IData[] xPatterns = { document("pattern", "^Wm") };
    // With isExclude false the pattern selects packages, and WmRoot is the only loaded name
    // matching ^Wm.
    assertArrayEquals(new String[] { "WmRoot" }, (String[]) get(invoke("wia.issprofiler.util:getFilteredPackageNames",
        "patternList", xPatterns, "isExclude", Boolean.FALSE), "packageNames"));
    // Without isExclude the patterns exclude, so matching names drop out and the rest, such as
    // WiaServiceProfiler, remain.
    List<Object> xKept = Arrays.asList((Object[]) get(invoke("wia.issprofiler.util:getFilteredPackageNames",
        "patternList", xPatterns), "packageNames"));
    assertTrue(xKept.contains("WiaServiceProfiler"));
    assertFalse(xKept.contains("WmRoot"));
  }

  @Test
  public void cachedServiceCounted() throws Exception {
    // The first call goes through invoke, which loads the package before the service is made
    // cacheable.
    invoke("wia.issprofiler.util:getFileExportSubfolder");
    Server.setCacheable("wia.issprofiler.util:getFileExportSubfolder", true);
    // Two calls with the same input: the first fills one cache entry and the second is served from
    // it, giving one entry and one hit.
    Service.doInvoke("wia.issprofiler.util", "getFileExportSubfolder", document("n", "1"));
    Service.doInvoke("wia.issprofiler.util", "getFileExportSubfolder", document("n", "1"));
    Object xStats = invoke("wia.issprofiler.util:getServiceCacheStats");
    assertEquals(1, ((Object[]) get(xStats, "CachedSvcStats")).length);
    assertEquals("wia.issprofiler.util:getFileExportSubfolder", get(xStats, "CachedSvcStats/0/serviceName"));
    assertEquals(1L, get(xStats, "CachedSvcStats/0/entryCount"));
    assertEquals(1L, get(xStats, "CachedSvcStats/0/hitCount"));
    // Caching is turned off again so other tests reach the service itself.
    Server.setCacheable("wia.issprofiler.util:getFileExportSubfolder", false);
  }

  @Test
  public void documentsAndStringsSorted() throws Exception {
    IData[] xDocuments = { document("k", "b"), document("k", "c"), document("k", "a") };
    // Sorting is by the field named in config.key, ascending unless isAscending is false.
    Object xAscending = invoke("wia.issprofiler.util:sortDocumentList", "documents", xDocuments, "config", document("key", "k"));
    assertEquals("a", get(xAscending, "documents/0/k"));
    Object xDescending = invoke("wia.issprofiler.util:sortDocumentList", "documents", xDocuments,
        "config", document("key", "k", "isAscending", Boolean.FALSE));
    assertEquals("c", get(xDescending, "documents/0/k"));
    // reversed is given as the string "true" and yields descending order.
    assertArrayEquals(new String[] { "c", "b", "a" }, (String[]) get(invoke("wia.issprofiler.util:sortStringList",
        "strings", new String[] { "b", "c", "a" }, "reversed", "true"), "strings"));
  }

  @Test
  public void exportFolderEmptiedOrMade() throws Exception {
    Object xFolder = invoke("wia.issprofiler.util:getFileExportSubfolder");
    // The subfolder path uses the platform separator, while the URL uses forward slashes and ends
    // with one.
    assertEquals(File.separator + "pub" + File.separator + "replicate" + File.separator + "outbound", get(xFolder, "subdir"));
    assertEquals("replicate/outbound/", get(xFolder, "url"));
    File xDir = new File("emptied");
    // On a missing folder deleteAllFiles creates it; on an existing one it removes the files and
    // keeps the folder.
    invoke("wia.issprofiler.util:deleteAllFiles", "dir", "emptied");
    assertTrue(xDir.isDirectory());
    new File(xDir, "a.csv").createNewFile();
    invoke("wia.issprofiler.util:deleteAllFiles", "dir", "emptied");
    assertEquals(0, xDir.list().length);
  }
}
