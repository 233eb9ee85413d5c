// Stands in for the Integration Server (IS) API: ACL groups and the ACL of each namespace node. They
// are kept and logged, not enforced.
package com.wm.app.b2b.server;

import com.wm.util.Debug;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACLManager {
  private static final Map<String, ACLGroup> groups = new ConcurrentHashMap<>();
  private static final Map<String, String> nodeAcls = new ConcurrentHashMap<>();

  /** null if absent. */
  public static ACLGroup getGroup(String name) {
    return groups.get(name);
  }

  public static void addGroup(ACLGroup group) {
    groups.put(group.getName(), group);
    Debug.log(4, "ACL", "ACL group " + group.getName() + " added, allowing " + Arrays.toString(group.getAllowed()));
  }

  public static void setAclGroup(String node, String acl) {
    nodeAcls.put(node, acl);
    Debug.log(4, "ACL", "ACL " + acl + " set on " + node);
  }

  public static String getAclGroup(String node) {
    return nodeAcls.get(node);
  }
}
