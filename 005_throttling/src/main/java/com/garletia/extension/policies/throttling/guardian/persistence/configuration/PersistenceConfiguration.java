/*
 * Holds the memory that throttling state is saved to, and hands out one persistence scheduler
 * shared by every instance loaded by the same class loader. The scheduler is created lazily on the
 * first scheduler() call and shut down by dispose(). Both of these run under the class-level lock,
 * so a scheduler() call after dispose builds a fresh scheduler. The save frequency is looked up
 * again on each frequency() call.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.configuration;

import com.garletia.extension.policies.throttling.guardian.memory.Memory;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceConfiguration implements Disposable {
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistenceConfiguration.class);

    /**
     * Static, so every instance shares it. It is guarded by the PersistenceConfiguration.class
     * lock, and null means the scheduler was not created yet or was already disposed.
     */
    private static Scheduler scheduler;

    private final Memory memory;
    private final SchedulerService schedulerService;


    public PersistenceConfiguration(Memory memory, SchedulerService schedulerService) {
        this.memory = memory;
        this.schedulerService = schedulerService;
    }

    public Memory memory() {
        return memory;
    }

    public Scheduler scheduler() {
        Scheduler current;
        synchronized (PersistenceConfiguration.class) {
            if (scheduler == null) {
                LOGGER.trace("Creating persistence scheduler");
                // A limit of one concurrent task means scheduled saves run one after another and
                // never in parallel.
                scheduler = schedulerService.customScheduler(SchedulerConfig.config()
                                                                     .withMaxConcurrentTasks(1)
                                                                     .withName("agw-throttling-persistence"));
                LOGGER.trace("Persistence schedule has now been created: {} for classLoader {}", scheduler, this.getClass().getClassLoader());
            }
            // read under the lock so a concurrent dispose cannot null it before returning
            current = scheduler;
        }
        return current;
    }

    public Period frequency() {
        // A new GatewayConfiguration is built on each call, so the value is not cached, and the
        // configured number is read as seconds.
        return Period.seconds(new GatewayConfiguration().throttling().frequency());
    }

    @Override
    public void dispose() {
//        shutdownNow of the scheduler is synchronized with the scheduler instance creation
// scheduler state  management (null to create a new one) is done under the same lock
        synchronized (PersistenceConfiguration.class) {
            LOGGER.trace("Synchronized dispose of the persistence scheduler.");
            if (scheduler != null) {
                scheduler.shutdownNow();
            }
            LOGGER.trace("ShutdownNow completed for persistence scheduler.");
            // Clearing the field makes the next scheduler() call create a new scheduler instead of
            // returning one that was shut down.
            scheduler = null;
        }
    }
}
