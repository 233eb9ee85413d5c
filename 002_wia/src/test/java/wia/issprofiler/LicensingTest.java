/*
 * Checks that no licence is accepted: getLicenseInfo reports the licence invalid, and
 * setLicenseKey throws for each key tried.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import com.wm.app.b2b.server.ServiceException;

import org.junit.Test;

public class LicensingTest {
  @Test
  public void licenceIsInvalid() throws Exception {
    Object xInfo = invoke("wia.issprofiler.licensing:getLicenseInfo", "resetSVTTop", "true");
    assertEquals(Boolean.FALSE, get(xInfo, "LicenseInfo/isValid"));
    assertEquals("No valid license key is set.", get(xInfo, "LicenseInfo/statusMessage"));
  }

  @Test
  public void everyKeyIsRefused() throws Exception {
    assertRefused("ABCD-1234", "No valid license key is set.");
    // A key of one space is treated as empty and gets its own message, distinct from the one for a
    // non-blank key.
    assertRefused(" ", "The license key is empty.");
  }

  private static void assertRefused(String key, String message) throws Exception {
    // setLicenseKey must throw; reaching fail means the key was accepted, and the exception text
    // is compared exactly.
    try {
      invoke("wia.issprofiler.licensing:setLicenseKey", "key", key);
      fail(key);
    } catch (ServiceException e) {
      assertEquals(message, e.getMessage());
    }
  }
}
