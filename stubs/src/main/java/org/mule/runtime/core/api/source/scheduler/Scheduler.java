// Stand-in for the host API: when a polling source runs its job.
package org.mule.runtime.core.api.source.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public abstract class Scheduler {

  public abstract ScheduledFuture<?> schedule(ScheduledExecutorService executor, Runnable job);
}
