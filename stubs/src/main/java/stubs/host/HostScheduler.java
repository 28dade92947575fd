// Stand-in for the host runtime: a scheduler on a JDK thread pool of daemon threads.
package stubs.host;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;

public class HostScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

  public HostScheduler(String name, int threads) {
    super(threads, new java.util.concurrent.ThreadFactory() {

      private final AtomicInteger count = new AtomicInteger();

      @Override
      public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      }
    });
  }

  @Override
  public void stop() {
    shutdown();
    try {
      if (!awaitTermination(5, TimeUnit.SECONDS)) {
        shutdownNow();
      }
    } catch (InterruptedException e) {
      shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
