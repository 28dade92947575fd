/*
 * Represents a status that let the request through, carrying its statistics; visitors receive it
 * through their Accepted overload.
 */
package com.garletia.extension.policies.throttling.guardian.status;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.guardian.status.visitor.StatusVisitor;

import java.util.concurrent.Callable;

public class Accepted extends Status {

  public Accepted(GuardianStatistics statistics) {
    super(statistics);
  }

  @Override
  public Status accept(StatusVisitor statusVisitor) {
    return statusVisitor.visit(this);
  }

  @Override
  public Status and(Callable<Status> otherStatus) {
    // Combining with another status evaluates the other one and returns its result, so accepted
    // AND X yields X.
    return safelyCall(otherStatus);
  }
}
