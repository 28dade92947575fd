package com.garletia.extension.policies.throttling.guardian.statistics;

import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.quota.formula.QuotaFormula;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaStoreCache;
import com.garletia.extension.policies.throttling.guardian.quota.store.SharedQuotaStore;

/**
 * This formula returns an aproximmation to the global api available requests.
 * The actual available requests considers the requests done globally in the api, this
 * formula takes the requests done in this node, and takes a guess of how many
 * requests could have been done by the rest of the cluster. This leads the local
 * available quota from being higher than the actual global available quota.
 */
public class EstimatedStatisticsFormula implements StatisticsFormula {

  private final QuotaStoreCache localStore;
  private final SharedQuotaStore sharedStore;
  private final QuotaFormula quotaFormula;
  private final Algorithm identity;

  public EstimatedStatisticsFormula(Algorithm algorithm, QuotaStoreCache localStore, SharedQuotaStore sharedStore, QuotaFormula quotaFormula) {
    this.identity = algorithm;
    this.localStore = localStore;
    this.sharedStore = sharedStore;
    this.quotaFormula = quotaFormula;
  }

  @Override
  public long availableQuota() {
    long qL = this.localStore.quota() - this.localStore.servedRequests();
    long qD = this.quotaFormula.expectedQuota();
    long maxN = this.sharedStore.membersCount(identity);
    long qM = this.sharedStore.cachedAvailableQuota(identity);
    long maxRequests = this.sharedStore.maxRequestsPerPeriod(identity);

    // Local remaining, plus the expected share of every other member, plus the cluster remainder.
    // For example, qL 4, qD 10, 3 members and qM 20 give 4 + 20 + 20 = 44.
    long estimatedAvailableQuota = qL + qD * (maxN - 1) + qM;

    // if in this node or in the cluster there is no quota for this requests, assume the quota is zero.
    if (qL == 0 && qM == 0) {
      estimatedAvailableQuota = 0;
    }
    // Capped at the maximum minus what this node served: with an estimate of 60, a maximum of 50
    // and 6 served, the result is 44.
    if (estimatedAvailableQuota >= maxRequests) {
      estimatedAvailableQuota = maxRequests - this.localStore.servedRequests();
    }

    return estimatedAvailableQuota;
  }

}
