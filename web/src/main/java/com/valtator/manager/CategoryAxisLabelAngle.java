/*
 * Rotates the domain axis title of a category or XY plot by an angle parsed from a decimal text
 * parameter. Failures are wrapped as "ScriptRun #1050 ..." and rethrown unchecked.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class CategoryAxisLabelAngle implements StringAction {
  public void execute(String param) {
    try {
      JFreeChart chart = ScriptRun.chart;
      // For plots other than category and XY, execute returns without parsing, so param is not
      // checked at all.
      Plot plot = chart.getPlot();
      
      try {
        if (plot instanceof CategoryPlot) {
          CategoryPlot catplot = (CategoryPlot)chart.getPlot();
          CategoryAxis axis = catplot.getDomainAxis();
          // The angle may be fractional, so "0.5" is accepted. JFreeChart reads this value in
          // radians, so 1 turns the label about 57.3 degrees.
          axis.setLabelAngle(Double.valueOf(param).doubleValue());
          return;
        } 
        if (plot instanceof XYPlot) {
          XYPlot xyplot = (XYPlot)chart.getPlot();
          ValueAxis axis = xyplot.getDomainAxis();
          // "1.5708" gives about a quarter turn, and "-1.5708" turns the other way. Text such as
          // "90deg" throws NumberFormatException, which the catch below wraps.
          axis.setLabelAngle(Double.valueOf(param).doubleValue());
        } 
      } catch (Exception exception) {
        throw new Exception("ScriptRun #1050 " + exception);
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
