// Stand-in for the MQ client library: finds the destinations of the broker.
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.AnypointMqClient;
import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.internal.impl.RestDestination;

public class DestinationLocator {

  private final AnypointMqClient client;

  public DestinationLocator(AnypointMqClient client) {
    this.client = client;
  }

  public DestinationLocation getDestinationLocation(String name) {
    return new DestinationLocation(name);
  }

  /**
   * @throws ResourceNotFoundException when the broker has no such destination.
   */
  public Destination getDestination(DestinationLocation location) {
    client.join(client.call("GET", "/destinations/" + client.encode(location.getName()), null, AbstractCourierRestClient.MAX_RETRIES));
    boolean hasFallback;
    try {
      client.join(client.call("GET", "/destinations/" + client.encode(location.getName() + Destination.FALLBACK_SUFFIX), null,
                              AbstractCourierRestClient.MAX_RETRIES));
      hasFallback = true;
    } catch (ResourceNotFoundException e) {
      hasFallback = false;
    }
    return new RestDestination(client, location.getName(),
                               hasFallback ? Destination.FallbackConfiguration.CONFIGURED
                                   : Destination.FallbackConfiguration.NOT_CONFIGURED);
  }
}
