/*
 * Rejects a delivery delay under ILLEGAL_DELAY, a child of PUBLISHING.
 */
package com.garletia.extension.mq.api.exception;

public class MQIllegalDeliveryDelay extends AbstractMQException {

  public MQIllegalDeliveryDelay(String message) {
    super(message, AnypointMQError.ILLEGAL_DELAY);
  }
}
