package com.garletia.extension.mq.internal.config;

/**
 * Defines how the messages must be acknowledged depending on the method used to consume them.
 *
 */
public enum SubscriberAckMode {
  /**
   * The message is acknowledged immediately when it is consumed
   */
  IMMEDIATE,
  /**
   * The consumed message is acknowledged if consuming it is successfull and the message is not taken into account in the future.
   * If the message processing raises an unhandled error, the message will be consumed again in the future.
   */
  AUTO,
  /**
   * The user is responsible for acknowledging the message by using the acknowledge operation
   */
  MANUAL;
}
