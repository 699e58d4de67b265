/*
 * Models a tree of chart nodes, each holding a name, a title, a value, a list of keys and child
 * nodes, and searches that tree depth-first by name or by key. Static helpers turn bracketed,
 * comma-separated text into int arrays or a font description. A further check reads the plot of
 * the chart in ScriptRun.chart and reports whether it is a pie, spider web or polar plot.
 */
package com.valtator.manager;

import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChartNode {
	// 이름, 타이틀, 속성, 자식 요소
	public ChartNode(AIBandInfo band) {
	}
	
	// 현재 요소에서 해당 이름으로 탐색한다.
	public final ChartNode findByName(String name) {
		// Search is pre-order: this node is tested before its children, and children are tried in
		// list order. The first match found is returned; null means no node in the subtree
		// matches.
		if (this.name.equals(name)) return this;
			
		int count = children.size();
		for (int i = 0; i < count; i++) {
			ChartNode node;
			if ((node = children.get(i).findByName(name)) != null)
				return node;
		}
		return null;
	}
	// 현재 요소에서 해당 키로 탐색한다.
	public final ChartNode findByKey(String key) {
		// A node matches when any entry in its key list equals the key; otherwise children are
		// searched in order, as in findByName.
		if (keys.indexOf(key) != -1) return this;
			
		int count = children.size();
		for (int i = 0; i < count; i++) {
			ChartNode node;
			if ((node = children.get(i).findByKey(key)) != null)
				return node;
		}
		return null;
	}
	
	public static int[] parseTriple(String val) {
		int[] rac = {0, 0, 0};
		// The first and last characters are dropped as delimiters. "(10, 20, 30)" becomes "10, 20,
		// 30", splits into three parts and, with spaces removed, yields {10, 20, 30}; any parts
		// past the third are ignored.
		val = val.substring(1, val.length() - 1);
		String[] splits = val.split(",");
		
		rac[0] = Integer.parseInt(splits[0].replaceAll(" ", ""));
		rac[1] = Integer.parseInt(splits[1].replaceAll(" ", ""));
		rac[2] = Integer.parseInt(splits[2].replaceAll(" ", ""));
		return rac;
	}

	public static int[] parseQuad(String val) {
		int[] rac = {0, 0, 0, 0};
		// Same stripping and splitting as parseTriple, but four parts are read, so "(1, 2, 3, 4)"
		// gives {1, 2, 3, 4}.
		val = val.substring(1, val.length() - 1);
		String[] splits = val.split(",");
		
		rac[0] = Integer.parseInt(splits[0].replaceAll(" ", ""));
		rac[1] = Integer.parseInt(splits[1].replaceAll(" ", ""));
		rac[2] = Integer.parseInt(splits[2].replaceAll(" ", ""));
		rac[3] = Integer.parseInt(splits[3].replaceAll(" ", ""));
		return rac;
	}

	public static Vector parseFontSpec(String val) {
		Vector font = new Vector();
		val = val.substring(1, val.length() - 1);
		String[] splits = val.split(",");
		
		try {
			// The font name's characters are turned back into ISO-8859-1 bytes and re-decoded as
			// EUC-KR. If either charset is unsupported, a fixed Korean font name is used instead.
			font.add(new String(splits[0].replaceAll(" ", "").getBytes("8859_1"), "euc-kr"));
		} catch (UnsupportedEncodingException ex) {
			font.add("굴림");
		}
		
		// The result order is name, size, bold flag (1 or 0), italic flag (2 or 0). Any text other
		// than "true", ignoring case, counts as false.
		font.add(Integer.parseInt(splits[1].replaceAll(" ", "")));
		Boolean b = Boolean.valueOf(splits[2].replaceAll(" ", ""));
		if (b.booleanValue())
			font.add(1);	//BOLD
		else
			font.add(0);
		b = Boolean.valueOf(splits[3].replaceAll(" ", ""));
		if (b.booleanValue())
			font.add(2);	//Italic
		else
			font.add(0);
		
		return font;
	}
	
	/**
	 * name and title start empty rather than null, so findByName can call equals on this.name
	 * directly.
	 */
	String name = "", title = "";
	List<String> keys = new ArrayList<String>();

	String value = "";
	
	List<ChartNode> children = new ArrayList<ChartNode>();
	
	// 현재 차트의 plot이 pie, spider web, polar 등 방사형 plot인지 확인한다.
	public static boolean isRadialPlot()
	{
		boolean radial = false;
		
		// A null plot fails every instanceof test, so the result is false.
		Plot plot = ScriptRun.chart.getPlot();
		if (plot instanceof PiePlot)
			radial = true;
		else if (plot instanceof SpiderWebPlot)
			radial = true;
		else if (plot instanceof PolarPlot)
			radial = true;
		return radial;
	}
}
