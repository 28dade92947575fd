/*
 * Memory base class that tells each registered MemoryOperationsObserver about a get or put before
 * handing it to the subclass's observedGet or observedPut. Observers run in registration order,
 * and one that throws is logged and skipped, so it never blocks the memory operation.
 */
package com.garletia.extension.policies.throttling.guardian.memory;

import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;
import com.garletia.extension.policies.throttling.guardian.memory.access.observer.MemoryOperationsObserver;
import com.garletia.extension.policies.throttling.guardian.memory.access.observer.ObservableOperations;

import java.io.Serializable;

public abstract class ObservableMemory extends ObservableOperations<MemoryOperationsObserver> implements Memory {

    public ObservableMemory(MemoryOperationsObserver... memoryOperationsObservers) {
        super(memoryOperationsObservers);
    }

    public void add(MemoryOperationsObserver observer) {
        observers.add(observer);
    }

    public <T> T get(final Key key) {
        // Notified before the read, so observers see the call even if observedGet throws.
        safely(observer -> observer.preGet(key));
        return observedGet(key);
    }

    public void put(final Key key, final Serializable object) {
        safely(observer -> observer.prePut(key, object));
        observedPut(key, object);
    }

    protected abstract <T> T observedGet(Key key);

    protected abstract void observedPut(Key key, Serializable object);

}
