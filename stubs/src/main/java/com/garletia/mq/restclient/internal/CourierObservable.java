// Stand-in for the MQ client library: a request that is sent when it is subscribed to; the observer is called on the client's
// executor.
package com.garletia.mq.restclient.internal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CourierObservable<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(CourierObservable.class);

  private final Supplier<CompletableFuture<T>> request;
  private final Executor executor;

  public CourierObservable(Supplier<CompletableFuture<T>> request, Executor executor) {
    this.request = request;
    this.executor = executor;
  }

  public void subscribe(CourierObserver<T> observer) {
    request.get().whenCompleteAsync((value, error) -> {
      try {
        if (error == null) {
          observer.onSuccess(value);
        } else {
          observer.onError(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
        }
      } catch (RuntimeException e) {
        LOGGER.debug("Observer failed: {}", e.toString());
      }
    }, executor);
  }

  /**
   * Sends the request and ignores its outcome.
   */
  public void fireAndForget() {
    request.get();
  }
}
