package com.garletia.extension.mq.api.modes;

/**
 * Subscriber acknowledgement mode
 */
public enum SubscriberAckMode {
  IMMEDIATE,

  /**
   * AUTO exists only here, not in ConsumerAckMode.
   */
  AUTO,

  MANUAL

}
