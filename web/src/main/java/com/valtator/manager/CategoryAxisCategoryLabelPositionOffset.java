/*
 * Sets the category label position offset of a category plot's domain axis from an integer text
 * parameter. Other plots are left as they are, and for them the parameter is not parsed.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;

class CategoryAxisCategoryLabelPositionOffset implements StringAction {
  public void execute(String param) {
    try {
      JFreeChart chart = ScriptRun.chart;
      Plot plot = chart.getPlot();
      
      try {
        if (plot instanceof CategoryPlot) {
          CategoryPlot catplot = (CategoryPlot)chart.getPlot();
          CategoryAxis axis = catplot.getDomainAxis();
          axis.setCategoryLabelPositionOffset(
              Integer.valueOf(param).intValue());
          return;
        } 
      } catch (Exception exception) {
        throw new Exception("ScriptRun #1040 " + exception);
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
