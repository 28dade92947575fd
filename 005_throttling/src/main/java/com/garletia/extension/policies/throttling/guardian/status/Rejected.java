/*
 * Represents a rejected request with its statistics and dispatches visitors to their Rejected
 * overload.
 */
package com.garletia.extension.policies.throttling.guardian.status;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.guardian.status.visitor.StatusVisitor;

import java.util.concurrent.Callable;

public class Rejected extends Status {

  public Rejected(GuardianStatistics statistics) {
    super(statistics);
  }

  @Override
  public Status accept(StatusVisitor statusVisitor) {
    return statusVisitor.visit(this);
  }

  @Override
  public Status and(Callable<Status> otherStatus) {
    // Short-circuits AND: the other status's callable is never invoked, so rejection wins and that
    // work is skipped.
    return this;
  }
}
