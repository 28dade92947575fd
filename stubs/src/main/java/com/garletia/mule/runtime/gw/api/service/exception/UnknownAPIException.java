// Stand-in for the gateway runtime API: an API that the gateway does not know.
package com.garletia.mule.runtime.gw.api.service.exception;

public class UnknownAPIException extends Exception {

  public UnknownAPIException(String message) {
    super(message);
  }
}
