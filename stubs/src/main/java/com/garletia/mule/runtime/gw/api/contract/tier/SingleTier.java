// Stand-in for the gateway runtime API: a number of requests allowed in a period.
package com.garletia.mule.runtime.gw.api.contract.tier;

import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.Collections;
import java.util.List;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class SingleTier implements Tier {

  @Parameter
  private long maximumRequests;

  @Parameter
  private long timePeriodInMilliseconds;

  public SingleTier() {}

  public SingleTier(long maximumRequests, Period period) {
    this.maximumRequests = maximumRequests;
    this.timePeriodInMilliseconds = period.inMillis();
  }

  public long requests() {
    return maximumRequests;
  }

  public Period period() {
    return Period.millis(timePeriodInMilliseconds);
  }

  @Override
  public List<SingleTier> flattened() {
    return Collections.singletonList(this);
  }

  @Override
  public String toString() {
    return maximumRequests + "/" + timePeriodInMilliseconds + "ms";
  }
}
