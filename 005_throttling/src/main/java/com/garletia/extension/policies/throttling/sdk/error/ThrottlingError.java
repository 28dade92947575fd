package com.garletia.extension.policies.throttling.sdk.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Contains definitions for all the possible throttling policy failures
 */
public enum ThrottlingError implements ErrorTypeDefinition<ThrottlingError> {

  /**
   * Quota limits are exceeded for the current API client.
   */
  QUOTA_EXCEEDED,

  /**
   * API client is explicitly forbidden to be part of the current throttling policy.
   */
  FORBIDDEN_CLIENT,

  /**
   * Current API client is unknown to the current throttling policy.
   */
  UNKNOWN_API,

  /**
   * Current API client has reached the maximum number of requests which can be queued.
   */
  QUEUING_LIMIT_REACHED
}
