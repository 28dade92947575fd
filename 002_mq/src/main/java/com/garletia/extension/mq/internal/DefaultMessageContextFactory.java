/*
 * Pairs each received AnypointMqMessage with the name of the destination it was read from, so
 * later handling can know where a message came from. The factory method creates the nested holder,
 * which keeps both values in final fields and returns them unchanged from its getters.
 */
package com.garletia.extension.mq.internal;

import com.garletia.extension.mq.api.message.AnypointMQMessageContext;
import com.garletia.extension.mq.api.message.MessageContextFactory;
import com.garletia.mq.restclient.api.AnypointMqMessage;

/**
 * A default implementation of {@link MessageContextFactory}
 *
 */
public class DefaultMessageContextFactory implements MessageContextFactory {

  @Override
  public AnypointMQMessageContext createMessageContext(final AnypointMqMessage message, String destinationName) {
    // A new holder is created on every call, and null arguments are stored as given without
    // checks.
    return new DefaultMQMessageContext(message, destinationName);
  }

  /**
   * Its constructor is package-private, so code outside this package obtains contexts through the
   * factory.
   */
  public static final class DefaultMQMessageContext implements AnypointMQMessageContext {

    private final AnypointMqMessage message;
    private final String destination;

    /**
     * Creates a new instance of the context
     *
     * @param message
     * @param destination
     */
    DefaultMQMessageContext(AnypointMqMessage message, String destination) {
      this.message = message;
      this.destination = destination;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnypointMqMessage getMessage() {
      return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDestination() {
      return destination;
    }
  }
}
