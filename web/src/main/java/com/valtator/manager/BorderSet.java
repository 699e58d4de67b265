/*
 * Groups the four side borders of a cell with one diagonal border, a diagonal mode and a merge
 * index, and compares such groups. The shared DEFAULT and NONE sets come from the private
 * constructor. The other constructor works out the diagonal mode from which of the two given
 * diagonal shapes has a non-zero type.
 */
package com.valtator.manager;

/** A set of borders
 */
final class BorderSet {
	AIBorderShape leftBorder, topBorder, rightBorder, bottomBorder, slashBorder;
	// 0-no diagonal, 1-backslash diagonal, 2-slash diagonal, 3-cross
	byte diagonalMode;
	int mergeIndex;

	private BorderSet(boolean none) {
		leftBorder = new AIBorderShape();
		topBorder = new AIBorderShape();
		rightBorder = new AIBorderShape();
		bottomBorder = new AIBorderShape();
		slashBorder = new AIBorderShape();
		if (!none) {
			// Only the four sides get type 1. The diagonal shape is left as freshly constructed in
			// both shared sets.
			leftBorder.type = topBorder.type = rightBorder.type = bottomBorder.type = 1;
		}
		diagonalMode = 0;
		mergeIndex = -1;
	}

	static final BorderSet DEFAULT = new BorderSet(false),
			NONE = new BorderSet(true);

	BorderSet(AIBorderShape leftborder, AIBorderShape topborder,
			AIBorderShape rightborder, AIBorderShape bottomborder,
			AIBorderShape slash, AIBorderShape backslash, int mergeIndex) {
		leftBorder = leftborder;
		topBorder = topborder;
		rightBorder = rightborder;
		bottomBorder = bottomborder;
		slashBorder = slash;
		this.mergeIndex = mergeIndex;
		// Only one diagonal shape is stored. When both are present, the slash shape is kept and
		// the backslash shape is dropped. For example, slash type 2 with backslash type 1 gives
		// mode 3, with slashBorder holding the slash shape.
		if (slash.type != 0
				&& backslash.type != 0)
			diagonalMode = 3;
		else if (slash.type != 0)
			diagonalMode = 2;
		else if (backslash.type != 0) {
			diagonalMode = 1;
			slashBorder = backslash;
		} else
			diagonalMode = 0;
	}

	// compares all borders, the diagonal mode and the merge index
	static boolean bordersEqual(BorderSet set, BorderSet other) {
		return set.leftBorder.equals(other.leftBorder) && set.topBorder.equals(other.topBorder)
				&& set.rightBorder.equals(other.rightBorder) && set.bottomBorder.equals(other.bottomBorder)
				&& set.slashBorder.equals(other.slashBorder) && set.diagonalMode == other.diagonalMode
				&& set.mergeIndex == other.mergeIndex;
	}
}
