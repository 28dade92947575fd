/*
 * Wraps the MQ REST destination calls that acknowledge, reject, consume and publish messages, and
 * turns each asynchronous CourierObserver outcome into a CompletionCallback success or error. Each
 * public operation first resolves a Destination from the connection. It then lets FallbackUtils
 * decide, based on the cross-region failover flag, whether the fallback region is targeted and how
 * many retries are used. Consuming and publishing can recurse: receiveMessage calls itself again
 * against the primary region when FallbackUtils says so, and sendMessage calls itself again
 * against the fallback region after a failed primary publish. Most failures pass through
 * callOnError, which rewraps client connection failures as ConnectionException.
 */
package com.garletia.extension.mq.internal.service;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;
import com.garletia.extension.mq.api.exception.MQAckException;
import com.garletia.extension.mq.api.exception.MQConsumeException;
import com.garletia.extension.mq.api.exception.MQIllegalBodyException;
import com.garletia.extension.mq.api.exception.MQNackException;
import com.garletia.extension.mq.api.exception.MQPublishException;
import com.garletia.extension.mq.api.exception.MQTimeoutException;
import com.garletia.extension.mq.api.modes.ConsumerAckMode;
import com.garletia.extension.mq.internal.connection.AnypointMQConnection;
import com.garletia.extension.mq.internal.model.AckToken;
import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AckNackFallbackConfiguration;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.PublishMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.PublishMessageErrorResult;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageResult;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.exception.PayloadTooLargeException;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.extension.mq.internal.fallback.FallbackSystemProperties;
import com.garletia.mq.restclient.utils.FallbackUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web service client for consuming Anypoint MQ web service.
 *
 */
public class AnypointMQServiceClient {

  /**
   * These intervals are read once, when the class loads, and are handed to FallbackUtils to pace
   * primary-region status checks and fallback-message checks. Because they are static final, later
   * changes to the properties do not reach this class.
   */
  private static final int PRIMARY_REGION_STATUS_CHECK_INTERVAL_MS = FallbackSystemProperties.getPrimaryRegionStatusCheckIntervalMs();
  private static final int FALLBACK_MESSAGES_CHECK_INTERVAL_MS = FallbackSystemProperties.getFallbackMessagesCheckIntervalMs();
  private static final Logger LOGGER = LoggerFactory.getLogger(AnypointMQServiceClient.class);

  /**
   * Acknowledges the message named by the token's message ID and lock ID. The callback completes
   * with an empty result on success, or with an MQAckException, possibly rewrapped as a
   * ConnectionException, on failure. The call is asynchronous, so this method returns before the
   * callback fires.
   */
  public static void ack(final AnypointMQConnection connection, final AckToken token, final CompletionCallback<Void, Void> callback) {

    Lock lock = new Lock(token.getMessageId(), token.getLockId());
    AckNackFallbackConfiguration ackNackFallbackConfiguration;
    // With failover disabled, the token's own destination is used and the fallback flag is false.
    // Otherwise FallbackUtils decides both the destination name and whether the fallback region
    // receives the ACK.
    if (FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled()) {
      ackNackFallbackConfiguration = FallbackUtils.getAckNackFallbackConfiguration(token.getDestination());
    } else {
      ackNackFallbackConfiguration = new AckNackFallbackConfiguration(false, token.getDestination());
    }
    // The name resolved here comes from the fallback configuration, which is not necessarily the
    // raw destination stored in the token.
    Destination destination = connection.getDestination(ackNackFallbackConfiguration.getDestination());

    destination.ack(lock, ackNackFallbackConfiguration.getUseFallbackDestination()).subscribe(new CourierObserver<MessageIdResult>(){

      @Override
      public void onSuccess(MessageIdResult successValue) {
        callback.success(Result.<Void, Void>builder().build());
      }

      @Override
      public void onError(Throwable e) {
        String msg = String.format("Failed to ACK the message with id '%s': %s", token.getMessageId(), e.getMessage());
        LOGGER.debug(msg, e);
        callOnError(new MQAckException(msg, e), "ACK", callback);
      }});
  }

  /**
   * Mirrors ack: destination and region are selected the same way, and only the REST call and the
   * exception type differ. Any change to the selection logic should be made in both methods.
   */
  public static void nack(final AnypointMQConnection connection, final AckToken token, final CompletionCallback<Void, Void> callback) {

    Lock lock = new Lock(token.getMessageId(), token.getLockId());
    AckNackFallbackConfiguration ackNackFallbackConfiguration;
    if (FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled()) {
      ackNackFallbackConfiguration = FallbackUtils.getAckNackFallbackConfiguration(token.getDestination());
    } else {
      ackNackFallbackConfiguration = new AckNackFallbackConfiguration(false, token.getDestination());
    }
    Destination destination = connection.getDestination(ackNackFallbackConfiguration.getDestination());

    destination.nack(lock, ackNackFallbackConfiguration.getUseFallbackDestination()).subscribe(new CourierObserver<MessageIdResult>(){

      @Override
      public void onSuccess(MessageIdResult successValue) {
        callback.success(Result.<Void, Void>builder().build());
      }

      @Override
      public void onError(Throwable e) {
        String msg = String.format("Failed to NACK the message with id '%s': %s", token.getMessageId(), e.getMessage());
        LOGGER.debug(msg, e);
        callOnError(new MQNackException(msg, e), "NACK", callback);
      }});

  }

  /**
   * Starts a receive of at most one message. FallbackUtils derives the starting region, whether
   * short polling is used and the retry count from the destination, the two check intervals and
   * the failover flag, which is passed in here rather than tested directly.
   */
  public static void consume(final AnypointMQConnection connection,
                             final String destination,
                             final ConsumerAckMode acknowledgementMode,
                             final Long pollingTime, final Long acknowledgementTimeout,
                             final CompletionCallback<InputStream, AnypointMQMessageAttributes> callback) {

    Destination destinationToReceive = connection.getDestination(destination);

    ReceiveMessageConfiguration receiveMessageConfiguration =
        FallbackUtils.determineReceiveMessageConfiguration(destinationToReceive,
            PRIMARY_REGION_STATUS_CHECK_INTERVAL_MS, FALLBACK_MESSAGES_CHECK_INTERVAL_MS,
            FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled());

    receiveMessage(destinationToReceive, acknowledgementMode, pollingTime, acknowledgementTimeout,
        callback, receiveMessageConfiguration.getUseFallbackDestination(), receiveMessageConfiguration.getShortPolling(),
        receiveMessageConfiguration.getRetryCount());
  }

  /**
   * Turns a received batch into the operation result. pollingTime must be non-null because it is
   * unboxed for the comparison. For example, a pollingTime of 10000 with no message produces an
   * MQTimeoutException that mentions '10000' milliseconds. A pollingTime of 0 with no message
   * succeeds with an empty result that has no output or attributes.
   */
  private static void handleConsumeSuccess(Destination destination, ConsumerAckMode acknowledgementMode,
      Long pollingTime, Long acknowledgementTimeout,
      final CompletionCallback<InputStream, AnypointMQMessageAttributes> callback, boolean useFallbackDestination,
      List<AnypointMQMessage> messages) {
    final Result.Builder<InputStream, AnypointMQMessageAttributes> resultBuilder = Result.builder();
    if (messages == null || messages.size() == 0) {
      if (pollingTime > 0) {
        String msg = String.format("Failed to retrieve a Message. Didn't receive any message during polling interval of '%s' milliseconds", pollingTime);
        LOGGER.debug(msg);
        callback.error(new MQTimeoutException(msg));
      } else {
        callback.success(resultBuilder.build());
      }
    } else {
      // Only the first element is used; receiveMessage asks the destination for a single message.
      final AnypointMQMessage message = messages.get(0);
      resultBuilder.output(message.getBody());
      // A media type is set only when the message carries a content type; otherwise the result
      // gets none from this method.
      if (message.getContentType() != null) {
        resultBuilder.mediaType(MediaType.parse(message.getContentType()));
      }

      LOGGER.debug("Message received with ID: {} and lock ID: {}", message.getMessageId(), message.getLockId());
      // Only MANUAL mode asks the attributes to carry an ack token, which the caller later passes
      // back to ack or nack.
      boolean requiresAckToken = acknowledgementMode == ConsumerAckMode.MANUAL;
      // The destination name in the attributes depends on the region the message was received
      // from.
      resultBuilder.attributes(new AnypointMQMessageAttributes(destination.getName(useFallbackDestination), message, requiresAckToken));

      // In IMMEDIATE mode the message is acknowledged in the same region it came from before the
      // result is delivered. If that ACK fails, the caller gets an error instead of the message.
      // Every other mode delivers the message at once.
      if (acknowledgementMode == ConsumerAckMode.IMMEDIATE) {
        Lock lock = new Lock(message.getMessageId(), message.getLockId());
        destination.ack(lock, useFallbackDestination).subscribe(new CourierObserver<MessageIdResult>() {

          @Override
          public void onSuccess(MessageIdResult successValue) {
            callback.success(resultBuilder.build());
          }

          @Override
          public void onError(Throwable e) {
            String msg = String.format("Failed to perform the IMMEDIATE ACK of the message with id '%s': %s",
                message.getMessageId(), e.getMessage());
            LOGGER.debug(msg, e);
            callOnError(new MQAckException(msg, e), "IMMEDIATE ACK", callback);
          }
        });
      } else {
        callback.success(resultBuilder.build());
      }
    }
  }

  /**
   * Reports a failed receive as an MQConsumeException. The message names the region-specific
   * destination, and the exception is rewrapped as a ConnectionException when the cause is a
   * client connection failure.
   */
  private static void handleConsumeError(Destination destination, ConsumerAckMode acknowledgementMode,
      Long pollingTime, Long acknowledgementTimeout,
      final CompletionCallback<InputStream, AnypointMQMessageAttributes> callback, boolean useFallbackDestination,
      Throwable e) {
    String msg = String.format("Failed to consume from destination '%s': %s", destination.getName(useFallbackDestination),
        e.getMessage());
    LOGGER.debug(msg, e);
    callOnError(new MQConsumeException(msg, e), "CONSUME", callback);
  }

  /**
   * Issues one receive call for a single message. The last three arguments select the region,
   * short or long polling, and the retry count.
   */
  private static void receiveMessage(Destination destination, ConsumerAckMode acknowledgementMode,
      Long pollingTime, Long acknowledgementTimeout,
      final CompletionCallback<InputStream, AnypointMQMessageAttributes> callback,
      boolean useFallbackDestination, boolean shortPolling, int retryCount) {
    destination.receive(1, pollingTime, acknowledgementTimeout, useFallbackDestination, shortPolling, retryCount)
        .subscribe(new CourierObserver<List<AnypointMQMessage>>() {

          @Override
          public void onSuccess(List<AnypointMQMessage> messages) {
            // FallbackUtils is consulted only when failover is enabled and the destination has a
            // fallback configured. If it asks for a call to the primary, the receive is repeated
            // against the primary with long polling and the returned retry count, and this
            // outcome, including any messages just received, is not reported.
            if (FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled() && destination.getFallbackConfiguration()
                .equals(Destination.FallbackConfiguration.CONFIGURED)) {
              ReceiveMessageResult receiveMessageResult =
                  FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destination, useFallbackDestination,
                      PRIMARY_REGION_STATUS_CHECK_INTERVAL_MS);
              if (receiveMessageResult.getMakeCallToPrimary()) {
                receiveMessage(destination, acknowledgementMode, pollingTime, acknowledgementTimeout, callback,
                    false, false, receiveMessageResult.getRetryCount());
                // Returning here lets the recursive call alone complete the callback, so the
                // callback is never completed twice.
                return;
              }
            }

            handleConsumeSuccess(destination, acknowledgementMode, pollingTime, acknowledgementTimeout, callback,
                useFallbackDestination, messages);
          }

          @Override
          public void onError(Throwable e) {
            // The same check applies on failure, so an error can become another receive against
            // the primary instead of a reported consume error.
            if (FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled() && destination.getFallbackConfiguration()
                .equals(Destination.FallbackConfiguration.CONFIGURED)) {
              ReceiveMessageResult receiveMessageResult =
                  FallbackUtils.determineReceiveNextStepsOnError(e,
                      destination, useFallbackDestination, PRIMARY_REGION_STATUS_CHECK_INTERVAL_MS);
              if (receiveMessageResult.getMakeCallToPrimary()) {
                receiveMessage(destination, acknowledgementMode, pollingTime, acknowledgementTimeout, callback,
                    false, false, receiveMessageResult.getRetryCount());
                return;
              }
            }

            handleConsumeError(destination, acknowledgementMode, pollingTime, acknowledgementTimeout, callback,
                useFallbackDestination, e);
          }
        });
  }

  /**
   * Publish the message to Anypoint MQ.
   *
   * @param streamingHelper   the streamingHelper
   * @param connection        the MQ connection to resolve the destination
   * @param destination       the MQ destination to publish
   * @param messageBodyStream the message to publish
   * @param mediaType         the media type of the message's body
   * @param messageId         the unique ID of the message
   * @param deliveryDelay     optional delivery delay that the message was delayed from publishing to Anypoint MQ
   * @param sendContentType   whether the content type header should be sent
   * @param messageGroupId    optional messageGroupId of the message
   * @param properties        optional property of the message
   * @param callback          the completion callback
   */
  public static void publish(final StreamingHelper streamingHelper, final AnypointMQConnection connection,
                             final String destination, final InputStream messageBodyStream, final MediaType mediaType,
                             final String messageId, Optional<Long> deliveryDelay, final boolean sendContentType,
                             Optional<String> messageGroupId, final Map<String, Object> properties,
                             final CompletionCallback<InputStream, AnypointMQMessagePublishAttributes> callback) {
    // The body is resolved into a cursor provider so it can be read more than once: for the first
    // send, for a fallback resend and for the publish result's output. The cast assumes the helper
    // returns a CursorStreamProvider for this stream.
    CursorStreamProvider stream = (CursorStreamProvider) streamingHelper.resolveCursorProvider(messageBodyStream);

    // The full media type string is what gets sent as the content type; the charset is optional
    // and only adds the encoding property.
    AnypointMQMessage message = createMessage(stream.openCursor(), sendContentType, mediaType.toString(), mediaType.getCharset(),
        messageId, properties, deliveryDelay, messageGroupId);

    Destination destinationToSend = connection.getDestination(destination);
    // FallbackUtils decides the starting region and retry count for the first send attempt.
    PublishMessageConfiguration publishMessageConfiguration =
        FallbackUtils.determinePublishMessageConfiguration(destinationToSend, PRIMARY_REGION_STATUS_CHECK_INTERVAL_MS,
            FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled());

    sendMessage(stream, destinationToSend, message, publishMessageConfiguration.getUseFallbackDestination(),
        publishMessageConfiguration.getRetryCount(), callback);
  }

  /**
   * Sends the message and completes the callback, or, on a primary failure that FallbackUtils
   * approves, resends once through a recursive call against the fallback region.
   */
  private static void sendMessage(CursorStreamProvider stream, Destination destination, AnypointMQMessage message,
      boolean useFallbackDestination, Integer retryCount,
      CompletionCallback<InputStream, AnypointMQMessagePublishAttributes> callback) {
    destination.send(message, useFallbackDestination, retryCount).subscribe(new CourierObserver<MessageIdResult>() {

      @Override
      public void onSuccess(MessageIdResult result) {
        // With failover enabled and a fallback configured, FallbackUtils is told which region
        // accepted the publish, so its state guides later publish and receive decisions.
        if (FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled() && destination.getFallbackConfiguration()
            .equals(Destination.FallbackConfiguration.CONFIGURED)) {
          FallbackUtils.updateFallbackStateOnPublishSuccess(destination, useFallbackDestination);
        }

        Result.Builder<InputStream, AnypointMQMessagePublishAttributes> resultBuilder = Result.builder();
        // A fresh cursor is opened so the operation returns the body it published, together with
        // the message ID from the send result.
        resultBuilder.output(stream.openCursor());
        resultBuilder.attributes(new AnypointMQMessagePublishAttributes(result.getMessageId()));
        callback.success(resultBuilder.build());
      }

      @Override
      public void onError(Throwable e) {
        // The message is built before fallback handling because FallbackUtils may replace it with
        // its own text.
        String msg = String.format("Failed to publish message to destination '%s': %s", destination.getName(useFallbackDestination),
            e.getMessage());
        LOGGER.debug(msg, e);

        if (FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled() && destination.getFallbackConfiguration()
            .equals(Destination.FallbackConfiguration.CONFIGURED)) {
          PublishMessageErrorResult publishMessageErrorResult =
              FallbackUtils.determinePublishNextStepsOnError(msg, e, destination, useFallbackDestination);
          msg = publishMessageErrorResult.getMsg();
          // The resend needs a new cursor, because the first send has already read the previous
          // one. It targets the fallback region with the client's maximum retry count. The
          // recursive call again consults FallbackUtils on failure, this time with the fallback
          // flag set.
          if (publishMessageErrorResult.getMakeCallToFallback()) {
            LOGGER.warn("Publish to primary destination failed, trying fallback destination instead");
            message.setBody(stream.openCursor());
            sendMessage(stream, destination, message, true, AbstractCourierRestClient.MAX_RETRIES, callback);
            return;
          }
        }

        // An oversized payload maps directly to MQIllegalBodyException and skips callOnError, so
        // it is never rewrapped as a connection error.
        if (e instanceof PayloadTooLargeException) {
          callback.error(new MQIllegalBodyException(msg, e));
        } else {
          callOnError(new MQPublishException(msg, e), "PUBLISH", callback);
        }
      }
    });
  }

  /**
   * Creates a new message to publish.
   *
   * @param messageBody     the body of the message
   * @param sendContentType whether the content type and encoding properties should be sent
   * @param mediaType       the target media type
   * @param charset         optional charset of the message body
   * @param messageId       message unique ID, a random one is generated when absent
   * @param properties      message properties
   * @param deliveryDelay   optional delivery delay that the message was delayed from publishing to Anypoint MQ
   * @param messageGroupId  optional messageGroupId of the message
   * @return a MQ message
   */
  private static AnypointMQMessage createMessage(InputStream messageBody, boolean sendContentType,
                                                 String mediaType, Optional<Charset> charset, String messageId,
                                                 final Map<String, Object> properties, Optional<Long> deliveryDelay,
                                                 Optional<String> messageGroupId) {
    // Assembles the outgoing message: body cursor, ID, delivery delay, group ID, optional content
    // properties, then the caller's properties.
    AnypointMQMessageBuilder messageBuilder = new AnypointMQMessageBuilder();
    messageBuilder.withBody(messageBody);
    // A null messageId is replaced by a random UUID string; a supplied ID is used exactly as
    // given.
    String id = Optional.<Object>ofNullable(messageId).orElseGet(UUID::randomUUID).toString();
    messageBuilder.withMessageId(id);
    messageBuilder.withDeliveryDelay(deliveryDelay);
    messageBuilder.withMessageGroupId(messageGroupId);
    // contentType and MULE_ENCODING are added only when sendContentType is true. MULE_ENCODING is
    // added only if the media type has a charset; for example, a UTF-8 media type adds the
    // charset's string form as MULE_ENCODING.
    if (sendContentType) {
      messageBuilder.addProperty("contentType", mediaType);
      charset.map(Object::toString).ifPresent(value -> messageBuilder.addProperty("MULE_ENCODING", value));
    }
    // A null properties map skips this step. Caller properties are applied after the content
    // properties set above.
    if (null != properties)
      messageBuilder.withProperties(properties);
    return messageBuilder.build();
  }

  /**
   * Calls the on error callback with the corresponding exception, checking to map a connection exception if needed.
   */
  private static void callOnError(Exception exception, String actionName, CompletionCallback callback) {
    // Checks the exception itself and its direct cause only; a connection failure nested deeper is
    // not mapped. Because the exceptions built in this class carry the observer's throwable as
    // their cause, a client connection failure during an ACK becomes a ConnectionException with
    // the message "Connection failed while executing [ACK]: Failed to ACK ...", and the original
    // exception is kept as its cause.
    if (exception instanceof MQClientConnectionException || exception.getCause() instanceof MQClientConnectionException) {
      exception =
          new ConnectionException("Connection failed while executing [" + actionName + "]: " + exception.getMessage(), exception);
    }
    callback.error(exception);
  }
}
