/*
 * Mutable holder of subscriber settings, filled by SubscriberConfigurationBuilder.build and read
 * by Subscriber and MessageListenerImpl. The boxed Long fields may be null, so readers supply
 * their own defaults.
 */
package com.garletia.extension.mq.internal.config;

import com.garletia.extension.mq.api.modes.SubscriberAckMode;

public class SubscriberConfiguration {

  /**
   * Acknowledgement mode
   */
  private SubscriberAckMode acknowledgementMode;

  /**
   * Acknowledgement timeout
   */
  private Long acknowledgementTimeout;

  /**
   * Polling Time
   */
  private Long pollingTime;

  /**
   * Max number of redelivery
   */
  private int maxRedelivery;

  public SubscriberAckMode getAcknowledgementMode() {
    return acknowledgementMode;
  }

  public void setAcknowledgementMode(SubscriberAckMode acknowledgementMode) {
    this.acknowledgementMode = acknowledgementMode;
  }

  /**
   * May be null; Subscriber then uses 120000.
   */
  public Long getAcknowledgementTimeout() {
    return acknowledgementTimeout;
  }

  public void setAcknowledgementTimeout(Long acknowledgementTimeout) {
    this.acknowledgementTimeout = acknowledgementTimeout;
  }

  public Long getPollingTime() {
    return pollingTime;
  }

  public void setPollingTime(Long pollingTime) {
    this.pollingTime = pollingTime;
  }

  /**
   * Never null, so the fallback of -1 in MessageListenerImpl is never taken; an unset value reads
   * as 0.
   */
  public int getMaxRedelivery() {
    return maxRedelivery;
  }

  public void setMaxRedelivery(int maxRedelivery) {
    this.maxRedelivery = maxRedelivery;
  }
}
