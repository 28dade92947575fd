package com.garletia.extension.mq.api.message;

import java.util.Map;
import java.util.Optional;

/**
 * Represents a publish/listen entity
 *
 * Include headers, properties, content and message status
 */
public interface MessageToDelete {

  /**
   * The RAW data. Can be in any binary format.
   */
  Optional<byte[]> getContent();

  /**
   * The user defined message properties
   */
  Map<String, String> getProperties();

  /**
   * System reserved headers
   */
  Map<String, String> getHeaders();

  /**
   * The number of deliveries of the message
   */
  Optional<Integer> getMessageDeliveryCount();

  /**
   * MessageId assigned to message
   */
  Optional<String> getMessageId();

  /**
   * LockId for the received message
   */
  Optional<String> getLockId();

  /**
   * <p>Returns the destination where the message was received in an String representation.
   */
  Optional<String> getDestination();

  /**
   * Constant shared by every implementer of this interface. Fields declared in an interface are
   * implicitly public, static and final, so the final modifier adds nothing and the value cannot
   * change at runtime.
   */
  final String DEFAULT_AMQ_MESSAGE_CONTEXT = "AMQ_MESSAGE_CONTEXT";

  /**
   * The  property names.
   */
  interface Properties {

    /**
     * Name of the message properties
     */
    public static final String MAP_NAME = "properties";
    /**
     * Name for the content-type property
     */
    public static final String AMQ_MESSAGE_CONTENT_TYPE = "contentType";

  }

  /**
   * Name of the headers
   */
  interface Headers {

    /**
     * Name of the messages headers
     */
    public static final String MAP_NAME = "headers";
    /**
     * Name of the lockId header
     */
    public static final String AMQ_LOCK_ID = "lockId";
    /**
     * Name of the delivery count header
     */
    public static final String AMQ_DELIVERY_COUNT = "deliveryCount";
    /**
     * Name of the message id header
     */
    public static final String AMQ_MESSAGE_ID = "messageId";
  }

}
