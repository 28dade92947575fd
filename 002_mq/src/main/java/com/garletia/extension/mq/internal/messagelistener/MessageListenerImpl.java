package com.garletia.extension.mq.internal.messagelistener;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.internal.config.SubscriberConfiguration;
import com.garletia.mq.restclient.api.AnypointMQMessage;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.api.Lock;
import com.garletia.mq.restclient.api.exception.ResourceNotFoundException;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches received messages to the Mule flow according to the acknowledgement mode.
 * <p>
 * AUTO means that the Extension takes care of when to acknowledge a message.
 * <p>
 * MANUAL mode means that the application is responsible to acknowledge the message
 * <p>
 * IMMEDIATE means that the Extension acknowledges the message as soon as it has been dispatched to the flow.
 */

public class MessageListenerImpl implements MessageListener {
  private static final Logger logger = LoggerFactory.getLogger(MessageListenerImpl.class);
  private final SubscriberConfiguration subscriberConfiguration;
  private final SubscriberAckMode acknowledgementMode;
  private final Destination destination;
  private SourceCallback<byte[], AnypointMQMessageAttributes> callback;

  public MessageListenerImpl(SubscriberConfiguration subscriberConfiguration, Destination destination,
                             SourceCallback<byte[], AnypointMQMessageAttributes> callback) {
    this.subscriberConfiguration = subscriberConfiguration;
    // A null acknowledgement mode falls back to AUTO.
    this.acknowledgementMode = Optional.ofNullable(subscriberConfiguration.getAcknowledgementMode()).orElse(SubscriberAckMode.AUTO);
    this.destination = destination;
    this.callback = callback;
  }

  @Override
  public void onReceive(AnypointMQMessage message) {
    // Messages over the redelivery limit are skipped here, with neither an ack nor a nack sent.
    if (shouldHandleRedelivery(message, Optional.ofNullable(subscriberConfiguration.getMaxRedelivery()).orElse(-1))) {
      handleMessage(message);
    }
  }

  // Dispatches the message to the flow; acks it in IMMEDIATE mode and nacks it on failure
  private void handleMessage(AnypointMQMessage message) {
    try {
      callback.handle(toResult(message), createCallbackContext(message));
      // In IMMEDIATE mode the ack is sent only after the flow returns without throwing;
      // fireAndForget does not wait for the result.
      if (acknowledgementMode == SubscriberAckMode.IMMEDIATE) {
        destination.ack(new Lock(message)).fireAndForget();
      }
    } catch (Exception e) {
      logger.error("An error occurred while dispatching a message to the Mule flow", e);
      // A failed dispatch nacks the message before rethrowing, so the failure is still visible to
      // the caller.
      destination.nack(new Lock(message)).fireAndForget();
      throw e;
    }
  }


  private Result<byte[], AnypointMQMessageAttributes> toResult(AnypointMQMessage message) {
    // The last argument tells the attributes whether the application must acknowledge the message
    // itself.
    AnypointMQMessageAttributes attributes = new AnypointMQMessageAttributes(destination.getName(), message, (acknowledgementMode == SubscriberAckMode.MANUAL));
    Result.Builder<byte[], AnypointMQMessageAttributes> resultBuilder = Result.builder();
    resultBuilder.output(message.getBody()).attributes(attributes);

    // The media type is set only when the message carries a content type.
    if (message.getContentType() != null) {
      resultBuilder.mediaType(MediaType.parse(message.getContentType()));
    }
    return resultBuilder.build();
  }

  private SourceCallbackContext createCallbackContext(AnypointMQMessage message) {
    SourceCallbackContext callbackContext = callback.createContext();
    // These names are the keys under which later stages read back the mode, destination and
    // message.
    callbackContext.addVariable("ACKNOWLEDGEMENT_MODE", acknowledgementMode);
    callbackContext.addVariable("DESTINATION", destination);
    callbackContext.addVariable("MESSAGE", message);
    return callbackContext;
  }

  @Override
  public void onError(Throwable throwable) {
    // Check if error is about destination not existing and if that is the case,
    // Disconnect subscriber from running
    if (throwable instanceof ResourceNotFoundException) {
      logger.error("Destination not found: {}. Shutting down subscriber...", destination);

      // A missing destination is reported as a connection problem to the runtime. Any other error
      // is only logged.
      callback.onConnectionException(new ConnectionException(throwable));
    } else {
      logger.error("Can not process received message.", throwable);
    }
  }

  @Override
  public void onStop() {
    this.callback = null;
  }

  /**
   * A negative limit disables the check. With a limit of 2, a delivery count of 3 means 2
   * redeliveries and is handled, while a count of 4 means 3 and is skipped.
   */
  private boolean shouldHandleRedelivery(AnypointMQMessage message, Integer maxRedelivery)
      throws RuntimeException {
    boolean shouldHandle = true;
    if (maxRedelivery >= 0) {
      int redeliveries = message.getDeliveryCount() - 1;

      if (redeliveries > maxRedelivery) {
        shouldHandle = false;
      }
    }
    return shouldHandle;
  }
}
