/*
 * Rejects a message group id under ILLEGAL_MESSAGE_GROUP_ID, a child of PUBLISHING.
 */
package com.garletia.extension.mq.api.exception;

public class MQIllegalMessageGroupId extends AbstractMQException {

  public MQIllegalMessageGroupId(String message) {
    super(message, AnypointMQError.ILLEGAL_MESSAGE_GROUP_ID);
  }
}
