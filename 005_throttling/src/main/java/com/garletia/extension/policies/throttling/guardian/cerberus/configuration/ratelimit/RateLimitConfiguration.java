/*
 * Rate-limit configuration that runs either standalone or distributed across a cluster. Cluster
 * mode needs both the clusterizable flag and a ClusterManager. The cluster settings object is
 * created lazily on first request and then cached. Persistence configurations are built per
 * partition over the local persistent object store and remembered, so dispose can release each of
 * them along with the cluster schedulers.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ratelimit;

import com.garletia.extension.policies.throttling.api.guardian.GuardianManager;
import com.garletia.extension.policies.throttling.api.tier.provider.TierProvider;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfigurationVisitor;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ThrottlingClusterConfiguration;
import com.garletia.extension.policies.throttling.guardian.memory.distributed.ObjectStoreMemory;
import com.garletia.extension.policies.throttling.guardian.persistence.configuration.PersistenceConfiguration;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.api.time.TimeSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RateLimitConfiguration extends CerberusConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(RateLimitConfiguration.class);
    private final boolean clusterizable;
    private final ClusterManager clusterManager;

    private final LockFactory lockFactory;
    private final TimeSupplier timeSupplier;
    private final ObjectStoreManager objectStoreManager;
    private final ObjectStoreManager localObjectStoreManager;
    private final SchedulerService schedulerService;

    /**
     * Every PersistenceConfiguration handed out by persistence, kept so dispose can release them.
     */
    private final List<PersistenceConfiguration> createdConfigs;

    /**
     * Null until cluster() is first called; dispose checks for this before disposing it.
     */
    private RateLimitClusterConfiguration rateLimitClusterConfiguration;

    public RateLimitConfiguration(String muleContextId, GuardianManager guardianManager, TierProvider tierProvider,
            boolean clusterizable, ClusterManager clusterManager, LockFactory lockFactory, TimeSupplier timeSupplier,
            ObjectStoreManager objectStoreManager, ObjectStoreManager localObjectStoreManager,
            SchedulerService schedulerService) {
        super(muleContextId, guardianManager, tierProvider);
        this.clusterizable = clusterizable;
        this.clusterManager = clusterManager;
        this.lockFactory = lockFactory;
        this.timeSupplier = timeSupplier;
        this.objectStoreManager = objectStoreManager;
        this.localObjectStoreManager = localObjectStoreManager;
        this.schedulerService = schedulerService;

        this.createdConfigs = new ArrayList<>();
    }

    public boolean isInCluster() {
        // A cluster manager alone is not enough; the clusterizable flag must also be set, and this
        // result also selects the distributed or standalone algorithm name.
        return this.clusterizable && this.clusterManager != null;
    }

    public ThrottlingClusterConfiguration cluster() {
        // Built on the first call without checking isInCluster, then reused, so every caller
        // shares the same per-thread-name scheduler map.
        if (rateLimitClusterConfiguration == null) {
            rateLimitClusterConfiguration =
                    new RateLimitClusterConfiguration(clusterManager, lockFactory, objectStoreManager, timeSupplier, schedulerService);
        }
        return rateLimitClusterConfiguration;
    }

    public boolean shouldPersist() {
        // Reads the gateway's throttling setting through a new GatewayConfiguration on each call
        // rather than a value fixed at construction.
        return new GatewayConfiguration().throttling().shouldPersist();
    }

    public PersistenceConfiguration persistence(String partitionName) {
        // Each call builds a new wrapper and a new PersistenceConfiguration, even for a partition
        // name already used. The underlying store is shared, because getOrCreateObjectStore
        // returns the existing store for that name.
        final ObjectStoreMemory objectStore = new ObjectStoreMemory(localPersistentObjectStore(partitionName));
        PersistenceConfiguration persistenceConfiguration = new PersistenceConfiguration(objectStore, schedulerService);
        createdConfigs.add(persistenceConfiguration);
        return persistenceConfiguration;
    }

    @Override
    public <T> T accept(CerberusConfigurationVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String algorithmType() {
        return isInCluster() ? "rate-limit-distributed-algorithm-" : "rate-limit-standalone-algorithm-";
    }

    @Override
    public void dispose() {
        LOGGER.trace("RateLimit configuration is disposing the following configurations: " + createdConfigs);
        createdConfigs.forEach(PersistenceConfiguration::dispose);

        // Skipped when cluster() was never called, since no schedulers exist then.
        if(rateLimitClusterConfiguration != null) {
            rateLimitClusterConfiguration.dispose();
        }
    }

    private ObjectStore<Serializable> localPersistentObjectStore(String partitionName) {
        // Uses the local manager, not the one given to the cluster settings, and marks the store
        // persistent.
        return this.localObjectStoreManager.getOrCreateObjectStore(partitionName, ObjectStoreSettings
                .builder()
                .persistent(true)
                .build());
    }
}
