/*
 * Collects subscriber settings through chained with-methods, each returning this same builder, in
 * any order, with the last call for a field winning. build copies the current values into a new
 * SubscriberConfiguration each time it is called. Fields never set stay null, or 0 for
 * maxRedelivery.
 */
package com.garletia.extension.mq.internal.config;

import com.garletia.extension.mq.api.modes.SubscriberAckMode;

public class SubscriberConfigurationBuilder {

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

  public SubscriberConfigurationBuilder withAcknowledgementMode(SubscriberAckMode acknowledgementMode) {
    this.acknowledgementMode = acknowledgementMode;
    return this;
  }

  public SubscriberConfigurationBuilder withAcknowledgementTimeout(Long acknowledgementTimeout) {
    this.acknowledgementTimeout = acknowledgementTimeout;
    return this;
  }

  public SubscriberConfigurationBuilder withPollingTime(Long pollingTime) {
    this.pollingTime = pollingTime;
    return this;
  }

  /**
   * A negative value disables the redelivery check; otherwise, with 2, a message whose delivery
   * count is 4 has 3 redeliveries, which exceeds 2, so it is skipped.
   */
  public SubscriberConfigurationBuilder withMaxRedelivery(int maxRedelivery) {
    this.maxRedelivery = maxRedelivery;
    return this;
  }

  public SubscriberConfiguration build() {
    SubscriberConfiguration config = new SubscriberConfiguration();
    config.setAcknowledgementMode(acknowledgementMode);
    config.setAcknowledgementTimeout(acknowledgementTimeout);
    config.setPollingTime(pollingTime);
    config.setMaxRedelivery(maxRedelivery);
    return config;
  }
}
