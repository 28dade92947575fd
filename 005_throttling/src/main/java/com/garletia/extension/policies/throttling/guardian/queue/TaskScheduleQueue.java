/*
 * Contract for scheduling delayed TimerTasks and reserving or releasing pending-request slots.
 */
package com.garletia.extension.policies.throttling.guardian.queue;

import java.util.TimerTask;

public interface TaskScheduleQueue {

  boolean queue(TimerTask requestTask, long delay);

  boolean takeSlot();

  boolean freeSlot();

  void shutdown();
}
