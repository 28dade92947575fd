/*
 * Limits requests over a rolling time frame on top of the standalone local quota. Each served
 * request records an expiration time. Before a query, entries older than the frame start are
 * dropped, and the same number of served requests is rolled back in the local store, freeing
 * quota. When the quota is used up, statistics report how long until the oldest entry frees a
 * slot.
 */
package com.garletia.extension.policies.throttling.guardian.quota;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.quota.store.QuotaStoreCache;
import com.garletia.extension.policies.throttling.guardian.statistics.ThrottlingStatistics;
import com.garletia.extension.policies.throttling.guardian.time.frame.RollingTimeFrame;
import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class TimestampedQuota extends StandaloneQuota {

  private static final int FIRST = 0;

  private final RollingTimeFrame timeFrame;
  private final Clock clock;
  /**
   * Expiration times in the order requests were served; the head is treated as the oldest.
   */
  private List<DateTime> requestExpirationTimes;

  public TimestampedQuota(Identity identity, Clock clock, RollingTimeFrame timeFrame,
                          QuotaStoreCache quotaStoreCache) {
    super(identity, quotaStoreCache);
    this.clock = clock;
    this.timeFrame = timeFrame;
    this.requestExpirationTimes = new LinkedList<>();
  }

  @Override
  public StandaloneQuota aboutToQuery() {
    super.aboutToQuery();
    int expiredRequestAmount = removeExpiredRequests();

    if (expiredRequestAmount > 0) {
      // Rollback is skipped when nothing has expired.
      localStore.rollback(expiredRequestAmount);
    }

    return this;
  }

  /**
   * Serves the request keeping track of the time when this time frame will be freed for reuse.
   *
   * @return Quota updated
   */
  @Override
  public StandaloneQuota serve() {
    super.serve();
    // With a frame start of 1000 ms and a length of 60000 ms, the entry expires at 61000 and is
    // dropped once the frame start passes 61000.
    DateTime expirationTime = new DateTime(timeFrame.startTime().getMillis() + timeFrame.inMillis());
    requestExpirationTimes.add(expirationTime);
    return this;
  }

  @Override
  public ThrottlingStatistics statistics(TimeFrame lastFrame) {
    aboutToQuery();

    long timeUntilNextRequest = 0;
    Optional<DateTime> oldestRequest = oldestRequest();
    // A wait time is computed only when every unit of quota is served and an entry exists;
    // otherwise it stays 0.
    if (served() == total() && oldestRequest.isPresent()) {
      DateTime now = clock.now();
      // For example, with length 60000, now 70000 and the oldest entry 61000, the wait is 60000 -
      // 9000 = 51000 ms.
      timeUntilNextRequest = lastFrame.inMillis() - (now.getMillis() - oldestRequest.get().getMillis());
    }
    return statisticsQuotaAndRequests()
        .timeUntilNextFrame(timeUntilNextRequest)
        .build();
  }

  private int removeExpiredRequests() {
    DateTime expirationTime = timeFrame.startTime();

    int expiredRequests = 0;
    // Only the head is inspected, and the loop stops at the first entry not before the frame
    // start, so later entries are kept even if they are older.
    while (!expirationTimesIsEmpty() && requestExpirationTimes.get(FIRST).isBefore(expirationTime)) {
      requestExpirationTimes.remove(FIRST);
      expiredRequests++;
    }

    return expiredRequests;
  }

  private boolean expirationTimesIsEmpty() {
    return requestExpirationTimes.size() == 0;
  }

  private Optional<DateTime> oldestRequest() {
    return requestExpirationTimes.isEmpty() ? Optional.empty() : Optional.of(requestExpirationTimes.get(FIRST));
  }

}
