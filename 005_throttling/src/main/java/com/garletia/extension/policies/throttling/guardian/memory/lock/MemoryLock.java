/*
 * Contract for locking and unlocking a memory entry by key, returning a value of type T.
 */
package com.garletia.extension.policies.throttling.guardian.memory.lock;

import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;

public interface MemoryLock<T> {
    T lock(Key key);

    T unlock(Key key);
}
