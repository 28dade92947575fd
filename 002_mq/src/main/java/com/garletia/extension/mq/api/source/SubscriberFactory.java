/*
 * Common contract for the polling and prefetch strategies. Given a subscriber name, a destination,
 * an ack mode and timeout, a circuit breaker, a scheduler service, the flow callback, the
 * region-check and fallback settings, and a flow processing tracker, an implementation returns an
 * MQSubscriber.
 */
package com.garletia.extension.mq.api.source;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.internal.FlowProcessingTracker;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.internal.Destination;

import java.io.InputStream;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

public interface SubscriberFactory {

  /**
   * The callback receives each message body as an InputStream, with AnypointMQMessageAttributes as
   * its attributes.
   */
  MQSubscriber createSubscriber(String subscriberName, Destination destination, SubscriberAckMode ackMode,
                                long ackTimeout, MQCircuitBreaker circuitBreaker, SchedulerService schedulerService,
                                SourceCallback<InputStream, AnypointMQMessageAttributes> callback,
                                int primaryRegionStatusCheckIntervalMs, int fallbackMessagesCheckIntervalMs,
                                boolean fallbackFeatureSystemPropertyEnabled, FlowProcessingTracker flowProcessingTracker);
}
