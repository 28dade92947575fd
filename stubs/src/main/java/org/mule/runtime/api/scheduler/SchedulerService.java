// Stand-in for the host API: gives schedulers.
package org.mule.runtime.api.scheduler;

public interface SchedulerService {

  Scheduler cpuLightScheduler();

  Scheduler ioScheduler();

  Scheduler ioScheduler(SchedulerConfig config);

  Scheduler customScheduler(SchedulerConfig config);
}
