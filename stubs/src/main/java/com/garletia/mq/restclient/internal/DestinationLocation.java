// Stand-in for the MQ client library: where a destination is, by name.
package com.garletia.mq.restclient.internal;

public class DestinationLocation {

  private final String name;

  public DestinationLocation(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
