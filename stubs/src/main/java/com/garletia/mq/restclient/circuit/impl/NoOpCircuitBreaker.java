// Stand-in for the MQ client library: a circuit that is always closed.
package com.garletia.mq.restclient.circuit.impl;

import com.garletia.mq.restclient.circuit.MQCircuitBreaker;

public class NoOpCircuitBreaker implements MQCircuitBreaker {

  @Override
  public State getState() {
    return State.CLOSED;
  }

  @Override
  public void onSuccess() {}

  @Override
  public void onFailure(String errorType) {}

  @Override
  public boolean acquireCircuitLock() {
    return true;
  }

  @Override
  public void releaseCircuitLock() {}

  @Override
  public void awaitCircuitLock(long ttlMillis) {}
}
