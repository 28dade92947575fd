// Stand-in for the host API: a security check that failed.
package org.mule.runtime.api.security;

public class SecurityException extends Exception {

  public SecurityException(String message) {
    super(message);
  }
}
