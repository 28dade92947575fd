/*
 * SharedClock that, on every clock call, corrects its wrapped Clock against the time from a
 * distributed TimeSupplier before returning it. Any failure while correcting is logged, and the
 * clock is then returned uncorrected.
 */
package com.garletia.extension.policies.throttling.guardian.memory.distributed;

import com.garletia.extension.policies.throttling.guardian.time.clock.SharedClock;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.clock.ManualClock;

import java.io.Serializable;

import org.mule.runtime.api.time.TimeSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizedClock implements SharedClock, Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizedClock.class);
    private static final long serialVersionUID = 3692750228017649084L;

    private final TimeSupplier distributedTimeSupplier;
    private final Clock clock;

    public SynchronizedClock(TimeSupplier distributedTimeSupplier, Clock clock) {
        this.distributedTimeSupplier = distributedTimeSupplier;
        this.clock = clock;
    }

    @Override
    public Clock clock() {
        try {
            log("Clock before synchronization", this.clock);
            // The supplied time is wrapped in a ManualClock so correctWith receives a Clock.
            clock.correctWith(new ManualClock(distributedTimeSupplier.get()));
            log("Clock has been synchronized", this.clock);
        } catch (Exception e) {
            LOGGER.error("Could not synchronize clock", e);
        }
        // The same Clock instance is returned on every call, corrected or not.
        return this.clock;
    }

    private void log(String message, Object object) {
        LOGGER.debug("{}: {}", message, object);
    }

}
