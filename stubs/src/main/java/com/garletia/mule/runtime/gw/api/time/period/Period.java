// Stand-in for the gateway runtime API: a length of time.
package com.garletia.mule.runtime.gw.api.time.period;

import java.io.Serializable;

public class Period implements Serializable {

  private static final long serialVersionUID = 1L;

  private final long millis;

  private Period(long millis) {
    this.millis = millis;
  }

  public static Period seconds(long seconds) {
    return new Period(seconds * 1000);
  }

  public static Period millis(long millis) {
    return new Period(millis);
  }

  public long inMillis() {
    return millis;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Period && ((Period) other).millis == millis;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(millis);
  }

  @Override
  public String toString() {
    return millis + " ms";
  }
}
