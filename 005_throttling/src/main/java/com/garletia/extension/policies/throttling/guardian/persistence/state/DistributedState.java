/*
 * A serializable snapshot carrying three extra counters on top of the base State fields: local
 * served, local quota and global available. equals and hashCode extend State's versions over these
 * counters, so two snapshots match only when the base fields and all three counters agree.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.state;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.mule.runtime.gw.api.time.DateTime;

public class DistributedState extends State {
    private static final long serialVersionUID = -8852195701386584783L;

    private final long localServed;
    private final long localQuota;
    private final long globalAvailable;

    public DistributedState(Identity identity, long maxRequestsPerPeriod, long localServed, long localQuota, long globalAvailable, DateTime frameStartTime, long clockOffset) {
        super(identity, maxRequestsPerPeriod, frameStartTime, clockOffset);
        this.localServed = localServed;
        this.localQuota = localQuota;
        this.globalAvailable = globalAvailable;
    }

    public long localServed() {
        return localServed;
    }

    public long localQuota() {
        return localQuota;
    }

    public long globalAvailable() {
        return globalAvailable;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each long is folded to an int by XOR of its high and low 32 bits. For example, (1L <<
        // 32) | 5 folds to 1 ^ 5 = 4.
        result = 31 * result + (int) (localServed ^ (localServed >>> 32));
        result = 31 * result + (int) (localQuota ^ (localQuota >>> 32));
        result = 31 * result + (int) (globalAvailable ^ (globalAvailable >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // It uses instanceof rather than getClass(), so a subclass instance can compare equal.
        // super.equals checks identity, start time, offset and maximum.
        if (!(o instanceof DistributedState)) return false;
        if (!super.equals(o)) return false;

        DistributedState that = (DistributedState) o;

        if (localServed != that.localServed) return false;
        if (localQuota != that.localQuota) return false;
        return globalAvailable == that.globalAvailable;
    }

    @Override
    public String toString() {
        return "DistributedState{" +
                "Identity: " + identity +
                ", Local served: " + localServed +
                ", Local quota: " + localQuota +
                ", Global quota: " + globalAvailable +
                ", Max requests per period: " + maxRequestsPerPeriod +
                ", Start time: " + frameStartTime +
                ", Clock offset: " + clockOffset +
                '}';
    }
}
