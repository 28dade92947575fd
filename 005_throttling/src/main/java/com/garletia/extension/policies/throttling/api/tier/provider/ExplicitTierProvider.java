/*
 * Picks tiers from groups declared in the configuration, without a contract service. Every group
 * that matches the selector adds its tiers, and the result is one composite tier, or NoSla when
 * nothing matches. The authentication handler is left untouched.
 */
package com.garletia.extension.policies.throttling.api.tier.provider;

import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.api.tier.selector.TierGroup;
import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.idgenerator.IdGenerator;
import com.garletia.extension.policies.throttling.guardian.idgenerator.TierIdGenerator;
import com.garletia.mule.runtime.gw.api.contract.NoSla;
import com.garletia.mule.runtime.gw.api.contract.tier.CompositeTier;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

@Alias("explicit")
public class ExplicitTierProvider extends TierProvider {

    public ExplicitTierProvider() {
        // With no groups, every lookup returns NoSla until keys is filled in.
        this(new ArrayList<>());
    }

    public ExplicitTierProvider(List<TierGroup> keys) {
        super(keys);
    }

    @Override
    public Tier tiers(Selector selector, AuthenticationHandler authenticationHandler) {
        // Each group is tested against a one-element list that holds the selector. Example: with
        // three groups of which two match, the composite holds two tiers; with none matching,
        // NoSla is returned.
        List<Tier> matchingTiers = keys.stream()
                .filter(key -> key.matches(Arrays.asList(selector)))
                .map(key -> key.tiers(Arrays.asList(selector)))
                .collect(Collectors.toList());

        return matchingTiers.size() > 0
                ? new CompositeTier(matchingTiers)
                : new NoSla();
    }

    @Override
    public IdGenerator<Algorithm, SingleTier> idGenerator(String id, Selector selector, AuthenticationHandler authenticationHandler) {
        return new TierIdGenerator(id, selector, tiers(selector, authenticationHandler));
    }
}
