/*
 * Holds the progress of a text search: a positions array, a count, the last index and the search
 * text.
 */
package com.valtator.manager;

public final class SearchState {
	int[] positions;

	int count;

	int lastIndex;

	String searchText;

	public SearchState() {
		positions = new int[1];
		count = 0;
		// lastIndex starts at -1, before any valid array index.
		lastIndex = -1;
		searchText = "";
	}
}
