/*
 * Base class for recorders that persist a Cerberus algorithm's state. The self-typed parameter
 * lets record() and start() return the concrete subclass, so calls can be chained.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.recorder;

import com.garletia.extension.policies.throttling.guardian.cerberus.Cerberus;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;
import com.garletia.extension.policies.throttling.guardian.memory.access.key.SingleKey;

import org.mule.runtime.api.lifecycle.Disposable;

public abstract class StateRecorder<T extends StateRecorder> implements Disposable {
    protected final Cerberus algorithm;

    public StateRecorder(Cerberus cerberus) {
        this.algorithm = cerberus;
        // registerRecorder receives this object before any subclass constructor has assigned its
        // fields.
        algorithm.registerRecorder(this);
    }

    /**
     * The key is only the algorithm id, and StateReader reads with the same key. Two identities
     * with the same id therefore share one stored entry.
     */
    public static Key key(Identity identity) {
        return new SingleKey(identity.algorithmId());
    }

    public abstract T record();

    public abstract T start();
}
