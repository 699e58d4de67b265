/*
 * Sets the width of the domain axis line of a category or XY plot from a decimal text parameter.
 * Parse or stroke errors are wrapped with the prefix "ScriptRun #1030 " and rethrown unchecked.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.BasicStroke;

class CategoryAxisAxisLineStroke implements StringAction {
  public void execute(String param) {
    try {
      JFreeChart chart = ScriptRun.chart;
      float width;
      Plot plot = chart.getPlot();
      
      try {
        // "2.5" gives a stroke 2.5 wide. "abc" throws NumberFormatException, and "-1" makes
        // BasicStroke throw IllegalArgumentException; the catch below wraps both. Parsing comes
        // before the type checks, so it runs for every plot.
        width = Float.valueOf(param).floatValue();
        
        if (plot instanceof CategoryPlot) {
          CategoryPlot catplot = (CategoryPlot)chart.getPlot();
          CategoryAxis axis = catplot.getDomainAxis();
          axis.setAxisLineStroke(
              new BasicStroke(width));
          return;
        } 
        if (plot instanceof XYPlot) {
          XYPlot xyplot = (XYPlot)chart.getPlot();
          ValueAxis axis = xyplot.getDomainAxis();
          axis.setAxisLineStroke(new BasicStroke(width));
        } 
      } catch (Exception exception) {
        throw new Exception("ScriptRun #1030 " + exception);
      } 
    } catch (Throwable thrown) {
      // rethrow never returns normally, so the wrapped Exception leaves execute as it is, even
      // though execute declares no checked exceptions.
      throw rethrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
