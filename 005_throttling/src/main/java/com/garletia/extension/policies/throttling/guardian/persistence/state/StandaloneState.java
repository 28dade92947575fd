/*
 * A saved state that adds the quota still available in the frame. Its clock offset is always 0,
 * and the served count is derived rather than stored.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.state;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.mule.runtime.gw.api.time.DateTime;

public class StandaloneState extends State {
    private static final long serialVersionUID = -555931525801862222L;
    private final long availableQuota;

    public StandaloneState(Identity identity, long maxRequestsPerPeriod, long availableQuota, DateTime frameStartTime) {
        super(identity, maxRequestsPerPeriod, frameStartTime, 0);
        this.availableQuota = availableQuota;
    }


    /**
     * Served is the maximum minus what is left. For example, a maximum of 100 with 30 available
     * gives 70 served.
     */
    public long served() {
        return maxRequestsPerPeriod - availableQuota;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // It compares with getClass(), unlike DistributedState, so only objects of exactly the
        // same class can be equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        StandaloneState that = (StandaloneState) o;

        return availableQuota == that.availableQuota;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) (availableQuota ^ (availableQuota >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "StandaloneState{" +
                "availableQuota: " + availableQuota +
                ",frameStartTime: " + frameStartTime +
                ",clockOffset: " + clockOffset +
                ",maxRequestsPerPeriod: " + maxRequestsPerPeriod +
                '}';
    }
}
