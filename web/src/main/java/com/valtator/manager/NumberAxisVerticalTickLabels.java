/*
 * Chooses whether the tick labels on the shared chart's range axis are drawn vertically, parsing a
 * boolean text value, for category or XY plots.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisVerticalTickLabels implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = ScriptRun.chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                // The range axis must be a NumberAxis. Otherwise the cast fails, and the catch
                // rethrows the error with a fixed prefix but without its stack trace.
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setVerticalTickLabels(Boolean.valueOf(value));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = chart.getXYPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setVerticalTickLabels(Boolean.valueOf(value));
            }
        }
        catch (Exception ex) {
            throw new Exception("ScriptRun #1125 " + ex);
        }
    }
}
