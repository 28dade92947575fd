// Stand-in for the host API: an authentication made of credentials and properties.
package org.mule.runtime.api.security;

import java.util.Map;

public class DefaultMuleAuthentication implements Authentication {

  private final Credentials credentials;
  private Map<String, Object> properties;

  public DefaultMuleAuthentication(Credentials credentials) {
    this.credentials = credentials;
  }

  @Override
  public Object getPrincipal() {
    return credentials.getUsername();
  }

  @Override
  public Object getCredentials() {
    return credentials.getPassword();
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
