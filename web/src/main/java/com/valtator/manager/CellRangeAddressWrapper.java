package com.valtator.manager;

import ai.org.apache.poi.ss.util.CellRangeAddress;

class CellRangeAddressWrapper implements Comparable<CellRangeAddressWrapper> {
	public CellRangeAddress range;
	public CellRangeAddressWrapper(CellRangeAddress range) {
		this.range = range;
	}
	/**
	 * compares top-left corners only, by first row and then by first column: -1 when this corner
	 * comes first, 0 when both match, otherwise 1
	 */
	public int compareTo(CellRangeAddressWrapper o)
	{
		if (range.getFirstRow() < o.range.getFirstRow() || (range.getFirstRow() == o.range.getFirstRow() && range.getFirstColumn() < o.range.getFirstColumn())) {
			return -1;
		} else if (range.getFirstColumn() == o.range.getFirstColumn() && range.getFirstRow() == o.range.getFirstRow()) {
			return 0;
		} else {
			return 1;
		}
	}
}
