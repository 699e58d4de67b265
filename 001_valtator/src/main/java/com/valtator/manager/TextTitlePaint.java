/*
 * Parses a bracketed red, green, blue triple with BandNode.parseRgb and sets it as the chart
 * title's color.
 */
package com.valtator.manager;

import ai.org.jfree.chart.title.TextTitle;

import java.awt.Color;

class TextTitlePaint implements ChartCommand {
	public void execute(String value) {
		TextTitle tt = ScriptRun.chart.getTitle();
		int [] arr = BandNode.parseRgb(value);
		// java.awt.Color throws IllegalArgumentException for any component outside 0 to 255.
		tt.setPaint(new Color(arr[0], arr[1], arr[2]));			
	}
}
