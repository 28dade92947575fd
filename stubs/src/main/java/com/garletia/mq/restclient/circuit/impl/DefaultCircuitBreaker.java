// Stand-in for the MQ client library: a circuit that opens after errorsThreshold counted failures, turns half-open once the trip
// timeout has passed, closes on a success and opens again on a failure while half-open.
package com.garletia.mq.restclient.circuit.impl;

import com.garletia.mq.restclient.circuit.MQCircuitBreaker;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class DefaultCircuitBreaker implements MQCircuitBreaker {

  private final String name;
  private final String onErrorTypes;
  private final Set<String> countedErrorTypes;
  private final int errorsThreshold;
  private final long tripTimeout;
  private final TimeUnit unit;

  private State state = State.CLOSED;
  private int failures;
  private long openedAt;
  private boolean locked;

  /**
   * @param onErrorTypes comma list of the NAMESPACE:IDENTIFIER failures that count; all count when it is null, empty
   *        or holds ANY.
   */
  public DefaultCircuitBreaker(String name, String onErrorTypes, int errorsThreshold, long tripTimeout, TimeUnit unit) {
    this.name = name;
    this.onErrorTypes = onErrorTypes;
    this.countedErrorTypes = onErrorTypes == null ? Set.of()
        : Arrays.stream(onErrorTypes.split(",")).map(String::trim).filter(type -> !type.isEmpty())
            .map(String::toUpperCase).collect(Collectors.toSet());
    this.errorsThreshold = errorsThreshold;
    this.tripTimeout = tripTimeout;
    this.unit = unit;
  }

  @Override
  public synchronized State getState() {
    if (state == State.OPEN && System.currentTimeMillis() - openedAt >= unit.toMillis(tripTimeout)) {
      state = State.HALF_OPEN;
    }
    return state;
  }

  @Override
  public synchronized void onSuccess() {
    // A success of a message fetched before the circuit opened does not close it.
    if (getState() != State.OPEN) {
      state = State.CLOSED;
      failures = 0;
    }
    releaseCircuitLock();
  }

  @Override
  public synchronized void onFailure(String errorType) {
    if (counts(errorType)) {
      failures++;
      if (getState() == State.HALF_OPEN || failures >= errorsThreshold) {
        state = State.OPEN;
        openedAt = System.currentTimeMillis();
      }
    }
    releaseCircuitLock();
  }

  private boolean counts(String errorType) {
    return countedErrorTypes.isEmpty() || countedErrorTypes.contains("ANY")
        || (errorType != null && countedErrorTypes.contains(errorType.toUpperCase()));
  }

  @Override
  public synchronized boolean acquireCircuitLock() {
    if (locked) {
      return false;
    }
    locked = true;
    return true;
  }

  @Override
  public synchronized void releaseCircuitLock() {
    locked = false;
    notifyAll();
  }

  @Override
  public synchronized void awaitCircuitLock(long ttlMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + ttlMillis;
    while (locked && System.currentTimeMillis() < end) {
      wait(end - System.currentTimeMillis());
    }
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof DefaultCircuitBreaker)) {
      return false;
    }
    DefaultCircuitBreaker that = (DefaultCircuitBreaker) other;
    return name.equals(that.name) && Objects.equals(onErrorTypes, that.onErrorTypes) && errorsThreshold == that.errorsThreshold
        && unit.toMillis(tripTimeout) == that.unit.toMillis(that.tripTimeout);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, onErrorTypes, errorsThreshold, unit.toMillis(tripTimeout));
  }

  @Override
  public String toString() {
    return "DefaultCircuitBreaker{" + name + ", " + getState() + ", failures=" + failures + "}";
  }
}
