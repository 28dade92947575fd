/*
 * Immutable snapshot of throttling figures: available quota, per-period maximum and time until the
 * next frame. The number of requests served is derived from the first two.
 */
package com.garletia.extension.policies.throttling.guardian.statistics;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;

public class ThrottlingStatistics implements GuardianStatistics {

  private static final long serialVersionUID = -4216326533994599283L;

  private final long availableQuota;
  private final long maxRequestPerPeriod;
  private final long remainingFrame;

  /**
   * Values are stored as given, and nothing ties availableQuota to the maximum, so currentRequests
   * goes negative if available exceeds it.
   */
  public ThrottlingStatistics(long availableQuota, long maxRequestsPerPeriod, long timeUntilNextTimeFrame) {
    this.availableQuota = availableQuota;
    this.maxRequestPerPeriod = maxRequestsPerPeriod;
    this.remainingFrame = timeUntilNextTimeFrame;
  }

  @Override
  public long currentRequests() {
    // The served count is the maximum minus what is still available; a maximum of 100 with 30
    // available reports 70.
    return maxRequestPerPeriod - availableQuota;
  }

  @Override
  public long currentAvailableRequests() {
    return availableQuota;
  }

  @Override
  public long maximumAllowedRequests() {
    return maxRequestPerPeriod;
  }

  @Override
  public long remainingFrame() {
    return remainingFrame;
  }

  /**
   * Two snapshots are equal only when all three stored values match.
   */
  @Override
  public boolean equals(Object anotherObject) {
    if (anotherObject == null ||  !(anotherObject instanceof ThrottlingStatistics)) {
      return false;
    }

    final ThrottlingStatistics otherStatistics = (ThrottlingStatistics)anotherObject;
    return availableQuota == otherStatistics.availableQuota
        && maxRequestPerPeriod == otherStatistics.maxRequestPerPeriod
        && remainingFrame == otherStatistics.remainingFrame;
  }

  @Override
  public String toString() {
    return "{Available: " + availableQuota + " - MaxRequests: " + maxRequestPerPeriod + " - RemainingFrame: " + remainingFrame + "}";
  }
}
