/*
 * Resolves a request's throttling status against a bounded pending-requests queue and reports the
 * outcome through a Mule completion callback. An accepted status completes the callback
 * successfully; a rejected one either fails it or holds a queue slot and schedules a retry task
 * after a delay. The remaining reattempts and the isQueued flag live on this one instance and
 * change across retries, so the same resolver has to be the visitor on each attempt for its slot
 * to be freed once.
 */
package com.garletia.extension.policies.throttling.guardian.status.operation;

import com.garletia.extension.policies.throttling.api.response.QueuingLimitReached;
import com.garletia.extension.policies.throttling.api.response.QuotaExceeded;
import com.garletia.extension.policies.throttling.api.response.RequestAccepted;
import com.garletia.extension.policies.throttling.api.response.XRateLimitResponse;
import com.garletia.extension.policies.throttling.guardian.GuardEndpoint;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.throttling.ThrottlingConfiguration;
import com.garletia.extension.policies.throttling.guardian.queue.RequestTask;
import com.garletia.extension.policies.throttling.guardian.queue.TaskScheduleQueue;
import com.garletia.extension.policies.throttling.guardian.status.Accepted;
import com.garletia.extension.policies.throttling.guardian.status.Rejected;
import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.extension.policies.throttling.guardian.status.Unqueued;

import java.util.TimerTask;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

public class TaskResolver extends StatusOperation {

  private TaskScheduleQueue pendingRequests;
  private final GuardEndpoint guardEndpoint;
  private final Scheduler scheduler;
  private CompletionCallback<XRateLimitResponse, Void> operation;
  /**
   * Retries still allowed; decremented once for each scheduled retry.
   */
  private long reattempts;
  private long reattemptsDelay;

  // Whether this request currently holds a slot in the pending requests queue
  private boolean isQueued = false;

  public TaskResolver(ThrottlingConfiguration configuration, long reattempts, long reattemptsDelay,
                      CompletionCallback<XRateLimitResponse, Void> operation, GuardEndpoint guardEndpoint,
                      Scheduler scheduler) {
    this.pendingRequests = configuration.pendingRequests();
    this.reattempts = reattempts;
    this.reattemptsDelay = reattemptsDelay;
    this.operation = operation;
    this.guardEndpoint = guardEndpoint;
    this.scheduler = scheduler;
  }

  @Override
  public Status visit(Rejected rejectedStatus) {
    // A first rejection must take a slot; if none is free, the callback fails with
    // QueuingLimitReached and Unqueued is returned without scheduling. Later rejections skip
    // takeSlot because the slot is already held.
    if (!isQueued && !pendingRequests.takeSlot()) {
      operation.error(new QueuingLimitReached(rejectedStatus.statistics()));
      return new Unqueued(rejectedStatus.statistics());
    }

    isQueued = true;
    // Example with reattempts 2: rejections one and two schedule retries (2 to 1, then 1 to 0);
    // rejection three frees the slot and fails with QuotaExceeded, so at most three evaluations
    // occur.
    if (reattempts == 0) {
      pendingRequests.freeSlot();
      operation.error(new QuotaExceeded(rejectedStatus.statistics()));
      return rejectedStatus;
    }

    reattempts--;
    scheduleTask(reattemptsDelay);
    // Accepted here only means a retry is pending; the callback has not been completed yet.
    return new Accepted(rejectedStatus.statistics());
  }

  @Override
  public Status visit(Accepted acceptedStatus) {
    // Only a slot this resolver took is released, so the queue's count of held slots stays
    // balanced.
    if (isQueued) {
      pendingRequests.freeSlot();
    }
    operation.success(buildResult(acceptedStatus));
    return acceptedStatus;
  }

  @Override
  public Status visit(Unqueued unqueuedStatus) {
    throw new IllegalStateException("Can't process an unqueued request");
  }

  public boolean scheduleTask(long delay) {
    // The task gets this same resolver, so the retry runs against the updated reattempts and
    // isQueued values.
    TimerTask task = new RequestTask(guardEndpoint, this, scheduler);
    return pendingRequests.queue(task, delay);
  }

  protected Result<XRateLimitResponse, Void> buildResult(Status status) {
    // Wraps the status in a RequestAccepted response as the output of the Mule result.
    return Result.<XRateLimitResponse, Void>builder().output(new RequestAccepted(status)).build();
  }
}
