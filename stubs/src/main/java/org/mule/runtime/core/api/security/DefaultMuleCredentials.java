// Stand-in for the host API: credentials of a user name and password.
package org.mule.runtime.core.api.security;

import org.mule.runtime.api.security.Credentials;

public class DefaultMuleCredentials implements Credentials {

  private final String username;
  private final char[] password;

  public DefaultMuleCredentials(String username, char[] password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public char[] getPassword() {
    return password;
  }
}
