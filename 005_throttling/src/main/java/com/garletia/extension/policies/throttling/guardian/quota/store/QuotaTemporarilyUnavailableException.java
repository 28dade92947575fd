/*
 * Unchecked exception raised when shared memory holds no available-quota entry for an algorithm;
 * the message carries the algorithm id.
 */
package com.garletia.extension.policies.throttling.guardian.quota.store;

import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;

public class QuotaTemporarilyUnavailableException extends RuntimeException {

  public QuotaTemporarilyUnavailableException(Algorithm algorithm) {
    super("Distributed quota is temporarily unavailable for retrieving, probably another thread is altering. "
          + "Algorithm is: " + algorithm.algorithmId());
  }
}
