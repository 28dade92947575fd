package com.garletia.extension.mq.internal.config;

/**
 * A builder of {@link SubscriberConfiguration}
 *
 */
public class SubscribeConfigurationBuilder {

  private SubscriberAckMode acknowledgementMode;
  private Long acknowledgementTimeout;
  private Long pollingTime;
  private MQPrefetchConfiguration prefetch;
  private Integer maxRedelivery;

  /**
   * Creates a new builder based on an existing configuration
   *
   * @param defaultSubscriberConfiguration
   */
  private SubscribeConfigurationBuilder(SubscriberConfiguration defaultSubscriberConfiguration) {
    // Only the ack mode, ack timeout and prefetch are copied from the source. Polling time and max
    // redelivery stay null until their setters are called.
    this.setAcknowledgementMode(defaultSubscriberConfiguration.getAcknowledgementMode());
    this.setAcknowledgementTimeout(defaultSubscriberConfiguration.getAcknowledgementTimeout());
    this.setPrefetch(defaultSubscriberConfiguration.getPrefetch());
  }

  /**
   * Creates a new builder based on an existing {@code subscriberConfiguration}
   *
   * @param subscriberConfiguration The existing subscriber configuration.
   * @return A new instance of the builder
   */
  public static SubscribeConfigurationBuilder newBuilderFrom(final SubscriberConfiguration subscriberConfiguration) {
    return new SubscribeConfigurationBuilder(subscriberConfiguration);
  }

  /**
   * Sets the acknowledgement mode
   *
   * @param acknowledgeMode
   * @return the builder
   */
  public SubscribeConfigurationBuilder setAcknowledgementMode(SubscriberAckMode acknowledgeMode) {
    this.acknowledgementMode = acknowledgeMode;
    return this;
  }

  /**
   * Sets the acknowledgement timeout
   *
   * @param ackTimeout
   * @return the builder
   */
  public SubscribeConfigurationBuilder setAcknowledgementTimeout(Long ackTimeout) {
    this.acknowledgementTimeout = ackTimeout;
    return this;
  }

  /**
   * Sets the polling time frequency
   *
   * @param pollingTime
   * @return the builder
   */
  public SubscribeConfigurationBuilder setPollingTime(Long pollingTime) {
    this.pollingTime = pollingTime;
    return this;
  }

  /**
   * Sets the value for max Redelivery Count
   *
   * @param maxRedelivery
   * @return the builder
   */
  public SubscribeConfigurationBuilder setMaxRedelivery(Integer maxRedelivery) {
    this.maxRedelivery = maxRedelivery;
    return this;
  }

  /**
   * Sets the PreFetch configuration setting
   *
   * @param prefetch
   * @return the builder
   */
  public SubscribeConfigurationBuilder setPrefetch(MQPrefetchConfiguration prefetch) {
    // A null prefetch leaves any earlier prefetch in place instead of clearing it. A non-null one
    // is copied field by field, so later changes to the caller's object do not reach this builder.
    if (prefetch != null) {
      this.prefetch = new MQPrefetchConfiguration();
      this.prefetch.setFetchSize(prefetch.getFetchSize());
      this.prefetch.setFetchTimeout(prefetch.getFetchTimeout());
      this.prefetch.setFrequency(prefetch.getFrequency());
    }
    return this;
  }

  /**
   * Builds the configured Subscriber configuration instance
   *
   * @return A valid instance of {@code SubscriberConfiguration}
   */
  public SubscriberConfiguration build() {
    // The returned instance reads the builder's fields on every getter call rather than taking a
    // snapshot. Setters called after build therefore change configurations that were already
    // built.
    return new SubscriberConfiguration() {

      /**
       * @return The acknowledgement mode for consumed messages
       */
      @Override
      public SubscriberAckMode getAcknowledgementMode() {
        return acknowledgementMode;
      }

      /**
       * @return The acknowledgement timeout
       */
      @Override
      public Long getAcknowledgementTimeout() {
        return acknowledgementTimeout;
      }

      /**
       * @return The polling frequency
       */
      @Override
      public Long getPollingTime() {
        return pollingTime;
      }

      /**
       * @return The maxRedeliveryCount for this configuration
       */
      @Override
      public Integer getMaxRedelivery() {
        return maxRedelivery;
      }

      /**
       * @return The prefetch configuration setting
       */
      @Override
      public MQPrefetchConfiguration getPrefetch() {
        // The same prefetch object is handed to every configuration built from this builder.
        return prefetch;
      }
    };
  }
}
