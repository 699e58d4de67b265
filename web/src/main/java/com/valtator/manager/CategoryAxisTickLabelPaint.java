/*
 * Colours the domain axis tick labels of a category or XY plot, or the labels of a spider-web
 * plot, from an RGB triple parsed by ChartNode.parseTriple. Other plots are left unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Color;

class CategoryAxisTickLabelPaint implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    Plot plot = chart.getPlot();
    
    // The triple is parsed for every plot type, including those that are then left unchanged.
    int[] RGB = ChartNode.parseTriple(param);
    if (plot instanceof CategoryPlot) {
      CategoryPlot catplot = (CategoryPlot)chart.getPlot();
      CategoryAxis axis = catplot.getDomainAxis();
      axis.setTickLabelPaint(new Color(RGB[0], RGB[1], RGB[2]));
    } else if (plot instanceof XYPlot) {
      XYPlot xyplot = (XYPlot)chart.getPlot();
      ValueAxis axis = xyplot.getDomainAxis();
      axis.setTickLabelPaint(new Color(RGB[0], RGB[1], RGB[2]));
    } else if (plot instanceof SpiderWebPlot) {
      SpiderWebPlot spiderPlot = 
        (SpiderWebPlot)chart.getPlot();
      // Each component must be in 0–255, or Color throws IllegalArgumentException.
      spiderPlot.setLabelPaint(new Color(RGB[0], RGB[1], RGB[2]));
    } 
  }
}
