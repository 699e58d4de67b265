/*
 * Shows or hides the domain axis line of a category or XY plot from a boolean text parameter.
 * Other plot types are left unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class CategoryAxisAxisLineVisible implements StringAction {
  public void execute(String param) {
    try {
      JFreeChart chart = ScriptRun.chart;
      Plot plot = chart.getPlot();
      
      try {
        if (plot instanceof CategoryPlot) {
          CategoryPlot catplot = (CategoryPlot)chart.getPlot();
          CategoryAxis axis = catplot.getDomainAxis();
          // Boolean.valueOf gives true only for "true" in any letter case. It does not throw, so
          // "yes", "1" or null hide the line instead of failing.
          axis.setAxisLineVisible(Boolean.valueOf(param));
          return;
        } 
        if (plot instanceof XYPlot) {
          XYPlot xyplot = (XYPlot)chart.getPlot();
          ValueAxis axis = xyplot.getDomainAxis();
          axis.setAxisLineVisible(Boolean.valueOf(param));
        } 
      } catch (Exception exception) {
        // Failures raised after the plot lookup get the prefix "ScriptRun #1035 " and are rethrown
        // unchecked by rethrow.
        throw new Exception("ScriptRun #1035 " + exception);
      } 
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
