/*
 * Provides the cluster settings by reading identity from the ClusterManager and returning the lock
 * factory, object store manager and time supplier it was built with. Schedulers are created on
 * demand from the SchedulerService, one per thread name. They are kept in a map, so later calls
 * with the same name get the same instance, and dispose shuts all of them down.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ratelimit;

import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ThrottlingClusterConfiguration;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.time.TimeSupplier;

public class RateLimitClusterConfiguration implements ThrottlingClusterConfiguration {

    private final ClusterManager clusterManager;
    private final LockFactory lockFactory;
    private final ObjectStoreManager objectStoreManager;
    private final TimeSupplier timeSupplier;
    private final Map<String, Scheduler> clusterSchedulers;
    private final SchedulerService schedulerService;

    public RateLimitClusterConfiguration(ClusterManager clusterManager, LockFactory lockFactory,
            ObjectStoreManager objectStoreManager, TimeSupplier timeSupplier,
            SchedulerService schedulerService) {
        this.clusterManager = clusterManager;
        this.lockFactory = lockFactory;
        this.objectStoreManager = objectStoreManager;
        this.timeSupplier = timeSupplier;
        this.clusterSchedulers = new HashMap<>();
        this.schedulerService = schedulerService;
    }

    public String nodeId() {
        // Joins cluster id and node id with a hyphen, so cluster "c1" and node 2 give "c1-2",
        // keeping node ids distinct across clusters.
        return clusterManager.getClusterId() + "-" + clusterManager.getClusterNodeId();
    }

    public LockFactory lockFactory() {
        return lockFactory;
    }

    public ObjectStoreManager objectStoreManager() {
        return objectStoreManager;
    }

    @Override
    public TimeSupplier timeSupplier() {
        return timeSupplier;
    }

    public double distributionPercentage() {
        // Read from the system property on every call, defaulting to 0.2; a value that is not a
        // number makes Double.valueOf throw NumberFormatException.
        return Double.valueOf(System.getProperty("throttling.distribution_percentage", "0.2"));
    }

    public Scheduler scheduler(final String threadName) {
        return clusterSchedulers.computeIfAbsent(threadName, name -> ioScheduler(threadName));
    }

    @Override
    public String clusterId() {
        return clusterManager.getClusterId();
    }

    Scheduler ioScheduler(String threadName) {
        // Each scheduler runs at most one task at a time and carries the given name.
        return schedulerService.ioScheduler(SchedulerConfig.config().withMaxConcurrentTasks(1).withName(threadName));
    }

    public void dispose() {
        clusterSchedulers.values().forEach(ExecutorService::shutdownNow);
    }
}
