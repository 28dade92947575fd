/*
 * Loads the last saved throttling state for an algorithm from memory, using the same key
 * StateRecorder writes under. A missing entry, a value that is not a State, or a failed lookup all
 * become an EmptyState, so callers always get a non-null State.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.reader;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.memory.Memory;
import com.garletia.extension.policies.throttling.guardian.persistence.recorder.StateRecorder;
import com.garletia.extension.policies.throttling.guardian.persistence.state.EmptyState;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(StateReader.class);

    private final Memory memory;

    public StateReader(Memory memory) {
        this.memory = memory;
    }

    public State read(Identity algorithm) {
        try {
            Object savedInformation = memory.get(StateRecorder.key(algorithm));
            State state;

            // Both a null value and an object of some other type fall through to an EmptyState.
            if (savedInformation != null && savedInformation instanceof State) {
                state = (State) savedInformation;
            } else {
                state = new EmptyState();
            }
            LOGGER.debug("Read operation - algorithm: {} - state: {}", algorithm, state);

            return state;
        } catch (Throwable e) {
            LOGGER.trace("Could not obtain previous state.", e);
            return new EmptyState();
        }
    }
}
