// Stand-in for the host API: the proxy an HTTP client goes through.
package org.mule.runtime.http.api.client.proxy;

/**
 * Unlike the host API's ProxyConfig, gives no non-proxy hosts.
 */
public class ProxyConfig {

  private final String host;
  private final int port;
  private final String username;
  private final String password;

  public ProxyConfig(String host, int port, String username, String password) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
