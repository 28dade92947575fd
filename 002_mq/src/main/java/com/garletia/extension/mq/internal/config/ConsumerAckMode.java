package com.garletia.extension.mq.internal.config;

/**
 * Defines how the messages must be acknowledged depending on the method used to consume them.
 *
 */
public enum ConsumerAckMode {
  /**
   * The message is acknowledged immediately when it is consumed
   */
  IMMEDIATE,
  /**
   * The user is responsible for acknowledging the message by using the acknowledge operation
   */
  MANUAL;
}
