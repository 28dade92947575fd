// Stand-in for the host API: a provider that does not support the authentication.
package org.mule.runtime.api.security;

public class UnknownAuthenticationTypeException extends Exception {

  public UnknownAuthenticationTypeException(String message) {
    super(message);
  }
}
