// Stand-in for the MQ client library: helpers on executors.
package com.garletia.mq.restclient.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorUtils {

  /**
   * Stops taking tasks, lets the running ones end for a while, then interrupts them.
   */
  public static void stopExecutorService(ExecutorService executor) {
    executor.shutdown();
    try {
      if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
