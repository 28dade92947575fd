/*
 * Schedules delayed tasks on a single named Timer with no cap on how many are pending, so taking
 * and freeing a slot always succeed.
 */
package com.garletia.extension.policies.throttling.guardian.queue;

import java.util.Timer;
import java.util.TimerTask;

public class RequestQueue implements TaskScheduleQueue {

  private Timer pendingRequests;

  public RequestQueue() {
    this.pendingRequests = new Timer("agw-throttling-reattempt-scheduler");
  }

  @Override
  public boolean queue(TimerTask requestTask, long delay) {
    pendingRequests.schedule(requestTask, delay);
    return true;
  }

  @Override
  public boolean takeSlot() {
    return true;
  }

  @Override
  public boolean freeSlot() {
    return true;
  }

  @Override
  public void shutdown() {
    pendingRequests.cancel();
  }
}
