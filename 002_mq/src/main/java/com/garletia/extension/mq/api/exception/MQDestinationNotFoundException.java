/*
 * Reports a destination that cannot be found, under the DESTINATION_NOT_FOUND error type, and can
 * keep the underlying cause.
 */
package com.garletia.extension.mq.api.exception;

public class MQDestinationNotFoundException extends AbstractMQException {

  public MQDestinationNotFoundException(String message) {
    super(message, AnypointMQError.DESTINATION_NOT_FOUND);
  }

  public MQDestinationNotFoundException(String message, Throwable cause) {
    super(message, AnypointMQError.DESTINATION_NOT_FOUND, cause);
  }
}
