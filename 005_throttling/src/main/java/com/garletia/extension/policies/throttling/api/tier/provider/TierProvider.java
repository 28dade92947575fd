/*
 * Base for the throttling tier providers. Subclasses decide which tier applies to a request
 * selector, and idGenerator wraps that result in a TierIdGenerator. initialise and dispose are
 * empty hooks that subclasses holding resources override.
 */
package com.garletia.extension.policies.throttling.api.tier.provider;

import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.api.tier.selector.TierGroup;
import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.idgenerator.IdGenerator;
import com.garletia.extension.policies.throttling.guardian.idgenerator.TierIdGenerator;
import com.garletia.extension.policies.throttling.sdk.connector.ExtensionConfiguration;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

public abstract class TierProvider {

    @Parameter
    @Optional
    protected List<TierGroup> keys;

    public TierProvider(List<TierGroup> keys) {
        // A null list becomes empty, so subclasses can stream over keys without a null check.
        this.keys = keys != null ? keys : new ArrayList<>();
    }

    public abstract Tier tiers(Selector selector, AuthenticationHandler authenticationHandler);

    public void initialise(ExtensionConfiguration configuration) {
        // To be overridden by child classes
    }

    public void dispose() {
        // To be overridden by child classes
    }

    public IdGenerator<Algorithm, SingleTier> idGenerator(String id, Selector selector, AuthenticationHandler authenticationHandler) {
        // tiers runs on every call, so any validation or authentication work a subclass does there
        // repeats each time an id generator is built.
        return new TierIdGenerator(id, selector, tiers(selector, authenticationHandler));
    }
}
