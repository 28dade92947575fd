// Stand-in for the MQ client library: a circuit breaker over a subscriber's fetching. Its lock lets one circuit test run at a time;
// the outcome of the test (onSuccess or onFailure) releases it.
package com.garletia.mq.restclient.circuit;

public interface MQCircuitBreaker {

  enum State {
    OPEN, CLOSED, HALF_OPEN
  }

  State getState();

  default boolean isOpen() {
    return getState() == State.OPEN;
  }

  default boolean isClosed() {
    return getState() == State.CLOSED;
  }

  default boolean isHalfOpen() {
    return getState() == State.HALF_OPEN;
  }

  void onSuccess();

  /**
   * @param errorType the failure, as NAMESPACE:IDENTIFIER.
   */
  void onFailure(String errorType);

  /**
   * @return whether the caller got the lock, which no one else holds then.
   */
  boolean acquireCircuitLock();

  void releaseCircuitLock();

  /**
   * Waits until the lock is free, at most ttlMillis.
   */
  void awaitCircuitLock(long ttlMillis) throws InterruptedException;
}
