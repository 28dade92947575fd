/*
 * Takes cluster-wide locks from a Mule LockFactory, one lock per key hash, and remembers which it
 * holds so unlock can release the same Lock object. lock waits up to a configurable number of
 * seconds and throws LockingException on timeout or interruption; locking a key this instance
 * already holds returns at once. Unlocking a key not held does nothing, which lets Atomically
 * unlock in a finally block after a failed lock.
 */
package com.garletia.extension.policies.throttling.guardian.memory.distributed;

import com.garletia.extension.policies.throttling.guardian.memory.LockingException;
import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;
import com.garletia.extension.policies.throttling.guardian.memory.lock.MemoryLock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.mule.runtime.api.lock.LockFactory;

public class DistributedLock implements MemoryLock<DistributedLock> {

    /**
     * Lock names this instance currently holds, mapped to their Lock; an entry exists only between
     * a successful lock and its unlock.
     */
    private final Map<String, Lock> locks;

    /**
     * Random id per Lock, used only in trace logs to pair lock and unlock messages.
     */
    private final Map<Lock, String> uuids;

    private final LockFactory lockFactory;

    private final long lockingTime;

    private static final Logger LOGGER = Logger.getLogger(DistributedLock.class);

    public DistributedLock(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
        locks = new HashMap<>();
        uuids  = new HashMap<>();
        // Wait in seconds, default 10; a non-numeric property makes Long.parseLong throw at
        // construction.
        lockingTime = Long.parseLong(System.getProperty("throttling.locking_wait_time", "10"));
    }

    @Override
    public DistributedLock lock(Key key) {
        LOGGER.trace("LOCK START " + key);
        String hashKey = hashCode(key);
        // Already held by this instance, so no second acquisition is attempted.
        if (!locks.containsKey(hashKey)) {
            try {
                String randomUUID = UUID.randomUUID().toString();
                Lock lock = lockFactory.createLock(hashKey);
                if(uuids.containsKey(lock)) {
                    LOGGER.trace("ALREADY CREATED lock " + lock);
                } else {
                    uuids.put(lock, randomUUID);
                    LOGGER.trace("CREATE " + randomUUID + " - lock " + lock);
                }
                boolean obtainedLock = lock.tryLock(lockingTime, TimeUnit.SECONDS);
                if (!obtainedLock) {
                    LOGGER.trace("Distributed lock could not be obtained after " + this.lockingTime + " seconds, aborting lock acquisition. System may be offline.");
                    throw new LockingException("Hazelcast Memory could not obtained a distributed lock after " + this.lockingTime + " seconds.");
                }
                // Recorded only once held, so a failed attempt leaves nothing for unlock to release.
                locks.put(hashKey, lock);
            } catch (InterruptedException e) {
                String interruptedThread = "Thread was interrupted while trying to acquire a distributed lock.";
				LOGGER.trace(interruptedThread);
				throw new LockingException(interruptedThread, e);
            }
        }
        LOGGER.trace("LOCK FINISH " + key);
        return this;
    }

    @Override
    public DistributedLock unlock(Key key) {
        LOGGER.trace("UNLOCK START " + key);
        Lock lock = locks.get(hashCode(key));
        String randomUUID = uuids.get(lock);
        LOGGER.trace("DELETE " + randomUUID + " - lock " + lock);
        if (lock != null) {
            lock.unlock();
            locks.remove(hashCode(key));
        }
        LOGGER.trace("UNLOCK FINISH " + key);
        return this;
    }

    /**
     * Lock name is the key's hashCode in decimal, e.g. SingleKey "abc" gives "96354"; keys with
     * equal hashCodes share one lock.
     */
    private String hashCode(Key key) {
        return Integer.toString(key.hashCode());
    }
    
}
