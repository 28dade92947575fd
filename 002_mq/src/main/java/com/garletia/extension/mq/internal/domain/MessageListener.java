package com.garletia.extension.mq.internal.domain;

import com.garletia.extension.mq.api.message.AnypointMQMessageContext;

/**
 * A message listener. Allows the handling of incoming messages and errors produced in the listener infrastructure.
 *
 */
public interface MessageListener {

  /**
   * Listener for incoming messages
   *
   * @param messageContext The context for the messages
   */
  void onReceive(AnypointMQMessageContext messageContext);

  /**
   * Listener when errors happen during the consumption of messages
   *
   * @param error The exception that caused the failure
   */
  void onError(Throwable error);

}
