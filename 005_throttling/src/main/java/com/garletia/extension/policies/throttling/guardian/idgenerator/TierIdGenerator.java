/*
 * Names the throttling tiers of one operation and selector: masterId gives an Algorithm whose id
 * covers the whole tier, and create gives each single tier an id from its limits plus a running
 * position. newContext restarts that position at zero.
 */
package com.garletia.extension.policies.throttling.guardian.idgenerator;

import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

public class TierIdGenerator implements IdGenerator<Algorithm, SingleTier> {

	private final String operationId;
	private final Selector selector;
	private final Algorithm algorithm;

	private int tierIndex;
	
	public TierIdGenerator(String operationId, Selector selector, Tier tier) {
		this.operationId = operationId;
		this.tierIndex = 0;
		this.selector = selector;
		
		// Evaluated on each algorithmId call, so the selector description is read at that moment,
		// not here.
		this.algorithm = () -> operationId + selector.description() + "-" + tier;
	}
	
	@Override
	public void newContext() {
		tierIndex = 0;
	}
	
	@Override
	public Algorithm masterId() {
		return algorithm;
	}
	
	@Override
	public String create(SingleTier tier) {
		// Example: operation "op", selector description "ip", 5 requests per 1000 ms gives
		// "op-ip-5-1000-0" on the first call; the index keeps equal single tiers apart.
		final String singleTierId =  operationId + "-" + selector.description() + "-" + tier.requests() + "-" + tier.period().inMillis() + "-" + tierIndex;
		tierIndex++;
		return singleTierId;
	}

	
}
