/*
 * Decides whether a cross-table cell lies under a given header path. It splits the cell's
 * headerIndex on CrossTable.DEPTH_DELIMITER into depth parts and compares them with the path list
 * position by position.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a {@link CrossTCell}'s separated headers against a header path;
 * null path entries match any header.
 */
public final class HeaderPathMatcher implements BinaryFunctor {
	public final Object operator(Object that, Object other) {
		CrossTCell source = (CrossTCell)that;
		List path = (List)other;
		List headerParts = new ArrayList();
		AIFunction.tokenizer(source.headerIndex, 0, source.headerIndex.length(), headerParts, CrossTable.DEPTH_DELIMITER, "", "", "", "", false);

		// A path of a different depth never matches, even if all of its entries are null.
		if (headerParts.size() != path.size()) {
			return Boolean.valueOf(false);
		}

		String str1;
		Object str2;
		for (int i = 0; i < path.size(); ++i) {
			str1 = (String)path.get(i);
			str2 = headerParts.get(i);

			// For example, a path [A, null] matches a cell whose parts are [A, X] for any X, but
			// it does not match [B, X].
			if (str1 != null && !str1.equals(str2)) {
				return Boolean.valueOf(false);
			}
		}
		return Boolean.valueOf(true);
	}
}
