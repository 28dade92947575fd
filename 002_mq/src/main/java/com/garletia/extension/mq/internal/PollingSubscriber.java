package com.garletia.extension.mq.internal;

import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.internal.server.MessageListener;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageResult;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.utils.ExecutorUtils;
import com.garletia.mq.restclient.utils.FallbackUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.core.api.source.scheduler.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscriber based on polling technique
 *
 */
public class PollingSubscriber extends AbstractSubscriber {

  /**
   * Maximum poll timeout (ms).
   */
  public static final int MAX_POLLING_TIMEOUT = 20000;

  /**
   * Default multiplier of ack timeout to set the circuit lock timeout.
   */
  private static final int ACK_DEFAULT_MULTIPLIER = 4;

  private static final Logger LOGGER = LoggerFactory.getLogger(PollingSubscriber.class);

  private final int fetchSize;

  /**
   * Allows at most one receive outstanding per subscriber. It is claimed in shouldSkipMessageFetch
   * and cleared in the finally blocks of the receive callbacks.
   */
  private final AtomicBoolean isRequestInFlight = new AtomicBoolean(false);
  private final Scheduler schedulingStrategy;
  private final org.mule.runtime.api.scheduler.Scheduler executor;
  private final FlowProcessingTracker flowProcessingTracker;

  /**
   * These fields are not final, because the fallback constructors assign them after delegating.
   * With the other constructors they stay 0 and false, so the fallback branches in receiveMessages
   * are never taken.
   */
  private int primaryRegionStatusCheckIntervalMs;
  private int fallbackMessagesCheckIntervalMs;
  private boolean fallbackFeatureSystemPropertyEnabled;

  /**
   * Constructor for PollingSubscriber (without auto-scaling support).
   *
   * @param acknowledgementMode The acknowledgement mode
   * @param acknowledgementTimeout The timeout to acknowledge a message
   * @param fetchSize The max amount of messages to fetch
   * @param destination The destination being listened.
   * @param messageListener The listener to call when a message is received
   * @param circuitBreaker The network guard tracking disruption status of the access point
   * @param executor The executor where work will be run
   * @param schedulingStrategy The way that work will be submitted
   */
  @Deprecated
  public PollingSubscriber(SubscriberAckMode acknowledgementMode, long acknowledgementTimeout, int fetchSize,
                           Destination destination,
                           MessageListener messageListener, MQCircuitBreaker circuitBreaker,
                           org.mule.runtime.api.scheduler.Scheduler executor,
                           Scheduler schedulingStrategy) {
    // A null tracker turns off both the capacity check and the fetch-size bound.
    this(acknowledgementMode, acknowledgementTimeout, fetchSize, destination,
         messageListener, circuitBreaker, executor, schedulingStrategy, null);
  }

  /**
   * Constructor for PollingSubscriber with auto-scaling support.
   *
   * @param acknowledgementMode The acknowledgement mode
   * @param acknowledgementTimeout The timeout to acknowledge a message
   * @param fetchSize The max amount of messages to fetch
   * @param destination The destination being listened.
   * @param messageListener The listener to call when a message is received
   * @param circuitBreaker The network guard tracking disruption status of the access point
   * @param executor The executor where work will be run
   * @param schedulingStrategy The way that work will be submitted
   * @param flowProcessingTracker Tracker for flow processing utilization (used for auto-scaling)
   */
  public PollingSubscriber(SubscriberAckMode acknowledgementMode, long acknowledgementTimeout, int fetchSize,
                           Destination destination,
                           MessageListener messageListener, MQCircuitBreaker circuitBreaker,
                           org.mule.runtime.api.scheduler.Scheduler executor,
                           Scheduler schedulingStrategy,
                           FlowProcessingTracker flowProcessingTracker) {
    super(acknowledgementMode, acknowledgementTimeout, destination, messageListener, circuitBreaker);
    this.fetchSize = fetchSize;
    this.schedulingStrategy = schedulingStrategy;
    this.executor = executor;
    this.flowProcessingTracker = flowProcessingTracker;
  }

  /**
   * Constructor for PollingSubscriber with fallback support (without auto-scaling).
   *
   * @param acknowledgementMode The acknowledgement mode
   * @param acknowledgementTimeout The timeout to acknowledge a message
   * @param fetchSize The max amount of messages to fetch
   * @param destination The destination being listened.
   * @param messageListener The listener to call when a message is received
   * @param circuitBreaker The network guard tracking disruption status of the access point
   * @param executor The executor where work will be run
   * @param schedulingStrategy The way that work will be submitted
   * @param primaryRegionStatusCheckIntervalMs duration in ms to check the primary region status
   * @param fallbackMessagesCheckIntervalMs duration in ms to check the fallback queue for new
   *        messages
   * @param fallbackFeatureSystemPropertyEnabled set to true if the fallback feature system property
   *        in mule is enabled
   */
  @Deprecated
  public PollingSubscriber(SubscriberAckMode acknowledgementMode, long acknowledgementTimeout, int fetchSize,
                           Destination destination,
                           MessageListener messageListener, MQCircuitBreaker circuitBreaker,
                           org.mule.runtime.api.scheduler.Scheduler executor,
                           Scheduler schedulingStrategy,
                           int primaryRegionStatusCheckIntervalMs,
                           int fallbackMessagesCheckIntervalMs, boolean fallbackFeatureSystemPropertyEnabled) {
    this(acknowledgementMode, acknowledgementTimeout, fetchSize, destination,
         messageListener, circuitBreaker, executor, schedulingStrategy, null,
         primaryRegionStatusCheckIntervalMs, fallbackMessagesCheckIntervalMs,
         fallbackFeatureSystemPropertyEnabled);
  }

  /**
   * Constructor for PollingSubscriber with fallback support and auto-scaling.
   *
   * @param acknowledgementMode The acknowledgement mode
   * @param acknowledgementTimeout The timeout to acknowledge a message
   * @param fetchSize The max amount of messages to fetch
   * @param destination The destination being listened.
   * @param messageListener The listener to call when a message is received
   * @param circuitBreaker The network guard tracking disruption status of the access point
   * @param executor The executor where work will be run
   * @param schedulingStrategy The way that work will be submitted
   * @param flowProcessingTracker Tracker for flow processing utilization (used for auto-scaling)
   * @param primaryRegionStatusCheckIntervalMs duration in ms to check the primary region status
   * @param fallbackMessagesCheckIntervalMs duration in ms to check the fallback queue for new
   *        messages
   * @param fallbackFeatureSystemPropertyEnabled set to true if the fallback feature system property
   *        in mule is enabled
   */
  public PollingSubscriber(SubscriberAckMode acknowledgementMode, long acknowledgementTimeout, int fetchSize,
                           Destination destination,
                           MessageListener messageListener, MQCircuitBreaker circuitBreaker,
                           org.mule.runtime.api.scheduler.Scheduler executor,
                           Scheduler schedulingStrategy,
                           FlowProcessingTracker flowProcessingTracker,
                           int primaryRegionStatusCheckIntervalMs,
                           int fallbackMessagesCheckIntervalMs, boolean fallbackFeatureSystemPropertyEnabled) {
    this(acknowledgementMode, acknowledgementTimeout, fetchSize, destination,
         messageListener, circuitBreaker, executor, schedulingStrategy, flowProcessingTracker);
    this.primaryRegionStatusCheckIntervalMs = primaryRegionStatusCheckIntervalMs;
    this.fallbackMessagesCheckIntervalMs = fallbackMessagesCheckIntervalMs;
    this.fallbackFeatureSystemPropertyEnabled = fallbackFeatureSystemPropertyEnabled;
  }

  @Override
  protected void doSubmitWork() {
    // The scheduling strategy decides when the poll runs. The throwable is logged and then
    // rethrown, so the scheduler still sees the failure.
    schedulingStrategy.schedule(executor, () -> {
      try {
        subscribeForMessages();
      } catch (Throwable t) {
        LOGGER.error(String.format("Can not subscribe for messages on destination '%s': %s", destination.getName(),
                                   t.getMessage()),
                     t);
        throw t;
      }
    });
  }

  @Override
  public void stop() {
    // isRunning is cleared before the executor is stopped. Callbacks still arriving then nack
    // their messages instead of dispatching them.
    super.stop();
    if (executor != null) {
      LOGGER.debug("Stopping Executor");
      ExecutorUtils.stopExecutorService(executor);
    }
  }

  /**
   * Returns the flow processing tracker for auto-scaling (if configured).
   *
   * @return FlowProcessingTracker or null if auto-scaling is not enabled
   */
  public FlowProcessingTracker getFlowProcessingTracker() {
    return flowProcessingTracker;
  }

  private void subscribeForMessages() {
    // A true result here leaves isRequestInFlight unchanged, except when another request already
    // holds it.
    if (shouldSkipMessageFetch()) {
      return;
    }

    // OPEN was already rejected in shouldSkipMessageFetch, so any state other than CLOSED takes
    // the single-message test path.
    if (circuitBreaker.isClosed()) {
      doFetch(fetchSize);
    } else {
      // HALF_OPEN state: circuit test in progress, fetch just 1 message to test
      LOGGER.debug("Circuit HALF_OPEN, submitting request for circuit testing");
      doFetch(1);
    }
  }

  /**
   * Determines if message fetching should be skipped based on various conditions: - Subscriber is
   * stopped - Circuit is OPEN - Auto-scaling: flow is at capacity (if configured) - Request already
   * in flight
   *
   * @return true if fetching should be skipped, false otherwise
   */
  private boolean shouldSkipMessageFetch() {
    if (!isRunning.get()) {
      LOGGER.debug("Skipping message fetch on destination '{}', already requested to Stop", destination.getName());
      return true;
    }

    if (circuitBreaker.isOpen()) {
      LOGGER.debug("Circuit is OPEN, skipping message fetch");
      return true;
    }

    // Check if flow has capacity for more messages (auto-scaling)
    if (flowProcessingTracker != null && !flowProcessingTracker.canAcceptMessage()) {
      LOGGER.debug("Skipping message fetch on destination '{}', flow at max capacity (inflight: {}/{})",
                   destination.getName(),
                   flowProcessingTracker.getInflightCount(),
                   flowProcessingTracker.getMaxInflightMessages());
      return true;
    }

    // This must stay the last check. Claiming the flag before a later check returned true would
    // leave it set with no callback to clear it, and every later poll would be skipped.
    if (!isRequestInFlight.compareAndSet(false, true)) {
      LOGGER.debug("Skipping message fetch, already one request in flight for subscriber on '{}'",
                   destination.getName());
      return true;
    }

    return false;
  }

  /**
   * Fetch messages from the destination, keeping track of whether the fallback destination has to
   * be used.
   *
   * <p>
   * If a successful call to primary is required, the recursive call to receiveMessages keeps
   * isRequestInFlight set.
   *
   * @param fetchSize the number of messages from the destination to fetch.
   */
  private void doFetch(int fetchSize) {
    // Limit fetchSize to available capacity if auto-scaling is enabled
    fetchSize = boundFetchSizeToCapacity(fetchSize);

    LOGGER.debug("Do fetch of '{}' messages", fetchSize);
    // The fallback decision is made again on every fetch, using the configured check intervals.
    ReceiveMessageConfiguration receiveMessageConfiguration =
        FallbackUtils.determineReceiveMessageConfiguration(destination,
                                                           primaryRegionStatusCheckIntervalMs,
                                                           fallbackMessagesCheckIntervalMs,
                                                           fallbackFeatureSystemPropertyEnabled);
    receiveMessages(fetchSize, receiveMessageConfiguration.getUseFallbackDestination(),
                    receiveMessageConfiguration.getShortPolling(), receiveMessageConfiguration.getRetryCount());
  }

  /**
   * Bounds the fetch size to available capacity when auto-scaling is enabled. This is a soft bound -
   * we limit fetch size to remaining capacity but don't block indefinitely.
   *
   * @param requestedFetchSize the originally requested fetch size
   * @return the fetch size bounded by available capacity, or requestedFetchSize if auto-scaling not
   *         enabled
   */
  private int boundFetchSizeToCapacity(int requestedFetchSize) {
    if (flowProcessingTracker == null) {
      return requestedFetchSize;
    }

    // Example: with max 10 and 7 in flight, a request for 5 becomes 3. With 12 in flight the
    // capacity is -2, and the floor below raises the fetch to 1.
    int availableCapacity = flowProcessingTracker.getMaxInflightMessages()
        - flowProcessingTracker.getInflightCount();

    // Ensure at least 1 message can be fetched even if at capacity
    return Math.max(1, Math.min(requestedFetchSize, availableCapacity));
  }

  /**
   * Receive messages from the destination. In case of a failure, the decision to fall back will be
   * made.
   *
   * @param fetchSize the number of messages from the destination to fetch.
   * @param useFallbackDestination if true, configure the receive message to use the fallback
   *        destination.
   * @param retryCount the number of times the call to the destination is retried.
   */
  private void receiveMessages(int fetchSize, boolean useFallbackDestination, boolean shortPolling,
                               int retryCount) {
    destination.
        receive(fetchSize, MAX_POLLING_TIMEOUT, acknowledgementTimeout, useFallbackDestination, shortPolling, retryCount)
        .subscribe(new CourierObserver<List<AnypointMQMessage>>() {

          @Override
          public void onSuccess(List<AnypointMQMessage> messages) {
            boolean callingPrimary = false;
            try {
              // The fallback decision runs only when both the system property is enabled and the
              // destination has a fallback configured.
              if (fallbackFeatureSystemPropertyEnabled
                  && destination.getFallbackConfiguration().equals(Destination.FallbackConfiguration.CONFIGURED)) {
                ReceiveMessageResult receiveMessageResult =
                    FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destination, useFallbackDestination,
                                                                     primaryRegionStatusCheckIntervalMs);
                if (receiveMessageResult.getMakeCallToPrimary()) {
                  // Retries against the primary region with short polling off. The return skips
                  // dispatching the messages from this call.
                  receiveMessages(fetchSize, false, false, receiveMessageResult.getRetryCount());
                  callingPrimary = true;
                  return;
                }
              }
              if (messages != null && messages.size() > 0) {
                for (AnypointMQMessage message : messages) {
                  // Each message records the region it came from, so nackAll can return it to that
                  // region.
                  message.setPublishedToFallback(useFallbackDestination);
                }
                handleSuccess(messages);
              } else {
                LOGGER.debug("No messages received from destination '{}'",
                             destination.getName(useFallbackDestination));
                // An empty poll dispatches nothing, so the circuit lock is released here.
                circuitBreaker.releaseCircuitLock();
              }
            } finally {
              // Clearing the flag in finally means an exception thrown during dispatch cannot
              // block all later polls. A pending call to the primary clears it in its own callback.
              if (!callingPrimary) {
                isRequestInFlight.set(false);
              }

            }
          }

          public void onError(Throwable e) {
            boolean callingPrimary = false;
            try {
              if (fallbackFeatureSystemPropertyEnabled
                  && destination.getFallbackConfiguration().equals(Destination.FallbackConfiguration.CONFIGURED)) {
                ReceiveMessageResult receiveMessageResult =
                    FallbackUtils.determineReceiveNextStepsOnError(e, destination, useFallbackDestination,
                                                                   primaryRegionStatusCheckIntervalMs);
                if (receiveMessageResult.getMakeCallToPrimary()) {
                  receiveMessages(fetchSize, false, false, receiveMessageResult.getRetryCount());
                  callingPrimary = true;
                  return;
                }
              }
              handleError(e);
              // A failed test fetch releases the lock so a later poll can try the circuit again.
              if (circuitBreaker.isHalfOpen()) {
                LOGGER.debug("An error occurred while obtaining a message to test the circuit, releasing the lock");
                circuitBreaker.releaseCircuitLock();
              }
            } finally {
              if (!callingPrimary) {
                isRequestInFlight.set(false);
              }
            }
          }
        });
  }

  private void handleSuccess(List<AnypointMQMessage> messages) {
    // The state is read again here, since it may have changed while the receive was pending.
    switch (circuitBreaker.getState()) {
      case OPEN:
        LOGGER.debug("Circuit is OPEN, returning all the messages to the Queue");
        // The circuit opened while the fetch was pending, so the batch is handed back rather than
        // processed.
        nackAll(messages);
        circuitBreaker.releaseCircuitLock();
        break;
      case CLOSED:
        processMessages(messages);
        break;
      case HALF_OPEN:
        tryCircuitTest(messages);
        break;
      default:
        LOGGER.error("Invalid circuit breaker value: {}", circuitBreaker.getState());
        break;
    }
  }

  private void tryCircuitTest(List<AnypointMQMessage> messages) {
    // Only the holder of the circuit lock runs the test.
    if (circuitBreaker.acquireCircuitLock() && !messages.isEmpty()) {
      LOGGER.debug("Circuit HALF_OPEN, dispatching single message for testing");
      Iterator<AnypointMQMessage> messageIterator = messages.iterator();
      // Only the first message is dispatched, as the test. The rest wait for the outcome.
      processMessage(messageIterator.next());
      // Blocks this thread until the lock is released or the TTL below elapses.
      waitCircuitTest();
      if (circuitBreaker.isClosed()) {
        processMessages(messageIterator);
        LOGGER.debug("Circuit recovered, submitting next poll");
        // Polls again straight away on the executor, without going through the scheduling
        // strategy.
        executor.submit(this::subscribeForMessages);
      } else {
        LOGGER.debug("Circuit testing failed, returning remaining messages to the Queue "
            + "and waiting for next poll");
        nackAll(messageIterator);
      }

    } else {
      LOGGER.debug("Test in progress, returning the messages to the Queue");
      nackAll(messages);
    }
  }

  private void waitCircuitTest() {
    try {
      LOGGER.debug("Circuit testing in progress, waiting for circuit test to complete");
      // Example: an ack timeout of 0 gives 4 * 120000 = 480000 ms, and an ack timeout of 30000
      // gives 120000 ms.
      int circuitTtl =
          acknowledgementTimeout == 0 ? ACK_DEFAULT_MULTIPLIER * 120000
              : (int) acknowledgementTimeout * ACK_DEFAULT_MULTIPLIER;

      circuitBreaker.awaitCircuitLock(circuitTtl);
    } catch (InterruptedException e) {
      // Interruption ends the wait early, and the thread keeps its interrupt status. The outcome is
      // then taken from the circuit state, which is read right after.
      if (isRunning.get()) {
        LOGGER.debug("Thread interrupted while waiting for the circuit test lock");
      }
      Thread.currentThread().interrupt();
    }
  }

}
