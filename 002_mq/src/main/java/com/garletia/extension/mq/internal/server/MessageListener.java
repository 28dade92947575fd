package com.garletia.extension.mq.internal.server;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

/**
 * General interface for a listener of Anypoint MQ messages
 */
public interface MessageListener {

  /**
   * Notify the listener about a new message
   * @param message the message
   */
  void onReceive(AnypointMQMessage message);

  /**
   * Notify the listener about an error
   * @param throwable the error
   */
  void onError(Throwable throwable);
}
