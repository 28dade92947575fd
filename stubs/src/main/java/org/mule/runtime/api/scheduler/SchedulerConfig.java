// Stand-in for the host API: the settings of a scheduler.
package org.mule.runtime.api.scheduler;

public final class SchedulerConfig {

  private String name;
  private Integer maxConcurrentTasks;

  private SchedulerConfig() {}

  public static SchedulerConfig config() {
    return new SchedulerConfig();
  }

  public SchedulerConfig withName(String name) {
    this.name = name;
    return this;
  }

  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    this.maxConcurrentTasks = maxConcurrentTasks;
    return this;
  }

  /**
   * Whether a task may wait for a free thread; the host's pools always queue tasks.
   */
  public SchedulerConfig withWaitAllowed(boolean waitAllowed) {
    return this;
  }

  public String getName() {
    return name;
  }

  public Integer getMaxConcurrentTasks() {
    return maxConcurrentTasks;
  }
}
