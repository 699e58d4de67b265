/*
 * Holds a table laid out on a grid of column and row edge coordinates, with cells stored row by
 * row and spans counted in grid steps. merge builds this table from CrossTable2 and GridTable2
 * tables. It appends and sorts all their edges and allocates a matrix of nulls. It then places
 * every source cell at the grid position matching its own edges, recomputing spans for the finer
 * grid, and can fill uncovered positions with empty AICellObj instances. move shifts the edges,
 * and compareTo orders tables top to bottom, then left to right.
 */
package com.valtator.manager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class GridTable2 implements AITable {

	protected String name = "";

	/**
	 * Column boundary x positions; after merge they are sorted ascending, and n edges delimit n-1
	 * columns whose outer edges getLeft and getRight report.
	 */
	protected List<Integer> colEdges = new java.util.ArrayList<Integer>();
	protected List<Integer> rowEdges = new java.util.ArrayList<Integer>();

	/**
	 * cells.get(r).get(c) holds the cell whose top-left corner is grid row r, column c; positions
	 * inside another cell's span stay null.
	 */
	protected List<List<AICellObj>> cells = new java.util.ArrayList<List<AICellObj>>();
	protected List<AIDrawObj> drawObjects = new java.util.ArrayList<AIDrawObj>();
	
	protected int counter = 0; 
	
		
	public final int getLeft() { 
		if (!this.colEdges.isEmpty()) { 
			return this.colEdges.get(0);
		}
		return 0;
	}

	
	public final int getRight() { 
		if (!this.colEdges.isEmpty()) { 
			return this.colEdges.get(this.colEdges.size()-1);
		}
		return 0;
	}

	
	public final int getTop() { 
		if (!this.rowEdges.isEmpty()) { 
			return this.rowEdges.get(0);
		}
		return 0;
	}

	
	public final int getBottom() { 
		if (!this.rowEdges.isEmpty()) { 
			return this.rowEdges.get(this.rowEdges.size()-1);
		}
		return 0;
	}

	
	/**
	 * When true, merge skips cells with empty text and no text line info; every non-null cell must
	 * then return non-null text.
	 */
	public boolean onlyNonEmpty = false;
	/**
	 * l의 테이블들을 이 테이블로 병합한다.
	 * @param includeEmpties 빈 cell 도 AICellObj 로 채울지 여부
	 */
	public final void merge(List<AITable> l, boolean includeEmpties) { 
		
		//----------------------------------------------------------------------------------------------
		// 1. 일단 colEdges rowEdges 를 합쳐서 sort 한다.
		//----------------------------------------------------------------------------------------------
		int size = l.size();
		// The name comes from the first table only; every table that is not a CrossTable2 is cast
		// to GridTable2.
		for(int i=0; i<size; i++){
			AITable gt = l.get(i);
			if(gt instanceof CrossTable2){
				this.colEdges.addAll(((CrossTable2)gt).xBounds);
				this.rowEdges.addAll(((CrossTable2)gt).yBounds);
				this.drawObjects.addAll(((CrossTable2)gt).drawObjects);
				if(i==0) this.name = ((CrossTable2)gt).title;
			} else {
				this.colEdges.addAll(((GridTable2)gt).colEdges);
				this.rowEdges.addAll(((GridTable2)gt).rowEdges);
				if(i==0) this.name = ((GridTable2)gt).name;
				this.drawObjects.addAll(((GridTable2)gt).drawObjects);
			}
		}
		
		Collections.sort(this.colEdges);
		// Sorting is required because the placement step locates edges with binarySearch; each
		// list is then cut at the index AIFunction.unique returns.
		this.colEdges.subList(AIFunction.unique(this.colEdges, 0), this.colEdges.size()).clear();
		Collections.sort(this.rowEdges);
		this.rowEdges.subList(AIFunction.unique(this.rowEdges, 0), this.rowEdges.size()).clear();

		//----------------------------------------------------------------------------------------------
		// 2. this.cells 를 생성.
		//----------------------------------------------------------------------------------------------
		int row_c = this.rowEdges.size()-1; // edge 의 갯수는 cell갯수보다 하나 많음.
		int col_c = this.colEdges.size()-1;
		
		// Row-major position flags indexed y*col_c+x, where 1 means no placed cell covers the
		// position and 0 means one does; these are only filled when includeEmpties is true.
		List<Integer> coveredList = new java.util.ArrayList<Integer>(); //true 는 1니까 1로 쓰자.
		List<AICellObj> rowList = new java.util.ArrayList<AICellObj>();
		
		List<Integer> coveredList_row = null;
		if (includeEmpties) { 
			coveredList_row = new java.util.ArrayList<Integer>();
		}
		for (int i = 0; i < row_c; i++) { 
			if (i == 0){ 
				for (int ii = 0; ii < col_c; ii++) { 
					rowList.add(null);
					if (includeEmpties) { 
						coveredList_row.add(1);
					}
				}
			}
			// Each row gets its own copy of the null template built during row 0, so setting a
			// cell in one row never touches another.
			this.cells.add(new java.util.ArrayList<AICellObj>(rowList));
			if (includeEmpties) { 
				// i*col_c equals the current size, so this appends one row of 1 flags; 2 rows of 3
				// columns give six flags.
				coveredList.addAll(i*col_c, coveredList_row);
			}
		}

		//----------------------------------------------------------------------------------------------
		// 3. this.cells 에 각 테이블의 정보를 insert한다. (colspan, rowspan 도 세팅.)
		// (이 테이블과 각 테이블의 edges를 비교해서, 각 cell이 어디에 들어가야할지 찾는다.)
		//----------------------------------------------------------------------------------------------
		
		List<List<AICellObj>> _cells;
		List<Integer> _colEdges, _rowEdges; 
		int thisColIndex, thisRowIndex;
		int cellColSpan, cellRowSpan;
		
		for (AITable tab: l) { 
			if(tab instanceof CrossTable2){ // AITable 의 edge, cells 를 각각 줘야함.
				_cells = ((CrossTable2)tab).cells;
				_colEdges = ((CrossTable2)tab).xBounds;
				_rowEdges = ((CrossTable2)tab).yBounds;
			} else {
				_cells = ((GridTable2)tab).cells;
				_colEdges = ((GridTable2)tab).colEdges;
				_rowEdges = ((GridTable2)tab).rowEdges;
			}
			
			// Source indices advance once per stored entry, nulls included, so they track the
			// source grid position where each cell starts.
			thisColIndex = 0;
			thisRowIndex = 0;
			Iterator rows2 = _cells.iterator();
			while (rows2.hasNext()){ 
				List<AICellObj> row2 = (List<AICellObj>)rows2.next();
				
				Iterator celliter = row2.iterator();
				while (celliter.hasNext()){ 
					AICellObj cell = (AICellObj)celliter.next();
					if (this.onlyNonEmpty) {
						if (cell != null){ 
							String cellText = cell.getText();
							if(!cellText.equals("") || cell.getTextLineInfo()!=null){ 
								cellColSpan = cell.getColSpan();
								cellRowSpan = cell.getRowSpan();
		                        
								// Spans are converted by finding the source edges in this grid.
								// For example, source xBounds {0,50,100} merged into {0,20,50,100}
								// put a one-column cell at column 0 at colStart 0 and its right
								// edge 50 at index 2, so colWidth becomes 2.
								int colStart = Collections.binarySearch(this.colEdges, _colEdges.get(thisColIndex));
								int colWidth = Collections.binarySearch(this.colEdges, _colEdges.get(thisColIndex+cellColSpan)) - colStart;
								int rowStart = Collections.binarySearch(this.rowEdges, _rowEdges.get(thisRowIndex));
								int rowHeight = Collections.binarySearch(this.rowEdges, _rowEdges.get(thisRowIndex+cellRowSpan)) - rowStart;
								// binarySearch returns a negative value for an edge missing from
								// this table's list; such cells, and ones with no positive width
								// or height, are not placed.
								if (colStart >= 0 && colWidth > 0 && rowStart >= 0 && rowHeight > 0) { 
									// The source cell object itself is inserted with its spans
									// overwritten in this grid's units; a later cell with the same
									// start replaces an earlier one.
									cell.colSpan = colWidth;
									cell.rowSpan = rowHeight;
									
									this.cells.get(rowStart).set(colStart, cell);
									
									if (includeEmpties) { 
										for(int y=rowStart; y < rowStart+rowHeight; y++) { 
											for(int x=colStart; x < colStart+colWidth; x++) { 
												coveredList.set(y*col_c+x, 0);
											}
										}
									}
								}
							}
						}
						
					} else {
						if (cell != null){ 
							cellColSpan = cell.getColSpan();
							cellRowSpan = cell.getRowSpan();
	                            
	                        // Same placement as the onlyNonEmpty branch, applied to every non-null
	                        // cell whatever its text.
	                        int colStart = Collections.binarySearch(this.colEdges, _colEdges.get(thisColIndex));
	                        int colWidth = Collections.binarySearch(this.colEdges, _colEdges.get(thisColIndex+cellColSpan)) - colStart;
	                        int rowStart = Collections.binarySearch(this.rowEdges, _rowEdges.get(thisRowIndex));
	                        int rowHeight = Collections.binarySearch(this.rowEdges, _rowEdges.get(thisRowIndex+cellRowSpan)) - rowStart;
	                        if (colStart >= 0 && colWidth > 0 && rowStart >= 0 && rowHeight > 0) { 
	                        	cell.colSpan = colWidth;
	                        	cell.rowSpan = rowHeight;
	                        	
	                        	this.cells.get(rowStart).set(colStart, cell);
	                        	
	                        	if (includeEmpties) { 
	                        		for(int y=rowStart; y < rowStart+rowHeight; y++) { 
	                        			for(int x=colStart; x < colStart+colWidth; x++) { 
	                        				coveredList.set(y*col_c+x, 0);
	                        			}
	                        		}
	                        	}
	                        }
						}
					}
					
					thisColIndex++;
				}
				
				thisRowIndex++;
				thisColIndex = 0;
			}
		}
		
		//----------------------------------------------------------------------------------------------
		// 4. 각 cell의 존재여부를 캐쉬해놓은 coveredList를 이용해 emptyCell도 insert해준다.
		//----------------------------------------------------------------------------------------------
		
		if (includeEmpties) { 
			int i = 0;
			int c;
			int coveredList_size = coveredList.size();
			
			// Fills each position still flagged 1 with a new empty cell. With col_c 2 and flags
			// {0,1,0,1}, c is 1, so row 0 column 1 is filled; the search then restarts at 2, finds
			// offset 1 and fills row 1 column 1.
			while ((c=coveredList.subList(i, coveredList_size).indexOf(1)) != -1) { 
				i += c;
				int rowStart = i/col_c;
				int colStart = i%col_c;
				this.cells.get(rowStart).set(colStart, new AICellObj());
				
				if(++i==coveredList_size) { 
					return;
				}
			}
		}
	}
	
	
	public final void complete(AIStyleInfo styleInfo) { 
		return;
	}
	
	
	public final void move(int newLeft, int newTop) { 

		int delta ;
		int srcSize;
		
    outer: {
		if (this.colEdges.isEmpty()) break outer; 
		// Every edge moves by the same delta, keeping widths and heights: column edges {5,15,40}
		// moved to 0 become {0,10,35}; an empty edge list is left as is.
		delta = newLeft - this.colEdges.get(0);
		srcSize = this.colEdges.size();
		for (int c=0; c<srcSize; c++) { 
			this.colEdges.set(c, this.colEdges.get(c) + delta);
		}
    }
	
    outer: {
		if (this.rowEdges.isEmpty()) break outer; 
		delta = newTop - this.rowEdges.get(0);
		srcSize = this.rowEdges.size();
		for (int c=0; c<srcSize; c++) { 
			this.rowEdges.set(c, this.rowEdges.get(c) + delta);
		}
    }

	}
	
	
	public final int compareTo(AITable tab) { 
		AITable t = tab;
		GridTable2 thisTable = this;
		
		// Tables with equal top and left compare as 0, whatever their size.
		int ret = 0;

		if (thisTable.getTop() < t.getTop()) { 
			ret = -1;
			
		} else if (thisTable.getTop() > t.getTop()) { 
			ret = 1;
			
		} else if (thisTable.getLeft() < t.getLeft()) { 
			ret = -1;
			
		} else if (thisTable.getLeft() > t.getLeft()) { 
			ret = 1;
		}

		return ret;
	}

	
}
