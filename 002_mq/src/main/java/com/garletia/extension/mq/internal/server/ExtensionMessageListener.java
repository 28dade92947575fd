/*
 * Receives messages and retrieval errors from a subscriber and turns each message into a Mule
 * event. In IMMEDIATE mode it first sends an asynchronous ack and dispatches only after the ack
 * succeeds, so a message whose ack fails is never processed. Other modes dispatch straight away,
 * leaving the ack to later handling. Dispatch builds a Result from the body, attributes and
 * optional content type, and adds context variables holding the mode, destination and raw message.
 * When a FlowProcessingTracker is present, each dispatch counts as in flight. Capacity is released
 * here only when dispatch throws, so completion after a successful dispatch must be reported to
 * the tracker by other code. Connection failures, from retrieval or from an IMMEDIATE ack, are
 * forwarded to the callback as ConnectionException.
 */
package com.garletia.extension.mq.internal.server;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.internal.FlowProcessingTracker;
import com.garletia.extension.mq.internal.source.AnypointMQSource;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;

import java.io.InputStream;
import java.util.Map;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mule based listener that dispatches received messages to the source callback
 */
public class ExtensionMessageListener implements MessageListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExtensionMessageListener.class);

  private final SubscriberAckMode acknowledgementMode;
  private final Destination destination;
  private final SourceCallback<InputStream, AnypointMQMessageAttributes> callback;
  /**
   * Null disables backpressure; all tracker calls below are guarded by a null check.
   */
  private final FlowProcessingTracker flowProcessingTracker;

  /**
   * Creates an ExtensionMessageListener without flow processing tracking (backpressure disabled)
   */
  @Deprecated
  public ExtensionMessageListener(SubscriberAckMode acknowledgementMode, Destination destination,
                                  SourceCallback<InputStream, AnypointMQMessageAttributes> callback) {
    // Passes a null tracker, so messages dispatched through this listener are never counted.
    this(acknowledgementMode, destination, callback, null);
  }

  /**
   * Creates an ExtensionMessageListener
   *
   * @param acknowledgementMode the acknowledgement mode
   * @param destination the destination
   * @param callback the source callback
   * @param flowProcessingTracker optional flow processing tracker (null = backpressure disabled)
   */
  public ExtensionMessageListener(SubscriberAckMode acknowledgementMode, Destination destination,
                                  SourceCallback<InputStream, AnypointMQMessageAttributes> callback,
                                  FlowProcessingTracker flowProcessingTracker) {
    this.acknowledgementMode = acknowledgementMode;
    this.destination = destination;
    this.callback = callback;
    this.flowProcessingTracker = flowProcessingTracker;
  }

  @Override
  public void onReceive(AnypointMQMessage message) {
    LOGGER.debug("Message received with ID: {} and lock ID: {}", message.getMessageId(), message.getLockId());
    // Every mode except IMMEDIATE dispatches synchronously on the calling thread; IMMEDIATE
    // dispatches from the ack observer instead.
    if (this.acknowledgementMode != SubscriberAckMode.IMMEDIATE) {
      handleMessage(message);
    } else {
      // The ack targets the fallback or the primary destination according to where the message was
      // published, using a lock built from the message.
      destination.ack(new Lock(message), message.getPublishedToFallback())
          .subscribe(new CourierObserver<MessageIdResult>() {

            @Override
            public void onSuccess(MessageIdResult successValue) {
              LOGGER.debug("Message acknowledged with ID: {}", message.getMessageId());
              // Dispatch runs only after a confirmed ack, so in IMMEDIATE mode the flow never sees
              // an unacknowledged message.
              handleMessage(message);
            }

            @Override
            public void onError(Throwable e) {
              String msg = String.format("ACK mode was set to IMMEDIATE for message with ID %s, but failed to do the acknowledge: %s",
                                         message.getMessageId(),
                                         e.getMessage());
              LOGGER.error(msg, e);
              // After a failed ack the message is dropped, not dispatched or retried here.
              LOGGER.debug("Message with ID {} will be skipped", message.getMessageId());
              // Only connection failures reach the callback; any other ack error is just logged.
              if (e instanceof MQClientConnectionException) {
                LOGGER.debug("Connection failed during IMMEDIATE ACK: {}", e.getMessage());
                callback.onConnectionException(new ConnectionException(e));
              }
            }
          });
    }
  }

  /**
   * Handles errors reported while retrieving messages.
   * Connection failures are forwarded to the source callback.
   */
  @Override
  public void onError(Throwable throwable) {
    // Connection failures are wrapped so the Mule runtime can react to them, for example by
    // reconnecting; other errors are only logged and retrieval is not interrupted here.
    if (throwable instanceof MQClientConnectionException) {
      LOGGER.debug("Connection failed: {}", throwable.getMessage());
      callback.onConnectionException(new ConnectionException(throwable));
    } else {
      LOGGER.error("An error occurred while retrieving a messages", throwable);
    }
  }

  private void handleMessage(AnypointMQMessage message) {
    Map<String, Object> properties = message.getProperties();

    Result.Builder<InputStream, AnypointMQMessageAttributes> resultBuilder = Result.builder()
        .output(message.getBody())
        .attributes(
            new AnypointMQMessageAttributes(this.destination.getName(message.getPublishedToFallback()),
                                            message,
                                            this.acknowledgementMode == SubscriberAckMode.MANUAL));

    // Without a contentType property, no media type is set on the result; a present value must be
    // a String or the cast throws.
    if (properties.containsKey("contentType")) {
      resultBuilder.mediaType(MediaType.parse((String) properties.get("contentType")));
    }

    // A fresh context per message carries the ack mode, destination and message under keys defined
    // by AnypointMQSource, so later handling of this event can act on them.
    SourceCallbackContext callbackContext = callback.createContext();
    callbackContext.addVariable(AnypointMQSource.ACK_MODE_CTX_VAR, acknowledgementMode);
    callbackContext.addVariable(AnypointMQSource.DESTINATION_CTX_VAR, this.destination);
    callbackContext.addVariable(AnypointMQSource.MESSAGE_CTX_VAR, message);

    boolean hasTracker = flowProcessingTracker != null;
    if (hasTracker) {
      // The message is counted before handle, so the count already includes it while the callback
      // runs.
      flowProcessingTracker.onMessageDispatched();
    }

    try {
      callback.handle(resultBuilder.build(), callbackContext);
      LOGGER.debug("Message dispatched with ID: {}", message.getMessageId());
    } catch (Throwable t) {
      // Releasing on failure keeps the in-flight count balanced, because a message that never
      // reached the flow would otherwise hold a slot.
      if (hasTracker) {
        LOGGER.error("Failed to dispatch message with ID {}, releasing in-flight capacity", message.getMessageId(), t);
        flowProcessingTracker.onMessageCompleted();
      }
      // Errors and unchecked exceptions are rethrown unchanged; only checked throwables are
      // wrapped in a RuntimeException, since this method declares none.
      if (t instanceof Error) {
        throw (Error) t;
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException("Failed to dispatch message", t);
      }
    }
  }
}
