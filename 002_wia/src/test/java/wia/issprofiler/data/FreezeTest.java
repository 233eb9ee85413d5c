/*
 * Checks the freeze services: set stores a frozen flag together with the snapshot to keep,
 * getSavedSnapshot returns that snapshot, and set refuses a missing flag or a freeze without a
 * snapshot.
 */
package wia.issprofiler.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static wia.ServiceHost.get;
import static wia.ServiceHost.invoke;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import org.junit.Test;

import wia.ServiceHost;

public class FreezeTest {
  @Test
  public void freezeKeepsSnapshotUntilUnfrozen() throws Exception {
    IData xSnapshot = ServiceHost.snapshot();
    invoke("wia.issprofiler.data.freeze:set", "frozen", Boolean.TRUE, "snapshot", xSnapshot);
    assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.data.freeze:isFrozen"), "frozen"));
    // assertSame shows the stored snapshot is the very object passed in.
    assertSame(xSnapshot, get(invoke("wia.issprofiler.data.freeze:getSavedSnapshot"), "snapshot"));
    // Unfreezing needs no snapshot.
    invoke("wia.issprofiler.data.freeze:set", "frozen", Boolean.FALSE);
    assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.data.freeze:isFrozen"), "frozen"));
  }

  @Test
  public void missingSettingOrSnapshotIsAnError() throws Exception {
    assertFails("Freeze setting cannot be 'null'.");
    assertFails("Snapshot cannot be 'null'.", "frozen", Boolean.TRUE);
    // The refused calls leave the state unfrozen.
    assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.data.freeze:isFrozen"), "frozen"));
  }

  private static void assertFails(String message, Object... input) throws Exception {
    try {
      // The given key/value pairs go straight to set, and the exception text must match exactly.
      invoke("wia.issprofiler.data.freeze:set", input);
      fail(message);
    } catch (ServiceException e) {
      assertEquals(message, e.getMessage());
    }
  }
}
