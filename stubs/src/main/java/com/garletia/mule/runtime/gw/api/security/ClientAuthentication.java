// Stand-in for the gateway runtime API: the authentication of an API client: its id and secret.
package com.garletia.mule.runtime.gw.api.security;

import java.util.Map;

import org.mule.runtime.api.security.Authentication;

public class ClientAuthentication implements Authentication {

  private final String clientId;
  private final String clientSecret;
  private Map<String, Object> properties;

  ClientAuthentication(String clientId, String clientSecret, Map<String, Object> properties) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.properties = properties;
  }

  public String getClientId() {
    return clientId;
  }

  @Override
  public Object getPrincipal() {
    return clientId;
  }

  @Override
  public Object getCredentials() {
    return clientSecret;
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public Authentication setProperties(Map<String, Object> properties) {
    this.properties = properties;
    return this;
  }
}
