package com.garletia.extension.mq.internal.service;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;
import com.garletia.extension.mq.api.modes.ConsumerAckMode;

import java.io.InputStream;
import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

/**
 * General interface for an AnypointMQ service.
 */
public interface AnypointMQService {

  /**
   * ACK messages
   *
   * @param destination the destination name
   * @param messageId the message id
   * @param lockId the lock id
   * @param callback the callback
   */
  void ack(String destination, String messageId, String lockId, CompletionCallback<Void, Void> callback);

  /**
   * NACK messages
   *
   * @param destination the destination name
   * @param messageId the message id
   * @param lockId the lock id
   * @param callback the callback
   */
  void nack(String destination, String messageId, String lockId, CompletionCallback<Void, Void> callback);

  /**
   * Consume message from the destination
   *
   * @param destination the destination name
   * @param ackMode the acknowledgement mode
   * @param ackWaitMaxDurationMs the maximum acknowledgement wait duration in milliseconds
   * @param maxMessages the maximum number of messages
   * @param callback the callback
   */
  void consume(String destination, ConsumerAckMode ackMode, Long ackWaitMaxDurationMs, Long maxMessages,
               CompletionCallback<byte[], AnypointMQMessageAttributes> callback);


  /**
   * Publish a message to the destination
   *
   * @param destination the destination name
   * @param body the body to be sent
   * @param messageId optional message id
   * @param publishToFallback flag to enable or disable the fallback destination
   * @param properties a map that represents additional properties to be associated to the message
   * @param callback the callback
   */
  void publish(String destination, TypedValue<InputStream> body, String messageId, boolean publishToFallback, Map<String, String> properties,
               CompletionCallback<byte[], AnypointMQMessagePublishAttributes> callback);
}
