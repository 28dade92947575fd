/*
 * Holds what is needed to ack or nack a consumed message: the destination, message ID and lock ID.
 * getEncodedAckToken serializes these fields to JSON with Gson and Base64-encodes the result.
 * decodeAckToken reverses both steps, so an encoded token decodes back to the same three field
 * values.
 */
package com.garletia.extension.mq.internal.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Base64;

public class AckToken {

  /**
   * Gson instances are thread-safe, so a single static instance serves every encode and decode.
   */
  private static final Gson GSON = new GsonBuilder().create();

  private String destination;
  private String messageId;
  private String lockId;

  public AckToken(String destination, String messageId, String lockId) {
    this.destination = destination;
    this.messageId = messageId;
    this.lockId = lockId;
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public String getLockId() {
    return lockId;
  }

  public void setLockId(String lockId) {
    this.lockId = lockId;
  }

  public String getEncodedAckToken() {
    String jsonStr = GSON.toJson(this);
    byte[] base64Encoded = Base64.getEncoder().encode(jsonStr.getBytes());
    return new String(base64Encoded);
  }

  public static AckToken decodeAckToken(String encodedAckToken) {
    byte[] base64Encoded = encodedAckToken.getBytes();
    // Throws IllegalArgumentException for input that is not valid Base64, and Gson may throw on
    // malformed JSON. The ack and nack operations catch either failure and wrap it in their own
    // exception.
    byte[] base64Decoded = Base64.getDecoder().decode(base64Encoded);
    String jsonStr = new String(base64Decoded);
    return GSON.fromJson(jsonStr, AckToken.class);
  }
}
