/*
 * Mule module error of type QUEUING_LIMIT_REACHED that also exposes the XRateLimitResponse
 * figures. A rejected request can therefore still report its available quota, maximum allowed
 * requests and remaining frame.
 */
package com.garletia.extension.policies.throttling.api.response;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.sdk.error.ThrottlingError;

import org.mule.runtime.extension.api.exception.ModuleException;

public class QueuingLimitReached extends ModuleException implements XRateLimitResponse {

    private static final long serialVersionUID = -2984726500373344280L;
    private final GuardianStatistics statistics;

    public QueuingLimitReached(GuardianStatistics statistics) {
        super("Can't handle more pending requests", ThrottlingError.QUEUING_LIMIT_REACHED);
        this.statistics = statistics;
    }

    public GuardianStatistics getStatistics() {
        return statistics;
    }

    /**
     * Each getter reads the held statistics when it is called and copies nothing at construction,
     * so a null statistics argument only fails once a getter runs.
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
