/*
 * Merges several laid-out tables into one grid whose column and row boundaries are the sorted
 * union of every source table's boundaries. mergeFrom first collects each source's edges and draw
 * objects. It then builds an empty rows-by-columns cell matrix and places each source cell at the
 * merged index of its top-left edge, recomputing its spans against the finer merged grid. The
 * bounds getters read the first and last edge, move shifts every edge, and compareTo orders tables
 * top to bottom, then left to right. All of them work through the same two edge lists.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AITableGrid implements AITable{
	protected String tableName;
	/**
	 * Ascending x positions of column boundaries; n edges bound n-1 columns, so each row of cells
	 * holds size()-1 slots after a merge.
	 */
	protected List<Integer> columnEdges;
	/**
	 * Ascending y positions of row boundaries; n edges give n-1 rows in cells.
	 */
	protected List<Integer> rowEdges;
	/**
	 * Row-major matrix indexed [row][column]. A cell sits in its top-left slot, with
	 * colSpan/rowSpan counted in merged columns and rows. The slots under its span stay null
	 * unless debug filling replaces them.
	 */
	protected List<List<AICellObj>> cells;
	protected List<AIDrawObj> drawObjects;
	/**
	 * When true, mergeFrom places only cells with non-empty text or line info, so an earlier
	 * table's cell at the same anchor is kept rather than overwritten by an empty one.
	 */
	public boolean skipEmptyCells;

	public AITableGrid() {
		this.tableName = "";
		this.columnEdges = new ArrayList<Integer>();
		this.rowEdges = new ArrayList<Integer>();
		this.cells = new ArrayList<List<AICellObj>>();
		this.drawObjects = new ArrayList<AIDrawObj>();
		this.skipEmptyCells = false;
	}

	@Override
	public final int getLeft() {
		// With no edges the grid has no extent, and each of the four bound getters reports 0.
		if( columnEdges.isEmpty() == false ) {
			return columnEdges.get(0);
		}
		else {
			return 0;
		}
	}

	@Override
	public final int getRight() {
		if( columnEdges.isEmpty() == false ) {
			return columnEdges.get(columnEdges.size()-1);
		}
		else {
			return 0;
		}
	}

	@Override
	public final int getTop() {
		if( rowEdges.isEmpty() == false ) {
			return rowEdges.get(0);
		}
		else {
			return 0;
		}
	}

	@Override
	public final int getBottom() {
		if( rowEdges.isEmpty() == false ) {
			return rowEdges.get(rowEdges.size()-1);
		}
		else {
			return 0;
		}
	}

	/**
	 * The name comes from the first table only. Any table that is not an CrossTable2 is cast to
	 * AITableGrid. Cells that fall on the same anchor are overwritten by later tables in list
	 * order.
	 */
	public final void mergeFrom( List<AITable> tables, boolean debug ) {
		int table_count = tables.size();
		// The first pass only gathers edges and draw objects, because cells can be placed only
		// once the merged edge lists are final. Any entry that is not a CrossTable2 must be an
		// AITableGrid, or the cast throws ClassCastException.
		for( int i = 0; i < table_count; i++ ) {
			AITable aitable = tables.get(i);
			if( aitable instanceof CrossTable2 ) {
				this.columnEdges.addAll(((CrossTable2)aitable).xBounds);
				this.rowEdges.addAll(((CrossTable2)aitable).yBounds);
				this.drawObjects.addAll(((CrossTable2)aitable).drawObjects);
				if( i == 0 ) {
					this.tableName = ((CrossTable2)aitable).title;
				}
			}
			else {
				this.columnEdges.addAll(((AITableGrid)aitable).columnEdges);
				this.rowEdges.addAll(((AITableGrid)aitable).rowEdges);
				if( i == 0 ) {
					this.tableName = ((AITableGrid)aitable).tableName;
				}
				this.drawObjects.addAll(((AITableGrid)aitable).drawObjects);
			}
		}
		// Sorting is required because the binary searches below only give correct indices on an
		// ascending list. Elements from the index returned by AIFunction.unique onward are
		// cleared.
		Collections.sort( this.columnEdges );
		int unique_end = AIFunction.unique(this.columnEdges,0);
		this.columnEdges.subList(unique_end, this.columnEdges.size()).clear();
		Collections.sort( this.rowEdges );
		unique_end = AIFunction.unique(this.rowEdges,0);
		this.rowEdges.subList(unique_end, this.rowEdges.size()).clear();
		// Each count is edges minus one; an empty edge list gives -1, and the row loop below then
		// creates no rows.
		int row_count = this.rowEdges.size()-1;
		int col_count = this.columnEdges.size()-1;
		List<Integer> covered = new ArrayList<Integer>();
		List<AICellObj> tmp_cell = new ArrayList<AICellObj>();
		List<Integer> tmp_covered = null;
		if( debug ) {
			tmp_covered = new ArrayList<Integer>();
		}
		// tmp_cell is filled with col_count nulls only on the first pass, and each row gets its
		// own copy, so setting a slot in one row never touches another. In debug mode covered
		// mirrors the matrix row-major: slot (i, j) is at i*col_count+j, and every slot starts at
		// 1.
		for( int i = 0; i < row_count; i++ ) {
			if( i == 0 ) {
				for( int j = 0; j < col_count; j++ ) {
					tmp_cell.add(null);
					if( debug ) {
						tmp_covered.add(1);
					}
				}
			}
			this.cells.add( new ArrayList<AICellObj>(tmp_cell) );
			if( debug ) {
				covered.addAll( i*col_count, tmp_covered );
			}
		}
		Iterator<AITable> it = tables.iterator();
		while( it.hasNext() ) {
			AITable aitable = it.next();
			List<List<AICellObj>> new_cells;
			List<Integer> new_xbounds;
			List<Integer> new_ybounds;
			// Second pass: the source's own edge lists translate its local cell positions into
			// merged indices.
			if( aitable instanceof CrossTable2 ) {
				new_cells = ((CrossTable2)aitable).cells;
				new_xbounds = ((CrossTable2)aitable).xBounds;
				new_ybounds = ((CrossTable2)aitable).yBounds;
			}
			else {
				new_cells = ((AITableGrid)aitable).cells;
				new_xbounds = ((AITableGrid)aitable).columnEdges;
				new_ybounds = ((AITableGrid)aitable).rowEdges;
			}
			int newRowIndex = 0;
			int newColIndex = 0;
			Iterator<List<AICellObj>> row_it = new_cells.iterator();
			while( row_it.hasNext() ) {
				List<AICellObj> row = row_it.next();
				Iterator<AICellObj> col_it = row.iterator();
				while( col_it.hasNext() ) {
					// The source indices advance for every entry, nulls included. A slot's edges
					// are therefore found at its own position and at that position plus its span.
					AICellObj cell = col_it.next();
					int col_idx,col_span,row_idx,row_span;
					if( this.skipEmptyCells ) {
						if( cell != null && ( cell.getText().equals("") == false || cell.getTextLineInfo() != null ) ) {
							// Example: merged columnEdges [0,50,100,150], source xBounds [50,150],
							// and a cell at source column 0 with colSpan 1. col_idx is 1 and the
							// end edge 150 is at index 3, so col_span = 2: one source column
							// covers two merged columns.
							col_idx = Collections.binarySearch( this.columnEdges, new_xbounds.get( newColIndex ) );
							col_span = Collections.binarySearch( this.columnEdges, new_xbounds.get( newColIndex + cell.getColSpan() ) )-col_idx;
							row_idx = Collections.binarySearch( this.rowEdges, new_ybounds.get( newRowIndex ) );
							row_span = Collections.binarySearch( this.rowEdges, new_ybounds.get( newRowIndex + cell.getRowSpan() ) )-row_idx;
							// A negative binarySearch result means the edge was not found; such
							// cells, and cells with non-positive spans, are dropped. The new spans
							// are written into the source's own cell object, which is placed by
							// reference, so the source table sees them too.
							if( col_idx >= 0 && col_span > 0 && row_idx >= 0 && row_span > 0 ) { 
								cell.colSpan = col_span;
								cell.rowSpan = row_span;
								List<AICellObj> this_col = this.cells.get(row_idx);
								this_col.set(col_idx, cell);
								// Every slot under the cell's span is marked 0 so the fill step
								// below leaves it alone.
								if( debug ) {
									for(int i = row_idx; i < row_idx+row_span; i++) {
										for(int j = col_idx; j < col_idx+col_span; j++) {
											covered.set(i*col_count+j, 0);
										}
									}
								}
							}
						}
					}
					else {
						// Same placement as above without the text check: any non-null cell
						// replaces whatever an earlier table put at that anchor.
						if( cell != null ) {
							col_idx = Collections.binarySearch( this.columnEdges, new_xbounds.get( newColIndex ) );
							col_span = Collections.binarySearch( this.columnEdges, new_xbounds.get( newColIndex + cell.getColSpan() ) )-col_idx;
							row_idx = Collections.binarySearch( this.rowEdges, new_ybounds.get( newRowIndex ) );
							row_span = Collections.binarySearch( this.rowEdges, new_ybounds.get( newRowIndex + cell.getRowSpan() ) )-row_idx;
							if( col_idx >= 0 && col_span > 0 && row_idx >= 0 && row_span > 0 ) { 
								cell.colSpan = col_span;
								cell.rowSpan = row_span;
								List<AICellObj> this_col = this.cells.get(row_idx);
								this_col.set(col_idx, cell);
								if( debug ) {
									for(int i = row_idx; i < row_idx+row_span; i++) {
										for(int j = col_idx; j < col_idx+col_span; j++) {
											covered.set(i*col_count+j, 0);
										}
									}
								}
							}
						}
					}
					newColIndex++;
				}
				newRowIndex++;
				newColIndex = 0;
			}
		}
		if( debug ) {
			// Debug fill: each slot still marked 1 was neither an anchor nor under a span, and it
			// gets a fresh empty AICellObj. The scan resumes just after each hit; with col_count
			// 3, a hit at offset 4 is row 1, column 1.
			int start_offset = 0;
			int end_offset = covered.size();
			int offset;
			while( ( offset = covered.subList(start_offset, end_offset).indexOf(1) ) != -1 ) {
				start_offset += offset;
				int row_index = start_offset/col_count;
				int col_index = start_offset%col_count;
				List<AICellObj> this_col = this.cells.get(row_index);
				this_col.set(col_index, new AICellObj() );
				start_offset++;
				if(  start_offset == end_offset ) {
					break;
				}
			}
		}
	}

	@Override
	public final void complete(AIStyleInfo styleInfo) {
	}

	@Override
	public final void move( int left, int top ) {
		if( this.columnEdges.isEmpty() == false ) {
			int diff_x = left - this.columnEdges.get( 0 );
			int size = this.columnEdges.size();
			for( int i = 0; i < size; i++ ) {
				this.columnEdges.set(i, this.columnEdges.get(i)+diff_x);
			}
		}
		if( this.rowEdges.isEmpty() == false ) {
			int diff_y = top - this.rowEdges.get(0);
			int size = this.rowEdges.size();
			for( int i = 0; i < size; i++ ) {
				this.rowEdges.set(i, this.rowEdges.get(i)+diff_y);
			}
		}
	}

	@Override
	public final int compareTo(AITable o) {
		final AITableGrid me = this;
		final AITable it = (AITable)o;
		int val = 0;
		if( me.getTop() < it.getTop() ) {
			val = -1;
		}
		else if( me.getTop() > it.getTop() ) {
			val = 1;
		}
		else {
			if( me.getLeft() < it.getLeft() ) {
				val = -1;
			}
			else if( me.getLeft() > it.getLeft() ) {
				val = 1;
			}
		}
		return val;
	}
}
