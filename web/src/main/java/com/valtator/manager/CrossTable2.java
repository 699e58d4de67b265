/*
 * Builds a pivot-style cross table from flat source rows and lays it out either as one positioned
 * cell matrix or as page-sized table pieces. Callers set a position and template settings, choose
 * the row, column and value field indices and any fixed, sorted or filtering headers, then pass
 * each source row to addRowData. After optional sorting, initContext turns the settings into named
 * cell templates and sizes, and crossAnalysis groups the key rows into a row header grid, a column
 * header grid, a data grid of aggregated cells and a corner grid. Summary, property, merge, insert
 * and remove methods then edit these four grids, which share their row and column entry lists in
 * pairs. One of the complete methods finally emits the cells and releases the grids.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The table has four regions, and the same codes select them throughout: 0 is the row header area
 * (bottom left), 1 the column header area (top right), 2 the corner (top left) and 3 the data area
 * (bottom right). Regions on the same band of the layout share one entry list. The two lower
 * regions share rowEntries, the two upper ones colHeaderEntries, the two left ones
 * rowHeaderEntries and the two right ones colEntries, so a size change on one side affects both
 * regions of that side.
 */
public final class CrossTable2 implements AICrossTable
{
	protected String title = "";
	/**
	 * Horizontal edges. Element 0 is the left position from addPosition, and complete(AIStyleInfo)
	 * appends the right edge of each layout column after it, so getLeft and getRight read the two
	 * ends.
	 */
	protected List<Integer> xBounds = new ArrayList<Integer>();
	/**
	 * Vertical counterpart of xBounds: element 0 is the top, and complete(AIStyleInfo) appends the
	 * bottom edge of each layout row.
	 */
	protected List<Integer> yBounds = new ArrayList<Integer>();
	/**
	 * Final cell matrix filled by complete(AIStyleInfo), one list per layout row, with null at
	 * positions covered by a spanning cell.
	 */
	protected List<List<AICellObj>> cells = new ArrayList<List<AICellObj>>();
	protected List<AIDrawObj> drawObjects = new ArrayList<AIDrawObj>();
	
	/**
	 * Settings from the latest addPosition call; initContext reads its attributes and child grids,
	 * so addPosition has to run before initContext.
	 */
	private TemplateGrid settings;
	/**
	 * Source field indices that form the row header levels, in level order; setUseField copies
	 * them, and crossAnalysis appends -1 when the list is empty so that one blank header level
	 * exists.
	 */
	protected List<Integer> rowFields;
	/**
	 * Column header counterpart of rowFields, with the same -1 placeholder rule.
	 */
	protected List<Integer> colFields;
	/**
	 * Source field indices whose values are aggregated into data cells; the position of a field in
	 * this list is the n of the ValueField_n template used for its cells.
	 */
	private List<Integer> valueFields;
	/**
	 * Number of rows passed to addRowData so far; each key row ends with the value this counter
	 * had, which lets the grid builders map sorted keys back to valueRows.
	 */
	private int rowCount = 0;
	/**
	 * One entry per source row: the column field values followed by the source row index.
	 * sortField reorders this list, and crossAnalysis empties it after building.
	 */
	private List<List<Object>> colKeyRows = new ArrayList<List<Object>>();
	/**
	 * Row field counterpart of colKeyRows, with the same trailing source row index.
	 */
	private List<List<Object>> rowKeyRows = new ArrayList<List<Object>>();
	/**
	 * Value field values per source row, kept in input order so the source row index selects them
	 * directly.
	 */
	private List<List<Object>> valueRows = new ArrayList<List<Object>>();
	/**
	 * Row header region; its rows are rowEntries and its columns rowHeaderEntries.
	 */
	private CellGrid rowGrid = null;
	/**
	 * Column header region; its rows are colHeaderEntries and its columns colEntries.
	 */
	private CellGrid colGrid = null;
	/**
	 * Data region; it shares rowEntries with rowGrid and colEntries with colGrid.
	 */
	private CellGrid dataGrid = null;
	/**
	 * Top-left region; it shares colHeaderEntries as rows and rowHeaderEntries as columns.
	 */
	private CellGrid cornerGrid = null;
	/**
	 * One entry per data row. count is its height, positions[0] its current index, searchText the
	 * template name part for that row, and lastIndex the group level for a summary row. The
	 * summary methods aggregate only entries whose lastIndex is -1, so earlier summaries are not
	 * summed again.
	 */
	private List<SearchState> rowEntries = new ArrayList<SearchState>();
	/**
	 * Data column counterpart of rowEntries, with count as the column width.
	 */
	private List<SearchState> colEntries = new ArrayList<SearchState>();
	/**
	 * One entry per column header level, plus a ValueHeader row when value headers run across
	 * columns; count is the row height.
	 */
	private List<SearchState> colHeaderEntries = new ArrayList<SearchState>();
	/**
	 * One entry per row header level, plus a ValueHeader column when value headers run down rows;
	 * count is the column width.
	 */
	private List<SearchState> rowHeaderEntries = new ArrayList<SearchState>();
	/**
	 * Cell templates built by initContext, keyed by names such as RowHeader_1, ValueField_0 or
	 * combined names joined with ' && '.
	 */
	private Map<String, TemplateObject> templates;
	/**
	 * Column widths keyed by template name; initContext fills it from the template grids' widths,
	 * and the builders read it for colEntries and rowHeaderEntries.
	 */
	private Map<String, Integer> rowIndices;
	/**
	 * Row heights keyed by template name, read for rowEntries and colHeaderEntries.
	 */
	private Map<String, Integer> colIndices;
	/**
	 * -1 until set. With 0, the value fields are stacked down the rows of each leaf group and the
	 * value header becomes a row header column; with 1, they are laid across columns and the value
	 * header becomes a column header row.
	 */
	protected int valueHeaderPosition = -1;
	/**
	 * -1 until set, then 1 to show the value header or 0 to have complete remove that row or
	 * column.
	 */
	protected int valueHeaderVisible = -1;
	/**
	 * Labels supplied by the caller, indexed by value field; while null, cells keep the template
	 * text or get a value_n label.
	 */
	private List<String> valueHeaderTexts = null;
	/**
	 * initContext only ever clears this, and only when the rowHeaderVisible setting is the text
	 * false.
	 */
	protected boolean rowHeaderVisible = true;
	/**
	 * Cleared by initContext only when the columnHeaderVisible setting is the text false.
	 */
	protected boolean columnHeaderVisible = true;
	/**
	 * This color and the three below are copied from settings by initContext when the attribute
	 * exists, and stay empty otherwise.
	 */
	protected String selectionBorderColor = "";
	protected String selectionBackColor = "";
	protected String gridLineColor = "";
	protected String frozenLineColor = "";
	/**
	 * Source field index to header texts that must appear even when no source row carries them.
	 * sortField reorders these lists in place, and the insertFixed methods add the missing texts
	 * to the grids.
	 */
	private Map<Integer, List<String>> fixedHeaders = null;
	/**
	 * Source field index to the direction used by sortField(): true sorts fixed headers ascending
	 * and false descending.
	 */
	private Map<Integer, Boolean> sortHeaderFlags = null;
	/**
	 * Source field index to an explicit value order, split from a '<' separated string.
	 */
	private Map<Integer, List<String>> customSortHeaders = null;
	/**
	 * Source field index to a filter type; only STRING, NUMBER or DATE are stored.
	 */
	private SortedMap<Integer, String> filteringFields = null;
	/**
	 * Source field index to the summary titles that addFilterValue recorded, in the order the
	 * summaries ran.
	 */
	private SortedMap<Integer, List<String>> filterValues = null;
	// Joins several header values into one lookup key
	private static String separator = new String(new char[] { 0x7F });
	/**
	 * Receives a checkTimeOut call at the start and end of each long operation.
	 */
	private final AIScriptManager scriptManager;
	
	public CrossTable2(AIScriptManager scriptManager)
	{
		this.scriptManager = scriptManager;
	}
	
	/**
	 * Appends a position to the bounds lists and keeps the settings. Later code reads only element
	 * 0 of each list, and the settings from the last call are the ones used.
	 */
	public final void addPosition(int x, int y, TemplateGrid settings)
	{
		xBounds.add(x);
		yBounds.add(y);
		this.settings = settings;
	}
	
	/**
	 * Stores copies of the three field lists, turning null or empty input into empty lists, so
	 * later changes to the caller's lists have no effect. It has to run before addRowData, which
	 * skips every list that is still null.
	 */
	public final void setUseField(List<Integer> rowFields, List<Integer> colFields, List<Integer> valueFields)
	{
		if (colFields != null && !colFields.isEmpty())
			this.colFields = new ArrayList<Integer>(colFields);
		else
			this.colFields = new ArrayList<Integer>();
		if (rowFields != null && !rowFields.isEmpty())
			this.rowFields = new ArrayList<Integer>(rowFields);
		else
			this.rowFields = new ArrayList<Integer>();
		if (valueFields != null && !valueFields.isEmpty())
			this.valueFields = new ArrayList<Integer>(valueFields);
		else
			this.valueFields = new ArrayList<Integer>();
	}
	
	/**
	 * Splits a '|' separated list through AIFunction.tokenizer and replaces any fixed headers
	 * already stored for the field; fieldHeaders must not be null, since its length is read.
	 */
	public final void setFixedHeader(int fieldIndex, String fieldHeaders)
	{
		if (fixedHeaders == null)
			fixedHeaders = new HashMap<Integer, List<String>>();
		List<String> headers = new ArrayList<String>();
		AIFunction.tokenizer(fieldHeaders, 0, fieldHeaders.length(), headers, "|", "", "", "\'\"", "\\", true);
		fixedHeaders.put(fieldIndex, headers);
	}
	
	/**
	 * Creates the map on first use; a later call for the same field overwrites its direction.
	 */
	public final void setSortHeader(int fieldIndex, boolean sortFlag)
	{
		if (sortHeaderFlags == null)
			sortHeaderFlags = new HashMap<Integer, Boolean>();
		sortHeaderFlags.put(fieldIndex, sortFlag);
	}
	
	/**
	 * Null or empty input is ignored, so an earlier order for the field stays in place; otherwise
	 * the string is split at '<' into the ordered value list.
	 */
	public final void setCustomSortHeader(int fieldIndex, String customHeaders)
	{
		if (customHeaders != null && !customHeaders.equals(""))
		{
			if (customSortHeaders == null)
				customSortHeaders = new HashMap<Integer, List<String>>();
			List<String> headers = new ArrayList<String>();
			AIFunction.tokenizer(customHeaders, 0, customHeaders.length(), headers, "<", "", "", "\"\'", "", true);
			customSortHeaders.put(fieldIndex, headers);
		}
	}
	
	/**
	 * Accepts only the three exact upper-case type names and ignores any other without error;
	 * fieldType must not be null.
	 */
	public final void setFilteringField(int fieldIndex, String fieldType)
	{
		if (fieldType.equals("STRING") || fieldType.equals("NUMBER") || fieldType.equals("DATE"))
		{
			if (filteringFields == null)
				filteringFields = new TreeMap<Integer, String>();
			filteringFields.put(fieldIndex, fieldType);
		}
	}
	
	/**
	 * Records a summary title for the source field behind row header level rowIndex, but only when
	 * that field was registered with setFilteringField. Levels past the row fields, such as the
	 * value header column, are ignored.
	 */
	private void addFilterValue(int rowIndex, String filterValue)
	{
		if (rowIndex >= this.rowFields.size())
			return;
		if (filteringFields != null)
		{
			int fieldIndex = this.rowFields.get(rowIndex);
			if (filteringFields.get(fieldIndex) != null)
			{
				if (filterValues == null)
					filterValues = new TreeMap<Integer, List<String>>();
				List<String> values = filterValues.get(fieldIndex);
				if (values == null)
				{
					values = new ArrayList<String>();
					filterValues.put(fieldIndex, values);
				}
				values.add(filterValue);
			}
		}
	}
	
	/**
	 * Translates the filtering fields from source field indices to row header levels, and returns
	 * null when no row field is a filtering field. For example, row fields [4, 7] with field 7
	 * marked DATE give {1=DATE}.
	 */
	protected final SortedMap<Integer, String> getFilteringFields()
	{
		SortedMap<Integer, String> fields = null;
		if (filteringFields != null)
		{
			int rowFieldCount = this.rowFields.size();
			for (int i = 0; i < rowFieldCount; i++)
			{
				String fieldType = filteringFields.get(this.rowFields.get(i));
				if (fieldType != null)
				{
					if (fields == null)
						fields = new TreeMap<Integer, String>();
					fields.put(i, fieldType);
				}
			}
		}
		return fields;
	}
	
	/**
	 * Returns, per row header level of a filtering field, the summary titles recorded for it. The
	 * array is null when no title was recorded for that level, and the whole result is null when
	 * no row field filters.
	 */
	protected final SortedMap<Integer, String[]> getFilteringValues()
	{
		SortedMap<Integer, String[]> values = null;
		if (filteringFields != null)
		{
			int rowFieldCount = this.rowFields.size();
			for (int i = 0; i < rowFieldCount; i++)
			{
				int fieldIndex = this.rowFields.get(i);
				if (filteringFields.get(fieldIndex) != null)
				{
					if (values == null)
						values = new TreeMap<Integer, String[]>();
					if (filterValues != null)
					{
						List<String> fieldValues = filterValues.get(fieldIndex);
						if (fieldValues == null)
							values.put(i, null);
						else
						{
							// The titles are copied into a new array, so the caller gets a
							// snapshot that later summaries do not change.
							int valueCount = fieldValues.size();
							String[] fieldValueArray = new String[valueCount];
							for (int j = 0; j < valueCount; j++)
								fieldValueArray[j] = fieldValues.get(j);
							values.put(i, fieldValueArray);
						}
					}
					else
						values.put(i, null);
				}
			}
		}
		return values;
	}
	
	/**
	 * Splits one source row into a column key row, a row key row and a value row. Each key row
	 * ends with the source row index, and an empty field list yields a single empty string so that
	 * all rows fall into one shared group. rowData must have an element at every configured field
	 * index.
	 */
	public final void addRowData(List<Object> rowData)
	{
		if (colFields != null)
		{
			List<Object> keyRow = new ArrayList<Object>();
			if (!colFields.isEmpty())
			{
				for (Integer colField : colFields)
					keyRow.add(rowData.get(colField));
			}
			else
				keyRow.add("");
			// The trailing source index lets buildColGrid find this row's values again after
			// sortField has reordered the key rows.
			keyRow.add(rowCount);
			colKeyRows.add(keyRow);
		}
		if (rowFields != null)
		{
			List<Object> keyRow = new ArrayList<Object>();
			if (!rowFields.isEmpty())
			{
				for (Integer rowField : rowFields)
					keyRow.add(rowData.get(rowField));
			}
			else
				keyRow.add("");
			keyRow.add(rowCount);
			rowKeyRows.add(keyRow);
		}
		// The value row has no trailing index, because valueRows keeps input order and the index
		// of the row is its position.
		if (valueFields != null && !valueFields.isEmpty())
		{
			List<Object> valueRow = new ArrayList<Object>();
			for (Integer valueField : valueFields)
				valueRow.add(rowData.get(valueField));
			valueRows.add(valueRow);
		}
		rowCount++;
	}
	
	/**
	 * Sorts the row keys (fieldType 0) or the column keys (1) by per-level directions and custom
	 * orders, then sorts the fixed header lists of those levels the same way, so missing fixed
	 * headers are later inserted in matching order. Any other fieldType and an empty field list
	 * leave everything unchanged.
	 */
	public final void sortField(int fieldType, List<Boolean> sortFlags, List<String> customOrders)
	{
		scriptManager.checkTimeOut("sortField(int fieldType, List<Boolean> order, List<String> custom)start");
		if (fieldType != 0 && fieldType != 1)
			return;
		int fieldCount = 0;
		if (fieldType == 0)
			fieldCount = this.rowFields.size();
		else
			fieldCount = this.colFields.size();
		if (fieldCount == 0)
			return;
		List<List<String>> customOrderTokens = new ArrayList<List<String>>(fieldCount);
		// Each custom order string becomes a list of '<' separated tokens; a null or empty string
		// stays null, so that level falls back to its direction.
		if (customOrders != null && !customOrders.isEmpty())
		{
			for (String customOrder : customOrders)
			{
				if (customOrder == null || customOrder.equals(""))
					customOrderTokens.add(null);
				else
				{
					List<String> tokens = new ArrayList<String>();
					AIFunction.tokenizer(customOrder, 0, customOrder.length(), tokens, "<", "", "", "\"\'", "", true);
					customOrderTokens.add(tokens);
				}
			}
		}
		// Both lists are padded with nulls to one entry per level; the padding goes into the
		// caller's sortFlags list itself.
		int paddingCount = fieldCount - customOrderTokens.size();
		for (int i = 0; i < paddingCount; i++)
			customOrderTokens.add(null);
		paddingCount = fieldCount - sortFlags.size();
		for (int i = 0; i < paddingCount; i++)
			sortFlags.add(null);
		// RowComparator2 compares the leading key columns level by level; the trailing source
		// index sits past the compared levels.
		if (fieldType == 0)
		{
			RowComparator2 comparator = new RowComparator2(this.rowFields.size(), sortFlags, customOrderTokens);
			Collections.sort(rowKeyRows, comparator);
		}
		else
		{
			RowComparator2 comparator = new RowComparator2(this.colFields.size(), sortFlags, customOrderTokens);
			Collections.sort(this.colKeyRows, comparator);
		}
		if (fixedHeaders != null)
		{
			for (int j = 0; j < fieldCount; j++)
			{
				int fieldIndex = 0;
				if (fieldType == 0)
					fieldIndex = this.rowFields.get(j);
				else
					fieldIndex = this.colFields.get(j);
				Boolean sortFlag = sortFlags.get(j);
				List<String> customOrderToken = customOrderTokens.get(j);
				// A level with neither a direction nor a custom order keeps its input order, and
				// so do its fixed headers.
				if (sortFlag == null && customOrderToken == null)
					continue;
				List<String> headers = fixedHeaders.get(fieldIndex);
				if (headers == null)
					continue;
				// With a direction only, true sorts the fixed headers ascending and false
				// descending.
				if (customOrderToken == null)
				{
					if (sortFlag)
						Collections.sort(headers);
					else
						Collections.sort(headers, Collections.reverseOrder());
				}
				else
				{
					// With a custom order, the same RowComparator2 used for the key rows sorts the
					// headers: each header is wrapped in a one-element row, and the rows are
					// unwrapped after sorting.
					List<List<String>> customOrders2 = new ArrayList<List<String>>();
					customOrders2.add(customOrderToken);
					List<Boolean> sortFlags2 = new ArrayList<Boolean>();
					sortFlags2.add(sortFlag);
					List<List<String>> headers2 = new ArrayList<List<String>>();
					int headerCount = headers.size();
					for (int i = 0; i < headerCount; i++)
					{
						List<String> header = new ArrayList<String>();
						header.add(headers.get(i));
						headers2.add(header);
					}
					RowComparator2 comparator2 = new RowComparator2(1, sortFlags2, customOrders2);
					Collections.sort(headers2, comparator2);
					headers.clear();
					for (int i = 0; i < headerCount; i++)
						headers.add(headers2.get(i).get(0).toString());
				}
			}
		}
		scriptManager.checkTimeOut("sortField(int fieldType, List<Boolean> order, List<String> custom)end");
	}
	
	/**
	 * Applies the per-field settings from setSortHeader and setCustomSortHeader to both axes. An
	 * axis is sorted only when at least one of its fields has a setting, and the fixed header
	 * lists of such fields are reordered to match. Nothing happens when neither kind of setting
	 * was made.
	 */
	public final void sortField()
	{
		scriptManager.checkTimeOut("sortField()start");
		if (sortHeaderFlags == null && customSortHeaders == null)
			return;
		List<Boolean> rowSortFlags = new ArrayList<Boolean>();
		List<List<String>> rowCustomSortOrders = new ArrayList<List<String>>();
		int rowFieldCount = this.rowFields.size();
		boolean rowSort = false;
		for (int i = 0; i < rowFieldCount; i++)
		{
			Boolean sortFlag = null;
			if (sortHeaderFlags != null)
				sortFlag = sortHeaderFlags.get(this.rowFields.get(i));
			if (sortFlag != null && !rowSort)
				rowSort = true;
			// Null entries stay in the list, so position i keeps lining up with level i for the
			// comparator.
			rowSortFlags.add(sortFlag);
			List<String> customSortOrder = null;
			if (customSortHeaders != null)
				customSortOrder = customSortHeaders.get(this.rowFields.get(i));
			if (customSortOrder != null && !rowSort)
				rowSort = true;
			rowCustomSortOrders.add(customSortOrder);
		}
		if (rowSort)
		{
			RowComparator2 comparator = new RowComparator2(this.rowFields.size(), rowSortFlags, rowCustomSortOrders);
			Collections.sort(this.rowKeyRows, comparator);
		}
		// The row lists are cleared here; the column lists are cleared further down and then
		// reused as one-element lists for the fixed header sort.
		rowSortFlags.clear();
		rowCustomSortOrders.clear();
		List<Boolean> colSortFlags = new ArrayList<Boolean>();
		List<List<String>> colCustomSortOrders = new ArrayList<List<String>>();
		boolean colSort = false;
		int colFieldCount = this.colFields.size();
		for (int i = 0; i < colFieldCount; i++)
		{
			Boolean sortFlag = null;
			if (sortHeaderFlags != null)
				sortFlag = sortHeaderFlags.get(this.colFields.get(i));
			if (sortFlag != null && !colSort)
				colSort = true;
			colSortFlags.add(sortFlag);
			List<String> customSortOrder = null;
			if (customSortHeaders != null)
				customSortOrder = customSortHeaders.get(this.colFields.get(i));
			if (customSortOrder != null && !colSort)
				colSort = true;
			colCustomSortOrders.add(customSortOrder);
		}
		if (colSort)
		{
			RowComparator2 comparator = new RowComparator2(this.colFields.size(), colSortFlags, colCustomSortOrders);
			Collections.sort(this.colKeyRows, comparator);
		}
		colSortFlags.clear();
		colCustomSortOrders.clear();
		if (fixedHeaders != null)
		{
			// Pass 0 covers the row fields and pass 1 the column fields; a field's settings are
			// looked up by source field index, so the same field on either axis is treated alike.
			for (int j = 0; j < 2; j++)
			{
				int fieldCount = 0;
				if (j == 0)
					fieldCount = this.rowFields.size();
				else
					fieldCount = this.colFields.size();
				for (int i = 0; i < fieldCount; i++)
				{
					int fieldIndex = 0;
					if (j == 0)
						fieldIndex = this.rowFields.get(i);
					else
						fieldIndex = this.colFields.get(i);
					Boolean sortFlag = null;
					if (sortHeaderFlags != null)
						sortFlag = sortHeaderFlags.get(fieldIndex);
					List<String> customSortOrder = null;
					if (customSortHeaders != null)
						customSortOrder = customSortHeaders.get(fieldIndex);
					if (sortFlag == null && customSortOrder == null)
						continue;
					List<String> headers = fixedHeaders.get(fieldIndex);
					if (headers == null)
						continue;
					if (customSortOrder == null)
					{
						if (sortFlag)
							Collections.sort(headers);
						else
							Collections.sort(headers, Collections.reverseOrder());
					}
					else
					{
						// The cleared column lists serve as single-level comparator inputs and are
						// cleared again right after the sort, so each field is sorted on its own.
						colCustomSortOrders.add(customSortOrder);
						colSortFlags.add(sortFlag);
						List<List<String>> headers2 = new ArrayList<List<String>>();
						int headerCount = headers.size();
						for (int k = 0; k < headerCount; k++)
						{
							List<String> header = new ArrayList<String>();
							header.add(headers.get(k));
							headers2.add(header);
						}
						RowComparator2 comparator2 = new RowComparator2(1, colSortFlags, colCustomSortOrders);
						Collections.sort(headers2, comparator2);
						colSortFlags.clear();
						colCustomSortOrders.clear();
						headers.clear();
						for (int k = 0; k < headerCount; k++)
							headers.add(headers2.get(k).get(0).toString());
					}
				}
			}
		}
		scriptManager.checkTimeOut("sortField()end");
	}
	
	/**
	 * Stores location as given (0 down the rows, 1 across the columns); texts replace earlier
	 * labels only when non-empty.
	 */
	public final void setValueHeader(int location, boolean visible, List<String> texts)
	{
		valueHeaderPosition = location;
		if (visible)
			valueHeaderVisible = 1;
		else
			valueHeaderVisible = 0;
		if (texts != null && !texts.isEmpty())
			valueHeaderTexts = new ArrayList<String>(texts);
	}
	
	/**
	 * Only the exact text vert selects 0; any other location selects 1.
	 */
	public final void setValueHeader(String location, boolean visible, List<String> texts)
	{
		if (location.equals("vert"))
			valueHeaderPosition = 0;
		else
			valueHeaderPosition = 1;
		if (visible)
			valueHeaderVisible = 1;
		else
			valueHeaderVisible = 0;
		if (texts != null && !texts.isEmpty())
			valueHeaderTexts = new ArrayList<String>(texts);
	}
	
	/**
	 * Has to follow initContext, since the builders read templates and sizes from it. Empty field
	 * lists get a -1 placeholder level. Rows are then grouped before the fixed row headers go in,
	 * and the same is done for columns, so the data grid built afterwards also covers the inserted
	 * entries.
	 */
	public final void crossAnalysis()
	{
		scriptManager.checkTimeOut("crossAnalysis()start");
		boolean noColField = false;
		// addRowData stored a single empty key for an empty list, and the -1 level gives that key
		// a header level to sit on.
		if (colFields.isEmpty())
		{
			colFields.add(-1);
			noColField = true;
		}
		boolean noRowField = false;
		if (rowFields.isEmpty())
		{
			rowFields.add(-1);
			noRowField = true;
		}
		// Each map takes a source row index to the positions array of the first data row or column
		// of that row's group. Reading [0] at use time gives the index after the fixed header
		// insertions have renumbered the entries.
		Map<Integer, int[]> colMap = new HashMap<Integer, int[]>();
		Map<Integer, int[]> rowMap = new HashMap<Integer, int[]>();
		buildRowGrid(rowMap);
		insertFixedRowHeader2();
		buildColGrid(colMap);
		insertFixedColHeader2();
		calculateValues(rowMap, colMap);
		fillValueHeaders();
		buildCornerGrid();
		if (noColField || noRowField)
		{
			// With no column fields and values across, the column header holds the blank
			// placeholder row and the value header row. The placeholder is split and each of its
			// columns takes the value header text, so the labels also show on the placeholder
			// level.
			if (noColField && valueHeaderPosition == 1 && colHeaderEntries.size() == 2)
			{
				colGrid.splitCell(0, 0);
				List<AICellObj> cells1 = colGrid.cells.get(0);
				List<AICellObj> cells2 = colGrid.cells.get(1);
				int valueFieldCount = colEntries.size();
				for (int i = 0; i < valueFieldCount; i++)
					cells1.get(i).setValue(cells2.get(i).getValue());
			}
			// Mirror case for no row fields with values stacked down rows.
			if (noRowField && valueHeaderPosition == 0 && rowHeaderEntries.size() == 2)
			{
				int valueFieldCount = rowEntries.size();
				rowGrid.splitCell(0, 0);
				for (int i = 0; i < valueFieldCount; i++)
				{
					List<AICellObj> cells = rowGrid.cells.get(i);
					cells.get(0).setValue(cells.get(1).getValue());
				}
			}
			// Afterwards only the first value field entry remains in the list.
			valueFields.subList(1, valueFields.size()).clear();
		}
		// Key and value rows are only needed while building, and they are dropped here, so rows
		// added before this call cannot be analysed a second time.
		colKeyRows.clear();
		rowKeyRows.clear();
		valueRows.clear();
		scriptManager.checkTimeOut("crossAnalysis()end");
	}
	
	/**
	 * Resolves the value header position and visibility against the settings, copies the display
	 * colors, and builds every template and size that the builders and summary methods later look
	 * up by name. Each template group reads the matching child grid of settings; when that grid
	 * has fewer cells than needed, the last template and size are copied for the rest. It has to
	 * follow addPosition and setUseField and precede crossAnalysis.
	 */
	public final void initContext()
	{
		scriptManager.checkTimeOut("initContext()start");
		boolean needToTransposeValueField = false;
		int valueFieldCount = valueFields.size();
		String setting = settings.getAttribute("valueHeaderPosition");
		// An unset position follows the valueHeaderPosition attribute: vert or 0 gives 0, and
		// anything else, including a missing attribute, gives 1.
		if (valueHeaderPosition == -1)
		{
			if (setting != null && (setting.equals("vert") || setting.equals("0")))
				valueHeaderPosition = 0;
			else
				valueHeaderPosition = 1;
		}
		else
		{
			// A caller position that differs from the template's, with more than one value field,
			// means the ValueField cells lie on the other axis, so every field takes the first
			// template size instead of its own.
			int userPosition = 1;
			if (setting != null && (setting.equals("vert") || setting.equals("0")))
				userPosition = 0;
			if (valueHeaderPosition != userPosition && valueFieldCount > 1)
				needToTransposeValueField = true;
		}
		if (valueHeaderVisible == -1)
		{
			// The visibleValueHeader attribute is read only when the caller left visibility unset;
			// only the text y shows the header.
			if (settings.getAttribute("visibleValueHeader").equals("y"))
				valueHeaderVisible = 1;
			else
				valueHeaderVisible = 0;
		}
		if ((setting = settings.getAttribute("rowHeaderVisible")) != null && setting.equals("false"))
			rowHeaderVisible = false;
		if ((setting = settings.getAttribute("columnHeaderVisible")) != null && setting.equals("false"))
			columnHeaderVisible = false;
		if ((setting = settings.getAttribute("selectionBorderColor")) != null)
			selectionBorderColor = setting;
		if ((setting = settings.getAttribute("selectionBackColor")) != null)
			selectionBackColor = setting;
		if ((setting = settings.getAttribute("gridLineColor")) != null)
			gridLineColor = setting;
		if ((setting = settings.getAttribute("frozenLineColor")) != null)
			frozenLineColor = setting;
		// colIndices receives row heights and rowIndices column widths, both keyed by template
		// name.
		templates = new HashMap<String, TemplateObject>();
		colIndices = new HashMap<String, Integer>();
		rowIndices = new HashMap<String, Integer>();
		// Each axis has at least one header level, matching the -1 placeholder that crossAnalysis
		// adds.
		int colFieldCount = colFields.size();
		if (colFieldCount == 0)
			colFieldCount = 1;
		int rowFieldCount = rowFields.size();
		if (rowFieldCount == 0)
			rowFieldCount = 1;
		int index = 0;
		// With values across (1), the empty key in colIndices gives the height of ordinary data
		// rows and each ValueField_n key in rowIndices gives that field's column width; with
		// values down (0) the two maps swap roles.
		TemplateGrid valueFieldSR = settings.getChild("ValueField");
		for (int i = 0; i < valueFieldSR.rows.size(); i++)
		{
			List<TemplateObject> cells = valueFieldSR.rows.get(i);
			for (int j = 0; j < cells.size(); j++)
			{
				templates.put("ValueField_" + index, new TemplateObject(cells.get(j)));
				if (valueHeaderPosition == 1)
				{
					if (i == 0 && j == 0)
						colIndices.put("", valueFieldSR.heights.get(0));
					if (needToTransposeValueField)
						rowIndices.put("ValueField_" + index, valueFieldSR.widths.get(0));
					else
						rowIndices.put("ValueField_" + index, valueFieldSR.widths.get(index));
				}
				else
				{
					if (i == 0 && j == 0)
						rowIndices.put("", valueFieldSR.widths.get(0));
					if (needToTransposeValueField)
						colIndices.put("ValueField_" + index, valueFieldSR.heights.get(0));
					else
						colIndices.put("ValueField_" + index, valueFieldSR.heights.get(index));
				}
				index++;
			}
		}
		// With fewer template cells than value fields, the rest copy the last template and its
		// size. For example, 2 cells and 4 fields make ValueField_2 and ValueField_3 copies of
		// ValueField_1.
		if (index < valueFieldCount)
		{
			int size = valueFieldCount - index;
			TemplateObject source = templates.get("ValueField_" + (index - 1));
			int extra = 0;
			if (valueHeaderPosition == 1)
				extra = rowIndices.get("ValueField_" + (index - 1));
			else
				extra = colIndices.get("ValueField_" + (index - 1));
			for (int i = 0; i < size; i++)
			{
				templates.put("ValueField_" + index, new TemplateObject(source));
				if (valueHeaderPosition == 1)
					rowIndices.put("ValueField_" + index, extra);
				else
					colIndices.put("ValueField_" + index, extra);
				index++;
			}
		}
		index = 0;
		// Without a ColHeader grid, the RowHeader grid is used for column headers too.
		TemplateGrid colHeaderSR = settings.getChild("ColHeader");
		if (colHeaderSR == null)
			colHeaderSR = settings.getChild("RowHeader");
		for (int i = 0; i < colHeaderSR.rows.size(); i++)
		{
			List<TemplateObject> cells = colHeaderSR.rows.get(i);
			for (int j = 0; j < cells.size(); j++)
			{
				templates.put("ColHeader_" + index, new TemplateObject(cells.get(j)));
				// Heights follow template cell order; past the last height, the last one is
				// reused.
				if (index < colHeaderSR.heights.size())
					colIndices.put("ColHeader_" + index, colHeaderSR.heights.get(index));
				else
					colIndices.put("ColHeader_" + index, colHeaderSR.heights.get(colHeaderSR.heights.size() - 1));
				index++;
			}
		}
		// Column levels beyond the template cells copy the last ColHeader template and height.
		if (index < colFieldCount)
		{
			int size = colFieldCount - index;
			TemplateObject source = templates.get("ColHeader_" + (index - 1));
			int extra = colIndices.get("ColHeader_" + (index - 1));
			for (int i = 0; i < size; i++)
			{
				templates.put("ColHeader_" + index, new TemplateObject(source));
				colIndices.put("ColHeader_" + index, extra);
				index++;
			}
		}
		index = 0;
		// Row header widths use the same fallback to the other header grid and the same padding by
		// the last template.
		TemplateGrid rowHeaderSR = settings.getChild("RowHeader");
		if (rowHeaderSR == null)
			rowHeaderSR = settings.getChild("ColHeader");
		for (int i = 0; i < rowHeaderSR.rows.size(); i++)
		{
			List<TemplateObject> cells = rowHeaderSR.rows.get(i);
			for (int j = 0; j < cells.size(); j++)
			{
				templates.put("RowHeader_" + index, new TemplateObject(cells.get(j)));
				if (index < rowHeaderSR.widths.size())
					rowIndices.put("RowHeader_" + index, rowHeaderSR.widths.get(index));
				else
					rowIndices.put("RowHeader_" + index, rowHeaderSR.widths.get(rowHeaderSR.widths.size() - 1));
				index++;
			}
		}
		if (index < rowFieldCount)
		{
			int size = rowFieldCount - index;
			TemplateObject source = templates.get("RowHeader_" + (index - 1));
			int extra = rowIndices.get("RowHeader_" + (index - 1));
			for (int i = 0; i < size; i++)
			{
				templates.put("RowHeader_" + index, new TemplateObject(source));
				rowIndices.put("RowHeader_" + index, extra);
				index++;
			}
		}
		// ValueHeader_n templates take the caller's texts when there are any, so texts then need
		// an entry for every template cell and every value field; padded templates otherwise get
		// value_n as text.
		TemplateGrid valueHeaderSR = settings.getChild("ValueHeader");
		if (valueHeaderSR != null)
		{
			index = 0;
			for (int i = 0; i < valueHeaderSR.rows.size(); i++)
			{
				List<TemplateObject> cells = valueHeaderSR.rows.get(i);
				for (int j = 0; j < cells.size(); j++)
				{
					TemplateObject template = new TemplateObject(cells.get(j));
					if (valueHeaderTexts != null)
						template.setValue(valueHeaderTexts.get(index));
					templates.put("ValueHeader_" + index, template);
					if (i == 0 && j == 0)
					{
						if (valueHeaderPosition == 1)
							colIndices.put("ValueHeader", valueHeaderSR.heights.get(0));
						else
							rowIndices.put("ValueHeader", valueHeaderSR.widths.get(0));
					}
					index++;
				}
			}
			if (index < valueFieldCount)
			{
				int size = valueFieldCount - index;
				TemplateObject source = templates.get("ValueHeader_" + (index - 1));
				for (int i = 0; i < size; i++)
				{
					TemplateObject template = new TemplateObject(source);
					if (valueHeaderTexts != null)
						template.setValue(valueHeaderTexts.get(index));
					else
						template.setValue("value_" + index);
					templates.put("ValueHeader_" + index, template);
					index++;
				}
			}
		}
		else
		{
			// Without a ValueHeader grid, each value header copies the last column header template
			// and height (values across) or the last row header template and width (values down),
			// labelled from texts or value_n.
			TemplateObject source = null;
			if (valueHeaderPosition == 1)
			{
				if (colFieldCount > 0)
				{
					source = templates.get("ColHeader_" + (colFieldCount - 1));
					colIndices.put("ValueHeader", colIndices.get("ColHeader_" + (colFieldCount - 1)));
				}
				else
				{
					source = templates.get("ColHeader_0");
					colIndices.put("ValueHeader", colIndices.get("ColHeader_0"));
				}
			}
			else
			{
				if (rowFieldCount > 0)
				{
					source = templates.get("RowHeader_" + (rowFieldCount - 1));
					rowIndices.put("ValueHeader", rowIndices.get("RowHeader_" + (rowFieldCount - 1)));
				}
				else
				{
					source = templates.get("RowHeader_0");
					rowIndices.put("ValueHeader", rowIndices.get("RowHeader_0"));
				}
			}
			for (int i = 0; i < valueFieldCount; i++)
			{
				TemplateObject template = new TemplateObject(source);
				if (valueHeaderTexts != null)
					template.setValue(valueHeaderTexts.get(i));
				else
					template.setValue("value_" + i);
				templates.put("ValueHeader_" + i, template);
			}
		}
		// Builds the row summary templates: one SummaryRowHeader_i per row level and one
		// SummaryRowValue template per level and value field. The extra pass at i == rowFieldCount
		// serves summaries grouped at the value header column, exists only when values run down
		// rows, and uses plain ValueField copies.
		for (int i = 0; i < rowFieldCount + 1; i++)
		{
			if (i == rowFieldCount && valueHeaderPosition == 1)
				break;
			if (i < rowFieldCount)
			{
				// SummaryRowHeader_i takes only the first cell of its grid, or else a copy of
				// RowHeader_i.
				TemplateGrid summaryRowHeaderSR = settings.getChild("SummaryRowHeader_" + i);
				if (summaryRowHeaderSR != null)
					templates.put("SummaryRowHeader_" + i, new TemplateObject(summaryRowHeaderSR.rows.get(0).get(0)));
				else
					templates.put("SummaryRowHeader_" + i, new TemplateObject(templates.get("RowHeader_" + i)));
			}
			TemplateGrid summaryRowValueSR = null;
			if (i < rowFieldCount)
				summaryRowValueSR = settings.getChild("SummaryRowValue_" + i);
			if (summaryRowValueSR != null)
			{
				index = 0;
				for (int j = 0; j < summaryRowValueSR.rows.size(); j++)
				{
					List<TemplateObject> cells = summaryRowValueSR.rows.get(j);
					for (int k = 0; k < cells.size(); k++)
					{
						// Combined names put the axis that carries the value fields first. With
						// values across, the key is ValueField_n && SummaryRowValue_i and the row
						// height is stored once under SummaryRowValue_i; with values down, it is
						// SummaryRowValue_i && ValueField_n, with a height per value field.
						if (valueHeaderPosition == 1)
						{
							templates.put("ValueField_" + index + " && SummaryRowValue_" + i, new TemplateObject(cells.get(k)));
							if (j == 0 && k == 0)
								colIndices.put("SummaryRowValue_" + i, summaryRowValueSR.heights.get(0));
						}
						else
						{
							templates.put("SummaryRowValue_" + i + " && ValueField_" + index, new TemplateObject(cells.get(k)));
							if (index < summaryRowValueSR.heights.size())
								colIndices.put("SummaryRowValue_" + i + " && ValueField_" + index, summaryRowValueSR.heights.get(index));
							else
								colIndices.put("SummaryRowValue_" + i + " && ValueField_" + index, summaryRowValueSR.heights.get(summaryRowValueSR.heights.size() - 1));
						}
						index++;
					}
				}
				// As with the other groups, missing value field cells copy the last template of
				// this summary grid; only the values-down case also copies its height.
				if (index < valueFieldCount)
				{
					int size = valueFieldCount - index;
					TemplateObject source = null;
					int extra = 0;
					if (valueHeaderPosition == 1)
						source = templates.get("ValueField_" + (index - 1) + " && SummaryRowValue_" + i);
					else
					{
						source = templates.get("SummaryRowValue_" + i + " && ValueField_" + (index - 1));
						extra = colIndices.get("SummaryRowValue_" + i + " && ValueField_" + (index - 1));
					}
					for (int j = 0; j < size; j++)
					{
						if (valueHeaderPosition == 1)
							templates.put("ValueField_" + index + " && SummaryRowValue_" + i, new TemplateObject(source));
						else
						{
							templates.put("SummaryRowValue_" + i + " && ValueField_" + index, new TemplateObject(source));
							colIndices.put("SummaryRowValue_" + i + " && ValueField_" + index, extra);
						}
						index++;
					}
				}
			}
			else
			{
				// Without a SummaryRowValue grid, each value field's own template and height are
				// reused.
				for (int j = 0; j < valueFieldCount; j++)
				{
					if (valueHeaderPosition == 1)
					{
						templates.put("ValueField_" + j + " && SummaryRowValue_" + i, new TemplateObject(templates.get("ValueField_" + j)));
						if (j == 0)
							colIndices.put("SummaryRowValue_" + i, colIndices.get(""));
					}
					else
					{
						templates.put("SummaryRowValue_" + i + " && ValueField_" + j, new TemplateObject(templates.get("ValueField_" + j)));
						colIndices.put("SummaryRowValue_" + i + " && ValueField_" + j, colIndices.get("ValueField_" + j));
					}
				}
			}
		}
		// Same scheme for column summaries: widths go into rowIndices, and the extra pass exists
		// only when values run across.
		for (int i = 0; i < colFieldCount + 1; i++)
		{
			if (i == colFieldCount && valueHeaderPosition == 0)
				break;
			if (i < colFieldCount)
			{
				TemplateGrid summaryColHeaderSR = settings.getChild("SummaryColHeader_" + i);
				if (summaryColHeaderSR != null)
					templates.put("SummaryColHeader_" + i, new TemplateObject(summaryColHeaderSR.rows.get(0).get(0)));
				else
					templates.put("SummaryColHeader_" + i, new TemplateObject(templates.get("ColHeader_" + i)));
			}
			TemplateGrid summaryColValueSR = null;
			if (i < colFieldCount)
				summaryColValueSR = settings.getChild("SummaryColValue_" + i);
			if (summaryColValueSR != null)
			{
				index = 0;
				for (int j = 0; j < summaryColValueSR.rows.size(); j++)
				{
					List<TemplateObject> cells = summaryColValueSR.rows.get(j);
					for (int k = 0; k < cells.size(); k++)
					{
						if (valueHeaderPosition == 1)
						{
							templates.put("SummaryColValue_" + i + " && ValueField_" + index, new TemplateObject(cells.get(k)));
							if (index < summaryColValueSR.widths.size())
								rowIndices.put("SummaryColValue_" + i + " && ValueField_" + index, summaryColValueSR.widths.get(index));
							else
								rowIndices.put("SummaryColValue_" + i + " && ValueField_" + index, summaryColValueSR.widths.get(summaryColValueSR.widths.size() - 1));
						}
						else
						{
							templates.put("ValueField_" + index + " && SummaryColValue_" + i, new TemplateObject(cells.get(k)));
							if (j == 0 && k == 0)
								rowIndices.put("SummaryColValue_" + i, summaryColValueSR.widths.get(0));
						}
						index++;
					}
				}
				if (index < valueFieldCount)
				{
					int size = valueFieldCount - index;
					TemplateObject source = null;
					int extra = 0;
					if (valueHeaderPosition == 1)
					{
						source = templates.get("SummaryColValue_" + i + " && ValueField_" + (index - 1));
						extra = rowIndices.get("SummaryColValue_" + i + " && ValueField_" + (index - 1));
					}
					else
						source = templates.get("ValueField_" + (index - 1) + " && SummaryColValue_" + i);
					for (int j = 0; j < size; j++)
					{
						if (valueHeaderPosition == 1)
						{
							templates.put("SummaryColValue_" + i + " && ValueField_" + index, new TemplateObject(source));
							rowIndices.put("SummaryColValue_" + i + " && ValueField_" + index, extra);
						}
						else
							templates.put("ValueField_" + index + " && SummaryColValue_" + i, new TemplateObject(source));
						index++;
					}
				}
			}
			else
			{
				for (int j = 0; j < valueFieldCount; j++)
				{
					if (valueHeaderPosition == 1)
					{
						templates.put("SummaryColValue_" + i + " && ValueField_" + j, new TemplateObject(templates.get("ValueField_" + j)));
						rowIndices.put("SummaryColValue_" + i + " && ValueField_" + j, rowIndices.get("ValueField_" + j));
					}
					else
					{
						templates.put("ValueField_" + j + " && SummaryColValue_" + i, new TemplateObject(templates.get("ValueField_" + j)));
						if (j == 0)
							rowIndices.put("SummaryColValue_" + i, rowIndices.get(""));
					}
				}
			}
		}
		// Templates for cells where a row summary crosses a column summary, named
		// SummaryRowValue_i && ValueField_n && SummaryColValue_j (values down) or
		// SummaryColValue_j && ValueField_n && SummaryRowValue_i (values across). A crossing with
		// an extra value header pass copies the plain ValueField templates.
		for (int i = 0; i < rowFieldCount + 1; i++)
		{
			if (i == rowFieldCount && valueHeaderPosition == 1)
				break;
			for (int j = 0; j < colFieldCount + 1; j++)
			{
				if (j == colFieldCount && valueHeaderPosition == 0)
					break;
				TemplateGrid summarySR = null;
				if (i != rowFieldCount && j != colFieldCount)
					summarySR = settings.getChild("SummaryColValue_" + j + " && SummaryRowValue_" + i);
				if (summarySR != null)
				{
					index = 0;
					for (int k = 0; k < summarySR.rows.size(); k++)
					{
						List<TemplateObject> cells = summarySR.rows.get(k);
						for (int m = 0; m < cells.size(); m++)
						{
							if (valueHeaderPosition == 1)
								templates.put("SummaryColValue_" + j + " && ValueField_" + index + " && SummaryRowValue_" + i, new TemplateObject(cells.get(m)));
							else
								templates.put("SummaryRowValue_" + i + " && ValueField_" + index + " && SummaryColValue_" + j, new TemplateObject(cells.get(m)));
							index++;
						}
					}
					if (index < valueFieldCount)
					{
						int size = valueFieldCount - index;
						TemplateObject source = null;
						if (valueHeaderPosition == 1)
							source = templates.get("SummaryColValue_" + j + " && ValueField_" + (index - 1) + " && SummaryRowValue_" + i);
						else
							source = templates.get("SummaryRowValue_" + i + " && ValueField_" + (index - 1) + " && SummaryColValue_" + j);
						for (int k = 0; k < size; k++)
						{
							if (valueHeaderPosition == 1)
								templates.put("SummaryColValue_" + j + " && ValueField_" + index + " && SummaryRowValue_" + i, new TemplateObject(source));
							else
								templates.put("SummaryRowValue_" + i + " && ValueField_" + index + " && SummaryColValue_" + j, new TemplateObject(source));
							index++;
						}
					}
				}
				else
				{
					for (int k = 0; k < valueFieldCount; k++)
					{
						if (valueHeaderPosition == 1)
							templates.put("SummaryColValue_" + j + " && ValueField_" + k + " && SummaryRowValue_" + i, new TemplateObject(templates.get("ValueField_" + k)));
						else
							templates.put("SummaryRowValue_" + i + " && ValueField_" + k + " && SummaryColValue_" + j, new TemplateObject(templates.get("ValueField_" + k)));
					}
				}
			}
		}
		// SummaryValueHeader_i && ValueField_n labels the value header cell next to a level-i
		// summary. The levels run along the axis that carries the value header, one more than its
		// field count, and default to the ValueHeader templates.
		int summaryLimit = 0;
		if (valueHeaderPosition == 1)
			summaryLimit = colFieldCount + 1;
		else
			summaryLimit = rowFieldCount + 1;
		for (int i = 0; i < summaryLimit; i++)
		{
			TemplateGrid summaryValueHeaderSR = settings.getChild("SummaryValueHeader_" + i);
			if (summaryValueHeaderSR != null)
			{
				index = 0;
				for (int j = 0; j < summaryValueHeaderSR.rows.size(); j++)
				{
					List<TemplateObject> cells = summaryValueHeaderSR.rows.get(j);
					for (int k = 0; k < cells.size(); k++)
					{
						templates.put("SummaryValueHeader_" + i + " && ValueField_" + index, new TemplateObject(cells.get(k)));
						index++;
					}
				}
				if (index < valueFieldCount)
				{
					int size = valueFieldCount - index;
					TemplateObject source = templates.get("SummaryValueHeader_" + i + " && ValueField_" + (index - 1));
					for (int j = 0; j < size; j++)
					{
						templates.put("SummaryValueHeader_" + i + " && ValueField_" + index, new TemplateObject(source));
						index++;
					}
				}
			}
			else
			{
				for (int j = 0; j < valueFieldCount; j++)
					templates.put("SummaryValueHeader_" + i + " && ValueField_" + j, new TemplateObject(templates.get("ValueHeader_" + j)));
			}
		}
		// Template for the single corner cell, taken from ColRowHeader or else from RowHeader_0.
		TemplateGrid colRowHeaderSR = settings.getChild("ColRowHeader");
		if (colRowHeaderSR != null)
			templates.put("ColRowHeader", new TemplateObject(colRowHeaderSR.rows.get(0).get(0)));
		else
			templates.put("ColRowHeader", new TemplateObject(templates.get("RowHeader_0")));
		scriptManager.checkTimeOut("initContext()end");
	}
	
	// Builds the row header grid from the collected row keys; rowMap receives each source row's data row position
	private void buildRowGrid(Map<Integer, int[]> rowMap)
	{
		if (rowFields == null)
			return;
		// Each distinct row key gets one data row, or one per value field when values run down
		// rows.
		int dataColCount = 1;
		if (valueHeaderPosition == 0)
			dataColCount = valueFields.size();
		int rowHeaderCount = rowFields.size();
		// One header column per row level, with its width from RowHeader_i.
		for (int i = 0; i < rowHeaderCount; i++)
		{
			SearchState rowHeaderEntryItem = new SearchState();
			rowHeaderEntryItem.count = rowIndices.get("RowHeader_" + i);
			rowHeaderEntryItem.positions[0] = i;
			rowHeaderEntries.add(rowHeaderEntryItem);
		}
		// With values down, an extra ValueHeader column follows the levels; fillValueHeaders fills
		// it later.
		if (valueHeaderPosition == 0)
		{
			SearchState rowHeaderEntryItem = new SearchState();
			rowHeaderEntryItem.positions[0] = rowHeaderCount;
			rowHeaderEntryItem.count = rowIndices.get("ValueHeader");
			rowHeaderEntryItem.searchText = "ValueHeader";
			rowHeaderEntries.add(rowHeaderEntryItem);
		}
		rowGrid = new CellGrid(false, false);
		rowGrid.rows = rowEntries;
		rowGrid.cols = rowHeaderEntries;
		Map<String, IntPair> keyMap = new HashMap<String, IntPair>();
		List<IntPair> path = new ArrayList<IntPair>();
		List<String> keys = new ArrayList<String>();
		List<List<AICellObj>> splitRows = new ArrayList<List<AICellObj>>();
		// Rows are handled in rowKeyRows order, so after sortField the groups appear in sorted
		// order.
		for (int i = 0; i < rowCount; i++)
		{
			List<Object> keyRow = rowKeyRows.get(i);
			if (keyRow.isEmpty())
				continue;
			// keys receives the cumulative prefixes: for fields A and x it holds A, then A joined
			// to x by separator, so a value matches at a level only under the same parents.
			StringBuilder keyString = new StringBuilder();
			for (int j = 0; j < rowHeaderCount; j++)
			{
				Object key = keyRow.get(j);
				if (key == null)
					key = "";
				if (j == 0)
					keyString.append(key);
				else
					keyString.append(separator + key.toString());
				keys.add(keyString.toString());
			}
			// Walks the prefixes through keyMap. Each known prefix moves cursor to its node's row
			// and offset to the end of that node's span; the first unknown prefix sets cursor to
			// offset, so a new branch is appended at the end of its parent group, or of the grid
			// at level 0. If every prefix is known, the source row joins the existing leaf at
			// cursor.
			boolean isNew = false;
			int cursor = 0;
			int offset = rowEntries.size();
			for (String key : keys)
			{
				IntPair value = keyMap.get(key);
				if (value == null)
				{
					isNew = true;
					cursor = offset;
					break;
				}
				cursor = value.first[0];
				offset = value.first[0] + rowGrid.getCell(value.first[0], value.second[0], true).rowSpan;
				path.add(value);
			}
			// Example with one data row per key and sorted keys (A,x), (A,y), (B,x): the first
			// creates row 0; the second finds A at row 0, inserts at row 1, and A's span grows to
			// 2; the third finds no B and appends at row 2.
			if (isNew)
			{
				// Entries are inserted in reverse so that ValueField_0 ends up first; a blank
				// searchText looks up the plain data row height.
				for (int j = dataColCount - 1; j >= 0; j--)
				{
					SearchState rowEntryItem = new SearchState();
					if (valueHeaderPosition == 0)
						rowEntryItem.searchText = "ValueField_" + j;
					rowEntryItem.count = colIndices.get(rowEntryItem.searchText);
					rowEntries.add(cursor, rowEntryItem);
				}
				int rowEntryCount = rowEntries.size();
				// Entries from the insertion point on are renumbered so that positions[0] equals
				// the list index again.
				for (int j = cursor; j < rowEntryCount; j++)
					rowEntries.get(j).positions[0] = j;
				for (int j = 0; j < dataColCount; j++)
					splitRows.add(new ArrayList<AICellObj>());
				int pathCount = path.size();
				for (int j = 0; j < rowHeaderCount; j++)
				{
					// Known ancestors cover the new rows: their span grows and spanIndex points
					// each covered position back to them.
					if (j < pathCount)
					{
						IntPair node = path.get(j);
						rowGrid.getCell(node.first[0], node.second[0], true).rowSpan += dataColCount;
						for (int k = 0; k < dataColCount; k++)
						{
							splitRows.get(k).add(null);
							IntPair offsetKey = new IntPair(rowEntries.get(cursor + k).positions, rowHeaderEntries.get(j).positions);
							rowGrid.spanIndex.put(offsetKey, node);
						}
					}
					else
					{
						// New levels get a cell spanning the value rows, and the cell is
						// registered in keyMap for later rows with the same prefix.
						Object value = keyRow.get(j);
						if (value == null)
							value = "";
						IntPair node = new IntPair(rowEntries.get(cursor).positions, rowHeaderEntries.get(j).positions);
						keyMap.put(keys.get(j), node);
						AICellObj cell = new AICellObj(templates.get("RowHeader_" + j));
						cell.setValue(value.toString());
						cell.rowSpan = dataColCount;
						splitRows.get(0).add(cell);
						for (int k = 1; k < dataColCount; k++)
						{
							splitRows.get(k).add(null);
							IntPair offsetKey = new IntPair(rowEntries.get(cursor + k).positions, rowHeaderEntries.get(j).positions);
							rowGrid.spanIndex.put(offsetKey, node);
						}
					}
				}
				// Inserted as whole rows at cursor, matching the entries just added.
				rowGrid.cells.addAll(cursor, splitRows);
				splitRows.clear();
			}
			// Maps the source row to the first row of its leaf group; the array is read later,
			// after further insertions may have moved it.
			rowMap.put((Integer)keyRow.get(keyRow.size() - 1), rowEntries.get(cursor).positions);
			path.clear();
			keys.clear();
		}
	}
	
	// Builds the column header grid from the collected column keys; colMap receives each source row's data column position
	private void buildColGrid(Map<Integer, int[]> colMap)
	{
		if (colFields == null)
			return;
		// Each distinct column key gets one data column, or one per value field when values run
		// across.
		int dataRowCount = 1;
		if (valueHeaderPosition == 1)
			dataRowCount = valueFields.size();
		int colHeaderCount = colFields.size();
		for (int i = 0; i < colHeaderCount; i++)
		{
			SearchState colHeaderEntryItem = new SearchState();
			colHeaderEntryItem.count = colIndices.get("ColHeader_" + i);
			colHeaderEntryItem.positions[0] = i;
			colHeaderEntries.add(colHeaderEntryItem);
		}
		if (valueHeaderPosition == 1)
		{
			SearchState colHeaderEntryItem = new SearchState();
			colHeaderEntryItem.positions[0] = colHeaderCount;
			colHeaderEntryItem.count = colIndices.get("ValueHeader");
			colHeaderEntryItem.searchText = "ValueHeader";
			colHeaderEntries.add(colHeaderEntryItem);
		}
		colGrid = new CellGrid(false, false);
		colGrid.rows = colHeaderEntries;
		colGrid.cols = colEntries;
		// One cell list per column level; fillValueHeaders appends the value header row later.
		for (int i = 0; i < colHeaderCount; i++)
		{
			List<AICellObj> colGridCells = new ArrayList<AICellObj>();
			colGrid.cells.add(colGridCells);
		}
		Map<String, IntPair> keyMap = new HashMap<String, IntPair>();
		List<IntPair> path = new ArrayList<IntPair>();
		List<String> keys = new ArrayList<String>();
		List<AICellObj> splitCols = new ArrayList<AICellObj>();
		for (int i = 0; i < rowCount; i++)
		{
			List<Object> keyRow = colKeyRows.get(i);
			if (keyRow.isEmpty())
				continue;
			StringBuilder keyString = new StringBuilder();
			for (int j = 0; j < colHeaderCount; j++)
			{
				Object key = keyRow.get(j);
				if (key == null)
					key = "";
				if (j == 0)
					keyString.append(key);
				else
					keyString.append(separator + key.toString());
				keys.add(keyString.toString());
			}
			// Same prefix walk as in buildRowGrid, along columns: second[0] is the node's column
			// and colSpan its extent.
			boolean isNew = false;
			int cursor = 0;
			int offset = colEntries.size();
			for (String key : keys)
			{
				IntPair value = keyMap.get(key);
				if (value == null)
				{
					isNew = true;
					cursor = offset;
					break;
				}
				cursor = value.second[0];
				offset = value.second[0] + colGrid.getCell(value.first[0], value.second[0], true).colSpan;
				path.add(value);
			}
			if (isNew)
			{
				for (int j = dataRowCount - 1; j >= 0; j--)
				{
					SearchState colEntryItem = new SearchState();
					if (valueHeaderPosition == 1)
						colEntryItem.searchText = "ValueField_" + j;
					colEntryItem.count = rowIndices.get(colEntryItem.searchText);
					colEntries.add(cursor, colEntryItem);
				}
				// Entries from the insertion point on are renumbered so that positions[0] equals
				// the list index.
				int colEntryCount = colEntries.size();
				for (int j = cursor; j < colEntryCount; j++)
					colEntries.get(j).positions[0] = j;
				int pathCount = path.size();
				// Starts null and changes only once a new level creates a cell, so the known
				// ancestor levels, which come first, receive null placeholders.
				AICellObj spanIndexValue = null;
				for (int j = 0; j < colHeaderCount; j++)
				{
					if (j < pathCount)
					{
						IntPair node = path.get(j);
						colGrid.getCell(node.first[0], node.second[0], true).colSpan += dataRowCount;
						for (int k = 0; k < dataRowCount; k++)
						{
							splitCols.add(spanIndexValue);
							IntPair offsetKey = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(cursor + k).positions);
							colGrid.spanIndex.put(offsetKey, node);
						}
					}
					else
					{
						Object value = keyRow.get(j);
						if (value == null)
							value = "";
						IntPair node = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(cursor).positions);
						keyMap.put(keys.get(j), node);
						spanIndexValue = new AICellObj(templates.get("ColHeader_" + j));
						spanIndexValue.setValue(value.toString());
						spanIndexValue.colSpan = dataRowCount;
						splitCols.add(spanIndexValue);
						for (int k = 1; k < dataRowCount; k++)
						{
							splitCols.add(null);
							IntPair offsetKey = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(cursor + k).positions);
							colGrid.spanIndex.put(offsetKey, node);
						}
					}
					// colGrid keeps one list per header level, so each level's slice is inserted
					// at cursor on its own.
					colGrid.cells.get(j).addAll(cursor, splitCols);
					splitCols.clear();
				}
			}
			// Maps the source row to the first column of its leaf group, read later after any
			// fixed header insertions.
			colMap.put((Integer)keyRow.get(keyRow.size() - 1), colEntries.get(cursor).positions);
			path.clear();
			keys.clear();
		}
	}
	
	/**
	 * Builds the data grid with one cell per data row and column, each from the ValueField
	 * template of the field it holds. It then passes every source row's values to calculate on the
	 * cells of that row's row and column groups.
	 */
	private void calculateValues(Map<Integer, int[]> rowMap, Map<Integer, int[]> colMap)
	{
		int dataColCount = colEntries.size();
		int dataRowCount = rowEntries.size();
		int x = 0, y = 0;
		int valueFieldCount = valueFields.size();
		List<TemplateObject> templateList = new ArrayList<TemplateObject>();
		for (int i = 0; i < valueFieldCount; i++)
			templateList.add(templates.get("ValueField_" + i));
		dataGrid = new CellGrid(false, false);
		dataGrid.rows = rowEntries;
		dataGrid.cols = colEntries;
		int valueFieldIndex = 0;
		for (int i = 0; i < dataRowCount; i++)
		{
			List<AICellObj> dataRow = new ArrayList<AICellObj>();
			for (int j = 0; j < dataColCount; j++)
			{
				// The template index cycles per column when values run across and per row when
				// they run down; with 3 fields across, columns 0, 1, 2, 3 use ValueField_0, 1, 2,
				// 0.
				AICellObj cell = new AICellObj(templateList.get(valueFieldIndex));
				dataRow.add(cell);
				if (valueHeaderPosition == 1)
					if (++valueFieldIndex == valueFieldCount)
						valueFieldIndex = 0;
			}
			dataGrid.cells.add(dataRow);
			if (valueHeaderPosition == 0)
				if (++valueFieldIndex == valueFieldCount)
					valueFieldIndex = 0;
		}
		for (int i = 0; i < rowCount; i++)
		{
			List<Object> row = valueRows.get(i);
			if (row.isEmpty())
				continue;
			// An empty map leaves the coordinate at 0, which happens when an axis was not built.
			if (!colMap.isEmpty())
				x = colMap.get(i)[0];
			if (!rowMap.isEmpty())
				y = rowMap.get(i)[0];
			for (int j = 0; j < valueFieldCount; j++)
			{
				AICellObj cell = null;
				// Value j lands j columns right of the group start when values run across, or j
				// rows down otherwise. Source rows with the same keys reach the same cells, and
				// calculate combines their values there.
				if (valueHeaderPosition == 1)
					cell = dataGrid.cells.get(y).get(x + j);
				else
					cell = dataGrid.cells.get(y + j).get(x);
				cell.calculate(row.get(j));
			}
		}
	}
	
	/**
	 * Adds the value header labels. With values across, it appends a colGrid row with
	 * ValueHeader_0 to n-1 repeated over the columns; with values down, it adds one more cell to
	 * each rowGrid row. Both walk the entries in blocks of the value field count.
	 */
	private void fillValueHeaders()
	{
		int valueFieldCount = valueFields.size();
		if (valueHeaderPosition == 1)
		{
			List<AICellObj> values = new ArrayList<AICellObj>();
			int dataColCount = colEntries.size();
			for (int i = 0; i < dataColCount; i += valueFieldCount)
				for (int j = 0; j < valueFieldCount; j++)
					values.add(new AICellObj(templates.get("ValueHeader_" + j)));
			colGrid.cells.add(values);
		}
		else
		{
			int dataRowCount = rowEntries.size();
			for (int i = 0; i < dataRowCount; i += valueFieldCount)
				for (int j = 0; j < valueFieldCount; j++)
					rowGrid.cells.get(i + j).add(new AICellObj(templates.get("ValueHeader_" + j)));
		}
	}
	
	/**
	 * Fills the corner with a single ColRowHeader cell spanning every header row and column; the
	 * other positions hold null and point back to that cell through spanIndex.
	 */
	private void buildCornerGrid()
	{
		int xCount = rowHeaderEntries.size();
		int yCount = colHeaderEntries.size();
		cornerGrid = new CellGrid(false, false);
		cornerGrid.rows = colHeaderEntries;
		cornerGrid.cols = rowHeaderEntries;
		IntPair node = null;
		for (int i = 0; i < yCount; i++)
		{
			List<AICellObj> cornerGridCells = new ArrayList<AICellObj>();
			cornerGrid.cells.add(cornerGridCells);
			for (int j = 0; j < xCount; j++)
			{
				if (i == 0 && j == 0)
				{
					AICellObj clone = new AICellObj(templates.get("ColRowHeader"));
					clone.colSpan = xCount;
					clone.rowSpan = yCount;
					cornerGridCells.add(clone);
					node = new IntPair(colHeaderEntries.get(i).positions, rowHeaderEntries.get(j).positions);
				}
				else
				{
					cornerGridCells.add(null);
					IntPair sourcePosition = new IntPair(colHeaderEntries.get(i).positions, rowHeaderEntries.get(j).positions);
					cornerGrid.spanIndex.put(sourcePosition, node);
				}
			}
		}
	}
	
	// Adds the fixed column headers that did not occur in the data
	private void insertFixedColHeader2()
	{
		scriptManager.checkTimeOut("insertFixedColHeader()start");
		if (fixedHeaders == null)
			return;
		if (colFields != null)
		{
			// Each inserted combination needs one column, or one per value field when values run
			// across.
			int dataRowCount = 1;
			if (valueHeaderPosition == 1)
				dataRowCount = valueFields.size();
			List<IntPair> keyNodes = new ArrayList<IntPair>();
			List<AICellObj> dataGridRows = new ArrayList<AICellObj>();
			int colFieldCount = colFields.size();
			// Levels are handled top-down, and a level without fixed headers is skipped.
			for (int i = 0; i < colFieldCount; i++)
			{
				List<String> curHeaders = fixedHeaders.get(colFields.get(i));
				if (curHeaders == null)
					continue;
				int level = i;
				int peer;
				int insertedCount;
				// Walks the parent groups of this level. peer is the end of the group starting at
				// j, or the whole width at level 0, and keyNodes holds the owning ancestor cell of
				// column j at each higher level. The next group starts at the old end plus the
				// columns inserted into this one.
				for (int j = 0; j < colEntries.size(); j = peer + insertedCount)
				{
					peer = colEntries.size();
					if (level != 0)
					{
						keyNodes.clear();
						for (int k = 0; k < level; k++)
						{
							IntPair offsetKey = new IntPair(colHeaderEntries.get(k).positions, colEntries.get(j).positions);
							IntPair sourceNode = colGrid.spanIndex.get(offsetKey);
							if (sourceNode == null)
								keyNodes.add(offsetKey);
							else
								keyNodes.add(sourceNode);
						}
						peer = j + colGrid.getCell(level - 1, j, true).colSpan;
					}
					// Texts already present at this level within the group, with their spans.
					Map<String, Integer> recordMap = new HashMap<String, Integer>();
					int pos = j;
					while (pos < peer)
					{
						AICellObj cell = colGrid.getCell(level, pos, true);
						pos += cell.colSpan;
						recordMap.put(cell.getText(), cell.colSpan);
					}
					int offset = j;
					insertedCount = 0;
					// Fixed headers are visited in list order, and a present header only moves
					// offset past its span, so the list order, as left by sortField, decides where
					// the missing ones go.
					for (int k = 0, headerCount = curHeaders.size(); k < headerCount; k++)
					{
						Integer value = recordMap.get(curHeaders.get(k));
						if (value != null)
							offset += value;
						else
						{
							// A missing header gets a block covering every combination of the
							// deeper levels' fixed headers, with a level without a list counting
							// once. For fixed lists [East, West] and [Q1, Q2, Q3] at one column
							// per combination, a missing West adds 3 columns.
							int combineCount = 1;
							for (int m = level + 1; m < colFieldCount; m++)
							{
								List<String> temp = fixedHeaders.get(colFields.get(m));
								if (temp != null)
									combineCount *= temp.size();
							}
							dataGridRows.clear();
							for (int m = 0; m < combineCount; m++)
								for (int n = dataRowCount - 1; n >= 0; n--)
								{
									SearchState colEntryItem = new SearchState();
									if (valueHeaderPosition == 1)
										colEntryItem.searchText = "ValueField_" + n;
									colEntryItem.count = rowIndices.get(colEntryItem.searchText);
									colEntries.add(offset, colEntryItem);
									dataGridRows.add(null);
								}
							int newColCount = combineCount * dataRowCount;
							for (int m = offset, n = colEntries.size(); m < n; m++)
								colEntries.get(m).positions[0] = m;
							// Placeholders are inserted on every level first, then replaced level
							// by level.
							for (int m = 0; m < colFieldCount; m++)
								colGrid.cells.get(m).addAll(offset, dataGridRows);
							int remainCount = newColCount;
							for (int m = 0; m < colFieldCount; m++)
							{
								List<AICellObj> colGridRow = colGrid.cells.get(m);
								// On ancestor levels the span grows by the new columns. If the
								// ancestor's cell now starts after offset, the block went in front
								// of it, so the cell moves to offset and its old positions are
								// pointed at the new node.
								if (m < level)
								{
									IntPair node = keyNodes.get(m);
									AICellObj nodeObj = colGrid.cells.get(node.first[0]).get(node.second[0]);
									int spanPos = 0;
									if (node.second[0] > offset)
									{
										colGridRow.set(offset, nodeObj);
										colGrid.cells.get(node.first[0]).set(node.second[0], null);
										int oldStart = node.second[0];
										int oldEnd = oldStart + nodeObj.colSpan;
										node = new IntPair(colHeaderEntries.get(m).positions, colEntries.get(offset).positions);
										keyNodes.set(m, node);
										for (int o = oldStart; o < oldEnd; o++)
										{
											IntPair offsetKey = new IntPair(colHeaderEntries.get(m).positions, colEntries.get(o).positions);
											colGrid.spanIndex.put(offsetKey, node);
										}
										spanPos++;
									}
									nodeObj.colSpan += newColCount;
									for (; spanPos < newColCount; spanPos++)
										colGrid.spanIndex.put(new IntPair(colHeaderEntries.get(m).positions, colEntries.get(offset + spanPos).positions), node);
								}
								else if (m == level)
								{
									// This level gets one cell with the missing header text
									// spanning the whole block.
									IntPair node = new IntPair(colHeaderEntries.get(m).positions, colEntries.get(offset).positions);
									AICellObj clone = new AICellObj(templates.get("ColHeader_" + m));
									clone.setValue(curHeaders.get(k));
									clone.colSpan = newColCount;
									colGridRow.set(offset, clone);
									for (int o = 1; o < newColCount; o++)
										colGrid.spanIndex.put(new IntPair(colHeaderEntries.get(m).positions, colEntries.get(offset + o).positions), node);
								}
								else
								{
									// Deeper levels repeat their fixed headers. remainCount is
									// divided by each list's size, and a new cell starts every
									// remainCount columns, cycling through the list; a level
									// without a list gets blank cells. With Q1, Q2, Q3 under a
									// 3-column block, remainCount becomes 1 and each column gets
									// its own quarter.
									List<String> temp = fixedHeaders.get(colFields.get(m));
									int tempCount = 0, tempPos = 0;
									if (temp != null)
									{
										tempCount = temp.size();
										remainCount /= temp.size();
									}
									AICellObj cloneCell = null;
									IntPair node = null;
									for (int o = 0; o < newColCount; o++)
									{
										if ((o % remainCount) == 0)
										{
											String str;
											if (temp != null)
											{
												str = temp.get(tempPos++);
												if (tempPos == tempCount)
													tempPos = 0;
											}
											else
												str = "";
											cloneCell = new AICellObj(templates.get("ColHeader_" + m));
											cloneCell.setValue(str);
											colGridRow.set(offset + o, cloneCell);
											node = new IntPair(colHeaderEntries.get(m).positions, colEntries.get(offset + o).positions);
										}
										else
										{
											cloneCell.colSpan++;
											colGrid.spanIndex.put(new IntPair(colHeaderEntries.get(m).positions, colEntries.get(offset + o).positions), node);
										}
									}
								}
							}
							// Both counters move past the block, so the next missing header
							// follows it and the group loop skips it.
							offset += newColCount;
							insertedCount += newColCount;
						}
					}
				}
			}
		}
		scriptManager.checkTimeOut("insertFixedColHeader()end");
	}
	
	// Adds the fixed row headers that did not occur in the data
	private void insertFixedRowHeader2()
	{
		scriptManager.checkTimeOut("insertFixedRowHeader()start");
		if (fixedHeaders == null)
			return;
		if (rowFields != null)
		{
			// Row counterpart of insertFixedColHeader2: one row per combination, or one per value
			// field when values run down rows.
			int dataColCount = 1;
			if (valueHeaderPosition == 0)
				dataColCount = valueFields.size();
			List<List<AICellObj>> dataGridRows = new ArrayList<List<AICellObj>>();
			List<IntPair> keyNodes = new ArrayList<IntPair>();
			int rowFieldCount = rowFields.size();
			for (int i = 0; i < rowFieldCount; i++)
			{
				List<String> curHeaders = fixedHeaders.get(rowFields.get(i));
				if (curHeaders == null)
					continue;
				int level = i;
				int peer;
				int insertedCount;
				for (int j = 0; j < rowEntries.size(); j = peer + insertedCount)
				{
					peer = rowEntries.size();
					if (level != 0)
					{
						keyNodes.clear();
						for (int k = 0; k < level; k++)
						{
							IntPair offsetKey = new IntPair(rowEntries.get(j).positions, rowHeaderEntries.get(k).positions);
							IntPair sourceNode = rowGrid.spanIndex.get(offsetKey);
							if (sourceNode == null)
								keyNodes.add(offsetKey);
							else
								keyNodes.add(sourceNode);
						}
						peer = j + rowGrid.getCell(j, level - 1, true).rowSpan;
					}
					Map<String, Integer> recordMap = new HashMap<String, Integer>();
					int pos = j;
					while (pos < peer)
					{
						AICellObj cell = rowGrid.getCell(pos, level, true);
						pos += cell.rowSpan;
						recordMap.put(cell.getText(), cell.rowSpan);
					}
					int offset = j;
					insertedCount = 0;
					for (int k = 0, headerCount = curHeaders.size(); k < headerCount; k++)
					{
						Integer value = recordMap.get(curHeaders.get(k));
						if (value != null)
							offset += value;
						else
						{
							int combineCount = 1;
							for (int m = level + 1; m < rowFieldCount; m++)
							{
								List<String> temp = fixedHeaders.get(rowFields.get(m));
								if (temp != null)
									combineCount *= temp.size();
							}
							// New rows start as empty lists and receive one cell or null per
							// level, in level order, since rowGrid keeps one list per data row.
							dataGridRows.clear();
							for (int m = 0; m < combineCount; m++)
								for (int n = dataColCount - 1; n >= 0; n--)
								{
									SearchState rowEntryItem = new SearchState();
									if (valueHeaderPosition == 0)
										rowEntryItem.searchText = "ValueField_" + n;
									rowEntryItem.count = colIndices.get(rowEntryItem.searchText);
									rowEntries.add(offset, rowEntryItem);
									dataGridRows.add(new ArrayList<AICellObj>());
								}
							int newRowCount = combineCount * dataColCount;
							for (int m = offset, n = rowEntries.size(); m < n; m++)
								rowEntries.get(m).positions[0] = m;
							rowGrid.cells.addAll(offset, dataGridRows);
							int remainCount = newRowCount;
							for (int m = 0; m < rowFieldCount; m++)
							{
								if (m < level)
								{
									IntPair node = keyNodes.get(m);
									AICellObj nodeObj = rowGrid.cells.get(node.first[0]).get(node.second[0]);
									int spanPos = 0;
									// Inserting at the top of the parent group pushes the
									// ancestor's top cell below the block, so the cell moves up
									// into the first new row and the covered positions are pointed
									// at it.
									if (node.first[0] > offset)
									{
										dataGridRows.get(0).add(nodeObj);
										rowGrid.cells.get(node.first[0]).set(node.second[0], null);
										int oldStart = node.first[0];
										int oldEnd = oldStart + nodeObj.rowSpan;
										node = new IntPair(rowEntries.get(offset).positions, rowHeaderEntries.get(m).positions);
										keyNodes.set(m, node);
										for (int o = oldStart; o < oldEnd; o++)
										{
											IntPair offsetKey = new IntPair(rowEntries.get(o).positions, rowHeaderEntries.get(m).positions);
											rowGrid.spanIndex.put(offsetKey, node);
										}
										spanPos++;
									}
									nodeObj.rowSpan += newRowCount;
									for (; spanPos < newRowCount; spanPos++)
									{
										dataGridRows.get(spanPos).add(null);
										IntPair offsetKey = new IntPair(rowEntries.get(offset + spanPos).positions, rowHeaderEntries.get(m).positions);
										rowGrid.spanIndex.put(offsetKey, node);
									}
								}
								else if (m == level)
								{
									IntPair node = new IntPair(rowEntries.get(offset).positions, rowHeaderEntries.get(m).positions);
									AICellObj clone = new AICellObj(templates.get("RowHeader_" + m));
									clone.setValue(curHeaders.get(k));
									clone.rowSpan = newRowCount;
									dataGridRows.get(0).add(clone);
									for (int o = 1; o < newRowCount; o++)
									{
										dataGridRows.get(o).add(null);
										IntPair offsetKey = new IntPair(rowEntries.get(offset + o).positions, rowHeaderEntries.get(m).positions);
										rowGrid.spanIndex.put(offsetKey, node);
									}
								}
								else
								{
									// Deeper levels cycle through their fixed lists every
									// remainCount rows, or get blank cells, as in the column
									// version.
									List<String> temp = fixedHeaders.get(rowFields.get(m));
									int tempCount = 0, tempPos = 0;
									if (temp != null)
									{
										tempCount = temp.size();
										remainCount /= temp.size();
									}
									AICellObj cloneCell = null;
									IntPair node = null;
									for (int o = 0; o < newRowCount; o++)
									{
										if ((o % remainCount) == 0)
										{
											String str;
											if (temp != null)
											{
												str = temp.get(tempPos++);
												if (tempPos == tempCount)
													tempPos = 0;
											}
											else
												str = "";
											cloneCell = new AICellObj(templates.get("RowHeader_" + m));
											cloneCell.setValue(str);
											dataGridRows.get(o).add(cloneCell);
											node = new IntPair(rowEntries.get(offset + o).positions, rowHeaderEntries.get(m).positions);
										}
										else
										{
											cloneCell.rowSpan++;
											dataGridRows.get(o).add(null);
											IntPair offsetKey = new IntPair(rowEntries.get(offset + o).positions, rowHeaderEntries.get(m).positions);
											rowGrid.spanIndex.put(offsetKey, node);
										}
									}
								}
							}
							offset += newRowCount;
							insertedCount += newRowCount;
						}
					}
				}
			}
		}
		scriptManager.checkTimeOut("insertFixedRowHeader()end");
	}
	
	/**
	 * Inserts subtotals on every header level of one axis (0 rows, 1 columns) and returns the
	 * inserted indices per level, top level first. Levels run from the deepest up, and each
	 * summary method skips entries already marked as summaries, so outer totals come from data
	 * entries only. With several value fields on that axis, the by-item variant adds one summary
	 * per value field, grouped at the value header level. Any other direction returns null.
	 */
	public final List<List<Integer>> summary(int direction, String title, boolean atGroupEnd, boolean spanHeader, CrossTableFunctor functor)
	{
		if (direction != 0 && direction != 1)
			return null;
		List<List<Integer>> summaryRows = new ArrayList<List<Integer>>();
		if (direction == 0)
		{
			int rowFieldCount = rowFields.size();
			boolean summaryByItem = false;
			if (valueHeaderPosition == 0 && valueFields.size() > 1)
				summaryByItem = true;
			for (int i = rowFieldCount - 1; i >= 0; i--)
			{
				List<Integer> rows = null;
				if (summaryByItem)
					rows = summaryRowsByItem(new TableParam(i, null), new TableParam(rowFieldCount, null), title, atGroupEnd, spanHeader, false, functor);
				else
					rows = summaryRows(new TableParam(i, null), title, atGroupEnd, spanHeader, functor);
				summaryRows.add(0, rows);
			}
		}
		else
		{
			int colFieldCount = colFields.size();
			boolean summaryByItem = false;
			if (valueHeaderPosition == 1 && valueFields.size() > 1)
				summaryByItem = true;
			for (int i = colFieldCount - 1; i >= 0; i--)
			{
				List<Integer> cols = null;
				if (summaryByItem)
					cols = summaryColsByItem(new TableParam(i, null), new TableParam(colFieldCount, null), title, atGroupEnd, spanHeader, false, functor);
				else
					cols = summaryCols(new TableParam(i, null), title, atGroupEnd, spanHeader, functor);
				summaryRows.add(0, cols);
			}
		}
		return summaryRows;
	}
	
	/**
	 * Returns an empty list and leaves the grids unchanged.
	 */
	public final List<Integer> insertColsByGroup(TableParam rGrp, TableParam gGrp, TableParam[] bGrp, boolean atGroupEnd, boolean spanHeader, CrossTableFunctor functor)
	{
		scriptManager.checkTimeOut("insertColsByGroup()start");
		List<Integer> result = new ArrayList<Integer>();
		scriptManager.checkTimeOut("insertColsByGroup()end");
		return result;
	}

	/**
	 * Returns an empty list and leaves the grids unchanged.
	 */
	public final List<Integer> insertRowsByGroup(TableParam rGrp, TableParam gGrp, TableParam[] bGrp, boolean atGroupEnd, boolean spanHeader, CrossTableFunctor functor)
	{
		scriptManager.checkTimeOut("insertRowsByGroup()start");
		List<Integer> result = new ArrayList<Integer>();
		scriptManager.checkTimeOut("insertRowsByGroup()end");
		return result;
	}
	
	/**
	 * Inserts summary columns within each parent group of rGrp's level: one per distinct
	 * combination of header texts at the levels listed in gGrp, over the columns whose texts pass
	 * both. Returns the sorted indices of the inserted columns. Nothing is inserted unless rGrp's
	 * level lies before gGrp's first level, and that level lies within the header rows.
	 */
	public final List<Integer> summaryColsByItem(TableParam rGrp, TableParam gGrp, String title, boolean atGroupEnd, boolean spanHeader, boolean spanParts, CrossTableFunctor functor)
	{
		scriptManager.checkTimeOut("summaryColsByItem()start");
		List<Integer> summaryCols = new ArrayList<Integer>();
		int groupCol = rGrp.getIndexs().get(0);
		List<Integer> summaryRows = gGrp.getIndexs();
		int summaryRowCount = summaryRows.size();
		if (summaryRowCount == 0)
			return summaryCols;
		int summaryRow = summaryRows.get(0);
		int xCount = colHeaderEntries.size();
		int yCount = colFields.size();
		int dataRowCount = rowEntries.size();
		if (groupCol < 0 || groupCol >= summaryRow || summaryRow >= xCount)
			return summaryCols;
		List<String> texts = new ArrayList<String>();
		List<AICellObj> tempAICellObjs = new ArrayList<AICellObj>();
		List<IntPair> pathTree = new ArrayList<IntPair>();
		int tempLength;
		int itemGroupSize;
		// Loop over the parent groups; the next start is the old group end plus the columns
		// inserted into the group.
		for (int i = 0; i < colEntries.size(); i = tempLength + itemGroupSize)
		{
			tempLength = colEntries.size();
			if (groupCol != 0)
			{
				pathTree.clear();
				for (int j = 0; j < groupCol; j++)
				{
					IntPair offsetKey = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(i).positions);
					IntPair sourceNode = colGrid.spanIndex.get(offsetKey);
					if (sourceNode == null)
						pathTree.add(offsetKey);
					else
						pathTree.add(sourceNode);
				}
				tempLength = i + colGrid.getCell(groupCol - 1, i, true).colSpan;
			}
			Map<String, CellGrid> midGroupMap = new HashMap<String, CellGrid>();
			Map<String, CellGrid> itemGroupMap2 = new HashMap<String, CellGrid>();
			List<String> result = new ArrayList<String>();
			List<String> indexSetResult = new ArrayList<String>();
			List<List<Integer>> indexSetResultRaw = new ArrayList<List<Integer>>();
			for (int subStart = i; subStart < tempLength; subStart++)
			{
				texts.clear();
				texts.add(colGrid.getCell(groupCol, subStart, true).getText());
				// Only ordinary data columns take part, so earlier summaries are not counted
				// again.
				if (colEntries.get(subStart).lastIndex == -1
					&& rGrp.search(groupCol, texts))
				{
					boolean matched = true;
					String indexSetResultStr = "";
					List<Integer> indexSetResultIntList = new ArrayList<Integer>();
					// Joins the texts of all gGrp levels with separator into the grouping key and
					// records the header levels they came from; a multi-level entry contributes
					// one text per level it spans.
					for (int j = 0; j < summaryRowCount; j++)
					{
						int indexRow = summaryRows.get(j);
						int indexSize = gGrp.getIndexSize(indexRow);
						texts.clear();
						if (indexSize < 2)
						{
							texts.add(colGrid.getCell(indexRow, subStart, true).getText());
							indexSetResultIntList.add(indexRow);
						}
						else
							for (int k = indexRow; k < indexRow + indexSize; k++)
							{
								texts.add(colGrid.getCell(k, subStart, true).getText());
								indexSetResultIntList.add(k);
							}
						if (!gGrp.search(indexRow, texts))
						{
							matched = false;
							break;
						}
						for (int k = 0; k < indexSize; k++)
							if (j == 0 && k == 0)
								indexSetResultStr = texts.get(k);
							else
								indexSetResultStr = indexSetResultStr + separator + texts.get(k);
					}
					// Columns sharing a key collect into one header slice and one data slice; the
					// first column with a key fixes the template name from its searchText, for
					// example SummaryColValue_1 && ValueField_0.
					if (matched)
					{
						CellGrid midGroupValue = midGroupMap.get(indexSetResultStr);
						CellGrid itemGroupValue = itemGroupMap2.get(indexSetResultStr);
						if (midGroupValue == null)
						{
							midGroupValue = new CellGrid(false, false);
							itemGroupValue = new CellGrid(false, false);
							midGroupMap.put(indexSetResultStr, midGroupValue);
							itemGroupMap2.put(indexSetResultStr, itemGroupValue);
							result.add(indexSetResultStr);
							indexSetResultRaw.add(indexSetResultIntList);
							String searchText = colEntries.get(subStart).searchText;
							if (searchText.length() == 0)
								indexSetResult.add("SummaryColValue_" + groupCol);
							else
								indexSetResult.add("SummaryColValue_" + groupCol + " && " + searchText);
						}
						midGroupValue.appendColumns(colGrid, subStart, subStart + 1);
						itemGroupValue.appendColumns(dataGrid, subStart, subStart + 1);
					}
				}
			}
			// For each key, the functor fills a one-column grid of summary templates from the
			// header and data slices, and the resulting columns are joined in key order.
			CellGrid tempAICellObjList = new CellGrid(false, true);
			for (int j = 0; j < result.size(); j++)
			{
				CellGrid itemGroupValue = new CellGrid(false, true);
				String colHeaderKey = indexSetResult.get(j);
				itemGroupValue.addColWidth(rowIndices.get(colHeaderKey));
				List<List<AICellObj>> rows = new ArrayList<List<AICellObj>>();
				List<AICellObj> cells = new ArrayList<AICellObj>();
				rows.add(cells);
				for (int k = 0; k < dataRowCount; k++)
				{
					SearchState rowEntryItem = rowEntries.get(k);
					String templateKey;
					// Template name: the column key alone for plain rows, otherwise with the
					// value-axis part first, matching the names that initContext built.
					if (rowEntryItem.searchText.length() == 0)
						templateKey = colHeaderKey;
					else if (valueHeaderPosition == 1)
						templateKey = colHeaderKey + " && " + rowEntryItem.searchText;
					else
						templateKey = rowEntryItem.searchText + " && " + colHeaderKey;
					cells.add(new AICellObj(templates.get(templateKey)));
					itemGroupValue.appendRows(rows);
					cells.clear();
				}
				functor.operator(midGroupMap.get(result.get(j)), itemGroupMap2.get(result.get(j)), itemGroupValue);
				tempAICellObjList.appendColumns(itemGroupValue);
			}
			itemGroupSize = tempAICellObjList.getColSize();
			if (itemGroupSize != 0)
			{
				// Summary columns go before the group, or after it with atGroupEnd.
				int currentPos = i;
				if (atGroupEnd)
					currentPos = tempLength;
				tempAICellObjs.clear();
				// Entries are inserted in reverse so that their order matches the grid; lastIndex
				// marks them as summaries at this level.
				for (int j = itemGroupSize - 1; j >= 0; j--)
				{
					SearchState colEntryItem = new SearchState();
					colEntryItem.count = tempAICellObjList.getWidth(j);
					colEntryItem.lastIndex = groupCol;
					colEntryItem.searchText = indexSetResult.get(j);
					colEntries.add(currentPos, colEntryItem);
					tempAICellObjs.add(null);
					summaryCols.add(currentPos + j);
				}
				for (int j = currentPos, n = colEntries.size(); j < n; j++)
					colEntries.get(j).positions[0] = j;
				for (int j = 0; j < xCount; j++)
					colGrid.cells.get(j).addAll(currentPos, tempAICellObjs);
				for (int j = 0; j < dataRowCount; j++)
					dataGrid.cells.get(j).addAll(currentPos, tempAICellObjList.getRow(j));
				for (int j = 0; j < xCount; j++)
				{
					List<AICellObj> colGridRow = colGrid.cells.get(j);
					// Ancestor levels grow over the new columns; an ancestor cell that now starts
					// after the insertion point moves to it, and its old positions are pointed at
					// the new node.
					if (j < groupCol)
					{
						IntPair node = pathTree.get(j);
						AICellObj nodeObj = colGrid.cells.get(node.first[0]).get(node.second[0]);
						int spanPos = 0;
						if (node.second[0] > currentPos)
						{
							colGridRow.set(currentPos, nodeObj);
							colGrid.cells.get(node.first[0]).set(node.second[0], null);
							int oldStart = node.second[0];
							int oldEnd = oldStart + nodeObj.colSpan;
							node = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos).positions);
							pathTree.set(j, node);
							for (int o = oldStart; o < oldEnd; o++)
							{
								IntPair offsetKey = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(o).positions);
								colGrid.spanIndex.put(offsetKey, node);
							}
							spanPos++;
						}
						nodeObj.colSpan += itemGroupSize;
						for (; spanPos < itemGroupSize; spanPos++)
							colGrid.spanIndex.put(new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos + spanPos).positions), node);
					}
					else if (j < summaryRow)
					{
						IntPair node = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos).positions);
						AICellObj clone = new AICellObj(templates.get("SummaryColHeader_" + groupCol));
						if (j == groupCol)
						{
							clone.setValue(title);
							if (spanHeader)
								clone.rowSpan = summaryRow - groupCol;
						}
						else
							clone.setValue("");
						clone.colSpan = itemGroupSize;
						for (int m = 0; m < clone.rowSpan; m++)
							for (int step = 0; step < itemGroupSize; step++)
								if (m == 0 && step == 0)
									colGridRow.set(currentPos, clone);
								else
								{
									IntPair offsetKey = new IntPair(colHeaderEntries.get(j + m).positions, colEntries.get(currentPos + step).positions);
									colGrid.spanIndex.put(offsetKey, node);
								}
						j += clone.rowSpan - 1;
					}
					else if (j < yCount)
					{
						AICellObj clone = null;
						IntPair node = null;
						List<String> indexValues = new ArrayList<String>();
						for (int m = 0; m < itemGroupSize; m++)
						{
							boolean hasSpan = false;
							List<Integer> list = indexSetResultRaw.get(m);
							int position = list.indexOf(j);
							if (position != -1)
							{
								AIFunction.tokenizer(result.get(m), 0, result.get(m).length(), indexValues, separator, "", "", "", "", false);
								String str = indexValues.get(position);
								if (clone != null && clone.getText().equals(str))
								{
									clone.colSpan++;
									hasSpan = true;
								}
								else
								{
									node = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos + m).positions);
									clone = new AICellObj(templates.get("SummaryColHeader_" + groupCol));
									clone.setValue(str);
									if (spanParts)
									{
										if (position < list.size() - 1)
											clone.rowSpan = list.get(position + 1) - j;
										else
											clone.rowSpan = yCount - j;
									}
								}
							}
							else if (clone != null && colGrid.getCell(j - 1, currentPos + m, false) == null)
							{
								clone.colSpan++;
								hasSpan = true;
							}
							else
							{
								node = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos + m).positions);
								clone = new AICellObj(templates.get("SummaryColHeader_" + groupCol));
							}
							for (int n = 0; n < clone.rowSpan; n++)
								if (n == 0)
								{
									if (!hasSpan)
										colGridRow.set(currentPos + m, clone);
								}
								else
								{
									IntPair offsetKey = new IntPair(colHeaderEntries.get(j + n).positions, colEntries.get(currentPos + m).positions);
									colGrid.spanIndex.put(offsetKey, node);
								}
						}
						j += clone.rowSpan - 1;
					}
					else
					{
						List<String> indexValues = new ArrayList<String>();
						for (int m = 0; m < itemGroupSize; m++)
						{
							AICellObj clone = new AICellObj(templates.get(indexSetResult.get(m).replaceAll("SummaryColValue", "SummaryValueHeader")));
							if (valueHeaderTexts != null)
							{
								AIFunction.tokenizer(result.get(m), 0, result.get(m).length(), indexValues, separator, "", "", "", "", false);
								int position = indexSetResultRaw.get(m).indexOf(j);
								if (position != -1)
									clone.setValue(indexValues.get(position));
							}
							colGridRow.set(currentPos + m, clone);
						}
					}
				}
			}
		}
		// Indices were added in reverse per block, so they are sorted before returning.
		Collections.sort(summaryCols);
		scriptManager.checkTimeOut("summaryColsByItem()end");
		return summaryCols;
	}
	
	/**
	 * Inserts one summary block per parent group of rGrp's level over the data columns whose text
	 * at that level passes rGrp, and returns the sorted indices of the inserted columns. A level
	 * outside the column header rows does nothing.
	 */
	public final List<Integer> summaryCols(TableParam rGrp, String title, boolean atGroupEnd, boolean spanHeader, CrossTableFunctor functor)
	{
		scriptManager.checkTimeOut("summaryCols()start");
		List<Integer> summaryCols = new ArrayList<Integer>();
		int groupCol = rGrp.getIndexs().get(0);
		if (groupCol < 0 || groupCol >= colHeaderEntries.size())
			return summaryCols;
		List<String> texts = new ArrayList<String>();
		List<Integer> tempAICellObjList = new ArrayList<Integer>();
		List<AICellObj> tempAICellObjs = new ArrayList<AICellObj>();
		List<IntPair> pathTree = new ArrayList<IntPair>();
		int xCount = colHeaderEntries.size();
		int yCount = colFields.size();
		int dataRowCount = rowEntries.size();
		int index = 0;
		// When values run across and the summary goes at the group end, the last value field's
		// templates are used, because the neighbouring column holds that field; otherwise
		// ValueField_0 is used.
		if (valueHeaderPosition == 1 && atGroupEnd)
			index = valueFields.size() - 1;
		int tempLength;
		int summaryValueWidth;
		for (int i = 0; i < colEntries.size(); i = tempLength + summaryValueWidth)
		{
			tempLength = colEntries.size();
			if (groupCol != 0)
			{
				pathTree.clear();
				for (int j = 0; j < groupCol; j++)
				{
					IntPair offsetKey = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(i).positions);
					IntPair sourceNode = colGrid.spanIndex.get(offsetKey);
					if (sourceNode == null)
						pathTree.add(offsetKey);
					else
						pathTree.add(sourceNode);
				}
				tempLength = i + colGrid.getCell(groupCol - 1, i, true).colSpan;
			}
			CellGrid midGroupValue = new CellGrid(false, false);
			CellGrid itemGroupValue = new CellGrid(false, false);
			tempAICellObjList.clear();
			AICellObj headerCell;
			// Steps by header cell span so each header cell is tested once; only ordinary data
			// columns inside a passing cell are collected.
			for (int subStart = i; subStart < tempLength; subStart += headerCell.colSpan)
			{
				texts.clear();
				headerCell = colGrid.getCell(groupCol, subStart, true);
				texts.add(headerCell.getText());
				if (rGrp.search(groupCol, texts))
					for (int j = subStart; j < subStart + headerCell.colSpan; j++)
						if (colEntries.get(j).lastIndex == -1)
							tempAICellObjList.add(j);
			}
			// Collect the matched columns as contiguous ranges
			int pos = -1;
			int lastPos = -1;
			int pieceCount = tempAICellObjList.size();
			// Turns the collected columns into contiguous ranges: for 2, 3 and 5 it appends [2,4)
			// and then [5,6) to both slices.
			for (int j = 0; j < pieceCount; j++)
			{
				int piece = tempAICellObjList.get(j);
				if (pos == -1)
				{
					pos = piece;
					lastPos = pos + 1;
				}
				else if (lastPos == piece)
					lastPos++;
				if (piece > lastPos || j == pieceCount - 1)
				{
					midGroupValue.appendColumns(colGrid, pos, lastPos);
					itemGroupValue.appendColumns(dataGrid, pos, lastPos);
					if (j == pieceCount - 1)
					{
						if (piece > lastPos)
						{
							midGroupValue.appendColumns(colGrid, piece, piece + 1);
							itemGroupValue.appendColumns(dataGrid, piece, piece + 1);
						}
					}
					else
					{
						pos = piece;
						lastPos = pos + 1;
					}
				}
			}
			// The functor receives the header slice, the data slice and a one-column grid of
			// summary templates to fill, and decides how many summary columns result.
			CellGrid finalValue = new CellGrid(false, true);
			if (itemGroupValue.getColSize() != 0)
			{
				String colHeaderKey = "SummaryColValue_" + groupCol;
				if (valueHeaderPosition == 1)
					colHeaderKey = colHeaderKey + " && ValueField_" + index;
				finalValue.addColWidth(rowIndices.get(colHeaderKey));
				List<List<AICellObj>> rows = new ArrayList<List<AICellObj>>();
				List<AICellObj> cells = new ArrayList<AICellObj>();
				rows.add(cells);
				for (int j = 0; j < dataRowCount; j++)
				{
					SearchState rowEntryItem = rowEntries.get(j);
					String templateKey;
					if (valueHeaderPosition == 1)
					{
						if (rowEntryItem.searchText.length() != 0)
							templateKey = "SummaryColValue_" + groupCol + " && ValueField_" + index + " && " + rowEntryItem.searchText;
						else
							templateKey = "SummaryColValue_" + groupCol + " && ValueField_" + index;
					}
					else
						templateKey = rowEntryItem.searchText + " && SummaryColValue_" + groupCol;
					cells.add(new AICellObj(templates.get(templateKey)));
					finalValue.appendRows(rows);
					cells.clear();
				}
				functor.operator(midGroupValue, itemGroupValue, finalValue);
			}
			// A width of zero means no column passed or the functor produced nothing, and nothing
			// is inserted.
			summaryValueWidth = finalValue.getColSize();
			if (summaryValueWidth != 0)
			{
				int currentPos = i;
				if (atGroupEnd)
					currentPos = tempLength;
				tempAICellObjs.clear();
				for (int j = summaryValueWidth - 1; j >= 0; j--)
				{
					SearchState colEntryItem = new SearchState();
					colEntryItem.count = finalValue.getWidth(j);
					colEntryItem.lastIndex = groupCol;
					colEntryItem.searchText = "SummaryColValue_" + groupCol;
					if (valueHeaderPosition == 1)
						colEntryItem.searchText += " && ValueField_" + index;
					colEntries.add(currentPos, colEntryItem);
					tempAICellObjs.add(null);
					summaryCols.add(currentPos + j);
				}
				for (int j = currentPos, n = colEntries.size(); j < n; j++)
					colEntries.get(j).positions[0] = j;
				for (int j = 0; j < xCount; j++)
					colGrid.cells.get(j).addAll(currentPos, tempAICellObjs);
				for (int j = 0; j < dataRowCount; j++)
					dataGrid.cells.get(j).addAll(currentPos, finalValue.getRow(j));
				for (int j = 0; j < xCount; j++)
				{
					List<AICellObj> colGridRow = colGrid.cells.get(j);
					// Ancestor levels grow by the inserted width; if the insertion went in front
					// of an ancestor's top cell, that cell moves to the new first column and its
					// old positions are pointed at the new node.
					if (j < groupCol)
					{
						IntPair node = pathTree.get(j);
						AICellObj nodeObj = colGrid.cells.get(node.first[0]).get(node.second[0]);
						int spanPos = 0;
						if (node.second[0] > currentPos)
						{
							colGridRow.set(currentPos, nodeObj);
							colGrid.cells.get(node.first[0]).set(node.second[0], null);
							int oldStart = node.second[0];
							int oldEnd = oldStart + nodeObj.colSpan;
							node = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos).positions);
							pathTree.set(j, node);
							for (int o = oldStart; o < oldEnd; o++)
							{
								IntPair offsetKey = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(o).positions);
								colGrid.spanIndex.put(offsetKey, node);
							}
							spanPos++;
						}
						nodeObj.colSpan += summaryValueWidth;
						for (; spanPos < summaryValueWidth; spanPos++)
							colGrid.spanIndex.put(new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos + spanPos).positions), node);
					}
					else if (j == groupCol)
					{
						AICellObj clone = null;
						if (j < yCount)
							clone = new AICellObj(templates.get("SummaryColHeader_" + groupCol));
						else
							clone = new AICellObj(templates.get("SummaryValueHeader_" + groupCol + " && ValueField_" + index));
						clone.setValue(title);
						clone.colSpan = summaryValueWidth;
						if (spanHeader && j < yCount)
							clone.rowSpan = yCount - groupCol;
						IntPair node = null;
						if (clone.rowSpan > 1 || summaryValueWidth > 1)
							node = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos).positions);
						for (int m = 0; m < clone.rowSpan; m++)
							for (int step = 0; step < summaryValueWidth; step++)
							{
								if (m == 0 && step == 0)
									colGridRow.set(currentPos, clone);
								else
								{
									IntPair offsetKey = new IntPair(colHeaderEntries.get(j + m).positions, colEntries.get(currentPos + step).positions);
									colGrid.spanIndex.put(offsetKey, node);
								}
							}
						j += clone.rowSpan - 1;
					}
					else if (j < yCount)
					{
						IntPair node = null;
						if (summaryValueWidth > 1)
							node = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos).positions);
						AICellObj clone = new AICellObj(templates.get("SummaryColHeader_" + groupCol));
						clone.setValue("");
						clone.colSpan = summaryValueWidth;
						colGridRow.set(currentPos, clone);
						for (int m = 1; m < summaryValueWidth; m++)
						{
							IntPair offsetKey = new IntPair(colHeaderEntries.get(j).positions, colEntries.get(currentPos + m).positions);
							colGrid.spanIndex.put(offsetKey, node);
						}
					}
					else
					{
						AICellObj clone = new AICellObj(templates.get("SummaryValueHeader_" + groupCol + " && ValueField_" + index));
						if (valueHeaderTexts != null)
						{
							if (atGroupEnd)
								clone.setValue(colGrid.getCell(j, tempLength - 1, true).getValue());
							else
								clone.setValue(colGrid.getCell(j, i + summaryValueWidth, true).getValue());
						}
						colGridRow.set(currentPos, clone);
						for (int m = 1; m < summaryValueWidth; m++)
							colGridRow.set(currentPos + m, new AICellObj(clone));
					}
				}
			}
		}
		Collections.sort(summaryCols);
		scriptManager.checkTimeOut("summaryCols()end");
		return summaryCols;
	}
	
	/**
	 * Returns an empty list and leaves the grids unchanged.
	 */
	public final List<Integer> insertRowsByGroup(TableParam rGrp, TableParam gGrp, TableParam bGrp, boolean atGroupEnd, boolean spanHeader, CrossTableFunctor functor)
	{
		scriptManager.checkTimeOut("insertRowsByGroup()start");
		List<Integer> result = new ArrayList<Integer>();
		return result;
	}
	
	/**
	 * Row counterpart of summaryColsByItem: within each parent group of rGrp's level, rows passing
	 * rGrp and gGrp are grouped by their joined gGrp texts, and one summary row per group is
	 * inserted. The title is also recorded as a filter value for the level. Returns the sorted
	 * indices of the inserted rows.
	 */
	public final List<Integer> summaryRowsByItem(TableParam rGrp, TableParam gGrp, String title, boolean atGroupEnd, boolean spanHeader, boolean spanParts, CrossTableFunctor functor)
	{
		scriptManager.checkTimeOut("summaryRowsByItem()start");
		List<Integer> summaryRows = new ArrayList<Integer>();
		int groupRow = rGrp.getIndexs().get(0);
		List<Integer> summaryCols = gGrp.getIndexs();
		int summaryColCount = summaryCols.size();
		if (summaryColCount == 0)
			return summaryRows;
		int summaryCol = summaryCols.get(0);
		int xCount = rowHeaderEntries.size();
		int yCount = rowFields.size();
		int dataColCount = colEntries.size();
		if (groupRow < 0 || groupRow >= summaryCol || summaryCol >= xCount)
			return summaryRows;
		// Recorded once per call, before any grouping, whether or not a summary row is inserted.
		addFilterValue(groupRow, title);
		List<String> texts = new ArrayList<String>();
		List<List<AICellObj>> tempAICellObjs = new ArrayList<List<AICellObj>>();
		List<IntPair> pathTree = new ArrayList<IntPair>();
		int tempLength;
		int itemGroupSize;
		for (int i = 0; i < rowEntries.size(); i = tempLength + itemGroupSize)
		{
			tempLength = rowEntries.size();
			if (groupRow != 0)
			{
				pathTree.clear();
				for (int j = 0; j < groupRow; j++)
				{
					IntPair offsetKey = new IntPair(rowEntries.get(i).positions, rowHeaderEntries.get(j).positions);
					IntPair sourceNode = rowGrid.spanIndex.get(offsetKey);
					if (sourceNode == null)
						pathTree.add(offsetKey);
					else
						pathTree.add(sourceNode);
				}
				tempLength = i + rowGrid.getCell(i, groupRow - 1, true).rowSpan;
			}
			Map<String, CellGrid> midGroupMap = new HashMap<String, CellGrid>();
			Map<String, CellGrid> itemGroupMap2 = new HashMap<String, CellGrid>();
			List<String> result = new ArrayList<String>();
			List<String> indexSetResult = new ArrayList<String>();
			List<List<Integer>> indexSetResultRaw = new ArrayList<List<Integer>>();
			for (int subStart = i; subStart < tempLength; subStart++)
			{
				texts.clear();
				texts.add(rowGrid.getCell(subStart, groupRow, true).getText());
				// Only ordinary data rows take part, so summaries already inserted at deeper
				// levels are not counted again.
				if (rowEntries.get(subStart).lastIndex == -1
					&& rGrp.search(groupRow, texts))
				{
					boolean matched = true;
					String indexSetResultStr = "";
					List<Integer> indexSetResultIntList = new ArrayList<Integer>();
					for (int j = 0; j < summaryColCount; j++)
					{
						int indexCol = summaryCols.get(j);
						int indexSize = gGrp.getIndexSize(indexCol);
						texts.clear();
						if (indexSize < 2)
						{
							texts.add(rowGrid.getCell(subStart, indexCol, true).getText());
							indexSetResultIntList.add(indexCol);
						}
						else
							for (int k = indexCol; k < indexCol + indexSize; k++)
							{
								texts.add(rowGrid.getCell(subStart, k, true).getText());
								indexSetResultIntList.add(k);
							}
						if (!gGrp.search(indexCol, texts))
						{
							matched = false;
							break;
						}
						for (int k = 0; k < indexSize; k++)
							if (j == 0 && k == 0)
								indexSetResultStr = texts.get(k);
							else
								indexSetResultStr = indexSetResultStr + separator + texts.get(k);
					}
					if (matched)
					{
						CellGrid midGroupValue = midGroupMap.get(indexSetResultStr);
						CellGrid itemGroupValue = itemGroupMap2.get(indexSetResultStr);
						if (midGroupValue == null)
						{
							midGroupValue = new CellGrid(false, false);
							itemGroupValue = new CellGrid(false, false);
							midGroupMap.put(indexSetResultStr, midGroupValue);
							itemGroupMap2.put(indexSetResultStr, itemGroupValue);
							result.add(indexSetResultStr);
							indexSetResultRaw.add(indexSetResultIntList);
							String searchText = rowEntries.get(subStart).searchText;
							if (searchText.length() == 0)
								indexSetResult.add("SummaryRowValue_" + groupRow);
							else
								indexSetResult.add("SummaryRowValue_" + groupRow + " && " + searchText);
						}
						midGroupValue.appendRows(rowGrid, subStart, subStart + 1);
						itemGroupValue.appendRows(dataGrid, subStart, subStart + 1);
					}
				}
			}
			// For each key, the functor fills a one-row grid of templates; the rows are stacked in
			// key order.
			CellGrid tempAICellObjList = new CellGrid(true, false);
			for (int j = 0; j < result.size(); j++)
			{
				CellGrid itemGroupValue = new CellGrid(true, false);
				String rowHeaderKey = indexSetResult.get(j);
				itemGroupValue.addRowHeight(colIndices.get(rowHeaderKey));
				List<List<AICellObj>> rows = new ArrayList<List<AICellObj>>();
				List<AICellObj> rowHeaderAICellObjs = new ArrayList<AICellObj>();
				rows.add(rowHeaderAICellObjs);
				for (int k = 0; k < dataColCount; k++)
				{
					SearchState colEntryItem = colEntries.get(k);
					String templateKey;
					if (colEntryItem.searchText.length() == 0)
						templateKey = rowHeaderKey;
					else if (valueHeaderPosition == 0)
						templateKey = rowHeaderKey + " && " + colEntryItem.searchText;
					else
						templateKey = colEntryItem.searchText + " && " + rowHeaderKey;
					rowHeaderAICellObjs.add(new AICellObj(templates.get(templateKey)));
				}
				itemGroupValue.appendRows(rows);
				functor.operator(midGroupMap.get(result.get(j)), itemGroupMap2.get(result.get(j)), itemGroupValue);
				tempAICellObjList.appendRows(itemGroupValue);
			}
			itemGroupSize = tempAICellObjList.getRowSize();
			if (itemGroupSize != 0)
			{
				int currentPos = i;
				if (atGroupEnd)
					currentPos = tempLength;
				tempAICellObjs.clear();
				for (int j = itemGroupSize - 1; j >= 0; j--)
				{
					SearchState rowEntryItem = new SearchState();
					rowEntryItem.count = tempAICellObjList.getHeight(j);
					rowEntryItem.lastIndex = groupRow;
					rowEntryItem.searchText = indexSetResult.get(j);
					rowEntries.add(currentPos, rowEntryItem);
					tempAICellObjs.add(new ArrayList<AICellObj>());
					summaryRows.add(currentPos + j);
				}
				for (int j = currentPos, n = rowEntries.size(); j < n; j++)
					rowEntries.get(j).positions[0] = j;
				// rowGrid receives empty lists, which are filled level by level below, while the
				// summary data rows go straight into dataGrid.
				rowGrid.cells.addAll(currentPos, tempAICellObjs);
				dataGrid.cells.addAll(currentPos, tempAICellObjList.cells);
				for (int j = 0; j < xCount; j++)
				{
					// Ancestor levels extend their span over the new rows, moving their top cell
					// up when the rows went in front of it.
					if (j < groupRow)
					{
						IntPair node = pathTree.get(j);
						AICellObj nodeObj = rowGrid.cells.get(node.first[0]).get(node.second[0]);
						int spanPos = 0;
						if (node.first[0] > currentPos)
						{
							tempAICellObjs.get(0).add(nodeObj);
							rowGrid.cells.get(node.first[0]).set(node.second[0], null);
							int oldStart = node.first[0];
							int oldEnd = oldStart + nodeObj.rowSpan;
							node = new IntPair(rowEntries.get(currentPos).positions, rowHeaderEntries.get(j).positions);
							pathTree.set(j, node);
							for (int o = oldStart; o < oldEnd; o++)
								rowGrid.spanIndex.put(new IntPair(rowEntries.get(o).positions, rowHeaderEntries.get(j).positions), node);
							spanPos++;
						}
						nodeObj.rowSpan += itemGroupSize;
						for (; spanPos < itemGroupSize; spanPos++)
						{
							tempAICellObjs.get(spanPos).add(null);
							rowGrid.spanIndex.put(new IntPair(rowEntries.get(currentPos + spanPos).positions, rowHeaderEntries.get(j).positions), node);
						}
					}
					else if (j < summaryCol)
					{
						IntPair node = new IntPair(rowEntries.get(currentPos).positions, rowHeaderEntries.get(j).positions);
						AICellObj clone = new AICellObj(templates.get("SummaryRowHeader_" + groupRow));
						if (j == groupRow)
						{
							clone.setValue(title);
							if (spanHeader)
								clone.colSpan = summaryCol - groupRow;
						}
						else
							clone.setValue("");
						clone.rowSpan = itemGroupSize;
						for (int m = 0; m < itemGroupSize; m++)
							for (int step = 0; step < clone.colSpan; step++)
								if (m == 0 && step == 0)
									tempAICellObjs.get(m).add(clone);
								else
								{
									tempAICellObjs.get(m).add(null);
									IntPair offsetKey = new IntPair(rowEntries.get(currentPos + m).positions, rowHeaderEntries.get(j + step).positions);
									rowGrid.spanIndex.put(offsetKey, node);
								}
						j += clone.colSpan - 1;
					}
					else if (j < yCount)
					{
						AICellObj clone = null;
						IntPair node = null;
						List<String> indexValues = new ArrayList<String>();
						for (int m = 0; m < itemGroupSize; m++)
						{
							boolean hasSpan = false;
							List<Integer> list = indexSetResultRaw.get(m);
							int position = list.indexOf(j);
							if (position != -1)
							{
								AIFunction.tokenizer(result.get(m), 0, result.get(m).length(), indexValues, separator, "", "", "", "", false);
								String str = indexValues.get(position);
								if (clone != null && clone.getText().equals(str))
								{
									clone.rowSpan++;
									hasSpan = true;
								}
								else
								{
									node = new IntPair(rowEntries.get(currentPos + m).positions, rowHeaderEntries.get(j).positions);
									clone = new AICellObj(templates.get("SummaryRowHeader_" + groupRow));
									clone.setValue(str);
									if (spanParts)
									{
										if (position < list.size() - 1)
											clone.colSpan = list.get(position + 1) - j;
										else
											clone.colSpan = yCount - j;
									}
								}
							}
							else if (clone != null && rowGrid.getCell(currentPos + m, j - 1, false) == null)
							{
								clone.rowSpan++;
								hasSpan = true;
							}
							else
							{
								node = new IntPair(rowEntries.get(currentPos + m).positions, rowHeaderEntries.get(j).positions);
								clone = new AICellObj(templates.get("SummaryRowHeader_" + groupRow));
								clone.setValue("");
							}
							for (int n = 0; n < clone.colSpan; n++)
								if (n == 0)
								{
									if (hasSpan)
										tempAICellObjs.get(m).add(null);
									else
										tempAICellObjs.get(m).add(clone);
								}
								else
								{
									tempAICellObjs.get(m).add(null);
									IntPair offsetKey = new IntPair(rowEntries.get(currentPos + m).positions, rowHeaderEntries.get(j + n).positions);
									rowGrid.spanIndex.put(offsetKey, node);
								}
						}
						j += clone.colSpan - 1;
					}
					else
					{
						List<String> indexValues = new ArrayList<String>();
						for (int m = 0; m < itemGroupSize; m++)
						{
							AICellObj clone = new AICellObj(templates.get(indexSetResult.get(m).replaceAll("SummaryRowValue", "SummaryValueHeader")));
							if (valueHeaderTexts != null)
							{
								AIFunction.tokenizer(result.get(m), 0, result.get(m).length(), indexValues, separator, "", "", "", "", false);
								int position = indexSetResultRaw.get(m).indexOf(j);
								if (position != -1)
									clone.setValue(indexValues.get(position));
							}
							tempAICellObjs.get(m).add(clone);
						}
					}
				}
			}
		}
		Collections.sort(summaryRows);
		scriptManager.checkTimeOut("summaryRowsByItem()end");
		return summaryRows;
	}
	
	/**
	 * Row counterpart of summaryCols, which also records the title as a filter value for the
	 * level.
	 */
	public final List<Integer> summaryRows(TableParam rGrp, String title, boolean atGroupEnd, boolean spanHeader, CrossTableFunctor functor)
	{
		scriptManager.checkTimeOut("summaryRows()start");
		List<Integer> summaryRows = new ArrayList<Integer>();
		int groupRow = rGrp.getIndexs().get(0);
		if (groupRow < 0 || groupRow >= rowHeaderEntries.size())
			return summaryRows;
		addFilterValue(groupRow, title);
		List<String> texts = new ArrayList<String>();
		List<Integer> tempAICellObjList = new ArrayList<Integer>();
		List<List<AICellObj>> tempAICellObjs = new ArrayList<List<AICellObj>>();
		List<IntPair> pathTree = new ArrayList<IntPair>();
		int xCount = rowHeaderEntries.size();
		int yCount = rowFields.size();
		int dataColCount = colEntries.size();
		int index = 0;
		// With values down and the summary at the group end, the last value field's templates
		// match the neighbouring row; otherwise ValueField_0 is used.
		if (valueHeaderPosition == 0 && atGroupEnd)
			index = valueFields.size() - 1;
		int tempLength;
		int summaryValueWidth;
		for (int i = 0; i < rowEntries.size(); i = tempLength + summaryValueWidth)
		{
			tempLength = rowEntries.size();
			if (groupRow != 0)
			{
				pathTree.clear();
				for (int j = 0; j < groupRow; j++)
				{
					IntPair offsetKey = new IntPair(rowEntries.get(i).positions, rowHeaderEntries.get(j).positions);
					IntPair sourceNode = rowGrid.spanIndex.get(offsetKey);
					if (sourceNode == null)
						pathTree.add(offsetKey);
					else
						pathTree.add(sourceNode);
				}
				tempLength = i + rowGrid.getCell(i, groupRow - 1, true).rowSpan;
			}
			CellGrid midGroupValue = new CellGrid(false, false);
			CellGrid itemGroupValue = new CellGrid(false, false);
			tempAICellObjList.clear();
			AICellObj headerCell;
			// Steps by header cell span; only ordinary data rows under a passing cell are
			// collected.
			for (int subStart = i; subStart < tempLength; subStart += headerCell.rowSpan)
			{
				texts.clear();
				headerCell = rowGrid.getCell(subStart, groupRow, true);
				texts.add(headerCell.getText());
				if (rGrp.search(groupRow, texts))
					for (int j = subStart; j < subStart + headerCell.rowSpan; j++)
						if (rowEntries.get(j).lastIndex == -1)
							tempAICellObjList.add(j);
			}
			// Collect the matched rows as contiguous ranges
			int pos = -1;
			int lastPos = -1;
			int pieceCount = tempAICellObjList.size();
			// Same range building as in summaryCols: rows 4, 5 and 6 become the single range
			// [4,7), appended when the last row is reached.
			for (int j = 0; j < pieceCount; j++)
			{
				int piece = tempAICellObjList.get(j);
				if (pos == -1)
				{
					pos = piece;
					lastPos = pos + 1;
				}
				else if (lastPos == piece)
					lastPos++;
				if (piece > lastPos || j == pieceCount - 1)
				{
					midGroupValue.appendRows(rowGrid, pos, lastPos);
					itemGroupValue.appendRows(dataGrid, pos, lastPos);
					if (j == pieceCount - 1)
					{
						if (piece > lastPos)
						{
							midGroupValue.appendRows(rowGrid, piece, piece + 1);
							itemGroupValue.appendRows(dataGrid, piece, piece + 1);
						}
					}
					else
					{
						pos = piece;
						lastPos = pos + 1;
					}
				}
			}
			// The functor receives the header slice, the data slice and a one-row template grid;
			// its row count decides how many summary rows are inserted.
			CellGrid finalValue = new CellGrid(true, false);
			if (itemGroupValue.getRowSize() != 0)
			{
				String rowHeaderKey = "SummaryRowValue_" + groupRow;
				if (valueHeaderPosition == 0)
					rowHeaderKey = rowHeaderKey + " && ValueField_" + index;
				finalValue.addRowHeight(colIndices.get(rowHeaderKey));
				List<List<AICellObj>> rows = new ArrayList<List<AICellObj>>();
				List<AICellObj> cells = new ArrayList<AICellObj>();
				rows.add(cells);
				for (int j = 0; j < dataColCount; j++)
				{
					SearchState colEntryItem = colEntries.get(j);
					String templateKey;
					if (valueHeaderPosition == 0)
					{
						if (colEntryItem.searchText.length() != 0)
							templateKey = "SummaryRowValue_" + groupRow + " && ValueField_" + index + " && " + colEntryItem.searchText;
						else
							templateKey = "SummaryRowValue_" + groupRow + " && ValueField_" + index;
					}
					else
						templateKey = colEntryItem.searchText + " && SummaryRowValue_" + groupRow;
					cells.add(new AICellObj(templates.get(templateKey)));
				}
				finalValue.appendColumns(rows);
				functor.operator(midGroupValue, itemGroupValue, finalValue);
			}
			summaryValueWidth = finalValue.getRowSize();
			if (summaryValueWidth != 0)
			{
				int currentPos = i;
				if (atGroupEnd)
					currentPos = tempLength;
				tempAICellObjs.clear();
				for (int j = summaryValueWidth - 1; j >= 0; j--)
				{
					SearchState rowEntryItem = new SearchState();
					rowEntryItem.count = finalValue.getHeight(j);
					rowEntryItem.lastIndex = groupRow;
					rowEntryItem.searchText = "SummaryRowValue_" + groupRow;
					if (valueHeaderPosition == 0)
						rowEntryItem.searchText += " && ValueField_" + index;
					rowEntries.add(currentPos, rowEntryItem);
					tempAICellObjs.add(new ArrayList<AICellObj>());
					summaryRows.add(currentPos + j);
				}
				for (int j = currentPos, n = rowEntries.size(); j < n; j++)
					rowEntries.get(j).positions[0] = j;
				rowGrid.cells.addAll(currentPos, tempAICellObjs);
				dataGrid.cells.addAll(currentPos, finalValue.cells);
				for (int j = 0; j < xCount; j++)
				{
					// Ancestors grow by the inserted rows, and an ancestor whose top cell is now
					// below the insertion point moves up into the first new row.
					if (j < groupRow)
					{
						IntPair node = pathTree.get(j);
						AICellObj nodeObj = rowGrid.cells.get(node.first[0]).get(node.second[0]);
						int spanPos = 0;
						if (node.first[0] > currentPos)
						{
							tempAICellObjs.get(0).add(nodeObj);
							rowGrid.cells.get(node.first[0]).set(node.second[0], null);
							int oldStart = node.first[0];
							int oldEnd = oldStart + nodeObj.rowSpan;
							node = new IntPair(rowEntries.get(currentPos).positions, rowHeaderEntries.get(j).positions);
							pathTree.set(j, node);
							for (int o = oldStart; o < oldEnd; o++)
								rowGrid.spanIndex.put(new IntPair(rowEntries.get(o).positions, rowHeaderEntries.get(j).positions), node);
							spanPos++;
						}
						nodeObj.rowSpan += summaryValueWidth;
						for (; spanPos < summaryValueWidth; spanPos++)
						{
							tempAICellObjs.get(spanPos).add(null);
							rowGrid.spanIndex.put(new IntPair(rowEntries.get(currentPos + spanPos).positions, rowHeaderEntries.get(j).positions), node);
						}
					}
					else if (j == groupRow)
					{
						AICellObj clone = null;
						if (j < yCount)
							clone = new AICellObj(templates.get("SummaryRowHeader_" + groupRow));
						else
							clone = new AICellObj(templates.get("SummaryValueHeader_" + groupRow + " && ValueField_" + index));
						clone.setValue(title);
						clone.rowSpan = summaryValueWidth;
						if (spanHeader && j < yCount)
							clone.colSpan = yCount - groupRow;
						IntPair node = null;
						if (clone.colSpan > 1 || summaryValueWidth > 1)
							node = new IntPair(rowEntries.get(currentPos).positions, rowHeaderEntries.get(j).positions);
						for (int m = 0; m < summaryValueWidth; m++)
							for (int step = 0; step < clone.colSpan; step++)
								if (m == 0 && step == 0)
									tempAICellObjs.get(m).add(clone);
								else
								{
									tempAICellObjs.get(m).add(null);
									IntPair offsetKey = new IntPair(rowEntries.get(currentPos + m).positions, rowHeaderEntries.get(j + step).positions);
									rowGrid.spanIndex.put(offsetKey, node);
								}
						j += clone.colSpan - 1;
					}
					else if (j < yCount)
					{
						IntPair node = null;
						if (summaryValueWidth > 1)
							node = new IntPair(rowEntries.get(currentPos).positions, rowHeaderEntries.get(j).positions);
						AICellObj clone = new AICellObj(templates.get("SummaryRowHeader_" + groupRow));
						clone.setValue("");
						clone.rowSpan = summaryValueWidth;
						tempAICellObjs.get(0).add(clone);
						for (int m = 1; m < summaryValueWidth; m++)
						{
							tempAICellObjs.get(m).add(null);
							IntPair offsetKey = new IntPair(rowEntries.get(currentPos + m).positions, rowHeaderEntries.get(j).positions);
							rowGrid.spanIndex.put(offsetKey, node);
						}
					}
					else
					{
						AICellObj clone = new AICellObj(templates.get("SummaryValueHeader_" + groupRow + " && ValueField_" + index));
						if (valueHeaderTexts != null)
						{
							if (atGroupEnd)
								clone.setValue(rowGrid.getCell(tempLength - 1, j, true).getValue());
							else
								clone.setValue(rowGrid.getCell(i + summaryValueWidth, j, true).getValue());
						}
						tempAICellObjs.get(0).add(clone);
						for (int m = 1; m < summaryValueWidth; m++)
							tempAICellObjs.get(m).add(new AICellObj(clone));
					}
				}
			}
		}
		Collections.sort(summaryRows);
		scriptManager.checkTimeOut("summaryRows()end");
		return summaryRows;
	}
	
	/**
	 * Applies props to header cells of the columns whose texts pass every level in gridGroupBy,
	 * and returns the matching column indices. The search runs inside each group of the level
	 * above the first filter level, and a match covers the span of the last header cell checked.
	 * addToAllAICellObj styles that cell, addToOtherAICellObjs the header levels below the filter
	 * range, and addToDataAICellObjs every data cell of the matched columns.
	 */
	public final List<Integer> addColHeaderProperty(TableParam gridGroupBy, Map<String, String> props, boolean addToAllAICellObj,
		boolean addToOtherAICellObjs, boolean addToDataAICellObjs)
	{
		scriptManager.checkTimeOut("addColHeaderProperty()start");
		List<Integer> result = new ArrayList<Integer>();
		int dataWidth = colEntries.size();
		int dataHeight = rowEntries.size();
		int headerWidth = colHeaderEntries.size();
		List<Integer> filterIndex = gridGroupBy.getIndexs();
		int filterCount = filterIndex.size();
		int startCol = filterIndex.get(0);
		int endCol = filterIndex.get(filterCount - 1);
		// A multi-level last filter entry moves endCol down, so the other cells start below all of
		// its levels.
		int colSpan = gridGroupBy.getIndexSize(endCol);
		if (colSpan > 1)
			endCol = endCol + colSpan - 1;
		List<String> texts = new ArrayList<String>();
		int tempLength;
		for (int leftCol = 0; leftCol < dataWidth; leftCol = tempLength)
		{
			tempLength = dataWidth;
			if (startCol != 0)
				tempLength = leftCol + colGrid.getCell(startCol - 1, leftCol, true).colSpan;
			for (int subStart = leftCol; subStart < tempLength; subStart++)
			{
				AICellObj clone = null;
				boolean flag = true;
				for (int i = 0; i < filterCount; i++)
				{
					int col = filterIndex.get(i);
					int indexSize = gridGroupBy.getIndexSize(col);
					texts.clear();
					if (indexSize < 2)
					{
						clone = colGrid.getCell(col, subStart, true);
						texts.add(clone.getText());
					}
					else
						for (int j = col; j < col + indexSize; j++)
						{
							clone = colGrid.getCell(j, subStart, true);
							texts.add(clone.getText());
						}
					// On a miss, the loop skips the rest of the failing cell's span.
					if (gridGroupBy.search(col, texts) == false)
					{
						flag = false;
						subStart += clone.colSpan - 1;
						break;
					}
				}
				if (flag)
				{
					int from = subStart;
					int to = subStart + clone.colSpan;
					if (addToAllAICellObj)
						clone.addPropertyAll(props);
					if (addToOtherAICellObjs)
						for (int i = endCol + 1; i < headerWidth; i++)
						{
							AICellObj other;
							for (int j = from; j < to; j += other.colSpan)
							{
								other = colGrid.getCell(i, j, true);
								other.addPropertyAll(props);
							}
						}
					for (int i = from; i < to; i++)
					{
						if (addToDataAICellObjs)
							for (int j = 0; j < dataHeight; j++)
								dataGrid.getCell(j, i, true).addPropertyAll(props);
						result.add(i);
					}
					// Continues after the matched span, so each column is reported once.
					subStart = to - 1;
				}
			}
		}
		scriptManager.checkTimeOut("addColHeaderProperty()end");
		return result;
	}
	
	/**
	 * Row counterpart of addColHeaderProperty; it returns an empty list when there are no data
	 * rows.
	 */
	public final List<Integer> addRowHeaderProperty(TableParam gridGroupBy, Map<String, String> props, boolean addToAllAICellObj,
		boolean addToOtherAICellObjs, boolean addToDataAICellObjs)
	{
		scriptManager.checkTimeOut("addRowHeaderProperty()start");
		List<Integer> result = new ArrayList<Integer>();
		if (rowEntries.size() == 0)
			return result;
		int headerHeight = rowEntries.size();
		int dataWidth = colEntries.size();
		int headerWidth = rowHeaderEntries.size();
		List<Integer> filterIndex = gridGroupBy.getIndexs();
		int filterCount = filterIndex.size();
		int startRow = filterIndex.get(0);
		int endRow = filterIndex.get(filterCount - 1);
		int rowSpan = gridGroupBy.getIndexSize(endRow);
		if (rowSpan > 1)
			endRow = endRow + rowSpan - 1;
		List<String> texts = new ArrayList<String>();
		int tempLength;
		for (int topRow = 0; topRow < headerHeight; topRow = tempLength)
		{
			tempLength = headerHeight;
			if (startRow != 0)
				tempLength = topRow + rowGrid.getCell(topRow, startRow - 1, true).rowSpan;
			for (int subStart = topRow; subStart < tempLength; subStart++)
			{
				AICellObj clone = null;
				boolean flag = true;
				for (int i = 0; i < filterCount; i++)
				{
					int row = filterIndex.get(i);
					int indexSize = gridGroupBy.getIndexSize(row);
					texts.clear();
					if (indexSize < 2)
					{
						clone = rowGrid.getCell(subStart, row, true);
						texts.add(clone.getText());
					}
					else
						for (int j = row; j < row + indexSize; j++)
						{
							clone = rowGrid.getCell(subStart, j, true);
							texts.add(clone.getText());
						}
					if (gridGroupBy.search(row, texts) == false)
					{
						flag = false;
						subStart += clone.rowSpan - 1;
						break;
					}
				}
				if (flag)
				{
					int from = subStart;
					int to = subStart + clone.rowSpan;
					if (addToAllAICellObj)
						clone.addPropertyAll(props);
					if (addToOtherAICellObjs)
						for (int i = endRow + 1; i < headerWidth; i++)
						{
							AICellObj other;
							for (int j = from; j < to; j += other.rowSpan)
							{
								other = rowGrid.getCell(j, i, true);
								other.addPropertyAll(props);
							}
						}
					for (int i = from; i < to; i++)
					{
						if (addToDataAICellObjs)
						{
							List<AICellObj> cells = dataGrid.cells.get(i);
							for (int j = 0; j < dataWidth; j++)
								cells.get(j).addPropertyAll(props);
						}
						result.add(i);
					}
					subStart = to - 1;
				}
			}
		}
		scriptManager.checkTimeOut("addRowHeaderProperty()end");
		return result;
	}
	
	/**
	 * Finds the data rows matching gridGroupByRow and the data columns matching gridGroupByCol,
	 * with the same group-wise header search as the property methods, and applies props to every
	 * cell where a matched row meets a matched column.
	 */
	public final void addDataProperty(TableParam gridGroupByRow, TableParam gridGroupByCol, Map<String, String> props)
	{
		scriptManager.checkTimeOut("addDataProperty()start");
		List<Integer> rows = new ArrayList<Integer>();
		List<Integer> cols = new ArrayList<Integer>();
		int dataHeight = rowEntries.size();
		int dataWidth = colEntries.size();
		List<String> texts = new ArrayList<String>();
		List<Integer> filterIndex = gridGroupByRow.getIndexs();
		int filterCount = filterIndex.size();
		int startRow = filterIndex.get(0);
		int tempLength;
		for (int topRow = 0; topRow < dataHeight; topRow = tempLength)
		{
			tempLength = dataHeight;
			if (startRow != 0)
				tempLength = topRow + rowGrid.getCell(topRow, startRow - 1, true).rowSpan;
			for (int subStart = topRow; subStart < tempLength; subStart++)
			{
				AICellObj clone = null;
				boolean flag = true;
				for (int i = 0; i < filterCount; i++)
				{
					int row = filterIndex.get(i);
					int indexSize = gridGroupByRow.getIndexSize(row);
					texts.clear();
					if (indexSize < 2)
					{
						clone = rowGrid.getCell(subStart, row, true);
						texts.add(clone.getText());
					}
					else
						for (int j = row; j < row + indexSize; j++)
						{
							clone = rowGrid.getCell(subStart, j, true);
							texts.add(clone.getText());
						}
					if (gridGroupByRow.search(row, texts) == false)
					{
						flag = false;
						subStart += clone.rowSpan - 1;
						break;
					}
				}
				if (flag)
				{
					int from = subStart;
					int to = subStart + clone.rowSpan;
					for (int i = from; i < to; i++)
						rows.add(i);
					subStart = to - 1;
				}
			}
		}
		filterIndex = gridGroupByCol.getIndexs();
		filterCount = filterIndex.size();
		int startCol = filterIndex.get(0);
		for (int leftCol = 0; leftCol < dataWidth; leftCol = tempLength)
		{
			tempLength = dataWidth;
			if (startCol != 0)
				tempLength = leftCol + colGrid.getCell(startCol - 1, leftCol, true).colSpan;
			for (int subStart = leftCol; subStart < tempLength; subStart++)
			{
				AICellObj clone = null;
				boolean flag = true;
				for (int i = 0; i < filterCount; i++)
				{
					int col = filterIndex.get(i);
					int indexSize = gridGroupByCol.getIndexSize(col);
					texts.clear();
					if (indexSize < 2)
					{
						clone = colGrid.getCell(col, subStart, true);
						texts.add(clone.getText());
					}
					else
						for (int j = col; j < col + indexSize; j++)
						{
							clone = colGrid.getCell(j, subStart, true);
							texts.add(clone.getText());
						}
					if (gridGroupByCol.search(col, texts) == false)
					{
						flag = false;
						subStart += clone.colSpan - 1;
						break;
					}
				}
				if (flag)
				{
					int from = subStart;
					int to = subStart + clone.colSpan;
					for (int i = from; i < to; i++)
						cols.add(i);
					subStart = to - 1;
				}
			}
		}
		for (int i = 0; i < rows.size(); i++)
		{
			int row = rows.get(i);
			List<AICellObj> aicellobjs = dataGrid.cells.get(row);
			for (int j = 0; j < cols.size(); j++)
			{
				int col = cols.get(j);
				AICellObj clone = aicellobjs.get(col);
				clone.addPropertyAll(props);
			}
		}
		scriptManager.checkTimeOut("addDataProperty()end");
	}
	
	/**
	 * row selects the region (0 row header, 1 column header, 2 corner, 3 data), and col and index
	 * are the row and column inside it; any other code returns null.
	 */
	public final AICellObj getCell(int row, int col, int index, boolean isDataAICellObj)
	{
		AICellObj aicellobj = null;
		if (row == 0)
			aicellobj = rowGrid.getCell(col, index, isDataAICellObj);
		else if (row == 1)
			aicellobj = colGrid.getCell(col, index, isDataAICellObj);
		else if (row == 2)
			aicellobj = cornerGrid.getCell(col, index, isDataAICellObj);
		else if (row == 3)
			aicellobj = dataGrid.getCell(col, index, isDataAICellObj);
		return aicellobj;
	}
	
	/**
	 * Uses the same region codes; a non-positive cx or cy, or an unknown code, returns false.
	 */
	public final boolean mergeCell(int type, int x, int y, int cx, int cy)
	{
		if (cx <= 0 || cy <= 0)
			return false;
		if (type == 0)
			return rowGrid.mergeCells(x, y, cx, cy);
		else if (type == 1)
			return colGrid.mergeCells(x, y, cx, cy);
		else if (type == 2)
			return cornerGrid.mergeCells(x, y, cx, cy);
		else if (type == 3)
			return dataGrid.mergeCells(x, y, cx, cy);
		return false;
	}
	
	/**
	 * Splits the cell at x, y in the region chosen by the same codes; an unknown code returns
	 * false.
	 */
	public final boolean clearMergeCell(int type, int x, int y)
	{
		if (type == 0)
			return rowGrid.splitCell(x, y);
		else if (type == 1)
			return colGrid.splitCell(x, y);
		else if (type == 2)
			return cornerGrid.splitCell(x, y);
		else if (type == 3)
			return dataGrid.splitCell(x, y);
		return false;
	}
	
	/**
	 * Column count per region: regions 0 and 2 share the row header levels, 1 and 3 the data
	 * columns, and unknown codes give 0.
	 */
	public final int getColSize(int type)
	{
		if (type == 0)
			return rowHeaderEntries.size();
		else if (type == 1)
			return colEntries.size();
		else if (type == 2)
			return rowHeaderEntries.size();
		else if (type == 3)
			return colEntries.size();
		return 0;
	}
	
	/**
	 * Row count per region: regions 0 and 3 share the data rows, 1 and 2 the column header levels.
	 */
	public final int getRowSize(int type)
	{
		if (type == 0)
			return rowEntries.size();
		else if (type == 1)
			return colHeaderEntries.size();
		else if (type == 2)
			return colHeaderEntries.size();
		else if (type == 3)
			return rowEntries.size();
		return 0;
	}
	
	/**
	 * Removes the data columns that searchHeader finds along the column headers from both regions
	 * sharing them, highest index first so the lower indices stay valid. Returns the number
	 * removed, or 0 when there are no column header rows or no filter.
	 */
	public final int removeCol(HeaderParam gridGroupBy)
	{
		scriptManager.checkTimeOut("removeCol()start");
		if (colHeaderEntries.size() == 0 || gridGroupBy == null)
			return 0;
		List<Integer> selectedCols = searchHeader(1, gridGroupBy);
		int removeCol = selectedCols.size();
		for (int i = removeCol - 1; i >= 0; i--)
		{
			int order = selectedCols.get(i);
			dataGrid.removeColumn(order, false);
			colGrid.removeColumn(order, true);
		}
		scriptManager.checkTimeOut("removeCol()end");
		return removeCol;
	}
	
	/**
	 * Removes one column from the left regions (split 0 or 2) or from the right regions (1 or 3);
	 * both regions of a side share the column entries, so both are trimmed.
	 */
	public final void removeCol(int split, int order)
	{
		if (split == 0 || split == 2)
		{
			cornerGrid.removeColumn(order, false);
			rowGrid.removeColumn(order, true);
		}
		else if (split == 1 || split == 3)
		{
			dataGrid.removeColumn(order, false);
			colGrid.removeColumn(order, true);
		}
	}
	
	/**
	 * Removes the matching data rows from the data and row header regions, last index first;
	 * returns the number removed.
	 */
	public final int removeRow(HeaderParam gridGroupBy)
	{
		scriptManager.checkTimeOut("removeRow()start");
		if (rowEntries.size() == 0 || gridGroupBy == null)
			return 0;
		List<Integer> selectedRows = searchHeader(0, gridGroupBy);
		int removeRow = selectedRows.size();
		for (int i = removeRow - 1; i >= 0; i--)
		{
			int order = selectedRows.get(i);
			dataGrid.removeRow(order, false);
			rowGrid.removeRow(order, true);
		}
		scriptManager.checkTimeOut("removeRow()end");
		return removeRow;
	}
	
	/**
	 * Removes one row from the lower regions (split 0 or 3) or from the upper regions (1 or 2).
	 */
	public final void removeRow(int split, int order)
	{
		if (split == 0 || split == 3)
		{
			dataGrid.removeRow(order, false);
			rowGrid.removeRow(order, true);
		}
		else if (split == 1 || split == 2)
		{
			cornerGrid.removeRow(order, false);
			colGrid.removeRow(order, true);
		}
	}
	
	/**
	 * Inserts a column into the pair of regions on the chosen side, so the two grids that share
	 * the column entries stay the same width.
	 */
	public final void insertCol(int split, int order, boolean insertLeft)
	{
		if (split == 0 || split == 2)
		{
			rowGrid.insertColumn(order, insertLeft, true);
			cornerGrid.insertColumn(order, insertLeft, false);
		}
		else if (split == 1 || split == 3)
		{
			colGrid.insertColumn(order, insertLeft, true);
			dataGrid.insertColumn(order, insertLeft, false);
		}
	}
	
	/**
	 * Inserts a row into the lower pair (0 or 3) or the upper pair (1 or 2) of regions.
	 */
	public final void insertRow(int split, int order, boolean insertDown)
	{
		if (split == 0 || split == 3)
		{
			rowGrid.insertRow(order, insertDown, true);
			dataGrid.insertRow(order, insertDown, false);
		}
		else if (split == 1 || split == 2)
		{
			colGrid.insertRow(order, insertDown, true);
			cornerGrid.insertRow(order, insertDown, false);
		}
	}
	
	/**
	 * Returns the data row (type 0) or column (type 1) indices whose header texts on levels
	 * startIndex up to endIndex (exclusive) pass gridGroupBy, taking whole groups: the level
	 * reported in range[0] sets the group size through the span of the cell one level above it. An
	 * unset range, an unknown type or an end past the header levels gives an empty list.
	 */
	public final List<Integer> searchHeader(int type, HeaderParam gridGroupBy)
	{
		List<Integer> resultList = new ArrayList<Integer>();
		List<String> texts = new ArrayList<String>();
		int[] range = new int[1];
		int startIndex = gridGroupBy.getStartIndex();
		int endIndex = gridGroupBy.getEndIndex();
		if ((startIndex == -1) || (endIndex == -1))
			return resultList;
		if ((type != 0) && (type != 1))
			return resultList;
		int len = 0;
		int headerCount = 0;
		if (type == 0)
		{
			len = rowEntries.size();
			headerCount = rowHeaderEntries.size();
			if (endIndex > headerCount)
				return resultList;
			for (int i = 0; i < len;)
			{
				for (int j = startIndex; j < endIndex; j++)
					texts.add(rowGrid.getCell(i, j, true).getText());
				boolean result = gridGroupBy.search(texts, range);
				int temp = i + 1;
				// When range[0] is at or past the last header level, the step stays one entry.
				if (range[0] < headerCount)
				{
					AICellObj temp2 = rowGrid.getCell(i, range[0] - 1, false);
					if (temp2 != null)
						temp = i + temp2.rowSpan;
					else
					{
						IntPair node = new IntPair(rowEntries.get(i).positions, rowHeaderEntries.get(range[0] - 1).positions);
						node = rowGrid.spanIndex.get(node);
						temp = node.first[0] + rowGrid.getCell(node.first[0], node.second[0], false).rowSpan;
					}
				}
				if (result)
					for (int j = i; j < temp; j++)
						resultList.add(j);
				i = temp;
				texts.clear();
			}
		}
		else
		{
			len = colEntries.size();
			headerCount = colHeaderEntries.size();
			if (endIndex > headerCount)
				return resultList;
			for (int i = 0; i < len;)
			{
				for (int j = startIndex; j < endIndex; j++)
					texts.add(colGrid.getCell(j, i, true).getText());
				boolean result = gridGroupBy.search(texts, range);
				int temp = i + 1;
				if (range[0] < headerCount)
				{
					AICellObj temp2 = colGrid.getCell(range[0] - 1, i, false);
					if (temp2 != null)
						temp = i + temp2.colSpan;
				}
				if (result)
					for (int j = i; j < temp; j++)
						resultList.add(j);
				i = temp;
				texts.clear();
			}
		}
		return resultList;
	}
	
	/**
	 * Same search limited to the positions in colIndex, which must be ascending: each tested
	 * position decides for the rest of its group, and the listed positions inside that group
	 * follow its result without a test of their own. A null colIndex searches everything.
	 */
	public final List<Integer> searchHeader(int type, HeaderParam gridGroupBy, List<Integer> colIndex)
	{
		if (colIndex == null)
			return searchHeader(type, gridGroupBy);
		String idxStr = "scopes range = ";
		int listSize = colIndex.size();
		for (int i = 0; i < listSize; i++)
			idxStr += colIndex.get(i) + ", ";
		List<Integer> resultList = new ArrayList<Integer>();
		List<String> texts = new ArrayList<String>();
		int[] range = new int[1];
		int startIndex = gridGroupBy.getStartIndex();
		int endIndex = gridGroupBy.getEndIndex();
		int len = 0;
		int headerCount = 0;
		if ((startIndex == -1) || (endIndex == -1))
			return resultList;
		if ((type != 0) && (type != 1))
			return resultList;
		if (type == 0)
		{
			len = colIndex.size();
			headerCount = rowHeaderEntries.size();
			if (endIndex > headerCount)
				return resultList;
			for (int i = 0, j, c, temp; i < len;)
			{
				c = colIndex.get(i);
				texts.clear();
				for (j = startIndex; j < endIndex; j++)
					texts.add(rowGrid.getCell(c, j, true).getText());
				boolean result = gridGroupBy.search(texts, range);
				if (result)
					resultList.add(c);
				temp = i + 1;
				if (range[0] < headerCount)
				{
					AICellObj temp2 = rowGrid.getCell(c, range[0] - 1, false);
					if (temp2 != null)
						temp = c + temp2.rowSpan;
					else
					{
						IntPair node = new IntPair(rowEntries.get(c).positions, rowHeaderEntries.get(range[0] - 1).positions);
						node = rowGrid.spanIndex.get(node);
						temp = node.first[0] + rowGrid.getCell(node.first[0], node.second[0], false).rowSpan;
					}
				}
				// Example: with colIndex 3, 4, 9 and a group covering rows 3 to 5, position 3 is
				// tested, 4 follows its result, and 9 starts a new test.
				if (++i < temp)
					for (; (i < len) && ((c = colIndex.get(i)) < temp);)
					{
						if (result)
							resultList.add(c);
						i++;
					}
			}
		}
		else
		{
			len = colIndex.size();
			headerCount = colHeaderEntries.size();
			if (endIndex > headerCount)
				return resultList;
			for (int i = 0, j, c, temp; i < len;)
			{
				c = colIndex.get(i);
				texts.clear();
				for (j = startIndex; j < endIndex; j++)
					texts.add(colGrid.getCell(j, c, true).getText());
				boolean result = gridGroupBy.search(texts, range);
				if (result)
					resultList.add(c);
				temp = i + 1;
				if (range[0] < headerCount)
				{
					AICellObj temp2 = colGrid.getCell(range[0] - 1, c, false);
					if (temp2 != null)
						temp = c + temp2.colSpan;
					else
					{
						IntPair node = new IntPair(colHeaderEntries.get(range[0] - 1).positions, colEntries.get(c).positions);
						node = colGrid.spanIndex.get(node);
						temp = node.second[0] + colGrid.getCell(node.first[0], node.second[0], false).colSpan;
					}
				}
				if (++i < temp)
					for (; (i < len) && ((c = colIndex.get(i)) < temp);)
					{
						if (result)
							resultList.add(c);
						i++;
					}
			}
		}
		String idxStr2 = "return scopes range = ";
		listSize = resultList.size();
		for (int i = 0; i < listSize; i++)
			idxStr2 += resultList.get(i) + ", ";
		return resultList;
	}
	
	/**
	 * Emits the whole table into cells and the bounds lists. It hides an invisible value header
	 * row or column, appends the edges starting from the first stored position, and places every
	 * region cell into one matrix with the default style and its span width applied. The grids and
	 * entry lists are released afterwards, so it can run once and no grid method works after it.
	 */
	public final void complete(AIStyleInfo defaultStyle)
	{
		scriptManager.checkTimeOut("complete()start");
		if (valueHeaderVisible == 0)
		{
			if (valueHeaderPosition == 0)
			{
				int m = -1;
				for (int i = rowHeaderEntries.size() - 1; i >= 0; i--)
					if (rowHeaderEntries.get(i).searchText.equals("ValueHeader"))
					{
						m = i;
						break;
					}
				cornerGrid.removeColumn(m, false);
				rowGrid.removeColumn(m, true);
			}
			else
			{
				int m = -1;
				for (int i = colHeaderEntries.size() - 1; i >= 0; i--)
					if (colHeaderEntries.get(i).searchText.equals("ValueHeader"))
					{
						m = i;
						break;
					}
				cornerGrid.removeRow(m, false);
				colGrid.removeRow(m, true);
			}
		}
		// The upper layout rows are the column header levels and the lower ones the data rows; the
		// left layout columns are the row header levels and the right ones the data columns.
		int yUpper = colHeaderEntries.size();
		int yLower = yUpper + rowEntries.size();
		int xLeft = rowHeaderEntries.size();
		int xRight = xLeft + colEntries.size();
		int currentY = yBounds.get(0);
		int currentX = xBounds.get(0);
		// Edges add up the widths, row header levels first and data columns after; each added edge
		// is the right edge of one column.
		for (int i = 0; i < xRight; i++)
		{
			if (i < xLeft)
				currentX += rowHeaderEntries.get(i).count;
			else
				currentX += colEntries.get(i - xLeft).count;
			xBounds.add(currentX);
		}
		List<AICellObj> aicellobjs = null;
		for (int m = 0; m < yLower; m++)
		{
			aicellobjs = new ArrayList<AICellObj>(xRight);
			cells.add(aicellobjs);
			if (m < yUpper)
				currentY += colHeaderEntries.get(m).count;
			else
				currentY += rowEntries.get(m - yUpper).count;
			yBounds.add(currentY);
			for (int n = 0; n < xRight; n++)
			{
				// The region cell itself goes into the matrix without a copy, and covered
				// positions stay null.
				AICellObj cell = null;
				if (m < yUpper)
				{
					if (n < xLeft)
						cell = cornerGrid.getCell(m, n, false);
					else
						cell = colGrid.getCell(m, n - xLeft, false);
				}
				else if (n < xLeft)
					cell = rowGrid.getCell(m - yUpper, n, false);
				else
					cell = dataGrid.getCell(m - yUpper, n - xLeft, false);
				if (cell != null)
				{
					cell.setStyle(defaultStyle);
					// The text layout width runs from the cell's left edge to the edge after its
					// last spanned column.
					cell.setTextLineInfo(xBounds.get(n + cell.colSpan) - xBounds.get(n), defaultStyle);
				}
				aicellobjs.add(cell);
			}
			// Each region row is dropped as soon as it has been placed.
			if (m < yUpper)
			{
				cornerGrid.cells.set(m, null);
				colGrid.cells.set(m, null);
			}
			else
			{
				rowGrid.cells.set(m - yUpper, null);
				dataGrid.cells.set(m - yUpper, null);
			}
		}
		cornerGrid = null;
		colGrid = null;
		rowGrid = null;
		dataGrid = null;
		colEntries = null;
		rowEntries = null;
		rowHeaderEntries = null;
		colHeaderEntries = null;
		scriptManager.checkTimeOut("complete()end");
	}
	
	/**
	 * Splits the table into pages no wider than width and no higher than height and returns them
	 * as rows of AITableGrid pieces. Each piece repeats the corner, the row headers of its rows
	 * and the column headers of its columns, and its edges start at 0. Header cells crossing a
	 * page edge are split in the header grid, so the remainder starts the next page with the same
	 * text. The grids are released afterwards, as in complete(AIStyleInfo).
	 */
	public final List<List<AITable>> complete(int width, int height, AIStyleInfo defaultStyle)
	{
		scriptManager.checkTimeOut("complete()start");
		List<List<AITable>> tables = new ArrayList<List<AITable>>();
		if (valueHeaderVisible == 0)
		{
			if (valueHeaderPosition == 0)
			{
				int m = -1;
				for (int i = rowHeaderEntries.size() - 1; i >= 0; i--)
					if (rowHeaderEntries.get(i).searchText.equals("ValueHeader"))
					{
						m = i;
						break;
					}
				cornerGrid.removeColumn(m, false);
				rowGrid.removeColumn(m, true);
			}
			else
			{
				int m = -1;
				for (int i = colHeaderEntries.size() - 1; i >= 0; i--)
					if (colHeaderEntries.get(i).searchText.equals("ValueHeader"))
					{
						m = i;
						break;
					}
				cornerGrid.removeRow(m, false);
				colGrid.removeRow(m, true);
			}
		}
		int yUpper = colHeaderEntries.size();
		int yLower = yUpper + rowEntries.size();
		int xLeft = rowHeaderEntries.size();
		int xRight = xLeft + colEntries.size();
		int currentY = yBounds.get(0);
		int currentX = xBounds.get(0);
		// Split the columns into pages no wider than width
		List<List<Integer>> pieceXBounds = new ArrayList<List<Integer>>();
		List<Integer> cursorX = new ArrayList<Integer>();
		pieceXBounds.add(cursorX);
		List<Integer> tempX = new ArrayList<Integer>();
		tempX.add(0);
		int total = 0;
		// With row headers 100 wide, data columns 80 wide each and a width of 300, the first page
		// gets edges 0, 100, 180, 260, and the third column opens a page starting 0, 100, 180.
		for (int i = 0; i < xRight; i++)
			if (i < xLeft)
			{
				total += rowHeaderEntries.get(i).count;
				tempX.add(total);
				if (i == xLeft - 1)
				{
					currentX = total;
					cursorX.addAll(tempX);
				}
			}
			else
			{
				int m = colEntries.get(i - xLeft).count;
				// A column that would pass width starts a new page, which begins with the row
				// header edges.
				if (currentX + m > width)
				{
					currentX = total;
					cursorX = new ArrayList<Integer>(tempX);
					pieceXBounds.add(cursorX);
				}
				currentX += m;
				cursorX.add(currentX);
			}
		// Split the rows into pages no higher than height
		List<List<Integer>> pieceYBounds = new ArrayList<List<Integer>>();
		List<Integer> cursorY = new ArrayList<Integer>();
		pieceYBounds.add(cursorY);
		List<Integer> tempY = new ArrayList<Integer>();
		tempY.add(0);
		total = 0;
		for (int i = 0; i < yLower; i++)
			if (i < yUpper)
			{
				total += colHeaderEntries.get(i).count;
				tempY.add(total);
				if (i == yUpper - 1)
				{
					currentY = total;
					cursorY.addAll(tempY);
				}
			}
			else
			{
				int m = rowEntries.get(i - yUpper).count;
				if (currentY + m > height)
				{
					currentY = total;
					cursorY = new ArrayList<Integer>(tempY);
					pieceYBounds.add(cursorY);
				}
				currentY += m;
				cursorY.add(currentY);
			}
		List<AICellObj> aicellobjs = null;
		int pieceXCount = pieceXBounds.size();
		int pieceYCount = pieceYBounds.size();
		boolean isUpperCell = true;
		AITableGrid first = null;
		// Corner cells: the first piece copies and styles them from cornerGrid, and every other
		// piece copies the first piece's cells.
		for (int j = 0; j < pieceYCount; j++)
		{
			List<AITable> row = new ArrayList<AITable>();
			tables.add(row);
			List<Integer> curRowBounds = pieceYBounds.get(j);
			for (int i = 0; i < pieceXCount; i++)
			{
				AITableGrid table = new AITableGrid();
				if (first == null)
					first = table;
				row.add(table);
				table.columnEdges.addAll(pieceXBounds.get(i));
				table.rowEdges.addAll(curRowBounds);
				for (int m = 0; m < yUpper; m++)
				{
					aicellobjs = new ArrayList<AICellObj>(table.columnEdges.size() - 1);
					table.cells.add(aicellobjs);
					for (int n = 0; n < xLeft; n++)
					{
						AICellObj cell = null;
						if (isUpperCell)
							cell = cornerGrid.getCell(m, n, false);
						else
							cell = first.cells.get(m).get(n);
						AICellObj copy = null;
						if (cell != null)
						{
							copy = new AICellObj(cell);
							if (isUpperCell)
							{
								copy.setStyle(defaultStyle);
								copy.setTextLineInfo(table.columnEdges.get(n + copy.colSpan) - table.columnEdges.get(n), defaultStyle);
							}
						}
						aicellobjs.add(copy);
					}
				}
				isUpperCell = false;
			}
		}
		int left = 0;
		int right = 0;
		List<AITable> row = tables.get(0);
		for (int i = 0; i < pieceXCount; i++)
		{
			AITableGrid table = (AITableGrid)row.get(i);
			// right is the exclusive end of this page's data columns, counted from its edges minus
			// the row header edges.
			right += table.columnEdges.size() - xLeft - 1;
			for (int m = 0; m < yUpper; m++)
			{
				aicellobjs = table.cells.get(m);
				for (int n = left; n < right; n++)
				{
					AICellObj cell = colGrid.getCell(m, n, false);
					// A header cell running past the page is split, then merged again as one part
					// up to the page edge and a remainder on the next page carrying the same
					// value.
					if (cell != null && n + cell.colSpan > right)
					{
						int oldMergeLength = cell.colSpan;
						int newMergeLength = right - n;
						int needSplitLength = oldMergeLength - newMergeLength;
						int rowSpan = cell.rowSpan;
						colGrid.splitCell(m, n);
						colGrid.mergeCells(m, n, rowSpan, newMergeLength);
						colGrid.mergeCells(m, n + newMergeLength, rowSpan, needSplitLength);
						colGrid.getCell(m, n + newMergeLength, true).setValue(cell.getValue());
					}
					if (cell != null)
					{
						cell = new AICellObj(cell);
						cell.setStyle(defaultStyle);
						cell.setTextLineInfo(table.columnEdges.get(xLeft + n - left + cell.colSpan) - table.columnEdges.get(xLeft + n - left), defaultStyle);
					}
					aicellobjs.add(cell);
					// The column headers of an x page repeat in the same x page of every later row
					// of pages.
					for (int p = 1; p < pieceYCount; p++)
					{
						AITableGrid table2 = (AITableGrid)tables.get(p).get(i);
						if (cell != null)
							table2.cells.get(m).add(new AICellObj(cell));
						else
							table2.cells.get(m).add(null);
					}
				}
			}
			left = right;
		}
		int top = 0;
		int bottom = 0;
		for (int i = 0; i < pieceYCount; i++)
		{
			row = tables.get(i);
			AITableGrid table = (AITableGrid)row.get(0);
			bottom += table.rowEdges.size() - yUpper - 1;
			for (int m = top; m < bottom; m++)
			{
				aicellobjs = new ArrayList<AICellObj>(table.columnEdges.size() - 1);
				table.cells.add(aicellobjs);
				for (int p = 1; p < pieceXCount; p++)
				{
					AITableGrid table2 = (AITableGrid)row.get(p);
					table2.cells.add(new ArrayList<AICellObj>(table2.columnEdges.size() - 1));
				}
				for (int n = 0; n < xLeft; n++)
				{
					AICellObj cell = rowGrid.getCell(m, n, false);
					// Row header cells crossing the page bottom are split the same way: the first
					// merge keeps the rows up to bottom, and the second starts at bottom with the
					// same value. For a cell at row 8 spanning 5 rows with bottom 10, 2 rows stay
					// and 3 move on.
					if (cell != null && m + cell.rowSpan > bottom)
					{
						int height3 = cell.colSpan;
						int width2 = bottom - m;
						int width3 = cell.rowSpan - width2;
						rowGrid.splitCell(m, n);
						rowGrid.mergeCells(m, n, width2, height3);
						rowGrid.mergeCells(m + width2, n, width3, height3);
						rowGrid.getCell(m + width2, n, true).setValue(cell.getValue());
					}
					if (cell != null)
					{
						cell = new AICellObj(cell);
						cell.setStyle(defaultStyle);
						cell.setTextLineInfo(table.columnEdges.get(n + cell.colSpan) - table.columnEdges.get(n), defaultStyle);
					}
					aicellobjs.add(cell);
					// Row headers repeat across all x pages of the same row of pages.
					for (int p = 1; p < pieceXCount; p++)
					{
						AITableGrid table2 = (AITableGrid)row.get(p);
						if (cell != null)
							table2.cells.get(table2.cells.size() - 1).add(new AICellObj(cell));
						else
							table2.cells.get(table2.cells.size() - 1).add(null);
					}
				}
			}
			top = bottom;
		}
		top = 0;
		bottom = 0;
		for (int j = 0; j < pieceYCount; j++)
		{
			row = tables.get(j);
			bottom += ((AITableGrid)row.get(0)).rowEdges.size() - yUpper - 1;
			left = 0;
			right = 0;
			for (int i = 0; i < pieceXCount; i++)
			{
				AITableGrid table = (AITableGrid)row.get(i);
				int p = yUpper;
				right += table.columnEdges.size() - xLeft - 1;
				for (int m = top; m < bottom; m++)
				{
					aicellobjs = table.cells.get(p++);
					for (int n = left; n < right; n++)
					{
						// Data cells are placed without a copy, each on a single page, and styled
						// against that page's edges.
						AICellObj cell = dataGrid.getCell(m, n, false);
						if (cell != null)
						{
							cell.setStyle(defaultStyle);
							cell.setTextLineInfo(table.columnEdges.get(xLeft + n - left + cell.colSpan) - table.columnEdges.get(xLeft + n - left), defaultStyle);
						}
						aicellobjs.add(cell);
					}
				}
				left = right;
			}
			top = bottom;
		}
		cornerGrid = null;
		colGrid = null;
		rowGrid = null;
		dataGrid = null;
		colEntries = null;
		rowEntries = null;
		rowHeaderEntries = null;
		colHeaderEntries = null;
		scriptManager.checkTimeOut("complete()end");
		return tables;
	}
	
	/**
	 * Builds one page per call, starting at data row rowIndices[0] and column colIndices[0], then
	 * advances those cursors for the next call; the int[] parameters hide the fields of the same
	 * names. orderFirst 0 moves down first and any other value across first. When both cursors
	 * become -1, the grids are released and the next call returns null.
	 */
	public final AITable complete(int width, int height, int[] rowIndices, int[] colIndices, int orderFirst, AIStyleInfo defaultStyle)
	{
		scriptManager.checkTimeOut("complete()start");
		if ((rowIndices[0] == -1 && colIndices[0] == -1) || colHeaderEntries == null)
			return null;
		AITableGrid table = new AITableGrid();
		if (valueHeaderVisible == 0)
		{
			if (valueHeaderPosition == 0)
			{
				int m = -1;
				for (int i = rowHeaderEntries.size() - 1; i >= 0; i--)
					if (rowHeaderEntries.get(i).searchText.equals("ValueHeader"))
					{
						m = i;
						break;
					}
				// The value header is removed on the first call; later calls no longer find it and
				// skip the removal.
				if (m != -1)
				{
					cornerGrid.removeColumn(m, false);
					rowGrid.removeColumn(m, true);
				}
			}
			else
			{
				int m = -1;
				for (int i = colHeaderEntries.size() - 1; i >= 0; i--)
					if (colHeaderEntries.get(i).searchText.equals("ValueHeader"))
					{
						m = i;
						break;
					}
				if (m != -1)
				{
					cornerGrid.removeRow(m, false);
					colGrid.removeRow(m, true);
				}
			}
		}
		int yUpper = colHeaderEntries.size();
		int yLower = rowEntries.size();
		int xLeft = rowHeaderEntries.size();
		int xRight = colEntries.size();
		int summaryColCount = -1;
		int summaryRowCount = -1;
		int currentX = 0;
		table.columnEdges.add(currentX);
		for (int i = 0; i < xLeft; i++)
		{
			currentX += rowHeaderEntries.get(i).count;
			table.columnEdges.add(currentX);
		}
		// Data columns are added until the next one would pass width; summaryColCount is the
		// exclusive end, or the column count when all fit.
		for (int i = colIndices[0]; i < xRight; i++)
		{
			int m = colEntries.get(i).count;
			if (currentX + m > width)
			{
				summaryColCount = i;
				break;
			}
			currentX += m;
			table.columnEdges.add(currentX);
		}
		if (summaryColCount == -1)
			summaryColCount = xRight;
		int currentY = 0;
		table.rowEdges.add(currentY);
		for (int i = 0; i < yUpper; i++)
		{
			currentY += colHeaderEntries.get(i).count;
			table.rowEdges.add(currentY);
		}
		for (int i = rowIndices[0]; i < yLower; i++)
		{
			int m = rowEntries.get(i).count;
			if (currentY + m > height)
			{
				summaryRowCount = i;
				break;
			}
			currentY += m;
			table.rowEdges.add(currentY);
		}
		if (summaryRowCount == -1)
			summaryRowCount = yLower;
		List<AICellObj> aicellobjs = null;
		for (int m = 0; m < yUpper; m++)
		{
			aicellobjs = new ArrayList<AICellObj>(table.columnEdges.size() - 1);
			table.cells.add(aicellobjs);
			for (int n = 0; n < xLeft; n++)
			{
				AICellObj cell = cornerGrid.getCell(m, n, false);
				if (cell != null)
				{
					cell = new AICellObj(cell);
					cell.setStyle(defaultStyle);
					cell.setTextLineInfo(table.columnEdges.get(n + cell.colSpan) - table.columnEdges.get(n), defaultStyle);
				}
				aicellobjs.add(cell);
			}
		}
		for (int m = 0; m < yUpper; m++)
		{
			aicellobjs = table.cells.get(m);
			for (int n = colIndices[0]; n < summaryColCount; n++)
			{
				AICellObj cell = colGrid.getCell(m, n, false);
				if (cell != null)
				{
					// The copy is clipped so that no header cell spans past the page end.
					cell = new AICellObj(cell);
					if (n + cell.colSpan > summaryColCount)
						cell.setColSpan(summaryColCount - n);
				}
				else
				{
					// At a page's first column, a cell covered by a span that started on an
					// earlier page is rebuilt from its owner with the remaining span, clipped to
					// the page; the owner must sit in the same header row.
					IntPair node = new IntPair(m, n);
					IntPair sourceNode = colGrid.spanIndex.get(node);
					if (sourceNode != null && sourceNode.first[0] == m && n == colIndices[0])
					{
						AICellObj sourceCell = colGrid.getCell(sourceNode.first[0], sourceNode.second[0], true);
						cell = new AICellObj(sourceCell);
						int cellMergeLength = sourceCell.colSpan - (colIndices[0] - sourceNode.second[0]);
						if (cellMergeLength > summaryColCount - colIndices[0])
							cellMergeLength = summaryColCount - colIndices[0];
						cell.setColSpan(cellMergeLength);
					}
				}
				if (cell != null)
				{
					cell.setStyle(defaultStyle);
					cell.setTextLineInfo(table.columnEdges.get(xLeft + n - colIndices[0] + cell.colSpan) - table.columnEdges.get(xLeft + n - colIndices[0]), defaultStyle);
				}
				aicellobjs.add(cell);
			}
		}
		for (int m = rowIndices[0]; m < summaryRowCount; m++)
		{
			aicellobjs = new ArrayList<AICellObj>(table.columnEdges.size() - 1);
			table.cells.add(aicellobjs);
			for (int n = 0; n < xLeft; n++)
			{
				AICellObj cell = rowGrid.getCell(m, n, false);
				if (cell != null)
				{
					cell = new AICellObj(cell);
					if (m + cell.rowSpan > summaryRowCount)
						cell.setRowSpan(summaryRowCount - m);
				}
				else
				{
					// Same rebuilding for a row header span that began above the page's first row.
					IntPair node = new IntPair(m, n);
					IntPair sourceNode = rowGrid.spanIndex.get(node);
					if (sourceNode != null && sourceNode.second[0] == n && m == rowIndices[0])
					{
						AICellObj sourceCell = rowGrid.getCell(sourceNode.first[0], sourceNode.second[0], true);
						cell = new AICellObj(sourceCell);
						int cellMergeLength = sourceCell.rowSpan - (rowIndices[0] - sourceNode.first[0]);
						if (cellMergeLength > summaryRowCount - rowIndices[0])
							cellMergeLength = summaryRowCount - rowIndices[0];
						cell.setRowSpan(cellMergeLength);
					}
				}
				if (cell != null)
				{
					cell.setStyle(defaultStyle);
					cell.setTextLineInfo(table.columnEdges.get(n + cell.colSpan) - table.columnEdges.get(n), defaultStyle);
				}
				aicellobjs.add(cell);
			}
		}
		int m = yUpper;
		for (int i = rowIndices[0]; i < summaryRowCount; i++)
		{
			aicellobjs = table.cells.get(m++);
			for (int n = colIndices[0]; n < summaryColCount; n++)
			{
				// Data cells are placed without a copy and styled against this page's edges.
				AICellObj cell = dataGrid.getCell(i, n, false);
				if (cell != null)
				{
					cell.setStyle(defaultStyle);
					cell.setTextLineInfo(table.columnEdges.get(xLeft + n - colIndices[0] + cell.colSpan) - table.columnEdges.get(xLeft + n - colIndices[0]), defaultStyle);
				}
				aicellobjs.add(cell);
			}
		}
		// Cursor example with orderFirst 0, 50 rows and 20 columns: rows 0-29 of columns 0-9 set
		// rowIndices to 30; rows 30-49 set it to 50, which moves colIndices to 10 and rowIndices
		// back to 0; after columns 10-19 reach the last row, both become -1.
		if (orderFirst == 0)
		{
			rowIndices[0] = summaryRowCount;
			if (rowIndices[0] == yLower)
			{
				colIndices[0] = summaryColCount;
				if (colIndices[0] != xRight)
					rowIndices[0] = 0;
				else
				{
					rowIndices[0] = -1;
					colIndices[0] = -1;
				}
			}
		}
		else
		{
			colIndices[0] = summaryColCount;
			if (colIndices[0] == xRight)
			{
				rowIndices[0] = summaryRowCount;
				if (rowIndices[0] != yLower)
					colIndices[0] = 0;
				else
				{
					rowIndices[0] = -1;
					colIndices[0] = -1;
				}
			}
		}
		if (rowIndices[0] == -1 && colIndices[0] == -1)
		{
			cornerGrid = null;
			colGrid = null;
			rowGrid = null;
			dataGrid = null;
			colEntries = null;
			rowEntries = null;
			rowHeaderEntries = null;
			colHeaderEntries = null;
		}
		scriptManager.checkTimeOut("complete()end");
		return table;
	}
	
	/**
	 * Shifts every stored edge by the distance from the first edge to the new position, so the
	 * table keeps its shape; an empty list is left unchanged.
	 */
	public final void move(int x, int y)
	{
		if (!xBounds.isEmpty())
		{
			int offset = x - xBounds.get(0);
			int size = xBounds.size();
			for (int i = 0; i < size; i++)
				xBounds.set(i, xBounds.get(i) + offset);
		}
		if (!yBounds.isEmpty())
		{
			int offset = y - yBounds.get(0);
			int size = yBounds.size();
			for (int i = 0; i < size; i++)
				yBounds.set(i, yBounds.get(i) + offset);
		}
	}
	
	/**
	 * Width of one column by region code: row header levels for 0 and 2, data columns for 1 and 3;
	 * out-of-range orders and unknown codes give 0.
	 */
	public final int getColWidth(int type, int order)
	{
		if (type == 0 || type == 2)
			if (order >= 0 && order < rowHeaderEntries.size())
				return rowHeaderEntries.get(order).count;
			else
				return 0;
		else if (type == 1 || type == 3)
			if (order >= 0 && order < colEntries.size())
				return colEntries.get(order).count;
			else
				return 0;
		return 0;
	}
	
	/**
	 * Height of one row: data rows for 0 and 3, column header levels for 1 and 2, and 0 out of
	 * range.
	 */
	public final int getRowHeight(int type, int order)
	{
		if (type == 0 || type == 3)
			if (order >= 0 && order < rowEntries.size())
				return rowEntries.get(order).count;
			else
				return 0;
		else if (type == 1 || type == 2)
			if (order >= 0 && order < colHeaderEntries.size())
				return colHeaderEntries.get(order).count;
			else
				return 0;
		return 0;
	}
	
	/**
	 * Sum of the column widths on the region's side, 0 for unknown codes.
	 */
	public final int getRegionWidth(int type)
	{
		int width = 0;
		if (type == 0 || type == 2)
			for (int i = 0, n = rowHeaderEntries.size(); i < n; i++)
				width += rowHeaderEntries.get(i).count;
		else if (type == 1 || type == 3)
			for (int i = 0, n = colEntries.size(); i < n; i++)
				width += colEntries.get(i).count;
		return width;
	}
	
	/**
	 * Sum of the row heights on the region's band, 0 for unknown codes.
	 */
	public final int getRegionHeight(int type)
	{
		int height = 0;
		if (type == 0 || type == 3)
			for (int i = 0, n = rowEntries.size(); i < n; i++)
				height += rowEntries.get(i).count;
		else if (type == 1 || type == 2)
			for (int i = 0, n = colHeaderEntries.size(); i < n; i++)
				height += colHeaderEntries.get(i).count;
		return height;
	}
	
	/**
	 * Changes the shared entry, so both regions on that side take the new width; out-of-range
	 * orders are ignored.
	 */
	public final void setColWidth(int type, int order, int width)
	{
		if (type == 0 || type == 2)
		{
			if (order >= 0 && order < rowHeaderEntries.size())
				rowHeaderEntries.get(order).count = width;
		}
		else if (type == 1 || type == 3)
		{
			if (order >= 0 && order < colEntries.size())
				colEntries.get(order).count = width;
		}
	}
	
	/**
	 * Changes the shared row entry for both regions of the band; out-of-range orders are ignored.
	 */
	public final void setRowHeight(int type, int order, int height)
	{
		if (type == 0 || type == 3)
		{
			if (order >= 0 && order < rowEntries.size())
				rowEntries.get(order).count = height;
		}
		else if (type == 1 || type == 2)
		{
			if (order >= 0 && order < colHeaderEntries.size())
				colHeaderEntries.get(order).count = height;
		}
	}
	
	/**
	 * First horizontal edge, or 0 while no position is stored.
	 */
	public final int getLeft()
	{
		if (!xBounds.isEmpty())
			return xBounds.get(0);
		return 0;
	}
	
	/**
	 * Last horizontal edge: the right side after complete(AIStyleInfo), or the latest addPosition
	 * x before it.
	 */
	public final int getRight()
	{
		if (!xBounds.isEmpty())
			return xBounds.get(xBounds.size() - 1);
		return 0;
	}
	
	/**
	 * First vertical edge, or 0 while no position is stored.
	 */
	public final int getTop()
	{
		if (!yBounds.isEmpty())
			return yBounds.get(0);
		return 0;
	}
	
	/**
	 * Last vertical edge, which is the bottom once complete(AIStyleInfo) has appended the row
	 * edges.
	 */
	public final int getBottom()
	{
		if (!yBounds.isEmpty())
			return yBounds.get(yBounds.size() - 1);
		return 0;
	}
	
	/**
	 * Orders tables top to bottom, then left to right by their first edges, and returns 0 for
	 * equal corners. A table at top 10, left 50 sorts before one at top 10, left 80.
	 */
	public final int compareTo(AITable obj)
	{
		AITable table = (AITable)obj;
		CrossTable2 curTable = this;
		int result = 0;
		if (curTable.getTop() < table.getTop())
			result = -1;
		else if (curTable.getTop() > table.getTop())
			result = 1;
		else if (curTable.getLeft() < table.getLeft())
			result = -1;
		else if (curTable.getLeft() > table.getLeft())
			result = 1;
		return result;
	}
}
