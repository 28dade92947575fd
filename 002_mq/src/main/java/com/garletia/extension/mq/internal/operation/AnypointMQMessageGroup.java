/*
 * Groups the parameters that describe one outgoing message: body, user properties, message ID,
 * group ID, delivery delay with its unit, and whether to send the content type. The publish
 * operation reads this group through its getters, then validates the group ID, body and delay
 * before passing everything on. Optional values come back as java.util.Optional, so an absent
 * group ID or delay can be told apart from a present one. The delay is handed out already
 * converted to milliseconds.
 */
package com.garletia.extension.mq.internal.operation;

import com.garletia.extension.mq.api.config.DelayTimeUnit;

import java.io.InputStream;
import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class AnypointMQMessageGroup {

  @Parameter
  @Content(primary = true)
  @Summary("The body of the Anypoint MQ Message")
  private TypedValue<InputStream> body;

  @Parameter
  @Optional
  @Content
  @DisplayName("User Properties")
  @Summary("The custom user properties that should be set to this Message")
  private Map<String, Object> properties;

  @Parameter
  @Placement(tab = "Advanced")
  @Optional
  @Summary("A custom ID for the outgoing Anypoint MQ Message. If absent, the broker will create one UUID for each message")
  @DisplayName("Message ID")
  private String messageId;

  @Parameter
  @Optional
  @Placement(tab = "Advanced")
  @Summary("The ID of the message group that the published message belongs to. Can only be specified for FIFO queues")
  @DisplayName("Message Group ID")
  private String messageGroupId;

  /**
   * Boxed Integer, so "not set" stays null and getDeliveryDelay can return an empty Optional
   * instead of a zero delay.
   */
  @Parameter
  @Optional
  @Placement(tab = "Advanced")
  @Summary("The delay, that will be applied to this message before it is consumed. Valid values are between 0 and 15 minutes.")
  @DisplayName("Delivery Delay")
  private Integer deliveryDelay;

  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Placement(tab = "Advanced")
  @Summary("Time unit to be used in the deliveryDelay parameter configuration")
  @DisplayName("Delivery Delay Unit")
  private DelayTimeUnit deliveryDelayUnit;

  /**
   * A primitive boolean with a default of true, so the flag always has a value even when the user
   * omits it.
   */
  @Parameter
  @Placement(tab = "Advanced")
  @Optional(defaultValue = "true")
  @Summary("Whether or not the body content type should be sent as a property")
  @DisplayName("Send Content-Type")
  private boolean sendContentType;

  /**
   * Leaves every field at its Java default: null for the references and false for sendContentType.
   * Values must be populated afterwards.
   */
  public AnypointMQMessageGroup() {

  }

  /**
   * Because deliveryDelay is taken as a primitive int, a group built here always has a delay
   * present (possibly 0). A null deliveryDelayUnit would then make getDeliveryDelay fail.
   */
  public AnypointMQMessageGroup(TypedValue<InputStream> body, Map<String, Object> properties, String messageId,
                                int deliveryDelay, DelayTimeUnit deliveryDelayUnit, String messageGroupId,
                                boolean sendContentType) {
    this.body = body;
    this.properties = properties;
    this.messageId = messageId;
    this.deliveryDelay = deliveryDelay;
    this.deliveryDelayUnit = deliveryDelayUnit;
    this.sendContentType = sendContentType;
    this.messageGroupId = messageGroupId;
  }

  public TypedValue<InputStream> getBody() {
    return body;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public String getMessageId() {
    return messageId;
  }

  /**
   * Empty when no delay was set. Otherwise the delay is converted to milliseconds through
   * deliveryDelayUnit, and publish then range-checks that millisecond value.
   */
  public java.util.Optional<Long> getDeliveryDelay() {
    return java.util.Optional.ofNullable(deliveryDelay)
        .map(delay -> deliveryDelayUnit.toMillis(deliveryDelay.intValue()));
  }

  /**
   * Empty when no group ID was given; publish matches any present value against its pattern.
   */
  public java.util.Optional<String> getMessageGroupId() {
    return java.util.Optional.ofNullable(messageGroupId);
  }

  public boolean isSendContentType() {
    return sendContentType;
  }
}
