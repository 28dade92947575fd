// Stand-in for the MQ client library: builds a message to publish.
package com.garletia.mq.restclient.client.mq.domain;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class AnypointMQMessageBuilder {

  private InputStream body;
  private String messageId;
  private final Map<String, Object> properties = new LinkedHashMap<>();
  private Optional<Long> deliveryDelay = Optional.empty();
  private Optional<String> messageGroupId = Optional.empty();

  public AnypointMQMessageBuilder withBody(InputStream body) {
    this.body = body;
    return this;
  }

  public AnypointMQMessageBuilder withMessageId(String messageId) {
    this.messageId = messageId;
    return this;
  }

  public AnypointMQMessageBuilder withDeliveryDelay(Optional<Long> deliveryDelay) {
    this.deliveryDelay = deliveryDelay;
    return this;
  }

  public AnypointMQMessageBuilder withMessageGroupId(Optional<String> messageGroupId) {
    this.messageGroupId = messageGroupId;
    return this;
  }

  public AnypointMQMessageBuilder addProperty(String name, String value) {
    properties.put(name, value);
    return this;
  }

  /**
   * User properties travel as text.
   */
  public AnypointMQMessageBuilder withProperties(Map<String, Object> properties) {
    properties.forEach((name, value) -> this.properties.put(name, String.valueOf(value)));
    return this;
  }

  public AnypointMQMessage build() {
    return new AnypointMQMessage(body, messageId, properties, new HashMap<>(), deliveryDelay, messageGroupId);
  }
}
