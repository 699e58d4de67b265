/*
 * Turns the range axis line of the shared chart on or off from a text value. Category and XY plots
 * both reach their range axis as a NumberAxis, and any other plot is left unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisAxisLineVisible implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                // Boolean.valueOf gives true only for "true" in any letter case, so "yes", "1" or
                // null hide the line.
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setAxisLineVisible(Boolean.valueOf(value));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = (XYPlot)chart.getPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setAxisLineVisible(Boolean.valueOf(value));
            }
        }
        catch (Exception ex) {
            throw new Exception("ScriptRun #1080 " + ex);
        }
    }
}
