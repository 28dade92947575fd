package com.garletia.extension.policies.throttling.api.guardian;

import java.io.Serializable;

/**
 * Serializable so these figures can be carried by the response types, which are serializable
 * themselves.
 */
public interface GuardianStatistics extends Serializable {

    /**
     * @return the number of processing requests counted by the guardian
     */
    long currentRequests();

    /**
     * @return the current available requests given the frame
     */
    long currentAvailableRequests();

    /**
     * @return the maximum allowed requests given the frame
     */
    long maximumAllowedRequests();

    /**
     * @return the remaining time of the rate limit
     */
    long remainingFrame();
}
