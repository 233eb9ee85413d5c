package com.oblano.wm.is.util;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;

/**
 * Administration of the server's ACL groups.
 */
public class ACLAdmin {
  /** Adds the ACL group to the server; a null list means none. */
  public static void createACL(String group, String[] allowed, String[] denied) {
    // A null list becomes an empty array, so ACLGroup never receives null.
    ACLManager.addGroup(new ACLGroup(group, allowed == null ? new String[0] : allowed,
        denied == null ? new String[0] : denied));
  }
}
