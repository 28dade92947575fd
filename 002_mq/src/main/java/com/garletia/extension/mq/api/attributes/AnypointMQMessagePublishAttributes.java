/*
 * Holds the id of a published message as the result attributes of a publish; the id is set once
 * and only read afterwards.
 */
package com.garletia.extension.mq.api.attributes;

import java.io.Serializable;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class AnypointMQMessagePublishAttributes implements Serializable {

  @Parameter
  private String messageId;

  public AnypointMQMessagePublishAttributes(String messageId) {
    this.messageId = messageId;
  }

  public String getMessageId() {
    return messageId;
  }
}
