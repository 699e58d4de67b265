/*
 * Ignores its argument and gives the shared chart a rendering hint set that contains only text
 * antialiasing switched on.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

import java.awt.RenderingHints;

class JFreeChartRenderingHints implements StringAction {

	JFreeChartRenderingHints() {
	}

	@Override
	public void execute(String arg) {
		JFreeChart chart = ScriptRun.chart;
		chart.setRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
	}

}
