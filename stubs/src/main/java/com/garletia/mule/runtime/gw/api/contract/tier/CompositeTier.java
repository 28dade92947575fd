// Stand-in for the gateway runtime API: several tiers that all apply.
package com.garletia.mule.runtime.gw.api.contract.tier;

import java.util.List;
import java.util.stream.Collectors;

public class CompositeTier implements Tier {

  private final List<Tier> tiers;

  public CompositeTier(List<Tier> tiers) {
    this.tiers = tiers;
  }

  @Override
  public List<SingleTier> flattened() {
    return tiers.stream().flatMap(tier -> tier.flattened().stream()).collect(Collectors.toList());
  }

  @Override
  public String toString() {
    return tiers.toString();
  }
}
