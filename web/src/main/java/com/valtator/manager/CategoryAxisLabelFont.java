/*
 * Sets the domain axis title font of a category or XY plot from a font specification parsed by
 * ChartNode.parseFontSpec. Pie, spider-web and polar plots are skipped.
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

import java.awt.Font;
import java.util.Vector;

class CategoryAxisLabelFont implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    // The spec is parsed before the plot checks, so it is read for every plot type.
    Vector word = ChartNode.parseFontSpec(param);
    
    Plot plot;
    
    if ((plot = chart.getPlot()) instanceof PiePlot)
      return;  
    if (plot instanceof SpiderWebPlot)
      return;  
    if (plot instanceof PolarPlot)
      return;  
    if (plot instanceof CategoryPlot) {
      CategoryPlot catplot = (CategoryPlot)chart.getPlot();
      CategoryAxis axis = catplot.getDomainAxis();
      // The Vector is read as the font name at 0, the point size at 1, and two style flags at 2
      // and 3 that are OR-ed together. For example, 1 (Font.BOLD) | 2 (Font.ITALIC) gives 3, bold
      // italic. Elements of other types throw ClassCastException.
      axis.setLabelFont(new Font((String)word.get(0), 
            ((Integer)word
            .get(2)).intValue() | 
            ((Integer)word
            .get(3)).intValue(), ((Integer)word
            .get(1)).intValue()));
      return;
    } 
    if (plot instanceof XYPlot) {
      XYPlot xyplot = (XYPlot)chart.getPlot();
      ValueAxis axis = xyplot.getDomainAxis();
      axis.setLabelFont(new Font((String)word.get(0), 
            ((Integer)word
            .get(2)).intValue() | 
            ((Integer)word
            .get(3)).intValue(), ((Integer)word
            .get(1)).intValue()));
    } 
  }
}
