/*
 * Turns the outline of the shared chart's plot on or off, reading the command text as a boolean
 * and rewrapping any failure.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

class PlotOutlineVisible implements ChartCommand {

	@Override
	public void execute(String expr) throws Exception {
		Plot plot = ScriptRun.chart.getPlot();
		try {
			plot.setOutlineVisible(Boolean.valueOf(expr));
		} catch (Exception e) {
			throw new Exception("ScriptRun #1165 " + e);
		}
	}
}
