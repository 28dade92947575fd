package com.garletia.extension.policies.throttling.guardian.quota;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;
import com.garletia.extension.policies.throttling.guardian.statistics.ThrottlingStatistics;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;

import org.mule.runtime.api.lifecycle.Disposable;

/**
 * T is the implementing type, so chained calls keep the concrete quota.
 */
public interface Quota<T extends Quota> extends Disposable {

  /**
   * Resets current quota used. Starting a new time frame.
   *
   * @return Quota updated.
   */
  T frameHasBeenReset();

  /**
   * Request quota from shared source if needed.
   *
   * @return Quota updated.
   */
  T aboutToQuery();

  /**
   * @return Number of requests already served by this machine in the current time frame.
   */
  long served();

  /**
   * @return Total quota held locally.
   */
  long total();

  /**
   * Serve the request using our quota
   * @return Quota updated
   */
  T serve();

  /**
   * Figures for the caller: available quota, maximum requests and time until the next frame.
   */
  ThrottlingStatistics statistics(TimeFrame lastFrame);

  /**
   * Snapshot of this quota for persistence, taken within the given frame.
   */
  State currentStateGiven(GuardianStatistics statistics, TimeFrame inCurrentFrame);
}
