// Stand-in for the MQ client library: the destination an ack or nack goes to, and whether it is the fallback one.
package com.garletia.mq.restclient.client.mq.domain;

public class AckNackFallbackConfiguration {

  private final boolean useFallbackDestination;
  private final String destination;

  public AckNackFallbackConfiguration(boolean useFallbackDestination, String destination) {
    this.useFallbackDestination = useFallbackDestination;
    this.destination = destination;
  }

  public boolean getUseFallbackDestination() {
    return useFallbackDestination;
  }

  public String getDestination() {
    return destination;
  }
}
