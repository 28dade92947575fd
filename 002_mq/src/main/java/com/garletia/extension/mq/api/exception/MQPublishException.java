/*
 * Wraps a publishing failure and its cause under the PUBLISHING error type.
 */
package com.garletia.extension.mq.api.exception;

public class MQPublishException extends AbstractMQException {

  public MQPublishException(String message, Throwable cause) {
    super(message, AnypointMQError.PUBLISHING, cause);
  }
}
