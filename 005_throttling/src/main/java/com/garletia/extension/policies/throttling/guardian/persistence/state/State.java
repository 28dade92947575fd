/*
 * A serializable base for saved throttling snapshots. It holds the algorithm identity, the frame
 * start time, a clock offset and the maximum requests per period. Subclasses add counters and
 * extend equals and hashCode, which combine these four fields.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.state;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.mule.runtime.gw.api.time.DateTime;

import java.io.Serializable;

public abstract class State implements Serializable {

    /**
     * Changing this value stops snapshots serialized with the current value from being read back.
     */
    private static final long serialVersionUID = 8152370295458067234L;

    protected final Identity identity;
    protected final DateTime frameStartTime;
    protected final long clockOffset;
    protected final long maxRequestsPerPeriod;

    public State(Identity identity, long maxRequestsPerPeriod, DateTime frameStartTime, long clockOffset) {
        this.identity = identity;
        this.maxRequestsPerPeriod = maxRequestsPerPeriod;
        this.frameStartTime = frameStartTime;
        this.clockOffset = clockOffset;
    }

    public Identity identity() {
        return identity;
    }

    public DateTime frameStartTime() {
        return frameStartTime;
    }

    public long maxRequestsPerPeriod() {
        return maxRequestsPerPeriod;
    }

    public long clockOffset() {
        return clockOffset;
    }

    @Override
    public int hashCode() {
        // Requires a non-null identity and frameStartTime. It starts from the identity's hash and
        // mixes in each further field with the factor 31.
        int result = identity.hashCode();
        result = 31 * result + frameStartTime.hashCode();
        result = 31 * result + (int) (clockOffset ^ (clockOffset >>> 32));
        result = 31 * result + (int) (maxRequestsPerPeriod ^ (maxRequestsPerPeriod >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object anotherObject) {
        // Matches any State subclass on the four shared fields. Subclasses narrow this with their
        // own type and counter checks.
        if (anotherObject != null && anotherObject instanceof State) {
            State other = (State) anotherObject;

            return identity.equals(other.identity)
                    && frameStartTime.equals(other.frameStartTime)
                    && clockOffset == other.clockOffset
                    && maxRequestsPerPeriod == other.maxRequestsPerPeriod;
        } else {
            return false;
        }
    }

}
