// Stand-in for the FTP connector: an HTTP proxy that opens tunnels with CONNECT.
package org.mule.extension.ftp.api.proxy;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class HttpTunnelProxy implements ProxySettings {

  @Parameter
  private String host;

  @Parameter
  private int port;

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public int getPort() {
    return port;
  }
}
