/*
 * Supplies a Clock through its single accessor.
 */
package com.garletia.extension.policies.throttling.guardian.time.clock;

import com.garletia.mule.runtime.gw.api.time.clock.Clock;

public interface SharedClock {

  Clock clock();
}
