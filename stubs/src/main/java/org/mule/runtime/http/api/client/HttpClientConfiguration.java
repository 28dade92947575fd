// Stand-in for the host API: the settings of an HTTP client.
package org.mule.runtime.http.api.client;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.tcp.TcpClientSocketProperties;

public class HttpClientConfiguration {

  private TlsContextFactory tlsContextFactory;
  private ProxyConfig proxyConfig;
  private TcpClientSocketProperties clientSocketProperties;
  private String name;

  public TlsContextFactory getTlsContextFactory() {
    return tlsContextFactory;
  }

  public ProxyConfig getProxyConfig() {
    return proxyConfig;
  }

  public TcpClientSocketProperties getClientSocketProperties() {
    return clientSocketProperties;
  }

  public String getName() {
    return name;
  }

  public static class Builder {

    private final HttpClientConfiguration configuration = new HttpClientConfiguration();

    public Builder setTlsContextFactory(TlsContextFactory tlsContextFactory) {
      configuration.tlsContextFactory = tlsContextFactory;
      return this;
    }

    public Builder setProxyConfig(ProxyConfig proxyConfig) {
      configuration.proxyConfig = proxyConfig;
      return this;
    }

    public Builder setClientSocketProperties(TcpClientSocketProperties clientSocketProperties) {
      configuration.clientSocketProperties = clientSocketProperties;
      return this;
    }

    public Builder setName(String name) {
      configuration.name = name;
      return this;
    }

    /**
     * build() hands back the one instance this builder has been filling, so a setter called after
     * build() still changes that configuration; the host library's builder makes a new
     * configuration on each call.
     */
    public HttpClientConfiguration build() {
      return configuration;
    }
  }
}
