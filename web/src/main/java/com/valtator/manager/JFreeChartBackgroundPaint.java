/*
 * Sets the shared chart's background to the red, green and blue values ChartNode.parseTriple reads
 * from the argument.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

import java.awt.Color;

class JFreeChartBackgroundPaint implements StringAction {

	JFreeChartBackgroundPaint() {
	}

	@Override
	public void execute(String arg) {
		JFreeChart chart = ScriptRun.chart;
		int[] rgb = ChartNode.parseTriple(arg);
		chart.setBackgroundPaint(new Color(rgb[0], rgb[1], rgb[2]));
	}

}
