package com.valtator.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.XYChart;

/**
 * Draws the chart of the properties in AIChartContext: a bar chart of the template's size with one
 * bar layer per data series. The template's ChartClass names this class or one derived from it.
 */
public class AIChartDirectorModule {

	protected AIChartDirectorProperties properties = AIChartContext.getInstance().getChartProperties();

	public BaseChart createChart(int index) {
		int width = Integer.parseInt(properties.getRootNode().getChild("BaseChartProperties").getChildText("width").trim());
		int height = Integer.parseInt(properties.getRootNode().getChild("BaseChartProperties").getChildText("height").trim());
		return new XYChart(width, height);
	}

	// puts the data into the chart
	public void setChartproperties(BaseChart chart) {
		String[] lines = properties.data.replaceAll("\r", "").split("\n");
		int seriesCount = lines[0].split("\t").length - 1;
		for (int series = 1; series <= seriesCount; series++) {
			double[] values = new double[lines.length - 1];
			for (int row = 1; row < lines.length; row++) {
				String[] cells = lines[row].split("\t");
				values[row - 1] = series < cells.length && !cells[series].equals("") ? Double.parseDouble(cells[series]) : 0;
			}
			((XYChart) chart).addBarLayer(values);
		}
	}
}
