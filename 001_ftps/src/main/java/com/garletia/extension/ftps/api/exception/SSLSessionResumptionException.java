/*
 * Unchecked exception wrapping reflection failures while resuming the control connection's TLS
 * session.
 */
package com.garletia.extension.ftps.api.exception;

public class SSLSessionResumptionException extends RuntimeException {

  public SSLSessionResumptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
