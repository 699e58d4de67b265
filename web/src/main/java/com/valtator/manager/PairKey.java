/*
 * Combines two objects, either of which may be null, into one value for use as a map key. Two
 * pairs are equal when their first slots are equal and their second slots are equal; null matches
 * only null.
 */
package com.valtator.manager;

final class PairKey {
    private final Object key1;
    private final Object key2;

    /**
     * Constructs an instance.
     *
     * @param key1  the first key
     * @param key2  the second key
     */
    public PairKey(Object key1, Object key2) {
        super();
        this.key1 = key1;
        this.key2 = key2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof PairKey) == false) {
            return false;
        }
        PairKey pair = (PairKey) obj;
        boolean result = true;
        result = result && (key1 == null ? pair.key1 == null : key1.equals(pair.key1));
        result = result && (key2 == null ? pair.key2 == null : key2.equals(pair.key2));
        return result;
    }

    public final int hashCode() {
        int hashCode = 0;
        // The hash is the sum of the two element hashes, with null counting as 0. Swapped pairs
        // therefore share a hash, but equals still tells them apart because it compares slots in
        // order.
        hashCode += (key1 == null ? 0 : key1.hashCode());
        hashCode += (key2 == null ? 0 : key2.hashCode());
        return hashCode;
    }

    public final String toString() {
        // Renders as [key1:key2], for example [a:b] or [null:b].
        return "[" + key1 + ':' + key2 + ']';
    }

}
