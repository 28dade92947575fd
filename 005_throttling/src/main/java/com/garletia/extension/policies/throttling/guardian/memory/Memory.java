/*
 * Key-value contract for throttling state; values must be Serializable, and get casts to whatever
 * type the caller expects.
 */
package com.garletia.extension.policies.throttling.guardian.memory;

import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;

import java.io.Serializable;

public interface Memory {

    <T> T get(final Key key);

    void put(final Key key, final Serializable object);

}
