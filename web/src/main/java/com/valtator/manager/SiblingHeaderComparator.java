/*
 * Treats two cross-table cells as siblings when their headerIndex strings agree up to the last
 * CrossTable.DEPTH_DELIMITER, which means they share the same parent header path.
 */
package com.valtator.manager;

/**
 * Returns whether two cells can be siblings. For use in cross tab.
 */
public final class SiblingHeaderComparator implements BinaryFunctor {
	public final Object operator(Object that, Object another) {
		return isSiblingHeader((CrossTCell)that, (CrossTCell)another);
	}

	public static Boolean isSiblingHeader(final CrossTCell that, final CrossTCell another) {
		// With a delimiter written here as /, "A/B/1" and "A/B/2" both reduce to "A/B" and are
		// siblings. A headerIndex without the delimiter makes lastIndexOf return -1, and substring
		// then throws StringIndexOutOfBoundsException.
		String thatSiblingHeaderId = that.headerIndex.substring(0, that.headerIndex.lastIndexOf(CrossTable.DEPTH_DELIMITER));
		String anotherSiblingHeaderId = another.headerIndex.substring(0, another.headerIndex.lastIndexOf(CrossTable.DEPTH_DELIMITER));
		return thatSiblingHeaderId.equals(anotherSiblingHeaderId) ? Boolean.TRUE : Boolean.FALSE;
	}
}
