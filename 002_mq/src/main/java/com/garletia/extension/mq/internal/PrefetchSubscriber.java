/*
 * Receives messages one at a time in a loop that reschedules itself on a single dedicated thread.
 * Every receive callback, on success or error, calls submitWork again, which resubmits only while
 * the running flag is set. start also starts the prefetcher, and stop stops it and shuts the
 * executor down.
 */
package com.garletia.extension.mq.internal;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.internal.server.MessageListener;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.impl.ScheduledPrefetcher;
import com.garletia.mq.restclient.utils.ExecutorUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefetchSubscriber extends AbstractSubscriber {

  private static final Logger LOGGER = LoggerFactory.getLogger(PrefetchSubscriber.class);

  private final ScheduledPrefetcher prefetcher;

  private final ExecutorService executor;

  public PrefetchSubscriber(SubscriberAckMode acknowledgementMode,
                            long acknowledgementTimeout,
                            Destination destination,
                            MessageListener messageListener,
                            MQCircuitBreaker circuitBreaker,
                            ScheduledPrefetcher prefetcher) {
    super(acknowledgementMode, acknowledgementTimeout, destination, messageListener, circuitBreaker);
    this.prefetcher = prefetcher;
    // A single thread means queued submissions run one after another in order.
    this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
        .setNameFormat("prefetch-subscriber-%d")
        .build());
  }

  @Override
  public void start() {
    // super.start sets the running flag and submits the first fetch before the prefetcher starts.
    super.start();
    this.prefetcher.start();
  }

  @Override
  public void stop() {
    // Clearing the flag first means callbacks that arrive afterwards stop resubmitting.
    super.stop();
    this.prefetcher.stop();
    ExecutorUtils.stopExecutorService(executor);
  }

  @Override
  protected void doSubmitWork() {
    executor.submit(() -> {
      try {
        subscribeForMessages();
      } catch (Throwable t) {
        LOGGER.error("Can not subscribe for messages: " + t.getMessage(), t);
        throw t;
      }
    });
  }

  private void subscribeForMessages() {
    // Asks for one message with a polling timeout of 0 and a fixed 120000 ms acknowledgement
    // timeout instead of the configured one, primary destination only, without short polling.
    destination.
        receive(1, 0, 120000L, false, false, AbstractCourierRestClient.MAX_RETRIES)
        .subscribe(new CourierObserver<List<AnypointMQMessage>>() {

          @Override
          public void onSuccess(List<AnypointMQMessage> messages) {
            try {
              if (messages != null && !messages.isEmpty()) {
                processMessages(messages);
              }
            } finally {
              // In finally so the loop continues even if delivery throws; once stopped, submitWork
              // does nothing and the loop ends.
              submitWork();
            }
          }

          @Override
          public void onError(Throwable e) {
            try {
              // If handleError stops the subscriber, the following submitWork sees the cleared
              // flag and does not fetch again.
              handleError(e);
            } finally {
              submitWork();
            }
          }
        });
  }
}
