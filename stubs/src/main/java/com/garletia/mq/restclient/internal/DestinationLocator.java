// Stand-in for the MQ client library: finds the destinations of the broker.
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.AnypointMqClient;
import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.exception.RestException;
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
   * A destination whose region fails is still found through its fallback destination.
   *
   * @throws ResourceNotFoundException when the broker has no such destination.
   */
  public Destination getDestination(DestinationLocation location) {
    RuntimeException primaryFailure = null;
    try {
      client.join(client.call("GET", path(location.getName()), null, AbstractCourierRestClient.MAX_RETRIES));
    } catch (MQClientConnectionException | RestException e) {
      if (e instanceof ResourceNotFoundException) {
        throw e;
      }
      primaryFailure = e;
    }
    boolean hasFallback;
    try {
      client.join(client.call("GET", path(location.getName() + Destination.FALLBACK_SUFFIX), null, AbstractCourierRestClient.MAX_RETRIES));
      hasFallback = true;
    } catch (ResourceNotFoundException e) {
      hasFallback = false;
    }
    if (primaryFailure != null && !hasFallback) {
      throw primaryFailure;
    }
    return new RestDestination(client, location.getName(),
                               hasFallback ? Destination.FallbackConfiguration.CONFIGURED
                                   : Destination.FallbackConfiguration.NOT_CONFIGURED);
  }

  private String path(String name) {
    return "/destinations/" + client.encode(name);
  }
}
