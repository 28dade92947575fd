/*
 * Observer declaring callbacks that receive the key before a lock and before an unlock.
 */
package com.garletia.extension.policies.throttling.guardian.memory.access.observer;

import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;

public interface LockOperationsObserver extends OperationsObserver {

    void preLock(Key key);

    void preUnlock(Key key);

}
