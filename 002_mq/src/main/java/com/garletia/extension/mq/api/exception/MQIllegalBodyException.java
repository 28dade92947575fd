/*
 * Rejects a message body under ILLEGAL_BODY, a child of PUBLISHING, with or without a cause.
 */
package com.garletia.extension.mq.api.exception;

public class MQIllegalBodyException extends AbstractMQException {

  public MQIllegalBodyException(String message) {
    super(message, AnypointMQError.ILLEGAL_BODY);
  }

  public MQIllegalBodyException(String message, Throwable cause) {
    super(message, AnypointMQError.ILLEGAL_BODY, cause);
  }
}
