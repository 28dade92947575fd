/*
 * Selector that contains no other selector, so a TierGroup configured with it never matches; all
 * instances are equal and share one hash code.
 */
package com.garletia.extension.policies.throttling.api.tier.selector;

public class NoSelector implements Selector {

  @Override
  public boolean contains(Selector selector) {
    return false;
  }

  @Override
  public String description() {
    return "noSelector";
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o instanceof NoSelector;
  }

  @Override
  public int hashCode() {
    return getClass().getName().hashCode();
  }
}
