/*
 * Holds the connect timeout for the connection's sockets and hands it to the runtime HTTP client
 * as socket properties.
 */
package com.garletia.extension.mq.api.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;

/**
 * Socket settings of the connection to the Anypoint MQ service.
 */
public class TcpClientSocketParameterGroup {

  @Parameter
  @Optional(defaultValue = "30000")
  @Summary("Milliseconds to wait for the connection to be established, 0 for no limit")
  private int connectionTimeout;

  public TcpClientSocketProperties toTcpClientSocketProperties() {
    // Only the connection timeout is set; no other socket property is configured here.
    return new TcpClientSocketProperties(connectionTimeout);
  }
}
