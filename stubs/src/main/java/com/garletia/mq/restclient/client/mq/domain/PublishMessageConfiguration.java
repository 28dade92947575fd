// Stand-in for the MQ client library: where a publish goes and how often it is retried.
package com.garletia.mq.restclient.client.mq.domain;

public class PublishMessageConfiguration {

  private final boolean useFallbackDestination;
  private final Integer retryCount;

  public PublishMessageConfiguration(boolean useFallbackDestination, Integer retryCount) {
    this.useFallbackDestination = useFallbackDestination;
    this.retryCount = retryCount;
  }

  public boolean getUseFallbackDestination() {
    return useFallbackDestination;
  }

  public Integer getRetryCount() {
    return retryCount;
  }
}
