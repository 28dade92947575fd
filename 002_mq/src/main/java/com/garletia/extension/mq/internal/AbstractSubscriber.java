/*
 * Provides the shared lifecycle and delivery logic for MQ subscribers. An atomic running flag is
 * set by start and cleared by stop, and start reaches the subclass fetch hook doSubmitWork only
 * through submitWork, which re-checks the flag. Subclasses pass each received batch to
 * processMessages, which hands messages to the listener one at a time while running and nacks
 * whatever is left once stopped. Failures go through handleError, which chooses between debug
 * logging, shutdown, the listener's error callback or an error log.
 */
package com.garletia.extension.mq.internal;

import com.google.common.collect.ImmutableList;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.api.source.MQSubscriber;
import com.garletia.extension.mq.internal.server.MessageListener;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.utils.ClientUtils;
import com.garletia.mq.restclient.utils.MessageUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSubscriber implements MQSubscriber {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSubscriber.class);

  private final MessageListener messageListener;

  protected final MQCircuitBreaker circuitBreaker;
  protected final Destination destination;
  protected final SubscriberAckMode acknowledgementMode;
  protected final long acknowledgementTimeout;

  /**
   * Shared with subclasses, which read it before fetching and inside their receive callbacks.
   */
  protected AtomicBoolean isRunning = new AtomicBoolean(false);

  public AbstractSubscriber(SubscriberAckMode acknowledgementMode,
                            long acknowledgementTimeout,
                            Destination destination,
                            MessageListener messageListener,
                            MQCircuitBreaker circuitBreaker) {
    this.acknowledgementMode = acknowledgementMode;
    this.acknowledgementTimeout = acknowledgementTimeout;
    this.destination = destination;
    this.messageListener = messageListener;
    this.circuitBreaker = circuitBreaker;
  }

  @Override
  public synchronized void start() {
    // compareAndSet makes a second start a no-op, so a running subscriber never submits a
    // duplicate first fetch.
    if (isRunning.compareAndSet(false, true)) {
      LOGGER.debug("Starting Subscriber on destination '{}'", destination.getName());
      submitWork();
    }
  }

  @Override
  public void stop() {
    // Only the flag is cleared here; work already in progress notices through the isRunning checks
    // in submitWork and processMessages.
    if (isRunning.compareAndSet(true, false)) {
      LOGGER.debug("Stopping Subscriber on destination '{}'", destination.getName());
    }
  }

  /**
   * Re-checked because a stop may land between scheduling and this call; skipping it is what ends
   * a self-rescheduling loop.
   */
  protected void submitWork() {
    if (isRunning.get()) {
      doSubmitWork();
    }
  }

  protected abstract void doSubmitWork();

  /**
   * The shutdown check comes first, so after stop even a ResourceNotFoundException is only logged
   * at debug level.
   */
  protected void handleError(Throwable e) {
    if (!isRunning.get()) {
      LOGGER.debug("An error occurred while subscriber was shutting down: " + e.getMessage(), e);
    } else if (e instanceof ResourceNotFoundException) {
      LOGGER.error("Destination '{}' not found. Shutting down subscriber...", destination.getName());
      stop();
    } else if (!ClientUtils.isTimeout(e)) {
      messageListener.onError(e);
    } else {
      LOGGER.error("Can not retrieve messages: {}.", MessageUtils.getCompleteMessage(e), e);
    }
  }

  protected void processMessages(List<AnypointMQMessage> messages) {
    LOGGER.debug("Received messages count: {}", messages.size());
    processMessages(messages.iterator());
  }

  protected void processMessages(Iterator<AnypointMQMessage> messages) {
    if (isRunning.get()) {
      // The flag is re-read before each message, so a stop mid-batch halts delivery after the
      // current message completes.
      while (messages.hasNext() && isRunning.get()) {
        processMessage(messages.next());
      }
    }
    // Covers both a stop during the loop and a stop before it started. Example: in a batch of 5, a
    // stop after the 2nd message leaves 3 in the iterator, and those 3 are nacked.
    if (!isRunning.get()) {
      LOGGER.debug("Subscriber stopped, returning all local messages to the queue");
      nackAll(messages);
    }
  }

  protected void processMessage(AnypointMQMessage message) {
    messageListener.onReceive(message);
  }

  /**
   * Copying drains the iterator, so only the undelivered remainder is nacked.
   */
  protected void nackAll(Iterator<AnypointMQMessage> messages) {
    nackAll(ImmutableList.copyOf(messages));
  }

  protected void nackAll(List<AnypointMQMessage> messages) {
    if (!messages.isEmpty()) {
      // partitioningBy always produces both the true and false keys, so the get calls below never
      // return null.
      Map<Boolean, List<AnypointMQMessage>> nackToFallbackDestination = messages
          .stream()
          .collect(Collectors.partitioningBy(AnypointMQMessage::getPublishedToFallback));

      List<Lock> messagesToNack =
          nackToFallbackDestination.get(false).stream().map(m -> new Lock(m.getMessageId(), m.getLockId()))
              .collect(Collectors.toList());

      List<Lock> messagesToNackFallback =
          nackToFallbackDestination.get(true).stream().map(m -> new Lock(m.getMessageId(), m.getLockId()))
              .collect(Collectors.toList());

      if (!messagesToNack.isEmpty()) {
        // The boolean passed to nack matches the partition key, so messages fetched from the
        // fallback destination are nacked with true and the rest with false.
        destination.nack(messagesToNack, false).fireAndForget();
      }

      if (!messagesToNackFallback.isEmpty()) {
        destination.nack(messagesToNackFallback, true).fireAndForget();
      }
    }
  }
}
