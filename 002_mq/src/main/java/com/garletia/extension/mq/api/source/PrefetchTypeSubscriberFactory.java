/*
 * Builds a subscriber that reads messages from a local buffer that a scheduled prefetcher fills
 * ahead of time. createSubscriber creates one ScheduledPrefetcher for the raw destination and
 * wraps both in a PrefetchedDestination. That wrapped destination is given to the listener and to
 * the PrefetchSubscriber, so both work on the same view backed by the prefetcher. The same
 * prefetcher instance is also passed to the subscriber directly.
 */
package com.garletia.extension.mq.api.source;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.internal.FlowProcessingTracker;
import com.garletia.extension.mq.internal.PrefetchSubscriber;
import com.garletia.extension.mq.internal.server.ExtensionMessageListener;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.impl.DefaultMessagePreserver;
import com.garletia.mq.restclient.internal.impl.PrefetchedDestination;
import com.garletia.mq.restclient.internal.impl.ScheduledPrefetcher;
import com.garletia.mq.restclient.internal.impl.TimeSupplier;

import java.io.InputStream;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("prefetch")
@DisplayName("Prefetch")
public class PrefetchTypeSubscriberFactory implements SubscriberFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(PrefetchTypeSubscriberFactory.class);
  /**
   * Passed to the prefetcher as its keep-alive frequency.
   */
  private static final int KEEP_ALIVE_FREQUENCY = 5000;
  /**
   * Multiplied by the ack timeout to get the circuit TTL when an ack timeout is set.
   */
  private static final int ACK_DEFAULT_MULTIPLIER = 4;

  /**
   * Caps how many prefetched messages are kept locally; the default is 30, and this factory
   * applies no range check to the value.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "30")
  @Summary("The maximum number of messages to be pre-fetched from the service and kept locally before dispatching to the flow")
  @DisplayName("Max Local Messages")
  private int maxLocalMessages;

  public PrefetchTypeSubscriberFactory() {
  }

  public int getMaxLocalMessages() {
    return maxLocalMessages;
  }

  public void setmaxLocalMessages(int maxLocalMessages) {
    this.maxLocalMessages = maxLocalMessages;
  }

  @Override
  public MQSubscriber createSubscriber(String subscriberName, Destination rawDestination, SubscriberAckMode ackMode,
                                       long ackTimeout, MQCircuitBreaker circuitBreaker,
                                       SchedulerService schedulerService,
                                       SourceCallback<InputStream, AnypointMQMessageAttributes> callback,
                                       int primaryRegionStatusCheckIntervalMs, int fallbackMessagesCheckIntervalMs,
                                       boolean fallbackFeatureSystemPropertyEnabled,
                                       FlowProcessingTracker flowProcessingTracker) {
    LOGGER.debug("Enabling prefetch for: " + subscriberName);

    // An ackTimeout of 0 gives a TTL of 480000. Otherwise ackTimeout is cast to int and then
    // multiplied, so 120000 gives 480000. Because the cast comes first, a value above
    // Integer.MAX_VALUE wraps before the multiplication.
    int circuitTtl = ackTimeout == 0 ? 480000 : (int) ackTimeout * ACK_DEFAULT_MULTIPLIER;
    // The preserver is built on the raw destination, not the prefetched one, and gets its own
    // TimeSupplier; the region-check and fallback settings are passed through unchanged.
    ScheduledPrefetcher prefetcher =
        new ScheduledPrefetcher(rawDestination, maxLocalMessages, ackTimeout, KEEP_ALIVE_FREQUENCY,
                                new DefaultMessagePreserver(rawDestination, new TimeSupplier()), circuitBreaker,
                                circuitTtl, primaryRegionStatusCheckIntervalMs, fallbackMessagesCheckIntervalMs,
                                fallbackFeatureSystemPropertyEnabled);
    // Creating this wrapper does not start the prefetcher; the prefetcher is handed on to the
    // subscriber.
    PrefetchedDestination prefetchedDestination = new PrefetchedDestination(rawDestination, prefetcher);
    return new PrefetchSubscriber(ackMode, ackTimeout, prefetchedDestination,
                                  new ExtensionMessageListener(ackMode, prefetchedDestination, callback, flowProcessingTracker),
                                  circuitBreaker,
                                  prefetcher);
  }
}
