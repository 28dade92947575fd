/*
 * Lists what a configuration needs to coordinate throttling state across cluster nodes: node and
 * cluster identity, shared locks and object stores, a time source, a distribution percentage and
 * named schedulers.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.configuration;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.time.TimeSupplier;

public interface ThrottlingClusterConfiguration {

    String nodeId();

    String clusterId();

    LockFactory lockFactory();

    ObjectStoreManager objectStoreManager();

    TimeSupplier timeSupplier();

    double distributionPercentage();

    Scheduler scheduler(String threadNamePrefix);
}
