/*
 * Reports a negative-acknowledgement failure under the NACKING error type, with or without a
 * cause.
 */
package com.garletia.extension.mq.api.exception;

public class MQNackException extends AbstractMQException {

  public MQNackException(String message) {
    super(message, AnypointMQError.NACKING);
  }

  public MQNackException(String message, Throwable cause) {
    super(message, AnypointMQError.NACKING, cause);
  }

}
