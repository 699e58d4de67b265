/*
 * Sets the shared chart's border color to the red, green and blue values ChartNode.parseTriple
 * reads from the argument.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

import java.awt.Color;

class JFreeChartBorderPaint implements StringAction {

	JFreeChartBorderPaint() {
	}

	@Override
	public void execute(String arg) {
		JFreeChart chart = ScriptRun.chart;
		int[] rgb = ChartNode.parseTriple(arg);
		chart.setBorderPaint(new Color(rgb[0], rgb[1], rgb[2]));
	}

}
