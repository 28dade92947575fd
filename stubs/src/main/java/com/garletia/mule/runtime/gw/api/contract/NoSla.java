// Stand-in for the gateway runtime API: no agreement: no tiers.
package com.garletia.mule.runtime.gw.api.contract;

import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import java.util.Collections;
import java.util.List;

public class NoSla implements Tier {

  @Override
  public List<SingleTier> flattened() {
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    return "NoSla";
  }
}
