package com.garletia.extension.policies.throttling.guardian.quota.store;

/**
 *
 * This class is in charge of holding and managing locally the state of the
 * quota. This means, how many requests have been served on the current time
 * frame, current degree of freedom or current quota limit, which is the
 * sum of all the given quota. It also controls when it is time to ask
 * for more quota to the parent class.
 *
 */
public class QuotaStoreCache {

  private long served;
  private long quota;
  private long threshold;
  private boolean quotaLeft;

  /**
   * Served must lie in [0, initialQuota] and the quota must not be negative, otherwise this throws
   * IllegalArgumentException.
   */
  public QuotaStoreCache(long served, long initialQuota) {
    assertInBounds(served, initialQuota);
    this.served = served;
    this.quota = initialQuota;
    // Threshold starts at half the initial quota, but never below one: 10 gives 5, and 1 gives 1.
    this.threshold = Math.max(initialQuota / 2, 1);
    this.quotaLeft = initialQuota > 0;
  }

  public void reset() {
    this.quota = 0;
    this.served = 0;
    this.threshold = 0;
    // With the threshold at zero, approachingLimit is true at once, so the next check asks for
    // quota again.
    this.quotaLeft = true;
  }

  public void rollback(int servedRequests) {
    // Served requests are clamped at zero when more is rolled back than was counted.
    this.served = this.served - servedRequests;
    if (served < 0) {
      this.served = 0;
    }
  }

  public long quota() {
    return quota;
  }

  public long servedRequests() {
    return served;
  }

  public boolean quotaLeftInCluster() {
    return quotaLeft;
  }

  public boolean approachingLimit() {
    return served >= threshold;
  }

  public long threshold() {
    return threshold;
  }

  public void addQuota(long addingQuota) {
    if (addingQuota == 0) {
      // A zero grant means the cluster had nothing left; the local quota and threshold stay as
      // they were.
      this.quotaLeft = false;
    } else {
      this.quota += addingQuota;
      this.quotaLeft = (this.quota > 0);
      // Threshold is the new total minus half of the added chunk: quota 10 plus 6 gives 16, with
      // threshold 13.
      this.threshold = this.quota - (addingQuota / 2);
    }

  }

  public void oneRequest() {
    this.served++;
  }

  private void assertInBounds(long served, long quota) {
    if (quota < 0) {
      throw new IllegalArgumentException("Quota must be greater than zero, was: " + quota);
    }
    if (served < 0 || served > quota) {
      throw new IllegalArgumentException("Served requests is out of bounds, expecting range [0, " + quota +"].");
    }
  }

}
