/*
 * Collects the optional proxy host, port and credentials and turns them into the runtime HTTP
 * client's proxy configuration.
 */
package com.garletia.extension.mq.api.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;

/**
 * Proxy through which the connection reaches the Anypoint MQ service.
 */
public class ProxyParameterGroup {

  @Parameter
  @Optional
  @Summary("Host of the proxy. Without it no proxy is used")
  private String host;

  @Parameter
  @Optional
  @Summary("Port of the proxy")
  private int port;

  @Parameter
  @Optional
  @Summary("Username to authenticate against the proxy")
  private String username;

  @Parameter
  @Optional
  @Summary("Password to authenticate against the proxy")
  private String password;

  /**
   * Null when no proxy host is configured.
   */
  public ProxyConfig toProxyConfig() {
    // Only host decides whether a proxy is used. With a host but no port, the int port stays 0 and
    // is passed on as it is.
    return host == null ? null : new ProxyConfig(host, port, username, password);
  }
}
