// Stand-in for the gateway runtime API: a limit on requests, made of single tiers.
package com.garletia.mule.runtime.gw.api.contract.tier;

import java.util.List;

public interface Tier {

  List<SingleTier> flattened();
}
