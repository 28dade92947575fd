/*
 * Unchecked failure to take a lock, thrown by DistributedLock on timeout or interruption and
 * passed through Atomically unwrapped.
 */
package com.garletia.extension.policies.throttling.guardian.memory;

public class LockingException extends RuntimeException {

    public LockingException(String message) {
        super(message);
    }

    public LockingException(String message, Throwable e) {
        super(message, e);
    }

}
