/*
 * Keeps a list of chart node entries and looks a label up by asking each entry in list order with
 * findByKey. It returns the first non-null match, or null when no entry matches or the list is
 * empty.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Band Object Index
 */
public final class BandIndex
{
	String name = "";
	String id = "";
	List<ChartNode> entries = new ArrayList<ChartNode>();
	
	public BandIndex( AIBandInfo root )
	{}
	
	public final ChartNode findEntry( String label )
	{
		for( int i = 0, size = entries.size(); i < size; ++i )
		{
			ChartNode entry = entries.get( i ).findByKey( label );
			if( entry != null )  return entry;
		}
		return null;
	}
}
