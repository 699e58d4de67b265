package com.valtator.html;

import com.valtator.manager.AIStyleInfo;

import java.util.Vector;

public class AIHtmlBlock
{
	public String name;

	public String cgiUrl;

	public int fontSize;

	public int styleIndex = 0;

	public int designHeight;

	public int designWidth;

	public int printStartRow = 0;

	public int printEndRow = 0;

	public int margin = 0;

	public Vector<Vector<ReportCell>> vtDataRow;

	public Vector<Integer> vtRowHeight;

	public Vector<Integer> vtRowType;

	protected AIStyleInfo styleInfo;

	public AIHtmlBlock()
	{
		vtDataRow = new Vector<Vector<ReportCell>>();

		vtRowHeight = new Vector<Integer>();

		vtRowType = new Vector<Integer>();
	}

	public AIHtmlBlock(String sName)
	{
		vtDataRow = new Vector<Vector<ReportCell>>();

		vtRowHeight = new Vector<Integer>();

		vtRowType = new Vector<Integer>();

		name = sName;
	}

	/**
	 * Empties each row vector before dropping it, so any other holder of a row vector also sees it
	 * empty.
	 */
	public void Clear()
	{
		for (int u = 0; u < vtDataRow.size(); u++)
		{
			vtDataRow.get(u).clear();
		}

		vtDataRow.clear();
		vtRowHeight.clear();
		vtRowType.clear();
	}
	
	
	/**
	 * Equality uses name alone; this block's name must be non-null, and the no-argument
	 * constructor leaves it null.
	 */
	public boolean equals(Object obj) 
	{
		if( obj instanceof AIHtmlBlock )
		{
			AIHtmlBlock block = (AIHtmlBlock)obj;
			
			if( name.equals( block.name) )
			{
				return true;
			}
		}
		
		return false;
	}
	
	


} // end of class AIHtmlBlock
