// Stand-in for the MQ client library: the current time, in milliseconds.
package com.garletia.mq.restclient.internal.impl;

public class TimeSupplier {

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
