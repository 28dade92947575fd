/*
 * Observer that ObservableMemory calls with the key before each get, and with key and value before
 * each put.
 */
package com.garletia.extension.policies.throttling.guardian.memory.access.observer;

import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;

import java.io.Serializable;

public  interface MemoryOperationsObserver extends OperationsObserver {

	<T extends Serializable> void prePut(Key key, T object);

    void preGet(Key key);

}
