/*
 * Contract for sizing one quota request to the shared pool.
 */
package com.garletia.extension.policies.throttling.guardian.quota.formula;

public interface QuotaFormula {

  long expectedQuota();

}
