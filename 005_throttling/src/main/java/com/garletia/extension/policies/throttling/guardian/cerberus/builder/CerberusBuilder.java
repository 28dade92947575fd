package com.garletia.extension.policies.throttling.guardian.cerberus.builder;

import com.garletia.extension.policies.throttling.guardian.cerberus.Cerberus;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.persistence.configuration.PersistenceConfiguration;
import com.garletia.extension.policies.throttling.guardian.persistence.recorder.ScheduledStateRecorder;
import com.garletia.extension.policies.throttling.guardian.persistence.recorder.StateRecorder;
import com.garletia.extension.policies.throttling.guardian.persistence.state.EmptyState;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;
import com.garletia.extension.policies.throttling.guardian.quota.Quota;
import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrameFactory;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base builder to build a {@link Cerberus}.
 */
public abstract class CerberusBuilder<T extends CerberusBuilder<T>> {

  protected static final Logger LOGGER = LoggerFactory.getLogger(CerberusBuilder.class);

  protected Identity identity;
  protected Clock clock;
  protected long maximumRequestsPerPeriod;
  protected Period period;
  protected StateRecorder recorder;
  protected State lastKnownState;
  protected boolean shouldPersist;

  private DateTime startTime;
  private PersistenceConfiguration persistence;

  /**
   * Starts with the clock's current time as the start time and an EmptyState, so no saved state is
   * used until lastKnownState(...) supplies one.
   */
  public CerberusBuilder(Identity identity,
                         Clock clock) {
    this.identity = identity;
    this.clock(clock);
    this.lastKnownState = new EmptyState();
    this.shouldPersist = false;
  }

  /**
   * Allows to configure the point in time when the counting will be referenced.
   *
   * @param startTime a point in time
   * @return the builder
   */
  public T startingAt(DateTime startTime) {
    // Ignored by startTime() while a valid last known state exists, and clock(...) resets it to
    // the clock's current time.
    this.startTime = startTime;
    return (T) this;
  }

  /**
   * Allows to configure the amount of requests the quota will allow in a given {@link Period}.
   *
   * @param requests a count of requests
   * @param period   a period
   * @return the builder
   */
  public T requests(long requests,
                    Period period) {
    this.maximumRequestsPerPeriod = requests;
    this.period = period;
    return (T) this;
  }

  /**
   * Checkpoint configuration, controlled by {@link PersistenceConfiguration}
   *
   * @param persistence a configuration for the persistence
   * @return the builder
   */
  public T schedulePersistence(PersistenceConfiguration persistence) {
    this.shouldPersist = true;
    this.persistence = persistence;
    return (T) this;
  }

  /**
   * @return a valid {@link Cerberus} using the configured properties
   */
  public Cerberus build() {
    // quota() runs before timeFrame(). In the shared builders this sends identify(...) to the
    // store before its start time is read, and the standalone rolling quota caches the frame that
    // the Cerberus then reuses.
    Quota quota = quota();
    TimeFrame timeFrame = timeFrame();

    Cerberus algorithm = new Cerberus(identity, timeFrame, quota);

    // The recorder exists only after schedulePersistence(...), which also sets persistence, and it
    // is started right away with the new algorithm.
    if (shouldPersist) {
      recorder = new ScheduledStateRecorder(algorithm, persistence.frequency(), persistence.scheduler(), persistence.memory(),
                                            shouldPersistOnDispose())
                                                .start();
    }

    log(algorithm);

    return algorithm;
  }

  /**
   * Allows to configure the state of the shared quota, passing a {@link State}'s instance.
   *
   * @param state A {@link State} instance
   * @return The {@link CerberusBuilder} for chaining.
   */
  public T lastKnownState(State state) {
    if (state == null) {
      throw new IllegalArgumentException("State cannot be null, use EmptyState.");
    }

    this.lastKnownState = state;
    return (T) this;
  }

  /**
   * Overwrites any earlier startingAt(...) value with this clock's current time.
   */
  protected T clock(Clock clock) {
    this.clock = clock;
    startingAt(this.clock.now());

    return (T) this;
  }

  protected DateTime startTime() {
    if (existValidKnownState()) {
      return lastKnownState.frameStartTime();
    }

    return startTime;
  }

  /**
   * @return whether there is a last {@link State} matching the properties of the current builder or not.
   */
  protected boolean existValidKnownState() {
    // A state counts only if it is non-empty, of the subclass's type, and its frame, rebuilt with
    // the current period, contains the start of the current frame. With a 60 s period, a state
    // frame starting at 0 s does not contain a current frame starting at 120 s, so that state is
    // ignored. The raw startTime field is used here because startTime() itself calls this method.
    if (!(lastKnownState instanceof EmptyState) && lastKnownStateMatchesExpectedType()) {
      TimeFrame currentConfigured = timeFrameFactory(startTime).createCurrentWith(period);
      TimeFrame lastKnownFrame = timeFrameFactory(lastKnownState.frameStartTime()).createWith(period);

      return lastKnownFrame.contains(currentConfigured.startTime());
    }

    return false;
  }

  /**
   * Clamps to 0..maximumRequestsPerPeriod. With a maximum of 100, -5 becomes 0 and 150 becomes
   * 100.
   */
  protected long ensureInBounds(long variable) {
    if (variable < 0) {
      variable = 0;
    }

    return Math.min(variable, maximumRequestsPerPeriod);
  }

  protected abstract boolean shouldPersistOnDispose();

  protected abstract boolean lastKnownStateMatchesExpectedType();

  protected abstract TimeFrame timeFrame();

  protected abstract Quota quota();

  protected abstract TimeFrameFactory timeFrameFactory(DateTime startTime);

  protected void log(Cerberus algorithm) {
    String description = "";
    if (shouldPersist) {
      description = "\nPersistence configuration: " + recorder;
    }
    if (!(lastKnownState instanceof EmptyState)) {
      description += "\nLast known state: " + lastKnownState;
    }

    LOGGER.debug(algorithmLogDescription(algorithm) + description);
  }

  protected abstract String algorithmLogDescription(Cerberus algorithm);
}
