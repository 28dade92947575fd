// Stand-in for the MQ client library: a message: body, user properties and the broker's headers.
package com.garletia.mq.restclient.client.mq.domain;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

public class AnypointMQMessage {

  private InputStream body;
  private final String messageId;
  private final Map<String, Object> properties;
  private final Map<String, Object> headers;
  private final Optional<Long> deliveryDelay;
  private final Optional<String> messageGroupId;
  private boolean publishedToFallback;

  public AnypointMQMessage(InputStream body, String messageId, Map<String, Object> properties, Map<String, Object> headers,
                           Optional<Long> deliveryDelay, Optional<String> messageGroupId) {
    this.body = body;
    this.messageId = messageId;
    this.properties = properties;
    this.headers = headers;
    this.deliveryDelay = deliveryDelay;
    this.messageGroupId = messageGroupId;
  }

  public InputStream getBody() {
    return body;
  }

  public void setBody(InputStream body) {
    this.body = body;
  }

  public String getMessageId() {
    return messageId;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Map<String, Object> getHeaders() {
    return headers;
  }

  public String getContentType() {
    return (String) properties.get("contentType");
  }

  public String getLockId() {
    return (String) headers.get("lockId");
  }

  public int getDeliveryCount() {
    return ((Number) headers.getOrDefault("deliveryCount", 0)).intValue();
  }

  public Optional<Long> getDeliveryDelay() {
    return deliveryDelay;
  }

  public Optional<String> getMessageGroupId() {
    return messageGroupId;
  }

  /**
   * Whether the message was received from the fallback destination.
   */
  public boolean getPublishedToFallback() {
    return publishedToFallback;
  }

  public void setPublishedToFallback(boolean publishedToFallback) {
    this.publishedToFallback = publishedToFallback;
  }
}
