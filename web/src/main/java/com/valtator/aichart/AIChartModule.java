package com.valtator.aichart;

import ai.org.jfree.chart.ChartFactory;
import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.data.category.DefaultCategoryDataset;

/**
 * Draws the chart of the properties in AIContext: a bar chart with one series per data column.
 * The template's ChartClass names this class or one derived from it.
 */
public class AIChartModule {

	protected AIChartProperties properties = AIContext.getInstance().getChartProperties();

	public JFreeChart createChart(int index) {
		return ChartFactory.createBarChart(null, null, null, new DefaultCategoryDataset());
	}

	// puts the data into the chart
	public void setChartproperties(JFreeChart chart) {
		String[] lines = properties.data.replaceAll("\r", "").split("\n");
		String[] header = lines[0].split("\t");
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (int row = 1; row < lines.length; row++) {
			String[] cells = lines[row].split("\t");
			for (int series = 1; series < header.length; series++) {
				double value = series < cells.length && !cells[series].equals("") ? Double.parseDouble(cells[series]) : 0;
				dataset.addValue(value, header[series], cells[0]);
			}
		}
		((CategoryPlot) chart.getPlot()).setDataset(dataset);
	}
}
