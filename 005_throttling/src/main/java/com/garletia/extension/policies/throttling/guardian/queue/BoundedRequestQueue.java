/*
 * Keeps a count of pending requests that can never go above a fixed limit or below zero, and
 * schedules delayed tasks on one named Timer. queue() does not check the count; callers reserve
 * and release slots separately through takeSlot and freeSlot.
 */
package com.garletia.extension.policies.throttling.guardian.queue;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class BoundedRequestQueue implements TaskScheduleQueue {

  private Timer pendingRequests;
  private AtomicInteger pendingRequestsCount;
  private long limit;

  public BoundedRequestQueue(long queuingLimit) {
    // A zero or negative limit is rejected so that at least one slot can ever be taken.
    if (queuingLimit <= 0) {
      throw new IllegalArgumentException("Queuing limit must be a number larger than zero.");
    }
    this.limit = queuingLimit;
    this.pendingRequests = new Timer("agw-throttling-reattempt-scheduler");
    this.pendingRequestsCount = new AtomicInteger(0);
  }

  @Override
  public boolean queue(TimerTask requestTask, long delay) {
    pendingRequests.schedule(requestTask, delay);
    return true;
  }

  @Override
  public boolean takeSlot() {
    // The increment happens only below the limit, so the returned old value shows whether it
    // applied. With limit 2 and count 2 the count stays 2, old equals limit, and the result is
    // false.
    long oldValue = pendingRequestsCount.getAndUpdate(value -> value < limit ? value + 1 : value);
    return oldValue != limit;
  }

  @Override
  public boolean freeSlot() {
    // The counter stops at zero, so extra frees return false instead of going negative.
    long oldValue = pendingRequestsCount.getAndUpdate(value -> value == 0 ? value : value - 1);
    return oldValue != 0;
  }

  public long limit() {
    return limit;
  }

  @Override
  public void shutdown() {
    pendingRequests.cancel();
  }
}
