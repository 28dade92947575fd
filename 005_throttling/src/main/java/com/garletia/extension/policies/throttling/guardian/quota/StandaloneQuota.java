/*
 * Keeps all quota in a local store with no shared source. serve counts one request, and a frame
 * reset clears the served count while keeping the same total. Statistics report total minus served
 * as available quota and total as the maximum.
 */
package com.garletia.extension.policies.throttling.guardian.quota;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.persistence.state.StandaloneState;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaStoreCache;
import com.garletia.extension.policies.throttling.guardian.statistics.StatisticsBuilder;
import com.garletia.extension.policies.throttling.guardian.statistics.ThrottlingStatistics;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneQuota implements Quota<StandaloneQuota> {

  private static final Logger LOGGER = LoggerFactory.getLogger(StandaloneQuota.class);

  protected final Identity identity;
  protected final QuotaStoreCache localStore;

  public StandaloneQuota(Identity identity, QuotaStoreCache localStore) {
    this.identity = identity;
    this.localStore = localStore;
  }

  /**
   * Resets current quota used. Starting a new time frame.
   *
   * @return Self
   */
  @Override
  public StandaloneQuota frameHasBeenReset() {
    // The total is read before the reset and added back afterwards, so the new frame starts with
    // the same quota.
    long total = localStore.quota();
    localStore.reset();
    localStore.addQuota(total);
    LOGGER.debug("{} - Served requests has been reset. Available quota: {}", identity, total());
    return this;
  }

  @Override
  public StandaloneQuota aboutToQuery() {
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
    // aboutToQuery is called first so an overriding subclass can update its counts before they are
    // read.
    aboutToQuery();
    return statisticsQuotaAndRequests()
        .timeUntilNextFrame(lastFrame.millisUntilNextTimeFrame())
        .build();
  }

  @Override
  public State currentStateGiven(GuardianStatistics statistics, TimeFrame inCurrentFrame) {
    // Unlike the other methods, this state comes from the statistics argument rather than from the
    // local store.
    return new StandaloneState(identity, statistics.maximumAllowedRequests(), statistics.currentAvailableRequests(),
                               inCurrentFrame.startTime());
  }

  /**
   * Serves one request from the local quota.
   *
   * @return Quota updated.
   */
  @Override
  public StandaloneQuota serve() {
    localStore.oneRequest();
    return this;
  }

  @Override
  public void dispose() {

  }

  protected StatisticsBuilder statisticsQuotaAndRequests() {
    // For example, with total 10 and served 7 the available quota is 3 and the maximum is 10.
    return new StatisticsBuilder()
        .availableQuota(total() - served())
        .maxRequests(total());
  }
}
