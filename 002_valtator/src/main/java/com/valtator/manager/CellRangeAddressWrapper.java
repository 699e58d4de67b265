package com.valtator.manager;

import ai.org.apache.poi.ss.util.CellRangeAddress;

class CellRangeAddressWrapper implements Comparable<CellRangeAddressWrapper> {
	public CellRangeAddress range;
	public CellRangeAddressWrapper(CellRangeAddress range) {
		this.range = range;
	}
	/**
	 * compares top-left corners only: -1 only when both the first column and the first row are
	 * smaller, 0 when both match, otherwise 1
	 */
	public int compareTo(CellRangeAddressWrapper o)
	{
		if (range.getFirstColumn() < o.range.getFirstColumn() && range.getFirstRow() < o.range.getFirstRow()) {
			return -1;
		} else if (range.getFirstColumn() == o.range.getFirstColumn() && range.getFirstRow() == o.range.getFirstRow()) {
			return 0;
		} else {
			return 1;
		}
	}
}
