package com.garletia.extension.policies.throttling.guardian.statistics;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;

/**
 *
 * This class is the default statistics implementation retrieval for limits that do
 * not have a statistics implementation. It will raise an exception as it cannot be
 * obtained.
 *
 */
public class NoStatistics implements GuardianStatistics {

  private static final long serialVersionUID = 2826490037135822142L;

  /**
   * Every getter throws RuntimeException, so this may only be used where statistics are never
   * read.
   */
  @Override
  public long currentRequests() {
    throw new RuntimeException("There are no statistics");
  }

  @Override
  public long currentAvailableRequests() {
    throw new RuntimeException("There are no statistics");
  }

  @Override
  public long maximumAllowedRequests() {
    throw new RuntimeException("There are no statistics");
  }

  @Override
  public long remainingFrame() {
    throw new RuntimeException("There are no statistics");
  }

}
