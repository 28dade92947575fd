/*
 * Mule module error of type QUOTA_EXCEEDED that carries the guardian statistics it was given and
 * exposes them through the XRateLimitResponse getters.
 */
package com.garletia.extension.policies.throttling.api.response;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.sdk.error.ThrottlingError;

import org.mule.runtime.extension.api.exception.ModuleException;

public class QuotaExceeded extends ModuleException implements XRateLimitResponse {

    private static final long serialVersionUID = 4904669303151659060L;
    private final GuardianStatistics statistics;

    public QuotaExceeded(GuardianStatistics statistics) {
        super("Quota has been exceeded", ThrottlingError.QUOTA_EXCEEDED);
        this.statistics = statistics;
    }

    public GuardianStatistics getStatistics() {
        return statistics;
    }

    /**
     * Each figure is read through the statistics object on every call, so it reflects whatever
     * that object reports at that moment.
     */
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
