/*
 * Switches the shared chart's text antialiasing only for exactly true or false; any other value
 * leaves it unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

class JFreeChartTextAntiAlias implements StringAction {

	JFreeChartTextAntiAlias() {
	}

	@Override
	public void execute(String arg) {
		JFreeChart chart = ScriptRun.chart;

		if (arg.equals("true")) {
			chart.setTextAntiAlias(true);
			return;
		}
		if (arg.equals("false")) {
			chart.setTextAntiAlias(false);
		}
	}

}
