package com.garletia.extension.mq.api.message;

import com.garletia.mq.restclient.api.AnypointMqMessage;

import java.io.Serializable;

/**
 * A class that wraps a {@link AnypointMqMessage} with some complementary data.
 *
 */
public interface AnypointMQMessageContext extends Serializable {

  /**
   * @return The message that was received
   */
  AnypointMqMessage getMessage();

  /**
   * @return The name of the destination from which the message was received
   */
  String getDestination();
}
