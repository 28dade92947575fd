/*
 * Fluent builder that collects available quota, per-period maximum and time until the next frame,
 * then passes them unchanged to a new ThrottlingStatistics.
 */
package com.garletia.extension.policies.throttling.guardian.statistics;

public class StatisticsBuilder {

  private long availableQuota;
  private long maxRequestsPerPeriod;
  private long timeUntilNextFrame;

  public StatisticsBuilder availableQuota(long availableQuota) {
    this.availableQuota = availableQuota;
    return this;
  }

  public StatisticsBuilder maxRequests(long maxRequestsPerPeriod) {
    this.maxRequestsPerPeriod = maxRequestsPerPeriod;
    return this;
  }

  public StatisticsBuilder timeUntilNextFrame(long timeUntilNextTimeFrame) {
    this.timeUntilNextFrame = timeUntilNextTimeFrame;
    return this;
  }

  /**
   * Any value that was never set is passed as zero, the long field default.
   */
  public ThrottlingStatistics build() {
    return new ThrottlingStatistics(this.availableQuota, this.maxRequestsPerPeriod, this.timeUntilNextFrame);
  }

}
