/*
 * Turns one configuration and a tier set into a CompositeGuardian that holds one Guardian per
 * flattened single tier. For each tier, the id generator supplies a unique id, and the
 * configuration picks its factory through the visitor callbacks below. newContext is called once
 * per create, before any id is requested.
 */
package com.garletia.extension.policies.throttling.guardian.factory;

import com.garletia.extension.policies.throttling.guardian.CompositeGuardian;
import com.garletia.extension.policies.throttling.guardian.Guardian;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfigurationVisitor;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ratelimit.RateLimitConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.throttling.ThrottlingConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.factory.CerberusFactory;
import com.garletia.extension.policies.throttling.guardian.cerberus.factory.ratelimit.RateLimitFactory;
import com.garletia.extension.policies.throttling.guardian.cerberus.factory.throttling.ThrottlingFactory;
import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.idgenerator.IdGenerator;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

public class CompositeGuardianFactory implements CerberusConfigurationVisitor<CerberusFactory> {

    /**
     * Tiers and the id generator are kept across create calls; the generator is told to start a
     * new context at the start of each call.
     */
    private final Tier tiers;
    private final IdGenerator<Algorithm, SingleTier> idGenerator;

    public CompositeGuardianFactory(Tier tiers, IdGenerator<Algorithm, SingleTier> idGenerator) {
        this.tiers = tiers;
        this.idGenerator = idGenerator;
    }

    public Guardian create(CerberusConfiguration configuration) {
        // Must come before the loop so that every id for this composite is requested within the
        // same context.
        this.idGenerator.newContext();
        CompositeGuardian compositeGuardian = new CompositeGuardian();

        // Guardians are added in flattened tier order; an empty tier set yields an empty
        // composite.
        tiers.flattened().forEach((SingleTier tier) -> {
            Guardian guardian = createGuardian(tier, idGenerator, configuration);
            compositeGuardian.add(guardian);
        });

        return compositeGuardian;
    }

    /**
     * The parameter shadows the field and uses the raw IdGenerator type; callers in this class
     * pass the field itself.
     */
    private Guardian createGuardian(SingleTier tier, IdGenerator idGenerator, CerberusConfiguration configuration) {
        String tierUniqueId = idGenerator.create(tier);
        // A new factory is built for each tier, so each factory's log describes exactly one build.
        return factory(configuration).create(tierUniqueId, tier);
    }

    // Double dispatch: the configuration picks the matching visit overload
    private CerberusFactory factory(CerberusConfiguration configuration) {
        return configuration.accept(this);
    }

    @Override
    public CerberusFactory visit(RateLimitConfiguration rateLimitConfiguration) {
        // Rate-limit configurations get the factory that supports cluster mode and persistence.
        return new RateLimitFactory(rateLimitConfiguration);
    }

    @Override
    public CerberusFactory visit(ThrottlingConfiguration throttlingConfiguration) {
        // Throttling configurations get the factory that always builds a standalone, rolling-frame
        // algorithm.
        return new ThrottlingFactory(throttlingConfiguration);
    }
}
