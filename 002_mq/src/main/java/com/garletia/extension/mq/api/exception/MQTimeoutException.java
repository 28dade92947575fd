/*
 * Reports a timeout under TIMEOUT, a child of CONSUMING, without a cause.
 */
package com.garletia.extension.mq.api.exception;

public class MQTimeoutException extends AbstractMQException {

  public MQTimeoutException(String message) {
    super(message, AnypointMQError.TIMEOUT);
  }
}
