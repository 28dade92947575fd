package com.garletia.extension.mq.api.message;

import com.garletia.mq.restclient.api.AnypointMqMessage;

/**
 * Allows for the creation of {@link AnypointMQMessageContext} objects
 */
public interface MessageContextFactory {

  /**
   * Creates a context for the given {@code message} which was received from the {@code destination}
   *
   * @param message     The received message
   * @param destination The destination from which the message was received
   * @return the context
   */
  AnypointMQMessageContext createMessageContext(AnypointMqMessage message, String destination);

}
