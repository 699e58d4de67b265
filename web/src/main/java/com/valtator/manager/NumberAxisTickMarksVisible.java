/*
 * Shows or hides the tick marks of the shared chart's range axis from a boolean text value, for
 * category or XY plots. Any failure is rethrown with a fixed message prefix.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisTickMarksVisible implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = ScriptRun.chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                // Boolean.valueOf treats only "true", in any case, as true, so a typo hides the
                // marks rather than failing.
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setTickMarksVisible(Boolean.valueOf(value));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = chart.getXYPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setTickMarksVisible(Boolean.valueOf(value));
            }
        }
        catch (Exception ex) {
            throw new Exception("ScriptRun #1120 " + ex);
        }
    }
}
