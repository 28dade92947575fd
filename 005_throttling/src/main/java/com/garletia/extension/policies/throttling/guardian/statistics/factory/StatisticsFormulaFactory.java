/*
 * Defines the single creation method through which callers obtain a statistics formula, so the
 * concrete formula can be changed by supplying a different factory implementation.
 */
package com.garletia.extension.policies.throttling.guardian.statistics.factory;

import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.quota.formula.QuotaFormula;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaStoreCache;
import com.garletia.extension.policies.throttling.guardian.quota.store.SharedQuotaStore;
import com.garletia.extension.policies.throttling.guardian.statistics.StatisticsFormula;

public interface StatisticsFormulaFactory {

  /**
   * Takes the same four inputs that the estimated implementation forwards unchanged.
   */
  StatisticsFormula createWith(Algorithm identity, QuotaStoreCache localMemory, SharedQuotaStore sharedMemory,
                               QuotaFormula quotaFormula);
}
