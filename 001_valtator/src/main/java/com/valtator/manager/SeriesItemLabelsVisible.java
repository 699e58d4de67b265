/*
 * Makes the item labels of one series visible on the shared chart, with the series index read from
 * the command text as an integer. For category and XY plots it also switches the range axis to
 * integer tick units and adds a 15% upper margin, leaving room above the highest value. The pie,
 * spider-web and polar branches only read the plot and change nothing.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import ai.org.jfree.chart.labels.StandardXYItemLabelGenerator;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;
import ai.org.jfree.chart.renderer.category.CategoryItemRenderer;
import ai.org.jfree.chart.renderer.xy.XYItemRenderer;

class SeriesItemLabelsVisible implements ChartCommand {

	@Override
	public void execute(String expr) throws Exception {

		JFreeChart chart = ScriptRun.chart;
		
		int indx = Integer.parseInt(expr);

		Plot plot = chart.getPlot();
		
		if (plot instanceof CategoryPlot) {
			CategoryPlot cplot = (CategoryPlot)chart.getPlot();
			// The cast requires the range axis to be a NumberAxis; any other axis type throws
			// ClassCastException.
			NumberAxis vAxis = ((NumberAxis)cplot.getRangeAxis());
			vAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			vAxis.setUpperMargin(0.15);
			CategoryItemRenderer cRenderer = cplot.getRenderer();
			// A new standard generator replaces the renderer's base generator on every call, so
			// visible labels have text to show.
			cRenderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
			cRenderer.setSeriesItemLabelsVisible(indx, Boolean.TRUE);
		} else if (plot instanceof XYPlot) {
			XYPlot xyplot = (XYPlot)chart.getPlot();
			NumberAxis vAxis = ((NumberAxis)xyplot.getRangeAxis());
			vAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			vAxis.setUpperMargin(0.15);
			XYItemRenderer xyRenderer = xyplot.getRenderer();
			xyRenderer.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
			xyRenderer.setSeriesItemLabelsVisible(indx, Boolean.TRUE);
		} else if (plot instanceof PiePlot) {  // Pie
			chart.getPlot();
		} else if (plot instanceof SpiderWebPlot) {
			chart.getPlot();
		} else if (plot instanceof PolarPlot) {
			chart.getPlot();
		}

	}
}
