// Stand-in for the MQ client library: the id of a message the broker took.
package com.garletia.mq.restclient.client.mq.domain;

public class MessageIdResult {

  private final String messageId;

  public MessageIdResult(String messageId) {
    this.messageId = messageId;
  }

  public String getMessageId() {
    return messageId;
  }
}
