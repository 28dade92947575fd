/*
 * Rate-limit result for a request that was let through. It reports the same three figures as the
 * error responses.
 */
package com.garletia.extension.policies.throttling.api.response;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.guardian.status.Status;

import java.io.Serializable;

public class RequestAccepted implements XRateLimitResponse, Serializable {

    private static final long serialVersionUID = 3611558183294517100L;
    private final GuardianStatistics statistics;

    public RequestAccepted(Status status) {
        // Only the statistics of the status are kept. GuardianStatistics is Serializable, so the
        // whole response can be serialized.
        this.statistics = status.statistics();
    }

    public long getAvailableQuota() {
        return statistics.currentAvailableRequests();
    }

    public long getMaximumAllowedRequests() {
        return statistics.maximumAllowedRequests();
    }

    public long getRemainingFrame() {
        return statistics.remainingFrame();
    }
}
