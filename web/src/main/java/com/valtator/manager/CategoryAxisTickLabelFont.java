/*
 * Sets the tick label font of a category or XY domain axis, or the label font of a spider-web
 * plot, from a spec parsed by ChartNode.parseFontSpec. Pie, polar and other plots are left
 * unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Font;
import java.util.Vector;

class CategoryAxisTickLabelFont implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    // The spec is parsed before any plot check, so a pie or polar plot still has its spec read.
    Vector word = ChartNode.parseFontSpec(param);
    Plot plot;
    if ((plot = chart.getPlot()) instanceof CategoryPlot) {
      CategoryPlot catplot = (CategoryPlot)chart.getPlot();
      CategoryAxis axis = catplot.getDomainAxis();
      axis.setTickLabelFont(new Font((String)word
            .get(0), 
            ((Integer)word
            .get(2)).intValue() | 
            ((Integer)word
            .get(3)).intValue(), ((Integer)word
            .get(1)).intValue()));
    }
    else if (plot instanceof XYPlot) {
      XYPlot xyplot = (XYPlot)chart.getPlot();
      ValueAxis axis = xyplot.getDomainAxis();
      axis.setTickLabelFont(new Font((String)word.get(0), 
            ((Integer)word
            .get(2)).intValue() | 
            ((Integer)word
            .get(3)).intValue(), ((Integer)word
            .get(1)).intValue()));
    } else if (plot instanceof SpiderWebPlot) {
      SpiderWebPlot spiderPlot = 
        (SpiderWebPlot)chart.getPlot();
      // As in the axis branches, the font takes its name from 0, its size from 1 and its style
      // from the OR of 2 and 3. A spider-web plot has no domain axis, so the plot's own label font
      // is set.
      spiderPlot.setLabelFont(new Font((String)word.get(0), 
            ((Integer)word
            .get(2)).intValue() | 
            ((Integer)word
            .get(3)).intValue(), ((Integer)word
            .get(1)).intValue()));
    } 
  }
}
