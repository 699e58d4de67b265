package com.valtator.chartdirector;

/**
 * Hands the properties of the chart being drawn to the module that draws it.
 */
public class AIChartContext {

	private static final AIChartContext instance = new AIChartContext();

	private AIChartDirectorProperties chartProperties;

	public static AIChartContext getInstance() {
		return instance;
	}

	public void setChartProperties(AIChartDirectorProperties chartProperties) {
		this.chartProperties = chartProperties;
	}

	AIChartDirectorProperties getChartProperties() {
		return chartProperties;
	}
}
