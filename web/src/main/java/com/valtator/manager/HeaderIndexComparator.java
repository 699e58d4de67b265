/*
 * Returns Boolean TRUE when two CrossTCell objects have equal headerIndex strings. Both arguments
 * must be CrossTCell objects, or a ClassCastException is thrown.
 */
package com.valtator.manager;

/**
 * Compares two cells' indices.
 */
public final class HeaderIndexComparator implements BinaryFunctor {
	public final Object operator(Object that, Object another) {
		CrossTCell source = (CrossTCell)that;
		CrossTCell another2 = (CrossTCell)another;
		return Boolean.valueOf(source.headerIndex.equals(another2.headerIndex));
	}
}
