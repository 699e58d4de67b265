/*
 * Colours one series of the shared chart from text of the form "<field>;<rgb>". The series index
 * is the two digits at positions 7 and 8 of the first field, and the second field is parsed into
 * red, green and blue values. The plot type picks what gets painted: renderer series for category
 * and XY plots, pie sections, spider-web series, or polar gridlines.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;
import ai.org.jfree.chart.renderer.category.CategoryItemRenderer;
import ai.org.jfree.chart.renderer.category.LineAndShapeRenderer;
import ai.org.jfree.chart.renderer.xy.XYItemRenderer;

import java.awt.Color;
import java.awt.GradientPaint;

class SeriesSeriesPaint implements ChartCommand {

	@Override
	public void execute(String expr) throws Exception {
	
		JFreeChart chart = ScriptRun.chart;
		
		Plot plot = chart.getPlot();
		
		String[] parms = expr.split(";");
		
		int[] rgb = BandNode.parseRgb(parms[1]);

		// For a nine-character first field ending in "12", the index is 12; a shorter field throws
		// StringIndexOutOfBoundsException.
		int indx = Integer.parseInt(parms[0].substring(7, 9));

		// Both ends share one point and one colour, so the paint is a solid colour.
		GradientPaint paint = new GradientPaint(
				0.0f, 0.0f, new Color(rgb[0], rgb[1], rgb[2]), 
				0.0f, 0.0f, new Color(rgb[0], rgb[1], rgb[2]));
	
		if (plot instanceof CategoryPlot) {
			CategoryPlot cPlot = (CategoryPlot)chart.getPlot();
			if (cPlot.getRendererCount() == 1) {
				CategoryItemRenderer r = cPlot.getRenderer();
				r.setSeriesPaint(indx, paint);
			} else {
				// With more than one renderer, the last index across datasets 0 and 1 belongs to
				// series 0 of renderer 1. For example, 3 rows plus 1 row gives 4, so index 3 goes
				// to the line renderer and indexes 0 to 2 go to the main renderer.
				int s = cPlot.getDataset(0).getRowCount() + cPlot.getDataset(1).getRowCount();
				if (indx == s - 1) {
					LineAndShapeRenderer r = (LineAndShapeRenderer)cPlot.getRenderer(1);
					r.setSeriesPaint(0, paint);
				} else {
					CategoryItemRenderer r = cPlot.getRenderer();
					r.setSeriesPaint(indx, paint);
				}
			}
		} else if (plot instanceof XYPlot) {
			XYPlot xyPlot = (XYPlot)chart.getPlot();
			XYItemRenderer r = xyPlot.getRenderer();
			r.setSeriesPaint(indx, paint);
		} else if (plot instanceof PiePlot) {  // Pie
			PiePlot pPlot = (PiePlot)chart.getPlot();
			pPlot.setSectionPaint(indx, new Color(rgb[0], rgb[1], rgb[2]));
		} else if (plot instanceof SpiderWebPlot) {
			SpiderWebPlot sPlot = (SpiderWebPlot)chart.getPlot();
			sPlot.setSeriesPaint(indx, new Color(rgb[0], rgb[1], rgb[2]));
		} else if (plot instanceof PolarPlot) {
			PolarPlot pPlot = (PolarPlot)chart.getPlot();
			// Index 0 paints the angle gridlines and index 1 the radius gridlines; other indexes
			// change nothing.
			if (indx == 0) {
				pPlot.setAngleGridlinePaint(new Color(rgb[0], rgb[1], rgb[2]));
			} else if (indx == 1) {
				pPlot.setRadiusGridlinePaint(new Color(rgb[0], rgb[1], rgb[2]));
			}
		}
	}
}
