/*
 * Sets the main title's border from four values parsed from the command text, passed as top, left,
 * bottom, right.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

class TextTitleBorder implements ChartCommand {

	@Override
	public void execute(String expr) throws Exception {

		JFreeChart chart = ScriptRun.chart;

		TextTitle tt = chart.getTitle();

		int[] ins = BandNode.parseInsets(expr);
		tt.setBorder(ins[0], ins[1], ins[2], ins[3]);
	}
}
