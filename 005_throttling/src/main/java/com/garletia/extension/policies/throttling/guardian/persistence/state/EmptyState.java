/*
 * A placeholder state with no identity, no start time and a zero maximum, used when nothing is
 * saved.
 */
package com.garletia.extension.policies.throttling.guardian.persistence.state;

public class EmptyState extends State {

    private static final long serialVersionUID = 7352896676634867716L;

    public EmptyState() {
        super(null, 0, null, 0);
    }

    @Override
    public String toString() {
        return "EmptyState{}";
    }

    @Override
    public boolean equals(Object anotherObject) {
        // Any two EmptyState objects are equal. State.equals is never reached, so the null
        // identity is never dereferenced.
        return anotherObject != null && anotherObject instanceof EmptyState;
    }
}
