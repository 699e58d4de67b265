/*
 * Shows or hides the arrow at the low end of the shared chart's range axis from a boolean text
 * value, for category or XY plots. Any failure is rethrown with a fixed message prefix.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisNegativeArrowVisible implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        // The plot is read through ScriptRun.chart directly, the same static reference already
        // held in chart.
        final Plot plot = ScriptRun.chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setNegativeArrowVisible(Boolean.valueOf(value));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = chart.getXYPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setNegativeArrowVisible(Boolean.valueOf(value));
            }
        }
        catch (Exception ex) {
            throw new Exception("ScriptRun #1100 " + ex);
        }
    }
}
