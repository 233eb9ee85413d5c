// Stands in for the Integration Server (IS) API: a name in the namespace.
package com.wm.util;

public class Name {
  private final String name;

  public Name(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
