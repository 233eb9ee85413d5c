/*
 * Walks the package exclusion patterns through loading from admin.cnf, a refused and an accepted
 * change, and saving back, with the load id guarding against changes made against an older load.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import wia.ServiceHost;

public class PkgExclusionTest {
  @Test
  public void patternsLoadedChangedAndSaved() throws Exception {
    ServiceHost.start();
    File xConfig = new File("packages/WiaServiceProfiler/config/admin.cnf");
    // The file is written before loadPatterns so the load reads this one line.
    Files.write(xConfig.toPath(), "package.exclude.patterns=^Wm:Foo\n".getBytes());
    invoke("wia.issprofiler.pkg_exclusion:loadPatterns");
    Object xPatterns = invoke("wia.issprofiler.pkg_exclusion:getPatterns");
    assertEquals("#2", get(xPatterns, "patternList/1/key"));
    // The value is split at the colon, so "Foo" becomes the second pattern, keyed "#2".
    assertEquals("Foo", get(xPatterns, "patternList/1/pattern"));
    String xLoadId = (String) get(xPatterns, "patternLoadId");

    // A load id that does not match the current one is refused with a message, and the list still
    // has three entries.
    Object xStale = invoke("wia.issprofiler.pkg_exclusion:setPatterns", "removePatternKeyList", "#1",
        "patternLoadId", "stale", "newPattern", "^Bar");
    assertTrue(((String) get(xStale, "message")).startsWith("Invalid pattern Internal Load Id."));
    assertEquals(3, ((Object[]) get(xStale, "patternList")).length);

    // Keys may be passed as an array; removing #1 and #3 with the current id leaves only Foo,
    // which savePatterns then writes back to the file.
    Object xChanged = invoke("wia.issprofiler.pkg_exclusion:setPatterns", "removePatternKeyList",
        new String[] { "#1", "#3" }, "patternLoadId", xLoadId);
    assertNull(get(xChanged, "message"));
    assertEquals(1, ((Object[]) get(xChanged, "patternList")).length);

    invoke("wia.issprofiler.pkg_exclusion:savePatterns");
    assertTrue(new String(Files.readAllBytes(xConfig.toPath())).contains("package.exclude.patterns=Foo"));
  }
}
