/*
 * Checks that about:getInfo reports the version as the string "1.0" and also as integers, major 1
 * and minor 0.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import org.junit.Test;

public class AboutTest {
  @Test
  public void versionFromManifest() throws Exception {
    Object xInfo = invoke("wia.issprofiler.about:getInfo");
    assertEquals("1.0", get(xInfo, "version"));
    assertEquals(1, get(xInfo, "version_major"));
    assertEquals(0, get(xInfo, "version_minor"));
  }
}
