/*
 * Holds a table of cell objects as rows of lists, with optional per-row heights and per-column
 * widths kept alongside. A merged region keeps its span sizes on its top-left anchor cell and
 * stores null at every covered position. spanIndex maps a key for each covered position to the
 * anchor's key, and getCell and the insert and remove methods follow these entries. Keys are built
 * from the positions arrays of the rows and cols search states, which this class never creates.
 * Those lists must therefore be assigned and sized to the grid before merging, inserting or
 * removing across spans.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;


public final class CellGrid implements AIContext {
	/**
	 * The outer list holds rows; a null entry marks a position covered by a merged anchor.
	 */
	protected List<List<AICellObj>> cells = new ArrayList<List<AICellObj>>();
	SortedMap<IntPair, IntPair> spanIndex = new TreeMap<IntPair, IntPair>();
	/**
	 * These are never initialised here, yet mergeCells, insertColumn, insertRow and the span
	 * handling in the remove methods index them by row and column.
	 */
	List<SearchState> rows;
	List<SearchState> cols;
	private List<Integer> colWidths = new ArrayList<Integer>();
	private List<Integer> rowHeights = new ArrayList<Integer>();
	private int defaultWidth = 80;
	private int defaultHeight = 20;
	/**
	 * When a flag is false, its size list is left untouched and the matching getter returns -1.
	 */
	private boolean hasHeights = true;
	private boolean hasWidths = true;
	
	public CellGrid(boolean hasHeights, boolean hasWidths) {
		this.hasHeights = hasHeights;
		this.hasWidths = hasWidths;
	}
	
	
	public CellGrid() {
		
	}
	
	/**
	 * Each inner list is copied into a new ArrayList, so later edits to the grid leave the
	 * caller's lists alone; the cell objects themselves are shared.
	 */
	public final void appendRows(List<List<AICellObj>> newRows) {
		int start = this.cells.size();
		int end = newRows.size();
		
		List<List<AICellObj>> outerNew = new ArrayList<List<AICellObj>>();
		List<Integer> heights = new ArrayList<Integer>();
		for(int i = 0; i < end; i++) {
			outerNew.add(new ArrayList<AICellObj>(newRows.get(i)));
			if(hasHeights)
				heights.add(this.defaultHeight);
		}
		
		cells.addAll(start, outerNew);
		
		if(hasHeights)
			this.rowHeights.addAll(start, heights);
		
		// Widths are created only for the first batch, one per cell of the first row; later
		// batches keep the existing widths.
		if(colWidths.size() == 0 && hasWidths) {
			int w = getColSize();
			
			for(int i = 0; i < w; i++) {
				colWidths.add(this.defaultWidth);
			}
		}
	}
	
	public final void appendRows(AIContext newRows) {
		int start = this.cells.size();
		int end = newRows.getRowSize();
		
		insertRows(start, newRows, 0, end);
	}
	
	/**
	 * start and end are a half-open row range in the source, and the rows are added after the last
	 * row here.
	 */
	public final void appendRows(AIContext newRows, int start, int end) {
		int ind = this.cells.size();
		
		insertRows(ind, newRows, start, end);
	}
	
	private void insertRows(int start, AIContext newRows, int startRow, int endRow) {
		// The cast means only another CellGrid is accepted; any other AIContext throws
		// ClassCastException.
		CellGrid cg = (CellGrid) newRows;
		List<List<AICellObj>> outerNew = new ArrayList<List<AICellObj>>();
		
		for(int i = startRow; i < endRow; i++) {
			outerNew.add(new ArrayList<AICellObj>(cg.cells.get(i)));
		}
		
		cells.addAll(start, outerNew);
		
		// The source must hold heights for rows startRow to endRow, or subList throws
		// IndexOutOfBoundsException.
		if(hasHeights)
			this.rowHeights.addAll(start, cg.rowHeights.subList(startRow, endRow));
		
		if(colWidths.size() == 0 && hasWidths) {
			colWidths.addAll(cg.colWidths);
		}
		
	}
	
	/**
	 * Each element of newCols is a row of cells to append, and the first row's length fixes how
	 * many columns are added. A shorter later row makes subList throw, and an empty newCols throws
	 * on get(0). Example: a 2x3 grid given two rows of two cells becomes 2x5, with two default
	 * widths inserted at index 3.
	 */
	public final void appendColumns(List<List<AICellObj>> newCols) {
		int start = this.getColSize();
		int end = newCols.get(0).size();
		List<AICellObj> curRow;
		List<AICellObj> newRow;
		int len = newCols.size();
		
		for(int i = 0; i < len; i++) {
			// Rows beyond the current count are created, so the grid can gain rows here.
			if(i < this.cells.size())
				curRow = this.cells.get(i);
			else {
				curRow = new ArrayList<AICellObj>();
				this.cells.add(curRow);
			}
			
			newRow = newCols.get(i).subList(0, end);
			curRow.addAll(newRow);
		}
		
		if(hasWidths) {
			List<Integer> widths = new ArrayList<Integer>();
			
			for(int i = 0; i < end; i++) {
				widths.add(this.defaultWidth);
			}
			
			colWidths.addAll(start, widths);
		}
		
		// Heights are added only when none exist yet, one per appended row.
		if(rowHeights.size() == 0 && hasHeights) {
			for(int i = 0; i < len; i++) {
				this.rowHeights.add(this.defaultHeight);
			}
		}
	}
	
	public final void appendColumns(AIContext newCols) {
		int start = this.getColSize();
		int end = newCols.getColSize();
		
		insertColumns(start, newCols, 0, end);
	}
	
	public final void appendColumns(AIContext newCols, int start, int end) {
		int ind = this.getColSize();
		
		insertColumns(ind, newCols, start, end);
	}

	
	/**
	 * Appends columns startCol to endCol (exclusive) of each source row, with widths taken from
	 * the source. Rows here beyond the source's row count receive no cells.
	 */
	private void insertColumns(int start, AIContext newCols, int startCol,
			int endCol) {
		List<AICellObj> curRow;
		List<AICellObj> newRow;
		CellGrid cg;
		cg = (CellGrid) newCols;
		int len = cg.cells.size();
		
		for(int i = 0; i < len; i++) {
			if(i < this.cells.size())
				curRow = this.cells.get(i);
			else {
				curRow = new ArrayList<AICellObj>();
				this.cells.add(curRow);
			}
			
			newRow = cg.cells.get(i).subList(startCol, endCol);
			curRow.addAll(newRow);
		}
		
		if(hasWidths)
			colWidths.addAll(start, cg.colWidths.subList(startCol, endCol));
		
		if(rowHeights.size() == 0 && hasHeights)
			rowHeights.addAll(cg.rowHeights);
		
	}

	/**
	 * Returns a copy of the row list, so adding or removing entries does not change the grid; the
	 * cells are shared.
	 */
	public final List<AICellObj> getRow(int row) {
		ArrayList<AICellObj> rt = new ArrayList<AICellObj>(this.cells.get(row));
		
		return rt;
	}
	
	public final int getRowSize() {
		return cells.size();
	}
	
	/**
	 * The column count is read from the first row only and is 0 for an empty grid.
	 */
	public final int getColSize() {
		int sz = 0;
		
		if(getRowSize() > 0) {
			List<AICellObj> c = this.cells.get(0);
			sz = c.size();
		}
		
		return sz;
	}
	
	/**
	 * There is no bounds check, and a covered position holds null, so setting its value throws
	 * NullPointerException.
	 */
	public final void setObjectValue(int row, int col, Object val) {
		
		this.cells.get(row).get(col).setValue(val);
		
	}
	
	public final Object getObjectValue(int row, int col) {
		
		if(row < 0 || row >= getRowSize())
			return null;
		
		if(col < 0 || col >= getColSize())
			return null;
		
		// Spans are not resolved here, so a covered position yields null just like an out-of-range
		// one.
		AIObject obj = this.cells.get(row).get(col);
		
		if(obj == null)
			return null;
		else
			return obj.getValue();
	}
	
	public final int getWidth(int col_index) {
		int rt = -1;
		
		if(hasWidths && col_index >= 0 && col_index < colWidths.size())
			rt = this.colWidths.get(col_index);
		
		return rt;
	}
	
	public final void addColWidth(int width) {
		if(hasWidths)
			this.colWidths.add(width);
	}
	
	public final void setWidth(int col_index, int width) {
		if(!hasWidths)
			return;
		
		if(col_index < 0 || col_index >= colWidths.size())
			return;
		
		this.colWidths.set(col_index, width);
	}
	
	public final int getHeight(int row_index) {
		int rt = -1;
		
		if(hasHeights && row_index >= 0 && row_index < rowHeights.size())
			rt = this.rowHeights.get(row_index);
		
		return rt;
	}
	
	public final void addRowHeight(int height) {
		if(hasHeights)
			this.rowHeights.add(height);
	}
	
	public final void setHeight(int row_index, int height) {
		if(!hasHeights)
			return;
		
		if(row_index < 0 || row_index >= rowHeights.size())
			return;
		
		this.rowHeights.set(row_index, height);
	}
	
	/**
	 * The column check uses the requested row's own length. With resolveSpan, a covered position
	 * is looked up in spanIndex and its anchor cell is returned; with no entry, the result stays
	 * null.
	 */
	public final AICellObj getCell(int row, int col, boolean resolveSpan) {
		AICellObj retCell = null;
		
		if(row < 0 || row >= this.cells.size() || col < 0 || col >= this.cells.get(row).size())
			return retCell;

		retCell = this.cells.get(row).get(col);
		
		if (resolveSpan && retCell == null) {
			IntPair pair = new IntPair(row, col);
			pair = spanIndex.get(pair);

			if (pair != null) {
				AICellObj span = cells.get(pair.first[0]).get(pair.second[0]);
				retCell = span;
			}
		}
		
		return retCell;
	}
	
	/**
	 * Returns false without changing anything unless the region lies inside the grid, the anchor
	 * exists, and every cell in the region is present and unmerged. Example: mergeCells(1, 1, 2,
	 * 2) gives the anchor at (1,1) rowSpan 2 and colSpan 2, sets (1,2), (2,1) and (2,2) to null,
	 * and maps each of those keys to the anchor's key.
	 */
	public final boolean mergeCells(int row, int col, int row_span, int col_span) {
		
		if(row_span <= 0 || col_span <= 0)
			return false;
		
		if(row < 0 || row >= this.cells.size() || col < 0 || col >= this.cells.get(0).size())
			return false;
		
		if(row + row_span > cells.size() || col + col_span > cells.get(0).size())
			return false;
		
		AICellObj anchor = cells.get(row).get(col);
		
		if(anchor == null || anchor.rowSpan > 1 || anchor.colSpan > 1)
			return false;
		
		//every other cell in the span must exist and have no span of its own
		AICellObj cand;
		
		for(int rr = row; rr < row + row_span; rr++) {
			for(int cc = col; cc < col + col_span; cc++) {
				if(rr == row && cc == col) {
					continue;
				}
				
				cand = cells.get(rr).get(cc);
				
				if(cand == null || cand.rowSpan > 1 || cand.colSpan > 1) {
					return false;
				}
			}
		}
		
		anchor.rowSpan = row_span;
		anchor.colSpan = col_span;
		
		// Keys come from the search states' positions arrays, so rows and cols must cover the
		// whole region.
		IntPair span = new IntPair(this.rows.get(row).positions, this.cols.get(col).positions);
		IntPair aspan;
		
		for(int rr = row; rr < row + row_span; rr++) {
			for(int cc = col; cc < col + col_span; cc++) {
				if(rr == row && cc == col) {
					continue;
				}

				cells.get(rr).set(cc, null);
				aspan = new IntPair(this.rows.get(rr).positions, this.cols.get(cc).positions);
				spanIndex.put(aspan, span);	
			}
		}
		
		return true;
	}
	
	/**
	 * Resets the anchor to a single cell and fills each covered position with a new cell built
	 * from the anchor, dropping that position's spanIndex entry. When both spans are already 1,
	 * the loops visit only the anchor, so nothing else changes and the method returns true.
	 */
	public final boolean splitCell(int row, int col) {
		if (row < 0 || row >= this.cells.size() || col < 0
				|| col >= this.cells.get(0).size()) {
			return false;
		}
		
		AICellObj anchor = cells.get(row).get(col);
		
		if(anchor == null) {
			return false;
		}

		int row_span = anchor.rowSpan;
		int col_span = anchor.colSpan;
		
		anchor.rowSpan = 1;
		anchor.colSpan = 1;
		
		IntPair span;
		
		for(int rr = row; rr < row + row_span; rr++) {
			for(int cc = col; cc < col + col_span; cc++) {
				if(rr == row && cc == col) {
					continue;
				}

				cells.get(rr).set(cc, new AICellObj(anchor, true));
				span = new IntPair(rr, cc);
				spanIndex.remove(span);	
			}
		}
		
		
		return true;
	}
	
	/**
	 * Each row's cell in the removed column is covered, an anchor or plain. A covered cell whose
	 * anchor sits in another column shrinks that anchor's colSpan once, and span_cols stops a tall
	 * span from shrinking once per row. A multi-column anchor hands itself to the next cell in its
	 * row, and the rest of its region is remapped to that new key.
	 */
	public final void removeColumn(int index, boolean deleteSearchState) {
		if(cells.size() == 0)
			return;
		
		if(index < 0 || index >= cells.get(0).size())
			return;
		
		IntPair pair;
		IntPair anchorPair;
		List<IntPair> span_cols = new ArrayList<IntPair>();
		List<AICellObj> curRow;
		AICellObj sc;
		int rc = this.getRowSize();
		int rc2;
		int cc2;
		
		for(int i = 0; i < rc; i++) {
			sc = cells.get(i).get(index);
			
			if(sc == null) {
				pair = new IntPair(i, index);
				anchorPair = spanIndex.get(pair);
				
				if(pair.second[0] != anchorPair.second[0] && span_cols.indexOf(anchorPair) == -1) {
					AICellObj scc = cells.get(anchorPair.first[0]).get(anchorPair.second[0]);
					scc.colSpan--;
					span_cols.add(anchorPair);
				}
				
				spanIndex.remove(pair);
			} else if (sc.colSpan > 1) {
				rc2 = i + sc.rowSpan;
				cc2 = index + sc.colSpan;
				pair = null;
				sc.colSpan--;
				
				for(int rr = i; rr < rc2; rr++) {
					for(int cc = index + 1; cc < cc2; cc++) {
						// This is the loops' first iteration, so pair is set before the other
						// covered cells are mapped to it.
						if(rr == i && cc == index + 1) {
							cells.get(rr).set(cc, sc);
							pair = new IntPair(this.rows.get(rr).positions, this.cols.get(cc).positions);
							spanIndex.remove(pair);
						} else {
							spanIndex.put(new IntPair(this.rows.get(rr).positions, this.cols.get(cc).positions), pair);
						}
					}
				}
			}
			
			curRow = this.cells.get(i);
			curRow.remove(index);
		}
		
		if(hasWidths && index < colWidths.size())
			colWidths.remove(index);
		
		// After removal, positions[0] of every later column is renumbered to its new index.
		if(deleteSearchState) {
			cols.remove(index);
			int len = cols.size();
			
			for(int l = index; l < len; l++) {
				cols.get(l).positions[0] = l;
			}
		}
	}
	
	/**
	 * Mirrors removeColumn for rows. An anchor above the removed row loses one row of span, and an
	 * anchor in the removed row moves down one row in the same column, taking the rest of its
	 * region with it.
	 */
	public final void removeRow(int index, boolean deleteSearchState) {
		if(index < 0 || index >= cells.size()) {
			return;
		}
		
		List<AICellObj> cand_row = cells.get(index);
		List<IntPair> span_rows = new ArrayList<IntPair>();
		IntPair pair;
		AICellObj sc;
		IntPair cc;
		int cc2;
		int rr2;
		int cols_size = this.getColSize();
		
		for(int i = 0; i < cols_size; i++) {
			sc = cand_row.get(i);

			if (sc == null) {
				cc = new IntPair(index, i);
				cc = spanIndex.get(cc);
				pair = new IntPair(index, i);

				if (pair.first[0] != cc.first[0]
						&& span_rows.indexOf(cc) == -1) {
					AICellObj scc = cells.get(cc.first[0]).get(cc.second[0]);
					scc.rowSpan--;
					span_rows.add(cc);
				}

				spanIndex.remove(pair);
			} else if (sc.rowSpan > 1) {
				rr2 = index + sc.rowSpan;
				cc2 = i + sc.colSpan;
				pair = null;
				sc.rowSpan--;
				
				for(int rr = index + 1; rr < rr2; rr++) {
					for(int cc3 = i; cc3 < cc2; cc3++) {
						if(rr == index + 1 && cc3 == i) {
							cells.get(rr).set(cc3, sc);
							pair = new IntPair(this.rows.get(rr).positions, this.cols.get(cc3).positions);
							spanIndex.remove(pair);
						} else {
							spanIndex.put(new IntPair(this.rows.get(rr).positions, this.cols.get(cc3).positions), pair);
						}
					}
				}
			}
		}
		
		cells.remove(index);
		
		if(hasHeights && index < rowHeights.size())
			rowHeights.remove(index);
		
		if(deleteSearchState) {
			rows.remove(index);
			int len = rows.size();
			
			for(int i = index; i < len; i++) {
				rows.get(i).positions[0] = i;
			}
			
		}
	}
	
	
	/**
	 * When before is true, the new column goes at index and copies from index + 1, where the old
	 * column lands; otherwise it goes at index + 1 and copies from index. Example: for columns A B
	 * C, insertColumn(1, false, ...) and insertColumn(1, true, ...) both use B as the pattern,
	 * placing the new column after or before it.
	 */
	public final void insertColumn(int index, boolean before, boolean inheritSearchSate) {
		AICellObj sc = null;
		List<AICellObj> curRow;
		List<AICellObj> usedRow;
		int copyIndex = index;
		
		if(!before) {
			index++;
		} else
			copyIndex++;
		
		// The new search state takes its count from the pattern column, and every column from the
		// insertion point on has positions[0] renumbered.
		if(inheritSearchSate) {
			SearchState ins = new SearchState();
			ins.count = this.cols.get(before ? index : index - 1).count;
			ins.searchText = "Insert";
			cols.add(index, ins);
			int len = cols.size();
			
			for(int i = index; i < len; i++) {
				cols.get(i).positions[0] = i;
			}
		}
		
		IntPair pair;
		List<IntPair> span_cols = new ArrayList<IntPair>();
		AICellObj pr;
		int inc_span = copyIndex;
		int rc = this.rows.size();
		
		for(int i = 0; i < rc; i++) {
			curRow = this.cells.get(i);
			curRow.add(index, null);
			usedRow = curRow;
			sc = usedRow.get(copyIndex);
			
			// If the covered pattern cell's span crosses the new column, the anchor widens once
			// and the new position is mapped to it. Otherwise the new cell is built from the
			// anchor.
			if(sc == null) {
				pair = new IntPair(this.rows.get(i).positions, this.cols.get(copyIndex).positions);
				pair = spanIndex.get(pair);
				pr = cells.get(pair.first[0]).get(pair.second[0]);
				
				if(pair.second[0] < index && index < pair.second[0] + pr.colSpan) {
					spanIndex.put(new IntPair(this.rows.get(i).positions, this.cols.get(index).positions), pair);
					
					if(span_cols.indexOf(pair) == -1) {
						pr.colSpan++;
						span_cols.add(pair);
					}
				} else {
					sc = new AICellObj(pr, true);
				}
					
			} else if (inc_span < index && sc.colSpan > 1) {
				// Reached only for a multi-column anchor left of the new column, which happens
				// only when inserting after. Its span grows to cover the new position.
				pair = new IntPair(this.rows.get(i).positions, this.cols.get(copyIndex).positions);
				spanIndex.put(new IntPair(this.rows.get(i).positions, this.cols.get(index).positions), pair);
				
				if(span_cols.indexOf(pair) == -1) {
					sc.colSpan++;
					span_cols.add(pair);
				}
				
				// the widened span covers the new cell
				sc = null;
			} else {
				sc = new AICellObj(sc, true);
			}
			
			if(sc != null) {
				curRow.set(index, sc);
			}
		}
		
		if(hasWidths && index <= colWidths.size())
			colWidths.add(index, this.defaultWidth);
	}
	
	/**
	 * Same scheme as insertColumn, applied to rows: use_index is where the new row goes and
	 * copy_index is the pattern row. The pattern is read after the insertion, so it has already
	 * shifted when before is true.
	 */
	public final void insertRow(int index, boolean before, boolean inheritSearchState) {
		int use_index = index; 
		int copy_index = index;
		AICellObj sc = null;
		
		if(!before) {
			use_index++;
		} else
			copy_index++;
		
		if(inheritSearchState) {
			SearchState ins = new SearchState();
			ins.count = this.rows.get(index).count;
			ins.searchText = "Insert";
			rows.add(use_index, ins);
			int len = rows.size();
			
			for(int i = use_index; i < len; i++) {
				rows.get(i).positions[0] = i;
			}
		}
		
		List<AICellObj> new_row = new ArrayList<AICellObj>();
		cells.add(use_index, new_row);
		
		// The height is inserted before any cells are built, and the loop then fills the new row
		// in column order, one cell per search-state column.
		if(hasHeights && use_index <= rowHeights.size())
			rowHeights.add(use_index, this.defaultHeight);
		List<AICellObj> copy_row = cells.get(copy_index);
		IntPair pair;
		AICellObj pr;
		List<IntPair> span_rows = new ArrayList<IntPair>();
		int inc_span = copy_index;
		
		for(int i = 0; i < this.cols.size(); i++) {
			sc = copy_row.get(i);
			
			if(sc == null) {
				pair = new IntPair(this.rows.get(copy_index).positions, this.cols.get(i).positions);
				pair = spanIndex.get(pair);
				pr = cells.get(pair.first[0]).get(pair.second[0]);
				
				if(pair.first[0] < use_index &&  use_index < pair.first[0] + pr.rowSpan) {
					spanIndex.put(new IntPair(this.rows.get(use_index).positions, this.cols.get(i).positions), pair);
					
					if(span_rows.indexOf(pair) == -1) {
						pr.rowSpan++;
						span_rows.add(pair);
					}
				} else {
					sc = new AICellObj(pr, true);
				}
					
			} else if (inc_span < use_index && sc.rowSpan > 1) {
				pair = new IntPair(this.rows.get(copy_index).positions, this.cols.get(i).positions);
				spanIndex.put(new IntPair(this.rows.get(use_index).positions, this.cols.get(i).positions), pair);
				
				if(span_rows.indexOf(pair) == -1) {
					sc.rowSpan++;
					span_rows.add(pair);
				}
				
				// the widened span covers the new cell
				sc = null;
			} else {
				sc = new AICellObj(sc, true);
			}
			
			// A null here marks a position covered by a span that was widened to include the new
			// row.
			new_row.add(sc);
			sc = null;
		}
	}
}
