/*
 * Turns a status into either a pass-through or an exception: accepted statuses come back
 * unchanged, while rejected and unqueued ones are thrown as response exceptions carrying their
 * statistics. It never queues or retries.
 */
package com.garletia.extension.policies.throttling.guardian.status.operation;

import com.garletia.extension.policies.throttling.api.response.QueuingLimitReached;
import com.garletia.extension.policies.throttling.api.response.QuotaExceeded;
import com.garletia.extension.policies.throttling.guardian.status.Accepted;
import com.garletia.extension.policies.throttling.guardian.status.Rejected;
import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.extension.policies.throttling.guardian.status.Unqueued;

public class ProcessStatistics extends StatusOperation {

  @Override
  public Status visit(Rejected rejectedStatus) {
    // Quota exhaustion reaches the caller as a thrown QuotaExceeded rather than a returned status.
    throw new QuotaExceeded(rejectedStatus.statistics());
  }

  @Override
  public Status visit(Accepted acceptedStatus) {
    return acceptedStatus;
  }

  @Override
  public Status visit(Unqueued unqueuedStatus) {
    throw new QueuingLimitReached(unqueuedStatus.statistics());
  }
}
