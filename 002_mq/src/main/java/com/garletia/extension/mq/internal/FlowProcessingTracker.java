package com.garletia.extension.mq.internal;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the number of in-flight messages for a flow to enable auto-scaling based on flow
 * utilization.
 *
 * <p>
 * This class uses a simple AtomicInteger-based approach instead of a blocking semaphore.
 *
 * <p>
 * Fetches are <em>soft-bounded</em> by the inflight count: {@link #canAcceptMessage()} lets a fetch
 * start while the flow is still below {@code maxInflightMessages}, and messages are released only as
 * each completes. A single fetch landing near capacity can therefore make the inflight count
 * momentarily exceed the cap, bounded by the fetch batch size.
 */
public class FlowProcessingTracker {

  private static final Logger LOGGER = LoggerFactory.getLogger(FlowProcessingTracker.class);

  private final AtomicInteger inflightMessageCount = new AtomicInteger(0);
  private final int maxInflightMessages;
  private final String destinationName;

  /**
   * Creates a new FlowProcessingTracker with the specified maximum concurrent processing limit.
   *
   * @param maxInflightMessages maximum number of messages that can be processed concurrently
   * @param destinationName name of the destination for logging purposes
   */
  public FlowProcessingTracker(int maxInflightMessages, String destinationName) {
    // Zero or a negative cap would make canAcceptMessage always false, so a polling subscriber
    // using this tracker would never fetch.
    if (maxInflightMessages <= 0) {
      throw new IllegalArgumentException("maxInflightMessages must be positive, but was: " + maxInflightMessages);
    }
    this.maxInflightMessages = maxInflightMessages;
    this.destinationName = destinationName;
    LOGGER.debug("FlowProcessingTracker created for destination '{}' with maxInflightMessages={}",
                 destinationName, maxInflightMessages);
  }

  /**
   * Records that a message has been dispatched for processing. Increments the inflight counter.
   *
   * <p>
   * The counter is decremented when the message processing completes (via
   * {@link #onMessageCompleted()}).
   *
   * <p>
   * Note: This method does NOT block/throttle. The inflight cap is a soft bound, so the count may
   * exceed {@code maxInflightMessages}.
   */
  public void onMessageDispatched() {
    // The increment is unconditional. Capacity is read before a fetch and counted only after the
    // batch lands, so the count can pass the cap.
    int count = inflightMessageCount.incrementAndGet();

    LOGGER.debug("Message dispatched on destination '{}'. Inflight count: {}/{}",
                 destinationName, count, maxInflightMessages);

    // Overshoot is logged at debug level only. canAcceptMessage then returns false until
    // completions bring the count below the cap.
    if (count > maxInflightMessages) {
      LOGGER.debug("Inflight count {} exceeds max {} on destination '{}'. "
          + "A fetched batch briefly overshot capacity; fetches are throttled until it drains.",
                   count, maxInflightMessages, destinationName);
    }
  }

  /**
   * Records that a message has completed processing. Decrements the inflight counter.
   */
  public void onMessageCompleted() {
    // There is no floor. Each dispatch must be paired with exactly one completion, otherwise a
    // negative count makes canAcceptMessage true and widens the capacity used to size fetches.
    inflightMessageCount.decrementAndGet();
  }

  /**
   * Checks if the flow can accept more messages for processing.
   *
   * <p>
   * This method can be used by subscribers to decide whether to fetch additional messages from the
   * queue. It does NOT acquire resources.
   *
   * @return true if current inflight count is below the maximum, false otherwise
   */
  public boolean canAcceptMessage() {
    // A single read with no reservation, so two callers can both see room for the same slot.
    int current = inflightMessageCount.get();
    // This is a strict comparison. With max 5, a count of 4 allows a fetch and a count of 5 stops
    // fetching.
    boolean canAccept = current < maxInflightMessages;

    if (!canAccept) {
      LOGGER.debug("Cannot accept more messages on destination '{}'. Inflight count: {}/{}",
                   destinationName, current, maxInflightMessages);
    }

    return canAccept;
  }

  /**
   * Returns the current number of in-flight messages.
   *
   * @return current inflight count
   */
  public int getInflightCount() {
    return inflightMessageCount.get();
  }

  /**
   * Returns the maximum number of concurrent messages that can be processed.
   *
   * @return maximum inflight messages configured for this flow
   */
  public int getMaxInflightMessages() {
    return maxInflightMessages;
  }
}
