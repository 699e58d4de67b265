/*
 * Colours the domain axis title of a category or XY plot from an RGB text parameter parsed by
 * ChartNode.parseTriple.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Color;

class CategoryAxisLabelPaint implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    Plot plot;
    if ((plot = chart.getPlot()) instanceof PiePlot)
      return;  
    if (plot instanceof SpiderWebPlot)
      return;  
    if (plot instanceof PolarPlot)
      return;  
    // The triple is parsed only after pie, spider-web and polar plots have returned, so for those
    // plots param is never read.
    int[] RGB = ChartNode.parseTriple(param);
    if (plot instanceof CategoryPlot) {
      CategoryPlot catplot = (CategoryPlot)chart.getPlot();
      CategoryAxis axis = catplot.getDomainAxis();
      // Components outside 0–255 make the Color constructor throw IllegalArgumentException, which
      // is not caught here.
      axis.setLabelPaint(new Color(RGB[0], RGB[1], RGB[2]));
    } else if (plot instanceof XYPlot) {
      XYPlot xyplot = (XYPlot)chart.getPlot();
      ValueAxis axis = xyplot.getDomainAxis();
      axis.setLabelPaint(new Color(RGB[0], RGB[1], RGB[2]));
    } 
  }
}
