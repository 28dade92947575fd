package com.garletia.extension.policies.throttling.guardian.quota;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.persistence.state.DistributedState;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;
import com.garletia.extension.policies.throttling.guardian.quota.formula.QuotaFormula;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaStoreCache;
import com.garletia.extension.policies.throttling.guardian.quota.store.SharedQuotaStore;
import com.garletia.extension.policies.throttling.guardian.statistics.StatisticsBuilder;
import com.garletia.extension.policies.throttling.guardian.statistics.StatisticsFormula;
import com.garletia.extension.policies.throttling.guardian.statistics.ThrottlingStatistics;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.scheduler.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distributed Quota serves requests from the Local Store until it runs out of it.
 * That way the distributed store is less solicited.
 * <p>
 * A formula calculates how much quota to request from the shared store.
 */
public class DistributedQuota implements Quota<DistributedQuota> {

  private static final Logger LOGGER = LoggerFactory.getLogger(DistributedQuota.class);

  private final Identity identity;
  private final QuotaStoreCache localStore;
  private final SharedQuotaStore sharedStore;
  private final ScheduledExecutorService executorService;
  private final QuotaFormula formula;
  private final StatisticsFormula statisticsFormula;

  public DistributedQuota(Identity identity,
                          QuotaStoreCache localStore,
                          SharedQuotaStore sharedStore,
                          QuotaFormula formula,
                          StatisticsFormula statisticsFormula,
                          Scheduler executorService) {
    this.identity = identity;
    this.localStore = localStore;
    this.sharedStore = sharedStore;
    this.executorService = executorService;
    this.formula = formula;
    this.statisticsFormula = statisticsFormula;
  }

  /**
   * Resets current quota used. Starting a new time frame.
   * <p>
   * Requests new quota from the shared store.
   *
   * @return Quota updated.
   */
  public DistributedQuota frameHasBeenReset() {
    // The local store is reset before fetching, so quota obtained for the new frame is not wiped
    // out.
    localStore.reset();
    LOGGER.debug("{} - Served requests and quota has been reset.", identity);
    requestQuota();
    return this;
  }

  /**
   * Optimization that makes sure we fetch quota whether we are running low or we ran out.
   *
   * @return Quota updated.
   */
  public DistributedQuota aboutToQuery() {
    // When local quota is exhausted, the fetch is synchronous because this request needs it. When
    // only running low, the fetch goes to the background so the request is not delayed.
    if (outOfLocalQuota()) {
      LOGGER.trace("{} - Out of local quota", identity);
      requestQuota();
    } else if (shouldRequestQuotaInAdvance()) {
      LOGGER.trace("{} - Requesting quota in advanced", identity);
      async(this::requestQuota);
    }
    return this;
  }

  /**
   * @return Number of requests already served by this machine in the current time frame.
   */
  @Override
  public long served() {
    return localStore.servedRequests();
  }

  @Override
  public long total() {
    return localStore.quota();
  }

  @Override
  public ThrottlingStatistics statistics(TimeFrame lastFrame) {
    // maxRequests comes from the shared store, because the local total is only this node's
    // portion.
    return new StatisticsBuilder()
        .availableQuota(statisticsFormula.availableQuota())
        .maxRequests(sharedStore.maxRequestsPerPeriod(identity))
        .timeUntilNextFrame(lastFrame.millisUntilNextTimeFrame())
        .build();
  }

  @Override
  public State currentStateGiven(GuardianStatistics statistics, TimeFrame inCurrentFrame) {
    // Reads the shared store on every call.
    long globalAvailableQuota = sharedStore.availableQuota(identity);
    long maxRequestsPerPeriod = sharedStore.maxRequestsPerPeriod(identity);
    long clockOffset = sharedStore.clock().offset();
    return new DistributedState(identity, maxRequestsPerPeriod, localStore.servedRequests(), localStore.quota(),
                                globalAvailableQuota, inCurrentFrame.startTime(), clockOffset);
  }


  /**
   * Serves one request from the local quota.
   *
   * @return Quota updated.
   */
  public DistributedQuota serve() {
    localStore.oneRequest();
    return this;
  }

  /**
   * This method gives the orders to Distributed Store to clean Cluster store, because local store goes down with JVM.
   */
  @Override
  public void dispose() {
    // Only this identity's shared entry is removed, because the local store ends with the JVM.
    sharedStore.dispose(identity);
  }

  /**
   * There is quota left in the cluster and the local store is approaching its limit. Should fetch more quota.
   */
  private boolean shouldRequestQuotaInAdvance() {
    boolean quotaLeftInCluster = localStore.quotaLeftInCluster();
    boolean approachingLimit = localStore.approachingLimit();
    LOGGER.trace("Request quota in advance? quotaLeft={} - approachingLimit={} - servedRequests={} - threshold={}",
                 quotaLeftInCluster, approachingLimit, localStore.servedRequests(), localStore.threshold());
    return quotaLeftInCluster && approachingLimit;
  }

  protected void async(Runnable closure) {
    try {
      // Runs as soon as a scheduler thread is free. A rejection is only logged, and a later
      // aboutToQuery tries again.
      executorService.schedule(closure, 0, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      LOGGER.warn("Could not run async " + this.getClass().getSimpleName() +
          " closure, scheduler seems to be filled with task.", e);
    }
  }

  /**
   * Get Quota from Distributed Store, which is a Take scenario, hence synchronized on the class.
   */
  protected void requestQuota() {
    // The lock is on the class, not the instance, so every DistributedQuota in this JVM takes from
    // the shared store one at a time, whatever its identity.
    synchronized (DistributedQuota.class) {
      // Re-checked inside the lock, so a caller waiting behind one that already refilled does not
      // fetch again.
      if (!shouldRequestQuotaInAdvance()) {
        // No quota left in the cluster or not approaching the local limit.
        return;
      }

      long expectedQuota = formula.expectedQuota();
      // Obtained may be less than expected when the cluster runs low, and only the obtained amount
      // is added.
      long obtainedQuota = sharedStore.quota(identity, expectedQuota);
      LOGGER.trace("{} - RequestQuota - requested: {} - obtained: {}", identity, expectedQuota, obtainedQuota);
      localStore.addQuota(obtainedQuota);
    }
  }

  protected boolean outOfLocalQuota() {
    // True only when every local unit is served and the cluster still has quota. With the cluster
    // drained, no fetch is attempted.
    return localStore.servedRequests() == localStore.quota() && localStore.quotaLeftInCluster();
  }
}
