// Stand-in for the host API: socket settings of an HTTP client.
package org.mule.runtime.http.api.tcp;

public class TcpClientSocketProperties {

  private final int connectionTimeout;

  /**
   * @param connectionTimeout milliseconds to wait for a connection, 0 for no limit.
   */
  public TcpClientSocketProperties(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }
}
