/*
 * Carries a subscriber's acknowledgement mode, acknowledgement timeout with its unit, and the
 * subscriber factory. All four values are set once in the constructor and only read back through
 * getters; with no setters, they stay fixed after construction.
 */
package com.garletia.extension.mq.internal.config;

import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.api.source.SubscriberFactory;

import java.util.concurrent.TimeUnit;

public class SubscriberConfig {

  private SubscriberAckMode acknowledgementMode;
  /**
   * Stored in the caller's own unit with no conversion here; read it together with
   * acknowledgementTimeoutUnit.
   */
  private long acknowledgementTimeout;
  private TimeUnit acknowledgementTimeoutUnit;
  private SubscriberFactory subscriberType;

  public SubscriberConfig(SubscriberAckMode acknowledgementMode, long acknowledgementTimeout,
                          TimeUnit acknowledgementTimeoutUnit, SubscriberFactory subscriberType) {
    this.acknowledgementMode = acknowledgementMode;
    this.acknowledgementTimeout = acknowledgementTimeout;
    this.acknowledgementTimeoutUnit = acknowledgementTimeoutUnit;
    this.subscriberType = subscriberType;
  }

  public SubscriberAckMode getAcknowledgementMode() {
    return acknowledgementMode;
  }

  public long getAcknowledgementTimeout() {
    return acknowledgementTimeout;
  }

  public TimeUnit getAcknowledgementTimeoutUnit() {
    return acknowledgementTimeoutUnit;
  }

  public SubscriberFactory getSubscriberType() {
    return subscriberType;
  }
}
