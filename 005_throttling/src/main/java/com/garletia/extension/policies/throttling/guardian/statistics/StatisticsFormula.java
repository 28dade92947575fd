/*
 * Contract for computing how many requests are still available.
 */
package com.garletia.extension.policies.throttling.guardian.statistics;

public interface StatisticsFormula {

  long availableQuota();

}
