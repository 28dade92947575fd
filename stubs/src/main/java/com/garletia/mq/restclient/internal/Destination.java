// Stand-in for the MQ client library: a queue or exchange of the broker, and its fallback twin <name>_fb.
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;

import java.util.List;

public interface Destination {

  enum FallbackConfiguration {
    CONFIGURED, NOT_CONFIGURED
  }

  String FALLBACK_SUFFIX = "_fb";

  String getName();

  /**
   * The name of the fallback destination, or of this one.
   */
  default String getName(boolean useFallback) {
    return useFallback ? getName() + FALLBACK_SUFFIX : getName();
  }

  FallbackConfiguration getFallbackConfiguration();

  CourierObservable<MessageIdResult> send(AnypointMQMessage message, boolean useFallback, int retries);

  /**
   * Up to max messages, locked for ackTimeoutMillis (0: the broker's default); waits up to pollingMillis for the
   * first one unless shortPolling.
   */
  CourierObservable<List<AnypointMQMessage>> receive(int max, long pollingMillis, long ackTimeoutMillis, boolean useFallback,
                                                     boolean shortPolling, int retries);

  CourierObservable<MessageIdResult> ack(Lock lock, boolean useFallback);

  CourierObservable<MessageIdResult> nack(Lock lock, boolean useFallback);

  CourierObservable<List<MessageIdResult>> nack(List<Lock> locks, boolean useFallback);
}
