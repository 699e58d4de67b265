/*
 * Flips the direction of the shared chart's range axis from a boolean text value, for category or
 * XY plots.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisInverted implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                // If the range axis is not a NumberAxis, this raises ClassCastException, which the
                // catch below rethrows with its message prefix.
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setInverted(Boolean.valueOf(value));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = chart.getXYPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setInverted(Boolean.valueOf(value));
            }
        }
        catch (Exception ex) {
            // Only the prefix and the original exception's text survive, because the cause is not
            // attached.
            throw new Exception("ScriptRun #1085 " + ex);
        }
    }
}
