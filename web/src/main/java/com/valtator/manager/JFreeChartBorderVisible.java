/*
 * Turns the shared chart's border on or off only for exactly true or false; any other value, even
 * TRUE, changes nothing.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

class JFreeChartBorderVisible implements StringAction {

	JFreeChartBorderVisible() {
	}

	@Override
	public void execute(String arg) {
		JFreeChart chart = ScriptRun.chart;

		if (arg.equals("true")) {
			chart.setBorderVisible(true);
			return;
		}

		if (arg.equals("false")) {
			chart.setBorderVisible(false);
		}
	}

}
