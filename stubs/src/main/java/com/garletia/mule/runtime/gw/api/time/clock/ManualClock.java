// Stand-in for the gateway runtime API: a clock that stands at a given time.
package com.garletia.mule.runtime.gw.api.time.clock;

public class ManualClock extends Clock {

  private static final long serialVersionUID = 1L;

  private final long millis;

  public ManualClock(long millis) {
    this.millis = millis;
  }

  @Override
  protected long baseMillis() {
    return millis;
  }
}
