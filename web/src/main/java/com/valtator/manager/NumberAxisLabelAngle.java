/*
 * Sets the rotation of the range-axis label on the shared chart from a decimal string, for
 * category and XY plots only. Other plot types are left as they are.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisLabelAngle implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                // The angle may be fractional, so "1.5" is accepted. JFreeChart reads it in radians.
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setLabelAngle(Double.valueOf(value));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = chart.getXYPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setLabelAngle(Double.valueOf(value));
            }
        }
        catch (Exception ex) {
            // Any failure, e.g. "abc" in Double.valueOf or a range axis that is not a NumberAxis,
            // is rethrown with this tag, and only its text is kept.
            throw new Exception("ScriptRun #1095 " + ex);
        }
    }
}
