/*
 * Saves an algorithm's current state to persistent memory at a fixed interval on the given
 * executor. start() schedules record() at a fixed rate, and each run puts the state under the key
 * built from the algorithm's identity, so each save overwrites the one before. dispose() can take
 * one final snapshot and then cancels the schedule.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.recorder;

import com.garletia.extension.policies.throttling.guardian.cerberus.Cerberus;
import com.garletia.extension.policies.throttling.guardian.memory.Memory;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaTemporarilyUnavailableException;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledStateRecorder extends StateRecorder {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledStateRecorder.class);

    private final Period period;
    private final Memory persistentMemory;
    private final ScheduledExecutorService executorService;
    private final boolean shouldPersistWhenDisposed;

    /**
     * Null until start() runs. Because dispose() checks for null, disposing a recorder that was
     * never started only does the optional final save.
     */
    private ScheduledFuture<?> scheduledRunnable;

    public ScheduledStateRecorder(Cerberus algorithm, Period period, ScheduledExecutorService executorService, Memory persistentMemory, boolean shouldPersistWhenDisposed) {
        super(algorithm);
        this.period = period;
        this.executorService = executorService;
        this.persistentMemory = persistentMemory;
        this.shouldPersistWhenDisposed = shouldPersistWhenDisposed;
    }

    @Override
    public ScheduledStateRecorder record() {
        try {
            State currentState = algorithm.currentState();

            persistentMemory.put(key(algorithm.identity()), currentState);
        } catch (QuotaTemporarilyUnavailableException e) {
            // When the quota is temporarily unavailable, this save is skipped quietly and the next
            // scheduled run tries again.
            LOGGER.trace(e.getMessage());
        } catch (RuntimeException e) {
            // Thrown out of the scheduled task, it would cancel every later save.
            LOGGER.warn("Could not record the current state of " + algorithm, e);
        }
        return this;
    }

    @Override
    public ScheduledStateRecorder start() {
        // An initial delay of 0 makes the first save happen at once. For example, a 10-second
        // period gives saves at 0, 10000 and 20000 ms.
        scheduledRunnable = executorService.scheduleAtFixedRate(saveRunnable(), 0, period.inMillis(), TimeUnit.MILLISECONDS);
        return this;
    }

    private Runnable saveRunnable() {
        return this::record;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + ": {Period: " + period + "}";
    }

    @Override
    public void dispose() {
        if (shouldPersistWhenDisposed) {
            // The final save runs before the cancel, so the stored state holds the latest counters
            // at shutdown.
            record();
        }

        if (scheduledRunnable != null) {
            // cancel(false) lets a save that is already running finish instead of interrupting it.
            scheduledRunnable.cancel(false);
        }
    }
}
