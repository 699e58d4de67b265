package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

import java.awt.Color;

class JFreeChartBackgroundPaint implements ChartCommand {

	JFreeChartBackgroundPaint() {
	}

	@Override
	public void execute(String arg) {
		JFreeChart chart = ScriptRun.chart;
		int[] rgb = BandNode.parseRgb(arg);
		chart.setBackgroundPaint(new Color(rgb[0], rgb[1], rgb[2]));
	}

}
