// Stand-in for the gateway runtime API: the gateway's settings, read from system properties.
package com.garletia.mule.runtime.gw.api.config;

public class GatewayConfiguration {

  public Proxy proxy() {
    return new Proxy();
  }

  public Throttling throttling() {
    return new Throttling();
  }

  public static class Proxy {

    /**
     * System property gateway.proxy.propagateXForwardedHeaders, off by default.
     */
    public boolean propagateXForwardedHeaders() {
      return Boolean.getBoolean("gateway.proxy.propagateXForwardedHeaders");
    }
  }

  public static class Throttling {

    /**
     * System property gateway.throttling.persist, off by default.
     */
    public boolean shouldPersist() {
      return Boolean.getBoolean("gateway.throttling.persist");
    }

    /**
     * Seconds between two writes of the state, from gateway.throttling.persistFrequency (5 by default).
     */
    public long frequency() {
      return Long.getLong("gateway.throttling.persistFrequency", 5);
    }
  }
}
