package com.garletia.extension.policies.throttling.api.response;

/**
 * Common view of the quota figures, shared by accepted and rejected outcomes alike.
 */
public interface XRateLimitResponse {

    /**
     * @return remaining quota
     */
    long getAvailableQuota();

    /**
     * @return maximum number of allowed requests
     */
    long getMaximumAllowedRequests();

    /**
     * @return remaining time of the current frame
     */
    long getRemainingFrame();

}
