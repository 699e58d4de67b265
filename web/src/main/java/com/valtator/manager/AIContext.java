/*
 * Gives access to a grid: its row and column counts, an object per cell, and per-index widths and
 * heights.
 */
package com.valtator.manager;

public interface AIContext {
	public int getRowSize();
	
	public int getColSize();
	
	public void setObjectValue(int row, int col, Object obj);
	
	public Object getObjectValue(int row, int col);
	
	public int getWidth(int row);
	
	public void setWidth(int col, int width);
	
	public int getHeight(int row);
	
	public void setHeight(int row, int height);	
}
