/*
 * Declares the operations of a cross table, an AITable split into the four regions named by the
 * constants below. The methods cover choosing which fields feed rows, columns and values, adding
 * rows of data, sorting, filtering and fixing headers, and inserting or summarising rows and
 * columns. They also cover attaching properties, removing, inserting and merging cells, and
 * completing the table against an AIStyleInfo. The shown code is declarations only, so it fixes no
 * call order.
 */
package com.valtator.manager;

import java.util.List;
import java.util.Map;

public interface AICrossTable extends AITable {
	/**
	 * Region ids for the methods that take a regionType, such as getColSize, getRowSize,
	 * searchHeader, getColWidth and setRowHeight.
	 */
	public static final int ROW_HEADER = 0;
	public static final int COL_HEADER = 1;
	public static final int COLROW_HEADER = 2;
	public static final int VALUE_REGION = 3;	
	
	public abstract void setUseField(List<Integer> rowField, List<Integer> colField, List<Integer> valueField);
	public abstract void addRowData(List<Object> listValue);
	public abstract void sortField(int type, List<Boolean> sort, List<String> customSort);
	public abstract void setValueHeader(int valueType, boolean starAll, List<String> subField);
	public abstract void setValueHeader(String functions, boolean starAll, List<String> subField);
	public abstract void sortField();
	public abstract void setSortHeader(int i, boolean flag);
	public abstract void setCustomSortHeader(int i, String s);
	public abstract void setFixedHeader(int i, String s);
	public abstract void setFilteringField(int i, String s);
	public abstract void initContext();
	public abstract void crossAnalysis();
	/**
	 * The group insert and summary methods select headers with TableParam values, take a
	 * CrossTableFunctor, and return lists of Integer.
	 */
	public abstract List<Integer> insertColsByGroup(TableParam colInfo, TableParam rowInfo, TableParam aValues[], boolean bold, boolean colspan, CrossTableFunctor functor);
	public abstract List<Integer> summaryColsByItem(TableParam colInfo, TableParam itemInfo, String layout, boolean bVisible, boolean bAddSuffix, boolean rmvDup, CrossTableFunctor functor);
	public abstract List<Integer> summaryCols(TableParam colInfo, String layout, boolean bVisible, boolean bAddSuffix, CrossTableFunctor functor);
	public abstract List<Integer> insertRowsByGroup(TableParam rowInfo, TableParam colInfo, TableParam aValues[], boolean bold, boolean colspan, CrossTableFunctor functor);
	public abstract List<Integer> summaryRowsByItem(TableParam rowInfo, TableParam itemInfo, String layout, boolean bVisible, boolean bAddSuffix, boolean rmvDup, CrossTableFunctor functor);
	public abstract List<Integer> summaryRows(TableParam rowInfo, String layout, boolean bVisible, boolean bAddSuffix, CrossTableFunctor functor);
	public abstract List<List<Integer>> summary(int layoutType, String layout, boolean bVisible, boolean bAddSuffix, CrossTableFunctor functor);
	public abstract List<Integer> addColHeaderProperty(TableParam colInfo, Map<String, String> property, boolean bIncludeRowAll, boolean bRegionOnly, boolean bSetStyle);
	public abstract List<Integer> addRowHeaderProperty(TableParam rowInfo, Map<String, String> property, boolean bIncludeColAll, boolean bRegionOnly, boolean bSetStyle);
	public abstract void addDataProperty(TableParam rowInfo, TableParam colInfo, Map<String, String> property);
	/**
	 * Removal comes in two forms: by header match through a HeaderParam, returning an int, or by
	 * start index and count.
	 */
	public abstract int removeCol(HeaderParam headerparam);
	public abstract int removeRow(HeaderParam headerparam);
	public abstract void removeCol(int idx, int cnt);
	public abstract void removeRow(int idx, int cnt);
	public abstract void insertRow(int idx, int cnt, boolean isCopy);
	public abstract void insertCol(int idx, int cnt, boolean isCopy);
	/**
	 * complete has three overloads: one returns nothing, one returns a nested list of AITable
	 * pieces for a current row and column, and one takes row-height and column-width arrays and
	 * returns a single AITable.
	 */
	public abstract void complete(AIStyleInfo info);
	public abstract List<List<AITable>> complete(int currrow, int currcol, AIStyleInfo info);
	public abstract AICellObj getCell(int i, int j, int k, boolean flag);
	public abstract boolean mergeCell(int i, int j, int k, int l, int i1);
	public abstract boolean clearMergeCell(int i, int j, int k);
	public abstract int getColSize(int regionType);
	public abstract int getRowSize(int regionType);
	public abstract List<Integer> searchHeader(int regionType, HeaderParam headerparam);
	public abstract List<Integer> searchHeader(int regionType, HeaderParam headerparam, List<Integer> valueList);
	public abstract AITable complete(int i, int j, int aRowHeight[], int aColWidth[], int k, AIStyleInfo info);
	public abstract int getColWidth(int regionType, int colIdx);
	public abstract int getRowHeight(int regionType, int rowIdx);
	public abstract int getRegionWidth(int regionType);
	public abstract int getRegionHeight(int regionType);
	public abstract void setColWidth(int regionType, int colIdx, int width);
	public abstract void setRowHeight(int regionType, int rowIdx, int height);
}
