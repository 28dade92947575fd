// Stand-in for the host API: settings of the host's HTTP server.
package org.mule.runtime.http.api.server;

public class HttpServerProperties {

  /**
   * Whether header names keep the case they came in, from the system property http.server.preserveHeaderCase.
   */
  public static final boolean PRESERVE_HEADER_CASE = Boolean.getBoolean("http.server.preserveHeaderCase");
}
