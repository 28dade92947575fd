// Stand-in for the host API: no security provider with the given name.
package org.mule.runtime.api.security;

public class SecurityProviderNotFoundException extends Exception {

  public SecurityProviderNotFoundException(String message) {
    super(message);
  }
}
