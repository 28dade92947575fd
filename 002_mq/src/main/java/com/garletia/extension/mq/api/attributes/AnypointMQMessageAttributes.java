/*
 * Carries the metadata of one received message into a flow: its destination, headers, properties,
 * id, delivery count, content type and, when asked for, an ack token. The constructor copies every
 * value from the client message once. The getters only return what was stored, and toString prints
 * all seven fields.
 */
package com.garletia.extension.mq.api.attributes;

import com.google.common.collect.ImmutableMap;
import com.garletia.extension.mq.internal.model.AckToken;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

import java.io.Serializable;
import java.util.Map;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class AnypointMQMessageAttributes implements Serializable {

  @Parameter
  private String destination;

  @Parameter
  private Map<String, Object> headers;

  @Parameter
  private Map<String, Object> properties;

  @Parameter
  private String messageId;

  @Parameter
  private int deliveryCount;

  @Parameter
  @Optional
  private String contentType;

  @Parameter
  @Optional
  private String ackToken;

  public AnypointMQMessageAttributes(String destination, AnypointMQMessage message, boolean createAckToken) {
    this.destination = destination;
    // A null header or property map from the client is replaced with an empty immutable map, so
    // getHeaders and getProperties never return null.
    this.headers = message.getHeaders() == null ? ImmutableMap.of() : message.getHeaders();
    this.properties = message.getProperties() == null ? ImmutableMap.of() : message.getProperties();
    this.messageId = message.getMessageId();
    this.deliveryCount = message.getDeliveryCount();
    this.contentType = message.getContentType();
    // When createAckToken is false, ackToken stays null and toString prints ackToken='null'.
    if (createAckToken) {
      // The token is built from the destination, the message id and the lock id, and only its
      // encoded string form is kept.
      this.ackToken = new AckToken(destination, message.getMessageId(), message.getLockId()).getEncodedAckToken();
    }
  }

  public String getDestination() {
    return destination;
  }

  public Map<String, Object> getHeaders() {
    return headers;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public String getMessageId() {
    return messageId;
  }

  public int getDeliveryCount() {
    return deliveryCount;
  }

  public String getContentType() {
    return contentType;
  }

  public String getAckToken() {
    return ackToken;
  }

  @Override
  public String toString() {
    return "AnypointMQMessageAttributes{" +
        "destination='" + destination + '\'' +
        ", headers=" + headers +
        ", properties=" + properties +
        ", messageId='" + messageId + '\'' +
        ", deliveryCount=" + deliveryCount +
        ", contentType='" + contentType + '\'' +
        ", ackToken='" + ackToken + '\'' +
        '}';
  }

}
