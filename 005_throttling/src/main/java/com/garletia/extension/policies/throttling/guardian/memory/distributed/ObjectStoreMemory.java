/*
 * Memory kept in a Mule ObjectStore under each key's toString. Store errors are logged at trace
 * and swallowed: get then returns null, the same as for an absent key, and put leaves the value
 * unstored.
 */
package com.garletia.extension.policies.throttling.guardian.memory.distributed;

import com.garletia.extension.policies.throttling.guardian.memory.Memory;
import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;

import java.io.Serializable;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectStoreMemory implements Memory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectStoreMemory.class);
	
	private final ObjectStore<Serializable> objectStore;

	public ObjectStoreMemory(ObjectStore<Serializable> objectStore) {
		this.objectStore = objectStore;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Key key) {
		try {
			// Checked first so an absent key yields null rather than a retrieve failure.
			if (!objectStore.contains(key.toString())) {
				return null;
			}
			return (T) this.objectStore.retrieve(key.toString());
		} catch (ObjectStoreException e) {
			LOGGER.trace("Cannot perform get operation for key " + key, e);
			return null;
		}
	}

	@Override
	public void put(Key key, Serializable object) {
		try {
			// An existing entry is removed first so store is called on an absent key, which makes
			// put an overwrite.
			if (objectStore.contains(key.toString())) {
				objectStore.remove(key.toString());
			}
			objectStore.store(key.toString(), object);
		} catch (ObjectStoreException e) {
			LOGGER.trace("Cannot perform put operation for key " + key + " and object " + object, e);
		}
	}
	
}
