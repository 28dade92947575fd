/*
 * When the Timer fires this task, it hands work to a Mule Scheduler that asks the guard endpoint
 * whether the request is now allowed. It then passes the resulting status to the task resolver.
 */
package com.garletia.extension.policies.throttling.guardian.queue;

import com.garletia.extension.policies.throttling.guardian.GuardEndpoint;
import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.extension.policies.throttling.guardian.status.operation.TaskResolver;

import java.util.TimerTask;

import org.mule.runtime.api.scheduler.Scheduler;

public class RequestTask extends TimerTask {

  private GuardEndpoint guardEndpoint;
  private TaskResolver taskResolver;
  private Scheduler scheduler;

  public RequestTask(GuardEndpoint guardEndpoint, TaskResolver taskResolver, Scheduler scheduler) {
    this.guardEndpoint = guardEndpoint;
    this.taskResolver = taskResolver;
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    Runnable nonBlockingOperation = () -> {
      Status status = guardEndpoint.allowsRequest();
      taskResolver.process(status);
    };

    // A Timer runs its tasks one after another on one thread, so the guard check is moved off that
    // thread to avoid delaying later scheduled tasks.
    scheduler.execute(nonBlockingOperation);
  }

}
