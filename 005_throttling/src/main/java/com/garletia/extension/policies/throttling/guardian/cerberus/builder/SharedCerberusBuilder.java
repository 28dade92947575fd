/*
 * Builds the quota and time frame for distributed Cerberus instances on top of a SharedQuotaStore
 * that each subclass supplies. quota() registers the identity in the shared store with a global
 * available count, then takes the local served and quota counts from a matching DistributedState,
 * or starts at zero served with a share the store grants through a percentage formula. These
 * values are wrapped in a DistributedQuota. timeFrame() asks the shared store for the frame start,
 * passing the local start time. In build(), quota() runs before timeFrame(), so the identity is
 * registered before the store is asked for a start time.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.builder;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.persistence.state.DistributedState;
import com.garletia.extension.policies.throttling.guardian.quota.DistributedQuota;
import com.garletia.extension.policies.throttling.guardian.quota.Quota;
import com.garletia.extension.policies.throttling.guardian.quota.formula.PercentageQuotaFormula;
import com.garletia.extension.policies.throttling.guardian.quota.formula.QuotaFormula;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaStoreCache;
import com.garletia.extension.policies.throttling.guardian.quota.store.SharedQuotaStore;
import com.garletia.extension.policies.throttling.guardian.statistics.StatisticsFormula;
import com.garletia.extension.policies.throttling.guardian.statistics.factory.EstimatedStatisticsFormulaFactory;
import com.garletia.extension.policies.throttling.guardian.statistics.factory.StatisticsFormulaFactory;
import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrameFactory;

import org.mule.runtime.api.scheduler.Scheduler;

/**
 * Shared logic between distributed implementations.
 */
public abstract class SharedCerberusBuilder<T extends CerberusBuilder<T>> extends CerberusBuilder<T> {

  private final StatisticsFormulaFactory statisticsFactory = new EstimatedStatisticsFormulaFactory();

  /**
   * Stored as given, with no range check, and read only when quota() creates the
   * PercentageQuotaFormula.
   */
  protected double percentage;
  /**
   * Filled on the first timeFrame() call and returned unchanged afterwards, even if the period or
   * the known state is changed later.
   */
  private TimeFrame timeFrame;

  public SharedCerberusBuilder(Identity identity,
                               Clock clock) {
    super(identity, clock);
  }

  /**
   * Percentage to be distributed in a distributed algorithm.
   *
   * @param percentage a percentage
   * @return the builder
   */
  public T distributionPercentage(double percentage) {
    this.percentage = percentage;
    return (T) this;
  }

  @Override
  protected Quota quota() {
    SharedQuotaStore sharedQuotaStore = quotaSharedMemory();

    QuotaFormula quotaFormula = new PercentageQuotaFormula(identity, percentage, sharedQuotaStore);

    // The frame passed here is built directly from startTime(), without the shared store's start
    // time that timeFrame() uses.
    sharedQuotaStore.identify(identity, globalAvailableQuota(), maximumRequestsPerPeriod, nonCorrectedTimeFrame());

    long localServed;
    long localQuota;

    // existValidKnownState() is true only for a DistributedState whose frame contains the current
    // frame's start, so the cast below matches the checked type.
    if (existValidKnownState()) {
      DistributedState state = (DistributedState) lastKnownState;
      localServed = state.localServed();
      localQuota = state.localQuota();
    } else {
      localServed = 0;
      // Without a usable state, the local quota is whatever amount the store grants against the
      // formula's expected share.
      localQuota = sharedQuotaStore.quota(identity, quotaFormula.expectedQuota());
    }

    QuotaStoreCache quotaStoreCache = new QuotaStoreCache(localServed, localQuota);

    StatisticsFormula statisticsFormula = statisticsFactory.createWith(identity, quotaStoreCache, sharedQuotaStore, quotaFormula);

    return new DistributedQuota(identity, quotaStoreCache, sharedQuotaStore, quotaFormula, statisticsFormula, scheduler());
  }

  @Override
  public TimeFrame timeFrame() {
    if (timeFrame == null) {
      // The local start time, or the restored frame start when the state is valid, is offered to
      // the store, which returns the start time the frame is built from.
      DateTime sharedMemoryStartTime = quotaSharedMemory().startTime(identity, startTime());
      timeFrame = timeFrameFactory(sharedMemoryStartTime).createCurrentWith(period);
    }

    return timeFrame;
  }

  @Override
  protected TimeFrameFactory timeFrameFactory(DateTime startTime) {
    return TimeFrameFactory.fixed(clock, startTime);
  }

  @Override
  protected boolean shouldPersistOnDispose() {
    return false;
  }

  @Override
  protected boolean lastKnownStateMatchesExpectedType() {
    // Any other State type, such as a StandaloneState, is handled as if no state had been given.
    return lastKnownState instanceof DistributedState;
  }

  protected abstract SharedQuotaStore quotaSharedMemory();

  protected abstract Scheduler scheduler();

  /**
   * Rebuilt on every call rather than cached like timeFrame().
   */
  private TimeFrame nonCorrectedTimeFrame() {
    return timeFrameFactory(startTime()).createCurrentWith(period);
  }

  private long globalAvailableQuota() {
    long globalQuota;

    if (existValidKnownState()) {
      DistributedState state = (DistributedState) lastKnownState;
      globalQuota = state.globalAvailable();
    } else {
      globalQuota = maximumRequestsPerPeriod;
    }
    // Clamps the value to 0..maximumRequestsPerPeriod; with a maximum of 100, a restored 150
    // becomes 100 and -5 becomes 0.
    globalQuota = ensureInBounds(globalQuota);

    return globalQuota;
  }
}
