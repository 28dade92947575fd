/*
 * A recorder that saves nothing: record and start just return itself and dispose does nothing,
 * although the base constructor still registers it with the Cerberus.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.recorder;

import com.garletia.extension.policies.throttling.guardian.cerberus.Cerberus;

public class NoRecorder extends StateRecorder {

    public NoRecorder(Cerberus cerberus) {
        super(cerberus);
    }

    @Override
    public StateRecorder record() {
        return this;
    }

    @Override
    public StateRecorder start() {
        return this;
    }

    @Override
    public void dispose() {
    }
}
