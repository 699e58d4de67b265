/*
 * Sets the colour of the domain axis line on the chart in ScriptRun.chart from an RGB text
 * parameter, and changes only category and XY plots.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Color;

class CategoryAxisAxisLinePaint implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    
    // The parameter is parsed before any plot check, so it is read even when the plot type is then
    // skipped.
    int[] RGB = ChartNode.parseTriple(param);
    
    if (chart.getPlot() instanceof PiePlot)
      return;  
    if (chart.getPlot() instanceof SpiderWebPlot)
      return;  
    if (chart.getPlot() instanceof PolarPlot)
      return; 
    if (chart.getPlot() instanceof CategoryPlot) {
      CategoryPlot plot = (CategoryPlot)chart.getPlot();
      CategoryAxis axis = plot.getDomainAxis();
      // Each component must lie in 0–255, or the Color constructor throws
      // IllegalArgumentException.
      axis.setAxisLinePaint(new Color(RGB[0], RGB[1], RGB[2]));
      return;
    } 
    if (chart.getPlot() instanceof XYPlot) {
      XYPlot plot = (XYPlot)chart.getPlot();
      ValueAxis axis = plot.getDomainAxis();
      axis.setAxisLinePaint(new Color(RGB[0], RGB[1], RGB[2]));
    } 
  }
}
