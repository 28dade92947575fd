// Stand-in for the MQ client library: a destination whose receives are served from a prefetcher's buffer; acks, nacks and names go to
// the destination itself.
package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.internal.CourierObservable;
import com.garletia.mq.restclient.internal.Destination;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class PrefetchedDestination implements Destination {

  /**
   * How long a receive waits for a buffered message, so that a receive loop does not spin on an empty buffer.
   */
  private static final long WAIT_MILLIS = 1000;

  private final Destination destination;
  private final ScheduledPrefetcher prefetcher;

  public PrefetchedDestination(Destination destination, ScheduledPrefetcher prefetcher) {
    this.destination = destination;
    this.prefetcher = prefetcher;
  }

  @Override
  public String getName() {
    return destination.getName();
  }

  @Override
  public FallbackConfiguration getFallbackConfiguration() {
    return destination.getFallbackConfiguration();
  }

  @Override
  public CourierObservable<MessageIdResult> send(AnypointMQMessage message, boolean useFallback, int retries) {
    return destination.send(message, useFallback, retries);
  }

  /**
   * Serves from the buffer in the subscriber's own thread; fails when the prefetcher could not reach the broker.
   */
  @Override
  public CourierObservable<List<AnypointMQMessage>> receive(int max, long pollingMillis, long ackTimeoutMillis,
                                                            boolean useFallback, boolean shortPolling, int retries) {
    return new CourierObservable<>(() -> {
      try {
        return CompletableFuture.completedFuture(prefetcher.take(max, WAIT_MILLIS));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return CompletableFuture.failedFuture(e);
      } catch (MQClientConnectionException e) {
        return CompletableFuture.failedFuture(e);
      }
    }, Runnable::run);
  }

  @Override
  public CourierObservable<MessageIdResult> ack(Lock lock, boolean useFallback) {
    return destination.ack(lock, useFallback);
  }

  @Override
  public CourierObservable<MessageIdResult> nack(Lock lock, boolean useFallback) {
    return destination.nack(lock, useFallback);
  }

  @Override
  public CourierObservable<List<MessageIdResult>> nack(List<Lock> locks, boolean useFallback) {
    return destination.nack(locks, useFallback);
  }
}
