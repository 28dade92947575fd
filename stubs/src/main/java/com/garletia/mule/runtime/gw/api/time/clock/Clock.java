// Stand-in for the gateway runtime API: a clock: the system's time, shifted by an offset once it is corrected against another clock.
package com.garletia.mule.runtime.gw.api.time.clock;

import com.garletia.mule.runtime.gw.api.time.DateTime;

import java.io.Serializable;

public class Clock implements Serializable {

  private static final long serialVersionUID = 1L;

  private volatile long offset;

  public static Clock system() {
    return new Clock();
  }

  public DateTime now() {
    return new DateTime(baseMillis() + offset);
  }

  protected long baseMillis() {
    return System.currentTimeMillis();
  }

  /**
   * From now on this clock reads the other clock's time.
   */
  public Clock correctWith(Clock other) {
    offset = other.now().getMillis() - baseMillis();
    return this;
  }

  /**
   * Milliseconds this clock is ahead of its base time.
   */
  public long offset() {
    return offset;
  }

  @Override
  public String toString() {
    return "Clock{now=" + now() + ", offset=" + offset + "}";
  }
}
