package com.garletia.extension.policies.throttling.guardian;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.status.Status;

import org.mule.runtime.api.lifecycle.Disposable;

public interface Guardian extends Identity, Disposable{

  /**
   * It returns the status of the request.
   *
   * @return The status
   */
  Status allowsRequest();

  /**
   * After disposal a Cerberus rejects every request.
   */
  void dispose();
}
