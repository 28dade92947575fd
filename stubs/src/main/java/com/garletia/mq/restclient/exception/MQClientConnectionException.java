// Stand-in for the MQ client library: a request that got no response: the broker could not be reached.
package com.garletia.mq.restclient.exception;

public class MQClientConnectionException extends RuntimeException {

  public MQClientConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
