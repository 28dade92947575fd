// Stand-in for the host API: a user name and password.
package org.mule.runtime.api.security;

public interface Credentials {

  String getUsername();

  char[] getPassword();
}
