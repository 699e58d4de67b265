/*
 * Paints the background of the shared chart's main title with the colour parsed from the command
 * text, using the first three values as red, green and blue.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

import java.awt.Color;

class TextTitleBackgroundPaint implements ChartCommand {

	@Override
	public void execute(String expr) throws Exception {
		JFreeChart chart = ScriptRun.chart;
		
		TextTitle tt = chart.getTitle();
		int[] rgb = BandNode.parseRgb(expr);
		tt.setBackgroundPaint(new Color(rgb[0], rgb[1], rgb[2]));
	}
}
