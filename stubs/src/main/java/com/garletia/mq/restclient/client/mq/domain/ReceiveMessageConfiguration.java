// Stand-in for the MQ client library: where a receive goes, whether it polls shortly, and how often it is retried.
package com.garletia.mq.restclient.client.mq.domain;

public class ReceiveMessageConfiguration {

  private final boolean useFallbackDestination;
  private final boolean shortPolling;
  private final int retryCount;

  public ReceiveMessageConfiguration(boolean useFallbackDestination, boolean shortPolling, int retryCount) {
    this.useFallbackDestination = useFallbackDestination;
    this.shortPolling = shortPolling;
    this.retryCount = retryCount;
  }

  public boolean getUseFallbackDestination() {
    return useFallbackDestination;
  }

  public boolean getShortPolling() {
    return shortPolling;
  }

  public int getRetryCount() {
    return retryCount;
  }
}
