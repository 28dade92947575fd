/*
 * Wires one message subscriber to a Mule source callback and controls its lifecycle. The
 * constructor reads the acknowledgement settings from the subscriber config and decides whether to
 * build a FlowProcessingTracker. It builds one only when the backpressure system property is true
 * and the subscriber type is polling-based. It then asks the configured subscriber type to create
 * the subscriber, passing in the tracker or null and the fallback settings from system properties.
 * start and stop then delegate to that subscriber, and the tracker is exposed so other code can
 * report completions.
 */
package com.garletia.extension.mq.internal.server;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.api.source.MQSubscriber;
import com.garletia.extension.mq.api.source.PollingTypeSubscriberFactory;
import com.garletia.extension.mq.internal.FlowProcessingTracker;
import com.garletia.extension.mq.internal.config.SubscriberConfig;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.extension.mq.internal.fallback.FallbackSystemProperties;

import java.io.InputStream;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnypointMQServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(AnypointMQServer.class);
  /**
   * Used by the shorter constructor, so a tracker built through it allows one in-flight message at
   * a time.
   */
  private static final int DEFAULT_MAX_INFLIGHT_MESSAGES = 1;

  /**
   * System property to enable flow backpressure tracking for polling subscribers.
   * Default: false (disabled)
   */
  static final String BACKPRESSURE_ENABLED_PROPERTY_NAME = "anypoint.mq.subscriber.backpressure.enabled";

  private MQSubscriber subscriber;
  /**
   * Null unless backpressure is enabled and the subscriber is polling-based; set once in the
   * constructor and shared with the subscriber.
   */
  private final FlowProcessingTracker flowProcessingTracker;

  public AnypointMQServer(
      SubscriberConfig subscriberConfig,
      Destination destination,
      SourceCallback<InputStream, AnypointMQMessageAttributes> callback,
      MQCircuitBreaker circuitBreaker,
      String subscriberName,
      SchedulerService schedulerService) {
    // Delegates with the default in-flight limit, so both constructors share one setup path.
    this(subscriberConfig, destination, callback, circuitBreaker, subscriberName, schedulerService, DEFAULT_MAX_INFLIGHT_MESSAGES);
  }

  public AnypointMQServer(
      SubscriberConfig subscriberConfig,
      Destination destination,
      SourceCallback<InputStream, AnypointMQMessageAttributes> callback,
      MQCircuitBreaker circuitBreaker,
      String subscriberName,
      SchedulerService schedulerService,
      int maxInflightMessages) {
    SubscriberAckMode ackMode = subscriberConfig.getAcknowledgementMode();
    // Converts the configured timeout to milliseconds using its own unit; for example, 2 with
    // MINUTES gives 120000.
    long ackTimeout = subscriberConfig.getAcknowledgementTimeoutUnit().toMillis(subscriberConfig.getAcknowledgementTimeout());

    // Determine if the subscriber type is a polling-based subscriber
    boolean isPollingSubscriber = subscriberConfig.getSubscriberType() instanceof PollingTypeSubscriberFactory;

    // Flow tracking is opt-in via system property
    boolean backpressureEnabled = Boolean.parseBoolean(System.getProperty(BACKPRESSURE_ENABLED_PROPERTY_NAME, "false"));

    // Both conditions are required, so a non-polling subscriber never gets a tracker even with the
    // property set; Boolean.parseBoolean treats any value other than a case-insensitive "true" as
    // disabled.
    if (backpressureEnabled && isPollingSubscriber) {
      // Create flow processing tracker to limit the number of in-flight messages
      this.flowProcessingTracker = new FlowProcessingTracker(maxInflightMessages, destination.getName());
      LOGGER.info("Flow backpressure tracking enabled for destination '{}' (maxInflightMessages={}, ackMode={})",
          destination.getName(), maxInflightMessages, ackMode);
    } else {
      // No tracking when disabled or for non-polling subscribers
      this.flowProcessingTracker = null;
      // Only polling subscribers get the hint, since for the others the property would change
      // nothing.
      if (isPollingSubscriber) {
        LOGGER.debug("Flow backpressure tracking disabled for destination '{}' (set -D{}=true to enable)",
            destination.getName(), BACKPRESSURE_ENABLED_PROPERTY_NAME);
      }
    }

    // The tracker is passed even when null, and the fallback intervals and the failover flag are
    // read from system properties once, at construction time.
    this.subscriber =
        subscriberConfig.getSubscriberType().createSubscriber(subscriberName, destination,
                                                              ackMode,
                                                              ackTimeout,
                                                              circuitBreaker,
                                                              schedulerService,
                                                              callback,
                                                              FallbackSystemProperties.getPrimaryRegionStatusCheckIntervalMs(),
                                                              FallbackSystemProperties.getFallbackMessagesCheckIntervalMs(),
                                                              FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled(),
                                                              flowProcessingTracker);
  }

  /**
   * Starts the server
   */
  public void start() {
    LOGGER.debug("Starting Server");
    // Guards against a null subscriber so that start and stop are no-ops rather than failures.
    if (this.subscriber != null) {
      this.subscriber.start();
    }
  }

  /**
   * Stops the server
   */
  public void stop() {
    LOGGER.debug("Stopping Server");
    if (this.subscriber != null) {
      this.subscriber.stop();
    }
  }

  /**
   * Gets the flow processing tracker for this server.
   * Returns null if backpressure is disabled (default behavior).
   *
   * @return the flow processing tracker, or null if tracking is disabled
   */
  public FlowProcessingTracker getFlowProcessingTracker() {
    // Returns null in every case where the constructor skipped tracking.
    return flowProcessingTracker;
  }
}
