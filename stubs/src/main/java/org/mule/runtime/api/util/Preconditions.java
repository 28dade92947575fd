// Stand-in for the host API: argument checks.
package org.mule.runtime.api.util;

public class Preconditions {

  public static void checkArgument(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
