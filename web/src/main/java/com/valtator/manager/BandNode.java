/*
 * Builds a tree of nodes, each holding an id, a label, text and a list of values. The tree is
 * searched depth-first in child-list order, and the first match wins. The static parsers drop the
 * first and last characters of their input, split the rest on commas and strip spaces before
 * parsing each part. isRadialPlot reads the shared ScriptRun.chart, so a chart must be set before
 * it is called.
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

/**
 * Tree of band ids and values with child BandNodes; also holds static
 * parsing helpers for chart script values.
 */

public class BandNode {
	public BandNode(AIBandInfo info) {}
	String label = "";
	String id = "";
	String text = "";
	List<String> values = new ArrayList<String>();

	List<BandNode> children = new ArrayList<BandNode>();

	/**
	 * Returns this node if its id matches; otherwise it searches each child's subtree in turn and
	 * returns the first hit, or null when none matches. A null id2Find never matches, because
	 * String.equals(null) is false.
	 */
	public final BandNode findById(String id2Find) { // check existence and
														// return the ref
		BandNode bn;

		if (id.equals(id2Find)) {
			return this;
		}
		final int end = this.children.size();
		for (int i = 0; i < end; i++) {
			if ((bn = children.get(i).findById(id2Find)) != null) return bn;
		}
		return null;
	}

	/**
	 * Returns the first node in preorder whose values list contains value2Find by equals. A
	 * duplicate value deeper in the tree or in a later sibling is never reached.
	 */
	public final BandNode findByValue(String value2Find) { // check existence
															// and return the
															// ref
		BandNode bn;

		if (values.indexOf(value2Find) != -1) {
			return this;
		}
		final int end = this.children.size();
		for (int i = 0; i < end; i++) {
			if ((bn = children.get(i).findByValue(value2Find)) != null) return bn;
		}
		return null;
	}
	
	/**
	 * The outer characters are removed without being checked, so "(12, 34, 56)" gives {12, 34,
	 * 56}. Fewer than three parts throws ArrayIndexOutOfBoundsException, a non-number throws
	 * NumberFormatException, and extra parts are ignored.
	 */
	public static int[] parseRgb(String value) {
		int[] arr = new int[] { 0, 0, 0 };		
		String a = value.substring(1, value.length() - 1);
		String [] sarr = a.split(",");
		arr[0] = Integer.parseInt(sarr[0].replaceAll(" ", ""));
		arr[1] = Integer.parseInt(sarr[1].replaceAll(" ", ""));
		arr[2] = Integer.parseInt(sarr[2].replaceAll(" ", ""));
		return arr;
	}
	/**
	 * Works the same way as parseRgb but reads four parts: "[1, 2, 3, 4]" gives {1, 2, 3, 4}.
	 */
	public static int[] parseInsets(String v) {
		int[] arr = new int[] { 0, 0, 0, 0 };		
		String v2use = v.substring(1, v.length() - 1);
		String [] sarr = v2use.split(",");
		for (int i = 0; i < 4; i++) {
			arr[i] = Integer.parseInt(sarr[i].replaceAll(" ", ""));
		}
		return arr;
	}
	/**
	 * Parses "[name, size, bold, italic]" into a Vector of the name, the size, a bold flag of 1 or
	 * 0 and an italic flag of 2 or 0. For example, "[Serif, 12, true, false]" gives [Serif, 12, 1,
	 * 0]. The values 1 and 2 equal java.awt.Font.BOLD and Font.ITALIC.
	 */
	public static Vector parseFont(String v) {
		Vector v2return = new Vector();

		String v2use = v.substring(1, v.length() - 1);
		String [] sarr = v2use.split(",");
		String fontName;
		try {
			// The name keeps any surrounding spaces and is re-decoded from ISO-8859-1 bytes as
			// EUC-KR.
			fontName = new String(sarr[0].getBytes("8859_1"), "euc-kr");
		} catch (UnsupportedEncodingException u) {
			// If the encoding is unavailable, a fixed default font name is used instead.
			fontName = "굴림";
		}
		v2return.add(fontName);
		v2return.add(Integer.parseInt(sarr[1].replaceAll(" ", "")));
		if (Boolean.valueOf(sarr[2].replaceAll(" ", "")).booleanValue()) {
			v2return.add(1);
		} else {
			v2return.add(0);
		}
		if (Boolean.valueOf(sarr[3].replaceAll(" ", "")).booleanValue()) {
			v2return.add(2);
		} else {
			v2return.add(0);
		}
		return v2return;
	}
	/**
	 * Returns true only for PiePlot, SpiderWebPlot or PolarPlot instances, subclasses included.
	 */
	public static boolean isRadialPlot() {
		boolean rtnValue = false;
		final Plot plot = ScriptRun.chart.getPlot();
		if (plot instanceof PiePlot) {
			rtnValue = true;
		} else if (plot instanceof SpiderWebPlot) {
			rtnValue = true;
		} else if (plot instanceof PolarPlot) {
			rtnValue = true;
		}
		return rtnValue;
	}
}
