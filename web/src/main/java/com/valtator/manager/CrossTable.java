/*
 * Builds a cross-tabulation from raw records and lays it out as positioned cells on a page.
 * Records are added with addRowData and optionally sorted. crossAnalysis or crossAnalysisEx then
 * splits each record into row-header, column-header and data values, growing the header lists (one
 * list of cells per header level) and the row-by-column data grid in step; each header cell
 * carries its path of level texts joined by DEPTH_DELIMITER. The group, summary and insert methods
 * then add rows or columns computed by a caller-supplied BinaryFunctor, extending every header
 * level and the grid together. Width and height lists, where zero means hidden, drive visibility,
 * index conversion and the final placement in getScript.
 */
package com.valtator.manager;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds three cell grids that must stay aligned. rowHeaderContainer and colHeaderContainer are
 * indexed by header level first and position second, while dataContainer is indexed by row and
 * then column. Data row i therefore lines up with position i in every row-header level, and data
 * column j with position j in every column-header level. The methods that insert rows or columns
 * keep these lengths in step. The width and height lists are resized only by insertRow, insertCol
 * and the set...Widths/Heights methods, so sizes are best set after the table's shape is final.
 */
public class CrossTable {
	/**
	 * One-character separator placed between the texts of successive levels in a header path, so a
	 * level-2 cell's path reads text0, separator, text1, separator, text2; tokenizing a path on it
	 * gives back one text per level.
	 */
	static final String DEPTH_DELIMITER = new String(new char[]{127});
	/**
	 * Selectors for adjustIndex, each naming one of the four size lists (column-header widths,
	 * column-header heights, row-header widths, row-header heights) that an index is resolved
	 * against.
	 */
	public final static int COLHEADER_COL = 0;
	public final static int COLHEADER_ROW = 1;
	public final static int ROWHEADER_COL = 2;
	public final static int ROWHEADER_ROW = 3;

	/**
	 * Raw records as added by addRowData, each a list of values addressed by the index lists given
	 * to the analysis methods; set to null when an analysis completes, after which addRowData and
	 * sort can no longer be used.
	 */
	private List<List<Object>> dataSet;
	/**
	 * Row headers as [level][row]: each level holds one cell per data row, so a header covering
	 * several rows appears once per row with the same text and path, and getScript decides at
	 * layout time which of them merge.
	 */
	private List<List<CrossTCell>> rowHeaderContainer = new ArrayList<List<CrossTCell>>();
	/**
	 * Column headers as [level][column], one cell per data column at every level, built the same
	 * way as the row headers.
	 */
	private List<List<CrossTCell>> colHeaderContainer = new ArrayList<List<CrossTCell>>();
	/**
	 * Data cells as [row][column]; the row count matches the length of each row-header level and
	 * each row's length matches the length of each column-header level.
	 */
	private List<List<CrossTCell>> dataContainer = new ArrayList<List<CrossTCell>>();
	/**
	 * Captions drawn above the row-header levels in getScript; title i is sized from row-header
	 * width i.
	 */
	private List<CrossTCell> titleHeaderContainer = new ArrayList<CrossTCell>();
	/**
	 * Cells of the optional numbering column, one per row that existed when createIndexColumn ran;
	 * getScript writes their numbers.
	 */
	private List<CrossTCell> indexContainer = new ArrayList<CrossTCell>();
	private CrossTCell indexHeaderCell = new CrossTCell();
	/**
	 * Width of the numbering column, 0 when there is none so it adds nothing to the layout,
	 * followed by the first number it shows.
	 */
	private int indexWidth = 0;
	private int indexingNum = 0;
	/**
	 * Per-column widths and per-level heights of the column headers. A zero entry marks a hidden
	 * column or level, which the visible counts and adjustIndex skip. Both lists start empty, and
	 * while empty the matching visibility setters return without change.
	 */
	private List<Integer> colHeaderWidths = new ArrayList<Integer>();
	private List<Integer> colHeaderHeights = new ArrayList<Integer>();
	/**
	 * Per-level widths and per-row heights of the row headers under the same zero-means-hidden
	 * rule; rowHeaderHeights also gives the heights of data rows and index cells in getScript.
	 */
	private List<Integer> rowHeaderWidths = new ArrayList<Integer>();
	private List<Integer> rowHeaderHeights = new ArrayList<Integer>();
	/**
	 * Handed to each data cell through setDefaultValue as getScript places it.
	 */
	private String defaultValue = "";
	/**
	 * Map a header path prefix to the cell that was registered when that prefix first appeared
	 * during analysis. The cell's span counts how many positions the prefix covers now, and its
	 * header address gives its current start position.
	 */
	private HashMap<String, CrossTCell> rowSearchMap = new HashMap<String, CrossTCell>();
	private HashMap<String, CrossTCell> colSearchMap = new HashMap<String, CrossTCell>();
	/**
	 * One single-element int array per row or column position, shared with the header cells placed
	 * there. After each insertion every holder from the insertion point on is renumbered to its
	 * list position, so a cell found through the search maps reports where it sits now.
	 */
	private List<int[]> indexRow = new ArrayList<int[]>();
	private List<int[]> indexCol = new ArrayList<int[]>();
	/**
	 * Frozen-pane row and column counts set by setFrozenCell and copied into the style info at the
	 * end of getScript; both stay 0 if setFrozenCell is not called.
	 */
	private int frozenCellRow = 0;
	private int frozenCellCol = 0;
	private AIScriptManager manager;


	/**
	 * Starts with an empty record list; the manager receives the labelled checkTimeOut calls that
	 * most operations of the table make.
	 */
	public CrossTable(AIScriptManager manager) {
		dataSet = new ArrayList<List<Object>>();
		this.manager = manager;
	}

	/**
	 * Presizes the record list. manager stays null here, so any method that calls
	 * manager.checkTimeOut needs a table built with the other constructor.
	 */
	public CrossTable(int size) {
		dataSet = new ArrayList<List<Object>>(size);
	}

	/**
	 * Stores a copy of the record, so the analysis can clear its stored rows without touching the
	 * caller's lists.
	 */
	public void addRowData(List<Object> rowData) {
		List<Object> newData = new ArrayList<Object>(rowData);
		dataSet.add(newData);
	}

	/**
	 * Sorts the raw records before analysis. The record order decides the order of rows and
	 * columns in the result, because the header builders place a newly seen key at the end of its
	 * parent's run. When priCols is given, each string is tokenized on '<' into a list for
	 * RowComparator. Without it, every sort column gets an empty list, so the comparator still
	 * receives one list per column.
	 */
	public void sort(List<Integer> sortCols, List<Boolean> asc, List<String> priCols) {
		manager.checkTimeOut("sort()start");
		List<List<String>> priColsList;
		if (priCols != null) {
			priColsList = new ArrayList<List<String>>(priCols.size());
			for (String priColText: priCols) {
				List<String> tmpList = new ArrayList<String>();
				// Null or empty strings add an empty list instead of being tokenized, so each
				// entry of priCols still yields exactly one list.
				if (priColText != null && !priColText.equals("")) {
					AIFunction.tokenizer(priColText, 0, priColText.length(), tmpList, "<", "", "", "\"\'", "", true);
				}
				priColsList.add(tmpList);
			}
		}
		else {
			int size1 = sortCols.size();
			priColsList = new ArrayList<List<String>>(size1);
			for (int cnt=0; cnt<size1; cnt++) {
				priColsList.add(new ArrayList<String>());
			}
		}
		// Collections.sort is stable, so records the comparator treats as equal keep the order in
		// which they were added.
		RowComparator comp = new RowComparator(sortCols, asc, priColsList);
		Collections.sort(dataSet, comp);
		manager.checkTimeOut("sort()end");
	}

	/**
	 * Sorts the raw records with a caller's comparator; like the other overload, it has to run
	 * before an analysis drops the record list.
	 */
	public void sort(Comparator<? super List<Object>> comp) {
		Collections.sort(dataSet, comp);
	}

	/**
	 * Feeds each record through the header builders and into the data grid. Row-key values go to
	 * insertRowHeaderEx with one position per key, column-key values go to insertColHeaderEx with
	 * one column per data field, and data values go to insertData. insertData uses both positions
	 * and the two "new header" flags. Example with dataIndex of size 2: the first record with
	 * column key Q creates two adjacent columns, both labelled Q, and its two data values land in
	 * them.
	 */
	public void crossAnalysis(List<Integer> colHeaderIndex, List<Integer> rowHeaderIndex, List<Integer> dataIndex) {
		manager.checkTimeOut("crossAnalysis()start");
		// Single-element arrays serve as out-parameters: each header builder writes the current
		// record's position into its array, and insertData reads both.
		int[] indexing1 = new int[1];
		int[] indexing2 = new int[1];
		List<Object> tmpRow = new ArrayList<Object>();
		// Each column key expands to this many adjacent columns, one per data field.
		int colHeaderColumns = dataIndex.size();
		boolean rHeaderIndex = false;
		boolean cHeaderIndex = false;
		indexing1[0] = 0;
		indexing2[0] = 0;
		for (List<Object> row: dataSet) {

			// Key values are collected in rowHeaderIndex order, which becomes the level order of
			// the row headers.
			for (Integer column1: rowHeaderIndex) {
				tmpRow.add(row.get(column1));
			}
			rHeaderIndex = insertRowHeaderEx(tmpRow, indexing1, 1);
			tmpRow.clear();
			for (Integer cColumns: colHeaderIndex) {
				tmpRow.add(row.get(cColumns));
			}

			cHeaderIndex = insertColHeaderEx(tmpRow, indexing2, colHeaderColumns);
			tmpRow.clear();
			for (Integer dColumns : dataIndex) {
				tmpRow.add(row.get(dColumns));
			}
			// The column position array is passed before the row position array, matching
			// insertData's parameter order.
			insertData(tmpRow, indexing2, indexing1, colHeaderColumns, rHeaderIndex, cHeaderIndex);
		tmpRow.clear();
		// Clearing each record as it is processed releases its values during the loop, and the
		// list itself is dropped afterwards.
		row.clear();
		}
		dataSet.clear();
		// From here on dataSet is null, so addRowData, sort and a second analysis call fail; all
		// records have to be added before analysing.
		dataSet = null;
		manager.checkTimeOut("crossAnalysis()end");
	}

	/**
	 * Same pass as crossAnalysis, except that any of the three index lists may be null to skip
	 * that part; afterwards it can add a caption level to the column headers. It returns false,
	 * keeping the record list, when captions are requested but the grid has no columns or the
	 * caption count is not a multiple of the grid's column count; otherwise it returns true.
	 */
	public boolean crossAnalysisEx(List<Integer> colHeaderIndex, List<Integer> rowHeaderIndex, List<Integer> dataIndex,
		List<String> colHeaders, int colDataIndex) {

		manager.checkTimeOut("crossAnalysisEx()start");
		int[] indexing1 = new int[1];
		int[] indexing2 = new int[1];
		List<Object> tmpRow = new ArrayList<Object>();
		// A null dataIndex counts as zero data fields, so column keys then insert no positions.
		int colHeaderColumns = dataIndex == null ? 0 : dataIndex.size();
		boolean rHeaderIndex = false;
		boolean cHeaderIndex = false;

		indexing1[0] = 0;
		indexing2[0] = 0;

		for (List<Object> row: dataSet) {
			// When rowHeaderIndex is null, the row position stays 0 and the flag stays false, so
			// every record writes into the single data row created for the first record.
			if (rowHeaderIndex != null) {
				for (Integer column1: rowHeaderIndex) {
					tmpRow.add(row.get(column1));
				}
				rHeaderIndex = insertRowHeaderEx(tmpRow, indexing1, 1);
				tmpRow.clear();
			}

			// The same holds for a null colHeaderIndex: all records share the columns created at
			// position 0.
			if (colHeaderIndex != null) {
				for (Integer cColumns: colHeaderIndex) {
					tmpRow.add(row.get(cColumns));
				}

				cHeaderIndex = insertColHeaderEx(tmpRow, indexing2, colHeaderColumns);
				tmpRow.clear();
			}

			if (dataIndex != null) {
				for (Integer dColumns : dataIndex) {
					tmpRow.add(row.get(dColumns));
				}
				insertData(tmpRow, indexing2, indexing1, colHeaderColumns, rHeaderIndex, cHeaderIndex);
				tmpRow.clear();
			}
		}

		// Caption level, added only when colDataIndex is 0. The first colHeaderColumns captions
		// repeat across each group of that many columns. Each path extends the path of the cell at
		// the same position in the current deepest level, or is the caption alone when no column
		// headers exist. Example: one column key with two data fields gives 2 columns; captions
		// [Qty, Amt] pass the check because 2 % 2 is 0, and they add a level reading Qty, Amt
		// beneath that key.
		if (colHeaders != null && !colHeaders.isEmpty() && colDataIndex == 0) {
			int columns = 0;
			if (!dataContainer.isEmpty()) {
				columns = dataContainer.get(0).size();
			}
			if (columns == 0 || colHeaders.size() % columns != 0) {
				return false;
			}
			List<CrossTCell> beforeHeader = null;
			if (!colHeaderContainer.isEmpty()) {
				beforeHeader = colHeaderContainer.get(colHeaderContainer.size() - 1);
			}
			List<CrossTCell> addRow = new ArrayList<CrossTCell>();
			// cnt steps one column group at a time, and cnt + cnt2 addresses the parent cell
			// directly above each new caption.
			for (int cnt = 0; cnt < columns; cnt += colHeaderColumns) {
				for (int cnt2 = 0; cnt2 < colHeaderColumns; cnt2++) {
					CrossTCell tmpCell = new CrossTCell();
					tmpCell.setObjectText(colHeaders.get(cnt2));
					if (beforeHeader == null || beforeHeader.isEmpty()) {
						tmpCell.setHeaderIndex(tmpCell.getObjectText());
					}
					else {
						tmpCell.setHeaderIndex(beforeHeader.get(cnt + cnt2).getHeaderIndex() +
						DEPTH_DELIMITER + tmpCell.getObjectText());
					}
					addRow.add(tmpCell);
				}
			}
			colHeaderContainer.add(addRow);
		}
		dataSet.clear();
		dataSet = null;


		manager.checkTimeOut("crossAnalysisEx()end");
		return true;
	}

	/**
	 * Builds column headers from explicit rows of text, top level first, and only when no column
	 * headers exist yet; otherwise nothing changes. Each cell's path is the path of the cell at
	 * the same position one level up, plus the delimiter and the cell's own text. Each row
	 * therefore must be no longer than the row before it.
	 */
	public void createColHeader(List<List<String>> colHeaderData) {
		manager.checkTimeOut("createColHeader()start");
		if (colHeaderContainer.isEmpty()) {
			for (List<String> colHeaderRow : colHeaderData) {
				List<CrossTCell> beforeHeader = null;
				if (!colHeaderContainer.isEmpty()) {
					beforeHeader = colHeaderContainer.get(colHeaderContainer.size() - 1);
				}
				int cnt = 0;
				List<CrossTCell> addRow = new ArrayList<CrossTCell>();
				for (String colHeaderText : colHeaderRow) {
					CrossTCell tmpCell = new CrossTCell();
					tmpCell.setObjectText(colHeaderText);
					if (beforeHeader == null || beforeHeader.isEmpty()) {
						tmpCell.setHeaderIndex(colHeaderText);
					} else {
						tmpCell.setHeaderIndex(beforeHeader.get(cnt).getHeaderIndex() +
								DEPTH_DELIMITER + tmpCell.getObjectText());
					}
					addRow.add(tmpCell);
					cnt++;
				}
				colHeaderContainer.add(addRow);
			}
		}
		manager.checkTimeOut("createColHeader()end");
	}

	/**
	 * Adds computed rows inside each group at groupLevel. A group is a run of adjacent cells at
	 * that level accepted by HeaderIndexEquals, skipped when groupFilter lacks its text. Rows of
	 * the group whose resultLevel text passes optionFilter give their path tokens and data values
	 * to groupFunction, and each result row is inserted after or before the group. Levels above
	 * resultLevel copy a neighbouring cell, resultLevel takes that result's resultTextList entry,
	 * and deeper levels get no text of their own. resultLevel must be at least 1, because each new
	 * level reads its parent's path.
	 */
	public void insertRowsByGroup (int groupLevel, int resultLevel, List<String> groupFilter,
			List<String> optionFilter, List<String> resultTextList, boolean after,
			BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {
		manager.checkTimeOut("insertRowsByGroup(int,int)start");
		List<CrossTCell> colList = rowHeaderContainer.get(groupLevel);
		List<CrossTCell> colList2 = rowHeaderContainer.get(resultLevel);
		for (int cnt=0; cnt<colList.size(); ) {
			int offset1 = 0;
			int offset2 = 0;
			int offsetEnd = colList.size();
			CrossTCell tmpCell = colList.get(cnt);
			// offset2 is the group's exclusive end. offsetEnd is re-read on each pass because
			// insertions lengthen colList, which is the live level list.
			offset2 = cnt + AIFunction.adjacent_count(colList, cnt, offsetEnd, tmpCell, new HeaderIndexEquals());
			if (groupFilter != null) {
				// groupFilter is compared with the group's own text; a null filter keeps every
				// group.
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			List<List<String>> rowData = new ArrayList<List<String>>();
			List<List<Object>> dataList = new ArrayList<List<Object>>();

			// offset1 is 0 here, so the loop scans exactly the rows of the group.
			for (int cnt2=offset1+cnt; cnt2<offset2; cnt2++) {
				CrossTCell checkCell = colList2.get(cnt2);
				// Rows left out by optionFilter stay in the table; they are only missing from the
				// function's input.
				if (optionFilter != null) {
					if (optionFilter.indexOf(checkCell.getObjectText()) == -1) {
						continue;
					}
				}
				List<Object> colData = new ArrayList<Object>();
				List<String> tokenList = new ArrayList<String>();
				// Splitting the resultLevel path on the delimiter gives one text per level from 0
				// to resultLevel; this is the token list groupFunction receives for the row.
				AIFunction.tokenizer(checkCell.getHeaderIndex(), 0, checkCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				// The column count comes from the first data row, so every column of the row is
				// read.
				for (int cnt3=0; cnt3<dataContainer.get(0).size(); cnt3++) {
					CrossTCell checkCell2 = dataContainer.get(cnt2).get(cnt3);
					colData.add(checkCell2.getCellValue());
				}
				dataList.add(colData);
				rowData.add(tokenList);
			}

			int resultCount = 0;
			// A group with no selected rows calls no function and inserts nothing, so resultCount
			// stays 0.
			if (!dataList.isEmpty() && !rowData.isEmpty()) {
				// rowData and dataList are parallel, holding the path tokens and the values of
				// each selected row at the same index. The function returns one value list per row
				// to insert.
				List<List<Object>> resultData = groupFunction.operator(rowData, dataList);
				resultCount = resultData.size();
				// Results are inserted in reverse at a fixed position, so they end up in the
				// function's order. Example: a group ending at 5 with results R0 and R1 inserted
				// after it; R1 goes to 5, then R0 goes to 5 and pushes R1 to 6.
				for (int cnt2=resultCount-1; cnt2>=0; cnt2--) {
					List<Object> tmpList = resultData.get(cnt2);
					// Levels are filled from the top because each new cell reads the path of the
					// cell just inserted at the same position one level up.
					for (int cnt3=0; cnt3<rowHeaderContainer.size(); cnt3++) {
						if (cnt3 < resultLevel) {
							// Copies come from the group's last row when inserting after it and
							// from its first row when inserting before it, so the new row stays
							// under the same parent headers.
							if (after)
								rowHeaderContainer.get(cnt3).add(offset2, new CrossTCell(rowHeaderContainer.get(cnt3).get(offset2 - 1)));
							else
								rowHeaderContainer.get(cnt3).add(cnt, new CrossTCell(rowHeaderContainer.get(cnt3).get(cnt)));
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							if (cnt3 == resultLevel) {
								// resultTextList needs one entry per result row, indexed in the
								// function's order.
								tmpCell2.setObjectText(resultTextList.get(cnt2));
							}
							if (after) {
								rowHeaderContainer.get(cnt3).add(offset2, tmpCell2);
								tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt3 - 1).get(offset2).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								// The summary flag follows the parent cell, so rows added under a
								// summary parent are skipped as summaries by later summary
								// methods.
								tmpCell2.setIsSummary(rowHeaderContainer.get(cnt3 - 1).get(offset2).getIsSummary());
							}
							else {
								rowHeaderContainer.get(cnt3).add(cnt, tmpCell2);
								tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt3 - 1).get(cnt).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								tmpCell2.setIsSummary(rowHeaderContainer.get(cnt3 - 1).get(cnt).getIsSummary());
							}
						}
					}
					// Each returned value becomes a fresh data cell through calculate, so the grid
					// stays rectangular only when each result row has one value per column.
					List<CrossTCell> copyRow = new ArrayList<CrossTCell>();
					for (int cnt3=0; cnt3<tmpList.size(); cnt3++) {
						Object colData = tmpList.get(cnt3);
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(colData);
						copyRow.add(tmpCell2);
					}
					if (after) {
						// Neither rowHeaderHeights nor the index column grows here, so setting
						// heights after all insertions keeps one height per row.
						dataContainer.add(offset2, copyRow);
					}
					else {
						dataContainer.add(cnt, copyRow);
					}
				}
			}
			// Skipping the inserted rows as well as the group stops them from being read as the
			// next group. When inserting before the group, the rows sit in front of it and the sum
			// still lands just past both.
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("insertRowsByGroup(int,int)end");
	}

	/**
	 * Keyed variant. Groups are found as in the other overload, but a row is used only if, for
	 * each level in keyLevels, its text appears in the matching optionFilter list; a null list or
	 * a null optionFilter accepts all texts. The function gets the path of the last key level.
	 * Each result row takes its header texts from its resultTextList entry, one text per level
	 * starting at the first key level, with no text once the entry runs out. The method returns at
	 * once for a groupLevel outside the header levels.
	 */
	public void insertRowsByGroup (int groupLevel, List<Integer> keyLevels, List<String> groupFilter,
	   List<List<String>> optionFilter, List<List<String>> resultTextList, boolean after,
	   BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {

		if (groupLevel < 0 || groupLevel >= rowHeaderContainer.size()) {
			return;
		}
		manager.checkTimeOut("insertRowsByGroup()start");
		List<CrossTCell> groupList = rowHeaderContainer.get(groupLevel);
		for (int cnt=0; cnt<groupList.size(); ) {
			int offset1 = 0;
			int offset2 = 0;
			int offsetEnd = groupList.size();
			CrossTCell tmpCell = groupList.get(cnt);
			offset2 = cnt + AIFunction.adjacent_count(groupList, cnt, offsetEnd, tmpCell, new HeaderIndexEquals());
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			List<List<String>> rowData = new ArrayList<List<String>>();
			List<List<Object>> dataList = new ArrayList<List<Object>>();

			for (int cnt2=offset1+cnt; cnt2<offset2; cnt2++) {
				CrossTCell checkCell = null;
				// A failed filter breaks out before the last key level is reached, so checkCell
				// stays null and the row is dropped.
				for (int cnt3=0; cnt3<keyLevels.size(); cnt3++) {
					CrossTCell checkCell2 = rowHeaderContainer.get(keyLevels.get(cnt3)).get(cnt2);
					if (optionFilter != null) {
						List<String> keyList = optionFilter.get(cnt3);
						if (keyList != null) {
							if (keyList.indexOf(checkCell2.getObjectText()) == -1) {
								break;
							}
						}
					}
					if (cnt3 == keyLevels.size() - 1) {
						checkCell = checkCell2;
					}
				}

				if (checkCell != null) {
					List<Object> colData = new ArrayList<Object>();
					List<String> tokenList = new ArrayList<String>();
					AIFunction.tokenizer(checkCell.getHeaderIndex(), 0, checkCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
					for (int cnt3 = 0; cnt3 < dataContainer.get(0).size(); cnt3++) {
						CrossTCell checkCell2 = dataContainer.get(cnt2).get(cnt3);
						colData.add(checkCell2.getCellValue());
					}
					dataList.add(colData);
					rowData.add(tokenList);
				}
			}

			int resultCount = 0;
			if (!dataList.isEmpty() && !rowData.isEmpty()) {
				// Same contract as in the single-level version: parallel token and value lists in,
				// one value list per new row out.
				List<List<Object>> resultData = groupFunction.operator(rowData, dataList);
				resultCount = resultData.size();
				for (int cnt2=resultCount-1; cnt2>=0; cnt2--) {
					List<Object> tmpList = resultData.get(cnt2);
					int keyCount = 0;
					for (int cnt3=0; cnt3<rowHeaderContainer.size(); cnt3++) {
						// Levels above the first key level copy the neighbouring cell of the
						// group, as in the single-level version.
						if (cnt3 < keyLevels.get(0)) {
							if (after)
								rowHeaderContainer.get(cnt3).add(offset2, new CrossTCell(rowHeaderContainer.get(cnt3).get(offset2 - 1)));
							else
								rowHeaderContainer.get(cnt3).add(cnt, new CrossTCell(rowHeaderContainer.get(cnt3).get(cnt)));
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							if (cnt3 >= keyLevels.get(0)) {
								// keyCount walks through the entry level by level. Example:
								// keyLevels starting at 1 over three levels and an entry [Sub,
								// Total] give level 1 Sub and level 2 Total.
								List<String> keyList = resultTextList.get(cnt2);
								if (keyCount < keyList.size()) {
									tmpCell2.setObjectText(keyList.get(keyCount++));
								}
							}
							if (after) {
								rowHeaderContainer.get(cnt3).add(offset2, tmpCell2);
								tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt3 - 1).get(offset2).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								tmpCell2.setIsSummary(rowHeaderContainer.get(cnt3 - 1).get(offset2).getIsSummary());
							}
							else {
								rowHeaderContainer.get(cnt3).add(cnt, tmpCell2);
								tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt3 - 1).get(cnt).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								tmpCell2.setIsSummary(rowHeaderContainer.get(cnt3 - 1).get(cnt).getIsSummary());
							}
						}
					}
					List<CrossTCell> copyRow = new ArrayList<CrossTCell>();
					for (int cnt3=0; cnt3<tmpList.size(); cnt3++) {
						Object colData = tmpList.get(cnt3);
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(colData);
						copyRow.add(tmpCell2);
					}
					if (after) {
						dataContainer.add(offset2, copyRow);
					}
					else {
						dataContainer.add(cnt, copyRow);
					}
				}
			}
			// The next group starts past the group and all rows inserted for it, whichever side
			// they went on.
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("insertRowsByGroup()end");
	}

	/**
	 * Adds summary rows per distinct item within each group. Groups at rowGroupLevel are runs
	 * accepted by SameParentHeader, or the whole table when rowGroupLevel is 0. Non-summary rows
	 * passing optionFilter are bucketed by their rowHeaderLevel text in first-seen order, with one
	 * groupFunction call per bucket. Inserted rows are flagged summary and carry resultText at
	 * rowGroupLevel and the bucket text at rowHeaderLevel. Example: items Apple, Pear, Apple give
	 * buckets Apple (two rows) and Pear (one row), whose results follow in that order.
	 */
	public void summaryRowsByItem(int rowGroupLevel, int rowHeaderLevel, List<String> groupFilter,
			List<String> optionFilter, String resultText, boolean after,
			BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {

		manager.checkTimeOut("summaryRowsByItem(int,int)start");
		List<CrossTCell> colList = rowHeaderContainer.get(rowGroupLevel);
		List<CrossTCell> colList2 = rowHeaderContainer.get(rowHeaderLevel);
		for (int cnt=0; cnt<colList.size(); ) {
			int offset2 = 0;
			int offsetEnd = colList.size();
			CrossTCell tmpCell = colList.get(cnt);
			// At level 0 the whole table is one group, and groupFilter then tests only the first
			// row's text.
			if (rowGroupLevel != 0) {
				offset2 = cnt + AIFunction.adjacent_count(colList, cnt, offsetEnd, tmpCell, new SameParentHeader());
			}
			else {
				offset2 = colList.size();
			}
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			// Two maps keyed by item text hold each bucket's tokens and values, while keyList
			// keeps first-seen order, since HashMap iteration order does not follow insertion.
			HashMap<String, List<List<String>>> rowDataMap = new HashMap<String, List<List<String>>>();
			HashMap<String, List<List<Object>>> dataListMap = new HashMap<String, List<List<Object>>>();
			List<String> keyList = new ArrayList<String>();

			for (int cnt2=cnt; cnt2<offset2; cnt2++) {
				CrossTCell checkCell = colList2.get(cnt2);
				// Rows already flagged summary are skipped, which keeps earlier totals out of the
				// new ones.
				if (checkCell.getIsSummary()) {
					continue;
				}
				if (optionFilter != null) {
					if (optionFilter.indexOf(checkCell.getObjectText()) == -1) {
						continue;
					}
				}
				List<List<String>> rowData = rowDataMap.get(checkCell.getObjectText());
				List<List<Object>> dataList = dataListMap.get(checkCell.getObjectText());
				if (rowData == null) {
					rowData = new ArrayList<List<String>>();
					dataList = new ArrayList<List<Object>>();
					rowDataMap.put(checkCell.getObjectText(), rowData);
					dataListMap.put(checkCell.getObjectText(), dataList);
					keyList.add(checkCell.getObjectText());
				}

				List<Object> colData = new ArrayList<Object>();
				List<String> tokenList = new ArrayList<String>();
				AIFunction.tokenizer(checkCell.getHeaderIndex(), 0, checkCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				for (int cnt3 = 0; cnt3 < dataContainer.get(0).size(); cnt3++) {
					CrossTCell checkCell2 = dataContainer.get(cnt2).get(cnt3);
					colData.add(checkCell2.getCellValue());
				}
				dataList.add(colData);
				rowData.add(tokenList);
			}

			int resultCount = 0;
			// Buckets are taken last to first and inserted at one position, so the first-seen
			// item's results end up first.
			for (int cnt2 = keyList.size()-1; cnt2 >= 0; cnt2--) {
				List<List<Object>> resultData = groupFunction.operator(rowDataMap.get(keyList.get(cnt2)),
					dataListMap.get(keyList.get(cnt2)));
				resultCount += resultData.size();
				for (int cnt3 = resultData.size()-1; cnt3 >= 0; cnt3--) {
					List<Object> tmpList = resultData.get(cnt3);
					for (int cnt4=0; cnt4<rowHeaderContainer.size(); cnt4++) {
						// Levels above the group level copy the group's edge cell, keeping the
						// summary under the same parents.
						if (cnt4 < rowGroupLevel) {
							if (after) {
								rowHeaderContainer.get(cnt4).add(offset2, new CrossTCell(rowHeaderContainer.get(cnt4).get(offset2 - 1)));
							}
							else {
								rowHeaderContainer.get(cnt4).add(cnt, new CrossTCell(rowHeaderContainer.get(cnt4).get(cnt)));
							}
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							tmpCell2.setIsSummary(true);
							// Levels below rowGroupLevel other than rowHeaderLevel get no text;
							// all new cells from rowGroupLevel down are flagged summary.
							if (cnt4 == rowGroupLevel) {
								tmpCell2.setObjectText(resultText);
							}
							else if (cnt4 == rowHeaderLevel) {
								tmpCell2.setObjectText(keyList.get(cnt2));
							}
							// Level 0 has no parent, so its path is its own text; other levels
							// extend the path of the new cell above once it has been inserted.
							if (cnt4 == 0) {
								tmpCell2.setHeaderIndex(tmpCell2.getObjectText());
							}
							if (after) {
								rowHeaderContainer.get(cnt4).add(offset2, tmpCell2);
								if (cnt4 != 0) {
									tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt4 - 1).get(offset2).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							} else {
								rowHeaderContainer.get(cnt4).add(cnt, tmpCell2);
								if (cnt4 != 0) {
									tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt4 - 1).get(cnt).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							}
						}
					}
					List<CrossTCell> copyRow = new ArrayList<CrossTCell>();
					for (int cnt4 = 0; cnt4 < tmpList.size(); cnt4++) {
						Object colData = tmpList.get(cnt4);
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(colData);
						copyRow.add(tmpCell2);
					}
					if (after) {
						dataContainer.add(offset2, copyRow);
					}
					else {
						dataContainer.add(cnt, copyRow);
					}

				}
			}
			// resultCount sums over every bucket, so the next group starts past all inserted rows.
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("summaryRowsByItem(int,int)end");
	}

	/**
	 * Keyed item summary. Rows are bucketed by their texts at all keyLevels joined with the
	 * delimiter. A row is skipped when its cell at the last key level is a summary or any key text
	 * fails its optionFilter list. Inserted summary rows get resultText at rowGroupLevel and, at
	 * each other key level, the text recovered by splitting the bucket key; remaining levels get
	 * no text. Example: keyLevels [1,2] with rows (East,Q1), (East,Q2), (East,Q1) give buckets
	 * East+Q1 with two rows and East+Q2 with one.
	 */
	public void summaryRowsByItem(int rowGroupLevel, List<Integer> keyLevels, List<String> groupFilter,
			List<List<String>> optionFilter, String resultText, boolean after,
			BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {

		manager.checkTimeOut("summaryRowsByItem()start");
		List<CrossTCell> colList = rowHeaderContainer.get(rowGroupLevel);
		for (int cnt=0; cnt<colList.size(); ) {
			int offset2 = 0;
			int offsetEnd = colList.size();
			CrossTCell tmpCell = colList.get(cnt);
			if (rowGroupLevel != 0) {
				offset2 = cnt + AIFunction.adjacent_count(colList, cnt, offsetEnd, tmpCell, new SameParentHeader());
			}
			else {
				offset2 = colList.size();
			}
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			HashMap<String, List<List<String>>> rowDataMap = new HashMap<String, List<List<String>>>();
			HashMap<String, List<List<Object>>> dataListMap = new HashMap<String, List<List<Object>>>();
			List<String> keyList = new ArrayList<String>();

			for (int cnt2=cnt; cnt2<offset2; cnt2++) {
				CrossTCell checkCell = rowHeaderContainer.get(keyLevels.get(keyLevels.size() - 1)).get(cnt2);
				if (checkCell.getIsSummary()) {
					continue;
				}
				String matchString = "";
				CrossTCell matchCell = null;
				// matchString joins the key texts in keyLevels order; it becomes the bucket key
				// and is split again when the summary rows are built.
				for (int cnt3=0; cnt3<keyLevels.size(); cnt3++) {
					CrossTCell checkCell2 = rowHeaderContainer.get(keyLevels.get(cnt3)).get(cnt2);
					if (cnt3 == 0) {
						matchString = checkCell2.getObjectText();
					}
					else {
						matchString = matchString + DEPTH_DELIMITER + checkCell2.getObjectText();
					}
					if (optionFilter != null) {
						List<String> keyList2 = optionFilter.get(cnt3);
						if (keyList2 != null) {
							if (keyList2.indexOf(checkCell2.getObjectText()) == -1) {
								break;
							}
						}
					}
					if (cnt3 == keyLevels.size() - 1) {
						matchCell = checkCell2;
					}
				}
				// matchCell is set only after the last key level passes, so a null means a filter
				// rejected the row.
				if (matchCell == null) {
					continue;
				}
				List<List<String>> rowData = rowDataMap.get(matchString);
				List<List<Object>> dataList = dataListMap.get(matchString);
				if (rowData == null) {
					rowData = new ArrayList<List<String>>();
					dataList = new ArrayList<List<Object>>();
					rowDataMap.put(matchString, rowData);
					dataListMap.put(matchString, dataList);
					keyList.add(matchString);
				}

				List<Object> colData = new ArrayList<Object>();
				List<String> tokenList = new ArrayList<String>();
				AIFunction.tokenizer(matchCell.getHeaderIndex(), 0, matchCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				for (int cnt3 = 0; cnt3 < dataContainer.get(0).size(); cnt3++) {
					CrossTCell checkCell3 = dataContainer.get(cnt2).get(cnt3);
					colData.add(checkCell3.getCellValue());
				}
				dataList.add(colData);
				rowData.add(tokenList);
			}

			int resultCount = 0;
			for (int cnt2 = keyList.size()-1; cnt2 >= 0; cnt2--) {
				String matchString = keyList.get(cnt2);
				List<String> tokenList = new ArrayList<String>();
				List<List<String>> rowData = rowDataMap.get(matchString);
				List<List<Object>> dataList = dataListMap.get(matchString);
				// Splitting the bucket key gives the key texts in keyLevels order, one token per
				// key level.
				AIFunction.tokenizer(matchString, 0, matchString.length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				List<List<Object>> resultData = groupFunction.operator(rowData, dataList);
				resultCount += resultData.size();
				for (int cnt3 = resultData.size()-1; cnt3 >= 0; cnt3--) {
					List<Object> tmpList = resultData.get(cnt3);
					for (int cnt4=0; cnt4<rowHeaderContainer.size(); cnt4++) {
						if (cnt4 < rowGroupLevel) {
							if (after) {
								rowHeaderContainer.get(cnt4).add(offset2, new CrossTCell(rowHeaderContainer.get(cnt4).get(offset2 - 1)));
							}
							else {
								rowHeaderContainer.get(cnt4).add(cnt, new CrossTCell(rowHeaderContainer.get(cnt4).get(cnt)));
							}
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							tmpCell2.setIsSummary(true);
							if (cnt4 == rowGroupLevel) {
								tmpCell2.setObjectText(resultText);
							}
							else {
								// keyLevels.indexOf maps a header level back to its position in
								// the key, which is also its token position in the bucket key.
								int loc = keyLevels.indexOf(cnt4);
								if (loc != -1 && loc < tokenList.size()) {
									tmpCell2.setObjectText(tokenList.get(loc));
								}
							}
							if (cnt4 == 0) {
								tmpCell2.setHeaderIndex(tmpCell2.getObjectText());
							}
							if (after) {
								rowHeaderContainer.get(cnt4).add(offset2, tmpCell2);
								if (cnt4 != 0) {
									tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt4 - 1).get(offset2).getHeaderIndex() +
											DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							} else {
								rowHeaderContainer.get(cnt4).add(cnt, tmpCell2);
								if (cnt4 != 0) {
									tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt4 - 1).get(cnt).getHeaderIndex() +
											DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							}
						}
					}
					List<CrossTCell> copyRow = new ArrayList<CrossTCell>();
					for (int cnt4 = 0; cnt4 < tmpList.size(); cnt4++) {
						Object colData = tmpList.get(cnt4);
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(colData);
						copyRow.add(tmpCell2);
					}
					if (after) {
						dataContainer.add(offset2, copyRow);
					}
					else {
						dataContainer.add(cnt, copyRow);
					}

				}
			}
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("summaryRowsByItem()end");
	}

	/**
	 * Adds one block of summary rows per group at groupLevel, using runs accepted by
	 * SameParentHeader, or the whole table at level 0. Every non-summary row of the group gives
	 * its full path tokens and data values to a single groupFunction call. The result rows are
	 * flagged summary and carry resultCaption at groupLevel, with deeper levels left without text.
	 */
	public void summaryRows (int groupLevel, List<String> groupFilter, String resultCaption, boolean after,
			BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {

		manager.checkTimeOut("summaryRows()start");
		List<CrossTCell> groupList = rowHeaderContainer.get(groupLevel);
		for (int cnt=0; cnt<groupList.size(); ) {
			int offset1 = 0;
			int offset2 = 0;
			int offsetEnd = groupList.size();
			int resultCount = 0;
			List<List<String>> rowData = new ArrayList<List<String>>();
			List<List<Object>> dataList = new ArrayList<List<Object>>();
			CrossTCell tmpCell = groupList.get(cnt);
			if (groupLevel != 0) {
				offset2 = cnt + AIFunction.adjacent_count(groupList, cnt, offsetEnd, tmpCell, new SameParentHeader());
			}
			else {
				offset2 = groupList.size();
			}
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			for (int cnt2=offset1+cnt; cnt2<offset2; cnt2++) {
				// The deepest level is used so that each token list covers every header level of
				// the row, and its summary flag decides whether the row is already a total.
				List<CrossTCell> colList2 = rowHeaderContainer.get(rowHeaderContainer.size() - 1);
				CrossTCell checkCell = colList2.get(cnt2);
				if (checkCell.getIsSummary()) {
					continue;
				}
				List<Object> colData = new ArrayList<Object>();
				List<String> tokenList = new ArrayList<String>();
				AIFunction.tokenizer(checkCell.getHeaderIndex(), 0, checkCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				for (int cnt3 = 0; cnt3 < dataContainer.get(0).size(); cnt3++) {
					CrossTCell checkCell2 = dataContainer.get(cnt2).get(cnt3);
					colData.add(checkCell2.getCellValue());
				}
				dataList.add(colData);
				rowData.add(tokenList);
			}
			// A group made only of summary rows produces no call, so the loop moves straight past
			// it.
			if (!dataList.isEmpty() && !rowData.isEmpty()) {
				List<List<Object>> resultData = groupFunction.operator(rowData, dataList);
				resultCount = resultCount + resultData.size();
				for (int cnt2=resultData.size()-1; cnt2>=0; cnt2--) {
					List<Object> tmpList = resultData.get(cnt2);
					for (int cnt3=0; cnt3<rowHeaderContainer.size(); cnt3++) {
						if (cnt3 < groupLevel) {
							if (after)
								rowHeaderContainer.get(cnt3).add(offset2, new CrossTCell(rowHeaderContainer.get(cnt3).get(offset2 - 1)));
							else
								rowHeaderContainer.get(cnt3).add(cnt, new CrossTCell(rowHeaderContainer.get(cnt3).get(cnt)));
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							tmpCell2.setIsSummary(true);
							if (cnt3 == groupLevel) {
								tmpCell2.setObjectText(resultCaption);
							}
							if (cnt3 == 0) {
								tmpCell2.setHeaderIndex(tmpCell2.getObjectText());
							}
							if (after) {
								rowHeaderContainer.get(cnt3).add(offset2, tmpCell2);
								if (cnt3 != 0) {
									tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt3 - 1).get(offset2).getHeaderIndex() +
											DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							}
							else {
								rowHeaderContainer.get(cnt3).add(cnt, tmpCell2);
								if (cnt3 != 0) {
									tmpCell2.setHeaderIndex(rowHeaderContainer.get(cnt3 - 1).get(cnt).getHeaderIndex() +
											DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							}
						}
					}
					List<CrossTCell> copyRow = new ArrayList<CrossTCell>();
					for (int cnt3=0; cnt3<tmpList.size(); cnt3++) {
						Object colData = tmpList.get(cnt3);
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(colData);
						copyRow.add(tmpCell2);
					}
					if (after) {
						dataContainer.add(offset2, copyRow);
					}
					else {
						dataContainer.add(cnt, copyRow);
					}
				}
			}
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("summaryRows()end");
	}

	/**
	 * Inserts one blank row at index; index may equal the row count to append. Returns null
	 * without change when there are no row headers, index is outside 0 to the row count, or
	 * headerNames lacks one entry per level. A null name copies the row above at that level, or
	 * becomes empty at index 0, and each path joins the texts chosen for levels 0 to that level.
	 * The new row copies a neighbour's height when heights are set, and gets a returned row of
	 * empty data cells when the grid has columns.
	 */
	public List<CrossTCell> insertRow (int index, List<String> headerNames) {
		if (rowHeaderContainer.size() == 0 || index < 0 || index > rowHeaderContainer.get(0).size()
				|| headerNames.size() != rowHeaderContainer.size()) {
			return null;
		}
		manager.checkTimeOut("insertRow()start");
		List<CrossTCell> resultRow = new ArrayList<CrossTCell>();
		String preHeader = "";
		for (int cnt=0; cnt<headerNames.size(); cnt++) {
			String rowText = headerNames.get(cnt);
			if (rowText == null) {
				if (index == 0) {
					rowText = "";
				}
				else {
					rowText = rowHeaderContainer.get(cnt).get(index - 1).getObjectText();
				}
			}
			if (cnt == 0) {
				preHeader = rowText;
			}
			else {
				preHeader = preHeader + DEPTH_DELIMITER + rowText;
			}
			CrossTCell tmpCell = new CrossTCell();
			tmpCell.setObjectText(rowText);
			tmpCell.setHeaderIndex(preHeader);
			rowHeaderContainer.get(cnt).add(index, tmpCell);
		}

		if (!rowHeaderHeights.isEmpty()) {
			if (index == 0) {
				// At index 0 the new row takes the height of the old first row; elsewhere it takes
				// the height of the row above.
				rowHeaderHeights.add(index, rowHeaderHeights.get(0));
			} else {
				rowHeaderHeights.add(index, rowHeaderHeights.get(index - 1));
			}
		}
		// With no data columns, no data row is added and the returned list stays empty.
		if (!dataContainer.isEmpty() && !dataContainer.get(0).isEmpty()) {
			for (int cnt2=0; cnt2<dataContainer.get(0).size(); cnt2++) {
				resultRow.add(new CrossTCell());
			}
			dataContainer.add(index, resultRow);
		}
		manager.checkTimeOut("insertRow()end");
		return resultRow;
	}

	/**
	 * Column counterpart of insertRowsByGroup, with data passed transposed. rowData holds one list
	 * per header level with that level's tokens for every selected column; dataList holds one list
	 * per data row with that row's values in the selected columns. The result must hold one list
	 * per data row, and the size of its first list sets how many columns are added. Example: two
	 * selected columns over three data rows give dataList three lists of two values, and a result
	 * of three single-value lists adds one column.
	 */
	public void insertColsByGroup (int groupLevel, int resultLevel, List<String> groupFilter,
			List<String> optionFilter, List<String> resultTextList, boolean after,
			BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {
		manager.checkTimeOut("insertColsByGroup(int,int)start");
		List<CrossTCell> colList = colHeaderContainer.get(groupLevel);
		List<CrossTCell> colList2 = colHeaderContainer.get(resultLevel);
		for (int cnt=0; cnt<colList.size(); ) {
			int offset1 = 0;
			int offset2 = 0;
			int offsetEnd = colList.size();
			CrossTCell tmpCell = colList.get(cnt);
			offset2 = cnt + AIFunction.adjacent_count(colList, cnt, offsetEnd, tmpCell, new HeaderIndexEquals());
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			List<List<String>> rowData = new ArrayList<List<String>>();
			List<List<Object>> dataList = new ArrayList<List<Object>>();

			for (int cnt2=offset1+cnt; cnt2<offset2; cnt2++) {
				CrossTCell checkCell = colList2.get(cnt2);
				if (optionFilter != null) {
					if (optionFilter.indexOf(checkCell.getObjectText()) == -1) {
						continue;
					}
				}
				List<String> tokenList = new ArrayList<String>();
				AIFunction.tokenizer(checkCell.getHeaderIndex(), 0, checkCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				// Token i of each selected column goes into list i, adding lists as deeper levels
				// appear.
				for (int cnt3=0; cnt3<tokenList.size(); cnt3++) {
					List<String> convertList;
					if (cnt3 < rowData.size()) {
						convertList = rowData.get(cnt3);
					} else {
						convertList = new ArrayList<String>();
						rowData.add(convertList);
					}
					convertList.add(tokenList.get(cnt3));
				}

				// Values are gathered per data row, so dataList[r] lists row r's values in the
				// selected columns in column order.
				for (int cnt3=0; cnt3<dataContainer.size(); cnt3++) {
					List<Object> convertList;
					if (cnt3 < dataList.size()) {
						convertList = dataList.get(cnt3);
					} else {
						convertList = new ArrayList<Object>();
						dataList.add(convertList);
					}

					CrossTCell checkCell2 = dataContainer.get(cnt3).get(cnt2);
					convertList.add(checkCell2.getCellValue());
				}
			}

			int resultCount = 0;
			if (!rowData.isEmpty() && !dataList.isEmpty()) {
				List<List<Object>> resultData = groupFunction.operator(rowData, dataList);
				// A result with no rows or an empty first row inserts nothing, and the loop moves
				// to the next group.
				if (resultData.isEmpty() || resultData.get(0).isEmpty()) {
					cnt = offset2;
					continue;
				}
				resultCount = resultCount + resultData.get(0).size();
				// Columns are inserted last to first at one position, so they end up in result
				// order; for new column k, data row r takes result value [r][k].
				for (int cnt2=resultData.get(0).size()-1; cnt2>=0; cnt2--) {
					for (int cnt3=0; cnt3<colHeaderContainer.size(); cnt3++) {
						if (cnt3 < resultLevel) {
							if (after)
								colHeaderContainer.get(cnt3).add(offset2, new CrossTCell(colHeaderContainer.get(cnt3).get(offset2 - 1)));
							else
								colHeaderContainer.get(cnt3).add(cnt, new CrossTCell(colHeaderContainer.get(cnt3).get(cnt)));
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							if (cnt3 == resultLevel) {
								// resultTextList needs one entry per new column, indexed in result
								// order.
								tmpCell2.setObjectText(resultTextList.get(cnt2));
							}
							if (after) {
								colHeaderContainer.get(cnt3).add(offset2, tmpCell2);
								tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt3 - 1).get(offset2).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								tmpCell2.setIsSummary(colHeaderContainer.get(cnt3 - 1).get(offset2).getIsSummary());
							}
							else {
								colHeaderContainer.get(cnt3).add(cnt, tmpCell2);
								tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt3 - 1).get(cnt).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								tmpCell2.setIsSummary(colHeaderContainer.get(cnt3 - 1).get(cnt).getIsSummary());
							}
						}
					}
					// Each data row receives its new cell at the header position, keeping rows as
					// wide as the header levels; colHeaderWidths does not grow here.
					for (int cnt3=0; cnt3<dataContainer.size(); cnt3++) {
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(resultData.get(cnt3).get(cnt2));
						if (after) {
							dataContainer.get(cnt3).add(offset2, tmpCell2);
						}
						else {
							dataContainer.get(cnt3).add(cnt, tmpCell2);
						}
					}
				}
			}
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("insertColsByGroup(int,int)end");
	}

	/**
	 * Keyed column variant. It uses the filtering and header-text rules of the keyed
	 * insertRowsByGroup and the transposed data layout of the single-level column version. It
	 * returns at once for a groupLevel outside the column-header levels.
	 */
	public void insertColsByGroup (int groupLevel, List<Integer> keyLevels, List<String> groupFilter,
	   List<List<String>> optionFilter, List<List<String>> resultTextList, boolean after,
	   BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {

		if (groupLevel < 0 || groupLevel >= colHeaderContainer.size()) {
			return;
		}
		manager.checkTimeOut("insertColsByGroup()start");
		List<CrossTCell> groupList = colHeaderContainer.get(groupLevel);
		for (int cnt=0; cnt<groupList.size(); ) {
			int offset1 = 0;
			int offset2 = 0;
			int offsetEnd = groupList.size();
			CrossTCell tmpCell = groupList.get(cnt);
			offset2 = cnt + AIFunction.adjacent_count(groupList, cnt, offsetEnd, tmpCell, new HeaderIndexEquals());
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			List<List<String>> rowData = new ArrayList<List<String>>();
			List<List<Object>> dataList = new ArrayList<List<Object>>();

			for (int cnt2=offset1+cnt; cnt2<offset2; cnt2++) {
				CrossTCell checkCell = null;
				// As in the row version, a failed filter leaves checkCell null and drops the
				// column.
				for (int cnt3=0; cnt3<keyLevels.size(); cnt3++) {
					CrossTCell checkCell2 = colHeaderContainer.get(keyLevels.get(cnt3)).get(cnt2);
					if (optionFilter != null) {
						List<String> keyList = optionFilter.get(cnt3);
						if (keyList != null) {
							if (keyList.indexOf(checkCell2.getObjectText()) == -1) {
								break;
							}
						}
					}
					if (cnt3 == keyLevels.size() - 1) {
						checkCell = checkCell2;
					}
				}

				if (checkCell != null) {
					List<String> tokenList = new ArrayList<String>();
					AIFunction.tokenizer(checkCell.getHeaderIndex(), 0, checkCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
					for (int cnt3=0; cnt3<tokenList.size(); cnt3++) {
						List<String> convertList;
						if (cnt3 < rowData.size()) {
							convertList = rowData.get(cnt3);
						} else {
							convertList = new ArrayList<String>();
							rowData.add(convertList);
						}
						convertList.add(tokenList.get(cnt3));
					}

					for (int cnt3=0; cnt3<dataContainer.size(); cnt3++) {
						List<Object> convertList;
						if (cnt3 < dataList.size()) {
							convertList = dataList.get(cnt3);
						} else {
							convertList = new ArrayList<Object>();
							dataList.add(convertList);
						}
						CrossTCell checkCell2 = dataContainer.get(cnt3).get(cnt2);
						convertList.add(checkCell2.getCellValue());
					}
				}
			}

			int resultCount = 0;
			if (!rowData.isEmpty() && !dataList.isEmpty()) {
				List<List<Object>> resultData = groupFunction.operator(rowData, dataList);
				if (resultData.isEmpty() || resultData.get(0).isEmpty()) {
					cnt = offset2;
					continue;
				}
				resultCount = resultCount + resultData.get(0).size();
				for (int cnt2=resultData.get(0).size()-1; cnt2>=0; cnt2--) {
					int keyCount = 0;
					for (int cnt3=0; cnt3<colHeaderContainer.size(); cnt3++) {
						// Levels above the first key level copy the neighbouring column header;
						// the key levels then consume this result's text entry one level at a
						// time.
						if (cnt3 < keyLevels.get(0)) {
							if (after)
								colHeaderContainer.get(cnt3).add(offset2, new CrossTCell(colHeaderContainer.get(cnt3).get(offset2 - 1)));
							else
								colHeaderContainer.get(cnt3).add(cnt, new CrossTCell(colHeaderContainer.get(cnt3).get(cnt)));
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							if (cnt3 >= keyLevels.get(0)) {
								List<String> keyList = resultTextList.get(cnt2);
								if (keyCount < keyList.size()) {
									tmpCell2.setObjectText(keyList.get(keyCount++));
								}
							}
							if (after) {
								colHeaderContainer.get(cnt3).add(offset2, tmpCell2);
								tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt3 - 1).get(offset2).getHeaderIndex() +
									DEPTH_DELIMITER + tmpCell2.getObjectText());
								tmpCell2.setIsSummary(colHeaderContainer.get(cnt3 - 1).get(offset2).getIsSummary());
							}
							else {
								colHeaderContainer.get(cnt3).add(cnt, tmpCell2);
								tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt3 - 1).get(cnt).getHeaderIndex() +
									DEPTH_DELIMITER + tmpCell2.getObjectText());
								tmpCell2.setIsSummary(colHeaderContainer.get(cnt3 - 1).get(cnt).getIsSummary());
							}
						}
					}
					for (int cnt3=0; cnt3<dataContainer.size(); cnt3++) {
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(resultData.get(cnt3).get(cnt2));
						if (after) {
							dataContainer.get(cnt3).add(offset2, tmpCell2);
						}
						else {
							dataContainer.get(cnt3).add(cnt, tmpCell2);
						}
					}
				}
			}
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("insertColsByGroup()end");
	}

	/**
	 * Column counterpart of summaryRowsByItem. Within each group it buckets non-summary columns by
	 * their colHeaderLevel text, calls groupFunction per bucket with the transposed layout, and
	 * inserts summary columns carrying resultText at colGroupLevel and the bucket text at
	 * colHeaderLevel. Unlike the row version, other new levels copy the text of the new cell just
	 * above them, and a bucket with an empty result inserts nothing.
	 */
	public void summaryColsByItem(int colGroupLevel, int colHeaderLevel, List<String> groupFilter,
			List<String> optionFilter, String resultText, boolean after,
			BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {

		manager.checkTimeOut("summaryColsByItem(int,int)start");
		List<CrossTCell> colList = colHeaderContainer.get(colGroupLevel);
		List<CrossTCell> colList2 = colHeaderContainer.get(colHeaderLevel);
		for (int cnt=0; cnt<colList.size(); ) {
			int offset2 = 0;
			int offsetEnd = colList.size();
			CrossTCell tmpCell = colList.get(cnt);
			// Level 0 makes the whole header one group; deeper levels group by SameParentHeader
			// runs.
			if (colGroupLevel != 0) {
				offset2 = cnt + AIFunction.adjacent_count(colList, cnt, offsetEnd, tmpCell, new SameParentHeader());
			}
			else {
				offset2 = colList.size();
			}
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			HashMap<String, List<List<String>>> rowDataMap = new HashMap<String, List<List<String>>>();
			HashMap<String, List<List<Object>>> dataListMap = new HashMap<String, List<List<Object>>>();
			List<String> keyList = new ArrayList<String>();

			for (int cnt2=cnt; cnt2<offset2; cnt2++) {
				CrossTCell checkCell = colList2.get(cnt2);
				if (checkCell.getIsSummary()) {
					continue;
				}
				if (optionFilter != null) {
					if (optionFilter.indexOf(checkCell.getObjectText()) == -1) {
						continue;
					}
				}
				List<List<String>> rowData = rowDataMap.get(checkCell.getObjectText());
				List<List<Object>> dataList = dataListMap.get(checkCell.getObjectText());
				if (rowData == null) {
					rowData = new ArrayList<List<String>>();
					dataList = new ArrayList<List<Object>>();
					rowDataMap.put(checkCell.getObjectText(), rowData);
					dataListMap.put(checkCell.getObjectText(), dataList);
					keyList.add(checkCell.getObjectText());
				}

				List<String> tokenList = new ArrayList<String>();
				AIFunction.tokenizer(checkCell.getHeaderIndex(), 0, checkCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				for (int cnt3=0; cnt3<tokenList.size(); cnt3++) {
					List<String> convertList;
					if (cnt3 < rowData.size()) {
						convertList = rowData.get(cnt3);
					} else {
						convertList = new ArrayList<String>();
						rowData.add(convertList);
					}
					convertList.add(tokenList.get(cnt3));
				}

				for (int cnt3=0; cnt3<dataContainer.size(); cnt3++) {
					List<Object> convertList;
					if (cnt3 < dataList.size()) {
						convertList = dataList.get(cnt3);
					} else {
						convertList = new ArrayList<Object>();
						dataList.add(convertList);
					}

					CrossTCell checkCell2 = dataContainer.get(cnt3).get(cnt2);
					convertList.add(checkCell2.getCellValue());
				}
			}

			int resultCount = 0;
			for (int cnt2 = keyList.size()-1; cnt2 >= 0; cnt2--) {
				List<List<Object>> resultData = groupFunction.operator(rowDataMap.get(keyList.get(cnt2)),
						dataListMap.get(keyList.get(cnt2)));
				if (resultData.isEmpty() || resultData.get(0).isEmpty()) {
					continue;
				}
				resultCount += resultData.get(0).size();
				for (int cnt3 = resultData.get(0).size()-1; cnt3 >= 0; cnt3--) {
					for (int cnt4=0; cnt4<colHeaderContainer.size(); cnt4++) {
						if (cnt4 < colGroupLevel) {
							if (after) {
								colHeaderContainer.get(cnt4).add(offset2, new CrossTCell(colHeaderContainer.get(cnt4).get(offset2 - 1)));
							}
							else {
								colHeaderContainer.get(cnt4).add(cnt, new CrossTCell(colHeaderContainer.get(cnt4).get(cnt)));
							}
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							tmpCell2.setIsSummary(true);
							if (cnt4 == colGroupLevel) {
								tmpCell2.setObjectText(resultText);
							}
							else if (cnt4 == colHeaderLevel) {
								tmpCell2.setObjectText(keyList.get(cnt2));
							}
							else {
								// Example: with colGroupLevel 0 and colHeaderLevel 1 over three
								// levels, a new column reads resultText, then the item, then the
								// item again at level 2.
								if (after) {
									tmpCell2.setObjectText(colHeaderContainer.get(cnt4-1).get(offset2).getObjectText());
								}
								else {
									tmpCell2.setObjectText(colHeaderContainer.get(cnt4-1).get(cnt).getObjectText());
								}
							}
							if (cnt4 == 0) {
								tmpCell2.setHeaderIndex(tmpCell2.getObjectText());
							}
							if (after) {
								colHeaderContainer.get(cnt4).add(offset2, tmpCell2);
								if (cnt4 != 0) {
									tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt4 - 1).get(offset2).getHeaderIndex() +
											DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							} else {
								colHeaderContainer.get(cnt4).add(cnt, tmpCell2);
								if (cnt4 != 0) {
									tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt4 - 1).get(cnt).getHeaderIndex() +
											DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							}
						}
					}
					for (int cnt4=0; cnt4<dataContainer.size(); cnt4++) {
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(resultData.get(cnt4).get(cnt3));
						if (after) {
							dataContainer.get(cnt4).add(offset2, tmpCell2);
						}
						else {
							dataContainer.get(cnt4).add(cnt, tmpCell2);
						}
					}
				}
			}
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("summaryColsByItem(int,int)end");

	}

	/**
	 * Keyed column summary. Columns are bucketed by their joined texts at keyLevels, as in the
	 * keyed row summary. Inserted summary columns take the split bucket texts at key levels,
	 * resultText at colGroupLevel, and the text of the new cell above at other levels.
	 */
	public void summaryColsByItem(int colGroupLevel, List<Integer> keyLevels, List<String> groupFilter,
	   List<List<String>> optionFilter, String resultText, boolean after,
	   BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {

		manager.checkTimeOut("summaryColsByItem()start");
		List<CrossTCell> colList = colHeaderContainer.get(colGroupLevel);
		for (int cnt=0; cnt<colList.size(); ) {
			int offset2 = 0;
			int offsetEnd = colList.size();
			CrossTCell tmpCell = colList.get(cnt);
			if (colGroupLevel != 0) {
				offset2 = cnt + AIFunction.adjacent_count(colList, cnt, offsetEnd, tmpCell, new SameParentHeader());
			}
			else {
				offset2 = colList.size();
			}
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			HashMap<String, List<List<String>>> rowDataMap = new HashMap<String, List<List<String>>>();
			HashMap<String, List<List<Object>>> dataListMap = new HashMap<String, List<List<Object>>>();
			List<String> keyList = new ArrayList<String>();

			for (int cnt2=cnt; cnt2<offset2; cnt2++) {
				CrossTCell checkCell = colHeaderContainer.get(keyLevels.get(keyLevels.size() - 1)).get(cnt2);
				if (checkCell.getIsSummary()) {
					continue;
				}
				String matchString = "";
				CrossTCell matchCell = null;
				for (int cnt3=0; cnt3<keyLevels.size(); cnt3++) {
					CrossTCell checkCell2 = colHeaderContainer.get(keyLevels.get(cnt3)).get(cnt2);
					if (cnt3 == 0) {
						matchString = checkCell2.getObjectText();
					}
					else {
						matchString = matchString + DEPTH_DELIMITER + checkCell2.getObjectText();
					}
					if (optionFilter != null) {
						List<String> keyList2 = optionFilter.get(cnt3);
						if (keyList2 != null) {
							if (keyList2.indexOf(checkCell2.getObjectText()) == -1) {
								break;
							}
						}
					}
					if (cnt3 == keyLevels.size() - 1) {
						matchCell = checkCell2;
					}
				}
				if (matchCell == null) {
					continue;
				}

				List<List<String>> rowData = rowDataMap.get(matchString);
				List<List<Object>> dataList = dataListMap.get(matchString);
				if (rowData == null) {
					rowData = new ArrayList<List<String>>();
					dataList = new ArrayList<List<Object>>();
					rowDataMap.put(matchString, rowData);
					dataListMap.put(matchString, dataList);
					keyList.add(matchString);
				}

				List<String> tokenList = new ArrayList<String>();
				AIFunction.tokenizer(matchCell.getHeaderIndex(), 0, matchCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				for (int cnt3=0; cnt3<tokenList.size(); cnt3++) {
					List<String> convertList;
					if (cnt3 < rowData.size()) {
						convertList = rowData.get(cnt3);
					} else {
						convertList = new ArrayList<String>();
						rowData.add(convertList);
					}
					convertList.add(tokenList.get(cnt3));
				}

				for (int cnt3=0; cnt3<dataContainer.size(); cnt3++) {
					List<Object> convertList;
					if (cnt3 < dataList.size()) {
						convertList = dataList.get(cnt3);
					} else {
						convertList = new ArrayList<Object>();
						dataList.add(convertList);
					}

					CrossTCell checkCell3 = dataContainer.get(cnt3).get(cnt2);
					convertList.add(checkCell3.getCellValue());
				}
			}

			int resultCount = 0;
			for (int cnt2 = keyList.size()-1; cnt2 >= 0; cnt2--) {
				String mString = keyList.get(cnt2);
				List<List<Object>> resultData = groupFunction.operator(rowDataMap.get(mString), dataListMap.get(mString));
				List<String> tList = new ArrayList<String>();
				// tList holds the key texts in keyLevels order and is read below through
				// keyLevels.indexOf.
				AIFunction.tokenizer(mString, 0, mString.length(), tList, DEPTH_DELIMITER, "", "", "", "", false);
				if (resultData.isEmpty() || resultData.get(0).isEmpty()) {
					continue;
				}
				resultCount += resultData.get(0).size();
				for (int cnt3 = resultData.get(0).size()-1; cnt3 >= 0; cnt3--) {
					for (int cnt4=0; cnt4<colHeaderContainer.size(); cnt4++) {
						if (cnt4 < colGroupLevel) {
							if (after) {
								colHeaderContainer.get(cnt4).add(offset2, new CrossTCell(colHeaderContainer.get(cnt4).get(offset2 - 1)));
							}
							else {
								colHeaderContainer.get(cnt4).add(cnt, new CrossTCell(colHeaderContainer.get(cnt4).get(cnt)));
							}
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							tmpCell2.setIsSummary(true);
							if (cnt4 == colGroupLevel) {
								tmpCell2.setObjectText(resultText);
							}
							else {
								int matched;
								// A key level takes its own key text; a non-key level repeats the
								// text inserted just above it.
								if ((matched = keyLevels.indexOf(cnt4)) != -1) {
									if (matched < tList.size())
										tmpCell2.setObjectText(tList.get(matched));
								}
								else {
									if (after) {
										tmpCell2.setObjectText(colHeaderContainer.get(cnt4-1).get(offset2).getObjectText());
									}
									else {
										tmpCell2.setObjectText(colHeaderContainer.get(cnt4-1).get(cnt).getObjectText());
									}
								}
							}
							if (cnt4 == 0) {
								tmpCell2.setHeaderIndex(tmpCell2.getObjectText());
							}
							if (after) {
								colHeaderContainer.get(cnt4).add(offset2, tmpCell2);
								if (cnt4 != 0) {
									tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt4 - 1).get(offset2).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							} else {
								colHeaderContainer.get(cnt4).add(cnt, tmpCell2);
								if (cnt4 != 0) {
									tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt4 - 1).get(cnt).getHeaderIndex() +
										DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							}
						}
					}
					for (int cnt4=0; cnt4<dataContainer.size(); cnt4++) {
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(resultData.get(cnt4).get(cnt3));
						if (after) {
							dataContainer.get(cnt4).add(offset2, tmpCell2);
						}
						else {
							dataContainer.get(cnt4).add(cnt, tmpCell2);
						}
					}
				}
			}
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("summaryColsByItem()end");

	}

	/**
	 * Column counterpart of summaryRows. There is one groupFunction call per group, covering all
	 * its non-summary columns as judged at the deepest column level, in the transposed layout.
	 * Every new header level from groupLevel down carries resultCaption and the summary flag. An
	 * empty result skips the group.
	 */
	public void summaryCols (int groupLevel, List<String> groupFilter, String resultCaption, boolean after,
			BinaryFunctor<? super List<List<String>>, List<List<Object>>, List<List<Object>>> groupFunction) {

		manager.checkTimeOut("summaryCols()start");
		List<CrossTCell> groupList = colHeaderContainer.get(groupLevel);
		for (int cnt=0; cnt<groupList.size(); ) {
			int offset1 = 0;
			int offset2 = 0;
			int offsetEnd = groupList.size();
			int resultCount = 0;
			List<List<String>> rowData = new ArrayList<List<String>>();
			List<List<Object>> dataList = new ArrayList<List<Object>>();
			CrossTCell tmpCell = groupList.get(cnt);
			if (groupLevel != 0) {
				offset2 = cnt + AIFunction.adjacent_count(groupList, cnt, offsetEnd, tmpCell, new SameParentHeader());
			}
			else {
				offset2 = groupList.size();
			}
			if (groupFilter != null) {
				if (groupFilter.indexOf(tmpCell.getObjectText()) == -1) {
					cnt = offset2;
					continue;
				}
			}
			for (int cnt2=offset1+cnt; cnt2<offset2; cnt2++) {
				List<CrossTCell> colList2 = colHeaderContainer.get(colHeaderContainer.size() - 1);
				CrossTCell checkCell = colList2.get(cnt2);
				if (checkCell.getIsSummary()) {
					continue;
				}
				List<String> tokenList = new ArrayList<String>();
				AIFunction.tokenizer(checkCell.getHeaderIndex(), 0, checkCell.getHeaderIndex().length(), tokenList, DEPTH_DELIMITER, "", "", "", "", false);
				for (int cnt3=0; cnt3<tokenList.size(); cnt3++) {
					List<String> convertList;
					if (cnt3 < rowData.size()) {
						convertList = rowData.get(cnt3);
					} else {
						convertList = new ArrayList<String>();
						rowData.add(convertList);
					}
					convertList.add(tokenList.get(cnt3));
				}

				for (int cnt3 = 0; cnt3 < dataContainer.size(); cnt3++) {
					List<Object> convertList;
					if (cnt3 < dataList.size()) {
						convertList = dataList.get(cnt3);
					} else {
						convertList = new ArrayList<Object>();
						dataList.add(convertList);
					}
					CrossTCell checkCell2 = dataContainer.get(cnt3).get(cnt2);
					convertList.add(checkCell2.getCellValue());
				}
			}
			if (!rowData.isEmpty() && !dataList.isEmpty()) {
				List<List<Object>> resultData = groupFunction.operator(rowData, dataList);
				if (resultData.isEmpty() || resultData.get(0).isEmpty()) {
					cnt = offset2;
					continue;
				}
				resultCount = resultCount + resultData.get(0).size();
				for (int cnt2=resultData.get(0).size()-1; cnt2>=0; cnt2--) {
					for (int cnt3=0; cnt3<colHeaderContainer.size(); cnt3++) {
						if (cnt3 < groupLevel) {
							if (after)
								colHeaderContainer.get(cnt3).add(offset2, new CrossTCell(colHeaderContainer.get(cnt3).get(offset2 - 1)));
							else
								colHeaderContainer.get(cnt3).add(cnt, new CrossTCell(colHeaderContainer.get(cnt3).get(cnt)));
						}
						else {
							CrossTCell tmpCell2 = new CrossTCell();
							tmpCell2.setIsSummary(true);
							// Unlike summaryRows, the caption is repeated on every new level, not
							// only on groupLevel.
							tmpCell2.setObjectText(resultCaption);
							if (cnt3 == 0) {
								tmpCell2.setHeaderIndex(tmpCell2.getObjectText());
							}
							if (after) {
								colHeaderContainer.get(cnt3).add(offset2, tmpCell2);
								if (cnt3 != 0) {
									tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt3 - 1).get(offset2).getHeaderIndex() +
											DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							}
							else {
								colHeaderContainer.get(cnt3).add(cnt, tmpCell2);
								if (cnt3 != 0) {
									tmpCell2.setHeaderIndex(colHeaderContainer.get(cnt3 - 1).get(cnt).getHeaderIndex() +
											DEPTH_DELIMITER + tmpCell2.getObjectText());
								}
							}
						}
					}
					for (int cnt3=0; cnt3<dataContainer.size(); cnt3++) {
						CrossTCell tmpCell2 = new CrossTCell();
						tmpCell2.calculate(resultData.get(cnt3).get(cnt2));
						if (after) {
							dataContainer.get(cnt3).add(offset2, tmpCell2);
						}
						else {
							dataContainer.get(cnt3).add(cnt, tmpCell2);
						}
					}
				}
			}
			offset2 = offset2 + resultCount;
			cnt = offset2;
		}
		manager.checkTimeOut("summaryCols()end");
	}

	/**
	 * Inserts one blank column at index, mirroring insertRow. It returns null when there are no
	 * column headers, index is outside 0 to the column count, or headerNames lacks one entry per
	 * level. Null names copy the text of the column to the left. A neighbour's width is duplicated
	 * when widths are set, and an empty cell goes into each data row. The returned list holds
	 * those cells in row order, or is empty when the grid has no columns.
	 */
	public List<CrossTCell> insertCol (int index, List<String> headerNames) {
		if (colHeaderContainer.size() == 0 || index < 0 || index > colHeaderContainer.get(0).size()
				|| headerNames.size() != colHeaderContainer.size()) {
			return null;
		}
		manager.checkTimeOut("insertCol()start");
		List<CrossTCell> resultCol = new ArrayList<CrossTCell>();
		String preHeader = "";
		for (int cnt=0; cnt<headerNames.size(); cnt++) {
			String colText = headerNames.get(cnt);
			if (colText == null) {
				if (index == 0) {
					colText = "";
				}
				else {
					colText = colHeaderContainer.get(cnt).get(index - 1).getObjectText();
				}
			}
			if (cnt == 0) {
				preHeader = colText;
			}
			else {
				preHeader = preHeader + DEPTH_DELIMITER + colText;
			}
			CrossTCell tmpCell = new CrossTCell();
			tmpCell.setObjectText(colText);
			tmpCell.setHeaderIndex(preHeader);
			colHeaderContainer.get(cnt).add(index, tmpCell);
		}

		if (!colHeaderWidths.isEmpty()) {
			if (index == 0) {
				colHeaderWidths.add(index, colHeaderWidths.get(0));
			} else {
				colHeaderWidths.add(index, colHeaderWidths.get(index - 1));
			}
		}
		if (!dataContainer.isEmpty() && !dataContainer.get(0).isEmpty()) {

			// The same cell objects are put into the grid and the returned list, so styling the
			// returned cells styles the table.
			for (int cnt2=0; cnt2<dataContainer.size(); cnt2++) {
				CrossTCell tmpCell = new CrossTCell();
				resultCol.add(tmpCell);
				dataContainer.get(cnt2).add(index, tmpCell);
			}
		}

		manager.checkTimeOut("insertCol()end");
		return resultCol;
	}

	/**
	 * Leaves visible only rows whose headers match some combination of the allowed texts in
	 * levels, a map from header level to allowed texts; every other row is hidden by setting its
	 * height to 0. With includeSummary false, unmatched summary rows keep their height. Matched
	 * rows are not restored, so rows hidden earlier stay hidden. Needs heights set, a non-empty
	 * map and a non-empty list per level, and returns the hidden row indices highest first.
	 */
	public List<Integer> setVisibleRowHeader(HashMap<Integer, List<String>> levels, boolean includeSummary) {
		manager.checkTimeOut("setVisibleRowHeader()start");
		List<Integer> tmpList = new ArrayList<Integer>();
		if (rowHeaderHeights.isEmpty()) {
			return tmpList;
		}
		List<Integer> tmpList2 = new ArrayList<Integer>();
		for (Integer key: levels.keySet()) {
			tmpList2.add(key);
		}
		Collections.sort(tmpList2);
		// capa is the number of combinations, the product of the list sizes: lists of 2 and 3
		// texts give 6 patterns.
		int capa = 1;

		for (int cnt=0; cnt<tmpList2.size(); cnt++) {
			capa = capa * levels.get(tmpList2.get(cnt)).size();
		}
		List<List<String>> matrix = new ArrayList<List<String>>();
		for (int cnt=0; cnt<capa; cnt++) {
			matrix.add(new ArrayList<String>());
		}

		// Builds the patterns as a cross product, listing texts by level position with null at
		// unlisted levels. rep = capa / (product of the sizes so far) is how many consecutive
		// patterns share one text. Example: {0:[A,B], 2:[x,y,z]} gives rep 3 and then rep 1,
		// producing [A,null,x], [A,null,y], [A,null,z], [B,null,x], [B,null,y] and [B,null,z].
		int devide = 1;
		for (int cnt=0; cnt<tmpList2.size(); cnt++) {
			// Pads with null up to this level, so its text lands at the index equal to the level
			// number.
			for (int cnt2=matrix.get(0).size(); cnt2<tmpList2.get(cnt); cnt2++) {
				for (int cnt3=0; cnt3<matrix.size(); cnt3++) {
					matrix.get(cnt3).add(null);
				}
			}
			List<String> tmpList3 = levels.get(tmpList2.get(cnt));
			int size = tmpList3.size();
			devide = devide * size;
			int rep = capa/devide;
			int counter2 = 0;
			int counter3 = 0;
			for (int cnt2=0; cnt2<matrix.size(); cnt2++) {
				matrix.get(cnt2).add(tmpList3.get(counter2));
				if (rep == counter3 + 1) {
					counter2++;
					counter3 = 0;
					if (counter2 == size) {
						counter2 = 0;
					}
				}
				else {
					counter3++;
				}
			}
		}
		List<Integer> arrayRow = new ArrayList<Integer>();
		// Patterns are matched with HeaderPatternMatcher against the deepest listed level. find
		// gives the next match start or -1, and adjacent_count gives the length of the matching
		// run; each position of the run is recorded.
		List<CrossTCell> colH = rowHeaderContainer.get(tmpList2.get(tmpList2.size()-1));
		for (int cnt=0; cnt<matrix.size(); cnt++) {
			List<String> tmpRow = matrix.get(cnt);
			for (int cnt2=0; cnt2<colH.size(); ) {
				int offStart = 0;
				int offEnd = 0;
				int offMax = colH.size();
				if ((offStart = AIFunction.find(colH, cnt2, offMax, tmpRow, new HeaderPatternMatcher())) == -1) {
					break;
				}
				offEnd = offStart + AIFunction.adjacent_count(colH, offStart, offMax, tmpRow, new HeaderPatternMatcher());
				for (int cnt3=offStart; cnt3<offEnd; cnt3++) {
					arrayRow.add(cnt3);
				}
				cnt2 = offEnd;
			}
		}
		Collections.sort(arrayRow);

		// Walking from the last row down puts the returned indices in descending order.
		for (int cnt=rowHeaderContainer.get(0).size()-1; cnt>=0; cnt--) {
			if (arrayRow.indexOf(cnt) == -1) {
				if (!includeSummary) {
					if (colH.get(cnt).getIsSummary()) {
						continue;
					}
				}
				rowHeaderHeights.set(cnt, 0);
				tmpList.add(cnt);
			}
		}
		manager.checkTimeOut("setVisibleRowHeader()end");
		return tmpList;
	}

	/**
	 * Opposite selection: builds the same patterns and hides the rows that match, leaving the
	 * others unchanged. With includeSummary false, matched summary rows are spared. Returns the
	 * hidden indices highest first.
	 */
	public List<Integer> setInvisibleRowHeader(HashMap<Integer, List<String>> levels, boolean includeSummary) {
		List<Integer> tmpList = new ArrayList<Integer>();
		if (rowHeaderHeights.isEmpty()) {
			return tmpList;
		}
	//calculating capacity level
		List<Integer> tmpList2 = new ArrayList<Integer>();
		// Level keys are sorted, so the patterns list levels in ascending order and the last key
		// is the deepest level.
		for (Integer key: levels.keySet()) {
			tmpList2.add(key);
		}
		Collections.sort(tmpList2);
		int capa = 1;

		for (int cnt=0; cnt<tmpList2.size(); cnt++) {
			capa = capa * levels.get(tmpList2.get(cnt)).size();
		}
		List<List<String>> matrix = new ArrayList<List<String>>();
		for (int cnt=0; cnt<capa; cnt++) {
			matrix.add(new ArrayList<String>());
		}

		int devide = 1;
		for (int cnt=0; cnt<tmpList2.size(); cnt++) {
			for (int cnt2=matrix.get(0).size(); cnt2<tmpList2.get(cnt); cnt2++) {
				for (int cnt3=0; cnt3<matrix.size(); cnt3++) {
					matrix.get(cnt3).add(null);
				}
			}
			List<String> tmpList3 = levels.get(tmpList2.get(cnt));
			int size = tmpList3.size();
			devide = devide * size;
			int rep = capa/devide;
			int counter3 = 0;
			int counter4 = 0;
			for (int cnt2=0; cnt2<matrix.size(); cnt2++) {
				matrix.get(cnt2).add(tmpList3.get(counter3));
				if (rep == counter4 + 1) {
					counter3++;
					counter4 = 0;
					if (counter3 == size) {
						counter3 = 0;
					}
				}
				else {
					counter4++;
				}
			}
		}
		List<Integer> arrayRow = new ArrayList<Integer>();
		List<CrossTCell> colH = rowHeaderContainer.get(tmpList2.get(tmpList2.size()-1));
		for (int cnt=0; cnt<matrix.size(); cnt++) {
			List<String> tmpRow = matrix.get(cnt);
			for (int cnt2=0; cnt2<colH.size(); ) {
				int offStart = 0;
				int offEnd = 0;
				int offMax = colH.size();
				if ((offStart = AIFunction.find(colH, cnt2, offMax, tmpRow, new HeaderPatternMatcher())) == -1) {
					break;
				}
				offEnd = offStart + AIFunction.adjacent_count(colH, offStart, offMax, tmpRow, new HeaderPatternMatcher());
				for (int cnt3=offStart; cnt3<offEnd; cnt3++) {
					arrayRow.add(cnt3);
				}
				cnt2 = offEnd;
			}
		}
		Collections.sort(arrayRow);

		for (int cnt=rowHeaderContainer.get(0).size()-1; cnt>=0; cnt--) {
			if (arrayRow.indexOf(cnt) != -1) {
				if (!includeSummary) {
					if (colH.get(cnt).getIsSummary()) {
						continue;
					}
				}
				rowHeaderHeights.set(cnt, 0);
				tmpList.add(cnt);
			}
		}
		return tmpList;
	}

	/**
	 * Column version of setVisibleRowHeader: unmatched columns get width 0, and their indices are
	 * returned highest first; needs column widths set.
	 */
	public List<Integer> setVisibleColHeader(HashMap<Integer, List<String>> levels, boolean includeSummary) {
		manager.checkTimeOut("setVisibleColHeader()start");
		List<Integer> tmpList = new ArrayList<Integer>();
		if (colHeaderWidths.isEmpty()) {
			return tmpList;
		}
	//calculating capacity level
		List<Integer> tmpList2 = new ArrayList<Integer>();
		for (Integer key: levels.keySet()) {
			tmpList2.add(key);
		}
		Collections.sort(tmpList2);
		int capa = 1;

		for (int cnt=0; cnt<tmpList2.size(); cnt++) {
			capa = capa * levels.get(tmpList2.get(cnt)).size();
		}
		List<List<String>> matrix = new ArrayList<List<String>>();
		for (int cnt=0; cnt<capa; cnt++) {
			matrix.add(new ArrayList<String>());
		}
		int devide = 1;
		for (int cnt=0; cnt<tmpList2.size(); cnt++) {
			for (int cnt2=matrix.get(0).size(); cnt2<tmpList2.get(cnt); cnt2++) {
				for (int cnt3=0; cnt3<matrix.size(); cnt3++) {
					matrix.get(cnt3).add(null);
				}
			}
			List<String> tmpList3 = levels.get(tmpList2.get(cnt));
			int size = tmpList3.size();
			devide = devide * size;
			int rep = capa/devide;
			int counter3 = 0;
			int counter4 = 0;
			for (int cnt2=0; cnt2<matrix.size(); cnt2++) {
				matrix.get(cnt2).add(tmpList3.get(counter3));
				if (rep == counter4 + 1) {
					counter3++;
					counter4 = 0;
					if (counter3 == size) {
						counter3 = 0;
					}
				}
				else {
					counter4++;
				}
			}
		}
		List<Integer> arrayRow = new ArrayList<Integer>();
		// The deepest listed column-header level supplies the cells the patterns are matched
		// against.
		List<CrossTCell> colH = colHeaderContainer.get(tmpList2.get(tmpList2.size()-1));
		for (int cnt=0; cnt<matrix.size(); cnt++) {
			List<String> tmpRow = matrix.get(cnt);
			for (int cnt2=0; cnt2<colH.size(); ) {
				int offStart = 0;
				int offEnd = 0;
				int offMax = colH.size();
				if ((offStart = AIFunction.find(colH, cnt2, offMax, tmpRow, new HeaderPatternMatcher())) == -1) {
					break;
				}
				offEnd = offStart + AIFunction.adjacent_count(colH, offStart, offMax, tmpRow, new HeaderPatternMatcher());
				for (int cnt3=offStart; cnt3<offEnd; cnt3++) {
					arrayRow.add(cnt3);
				}
				cnt2 = offEnd;
			}
		}
		Collections.sort(arrayRow);

		for (int cnt=colHeaderContainer.get(0).size()-1; cnt>=0; cnt--) {
			if (arrayRow.indexOf(cnt) == -1) {
				if (!includeSummary) {
					if (colH.get(cnt).getIsSummary()) {
						continue;
					}
				}
				colHeaderWidths.set(cnt, 0);
				tmpList.add(cnt);
			}
		}
		manager.checkTimeOut("setVisibleColHeader()end");
		return tmpList;
	}

	/**
	 * Column version of setInvisibleRowHeader: matched columns get width 0, except matched summary
	 * columns when includeSummary is false.
	 */
	public List<Integer> setInvisibleColHeader(HashMap<Integer, List<String>> levels, boolean includeSummary) {
		List<Integer> tmpList = new ArrayList<Integer>();
		if (colHeaderWidths.isEmpty()) {
			return tmpList;
		}
		List<Integer> tmpList2 = new ArrayList<Integer>();
		for (Integer key: levels.keySet()) {
			tmpList2.add(key);
		}
		Collections.sort(tmpList2);
		int capa = 1;
		// calculate capacity of result matrix
		for (int cnt=0; cnt<tmpList2.size(); cnt++) {
			capa = capa * levels.get(tmpList2.get(cnt)).size();
		}
		List<List<String>> matrix = new ArrayList<List<String>>();
		for (int cnt=0; cnt<capa; cnt++) {
			matrix.add(new ArrayList<String>());
		}
		int devide = 1;
		for (int cnt=0; cnt<tmpList2.size(); cnt++) {
			for (int cnt2=matrix.get(0).size(); cnt2<tmpList2.get(cnt); cnt2++) {
				for (int cnt3=0; cnt3<matrix.size(); cnt3++) {
					matrix.get(cnt3).add(null);
				}
			}
			List<String> tmpList3 = levels.get(tmpList2.get(cnt));
			int size = tmpList3.size();
			devide = devide * size;
			int rep = capa/devide;
			int counter3 = 0;
			int counter4 = 0;
			for (int cnt2=0; cnt2<matrix.size(); cnt2++) {
				matrix.get(cnt2).add(tmpList3.get(counter3));
				if (rep == counter4 + 1) {
					counter3++;
					counter4 = 0;
					if (counter3 == size) {
						counter3 = 0;
					}
				}
				else {
					counter4++;
				}
			}
		}

		List<Integer> arrayRow = new ArrayList<Integer>();
		List<CrossTCell> colH = colHeaderContainer.get(tmpList2.get(tmpList2.size()-1));
		for (int cnt=0; cnt<matrix.size(); cnt++) {
			List<String> tmpRow = matrix.get(cnt);
			for (int cnt2=0; cnt2<colH.size(); ) {
				int offStart = 0;
				int offEnd = 0;
				int offMax = colH.size();
				if ((offStart = AIFunction.find(colH, cnt2, offMax, tmpRow, new HeaderPatternMatcher())) == -1) {
					break;
				}
				offEnd = offStart + AIFunction.adjacent_count(colH, offStart, offMax, tmpRow, new HeaderPatternMatcher());

				for (int cnt3=offStart; cnt3<offEnd; cnt3++) {
					arrayRow.add(cnt3);
				}
				cnt2 = offEnd;
			}
		}
		Collections.sort(arrayRow);

		for (int cnt=colHeaderContainer.get(0).size()-1; cnt>=0; cnt--) {
			if (arrayRow.indexOf(cnt) != -1) {
				if (!includeSummary) {
					if (colH.get(cnt).getIsSummary()) {
						continue;
					}
				}
				colHeaderWidths.set(cnt, 0);
				tmpList.add(cnt);
			}
		}
		return tmpList;
	}

	/**
	 * Hides each row-header level missing from visibleList by zeroing its width and returns those
	 * levels in ascending order; levels hidden earlier stay hidden, and nothing happens while
	 * widths are unset.
	 */
	public List<Integer> setVisibleRowHeaderColumn(List<Integer> visibleList) {
		List<Integer> tmpResultList = new ArrayList<Integer>();

		if (rowHeaderWidths.isEmpty()) {
			return tmpResultList;
		}
		for (int cnt=0; cnt<rowHeaderWidths.size(); cnt++) {
			if (visibleList.indexOf(cnt) == -1) {
				rowHeaderWidths.set(cnt, 0);
				tmpResultList.add(cnt);
			}
		}
		return tmpResultList;
	}

	/**
	 * Hides the listed row-header levels; listed indices beyond the level count match nothing and
	 * are ignored.
	 */
	public List<Integer> setInvisibleRowHeaderColumn(List<Integer> invisibleList) {
		List<Integer> tmpResultList = new ArrayList<Integer>();

		if (rowHeaderWidths.isEmpty()) {
			return tmpResultList;
		}
		for (int cnt=0; cnt<rowHeaderWidths.size(); cnt++) {
			if (invisibleList.indexOf(cnt) != -1) {
				rowHeaderWidths.set(cnt, 0);
				tmpResultList.add(cnt);
			}
		}
		return tmpResultList;
	}

	/**
	 * Hides each column-header level missing from visibleList by zeroing its height; returns those
	 * levels in ascending order.
	 */
	public List<Integer> setVisibleColHeaderRow(List<Integer> visibleList) {
		List<Integer> tmpResultList = new ArrayList<Integer>();

		if (colHeaderHeights.isEmpty()) {
			return tmpResultList;
		}
		for (int cnt=0; cnt<colHeaderHeights.size(); cnt++) {
			if (visibleList.indexOf(cnt) == -1) {
				colHeaderHeights.set(cnt, 0);
				tmpResultList.add(cnt);
			}
		}
		return tmpResultList;
	}

	/**
	 * Hides the listed column-header levels by zeroing their heights; unlisted levels keep their
	 * current height.
	 */
	public List<Integer> setInvisibleColHeaderRow(List<Integer> invisibleList) {
		List<Integer> tmpResultList = new ArrayList<Integer>();

		if (colHeaderHeights.isEmpty()) {
			return tmpResultList;
		}
		for (int cnt=0; cnt<colHeaderHeights.size(); cnt++) {
			if (invisibleList.indexOf(cnt) != -1) {
				colHeaderHeights.set(cnt, 0);
				tmpResultList.add(cnt);
			}
		}
		return tmpResultList;
	}

	/**
	 * Appends one title cell per text; getScript sizes an unmerged title from the row-header width
	 * at the same index, so each title needs a matching row-header level.
	 */
	public void setTitleHeader(List<String> titleList) {
		for (int cnt2=0; cnt2<titleList.size(); cnt2++) {
			CrossTCell tmpCell = new CrossTCell();
			tmpCell.setObjectText(titleList.get(cnt2));
			titleHeaderContainer.add(tmpCell);
		}
	}

	/**
	 * Applies one style name to every column-header cell present now; cells added later do not
	 * receive it.
	 */
	public void setColHeaderStyle(String style) {
		for (int cnt=0; cnt<colHeaderContainer.size(); cnt++) {
			for (int cnt2=0; cnt2<colHeaderContainer.get(cnt).size(); cnt2++) {
				colHeaderContainer.get(cnt).get(cnt2).setStyleName(style);
			}
		}
	}

	/**
	 * Applies one style name to every row-header cell present now.
	 */
	public void setRowHeaderStyle(String style) {
		for (int cnt=0; cnt<rowHeaderContainer.size(); cnt++) {
			for (int cnt2=0; cnt2<rowHeaderContainer.get(cnt).size(); cnt2++) {
				rowHeaderContainer.get(cnt).get(cnt2).setStyleName(style);
			}
		}
	}

	/**
	 * Applies one style name to every data cell present now, including summary cells already
	 * inserted.
	 */
	public void setDataStyle(String style) {
		for (int cnt=0; cnt<dataContainer.size(); cnt++) {
			for (int cnt2=0; cnt2<dataContainer.get(cnt).size(); cnt2++) {
				dataContainer.get(cnt).get(cnt2).setStyleName(style);
			}
		}
	}

	/**
	 * Applies one style name to each title cell.
	 */
	public void setTitleHeaderStyle(String style) {
		for (int cnt2=0; cnt2<titleHeaderContainer.size(); cnt2++) {
			titleHeaderContainer.get(cnt2).setStyleName(style);
		}
	}

	/**
	 * Sets one object name on every column-header cell present now.
	 */
	public void setColHeaderCellName(String cellName) {
		for (int cnt=0; cnt<colHeaderContainer.size(); cnt++) {
			for (int cnt2=0; cnt2<colHeaderContainer.get(cnt).size(); cnt2++) {
				colHeaderContainer.get(cnt).get(cnt2).setObjectName(cellName);
			}
		}
	}

	/**
	 * Sets one object name on every row-header cell present now.
	 */
	public void setRowHeaderCellName(String cellName) {
		for (int cnt=0; cnt<rowHeaderContainer.size(); cnt++) {
			for (int cnt2=0; cnt2<rowHeaderContainer.get(cnt).size(); cnt2++) {
				rowHeaderContainer.get(cnt).get(cnt2).setObjectName(cellName);
			}
		}
	}

	/**
	 * Sets one object name on every data cell present now.
	 */
	public void setDataCellName(String cellName) {
		for (int cnt=0; cnt<dataContainer.size(); cnt++) {
			for (int cnt2=0; cnt2<dataContainer.get(cnt).size(); cnt2++) {
				dataContainer.get(cnt).get(cnt2).setObjectName(cellName);
			}
		}
	}

	/**
	 * Sets one object name on each title cell.
	 */
	public void setTitleHeaderCellName(String cellName) {
		for (int cnt2=0; cnt2<titleHeaderContainer.size(); cnt2++) {
			titleHeaderContainer.get(cnt2).setObjectName(cellName);
		}
	}

	/**
	 * Number of columns, read from the top header level; 0 when there are no column headers.
	 */
	public int getColHeaderColumnCount() {
		if (colHeaderContainer.isEmpty()) {
			return 0;
		}
		return colHeaderContainer.get(0).size();
	}

	/**
	 * With visible true and widths set, subtracts the count of zero widths from the total, so
	 * hidden columns are not counted; otherwise returns the total.
	 */
	public int getColHeaderColumnCount(boolean visible) {
		if (colHeaderContainer.isEmpty()) {
			return 0;
		}
		if (visible && !colHeaderWidths.isEmpty()) {
			return colHeaderWidths.size() - AIFunction.count(colHeaderWidths, 0, colHeaderWidths.size(), 0);
		}
		return colHeaderContainer.get(0).size();
	}

	/**
	 * Number of column-header levels.
	 */
	public int getColHeaderRowCount() {
		return colHeaderContainer.size();
	}

	/**
	 * Visible count subtracts the zero-height levels once heights are set.
	 */
	public int getColHeaderRowCount(boolean visible) {
		if (visible && !colHeaderHeights.isEmpty()) {
			return colHeaderHeights.size() - AIFunction.count(colHeaderHeights, 0, colHeaderHeights.size(), 0);
		}
		return colHeaderContainer.size();
	}

	/**
	 * Number of row-header levels.
	 */
	public int getRowHeaderColumnCount() {
		return rowHeaderContainer.size();
	}

	/**
	 * Visible count subtracts the zero-width levels once widths are set.
	 */
	public int getRowHeaderColumnCount(boolean visible) {
		if (visible && !rowHeaderWidths.isEmpty()) {
			return rowHeaderWidths.size() - AIFunction.count(rowHeaderWidths, 0, rowHeaderWidths.size(), 0);
		}
		return rowHeaderContainer.size();
	}

	/**
	 * Number of rows, read from the first row-header level; 0 with no row headers.
	 */
	public int getRowHeaderRowCount() {
		if (rowHeaderContainer.isEmpty()) {
			return 0;
		}
		return rowHeaderContainer.get(0).size();
	}

	/**
	 * Visible count subtracts the zero-height rows once heights are set.
	 */
	public int getRowHeaderRowCount(boolean visible) {
		if (rowHeaderContainer.isEmpty()) {
			return 0;
		}
		if (visible && !rowHeaderHeights.isEmpty()) {
			return rowHeaderHeights.size() - AIFunction.count(rowHeaderHeights, 0, rowHeaderHeights.size(), 0);
		}
		return rowHeaderContainer.get(0).size();
	}

	/**
	 * Appends one width per current column, adding to any widths already present rather than
	 * replacing them; does nothing without columns.
	 */
	public void setColHeaderWidths(int width) {
		if (colHeaderContainer.isEmpty() || colHeaderContainer.get(0).isEmpty()) {
			return;
		}
		for (int cnt=0; cnt<colHeaderContainer.get(0).size(); cnt++) {
			colHeaderWidths.add(width);
		}
	}

	/**
	 * Appends the given widths, then pads with the last width or trims so that there is one entry
	 * per column. Example: 5 columns and [40, 60] give [40, 60, 60, 60, 60]; 2 columns and [40,
	 * 60, 80] give [40, 60]. When no widths are set yet, the given list must not be empty.
	 */
	public void setColHeaderWidths(List<Integer> widths) {
		if (colHeaderContainer.isEmpty() || colHeaderContainer.get(0).isEmpty()) {
			return;
		}
		colHeaderWidths.addAll(widths);
		if (colHeaderContainer.get(0).size() > colHeaderWidths.size()) {
			int defaultWidth = colHeaderWidths.get(colHeaderWidths.size() - 1);
			int widthCnt = colHeaderContainer.get(0).size() - colHeaderWidths.size();
			for (int cnt = 0; cnt < widthCnt; cnt++) {
				colHeaderWidths.add(defaultWidth);
			}
		}
		else if (colHeaderContainer.get(0).size() < colHeaderWidths.size()) {
			colHeaderWidths.subList(colHeaderContainer.get(0).size(), colHeaderWidths.size()).clear();
		}
	}

	/**
	 * Sets one stored width; indices outside the list are ignored, including every index while no
	 * widths are set.
	 */
	public void setColHeaderWidth(int index, int width) {
		if (index < 0 || index >= colHeaderWidths.size()) {
			return;
		}
		colHeaderWidths.set(index, width);
	}

	/**
	 * With adjust true and some column hidden, index counts visible columns only and is converted
	 * to its stored position. A visible index beyond the visible columns becomes -1 and is
	 * ignored. Example: widths [50,0,0,30] and visible index 1 give stored index 3.
	 */
	public void setColHeaderWidth(int index, int width, boolean adjust) {
		if (adjust && colHeaderWidths.indexOf(0) != -1) {
			index = adjustIndex(index, CrossTable.COLHEADER_COL, false);
		}
		if (index < 0 || index >= colHeaderWidths.size()) {
			return;
		}
		colHeaderWidths.set(index, width);
	}

	/**
	 * Appends one height per column-header level, adding to heights already present.
	 */
	public void setColHeaderHeights(int height) {
		if (colHeaderContainer.isEmpty()) {
			return;
		}
		for (int cnt=0; cnt<colHeaderContainer.size(); cnt++) {
			colHeaderHeights.add(height);
		}
	}

	/**
	 * Appends the given heights, then pads with the last one or trims to one entry per
	 * column-header level.
	 */
	public void setColHeaderHeights(List<Integer> heights) {
		if (colHeaderContainer.isEmpty()) {
			return;
		}
		colHeaderHeights.addAll(heights);
		if (colHeaderContainer.size() > colHeaderHeights.size()) {
			int defaultHeight = colHeaderHeights.get(colHeaderHeights.size() - 1);
			int heightCnt = colHeaderContainer.size() - colHeaderHeights.size();
			for (int cnt = 0; cnt < heightCnt; cnt++) {
				colHeaderHeights.add(defaultHeight);
			}
		}
		else if (colHeaderContainer.size() < colHeaderHeights.size()) {
			colHeaderHeights.subList(colHeaderContainer.size(), colHeaderHeights.size()).clear();
		}
	}

	/**
	 * Sets one stored level height; indices outside the list are ignored.
	 */
	public void setColHeaderHeight(int index, int height) {
		if (index < 0 || index >= colHeaderHeights.size()) {
			return;
		}
		colHeaderHeights.set(index, height);
	}

	/**
	 * With adjust true and some level hidden, index counts visible levels and is converted before
	 * the range check.
	 */
	public void setColHeaderHeight(int index, int height, boolean adjust) {
		if (adjust && colHeaderHeights.indexOf(0) != -1) {
			index = adjustIndex(index, CrossTable.COLHEADER_ROW, false);
		}
		if (index < 0 || index >= colHeaderHeights.size()) {
			return;
		}
		colHeaderHeights.set(index, height);
	}

	/**
	 * Appends one width per row-header level, adding to widths already present.
	 */
	public void setRowHeaderWidths(int width) {
		if (rowHeaderContainer.isEmpty()) {
			return;
		}
		for (int cnt=0; cnt<rowHeaderContainer.size(); cnt++) {
			rowHeaderWidths.add(width);
		}
	}

	/**
	 * Appends the given widths, then pads with the last one or trims to one entry per row-header
	 * level.
	 */
	public void setRowHeaderWidths(List<Integer> widths) {
		if (rowHeaderContainer.isEmpty()) {
			return;
		}
		rowHeaderWidths.addAll(widths);
		if (rowHeaderContainer.size() > rowHeaderWidths.size()) {
			int defaultWidth = rowHeaderWidths.get(rowHeaderWidths.size() - 1);
			int widthCnt = rowHeaderContainer.size() - rowHeaderWidths.size();
			for (int cnt = 0; cnt < widthCnt; cnt++) {
				rowHeaderWidths.add(defaultWidth);
			}
		}
		else if (rowHeaderContainer.size() < rowHeaderWidths.size()) {
			rowHeaderWidths.subList(rowHeaderContainer.size(), rowHeaderWidths.size()).clear();
		}
	}

	/**
	 * Sets one stored level width; indices outside the list are ignored.
	 */
	public void setRowHeaderWidth(int index, int width) {
		if (index < 0 || index >= rowHeaderWidths.size()) {
			return;
		}
		rowHeaderWidths.set(index, width);
	}

	/**
	 * With adjust true and some level hidden, index counts visible levels and is converted before
	 * the range check.
	 */
	public void setRowHeaderWidth(int index, int width, boolean adjust) {
		if (adjust && rowHeaderWidths.indexOf(0) != -1) {
			index = adjustIndex(index, CrossTable.ROWHEADER_COL, false);
		}
		if (index < 0 || index >= rowHeaderWidths.size()) {
			return;
		}
		rowHeaderWidths.set(index, width);
	}

	/**
	 * Appends one height per current row; does nothing without rows.
	 */
	public void setRowHeaderHeights(int height) {
		if (rowHeaderContainer.isEmpty() || rowHeaderContainer.get(0).isEmpty()) {
			return;
		}
		for (int cnt=0; cnt<rowHeaderContainer.get(0).size(); cnt++) {
			rowHeaderHeights.add(height);
		}
	}

	/**
	 * Appends the given heights, then pads with the last one or trims to one entry per row, as
	 * with column widths.
	 */
	public void setRowHeaderHeights(List<Integer> heights) {
		if (rowHeaderContainer.isEmpty() || rowHeaderContainer.get(0).isEmpty()) {
			return;
		}
		rowHeaderHeights.addAll(heights);
		if (rowHeaderContainer.get(0).size() > rowHeaderHeights.size()) {
			int defaultHeight = rowHeaderHeights.get(rowHeaderHeights.size() - 1);
			int heightCnt = rowHeaderContainer.get(0).size() - rowHeaderHeights.size();
			for (int cnt = 0; cnt < heightCnt; cnt++) {
				rowHeaderHeights.add(defaultHeight);
			}
		}
		else if (rowHeaderContainer.get(0).size() < rowHeaderHeights.size()) {
			rowHeaderHeights.subList(rowHeaderContainer.get(0).size(), rowHeaderHeights.size()).clear();
		}
	}

	/**
	 * Sets one stored row height; indices outside the list are ignored.
	 */
	public void setRowHeaderHeight(int index, int height) {
		if (index < 0 || index >= rowHeaderHeights.size()) {
			return;
		}
		rowHeaderHeights.set(index, height);
	}

	/**
	 * With adjust true and some row hidden, index counts visible rows and is converted before the
	 * range check.
	 */
	public void setRowHeaderHeight(int index, int height, boolean adjust) {
		if (adjust && rowHeaderHeights.indexOf(0) != -1) {
			index = adjustIndex(index, CrossTable.ROWHEADER_ROW, false);
		}
		if (index < 0 || index >= rowHeaderHeights.size()) {
			return;
		}
		rowHeaderHeights.set(index, height);
	}

	public void setDataCellDefaultValue (String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Sets the merge state of one column-header cell given as column X and level Y, either of
	 * which may be a visible index. In getScript a cell whose state is not 0 spans its
	 * HeaderIndexEquals run.
	 */
	public void setColHeaderMerge(int colHeaderX, int colHeaderY, int merge, boolean adjust) {
		if (adjust && colHeaderWidths.indexOf(0) != -1) {
			colHeaderX = adjustIndex(colHeaderX, CrossTable.COLHEADER_COL, false);
		}
		if (adjust && colHeaderHeights.indexOf(0) != -1) {
			colHeaderY = adjustIndex(colHeaderY, CrossTable.COLHEADER_ROW, false);
		}
		if (colHeaderY < 0 || colHeaderY >= colHeaderContainer.size() ||
				colHeaderX < 0 || colHeaderX >= colHeaderContainer.get(0).size()) {
			return;
		}
		colHeaderContainer.get(colHeaderY).get(colHeaderX).setMergeState(merge);
	}

	/**
	 * The row-header cell is given as level X and row Y. In getScript a non-zero state stretches
	 * the cell over its run of rows, and the following cells of the run are not placed.
	 */
	public void setRowHeaderMerge(int rowHeaderX, int rowHeaderY, int merge, boolean adjust) {
		if (adjust && rowHeaderWidths.indexOf(0) != -1) {
			rowHeaderX = adjustIndex(rowHeaderX, CrossTable.ROWHEADER_COL, false);
		}
		if (adjust && rowHeaderHeights.indexOf(0) != -1) {
			rowHeaderY = adjustIndex(rowHeaderY, CrossTable.ROWHEADER_ROW, false);
		}
		if (rowHeaderX < 0 || rowHeaderX >= rowHeaderContainer.size() ||
				rowHeaderY < 0 || rowHeaderY >= rowHeaderContainer.get(0).size()) {
			return;
		}
		this.rowHeaderContainer.get(rowHeaderX).get(rowHeaderY).setMergeState(merge);
	}

	/**
	 * Title X is adjusted against row-header widths because titles sit over row-header levels;
	 * state 1 merges it with following titles of equal text.
	 */
	public void setTitleHeaderMerge(int titleHeaderX, int merge, boolean adjust) {
		if (adjust && rowHeaderWidths.indexOf(0) != -1) {
			titleHeaderX = adjustIndex(titleHeaderX, CrossTable.ROWHEADER_COL, false);
		}
		if (titleHeaderX < 0 || titleHeaderX >= titleHeaderContainer.size()) {
			return;
		}
		titleHeaderContainer.get(titleHeaderX).setMergeState(merge);
	}

	/**
	 * Stores the merge state and its reference for one data cell. In getScript, state 1 with
	 * referHeader 0 spreads the cell right along column-header level referIndex, and with
	 * referHeader 1 spreads it down along row-header level referIndex, as long as the neighbours
	 * show equal text.
	 */
	public void setDataCellMerge(int dataX, int dataY, int merge, int referHeader, int referIndex, boolean adjust) {
		if (adjust && colHeaderWidths.indexOf(0) != -1) {
			dataX = adjustIndex(dataX, CrossTable.COLHEADER_COL, false);
		}
		if (adjust && rowHeaderHeights.indexOf(0) != -1) {
			dataY = adjustIndex(dataY, CrossTable.ROWHEADER_ROW, false);
		}
		if (dataY < 0 || dataY >= dataContainer.size() || dataX < 0 || dataX >= dataContainer.get(0).size()) {
			return;
		}
		dataContainer.get(dataY).get(dataX).setMergeState(merge, referHeader, referIndex);
	}

	/**
	 * Adds a style property to the rows matched by a header pattern. hierarchy lists header levels
	 * in ascending order and headers gives each level's text; together they form a pattern with
	 * null at unlisted levels, so [0,2] with [A,x] gives [A,null,x]. headerFlag styles the matched
	 * cells at the deepest listed level, rowHeaderFlag the deeper row-header levels of those rows,
	 * and dataFlag their whole data rows. Returns the matched rows in ascending order.
	 */
	public List<Integer> addRowHeaderProperty(List<Integer> hierarchy, List<String> headers, String key, String value,
			boolean headerFlag, boolean rowHeaderFlag, boolean dataFlag) {
		List<Integer> tmpList = new ArrayList<Integer>();
		List<String> tmpList2 = new ArrayList<String>();
		for (int cnt2 = 0; cnt2 < hierarchy.size(); cnt2++) {
			for (int cnt3 = tmpList2.size(); cnt3 < hierarchy.get(cnt2); cnt3++) {
				tmpList2.add(null);
			}
			tmpList2.add(headers.get(cnt2));
		}
		List<CrossTCell> tmpList3 = rowHeaderContainer.get(hierarchy.get(hierarchy.size() - 1));
		int offset1;
		int offsetMax;
		int offsetEnd;
		for (int cnt = 0; cnt < tmpList3.size(); ) {
			offset1 = 0;
			offsetEnd = 0;
			offsetMax = tmpList3.size();
			// find returns -1 once no later position matches, which ends the scan; otherwise the
			// matching run is handled and the search resumes after it.
			if ((offset1 = AIFunction.find(tmpList3, cnt, offsetMax, tmpList2, new HeaderPatternMatcher())) == -1) {
				break;
			}
			offsetEnd = offset1 + AIFunction.adjacent_count(tmpList3, offset1, offsetMax, tmpList2, new HeaderPatternMatcher());
			for (int cnt2 = offset1; cnt2 < offsetEnd; cnt2++) {
				if (headerFlag) {
					tmpList3.get(cnt2).addStyleProperty(key, value);
				}
				if (rowHeaderFlag) {
					for (int cnt3 = hierarchy.get(hierarchy.size() - 1) + 1; cnt3 < rowHeaderContainer.size(); cnt3++) {
						rowHeaderContainer.get(cnt3).get(cnt2).addStyleProperty(key, value);
					}
				}
				if (dataFlag) {
					for (int cnt3 = 0; cnt3 < dataContainer.get(0).size(); cnt3++) {
						dataContainer.get(cnt2).get(cnt3).addStyleProperty(key, value);
					}
				}
				tmpList.add(cnt2);
			}
			cnt = offsetEnd;
		}
		return tmpList;
	}

	/**
	 * Column mirror of addRowHeaderProperty: colHeaderFlag styles the deeper column-header levels
	 * of matched columns, and dataFlag styles the matched column in each data row.
	 */
	public List<Integer> addColHeaderProperty(List<Integer> hierarchy, List<String> headers, String key, String value,
			boolean headerFlag, boolean colHeaderFlag, boolean dataFlag) {
		List<Integer> tmpList = new ArrayList<Integer>();
		List<String> tmpList2 = new ArrayList<String>();
		for (int cnt2=0; cnt2<hierarchy.size(); cnt2++) {
			for (int cnt3=tmpList2.size(); cnt3<hierarchy.get(cnt2); cnt3++) {
				tmpList2.add(null);
			}
			tmpList2.add(headers.get(cnt2));
		}
		List<CrossTCell> tmpList3 = colHeaderContainer.get(hierarchy.get(hierarchy.size() - 1));
		int offset1 = 0;
		int offsetMax = 0;
		int offsetEnd = 0;
		for (int cnt=0; cnt < tmpList3.size(); ) {
			offset1 = 0;
			offsetMax = tmpList3.size();
			offsetEnd = 0;
			if ((offset1 = AIFunction.find(tmpList3, cnt, offsetMax, tmpList2, new HeaderPatternMatcher())) == -1) {
				break;
			}
			offsetEnd = offset1 + AIFunction.adjacent_count(tmpList3, offset1, offsetMax, tmpList2, new HeaderPatternMatcher());
			for (int cnt2 = offset1; cnt2 < offsetEnd; cnt2++) {
				if (headerFlag) {
					tmpList3.get(cnt2).addStyleProperty(key, value);
				}
				if (colHeaderFlag) {
					for (int cnt3 = hierarchy.get(hierarchy.size() - 1) + 1; cnt3 < colHeaderContainer.size(); cnt3++) {
						colHeaderContainer.get(cnt3).get(cnt2).addStyleProperty(key, value);
					}
				}
				if (dataFlag) {
					for (int cnt3 = 0; cnt3 < dataContainer.size(); cnt3++) {
						dataContainer.get(cnt3).get(cnt2).addStyleProperty(key, value);
					}
				}
				tmpList.add(cnt2);
			}
			cnt = offsetEnd;
		}
		return tmpList;
	}

	/**
	 * Styles the data cells where rows matched by the row pattern cross columns matched by the
	 * column pattern, both patterns built as in addRowHeaderProperty. Example: 2 matching rows and
	 * 3 matching columns style 6 cells.
	 */
	public void addDataProperty(List<Integer> colHeaderHierarchy, List<String> colHeaders,
					List<Integer> rowHeaderHierarchy, List<String> rowHeaders, String key, String value) {
		List<String> rowList = new ArrayList<String>();
		for (int cnt2=0; cnt2<rowHeaderHierarchy.size(); cnt2++) {
			for (int cnt3=rowList.size(); cnt3<rowHeaderHierarchy.get(cnt2); cnt3++) {
				rowList.add(null);
			}
			rowList.add(rowHeaders.get(cnt2));
		}
		List<String> colList = new ArrayList<String>();
		for (int cnt2=0; cnt2<colHeaderHierarchy.size(); cnt2++) {
			for (int cnt3=colList.size(); cnt3<colHeaderHierarchy.get(cnt2); cnt3++) {
				colList.add(null);
			}
			colList.add(colHeaders.get(cnt2));
		}
		List<Integer> rowNum = new ArrayList<Integer>();
		List<Integer> colNum = new ArrayList<Integer>();
		List<CrossTCell> tmpList3 = rowHeaderContainer.get(rowHeaderHierarchy.get(rowHeaderHierarchy.size() - 1));
		int offset1 = 0;
		int offset2 = 0;
		int offsetMax = 0;
		//search relative row
		for (int cnt=0; cnt<tmpList3.size(); ) {
			offset1 = 0;
			offset2 = 0;
			offsetMax = tmpList3.size();
			if ((offset1 = AIFunction.find(tmpList3, cnt, offsetMax, rowList, new HeaderPatternMatcher())) == -1) {
				break;
			}
			offset2 = offset1 + AIFunction.adjacent_count(tmpList3, offset1, offsetMax, rowList, new HeaderPatternMatcher());
			for (int cnt2=offset1; cnt2<offset2; cnt2++) {
				rowNum.add(cnt2);
			}
			cnt = offset2;
		}

		//search relative column
		List<CrossTCell> tmpList4 = colHeaderContainer.get(colHeaderHierarchy.get(colHeaderHierarchy.size() - 1));
		for (int cnt=0; cnt<tmpList4.size(); ) {
			offset1 = 0;
			offset2 = 0;
			offsetMax = tmpList4.size();
			if ((offset1 = AIFunction.find(tmpList4, cnt, offsetMax, colList, new HeaderPatternMatcher())) == -1) {
				break;
			}
			offset2 = offset1 + AIFunction.adjacent_count(tmpList4, offset1, offsetMax, colList, new HeaderPatternMatcher());
			for (int cnt2=offset1; cnt2<offset2; cnt2++) {
				colNum.add(cnt2);
			}
			cnt = offset2;
		}

		// Every matched row is paired with every matched column; an empty match on either side
		// styles nothing.
		for (int cnt=0; cnt<rowNum.size(); cnt++) {
			for (int cnt2=0; cnt2<colNum.size(); cnt2++) {
				dataContainer.get(rowNum.get(cnt)).get(colNum.get(cnt2)).addStyleProperty(key, value);
			}
		}
	}

	/**
	 * Styles one data cell given as column X and row Y, with optional visible-index conversion;
	 * positions outside the grid are ignored.
	 */
	public void addDataProperty(int dataX, int dataY, String key, String value, boolean adjust) {
		if (adjust && colHeaderWidths.indexOf(0) != -1) {
			dataX = adjustIndex(dataX, CrossTable.COLHEADER_COL, false);
		}
		if (adjust && rowHeaderHeights.indexOf(0) != -1) {
			dataY = adjustIndex(dataY, CrossTable.ROWHEADER_ROW, false);
		}
		if (dataY < 0 || dataY >= dataContainer.size() ||
				dataX < 0 || dataX >= dataContainer.get(0).size()) {
			return;
		}
		dataContainer.get(dataY).get(dataX).addStyleProperty(key, value);
	}

	/**
	 * Title indices outside the title list are skipped instead of failing.
	 */
	public void addTitleHeaderProperty(List<Integer> titleHeaderX, String key, String value) {
		for (Integer x: titleHeaderX) {
			if (x < 0 || x >= titleHeaderContainer.size()) {
				continue;
			}
			titleHeaderContainer.get(x).addStyleProperty(key, value);
		}
	}

	/**
	 * Returns the data of rows (column true) or columns (column false) matched by a header pattern
	 * built as in addRowHeaderProperty, in ascending order. A matched row comes back as a new list
	 * of that row's cells; a matched column is gathered from each data row. The cells are the
	 * grid's own objects, so changes to them show in the table.
	 */
	public List<List<CrossTCell>> getDataCells(List<Integer> hierarchy, List<String> headers, boolean column) {
		manager.checkTimeOut("getDataCells(3s)start");
		List<List<CrossTCell>> tmpList = new ArrayList<List<CrossTCell>>();
		if (column) { //vertical search
			List<String> tmpList2 = new ArrayList<String>();
			for (int cnt2=0; cnt2<hierarchy.size(); cnt2++) {
				for (int cnt3=tmpList2.size(); cnt3<hierarchy.get(cnt2); cnt3++) {
					tmpList2.add(null);
				}
				tmpList2.add(headers.get(cnt2));
			}
			List<CrossTCell> tmpList3 = rowHeaderContainer.get(hierarchy.get(hierarchy.size() - 1));
			int offset1 = 0;
			int offsetEnd = 0;
			int offsetMax = 0;
			for (int cnt=0; cnt<tmpList3.size(); ) {
				offset1 = 0;
				offsetEnd = 0;
				offsetMax = tmpList3.size();
				if ((offset1 = AIFunction.find(tmpList3, cnt, offsetMax, tmpList2, new HeaderPatternMatcher())) == -1) {
					break;
				}
				offsetEnd = offset1 + AIFunction.adjacent_count(tmpList3, offset1, offsetMax, tmpList2, new HeaderPatternMatcher());
				for (int cnt2=offset1; cnt2<offsetEnd; cnt2++) {
					tmpList.add(new ArrayList<CrossTCell>(dataContainer.get(cnt2)));
				}
				cnt = offsetEnd;
			}
		}
		else { // horizontal search
			List<String> tmpList2 = new ArrayList<String>();
			for (int cnt2=0; cnt2<hierarchy.size(); cnt2++) {
				for (int cnt3=tmpList2.size(); cnt3<hierarchy.get(cnt2); cnt3++) {
					tmpList2.add(null);
				}
				tmpList2.add(headers.get(cnt2));
			}
			List<CrossTCell> tmpList3 = colHeaderContainer.get(hierarchy.get(hierarchy.size() - 1));
			int offset1 = 0;
			int offsetMax = 0;
			int offsetEnd = 0;
			for (int cnt=0; cnt<tmpList3.size(); ) {
				offset1 = 0;
				offsetMax = tmpList3.size();
				offsetEnd = 0;
				if ((offset1 = AIFunction.find(tmpList3, cnt, offsetMax, tmpList2, new HeaderPatternMatcher())) == -1) {
					break;
				}
				offsetEnd = offset1 + AIFunction.adjacent_count(tmpList3, offset1, offsetMax, tmpList2, new HeaderPatternMatcher());
				for (int cnt2=offset1; cnt2<offsetEnd; cnt2++) {
					List<CrossTCell> tmpList4 = new ArrayList<CrossTCell>();
					for (int cnt3=0; cnt3<dataContainer.size(); cnt3++) {
						tmpList4.add(dataContainer.get(cnt3).get(cnt2));
					}
					tmpList.add(tmpList4);
				}
				cnt = offsetEnd;
			}
		}
		manager.checkTimeOut("getDataCells(3s)end");

		return tmpList;
	}

	/**
	 * Returns the cells where matched rows cross matched columns, row by row and in column order
	 * within each row.
	 */
	public List<CrossTCell> getDataCells(List<Integer> colHeaderHierarchy, List<String> colHeaders,
					List<Integer> rowHeaderHierarchy, List<String> rowHeaders) {

		manager.checkTimeOut("getDataCells(5s)start");
		List<CrossTCell> tmpList = new ArrayList<CrossTCell>();
		List<String> rowList = new ArrayList<String>();
		for (int cnt2=0; cnt2<rowHeaderHierarchy.size(); cnt2++) {
			for (int cnt3=rowList.size(); cnt3<rowHeaderHierarchy.get(cnt2); cnt3++) {
				rowList.add(null);
			}
			rowList.add(rowHeaders.get(cnt2));
		}
		List<String> colList = new ArrayList<String>();
		for (int cnt2=0; cnt2<colHeaderHierarchy.size(); cnt2++) {
			for (int cnt3=colList.size(); cnt3<colHeaderHierarchy.get(cnt2); cnt3++) {
				colList.add(null);
			}
			colList.add(colHeaders.get(cnt2));
		}
		List<Integer> rowNum = new ArrayList<Integer>();
		List<Integer> colNum = new ArrayList<Integer>();
		List<CrossTCell> tmpList3 = rowHeaderContainer.get(rowHeaderHierarchy.get(rowHeaderHierarchy.size() - 1));
		int offset1 = 0;
		int offset2 = 0;
		int offsetMax = 0;
		for (int cnt=0; cnt<tmpList3.size(); ) {
			offset1 = 0;
			offset2 = 0;
			offsetMax = tmpList3.size();
			if ((offset1 = AIFunction.find(tmpList3, cnt, offsetMax, rowList, new HeaderPatternMatcher())) == -1) {
				break;
			}
			offset2 = offset1 + AIFunction.adjacent_count(tmpList3, offset1, offsetMax, rowList, new HeaderPatternMatcher());
			for (int cnt2=offset1; cnt2<offset2; cnt2++) {
				rowNum.add(cnt2);
			}
			cnt = offset2;
		}

		List<CrossTCell> tmpList4 = colHeaderContainer.get(colHeaderHierarchy.get(colHeaderHierarchy.size() - 1));
		for (int cnt=0; cnt<tmpList4.size(); ) {
			offset1 = 0;
			offset2 = 0;
			offsetMax = tmpList4.size();
			if ((offset1 = AIFunction.find(tmpList4, cnt, offsetMax, colList, new HeaderPatternMatcher())) == -1) {
				break;
			}
			offset2 = offset1 + AIFunction.adjacent_count(tmpList4, offset1, offsetMax, colList, new HeaderPatternMatcher());
			for (int cnt2=offset1; cnt2<offset2; cnt2++) {
				colNum.add(cnt2);
			}
			cnt = offset2;
		}

		for (int cnt=0; cnt<rowNum.size(); cnt++) {
			for (int cnt2=0; cnt2<colNum.size(); cnt2++) {
				tmpList.add(dataContainer.get(rowNum.get(cnt)).get(colNum.get(cnt2)));
			}
		}
		manager.checkTimeOut("getDataCells(5s)end");
		return tmpList;
	}

	/**
	 * Returns null when the position, after optional conversion, falls outside the grid, including
	 * a visible index with no matching visible column or row.
	 */
	public CrossTCell getDataCell(int dataX, int dataY, boolean adjust) {
		CrossTCell tmpCell = null;
		if (adjust && colHeaderWidths.indexOf(0) != -1) {
			dataX = adjustIndex(dataX, CrossTable.COLHEADER_COL, false);
		}
		if (adjust && rowHeaderHeights.indexOf(0) != -1) {
			dataY = adjustIndex(dataY, CrossTable.ROWHEADER_ROW, false);
		}
		if (dataY < 0 || dataY >= dataContainer.size() ||
				dataX < 0 || dataX >= dataContainer.get(0).size()) {
			return tmpCell;
		}
		tmpCell = dataContainer.get(dataY).get(dataX);
		return tmpCell;
	}

	/**
	 * Row-header cells are addressed as level X and row Y; null is returned outside the grid.
	 */
	public CrossTCell getRowHeaderCell(int rowHeaderX, int rowHeaderY, boolean adjust) {
		CrossTCell tmpCell = null;
		if (adjust && rowHeaderWidths.indexOf(0) != -1) {
			rowHeaderX = adjustIndex(rowHeaderX, CrossTable.ROWHEADER_COL, false);
		}
		if (adjust && rowHeaderHeights.indexOf(0) != -1) {
			rowHeaderY = adjustIndex(rowHeaderY, CrossTable.ROWHEADER_ROW, false);
		}
		if (rowHeaderX < 0 || rowHeaderX >= rowHeaderContainer.size() ||
				rowHeaderY < 0 || rowHeaderY >= rowHeaderContainer.get(0).size()) {
			return tmpCell;
		}
		tmpCell = this.rowHeaderContainer.get(rowHeaderX).get(rowHeaderY);
		return tmpCell;
	}

	/**
	 * Column-header cells are addressed as column X and level Y; null is returned outside the
	 * grid.
	 */
	public CrossTCell getColHeaderCell(int colHeaderX, int colHeaderY, boolean adjust) {
		CrossTCell tmpCell = null;
		if (adjust && colHeaderWidths.indexOf(0) != -1) {
			colHeaderX = adjustIndex(colHeaderX, CrossTable.COLHEADER_COL, false);
		}
		if (adjust && colHeaderHeights.indexOf(0) != -1) {
			colHeaderY = adjustIndex(colHeaderY, CrossTable.COLHEADER_ROW, false);
		}
		if (colHeaderY < 0 || colHeaderY >= colHeaderContainer.size() ||
				colHeaderX < 0 || colHeaderX >= colHeaderContainer.get(0).size()) {
			return tmpCell;
		}
		tmpCell = colHeaderContainer.get(colHeaderY).get(colHeaderX);
		return tmpCell;
	}

	/**
	 * Sets up a numbering column left of the row headers: one index cell per current row, with the
	 * given name and style, and a header cell with the given text. Returns false without change
	 * when there are no rows. Rows added later get no index cell, and a second call appends
	 * another set of cells.
	 */
	public boolean createIndexColumn (int width, int startNum, String text, String name, String style) {
		if (rowHeaderContainer.isEmpty() || rowHeaderContainer.get(0).isEmpty()) {

			return false;
		}
		indexWidth = width;
		indexingNum = startNum;
		indexHeaderCell.setObjectText(text);
		indexHeaderCell.setObjectName(name);
		indexHeaderCell.setStyleName(style);
		for (int cnt=0; cnt<rowHeaderContainer.get(0).size(); cnt++) {
			CrossTCell tmpCell = new CrossTCell();
			tmpCell.setObjectName(name);
			tmpCell.setStyleName(style);
			indexContainer.add(tmpCell);
		}
		return true;
	}

	public void addIndexHeaderProperty (String key, String value) {
		indexHeaderCell.addStyleProperty(key, value);
	}

	/**
	 * Row -1 styles every index cell, and the range check that follows then ends the call because
	 * -1 is not a valid position. Any other row may be a visible index when adjust is true.
	 */
	public void addIndexDataProperty (int row, String key, String value, boolean adjust) {
		if (row == -1) {
			for (int cnt = 0; cnt < indexContainer.size(); cnt++) {
				indexContainer.get(cnt).addStyleProperty(key, value);
			}
		}
		if (adjust && rowHeaderHeights.indexOf(0) != -1) {
			row = adjustIndex(row, CrossTable.ROWHEADER_ROW, false);
		}
		if (row < 0 || row >= indexContainer.size()) {
			return;
		}
		indexContainer.get(row).addStyleProperty(key, value);
	}

	/**
	 * Sum of the numbering column, the row-header level widths and the column widths; hidden
	 * entries add 0 and unset lists add nothing.
	 */
	public int getTableWidth() {
		int headerWidth = indexWidth +  AIFunction.accumulate(rowHeaderWidths, 0, 0, rowHeaderWidths.size());
		int dataWidth = AIFunction.accumulate(colHeaderWidths, 0, 0, colHeaderWidths.size());
		return headerWidth + dataWidth;
	}

	/**
	 * Sum of the column-header level heights and the row heights.
	 */
	public int getTableHeight() {
		int headerHeight = AIFunction.accumulate(colHeaderHeights, 0, 0, colHeaderHeights.size());
		int dataHeight = AIFunction.accumulate(rowHeaderHeights, 0, 0, rowHeaderHeights.size());
		return headerHeight + dataHeight;
	}

	/**
	 * Freezes every visible header: the column-header levels above the data and the row-header
	 * levels to its left, hidden ones not counted.
	 */
	public boolean setFrozenCell() {
		frozenCellRow = getColHeaderRowCount(true);
		frozenCellCol = getRowHeaderColumnCount(true);
		return true;
	}

	/**
	 * switchOption 1 takes visibleRow as an absolute count and offsets visibleColumn by the
	 * visible row-header levels; option 2 does the reverse; any other value offsets both. Example:
	 * 2 visible column-header levels, 3 visible row-header levels and option 0 with (1,1) give 3
	 * rows and 4 columns.
	 */
	public boolean setFrozenCell(int visibleRow, int visibleColumn, int switchOption) {
		if (switchOption == 1) {
			frozenCellRow = visibleRow;
			frozenCellCol = visibleColumn + getRowHeaderColumnCount(true);
		}
		else if (switchOption == 2) {
			frozenCellRow = visibleRow + getColHeaderRowCount(true);
			frozenCellCol = visibleColumn;
		}
		else {
			frozenCellRow = visibleRow + getColHeaderRowCount(true);
			frozenCellCol = visibleColumn + getRowHeaderColumnCount(true);
		}

		return true;
	}
	/**
	 * Places each cell on page at absolute positions starting from (indexX, indexY): the numbering
	 * column, then the titles over the row-header levels, the row headers below them, the column
	 * headers to their right and the data grid, adding cells to the page in that order. Merges are
	 * resolved here, and a larger paper is registered when the table overflows the current one.
	 * Needs sizes set for every row, column and level; it ends by storing the frozen counts in
	 * styleInfo.
	 */
	public void getScript (int indexX, int indexY, AIPage page, AIStyleInfo styleInfo) {
		manager.checkTimeOut("getScript()start");
		// headerY keeps the top edge for the column headers, while height and width below become
		// the top and left edges of the data area.
		int headerY = indexY;
		// both sums start from the table origin, so they are absolute coordinates
		int height = AIFunction.accumulate(colHeaderHeights, headerY, 0, colHeaderHeights.size());
		int width = AIFunction.accumulate(rowHeaderWidths, indexX, 0, rowHeaderWidths.size());
		// width already includes indexX and height includes indexY, so the fitted size covers the
		// table from the page origin. The sizes are scaled by 254/72 for comparison with the paper
		// size read in MM_LOMETRIC units.
		long tableWidth = (indexWidth + width + AIFunction.accumulate(colHeaderWidths, 0, 0, colHeaderWidths.size())) * 254 / 72;
		long tableHeight = (height + AIFunction.accumulate(rowHeaderHeights, 0, 0, rowHeaderHeights.size())) * 254 / 72;
		AIPaperInfo paperInfo1 = styleInfo.getPaperInfo(page.getPaperInfo());
		long sPaperWidth = paperInfo1.getWidth(AIPaperInfo.MM_LOMETRIC, true);
		long sPaperHeight = paperInfo1.getHeight(AIPaperInfo.MM_LOMETRIC, true);
		long paperWidth = tableWidth;
		long paperHeight = tableHeight;

//creating paper size of content
		if (paperWidth > sPaperWidth || paperHeight > sPaperHeight) {
			// Only an overflowing dimension grows; the other keeps the current paper size. The
			// paper string gives one value per key of the first tokenizer, with width and height
			// swapped for landscape paper, and the new paper is registered with styleInfo and
			// assigned to the page.
			if (paperWidth < sPaperWidth) {
				paperWidth = sPaperWidth;
			}
			if (paperHeight < sPaperHeight) {
				paperHeight = sPaperHeight;
			}
		 	AIPaperInfo paperInfo2 = new AIPaperInfo();
			StringTokenizer tk1 = new StringTokenizer("name|size|value|orientation|margin", "|");
			String str = "";
			if (paperInfo1.getLandScape()) {
				str = "User Define|" + paperHeight + "x" + paperWidth + "|256|HORIZONTAL|0 0 0 0";
			}
			else {
				str = "User Define|" + paperWidth + "x" + paperHeight + "|256|VERTICAL|0 0 0 0";
			}
			StringTokenizer tk2 = new StringTokenizer(str, "|");
			paperInfo2.setInfo(tk1, tk2);
			page.setPaperInfo(styleInfo.addPaperInfo(paperInfo2));
		}

	//creating indexContainer
		if (!indexContainer.isEmpty()) {
			// The index header spans the full height of the column headers at the table's top-left
			// corner.
			manager.checkTimeOut("getScript()indexContainer");
			indexHeaderCell.setStyleName(styleInfo);
			indexHeaderCell.setPosition(indexX, indexY, indexWidth, AIFunction.accumulate(colHeaderHeights, 0, 0, colHeaderHeights.size()));
			page.addObject(indexHeaderCell);
			int startNum = indexingNum;
			// Index cells start below the column headers. A row of height 0 gets no cell and no
			// number, so the numbers stay consecutive over visible rows. Example: heights
			// [20,0,20] with start 1 number the first row 1 and the third row 2.
			int indexY2 = height;
			int counter = 0;
			for (int cnt=0; cnt<indexContainer.size(); cnt++) {
				CrossTCell tmpCell = indexContainer.get(cnt);
				int heightSize;
				if ((heightSize = rowHeaderHeights.get(counter++)) != 0) {
					tmpCell.setObjectText(Integer.toString(startNum++));
					tmpCell.setPosition(indexX, indexY2, indexWidth, heightSize);
					tmpCell.setStyleName(styleInfo);
					page.addObject(tmpCell);
				}
				indexY2 = indexY2 + heightSize;
			}
		}

	//creating titleHeaderContainer
		manager.checkTimeOut("getScript()titleHeaderContainer");
		// Title cell i sits over row-header level i. A merged title (state 1) spans the following
		// titles that ObjectTextEquals accepts and takes their summed widths, and the loop resumes
		// after them.
		int titleX = indexX + indexWidth;
		int titleY = indexY;
		int titleHeight = AIFunction.accumulate(colHeaderHeights, 0, 0, colHeaderHeights.size());
		for (int cnt=0; cnt<titleHeaderContainer.size(); ) {
			CrossTCell tmpCell = titleHeaderContainer.get(cnt);
			int cnt2 = cnt + 1;
			int size;
			if (tmpCell.getMergeState() == 1) {
				cnt2 = cnt + AIFunction.adjacent_count(titleHeaderContainer, cnt, titleHeaderContainer.size(), tmpCell, new ObjectTextEquals());
				size = AIFunction.accumulate(rowHeaderWidths, 0, cnt, cnt2);
			}
			else {
				size = rowHeaderWidths.get(cnt);
			}
			tmpCell.setPosition(titleX, titleY, size, titleHeight);
			tmpCell.setStyleName(styleInfo);
			page.addObject(tmpCell);
			titleX = titleX + size;
			cnt = cnt2;
		}

	//creating rowHeaderContainer
		manager.checkTimeOut("getScript()rowHeaderContainer");
		// Row headers are drawn one level at a time, each as a column of cells starting below the
		// column headers; rowY resets for each level and rowX moves right by the level's width.
		int rowX = indexX + indexWidth;
		int rowY = height;
		for (int cnt=0; cnt<rowHeaderContainer.size(); cnt++) {
			List<CrossTCell> hContainer = rowHeaderContainer.get(cnt);
			int width2 = rowHeaderWidths.get(cnt);
			for (int cnt2=0; cnt2<hContainer.size(); ) {
				CrossTCell hCell = hContainer.get(cnt2++);
				int height2;
				int beforeCnt = cnt2;
				if (hCell.getMergeState() == 0) {
					// cnt2 has already been advanced, so cnt2 - 1 is this cell's row.
					height2 = rowHeaderHeights.get(cnt2 - 1);
				}
				else {
					// A merged cell spans the run accepted by HeaderIndexEquals and sums those
					// rows' heights; the loop then continues after the run, so the run's other
					// cells are not placed.
					cnt2 = beforeCnt - 1 + AIFunction.adjacent_count(hContainer, beforeCnt - 1, hContainer.size(), hCell, new HeaderIndexEquals());
					height2 = AIFunction.accumulate(rowHeaderHeights,  0, beforeCnt - 1, cnt2);
				}
				hCell.setPosition(rowX, rowY, width2, height2);
				hCell.setStyleName(styleInfo);
				page.addObject(hCell);
				rowY = rowY + height2;
			}
			rowY = height;
			rowX = rowX + width2;
		}

	//creating colHeaderContainer
		manager.checkTimeOut("getScript()colHeaderContainer");
		// Column-header cells are first collected as horizontal spans per level, then folded
		// vertically and placed.
		List<CellSpan> spans = new ArrayList<CellSpan>();
		int colY = headerY;
		int colX = width + indexWidth;
		int colHeight = 0;
		for (int cnt=0; cnt<colHeaderContainer.size(); cnt++) {
			List<CrossTCell> cHeaderContainer = colHeaderContainer.get(cnt);
			colHeight = colHeaderHeights.get(cnt);
			for (int cnt2=0; cnt2<cHeaderContainer.size(); ) {
				int colWidth = 0;
				int offset2 = cnt2;
				CrossTCell cHeaderCell = cHeaderContainer.get(cnt2++);
				// A hidden column places nothing and advances by its width of 0; a visible one
				// becomes a span covering offset2 up to cnt2 on this level.
				if ((colWidth = colHeaderWidths.get(offset2)) != 0) {
					if (cHeaderCell.getMergeState() != 0) {
						// A merged cell covers its HeaderIndexEquals run, including any hidden
						// columns inside it, and its width becomes the sum of the covered widths.
						cnt2 = offset2 + AIFunction.adjacent_count(cHeaderContainer, offset2, cHeaderContainer.size(), cHeaderCell, new HeaderIndexEquals());
						if (cnt != 0) {
							// extend the merge over hidden columns that share the same parent
							SameParentHeader tmpCmp = new SameParentHeader();
							while (cnt2 < cHeaderContainer.size()) {
								if (colHeaderWidths.get(cnt2) != 0) {
									break;
								}
								if (!tmpCmp.isSameParent(cHeaderCell, cHeaderContainer.get(cnt2))) {
									break;
								}
								cnt2++;
							}
						}
						colWidth = AIFunction.accumulate(colHeaderWidths, 0, offset2, cnt2);
					}
					// Built from the cell, its start column, its column count, its level, a row
					// count of 1 and its position; vertical folding later raises that row count.
					CellSpan tmpCell2 = new CellSpan(this, cHeaderCell, offset2, cnt2 - offset2, cnt, 1, colX, colY);
					spans.add(tmpCell2);
				}
				colX = colX + colWidth;
			}

			colY = colY + colHeight;
			// colX resets to the left edge of the column-header area for the next level.
			colX = width + indexWidth;
		}
		manager.checkTimeOut("getScript()colMerges");
		for (int cnt=0; cnt<spans.size(); cnt++) {
			CellSpan tmpCell2 = spans.get(cnt);
			int offset2 = cnt + 1;
			int offset3;
			// fold equal spans in the following rows into this one as a vertical merge
			while ((offset3 = spans.subList(offset2, spans.size()).indexOf(tmpCell2)) != -1) {
				// indexOf works on the sublist, so offset3 is relative to offset2 and adding it
				// gives the absolute position. Removing the folded span keeps it from being placed
				// a second time, and the search continues from the same spot.
				offset2+=offset3;
				tmpCell2.rowSpan++;
				spans.remove(offset2);
			}
			// The final size sums the widths of the covered columns and the heights of the covered
			// levels, so each folded span adds one level of height.
			tmpCell2.cell.setPosition(tmpCell2.x, tmpCell2.y, AIFunction.accumulate(colHeaderWidths, 0, tmpCell2.colIndex, tmpCell2.colIndex + tmpCell2.colSpan),
				AIFunction.accumulate(colHeaderHeights, 0, tmpCell2.rowIndex, tmpCell2.rowIndex + tmpCell2.rowSpan));
			tmpCell2.cell.setStyleName(styleInfo);
			page.addObject(tmpCell2.cell);
		}
		spans.clear();

		manager.checkTimeOut("getScript()dataContainer");
	//creating dataContainer
		List<Point> tmpMgMap = new ArrayList<Point>();
		// tmpMgMap records data positions as (column, row) that a vertically merged cell above
		// already covers, so those cells are not placed again.
		int dataY = height;
		int dataX = width + indexWidth;
		for (int cnt=0; cnt<dataContainer.size(); cnt++) {
			List<CrossTCell> dRowContainer = dataContainer.get(cnt);
			int rowHeight = rowHeaderHeights.get(cnt);
			for (int cnt2=0; cnt2<dRowContainer.size(); cnt2++) {
				Point dPoint = new Point(cnt2,cnt);
				int colWidth = colHeaderWidths.get(cnt2);
				// Covered positions still advance dataX by their column width, keeping later cells
				// aligned.
				if (tmpMgMap.indexOf(dPoint) == -1) {
					CrossTCell dCell = dRowContainer.get(cnt2);
					dCell.setDefaultValue(defaultValue);
					if (dCell.getMergeState() == 1) {
						int mergeReferHeader = dCell.getMergeReferHeader();
						int mergeReferIndex = dCell.getMergeReferIndex();
						// Horizontal merge: extends right while still inside the run of
						// column-header level mergeReferIndex and while the next cell shows the
						// same text, then jumps the loop to the last covered column; the summed
						// width also moves dataX past all of them.
						if (mergeReferHeader == 0 && mergeReferIndex < colHeaderContainer.size()) {
							List<CrossTCell> tmpList = colHeaderContainer.get(mergeReferIndex);
							int offset2 = cnt2 + 1;
							int offsetEnd = cnt2 + AIFunction.adjacent_count(tmpList, cnt2, tmpList.size(), tmpList.get(cnt2), new HeaderIndexEquals());
							while (offset2 < offsetEnd && dCell.getObjectText().equals(dRowContainer.get(offset2).getObjectText())) {
								offset2++;
							}
							colWidth = AIFunction.accumulate(colHeaderWidths, 0, cnt2, offset2);
							dCell.setPosition(dataX, dataY, colWidth, rowHeight);
							dCell.setStyleName(styleInfo);
							page.addObject(dCell);
							cnt2 = offset2 - 1;
						}
						else if (mergeReferHeader == 1 && mergeReferIndex < rowHeaderContainer.size()) {
							List<CrossTCell> tmpList = rowHeaderContainer.get(mergeReferIndex);
							int offset2 = cnt + 1;
							int offsetEnd = cnt + AIFunction.adjacent_count(tmpList, cnt, tmpList.size(), tmpList.get(cnt), new HeaderIndexEquals());
							while (offset2 < offsetEnd && dCell.getObjectText().equals(dataContainer.get(offset2).get(cnt2).getObjectText())) {
								tmpMgMap.add(new Point(cnt2, offset2));
								offset2++;
							}
							dCell.setPosition(dataX, dataY, colWidth, AIFunction.accumulate(rowHeaderHeights, 0, cnt, offset2));
							dCell.setStyleName(styleInfo);
							page.addObject(dCell);
						}
					}
					else {
						dCell.setStyleName(styleInfo);
						dCell.setPosition(dataX, dataY, colWidth, rowHeight);
						page.addObject(dCell);
					}
				}
				dataX = dataX + colWidth;
			}
			dataY = dataY + rowHeight;
			dataX = width + indexWidth;
		}

		// The frozen counts are handed over last, through the index and count fields of styleInfo.
		styleInfo.index = frozenCellRow;
		styleInfo.count = frozenCellCol;
		manager.checkTimeOut("getScript()end");
	}


	/**
	 * Finds or creates the row-header positions for one record's key texts, given top level first,
	 * and writes the start position into index[0]. If every path prefix is already in
	 * rowSearchMap, the existing row is reused and false is returned. Otherwise dataColumns
	 * positions are inserted at the end of the deepest matched parent's span, or at the end of the
	 * table, across every level. The matched ancestors' spans grow, new prefixes are registered,
	 * and true is returned. An empty key list returns false.
	 */
	private boolean insertRowHeaderEx (List<Object> rowData, int[] index, int dataColumns) {
		List<CrossTCell> matchCell = new ArrayList<CrossTCell>();
		List<String> mapIndex = new ArrayList<String>();
		boolean returnVal = true;
		// index[0] is reset first, so an empty key list reports position 0.
		index[0] = 0;

		if (rowData.isEmpty()) {
			return false;
		}
		StringBuilder addStr = new StringBuilder();

		// mapIndex gets one prefix per level: keys A and b give the prefixes A and A+delimiter+b.
		for (Object tmpData: rowData) {
			if (mapIndex.isEmpty()) {
				addStr.append(tmpData);
			}
			else {
				addStr.append(DEPTH_DELIMITER + tmpData);
			}
			mapIndex.add(addStr.toString());
		}

		// With no row headers yet, one empty list per key is created, so the first record fixes
		// the number of row-header levels.
		if (rowHeaderContainer.isEmpty()) {
			int cntLimit = rowData.size();
			for (int cnt=0; cnt<cntLimit; cnt++) {
				List<CrossTCell> tmp = new ArrayList<CrossTCell>();
				rowHeaderContainer.add(tmp);
			}
		}
		else {
			// Example with keys (A,a), (B,b) and (A,c) in turn. (A,a) lands at 0. (B,b) misses at
			// level 0 and goes to 1. (A,c) finds A at 0 with span 1, misses A+c and is inserted at
			// 1; A's span becomes 2, and B's shared address is renumbered to 2.
			returnVal = false;
			CrossTCell tmpCell;
			// beginIndex starts at the row count, so a miss at level 0 appends at the end.
			int beginIndex = rowHeaderContainer.get(0).size();
			for (String key: mapIndex) {
				if ((tmpCell = rowSearchMap.get(key)) == null) {
					returnVal = true;
					index[0] = beginIndex;
					break;
				}
				// A match moves the candidate position to the end of that prefix's span, where a
				// new child of it belongs.
				index[0] = tmpCell.getHeaderAddress()[0];
				beginIndex = tmpCell.getHeaderAddress()[0] + tmpCell.getSpan();
				matchCell.add(tmpCell);
			}
		}

		if (returnVal) {
			// Address holders go into indexRow at the same spot as the cells. Every holder from
			// there on is then renumbered to its position, which updates the stored address of
			// each shifted header cell at once.
			List<int[]> addressList = new ArrayList<int[]>();
			for (int cnt=0; cnt<dataColumns; cnt++) {
				int[] address = new int[1];
				addressList.add(address);
				indexRow.add(index[0], address);
			}
			for (int cnt=index[0], cntLimit=indexRow.size(); cnt<cntLimit; cnt++) {
				int[] address;
				(address = indexRow.get(cnt))[0] = cnt;
			}

			int cntLimit1 = matchCell.size();
			int cntLimit2 = rowHeaderContainer.size();
			CrossTCell cell2 = null;

			// Each level gets dataColumns cells with that level's text and prefix path. Levels
			// that were matched only widen the matched cell's span. The first unmatched level and
			// deeper ones register the last cell inserted, which sits at index[0], with a span of
			// dataColumns.
			for (int cnt1=0; cnt1<cntLimit2; cnt1++) {
				String objectText = rowData.get(cnt1).toString();
				String index2 = mapIndex.get(cnt1);
				List<CrossTCell> insertRow = rowHeaderContainer.get(cnt1);
				for (int cnt2=0; cnt2<dataColumns; cnt2++) {
					cell2 = new CrossTCell();
					cell2.setObjectText(objectText);
					cell2.setHeaderIndex(index2);
					cell2.setHeaderAddress(addressList.get(cnt2));
					insertRow.add(index[0], cell2);
				}

				if (cnt1 < cntLimit1) {
					matchCell.get(cnt1).setSpan((matchCell.get(cnt1)).getSpan() + dataColumns);
				}
				else {
					cell2.setSpan(dataColumns);
					rowSearchMap.put(mapIndex.get(cnt1), cell2);
				}
			}
		}
		return returnVal;
	}

	/**
	 * Column twin of insertRowHeaderEx, working on colHeaderContainer, colSearchMap and indexCol.
	 * Each new column key takes dataColumns adjacent positions, one per data field, all carrying
	 * the key's text and path; the return value tells insertData whether columns were added.
	 */
	private boolean insertColHeaderEx(List<Object> colData, int[] index, int dataColumns) {
		List<CrossTCell> matchCell = new ArrayList<CrossTCell>();
		List<String> mapIndex = new ArrayList<String>();
		boolean returnVal = true;
		index[0] = 0;

		if (colData.isEmpty()) {
			return false;
		}
		StringBuilder addStr = new StringBuilder();
		for (Object tmpData: colData) {
			if (mapIndex.isEmpty()) {
				addStr.append(tmpData.toString());
			}
			else {
				addStr.append(DEPTH_DELIMITER + tmpData.toString());
			}
			mapIndex.add(addStr.toString());
		}

		if (colHeaderContainer.isEmpty()) {
			int cntLimit = colData.size();
			for (int cnt=0; cnt<cntLimit; cnt++) {
				List<CrossTCell> tmp = new ArrayList<CrossTCell>();
				colHeaderContainer.add(tmp);
			}
		}
		else {
			returnVal = false;
			CrossTCell tmpCell;

			// beginIndex starts at the column count, so an unseen top-level key appends its
			// columns at the right end.
			int beginIndex = colHeaderContainer.get(0).size();
			for (String key: mapIndex) {
				if ((tmpCell = colSearchMap.get(key)) == null) {
					returnVal = true;
					index[0] = beginIndex;
					break;
				}
				index[0] = tmpCell.getHeaderAddress()[0];
				beginIndex = tmpCell.getHeaderAddress()[0] + tmpCell.getSpan();
				matchCell.add(tmpCell);
			}
		}
		if (returnVal) {
			List<int[]> addressList = new ArrayList<int[]>();
			for (int cnt=0; cnt<dataColumns; cnt++) {
				int[] address = new int[1];
				addressList.add(address);
				indexCol.add(index[0], address);
			}
			// Renumbering from the insertion point keeps every shared column address equal to its
			// current position.
			for (int cnt=index[0], cntLimit=indexCol.size(); cnt<cntLimit; cnt++) {
				int[] address;
				(address = indexCol.get(cnt))[0] = cnt;
			}

			int cntLimit1 = matchCell.size();
			int cntLimit2 = colHeaderContainer.size();
			CrossTCell cell2 = null;

			for (int cnt1=0; cnt1<cntLimit2; cnt1++) {
				String objectText = colData.get(cnt1).toString();
				String index2 = mapIndex.get(cnt1);
				List<CrossTCell> insertRow = colHeaderContainer.get(cnt1);
				for (int cnt2=0; cnt2<dataColumns; cnt2++) {
					cell2 = new CrossTCell();
					cell2.setObjectText(objectText);
					cell2.setHeaderIndex(index2);
					cell2.setHeaderAddress(addressList.get(cnt2));
					insertRow.add(index[0], cell2);
				}

				if (cnt1 < cntLimit1) {
					matchCell.get(cnt1).setSpan((matchCell.get(cnt1)).getSpan() + dataColumns);
				}
				else {
					cell2.setSpan(dataColumns);
					colSearchMap.put(mapIndex.get(cnt1), cell2);
				}
			}
		}
		return returnVal;
	}

	/**
	 * Makes room in the data grid for one record and feeds its values into the cells at row
	 * index2[0], from column index[0] on. The first call builds a single row of dataColumn cells.
	 * Later calls insert a blank row at the row position when the row key was new, and dataColumn
	 * blank cells at the column position in every row when the column key was new, matching what
	 * the header builders inserted. Each value goes to calculate on its cell, so records with
	 * equal keys feed the same cells.
	 */
	private void insertData(List<Object> data, int[] index, int[] index2, int dataColumn, boolean rAddInserted, boolean cAddInserted) {
		if (dataContainer.isEmpty()) {
			int cntLimit = dataColumn;
			// With cntLimit2 at 0 the loop runs once, adding a single row.
			for (int cnt=0, cntLimit2=0; cnt<=cntLimit2; cnt++) {
				List<CrossTCell> dInsertRow = new ArrayList<CrossTCell>();
				for (int cnt2=0; cnt2<cntLimit; cnt2++) {
					dInsertRow.add(new CrossTCell());
				}
				dataContainer.add(index2[0], dInsertRow);
			}
		}
		else {
			// A new row takes the current width, so it lines up with the existing columns.
			if (rAddInserted) {
				int cntLimit = dataContainer.get(0).size();
				for (int cnt=0, cntLimit2=0; cnt<=cntLimit2; cnt++) {
					List<CrossTCell> dInsertRow = new ArrayList<CrossTCell>();
					for (int cnt2=0; cnt2<cntLimit; cnt2++) {
						dInsertRow.add(new CrossTCell());
					}
					dataContainer.add(index2[0], dInsertRow);
				}
			}
			// Columns are added after the row, so a newly inserted row widens too.
			if (cAddInserted) {
				int cntLimit = dataContainer.size();
				List<CrossTCell> tmpContainer;
				for (int cnt=0; cnt<cntLimit; cnt++) {
					tmpContainer = dataContainer.get(cnt);
					int cntLimit2 = dataColumn;
					for (int cnt2=0; cnt2<cntLimit2; cnt2++) {
						CrossTCell tmpCell = new CrossTCell();
						tmpContainer.add(index[0], tmpCell);
					}
				}
			}
		}

		int counter = 0;
		// counter walks the record's data values in dataIndex order while cnt walks the matching
		// columns.
		for (int cnt=index[0], cntLimit=index[0] + dataColumn; cnt<cntLimit; cnt++) {
			CrossTCell tmp1 = dataContainer.get(index2[0]).get(cnt);
			tmp1.calculate(data.get(counter++));
		}
	}

	/**
	 * Converts between stored positions and visible positions in one size list, where entries of 0
	 * are hidden. With visualAddress false, index counts visible entries, and the stored position
	 * of that entry is returned: widths [50,0,0,30,40] with index 1 give 3. With visualAddress
	 * true, a stored position becomes its visible rank: the same widths with 3 give 1, while the
	 * hidden position 1 gives -1. Unknown kinds and indices with no match return -1.
	 */
	public int adjustIndex(int index, int kind, boolean visualAddress) {
		List<Integer> tmpList;
		if (kind == CrossTable.COLHEADER_COL) {
			tmpList = colHeaderWidths;
		}
		else if (kind == CrossTable.COLHEADER_ROW) {
			tmpList =  colHeaderHeights;
		}
		else if (kind == CrossTable.ROWHEADER_COL) {
			tmpList =  rowHeaderWidths;
		}
		else if (kind == CrossTable.ROWHEADER_ROW) {
			tmpList =  rowHeaderHeights;
		}
		else {
			return -1;
		}

		boolean visibility = false;
		int counter = 0;

		if (visualAddress) {
			for (int cnt = 0; cnt < tmpList.size(); cnt++) {
				if (tmpList.get(cnt) == 0) {
					counter++;
				}
				else {
					// The scan stops at the first visible entry at or past index, and only an
					// exact hit counts, so a hidden index yields -1.
					if (cnt >= index) {
						if (cnt == index) {
							index = index - counter;
							visibility = true;
						}
						break;
					}
				}
			}
		}
		else {
			// counter counts the hidden entries passed and counter2 the visible ones; the hidden
			// count is added back once the requested visible entry is reached.
			for (int cnt = 0, counter2 = 0; cnt < tmpList.size(); cnt++) {
				if (tmpList.get(cnt) == 0) {
					counter++;
				}
				else {
					if (counter2 == index) {
						index = index + counter;
						visibility = true;
						break;
					}
					counter2++;
				}
			}
		}

		if (visibility) {
			return index;
		}
		return -1;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter the table and must keep
	 * its levels and the data grid aligned.
	 */
	public List<List<CrossTCell>> getRowHeaderContainer() {
		return rowHeaderContainer;
	}

	/**
	 * Returns the live [row][column] grid; inserting or removing through it bypasses the header
	 * lists.
	 */
	public List<List<CrossTCell>> getDataContainer() {
		return dataContainer;
	}

	/**
	 * Returns the live [level][column] column-header lists.
	 */
	public List<List<CrossTCell>> getColHeaderContainer() {
		return colHeaderContainer;
	}
}
