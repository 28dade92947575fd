/*
 * Lists the two acknowledgement modes a consumer can be set to.
 */
package com.garletia.extension.mq.api.modes;

public enum ConsumerAckMode {
  IMMEDIATE, MANUAL
}
