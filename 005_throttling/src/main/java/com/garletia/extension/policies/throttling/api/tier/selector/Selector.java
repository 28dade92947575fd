package com.garletia.extension.policies.throttling.api.tier.selector;

/**
 * A condition on the operation properties to select a sla tier configuration
 */
public interface Selector {

  /**
   * True when the given selector satisfies this condition.
   */
  boolean contains(Selector other);

  String description();
}
