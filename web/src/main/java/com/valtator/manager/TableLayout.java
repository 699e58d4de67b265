/*
 * Collects the positioned objects of one layout and turns them into a grid of cells on an
 * AITableGrid. addObject and addObjectAll record objects of type 0 or 10 as cells, adding their
 * sides to the column and row edge lists, hold every other type as pending, and track the outer
 * bounds. renderTo then decides whether each pending type 1 object joins the cells, sorts the
 * edges and removes duplicates, and places each cell at the grid slot of its edges with spans. It
 * then fills empty slots and merges horizontally adjacent cells with equal text as the cell style
 * allows. renderTo clears the pending list and adds to the edge lists, so any later call starts
 * from that changed state.
 */
package com.valtator.manager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

// 레이아웃에 포함되는 셀,이미지,캡션
public final class TableLayout
{
	private String					name = null;
	private List<Integer>			columnEdges = null, rowEdges = null;
	private List<InterObject>		cellObjects = null, pendingObjects = null;
	/**
	 * A value of 0 means unset for minLeft and minTop: the first object sets them, and a stored 0
	 * is replaced by the next object's edge.
	 */
	private int minLeft = 0, minTop = 0;
	private int maxRight = 0, maxBottom = 0;

	public TableLayout( String name )
	{
		this.name = name;
		columnEdges = new ArrayList<Integer>();
		rowEdges = new ArrayList<Integer>();
		cellObjects = new ArrayList<InterObject>();
		pendingObjects = new ArrayList<InterObject>();

		minLeft = minTop = maxRight = maxBottom = 0;
	}

	public final String getName()
	{
		return name;
	}
	
	public final int getMinTop()
	{
		return minTop;
	}
	
	public final int getMaxBottom()
	{
		return maxBottom;
	}

	// 레이아웃에 오브젝트를 추가한다. (타입 9는 외곽 경계에 반영하지 않는다.)
	public final void addObject( InterObject pdfObj )
	{
		int type = pdfObj.getType();
		int left = pdfObj.getLeft();
		int top = pdfObj.getTop();
		int right = pdfObj.getRight();
		int bottom = pdfObj.getBottom();

		switch( type )
		{
			case 0:
			case 10:
				// Edges are added as they are, duplicates included; renderTo sorts them and
				// removes the duplicates.
				columnEdges.add( left );
				columnEdges.add( right );	
				rowEdges.add( top );   
				rowEdges.add( bottom ); 
				cellObjects.add( pdfObj );
				break;
			default:
				pendingObjects.add( pdfObj );
				break;
		}
		
		if( type != 9 )
		{
			if( left < minLeft || minLeft == 0 )  minLeft = left;
			if( top < minTop || minTop == 0 )   minTop = top;
			if( maxRight < right )  maxRight = right;
			if( maxBottom < bottom )  maxBottom = bottom;
		}
	}

	/**
	 * Works like addObject, except that objects of every type, type 9 included, widen the outer
	 * bounds.
	 */
	public final void addObjectAll( InterObject pdfObj )
	{
		int type = pdfObj.getType();
		int left = pdfObj.getLeft();
		int top = pdfObj.getTop();
		int right = pdfObj.getRight();
		int bottom = pdfObj.getBottom();

		switch( type )
		{
			case 0:
			case 10:
				columnEdges.add( left );
				columnEdges.add( right );	
				rowEdges.add( top );   
				rowEdges.add( bottom ); 
				cellObjects.add( pdfObj );
				break;
			default:
				pendingObjects.add( pdfObj );
				break;
		}

		if( left < minLeft || minLeft == 0 )  minLeft = left;
		if( top < minTop || minTop == 0 )   minTop = top;
		if( maxRight < right )  maxRight = right;
		if( maxBottom < bottom )  maxBottom = bottom;
	}

	// 레이아웃의 오브젝트를 셀에 매핑한다.
	public final void renderTo( AITableGrid pdfTable, AIStyleInfo styleInfo, boolean isOriginalTable )
	{
		pdfTable.tableName = name;
		List<AIDrawObj> drawObjects = pdfTable.drawObjects;

		// 오브젝트가 없을 경우.
		int count = pendingObjects.size();
		if( count == 0 )
		{}
		else
		{
			// 한줄 텍스트가 셀이나 다른 오브젝트와 겹치지 않으면 셀로 편입하고, 나머지는 그리기 오브젝트로 처리한다.
			for( int index = 0; index < count; ++index )
			{
				InterObject obj = pendingObjects.get(index);
				int type = obj.getType();
				switch( type )
				{
					case 1:
						// find returns -1 when no object in the given range intersects obj.
						if( AIFunction.find( cellObjects, 0, cellObjects.size(), obj, new RectangleIntersects() ) != -1 )
						{
							obj.setTextLineInfo( styleInfo );
							drawObjects.add( new AIDrawObj(obj) );
						}
						else
						{
							// Together, the two searches cover every other pending object except
							// obj itself, including objects already turned into cells, because
							// those stay in the pending list.
							if( AIFunction.find( pendingObjects, index + 1, pendingObjects.size(), obj, new RectangleIntersects() ) != -1 ||
								AIFunction.find( pendingObjects, 0, index, obj, new RectangleIntersects() ) != -1 )
							{
								obj.setTextLineInfo( styleInfo );
								drawObjects.add( new AIDrawObj(obj) );
							}
							else
							{
								columnEdges.add( obj.getLeft() );
								columnEdges.add( obj.getRight() );	
								rowEdges.add( obj.getTop() );   
								rowEdges.add( obj.getBottom() );
								cellObjects.add( obj );

								// 셀로 처리되도록 타입을 1에서 0으로 변경한다.
								obj.setType( 0 );
							}
						}
						break;
					default:
						// Other types below 4 get text line info. Every other type becomes a draw
						// object, in pending order.
						if( type < 4 )  obj.setTextLineInfo( styleInfo );
						drawObjects.add( new AIDrawObj(obj) );
						break;
				}
			}
			pendingObjects.clear();
		}

		// 페이지 기준으로 테이블을 감싼다.
		columnEdges.add( minLeft );
		// Adding the outer bounds makes the first and last edges the table frame.
		columnEdges.add( maxRight );
		rowEdges.add( minTop );
		rowEdges.add( maxBottom );

		// PDFTabel 생성 절차
		//	경계 좌표값 정렬
		Collections.sort( columnEdges );
		// binarySearch below needs the lists sorted, and a cell's span counts the distinct edges
		// between its sides, which is why the tail from the index unique returns is dropped.
		columnEdges.subList( AIFunction.unique( columnEdges, 0 ), columnEdges.size() ).clear();
		Collections.sort( rowEdges );
		rowEdges.subList( AIFunction.unique( rowEdges, 0 ), rowEdges.size() ).clear();
		Collections.sort( cellObjects, new TopLeftComparator() );


		// Distinct edges bound one row or column fewer than their count, so row edges 0, 20, 40
		// give 2 rows.
		int rowsize = rowEdges.size() - 1;
		int colsize = columnEdges.size() - 1;
		List<Integer> emptyList = new ArrayList<Integer>();
		List<List<AICellObj>>	tableCells = pdfTable.cells;
		
		pdfTable.columnEdges.addAll( columnEdges );
		pdfTable.rowEdges.addAll( rowEdges );

		//	레코드수만큼  List<List<AICellObj>> 생성
		//	컬럼 사이즈만큼 AICellObj 생성, 값은 null
		//	emptyList 에 값넣기 addAll
		List<AICellObj> row = new ArrayList<AICellObj>();
		List<Integer> preEmpty = null;
		if( isOriginalTable )  preEmpty = new ArrayList<Integer>();
		// Each row is a copy of one list of colsize nulls. For original tables, emptyList gains
		// colsize ones per row, marking every slot empty at index row * colsize + column.
		for( int currRow = 0; currRow < rowsize; ++currRow )
		{
			if( currRow == 0 )
			{
				for( int currCol = 0; currCol < colsize; ++currCol )
				{
					row.add( null );
					if( isOriginalTable )  preEmpty.add( 1 );
				}
			}
			tableCells.add( new ArrayList<AICellObj>(row) );

			if( isOriginalTable )  emptyList.addAll( (currRow * colsize), preEmpty );
		}

		int curr = 0;
		for( ListIterator<InterObject> iter = cellObjects.listIterator(); iter.hasNext(); )
		{
			InterObject pdfObj = iter.next();

			// binarySearch gives the edge index, or a negative value when the side is not an edge;
			// such objects are removed below. Example: with column edges 0, 50, 100, 150, a cell
			// from 50 to 150 gives i = 1 and c = 2.
			int i = Collections.binarySearch( columnEdges, pdfObj.getLeft() );
			int c = Collections.binarySearch( columnEdges, pdfObj.getRight() ) - i;
			int j = Collections.binarySearch( rowEdges, pdfObj.getTop() );
			int r = Collections.binarySearch( rowEdges, pdfObj.getBottom() ) - j;
			if( i >= 0 && c > 0 && j >= 0 && r > 0 )  
			{
				// 오리지널테이블에서 빈셀이 아닐때만 셀 만들기
				if( isOriginalTable && !emptyList.isEmpty() && emptyList.get( (j * colsize + i) ) == 0 )
				{
					iter.remove();
					continue;
				}
				
				pdfObj.setAddress( i, c, j, r );//rowspan 넣기
				pdfObj.setTextLineInfo( styleInfo );
				tableCells.get( j ).set( i, new AICellObj( pdfObj ));

				if( isOriginalTable )
				{
					// Every slot the span covers is marked 0, so it is neither filled as empty nor
					// taken by a later object.
					for( int x = j; x < (j+r); ++x )
					{
						for( int y = i; y < (i+c); ++y )
							emptyList.set( (x * colsize + y), 0 );
					}					
					
					// 같은 로우내의 작업은 스킵하고, 지나간 로우의 남은 빈셀을 처리한다.
					if( curr != j || !iter.hasNext() )
					{
						// When the sweep reaches a new row, rows curr up to j - 1 are final, so
						// their slots still marked 1 get empty cells. At the last object, row j is
						// included. Example: curr 0 and a cell at row 2 fill rows 0 and 1, and
						// curr becomes 2.
						int rlevel =  iter.hasNext() ? j : j + 1;
						for( int x = curr; x < rlevel; ++x )
						{	
							for( int y = 0; y < colsize; ++y )
							{
								if( emptyList.get( (x * colsize + y) ) == 1 )
								{
									emptyList.set( (x * colsize + y), 0 );
									tableCells.get( x ).set( y, new AICellObj() );
								}
							}
						}
						curr = rlevel;
					}					
				}	
			}
			else
			{
				iter.remove();
			}
		}

		// 빈셀 처리
		int found, start = 0;
		// Any slot still marked 1 gets an empty cell; with colsize 4, index 9 maps to row 2,
		// column 1. For tables that are not original tables, emptyList stays empty and uncovered
		// slots stay null.
		while( ( found = emptyList.subList(start, emptyList.size()).indexOf( 1 ) ) != -1 )
		{
			start += found;
			int k = start / colsize;
			int l = start % colsize;
			tableCells.get( k ).set( l, new AICellObj() );
			++start;
			if( start == emptyList.size() )  break;
		}

		// 가로 병합
		// 제일 마지막 셀은 자신을 포함하여 병합하지 않음..
		rowsize = pdfTable.columnEdges.size() - 1;
		colsize = pdfTable.rowEdges.size() - 1;
		int spanCnt;
		for( int cols = 0; cols < colsize; ++cols )
		{
			row = tableCells.get( cols );
			for( int rows = 0; rows < rowsize; ++rows )
			{
				AICellObj obj = row.get( rows );
				if( obj != null )
				{
					AIObjectStyle objstyle = styleInfo.getObjectStyle( obj.style );
					spanCnt = objstyle.horMergeCnt;
					// The count is split into little-endian bytes, so result[0] is its lowest 8
					// bits and result[1] the next 8. Example: 259 (0x0103) gives bytes 3 and 1, a
					// maximum merge of 3.
					ByteBuffer b = ByteBuffer.allocate(4);
					b.order( ByteOrder.LITTLE_ENDIAN );
					b.putInt( spanCnt );
					byte[] result = b.array();
					if( result[1] == 1 ) // 두번째 바이트가 1이면 첫 바이트가 최대 병합 수
					{
						// result[0] is a signed byte, so values above 127 read as negative and
						// skip merging.
						if( result[0] > 0 && (rows+result[0]) <= rowsize )
						{
							boolean flag = true;
							spanCnt =result[0];
							// This first pass only checks. Equal neighbours (same row span and
							// text) lower the budget until it reaches 1, and any differing
							// non-null cell seen before that clears flag and cancels the merge.
							for( int i = rows + 1; i < rowsize; ++i )
							{
								AICellObj nextObj = row.get(i);
								if( nextObj != null )
								{
									if( obj.getRowSpan() == nextObj.getRowSpan() && obj.getText().equals(nextObj.getText()) )
										--spanCnt;
									else
										flag = false;

									if( spanCnt == 1 )
										break;
								}
							}
							if( flag )
							{
								spanCnt =result[0];
								// This second pass merges only contiguous cells: a neighbour joins
								// when it starts exactly at obj's current end (colSpan + rows),
								// and its slot is set to null. A budget of 3 merges at most two
								// neighbours.
								for( int i = rows + 1; i < rowsize; ++i )
								{
									AICellObj nextObj = row.get(i);
									if( nextObj != null )
									{
										if( obj.getRowSpan() == nextObj.getRowSpan() && (obj.colSpan+rows) == i &&
											obj.getText().equals(nextObj.getText()) )
										{
											obj.colSpan += nextObj.colSpan;
											row.set( i, null );

											--spanCnt;
										}

										if( spanCnt == 1 )
											break;
									}
								}

								// The text is wrapped again to the width between the edge at the
								// cell's start and the edge after its last merged column.
								List<TextParagraph> data = obj.getTextLineInfo(styleInfo);
								int colspan = (obj.colSpan+rows);
								int width = pdfTable.columnEdges.get(colspan) - pdfTable.columnEdges.get(rows);
								TextHandler.wordWrapText( width, obj.style, styleInfo, data );
							}
						}
					}
					else
					{
						// A count given as it is: merging stops at the first non-null neighbour
						// that does not match, or when the budget reaches 1.
						spanCnt = objstyle.horMergeCnt;
						if( objstyle.horMergeCnt > 0 && (rows+objstyle.horMergeCnt) <= rowsize )  // 병합 수가 그대로 주어진다.
						{
							for( int i = rows + 1; i < rowsize; ++i )
							{
								AICellObj nextObj = row.get(i);
								if( nextObj != null )
								{
									if( obj.getRowSpan() == nextObj.getRowSpan() && (obj.colSpan+rows) == i &&
										obj.getText().equals(nextObj.getText()) )
									{
										obj.colSpan += nextObj.colSpan;
										row.set( i, null );

										--spanCnt;
									}
									else
										break;

									if( spanCnt == 1 )
										break;
								}
							}
	
							List<TextParagraph> data = obj.getTextLineInfo(styleInfo);
							int colspan = (obj.colSpan+rows);
							int width = pdfTable.columnEdges.get(colspan) - pdfTable.columnEdges.get(rows);
							TextHandler.wordWrapText( width, obj.style, styleInfo, data );
						}
					}
				}
			}
		}
	}
}
