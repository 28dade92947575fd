// Stand-in for the host API: the version of the host.
package org.mule.runtime.core.api.config;

public class MuleManifest {

  /**
   * The version of this stand-in host.
   */
  public static String getProductVersion() {
    return "1.0.0-stand-in";
  }
}
