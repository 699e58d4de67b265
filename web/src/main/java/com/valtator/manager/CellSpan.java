package com.valtator.manager;

/**
 * A column header cell of a CrossTable with the grid span it covers, collected by
 * CrossTable.getScript before placing. Spans of the same columns and text in the following
 * header levels are equal, so getScript folds them into one vertical merge.
 */
final class CellSpan {
	CrossTCell cell;
	int colIndex;
	int colSpan;
	int rowIndex;
	int rowSpan;
	int x;
	int y;

	CellSpan(CrossTable table, CrossTCell cell, int colIndex, int colSpan, int rowIndex, int rowSpan, int x, int y) {
		this.cell = cell;
		this.colIndex = colIndex;
		this.colSpan = colSpan;
		this.rowIndex = rowIndex;
		this.rowSpan = rowSpan;
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CellSpan))
			return false;
		CellSpan other = (CellSpan) obj;
		return colIndex == other.colIndex && colSpan == other.colSpan
				&& String.valueOf(cell.getObjectText()).equals(String.valueOf(other.cell.getObjectText()));
	}

	@Override
	public int hashCode() {
		return colIndex * 31 + colSpan;
	}
}
