/*
 * Caches composite guardians under the algorithm id of an id generator's master identity, and
 * builds each one through CompositeGuardianFactory the first time that id is requested.
 * createGuardian checks the cache and inserts under one lock, so callers that share a master id
 * get the same instance. lookup reads the map directly. Disposing the manager disposes every
 * cached guardian.
 */
package com.garletia.extension.policies.throttling.api.guardian;

import com.garletia.extension.policies.throttling.guardian.Guardian;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfiguration;
import com.garletia.extension.policies.throttling.guardian.factory.CompositeGuardianFactory;
import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.idgenerator.IdGenerator;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages {@link Guardian} life cycle
 */
public class GuardianManager implements Disposable {

    private static final Logger LOGGER = LoggerFactory.getLogger(GuardianManager.class);
    /**
     * Keyed by Algorithm.algorithmId(). Entries are only ever added, and only by createGuardian.
     */
    private final Map<String, Guardian> cachedGuardians = new HashMap<>();

    public GuardianManager() throws Exception {
    }

    /**
     * @param identity a guardian id
     * @return optional guardian
     */
    public Optional<Guardian> lookup(Algorithm identity) {
        Optional<Guardian> possibleGuardian = Optional.empty();
        // containsKey is checked first so that a missing id can be logged. A key mapped to null
        // still yields an empty Optional through ofNullable.
        if (cachedGuardians.containsKey(identity.algorithmId())) {
            possibleGuardian = Optional.ofNullable(cachedGuardians.get(identity.algorithmId()));
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Lookup did not find guardian with id: {}", identity.algorithmId());
        }

        return possibleGuardian;
    }

    /**
     * Creates a guardian given a tier and an id
     *
     * @param tier            tier params
     * @param idGenerator     unique guardian that has been generated given a tier
     * @param cerberusConfigs configure the cerberus nodes
     * @return a new guardian
     */
    public Guardian createGuardian(Tier tier, IdGenerator<Algorithm, SingleTier> idGenerator,
                                   CerberusConfiguration cerberusConfigs) {
        // Locks on the class object, so creation is serialized across every GuardianManager
        // instance. The lookup and the put run as one step, so two threads asking for the same
        // master id build only one guardian.
        synchronized (GuardianManager.class) {
            Optional<Guardian> lookup = lookup(idGenerator.masterId());
            // An existing guardian is returned as it is, even if the tier passed now differs from
            // the one it was built with.
            if (lookup.isPresent()) {
                return lookup.get();
            }

            Guardian compositeGuardian = new CompositeGuardianFactory(tier, idGenerator).create(cerberusConfigs);
            String masterId = idGenerator.masterId().algorithmId();
            cachedGuardians.put(masterId, compositeGuardian);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Guardian {} has been created. Detail: {}", masterId, compositeGuardian.toString());
            }

            return compositeGuardian;
        }
    }

    @Override
    public void dispose() {
        // The map keeps its entries after their guardians are disposed.
        cachedGuardians.values().forEach(Guardian::dispose);
    }
}
