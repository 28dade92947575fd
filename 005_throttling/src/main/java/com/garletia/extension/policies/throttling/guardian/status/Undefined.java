/*
 * A status without statistics whose AND evaluates and returns the other status, so Undefined AND X
 * yields X.
 */
package com.garletia.extension.policies.throttling.guardian.status;

import com.garletia.extension.policies.throttling.guardian.status.visitor.StatusVisitor;

import java.util.concurrent.Callable;

public class Undefined extends Status {

  public Undefined() {
    super(null);
  }

  @Override
  public Status accept(StatusVisitor statusVisitor) {
    // Visiting returns this status untouched and never calls the visitor.
    return this;
  }

  @Override
  public Status and(Callable<Status> otherStatus) {
    return safelyCall(otherStatus);
  }
}
