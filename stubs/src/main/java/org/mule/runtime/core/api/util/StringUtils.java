// Stand-in for the host API: string helpers.
package org.mule.runtime.core.api.util;

public class StringUtils {

  public static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }
}
