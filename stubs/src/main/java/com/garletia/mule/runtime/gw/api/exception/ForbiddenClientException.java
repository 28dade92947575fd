// Stand-in for the gateway runtime API: a client that is unknown to an API or gave a wrong secret.
package com.garletia.mule.runtime.gw.api.exception;

public class ForbiddenClientException extends Exception {

  public ForbiddenClientException(String message) {
    super(message);
  }
}
