/*
 * Exposes the publish, consume, ack and nack operations. Each one validates its parameters, then
 * hands off to AnypointMQServiceClient together with the CompletionCallback that delivers the
 * result. Publish checks the group ID, body and delivery delay in that order. Consume checks the
 * acknowledgement timeout, converts both durations to milliseconds, and range-checks the polling
 * time. Ack and nack reject blank tokens and decode them into AckToken before passing them on.
 * When the cross-region failover property is on, publish and consume refuse destinations ending in
 * "_fb".
 */
package com.garletia.extension.mq.internal.operation;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;
import com.garletia.extension.mq.api.exception.AnypointMQError;
import com.garletia.extension.mq.api.exception.MQAckException;
import com.garletia.extension.mq.api.exception.MQIllegalBodyException;
import com.garletia.extension.mq.api.exception.MQIllegalDeliveryDelay;
import com.garletia.extension.mq.api.exception.MQIllegalMessageGroupId;
import com.garletia.extension.mq.api.exception.MQNackException;
import com.garletia.extension.mq.api.modes.ConsumerAckMode;
import com.garletia.extension.mq.internal.config.DefaultValues;
import com.garletia.extension.mq.internal.connection.AnypointMQConnection;
import com.garletia.extension.mq.internal.error.AnypointMQAckErrorTypeProvider;
import com.garletia.extension.mq.internal.error.AnypointMQConsumeErrorTypeProvider;
import com.garletia.extension.mq.internal.error.AnypointMQNackErrorTypeProvider;
import com.garletia.extension.mq.internal.error.AnypointMQPublishErrorTypeProvider;
import com.garletia.extension.mq.internal.model.AckToken;
import com.garletia.extension.mq.internal.service.AnypointMQServiceClient;
import com.garletia.extension.mq.internal.fallback.FallbackSystemProperties;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;

public class AnypointMQOperations {

  /**
   * Allows 1 to 128 characters drawn from ASCII letters, digits and Java's ASCII \p{Punct} set.
   * For example, "order-42" matches, while "order 42" fails because of the space, and an empty
   * string fails the length rule.
   */
  private static final Pattern GROUP_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9\\p{Punct}]{1,128}$");
  /**
   * 15 * 60 * 1000 = 900000 milliseconds, the upper bound quoted in the delivery delay error
   * message.
   */
  private static final int MAX_DELIVERY_DELAY = 15 * 60 * 1000;
  /**
   * Read once when the class loads, so changing the system property later does not affect these
   * checks.
   */
  private static final boolean FALLBACK_FEATURE_SYSTEM_PROPERTY_ENABLED =
      FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled();

  @MediaType(value = "*/*", strict = false)
  @Throws(AnypointMQPublishErrorTypeProvider.class)
  public void publish(StreamingHelper streamingHelper,
                      @Connection AnypointMQConnection connection,
                      @DisplayName("Destination") @Summary("The name of the Queue or Exchange where the message should be published") String destination,
                      @ParameterGroup(name = "Message") AnypointMQMessageGroup messageGroup,
                      CompletionCallback<InputStream, AnypointMQMessagePublishAttributes> callback)
      throws ConnectionException {
    // Validation runs before anything is sent, so an invalid group ID fails the operation without
    // touching the broker.
    messageGroup.getMessageGroupId().ifPresent(groupId -> {
      if (!GROUP_ID_PATTERN.matcher(groupId).matches()) {
        throw new MQIllegalMessageGroupId("The field messageGroupId can be up to 128 characters and must contain only alphanumeric characters and punctuation (!\"#$%&\\'()*+,-./:;<=>?@[\\\\]^_`{|}~) .");
      }
    });
    // Rejects both a missing TypedValue and a TypedValue whose stream is null. Later lines call
    // getBody().getValue() and getDataType() without further checks, so this guard has to come
    // first.
    if (messageGroup.getBody() == null || messageGroup.getBody().getValue() == null) {
      throw new MQIllegalBodyException("The Body of the message cannot be 'null'");
    }
    // The value is already in milliseconds, so 0 and 900000 pass while 900001 or any negative
    // value throws.
    messageGroup.getDeliveryDelay()
        .ifPresent(deliveryDelay -> {
          if (deliveryDelay < 0 || deliveryDelay > MAX_DELIVERY_DELAY) {
            throw new MQIllegalDeliveryDelay("Delivery delay must be within the range of 0 - 900000 milliseconds");
          }
        });

    // Only enforced when the failover flag is on; with it on, "orders_fb" is rejected and "orders"
    // passes.
    if (FALLBACK_FEATURE_SYSTEM_PROPERTY_ENABLED && destination.endsWith("_fb")) {
      throw new IllegalArgumentException("Using fallback queue directly is not supported");
    }

    // The body's media type goes to the client together with sendContentType, which decides
    // whether it is sent as a property.
    org.mule.runtime.api.metadata.MediaType mediaType = messageGroup.getBody().getDataType().getMediaType();
    AnypointMQServiceClient.publish(streamingHelper, connection, destination,
                                    messageGroup.getBody().getValue(), mediaType,
                                    messageGroup.getMessageId(), messageGroup.getDeliveryDelay(),
                                    messageGroup.isSendContentType(), messageGroup.getMessageGroupId(),
                                    messageGroup.getProperties(), callback);

  }

  @MediaType(value = "*/*", strict = false)
  @Throws(AnypointMQConsumeErrorTypeProvider.class)
  public void consume(@Connection AnypointMQConnection connection,
                      @DisplayName("Queue") @Summary("The name of the Queue from which to consume a message") String destination,
                      @Summary("The Acknowledgement mode to use on the consumed message") @Optional(defaultValue = "IMMEDIATE") ConsumerAckMode acknowledgementMode,
                      @Summary("Duration that a message is held by a consumer waiting for an ACK or NACK, before returning to the Queue for redelivery") @Optional(defaultValue = DefaultValues.DEFAULT_CONSUMER_ACK_TIMEOUT) long acknowledgementTimeout,
                      @Summary("Time unit to be used in the acknowledgementTimeout configuration") @Optional(defaultValue = "MILLISECONDS") TimeUnit acknowledgementTimeoutUnit,
                      @Summary("How much time to be waited if the requested messages are not ready to be consumed") @Optional(defaultValue = "10000") long pollingTime,
                      @Summary("Time unit to be used in the pollingTime configuration") @Optional(defaultValue = "MILLISECONDS") TimeUnit pollingTimeUnit,
                      CompletionCallback<InputStream, AnypointMQMessageAttributes> callback)
      throws ConnectionException {

    // Checked in the caller's unit before conversion; a negative value stays negative after
    // toMillis anyway.
    if (acknowledgementTimeout < 0L) {
      String errorMessage = String.format("Acknowledgement timeout cannot be less than zero, but was `%s`",
                                          acknowledgementTimeout);
      throw new ModuleException(errorMessage, AnypointMQError.CONSUMING);
    }

    // Normalizes to milliseconds; for example, 30 SECONDS becomes 30000. TimeUnit.toMillis
    // saturates at Long.MAX_VALUE instead of overflowing.
    acknowledgementTimeout = acknowledgementTimeoutUnit.toMillis(acknowledgementTimeout);
    pollingTime = pollingTimeUnit.toMillis(pollingTime);

    // Checked after conversion, so units matter: 20 SECONDS becomes 20000 and passes, while 21
    // SECONDS becomes 21000 and fails. Saturated huge values also fail this check.
    if (pollingTime < 0 || pollingTime > 20000L) {
      String errorMessage = String.format("Polling time `%s` is not in the '0 to %s' milliseconds range", pollingTime,
                                          20000L);
      throw new ModuleException(errorMessage, AnypointMQError.CONSUMING);
    }

    if (FALLBACK_FEATURE_SYSTEM_PROPERTY_ENABLED && destination.endsWith("_fb")) {
      throw new IllegalArgumentException("Using fallback queue directly is not supported");
    }

    // Note the argument order: polling time comes before acknowledgement timeout, both now in
    // milliseconds.
    AnypointMQServiceClient.consume(connection, destination, acknowledgementMode, pollingTime, acknowledgementTimeout,
                                    callback);
  }

  @Throws(AnypointMQAckErrorTypeProvider.class)
  public void ack(@Connection AnypointMQConnection connection,
                  @Summary("The `ackToken` of the message, which was received when message was consumed") String ackToken,
                  CompletionCallback<Void, Void> callback)
      throws ConnectionException {
    // isBlank also catches whitespace-only tokens, which are reported as "an empty String" because
    // only null gets its own wording.
    if (StringUtils.isBlank(ackToken)) {
      String errorMessage = ackToken == null ? "'null'" : "an empty String";
      throw new MQAckException("Invalid token: The 'ackToken' cannot be " + errorMessage);
    }
    AckToken token;
    try {
      // Any decode failure, such as bad Base64 or bad JSON, becomes an MQAckException. The raw
      // token is placed in the message and the original exception is kept as the cause.
      token = AckToken.decodeAckToken(ackToken);
    } catch (Exception e) {
      String errorMessage =
          "The provided ackToken '" + ackToken + "' is invalid and could not be decoded: " + e.getMessage();
      throw new MQAckException(errorMessage, e);
    }
    AnypointMQServiceClient.ack(connection, token, callback);
  }

  @Throws(AnypointMQNackErrorTypeProvider.class)
  public void nack(@Connection AnypointMQConnection connection,
                   @Summary("The `ackToken` of the message, which was received when message was consumed") String ackToken,
                   CompletionCallback<Void, Void> callback)
      throws ConnectionException {
    // Performs the same blank-token check as ack, but raises MQNackException instead.
    if (StringUtils.isBlank(ackToken)) {
      String errorMessage = ackToken == null ? "'null'" : "an empty String";
      throw new MQNackException("Invalid token: The 'ackToken' cannot be " + errorMessage);
    }
    AckToken token;
    try {
      // Decode failures are wrapped in MQNackException with the token in the message and the
      // original exception as the cause, mirroring ack.
      token = AckToken.decodeAckToken(ackToken);
    } catch (Exception e) {
      String errorMessage =
          "The provided ackToken '" + ackToken + "' is invalid and could not be decoded: " + e.getMessage();
      throw new MQNackException(errorMessage, e);
    }
    AnypointMQServiceClient.nack(connection, token, callback);
  }
}
