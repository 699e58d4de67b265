/*
 * Orders pairs of int arrays by the first element of primary, then by the first element of
 * secondary. equals compares exactly these two values, so it agrees with compareTo, and no other
 * array element ever takes part.
 */
package com.valtator.manager;

/**
 * Uses Lexical Ordering Comparison
 */
public final class IntPairKey implements Comparable {

	int[] primary;
	int[] secondary;
	
	/**
	 * The arrays are stored by reference, so later changes to their first elements change equality
	 * and ordering.
	 */
	public IntPairKey(int[] pri, int[] sec) {
		primary = pri;
		secondary = sec;
	}

	public IntPairKey(int pri, int sec) {
		primary = new int[1];
		primary[0] = pri;
		secondary = new int[1];
		secondary[0] = sec;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof IntPairKey) {
			IntPairKey pair = (IntPairKey) obj;
			if ((primary[0] == pair.primary[0]) && (secondary[0] == pair.secondary[0]))
				return true;
		}
		return false;
	}

	/**
	 * For example, (1,5) sorts before (2,0) and (2,3) before (2,4); a null argument gives -1.
	 */
	public final int compareTo(Object obj) {
		IntPairKey that = (IntPairKey) obj;
		IntPairKey self = this;
		if (that == null) 
			return -1;
		if (self.primary[0] < that.primary[0])
			return -1;
		if (self.primary[0] > that.primary[0])
			return 1;
		if (self.secondary[0] < that.secondary[0])
			return -1;
		if (self.secondary[0] > that.secondary[0])
			return 1;
		return 0;
	}

}
