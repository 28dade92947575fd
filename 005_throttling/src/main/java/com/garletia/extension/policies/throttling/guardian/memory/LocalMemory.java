/*
 * Memory kept in an in-process HashMap; get returns null for an absent key and relies on Key
 * equals and hashCode.
 */
package com.garletia.extension.policies.throttling.guardian.memory;

import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LocalMemory implements Memory {

    protected final Map<Key, Serializable> map;

    public LocalMemory() {
        this.map = new HashMap<>();
    }

    public <T> T get(Key key) {
        // Unchecked cast: a wrong type surfaces as ClassCastException where the caller uses the
        // result.
        return (T) map.get(key);
    }

    public void put(Key key, Serializable object) {
        map.put(key, object);
    }

}
