/*
 * Builds the rate-limit Guardian for one tier. When the configuration is in a cluster, it uses an
 * object-store builder and prefixes both ids with the cluster id; otherwise it uses a standalone
 * builder keyed by the context id. If persistence is on, it schedules persistence and seeds the
 * builder with the last state read back for the same identity. The build description is logged at
 * debug on both success and failure, and failures are rethrown.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.factory.ratelimit;

import com.garletia.extension.policies.throttling.guardian.Guardian;
import com.garletia.extension.policies.throttling.guardian.cerberus.builder.CerberusBuilder;
import com.garletia.extension.policies.throttling.guardian.cerberus.builder.ObjectStoreCerberusBuilder;
import com.garletia.extension.policies.throttling.guardian.cerberus.builder.StandaloneCerberusBuilder;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ratelimit.RateLimitConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.factory.CerberusFactory;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.persistence.configuration.PersistenceConfiguration;
import com.garletia.extension.policies.throttling.guardian.persistence.reader.StateReader;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;

public class RateLimitFactory extends CerberusFactory<RateLimitConfiguration> {

    public RateLimitFactory(RateLimitConfiguration configuration) {
        super("Rate Limit", configuration);
    }

    @Override
    public Guardian create(String uniqueId, SingleTier tier) {
        // Declared outside the try so build can be called after the handler has run.
        CerberusBuilder cerberusBuilder;
        try {

            Identity identity;

            if (configuration.isInCluster()) {
                // Worked example: clusterId "c", nodeId "n1" and uniqueId "u" give unique id "c-u"
                // and node id "c-n1".
                identity = identity(getClusterUniqueId(uniqueId), getClusterNodeId(), configuration);
                cerberusBuilder = distributedBuilder(identity, tier, configuration);
                log.distributed(identity);
            } else {
                // Standalone mode uses the context id as the node id.
                identity = identity(uniqueId, configuration.muleContextId(), configuration);
                cerberusBuilder = standaloneBuilder(identity, tier, configuration);
                log.standalone(identity);
            }

            log.tier(tier);

            if (configuration.shouldPersist()) {
                // Persistence is scheduled first because the returned PersistenceConfiguration
                // supplies the memory that the state reader needs.
                PersistenceConfiguration persistenceConfiguration = schedulePersistence(identity, cerberusBuilder);
                State lastKnownState = setLastKnownState(identity, cerberusBuilder, persistenceConfiguration);
                log.persistence(persistenceConfiguration, lastKnownState);
            }
        } catch (Exception e) {
            log.fatalError("Failed to create algorithm");
            LOGGER.error("Unknown error when building Rate Limit Cerberus", e);
            // Rethrowing Exception compiles without a throws clause because the try body throws no
            // checked exceptions, so only unchecked ones reach this handler.
            throw e;
        } finally {
            // Runs on both paths, so after a failure the debug text ends with the fatal error
            // line.
            LOGGER.debug(log.toString());
        }

        // Runs outside the try, so an exception from build is neither logged by the handler above
        // nor added to the build log.
        return cerberusBuilder.build();
    }

    private String getClusterNodeId() {
        return configuration.cluster().clusterId() + "-" + configuration.cluster().nodeId();
    }

    private String getClusterUniqueId(String uniqueId) {
        return configuration.cluster().clusterId() + "-" + uniqueId;
    }

    private CerberusBuilder standaloneBuilder(Identity identity, SingleTier tier, RateLimitConfiguration configuration) {
        // The standalone and distributed builders get the same request count, period and starting
        // time; only the distributed one also receives the cluster configuration.
        return new StandaloneCerberusBuilder(identity, configuration.clock())
                .requests(tier.requests(), tier.period())
                .startingAt(configuration.startingTime());
    }

    private CerberusBuilder distributedBuilder(Identity identity, SingleTier tier, RateLimitConfiguration configuration) {
        return new ObjectStoreCerberusBuilder(identity, configuration.clock(), configuration.cluster())
                .requests(tier.requests(), tier.period())
                .startingAt(configuration.startingTime());
    }

    private State setLastKnownState(Identity identity, CerberusBuilder cerberusBuilder, PersistenceConfiguration persistenceConfiguration) {
        // Reads the stored state for this identity and hands it to the builder; it is returned
        // only so it can be logged.
        State lastKnownState = new StateReader(persistenceConfiguration.memory()).read(identity);
        cerberusBuilder.lastKnownState(lastKnownState);
        return lastKnownState;
    }

    private PersistenceConfiguration schedulePersistence(Identity identity, CerberusBuilder cerberusBuilder) {
        // Persistence settings are looked up by the algorithm id, so they depend on the cluster
        // prefix chosen above.
        PersistenceConfiguration persistenceConfiguration = configuration.persistence(identity.algorithmId());
        cerberusBuilder.schedulePersistence(persistenceConfiguration);
        return persistenceConfiguration;
    }

}
