/*
 * Holds the settings every guard configuration shares: the runtime context id, the guardian
 * manager, and a tier provider that handles tier and id-generator lookups. Subclasses name their
 * algorithm through algorithmType. Callers branch on the concrete configuration by calling accept,
 * which hands it to the matching CerberusConfigurationVisitor overload, so no casts are needed.
 * Each subclass supplies its own dispose.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.configuration;

import com.garletia.extension.policies.throttling.api.guardian.GuardianManager;
import com.garletia.extension.policies.throttling.api.tier.provider.TierProvider;
import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.idgenerator.IdGenerator;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

public abstract class CerberusConfiguration implements Disposable {

    private final String muleContextId;
    private final GuardianManager guardianManager;
    private final TierProvider tierProvider;

    public CerberusConfiguration(String muleContextId, GuardianManager guardianManager, TierProvider tierProvider) {
        this.muleContextId = muleContextId;
        this.guardianManager = guardianManager;
        this.tierProvider = tierProvider;
    }

    public Tier tiers(Selector selector, AuthenticationHandler authenticationHandler) {
        return tierProvider.tiers(selector, authenticationHandler);
    }

    public GuardianManager guardianManager() {
        return guardianManager;
    }

    public String muleContextId() {
        return muleContextId;
    }

    public Clock clock() {
        return Clock.system();
    }

    /**
     * Evaluated on every call, so each call gives the current moment; a caller that needs one
     * fixed start time must keep the first value it gets.
     */
    public DateTime startingTime() {
        return DateTime.now();
    }

    public abstract <T> T accept(CerberusConfigurationVisitor<T> visitor);

    /**
     * Subclasses return a prefix ending in a hyphen that tells the algorithm family and whether it
     * runs distributed or standalone.
     */
    public abstract String algorithmType();

    public IdGenerator<Algorithm, SingleTier> idGenerator(String id, Selector selector,
                                                          AuthenticationHandler authenticationHandler) {
        return tierProvider.idGenerator(id, selector, authenticationHandler);
    }
}
