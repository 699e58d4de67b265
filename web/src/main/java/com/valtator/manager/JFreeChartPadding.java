/*
 * Sets the shared chart's padding from four integers read by ChartNode.parseQuad, used as top,
 * left, bottom and right.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.ui.RectangleInsets;

class JFreeChartPadding implements StringAction {

	JFreeChartPadding() {
	}

	@Override
	public void execute(String arg) {
		JFreeChart chart = ScriptRun.chart;
		int[] margin = ChartNode.parseQuad(arg);
		chart.setPadding(new RectangleInsets(margin[0], margin[1], margin[2], margin[3]));
	}

}
