/*
 * Works out how many requests one member should claim from the shared pool: the per-period maximum
 * split evenly across registered members, scaled by a percentage, and never below one.
 */
package com.garletia.extension.policies.throttling.guardian.quota.formula;

import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.quota.store.SharedQuotaStore;

/**
 * This class is in charge of distributing the quota to a parent.
 *
 */
public class PercentageQuotaFormula implements QuotaFormula {

  private final double percentage;
  private final SharedQuotaStore sharedStore;
  private final Algorithm algorithm;



  public PercentageQuotaFormula(Algorithm algorithm, double percentage, SharedQuotaStore sharedStore) {
    this.algorithm = algorithm;
    this.percentage = percentage;
    this.sharedStore = sharedStore;
  }

  @Override
  public long expectedQuota() {
    // The division is integer before scaling, so a maximum of 100 with 3 members and 0.5 gives 33
    // * 0.5 = 16.5, which truncates to 16.
    long expectedQuota = (long) (sharedStore.maxRequestsPerPeriod(algorithm) / sharedStore.membersCount(algorithm) * percentage);
    if (expectedQuota < 1) {
      expectedQuota = 1;
    }
    return expectedQuota;
  }

}
