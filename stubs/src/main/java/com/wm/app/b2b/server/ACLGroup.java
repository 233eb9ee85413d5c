// Stands in for the Integration Server (IS) API: an ACL group, the user groups it allows and denies.
package com.wm.app.b2b.server;

public class ACLGroup {
  private final String name;
  private final String[] allowed;
  private final String[] denied;

  public ACLGroup(String name, String[] allowed, String[] denied) {
    this.name = name;
    this.allowed = allowed;
    this.denied = denied;
  }

  public String getName() {
    return name;
  }

  public String[] getAllowed() {
    return allowed;
  }
}
