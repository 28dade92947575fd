/*
 * Value object that pairs an algorithm id with a node id. equals and hashCode use both fields, and
 * toString prints them in braces.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.identity;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;

public class CerberusIdentity implements Identity {

    private static final long serialVersionUID = 1728497695466108962L;
    private final String algorithmId;
    private final String nodeId;

    /**
     * Neither id is checked here, but equals and hashCode dereference both, so a null id leads to
     * a NullPointerException there.
     */
    public CerberusIdentity(String algorithmId, String nodeId) {
        this.algorithmId = algorithmId;
        this.nodeId = nodeId;
    }

    @Override
    public String algorithmId() {
        return algorithmId;
    }

    @Override
    public String nodeId() {
        return nodeId;
    }

    @Override
    public String toString() {
        // For example, algorithm id "Actx-u1" and node id "ctx" print as "{Actx-u1, ctx}".
        return "{" + algorithmId() + ", " + nodeId() + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses, so a subclass instance with the same ids compares
        // equal.
        if (!(o instanceof CerberusIdentity)) return false;

        CerberusIdentity that = (CerberusIdentity) o;

        if (!algorithmId.equals(that.algorithmId)) return false;
        return nodeId.equals(that.nodeId);

    }

    @Override
    public int hashCode() {
        int result = algorithmId.hashCode();
        // Standard 31-multiplier combination, consistent with equals because it uses the same two
        // fields.
        result = 31 * result + nodeId.hashCode();
        return result;
    }
}
