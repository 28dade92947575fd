/*
 * Signals an acknowledgement failure under the ACKING error type, with or without a cause.
 */
package com.garletia.extension.mq.api.exception;

public class MQAckException extends AbstractMQException {

  public MQAckException(String message) {
    super(message, AnypointMQError.ACKING);
  }

  public MQAckException(String message, Throwable cause) {
    super(message, AnypointMQError.ACKING, cause);
  }
}
