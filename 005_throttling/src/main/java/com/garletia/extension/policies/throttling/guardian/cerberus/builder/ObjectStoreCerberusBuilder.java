/*
 * Assembles the pieces a cluster-wide Cerberus needs from a ThrottlingClusterConfiguration: a
 * clock synchronized through the configuration's time supplier, a distributed lock, an object
 * store and a named scheduler. The lock, the store and the clock are combined into one
 * SharedQuotaStore. SharedCerberusBuilder reaches that store through quotaSharedMemory() to
 * compute the quota and the time frame, and it passes the scheduler to the DistributedQuota it
 * builds.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.builder;

import com.garletia.extension.policies.throttling.guardian.cerberus.Cerberus;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ThrottlingClusterConfiguration;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.memory.distributed.DistributedLock;
import com.garletia.extension.policies.throttling.guardian.memory.distributed.ObjectStoreMemory;
import com.garletia.extension.policies.throttling.guardian.memory.distributed.SynchronizedClock;
import com.garletia.extension.policies.throttling.guardian.quota.store.SharedQuotaStore;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;

import java.io.Serializable;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreSettings;

/**
 * Creates a distributed {@link Cerberus} instance.
 */
public class ObjectStoreCerberusBuilder extends SharedCerberusBuilder<ObjectStoreCerberusBuilder> {

  private final SharedQuotaStore sharedMemory;
  private final Scheduler scheduler;

  /**
   * Builds an {@link ObjectStoreCerberusBuilder} instance.
   *
   * @param identity  the identity
   * @param clock     a base point in time for the clock
   * @param cfg       a wrapper for supporting configuration sources
   */
  public ObjectStoreCerberusBuilder(Identity identity,
                                    Clock clock,
                                    ThrottlingClusterConfiguration cfg) {
    // The synchronized clock, not the given one, becomes this.clock, and the base constructor also
    // takes the default start time from it.
    super(identity, new SynchronizedClock(cfg.timeSupplier(), clock).clock());

    DistributedLock distributedLock = new DistributedLock(cfg.lockFactory());

    ObjectStoreMemory objectStoreMemory = new ObjectStoreMemory(objectStore(identity, cfg));

    scheduler = cfg.scheduler("agw-distributed-rate-limit-gate");

    // this.clock is read here after the super constructor has set it to the synchronized clock, so
    // the store and the builder take time from the same source.
    this.sharedMemory = new SharedQuotaStore(objectStoreMemory, distributedLock, this.clock);

    // Seeds the percentage from the configuration; because distributionPercentage returns the
    // builder, a caller can chain another call to override this value before build().
    distributionPercentage(cfg.distributionPercentage());
  }

  @Override
  protected SharedQuotaStore quotaSharedMemory() {
    return sharedMemory;
  }

  @Override
  protected Scheduler scheduler() {
    return scheduler;
  }

  @Override
  protected String algorithmLogDescription(Cerberus algorithm) {
    return "Distributed Throttling/RateLimit algorithm created: " + algorithm;
  }

  private ObjectStore<Serializable> objectStore(Identity identity, ThrottlingClusterConfiguration cfg) {
    // The store is looked up by the identity's algorithm id, so every builder created with the
    // same id works on the same object store.
    return cfg.objectStoreManager()
        .getOrCreateObjectStore(identity.algorithmId(), objectStoreSettings());
  }

  private ObjectStoreSettings objectStoreSettings() {
    // No settings are applied beyond the builder's defaults.
    return ObjectStoreSettings.builder().build();
  }
}
