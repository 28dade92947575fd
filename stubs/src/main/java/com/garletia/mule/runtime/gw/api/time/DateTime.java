// Stand-in for the gateway runtime API: a point in time, in milliseconds since the epoch.
package com.garletia.mule.runtime.gw.api.time;

import java.io.Serializable;
import java.time.Instant;

public class DateTime implements Serializable {

  private static final long serialVersionUID = 1L;

  private final long millis;

  public DateTime(long millis) {
    this.millis = millis;
  }

  public static DateTime now() {
    return new DateTime(System.currentTimeMillis());
  }

  public long getMillis() {
    return millis;
  }

  public DateTime minus(long millis) {
    return new DateTime(this.millis - millis);
  }

  public boolean isBefore(DateTime other) {
    return millis < other.millis;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof DateTime && ((DateTime) other).millis == millis;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(millis);
  }

  @Override
  public String toString() {
    return Instant.ofEpochMilli(millis).toString();
  }
}
