/*
 * Sets the domain axis title of a category or XY plot from text that is first re-decoded from
 * ISO-8859-1 bytes as EUC-KR. Pie, spider-web and polar plots are skipped before any decoding.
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

import java.io.UnsupportedEncodingException;

class CategoryAxisLabel implements StringAction {
  public void execute(String param) {
    try {
      JFreeChart chart = ScriptRun.chart;
      String label;
      Plot plot;
      if ((plot = chart.getPlot()) instanceof PiePlot)
        return;  
      if (plot instanceof SpiderWebPlot)
        return;  
      if (plot instanceof PolarPlot)
        return;  
      try {
        // The label arrives as ISO-8859-1 bytes and is re-decoded as EUC-KR
        if (plot instanceof CategoryPlot) {
          // Each char of param becomes one byte. Chars above 255 cannot be encoded and become '?',
          // while plain ASCII such as "Sales" passes through both steps unchanged.
          label = new String(param.getBytes("8859_1"), "euc-kr");
          CategoryPlot catplot = (CategoryPlot)chart.getPlot();
          CategoryAxis axis = catplot.getDomainAxis();
          axis.setLabel(label);
          return;
        } 
        if (plot instanceof XYPlot) {
          label = new String(param.getBytes("8859_1"), "euc-kr");
          XYPlot xyplot = (XYPlot)chart.getPlot();
          ValueAxis axis = xyplot.getDomainAxis();
          axis.setLabel(label);
        } 
      } catch (UnsupportedEncodingException exception) {
        // Only an unsupported charset name gets the "ScriptRun #1045 " prefix. Other failures
        // reach the outer catch and leave unwrapped.
        throw new Exception("ScriptRun #1045 " + exception);
      } 
    } catch (Throwable thrown) {
      // rethrow passes the Throwable on unchecked.
      throw rethrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
