package com.valtator.manager;

import java.util.Comparator;

/**
 * Orders a page's tables for PdfReportBuilder in reading order: top edge first, then left edge
 * (the tables' own compareTo).
 */
public final class TableOrderComparator implements Comparator<AITable> {

	public TableOrderComparator(PdfReportBuilder builder) {
	}

	public int compare(AITable a, AITable b) {
		return a.compareTo(b);
	}
}
