/*
 * Pairs configured selectors with a list of tiers and returns the combined tiers only when an
 * operation's selectors satisfy every configured selector, otherwise a no-SLA tier.
 */
package com.garletia.extension.policies.throttling.api.tier.selector;

import com.garletia.mule.runtime.gw.api.contract.NoSla;
import com.garletia.mule.runtime.gw.api.contract.tier.CompositeTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@Alias("key")
public class TierGroup {

  @Parameter
  @Optional
  private List<Selector> selectors;

  @Parameter
  private List<Tier> tiers;

  public TierGroup() {
    this(new ArrayList<>(), new ArrayList<>());
  }

  public TierGroup(List<Selector> selectors, List<Tier> tiers) {
    // A null selector list becomes empty, and an empty list matches any operation selectors
    // because allMatch over nothing is true.
    this.selectors = selectors != null ? selectors : new ArrayList<>();
    this.tiers = tiers;
  }

  public boolean matches(List<Selector> otherSelectors) {
    // Each configured selector must contain at least one operation selector: a configured key gold
    // matches operation selectors [key GOLD, group role=admin].
    return selectors.stream()
        .allMatch(configuredSelector -> in(otherSelectors, configuredSelector));
  }

  private boolean in(List<Selector> operationSelectors, Selector configuredSelector) {
    return operationSelectors.stream().anyMatch(configuredSelector::contains);
  }

  public Tier tiers(List<Selector> selectors) {
    return matches(selectors) ? new CompositeTier(tiers) : new NoSla();
  }

  public Tier tiers() {
    return new CompositeTier(tiers);
  }
}
