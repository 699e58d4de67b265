/*
 * Holds two int arrays whose element 0 alone decides equality, hashing and ordering, so an IntPair
 * can serve as a hashed or sorted key; the array constructor stores the given arrays by reference,
 * while the int constructor wraps each value in a one-element array.
 */
package com.valtator.manager;

/**
 * Pair of int arrays, compared and tested for equality by their first elements.
 */
public final class IntPair implements Comparable {

    int[] first, second;

    public IntPair(final int[] first, final int[] second) {
        this.first = first;
        this.second = second;
    }

    public IntPair(final int first, final int second) {
        this.first = new int[] {first};
        this.second = new int[] {second};
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        return (!(other instanceof IntPair)) ? false : (this.first[0] == ((IntPair) other).first[0]) && (this.second[0] == ((IntPair) other).second[0]);
    }

    @Override
    public final int hashCode() {
        // Example: first 2 and second 3 give 31*2+3 = 65; equal pairs hash alike because both use
        // the same two elements.
        return 31 * this.first[0] + this.second[0];
    }

    /**
     * Orders by first[0], then by second[0], so (1,5) against (1,7) gives -1; a null argument also
     * gives -1.
     */
    public final int compareTo(final Object obj) {
        final IntPair other = (IntPair) obj;
        final IntPair me = this;

        if (other == null) {
            return -1;
        } else if (me.first[0] < other.first[0]) {
            return -1;
        } else if (me.first[0] > other.first[0]) {
            return 1;
        } else if (me.second[0] < other.second[0]) {
            return -1;
        } else if (me.second[0] > other.second[0]) {
            return 1;
        } else {
            return 0;
        }
    }
}
