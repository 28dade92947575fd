/*
 * Produces rolling time frames bound to the clock held by the base factory.
 */
package com.garletia.extension.policies.throttling.guardian.time.factory;

import com.garletia.extension.policies.throttling.guardian.time.frame.RollingTimeFrame;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrameFactory;
import com.garletia.mule.runtime.gw.api.time.period.Period;

public class RollingTimeFrameFactory extends TimeFrameFactory {

  public RollingTimeFrameFactory(Clock clock) {
    super(clock);
  }

  @Override
  public TimeFrame createCurrentWith(Period period) {
    return new RollingTimeFrame(clock, period);
  }

  @Override
  public TimeFrame createWith(Period period) {
    // Both creation paths return the same thing, a new RollingTimeFrame for the given period, with
    // no distinction between a current frame and any other.
    return createCurrentWith(period);
  }
}
