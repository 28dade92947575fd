// Stand-in for the MQ client library: the cross-region failover decisions. For each destination it keeps whether its
// primary region is failing and since when, and when its fallback queue was last drained.
package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AckNackFallbackConfiguration;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.PublishMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.PublishMessageErrorResult;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageResult;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.exception.RestException;
import com.garletia.mq.restclient.internal.Destination;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(FallbackUtils.class);
  private static final int MAX_RETRIES = AbstractCourierRestClient.MAX_RETRIES;

  private static final Map<String, State> STATES = new ConcurrentHashMap<>();

  private static class State {

    /**
     * When the primary region last failed; 0 while it works.
     */
    volatile long primaryFailedAt;
    volatile long fallbackDrainedAt = System.currentTimeMillis();
  }

  private static State state(Destination destination) {
    return STATES.computeIfAbsent(destination.getName(), name -> new State());
  }

  private static boolean uses(Destination destination, boolean featureEnabled) {
    return featureEnabled && destination.getFallbackConfiguration() == Destination.FallbackConfiguration.CONFIGURED;
  }

  /**
   * Whether the primary region is failing and its check interval has not passed since.
   */
  private static boolean primaryDown(Destination destination, int primaryRegionStatusCheckIntervalMs) {
    long failedAt = state(destination).primaryFailedAt;
    return failedAt != 0 && System.currentTimeMillis() - failedAt < primaryRegionStatusCheckIntervalMs;
  }

  /**
   * A server error or no response at all: the region is failing, not the request.
   */
  private static boolean regionFailure(Throwable error) {
    return error instanceof MQClientConnectionException || (error instanceof RestException
        && ((RestException) error).getResponse().map(response -> response.getStatusCode() >= 500).orElse(false));
  }

  /**
   * An ack or nack goes where the message came from: a _fb name is the fallback of its primary destination.
   */
  public static AckNackFallbackConfiguration getAckNackFallbackConfiguration(String destination) {
    return destination.endsWith(Destination.FALLBACK_SUFFIX)
        ? new AckNackFallbackConfiguration(true, destination.substring(0, destination.length() - Destination.FALLBACK_SUFFIX.length()))
        : new AckNackFallbackConfiguration(false, destination);
  }

  public static PublishMessageConfiguration determinePublishMessageConfiguration(Destination destination,
                                                                                 int primaryRegionStatusCheckIntervalMs,
                                                                                 boolean featureEnabled) {
    boolean useFallback = uses(destination, featureEnabled) && primaryDown(destination, primaryRegionStatusCheckIntervalMs);
    return new PublishMessageConfiguration(useFallback, MAX_RETRIES);
  }

  public static PublishMessageErrorResult determinePublishNextStepsOnError(String msg, Throwable error, Destination destination,
                                                                           boolean usedFallback) {
    if (!usedFallback && regionFailure(error)) {
      state(destination).primaryFailedAt = System.currentTimeMillis();
      LOGGER.warn("Primary region of '{}' failed, publishing to '{}'", destination.getName(), destination.getName(true));
      return new PublishMessageErrorResult(msg, true);
    }
    return new PublishMessageErrorResult(usedFallback ? msg + " (fallback destination)" : msg, false);
  }

  public static void updateFallbackStateOnPublishSuccess(Destination destination, boolean usedFallback) {
    if (!usedFallback) {
      state(destination).primaryFailedAt = 0;
    }
  }

  /**
   * While the primary region fails, receives go to the fallback; else, once a fallback-messages check interval has
   * passed, one receive drains the fallback queue.
   */
  public static ReceiveMessageConfiguration determineReceiveMessageConfiguration(Destination destination,
                                                                                 int primaryRegionStatusCheckIntervalMs,
                                                                                 int fallbackMessagesCheckIntervalMs,
                                                                                 boolean featureEnabled) {
    if (!uses(destination, featureEnabled)) {
      return new ReceiveMessageConfiguration(false, false, MAX_RETRIES);
    }
    State state = state(destination);
    if (primaryDown(destination, primaryRegionStatusCheckIntervalMs)) {
      return new ReceiveMessageConfiguration(true, false, MAX_RETRIES);
    }
    if (System.currentTimeMillis() - state.fallbackDrainedAt >= fallbackMessagesCheckIntervalMs) {
      state.fallbackDrainedAt = System.currentTimeMillis();
      return new ReceiveMessageConfiguration(true, true, MAX_RETRIES);
    }
    return new ReceiveMessageConfiguration(false, false, MAX_RETRIES);
  }

  /**
   * An empty drain of the fallback queue, with the primary region up, goes on to the primary.
   */
  public static ReceiveMessageResult determineReceiveNextStepsOnSuccess(List<AnypointMQMessage> messages,
                                                                        Destination destination, boolean usedFallback,
                                                                        int primaryRegionStatusCheckIntervalMs) {
    if (!usedFallback) {
      state(destination).primaryFailedAt = 0;
      return new ReceiveMessageResult(false, MAX_RETRIES);
    }
    boolean empty = messages == null || messages.isEmpty();
    return new ReceiveMessageResult(empty && !primaryDown(destination, primaryRegionStatusCheckIntervalMs), MAX_RETRIES);
  }

  /**
   * A failing primary region is marked down, so the next receives use the fallback; a failing fallback drain goes
   * on to the primary.
   */
  public static ReceiveMessageResult determineReceiveNextStepsOnError(Throwable error, Destination destination,
                                                                      boolean usedFallback,
                                                                      int primaryRegionStatusCheckIntervalMs) {
    if (!usedFallback) {
      if (regionFailure(error)) {
        state(destination).primaryFailedAt = System.currentTimeMillis();
        LOGGER.warn("Primary region of '{}' failed, receiving from '{}'", destination.getName(), destination.getName(true));
      }
      return new ReceiveMessageResult(false, MAX_RETRIES);
    }
    return new ReceiveMessageResult(!primaryDown(destination, primaryRegionStatusCheckIntervalMs), MAX_RETRIES);
  }
}
