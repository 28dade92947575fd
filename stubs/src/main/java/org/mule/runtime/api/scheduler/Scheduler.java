// Stand-in for the host API: an executor of the host.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

public interface Scheduler extends ScheduledExecutorService {

  /**
   * Stops taking tasks, lets the running ones end for a while, then interrupts them.
   */
  void stop();
}
