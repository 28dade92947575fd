package com.garletia.extension.policies.throttling.guardian.status;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.guardian.status.visitor.StatusVisitor;

import java.util.concurrent.Callable;

public abstract class Status {

  protected final GuardianStatistics statistics;

  public Status(GuardianStatistics statistics) {
    this.statistics = statistics;
  }

  public abstract Status accept(StatusVisitor statusVisitor);

  public GuardianStatistics statistics() {
    return statistics;
  }

  /**
   * Combines this status with a second check that is evaluated lazily. Each subclass decides
   * whether the callable runs at all.
   */
  public abstract Status and(Callable<Status> otherStatus);

  protected Status safelyCall(Callable<Status> otherStatus) {
    try {
      return otherStatus.call();
    } catch (Exception e) {
      // Any failure thrown by the callable is rethrown as a RuntimeException naming this status
      // type, with the failure as its cause.
      throw new RuntimeException("Cannot perform AND operation between an " + getClass().getSimpleName() + " status and another", e);
    }
  }
}
