/*
 * Key wrapping one string: equality and hashCode follow the string, and toString brackets it, e.g.
 * "abc" becomes "[abc]", which ObjectStoreMemory uses as the store key.
 */
package com.garletia.extension.policies.throttling.guardian.memory.access.key;

public class SingleKey implements Key {

	private static final long serialVersionUID = 5701269572744341916L;

    private final String hash;

    /**
     * A null string makes equals and hashCode throw NullPointerException.
     */
    public SingleKey(String key) {
        this.hash = key;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject != null && otherObject instanceof SingleKey) {
            final SingleKey otherKey = (SingleKey) otherObject;
            return this.hash.equals(otherKey.hash);
        }
        return false;
    }

    @Override
    public String toString() {
        return "[" + hash + "]";
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

}
