/*
 * Runs a Runnable or Callable while holding a MemoryLock on a key: lock, run, then unlock in
 * finally, so the key is released on success or failure. Locking failures pass through unchanged,
 * and every other Exception, checked ones included, is wrapped in AtomicOperationException.
 */
package com.garletia.extension.policies.throttling.guardian.memory;

import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;
import com.garletia.extension.policies.throttling.guardian.memory.lock.MemoryLock;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Atomically {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Atomically.class);

    /**
     * Runs the closure while holding lockKey; a failed lock is rethrown as it is, so the guardian can
     * answer it, and any other failure as AtomicOperationException.
     */
    public static void atomically(MemoryLock memory, Key lockKey, Runnable closure) {
        try {
            memory.lock(lockKey);
            closure.run();
        } catch (LockingException e) {
            throw e;
        } catch (Exception e) {
            throw new AtomicOperationException("Callable within an atomic operation raised an exception", e);
        } finally {
            // Runs even when lock itself threw, so the lock must accept unlocking a key it does
            // not hold.
            memory.unlock(lockKey);
        }
    }

    /**
     * Same steps as the Runnable form; the closure's result is returned only after the lock is
     * released.
     */
    public static <T> T atomically(MemoryLock memory, Key lockKey, Callable<T> closure) {
        T closureResult = null;
        try {
            memory.lock(lockKey);
            closureResult = closure.call();
        } catch (LockingException e) {
            throw e;
        } catch (Exception e) {
            throw new AtomicOperationException("Callable within an atomic operation raised an exception", e);
        } finally {
            memory.unlock(lockKey);
        }
        return closureResult;
    }

}
