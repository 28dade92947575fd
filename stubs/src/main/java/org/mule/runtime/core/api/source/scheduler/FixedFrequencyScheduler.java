// Stand-in for the host API: runs a job at a fixed frequency after a start delay.
package org.mule.runtime.core.api.source.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedFrequencyScheduler extends Scheduler {

  private static final Logger LOGGER = LoggerFactory.getLogger(FixedFrequencyScheduler.class);

  private long frequency = 1000;
  private long startDelay;
  private TimeUnit timeUnit = TimeUnit.MILLISECONDS;

  public void setFrequency(long frequency) {
    this.frequency = frequency;
  }

  public void setStartDelay(long startDelay) {
    this.startDelay = startDelay;
  }

  public void setTimeUnit(TimeUnit timeUnit) {
    this.timeUnit = timeUnit;
  }

  @Override
  public ScheduledFuture<?> schedule(ScheduledExecutorService executor, Runnable job) {
    // A failing run is logged and the next one still comes.
    return executor.scheduleAtFixedRate(() -> {
      try {
        job.run();
      } catch (RuntimeException | Error e) {
        LOGGER.debug("Scheduled job failed: {}", e.toString());
      }
    }, startDelay, frequency, timeUnit);
  }
}
