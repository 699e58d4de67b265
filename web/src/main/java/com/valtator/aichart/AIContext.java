package com.valtator.aichart;

/**
 * Hands the properties of the chart being drawn to the module that draws it.
 */
public class AIContext {

	private static final AIContext instance = new AIContext();

	private AIChartProperties chartProperties;

	public static AIContext getInstance() {
		return instance;
	}

	public void setChartProperties(AIChartProperties chartProperties) {
		this.chartProperties = chartProperties;
	}

	AIChartProperties getChartProperties() {
		return chartProperties;
	}
}
