/*
 * Wraps a consuming failure and its cause under the CONSUMING error type.
 */
package com.garletia.extension.mq.api.exception;

public class MQConsumeException extends AbstractMQException {

  public MQConsumeException(String message, Throwable cause) {
    super(message, AnypointMQError.CONSUMING, cause);
  }
}
