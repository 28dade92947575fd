/*
 * Builds the estimated statistics formula from an identity, the local quota cache, the shared
 * quota store and a quota formula, passing all four straight to its constructor in the same order.
 */
package com.garletia.extension.policies.throttling.guardian.statistics.factory;

import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.quota.formula.QuotaFormula;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaStoreCache;
import com.garletia.extension.policies.throttling.guardian.quota.store.SharedQuotaStore;
import com.garletia.extension.policies.throttling.guardian.statistics.EstimatedStatisticsFormula;
import com.garletia.extension.policies.throttling.guardian.statistics.StatisticsFormula;

public class EstimatedStatisticsFormulaFactory implements StatisticsFormulaFactory {

  @Override
  public StatisticsFormula createWith(Algorithm identity, QuotaStoreCache localMemory, SharedQuotaStore sharedMemory,
                                      QuotaFormula quotaFormula) {
    // A new formula is made on every call; nothing is cached or shared between calls.
    return new EstimatedStatisticsFormula(identity, localMemory, sharedMemory, quotaFormula);
  }
}
