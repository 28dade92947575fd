/*
 * Builds a single-node Cerberus that counts requests in either fixed frames, the default, or
 * rolling frames. One flag selects the mode, and quota() and timeFrameFactory() both read it.
 * quota() restores the served count from a matching StandaloneState and clamps it. It then pairs
 * that count with the configured maximum in a StandaloneQuota, or, for rolling frames, in a
 * TimestampedQuota bound to the frame this builder caches.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.builder;

import com.garletia.extension.policies.throttling.guardian.cerberus.Cerberus;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.persistence.state.StandaloneState;
import com.garletia.extension.policies.throttling.guardian.quota.Quota;
import com.garletia.extension.policies.throttling.guardian.quota.StandaloneQuota;
import com.garletia.extension.policies.throttling.guardian.quota.TimestampedQuota;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaStoreCache;
import com.garletia.extension.policies.throttling.guardian.time.factory.RollingTimeFrameFactory;
import com.garletia.extension.policies.throttling.guardian.time.frame.RollingTimeFrame;
import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrameFactory;

/**
 * Creates a standalone {@link Cerberus} instance.
 */
public class StandaloneCerberusBuilder extends CerberusBuilder<StandaloneCerberusBuilder> {

  /**
   * Read only when the quota and frames are built, so the last call to withFixedFrame or
   * withRollingFrame before build() decides the mode.
   */
  private boolean usesFixedFrames = true;
  private TimeFrame timeFrame;

  public StandaloneCerberusBuilder(Identity identity, Clock clock) {
    super(identity, clock);
  }

  @Override
  protected boolean shouldPersistOnDispose() {
    // Passed to the ScheduledStateRecorder that build() starts, but only if schedulePersistence
    // was called.
    return true;
  }

  /**
   * Set fixed frames for the counting calculations.
   * <p>
   * Default behavior.
   *
   * @return the builder
   */
  public StandaloneCerberusBuilder withFixedFrame() {
    usesFixedFrames = true;

    return this;
  }

  /**
   * Set rolling frames for the counting calculations.
   *
   * @return the builder
   */
  public StandaloneCerberusBuilder withRollingFrame() {
    // Must come before build() or any timeFrame() call, because the first of these fixes the
    // cached frame with the factory chosen at that time.
    usesFixedFrames = false;

    return this;
  }

  @Override
  protected Quota quota() {
    long served = 0;
    long maxRequests = maximumRequestsPerPeriod;

    if (existValidKnownState()) {
      served = ((StandaloneState) lastKnownState).served();
    }
    // With a maximum of 10, a restored count of 12 becomes 10 and a negative count becomes 0.
    served = ensureInBounds(served);

    Quota quota;
    if (usesFixedFrames) {
      quota = new StandaloneQuota(identity, new QuotaStoreCache(served, maxRequests));
    } else {
      // The cast depends on timeFrameFactory() choosing the rolling factory in this mode. Because
      // timeFrame() caches its result, build() later gives the Cerberus the same frame instance as
      // this quota.
      quota = new TimestampedQuota(identity, clock, (RollingTimeFrame) this.timeFrame(), new QuotaStoreCache(served, maxRequests));
    }

    return quota;
  }

  @Override
  public TimeFrame timeFrame() {
    if (timeFrame == null) {
      // The frame is built once, from the restored frame start when the known state is valid,
      // otherwise from the configured start time.
      timeFrame = timeFrameFactory(startTime()).createCurrentWith(period);
    }

    return timeFrame;
  }

  @Override
  protected TimeFrameFactory timeFrameFactory(DateTime startTime) {
    TimeFrameFactory factory;
    if (usesFixedFrames) {
      factory = TimeFrameFactory.fixed(clock, startTime);
    } else {
      // Only the clock is given to the rolling factory, so the start-time argument, whether
      // configured or restored, is ignored in this mode.
      factory = new RollingTimeFrameFactory(clock);
    }

    return factory;
  }

  @Override
  protected boolean lastKnownStateMatchesExpectedType() {
    return lastKnownState instanceof StandaloneState;
  }

  @Override
  protected String algorithmLogDescription(Cerberus algorithm) {
    return "Standalone Throttling/RateLimit algorithm created: " + algorithm;
  }
}
