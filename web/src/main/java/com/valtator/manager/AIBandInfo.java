package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AIBandInfo
{
	private List<BandIndex> bands;
	
	public	AIBandInfo(AIreqres reqres) 
	{
		bands = new ArrayList<BandIndex>();
	
		reqres.getLogger();
	}
	
	/**
	 * Reads the first child of xml as the band list. Each child of it is a sub report (name,
	 * form), its children are frames, and theirs are bands; frames always get type "frame".
	 */
	public  final void load( AIXmlStruct xml )
	{
		AIXmlStruct	elemBandList = xml.getChildElement(0);
		
		int size = elemBandList.getChildElementSize();
		
		for( int u = 0; u < size; u++)
		{
			AIXmlStruct	elemSubreport = elemBandList.getChildElement(u);
			
			BandIndex entry = new BandIndex(this);
			
			entry.name = elemSubreport.getAttribValue("name");
			entry.id = elemSubreport.getAttribValue("form");
			
			
			int findex = elemSubreport.getChildElementSize();
			
			for( int f = 0; f < findex; f++)
			{
				AIXmlStruct	elemFrame = elemSubreport.getChildElement(f);
				
				ChartNode frame = new ChartNode(this);
				
				frame.title = "frame";
				
				frame.name = elemFrame.getAttribValue("name");
				
				int bindex = elemFrame.getChildElementSize();
			
				for( int b = 0; b < bindex; b++)
				{
					AIXmlStruct	elemBand = elemFrame.getChildElement(b);
					
					ChartNode	band = new ChartNode(this);
					
					band.name = elemBand.getAttribValue("name");
					band.title = elemBand.getAttribValue("type");
					
					String objs = elemBand.getAttribValue("object");
					
					// The object list is split on '|', and StringTokenizer skips empty tokens, so
					// "a||b" yields [a, b].
					if( objs != null && !objs.equals("") )
					{
						StringTokenizer		st = new StringTokenizer(objs, "|");
						
						while( st.hasMoreTokens() )
						{	
							band.keys.add( st.nextToken() );
						}
					}			
				
					// A band naming a parent is nested under the node frame.findByName returns. A
					// null result makes the add below throw, so the parent band must be resolvable
					// when this band is read.
					String parent = elemBand.getAttribValue("parent");
					
					if( parent != null && !parent.equals("") )
					{
						band.value = parent;
						
						ChartNode	parentRule = frame.findByName(band.value);
						
						parentRule.children.add(band);
					}
					else
					{
						frame.children.add(band);
					}
				}
				
				entry.entries.add(frame);
			}
			
			bands.add(entry);
		}
	}
	
	/**
	 * Writes the tree back as lines, each starting with TAB and ending with CRLF, with attribute
	 * values wrapped in DBQ. Every depth uses the same single TAB.
	 */
	final public String toText(String TAB, String CRLF, String DBQ)
	{
		StringBuilder	sb = new StringBuilder();
		
		sb.append( TAB + "BandList" + CRLF);
		
		sb.append( TAB + "AIReport" + CRLF);
		
		int cnt = bands.size();
		
		for( int u = 0; u < cnt; u++)
		{
			BandIndex entry = bands.get(u);
			
			sb.append( TAB + "AISubReport name=" + DBQ + entry.name + DBQ +
					        " form=" + DBQ + entry.id + DBQ + CRLF);
			
			int fcnt = entry.entries.size();
			
			for( int f = 0; f < fcnt; f++)
			{
				ChartNode	frame = entry.entries.get(f);
				
				sb.append( TAB + "AIFrame name=" + DBQ + frame.name + DBQ + CRLF);
				
				int	bcnt = frame.children.size();
				
				for( int b = 0; b < bcnt; b++)
				{
					ChartNode	band = frame.children.get(b);
					
					appendBand( band, sb, TAB, CRLF, DBQ);
				}
				
				sb.append( TAB + "/AIFrame" + CRLF);
			}
			
			sb.append( TAB + "/AISubReport" + CRLF);
		}
		
		sb.append( TAB + "/AIReport" + CRLF);
		
		sb.append( TAB + "/BandList" + CRLF);
		
		return sb.toString();
	}

	private  void	appendBand( ChartNode band, StringBuilder sb, String TAB,
												String CRLF, String DBQ)
	{
		sb.append( TAB + "AIBand name=" + DBQ + band.name + DBQ +
										      " type=" + DBQ + band.title + DBQ );
		
		// An empty parent is left out; band.value must not be null here.
		if( !band.value.equals("") )
		{
			sb.append( " parent=" + DBQ + band.value + DBQ);
		}
		
		int cnt = band.keys.size();
		
		if( cnt != 0 )
		{
			// Rejoins objects with '|', the reverse of the split in load.
			sb.append( " object=" + DBQ);
			
			for( int u = 0; u < cnt; u++)
			{
				if( u != 0 )
				{
					sb.append("|");
				}
				
				sb.append( band.keys.get(u) );
			}
			
			sb.append(DBQ);
		}
		
		
		// The band's own line is closed before its children are written, depth first.
		sb.append( "/" + CRLF);
		
		cnt = band.children.size();
		
		for( int u = 0; u < cnt; u++)
		{
			ChartNode	child = band.children.get(u);
			
			appendBand( child, sb, TAB, CRLF, DBQ);
		}
	}
	
	/**
	 * An empty prefix returns null without searching, and a null prefix throws. Otherwise the
	 * first sub report whose findEntry matches wins.
	 */
	final public ChartNode	findRule( String prefix )
	{
		ChartNode	ret = null;
		
		if( !prefix.equals("") )
		{
			int	cnt = bands.size();
			
			for( int u = 0; u < cnt; u++)
			{
				BandIndex	input = bands.get(u);

				ret = input.findEntry(prefix);
				
				if( ret != null )
					break;
			}
		}
		
		return ret;
	}

	/**
	 * Returns the name of the first sub report whose findEntry matches, or "" when none does.
	 */
	final public String	findBandName( String variable )
	{
		String	ret = "";
		
		ChartNode ruleFind = null;
		
			int cnt = bands.size();
			
			for( int u = 0; u < cnt; u++)
			{
				BandIndex	groupEntry = bands.get(u);
				
				ruleFind = groupEntry.findEntry(variable);
				
				if( ruleFind != null )
				{
					ret = bands.get(u).name;
					
					break;
				}
			}	
		
		return ret;
	}

	/**
	 * Searches frame children in sub report order, then frame order, and stops at the first hit;
	 * returns null when nothing matches.
	 */
	final public ChartNode	findRuleInBands( String variable )
	{
		ChartNode	ret = null;
		
		int cnt = bands.size();
		
		for( int u = 0; u < cnt; u++)
		{
			BandIndex	groupEntry = bands.get(u);
			
			// search the children of every frame of this sub report
			int fcnt = groupEntry.entries.size();
			
			for( int f = 0; f < fcnt; f++)
			{
				ret = groupEntry.entries.get(f).findByName(variable);
				
				if( ret != null )
					break;
			}
			
			if( ret != null )
				break;
		
		}
	
		return ret;
	}

}
