/*
 * Picks one of five preset category label orientations for a category plot's domain axis by name.
 * Pie, spider-web, polar, XY and any other non-category plot return unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.CategoryLabelPositions;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;

class CategoryAxisCategoryLabelPositions implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    CategoryAxis axis;
    Plot plot;
    if ((plot = chart.getPlot()) instanceof PiePlot)
      return;  
    if (plot instanceof SpiderWebPlot)
      return;  
    if (plot instanceof PolarPlot)
      return;  
    if (plot instanceof XYPlot)
      return; 
    if (plot instanceof CategoryPlot) {
      CategoryPlot catplot = (CategoryPlot)chart.getPlot();
      axis = catplot.getDomainAxis();
    } else {
      return;
    } 
    
    // Names are matched exactly and with case in the order UP_45, UP_90, STANDARD, DOWN_45,
    // DOWN_90. "up_45" or any other text leaves the axis unchanged, and a null param throws
    // NullPointerException here.
    if (param.equals("UP_45")) {
      axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      return;
    } 
    if (param.equals("UP_90")) {
      axis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
      return;
    } 
    if (param.equals("STANDARD")) {
      axis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
      return;
    } 
    if (param.equals("DOWN_45")) {
      axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
      return;
    } 
    if (param.equals("DOWN_90")) {
      axis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
      return;
    } 
  }
}
