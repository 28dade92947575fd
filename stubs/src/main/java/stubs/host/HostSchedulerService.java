// Stand-in for the host runtime: the scheduler service, each scheduler a JDK thread pool.
package stubs.host;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

public class HostSchedulerService implements SchedulerService {

  private static final int CPU_LIGHT_THREADS = 2 * Runtime.getRuntime().availableProcessors();
  private static final int IO_THREADS = 16;

  @Override
  public Scheduler cpuLightScheduler() {
    return new HostScheduler("cpu-light", CPU_LIGHT_THREADS);
  }

  @Override
  public Scheduler ioScheduler() {
    return ioScheduler(SchedulerConfig.config());
  }

  @Override
  public Scheduler ioScheduler(SchedulerConfig config) {
    return scheduler(config, "io", IO_THREADS);
  }

  @Override
  public Scheduler customScheduler(SchedulerConfig config) {
    return scheduler(config, "custom", 1);
  }

  private static Scheduler scheduler(SchedulerConfig config, String name, int threads) {
    return new HostScheduler(config.getName() != null ? config.getName() : name,
                             config.getMaxConcurrentTasks() != null ? config.getMaxConcurrentTasks() : threads);
  }
}
