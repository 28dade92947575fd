// Stand-in for the MQ client library: fetches messages in the background into a local buffer of at most
// maxLocalMessages, from start() to stop(): nothing while its circuit is open (what it holds or receives then goes back
// to the queue), one message while it is half-open, after which it waits for the outcome of that circuit test. A fetch
// that cannot reach the broker fails the next take.
package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageResult;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.utils.FallbackUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledPrefetcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledPrefetcher.class);
  private static final long IDLE_MILLIS = 100;
  private static final long ERROR_BACKOFF_MILLIS = 1000;

  private final Destination destination;
  private final int maxLocalMessages;
  private final long ackTimeout;
  private final int keepAliveFrequency;
  private final DefaultMessagePreserver preserver;
  private final MQCircuitBreaker circuitBreaker;
  private final int circuitTtl;
  private final int primaryRegionStatusCheckIntervalMs;
  private final int fallbackMessagesCheckIntervalMs;
  private final boolean fallbackFeatureEnabled;
  private final BlockingQueue<AnypointMQMessage> buffer = new LinkedBlockingQueue<>();

  private volatile boolean running;
  private final AtomicReference<MQClientConnectionException> connectionFailure = new AtomicReference<>();
  private Thread fetcher;

  /**
   * @param keepAliveFrequency milliseconds a receive waits for messages on the broker.
   * @param circuitTtl milliseconds to wait at most for the outcome of a circuit test.
   */
  public ScheduledPrefetcher(Destination destination, int maxLocalMessages, long ackTimeout, int keepAliveFrequency,
                             DefaultMessagePreserver preserver, MQCircuitBreaker circuitBreaker, int circuitTtl,
                             int primaryRegionStatusCheckIntervalMs, int fallbackMessagesCheckIntervalMs,
                             boolean fallbackFeatureEnabled) {
    this.destination = destination;
    this.maxLocalMessages = maxLocalMessages;
    this.ackTimeout = ackTimeout;
    this.keepAliveFrequency = keepAliveFrequency;
    this.preserver = preserver;
    this.circuitBreaker = circuitBreaker;
    this.circuitTtl = circuitTtl;
    this.primaryRegionStatusCheckIntervalMs = primaryRegionStatusCheckIntervalMs;
    this.fallbackMessagesCheckIntervalMs = fallbackMessagesCheckIntervalMs;
    this.fallbackFeatureEnabled = fallbackFeatureEnabled;
  }

  public synchronized void start() {
    if (!running) {
      running = true;
      fetcher = new Thread(this::fetchLoop, "prefetcher-" + destination.getName());
      fetcher.setDaemon(true);
      fetcher.start();
    }
  }

  /**
   * Stops fetching and returns what the buffer still holds to the queue.
   */
  public synchronized void stop() {
    running = false;
    if (fetcher != null) {
      fetcher.interrupt();
    }
    returnBuffered();
  }

  /**
   * Takes up to max buffered messages whose lock still holds, waiting up to waitMillis for the first; none while
   * the circuit is open.
   *
   * @throws MQClientConnectionException once, when the last fetch could not reach the broker.
   */
  public List<AnypointMQMessage> take(int max, long waitMillis) throws InterruptedException {
    MQClientConnectionException failure = connectionFailure.getAndSet(null);
    if (failure != null) {
      throw failure;
    }
    List<AnypointMQMessage> taken = new ArrayList<>();
    if (circuitBreaker.isOpen()) {
      Thread.sleep(waitMillis);
      return taken;
    }
    AnypointMQMessage first = buffer.poll(waitMillis, TimeUnit.MILLISECONDS);
    if (first != null) {
      taken.add(first);
      buffer.drainTo(taken, max - 1);
    }
    return taken.stream().filter(preserver::isAlive).collect(Collectors.toList());
  }

  private void fetchLoop() {
    while (running) {
      try {
        if (circuitBreaker.isOpen()) {
          returnBuffered();
          Thread.sleep(IDLE_MILLIS);
        } else if (buffer.size() >= maxLocalMessages) {
          Thread.sleep(IDLE_MILLIS);
        } else if (circuitBreaker.isHalfOpen()) {
          if (circuitBreaker.acquireCircuitLock()) {
            if (fetch(1) > 0) {
              LOGGER.debug("Circuit HALF_OPEN, waiting for the test message on '{}'", destination.getName());
              circuitBreaker.awaitCircuitLock(circuitTtl);
            } else {
              circuitBreaker.releaseCircuitLock();
            }
          } else {
            Thread.sleep(IDLE_MILLIS);
          }
        } else if (fetch(maxLocalMessages - buffer.size()) < 0) {
          Thread.sleep(ERROR_BACKOFF_MILLIS);
        }
      } catch (InterruptedException e) {
        return;
      } catch (RuntimeException e) {
        LOGGER.error("Prefetching from '{}' failed: {}", destination.getName(), e.getMessage());
        sleep(ERROR_BACKOFF_MILLIS);
      }
    }
  }

  /**
   * Receives up to max messages into the buffer and waits for the outcome.
   *
   * @return how many came, -1 when the receive failed.
   */
  private int fetch(int max) throws InterruptedException {
    ReceiveMessageConfiguration configuration = FallbackUtils.determineReceiveMessageConfiguration(destination,
        primaryRegionStatusCheckIntervalMs, fallbackMessagesCheckIntervalMs, fallbackFeatureEnabled);
    int[] received = new int[1];
    CountDownLatch done = new CountDownLatch(1);
    receive(max, configuration.getUseFallbackDestination(), configuration.getShortPolling(), configuration.getRetryCount(),
            received, done);
    done.await();
    return received[0];
  }

  private void receive(int max, boolean useFallback, boolean shortPolling, int retries, int[] received, CountDownLatch done) {
    boolean fallbackConfigured = fallbackFeatureEnabled
        && destination.getFallbackConfiguration() == Destination.FallbackConfiguration.CONFIGURED;
    destination.receive(max, keepAliveFrequency, ackTimeout, useFallback, shortPolling, retries)
        .subscribe(new CourierObserver<List<AnypointMQMessage>>() {

          @Override
          public void onSuccess(List<AnypointMQMessage> messages) {
            connectionFailure.set(null);
            if (fallbackConfigured) {
              ReceiveMessageResult next = FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destination, useFallback,
                                                                                             primaryRegionStatusCheckIntervalMs);
              if (next.getMakeCallToPrimary()) {
                receive(max, false, false, next.getRetryCount(), received, done);
                return;
              }
            }
            for (AnypointMQMessage message : messages) {
              message.setPublishedToFallback(useFallback);
              preserver.preserve(message, ackTimeout);
            }
            if (running && !circuitBreaker.isOpen()) {
              buffer.addAll(messages);
            } else {
              nack(messages);
            }
            received[0] = messages.size();
            done.countDown();
          }

          @Override
          public void onError(Throwable error) {
            if (fallbackConfigured) {
              ReceiveMessageResult next = FallbackUtils.determineReceiveNextStepsOnError(error, destination, useFallback,
                                                                                           primaryRegionStatusCheckIntervalMs);
              if (next.getMakeCallToPrimary()) {
                receive(max, false, false, next.getRetryCount(), received, done);
                return;
              }
            }
            if (running) {
              LOGGER.error("Prefetching from '{}' failed: {}", destination.getName(useFallback), error.getMessage());
              if (error instanceof MQClientConnectionException) {
                connectionFailure.set((MQClientConnectionException) error);
              }
            }
            received[0] = -1;
            done.countDown();
          }
        });
  }

  private void returnBuffered() {
    List<AnypointMQMessage> held = new ArrayList<>();
    buffer.drainTo(held);
    nack(held);
  }

  private void nack(List<AnypointMQMessage> messages) {
    for (boolean fallback : new boolean[] {false, true}) {
      List<Lock> locks = messages.stream().filter(message -> message.getPublishedToFallback() == fallback)
          .map(Lock::new).collect(Collectors.toList());
      if (!locks.isEmpty()) {
        destination.nack(locks, fallback).fireAndForget();
      }
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
