/*
 * Shows or hides the arrow at the high end of the shared chart's range axis, parsing the value as
 * a boolean.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisPositiveArrowVisible implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            // Only CategoryPlot and XYPlot are matched, so for any other plot type the call
            // returns without change or error.
            if (plot instanceof CategoryPlot) {
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setPositiveArrowVisible(Boolean.valueOf(value));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = chart.getXYPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setPositiveArrowVisible(Boolean.valueOf(value));
            }
        }
        catch (Exception ex) {
            // The wrapped message keeps the original exception's toString but not its stack trace.
            throw new Exception("ScriptRun #1105 " + ex);
        }
    }
}
