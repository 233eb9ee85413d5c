/*
 * Checks the properties services: values set by name can be read back, a name never set reads as
 * null, and save writes the values to issprof.cnf.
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

public class PropertiesTest {
  @Test
  public void valuesKeptInConfigFile() throws Exception {
    invoke("wia.issprofiler.properties:setProperty", "name", "export.dir", "value", "/tmp/x");
    assertEquals("/tmp/x", get(invoke("wia.issprofiler.properties:getProperty", "name", "export.dir"), "value"));
    invoke("wia.issprofiler.properties:save");
    // Reading an absent name returns no value rather than failing.
    assertNull(get(invoke("wia.issprofiler.properties:getProperty", "name", "absent"), "value"));
    String xFile = new String(Files.readAllBytes(new File("packages/WiaServiceProfiler/config/issprof.cnf").toPath()));
    assertTrue(xFile, xFile.contains("export.dir=/tmp/x"));
  }

  @Test
  public void reloadOnAMissKeepsUnsavedValues() throws Exception {
    // A lookup that misses must not drop values set since the last save: "unsaved" is never saved
    // here, yet is still read back after the miss on "absent".
    invoke("wia.issprofiler.properties:setProperty", "name", "unsaved", "value", "1");
    assertNull(get(invoke("wia.issprofiler.properties:getProperty", "name", "absent"), "value"));
    assertEquals("1", get(invoke("wia.issprofiler.properties:getProperty", "name", "unsaved"), "value"));
  }
}
