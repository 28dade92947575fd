// Stand-in for the gateway runtime API: builds a client authentication.
package com.garletia.mule.runtime.gw.api.security;

import java.util.Map;

public class ClientAuthenticationBuilder {

  private String clientId;
  private String clientSecret;
  private Map<String, Object> properties;

  public ClientAuthenticationBuilder withClientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  public ClientAuthenticationBuilder withClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  public ClientAuthenticationBuilder withProperties(Map<String, Object> properties) {
    this.properties = properties;
    return this;
  }

  public ClientAuthentication build() {
    return new ClientAuthentication(clientId, clientSecret, properties);
  }
}
