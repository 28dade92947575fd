package com.garletia.extension.mq.internal.config;

import org.mule.connectors.commons.template.config.ConnectorConfig;

/**
 * A common configuration for message consumers
 *
 */
public interface ConsumerConfiguration extends ConnectorConfig {

  /**
   * @return The acknowledgement mode for consumed messages
   */
  SubscriberAckMode getAcknowledgementMode();

  /**
   * @return The acknowledgement timeout
   */
  Long getAcknowledgementTimeout();

  /**
   * @return The polling frequency
   */
  Long getPollingTime();
}
