/*
 * Shows or hides the tick labels of the shared chart's range axis from a boolean text value, for
 * category or XY plots.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisTickLabelsVisible implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                // Any value other than "true", ignoring case, hides the labels. A range axis that
                // is not a NumberAxis raises ClassCastException, which is rethrown below with a
                // prefix.
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setTickLabelsVisible(Boolean.valueOf(value));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = chart.getXYPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setTickLabelsVisible(Boolean.valueOf(value));
            }
        }
        catch (Exception ex) {
            throw new Exception("ScriptRun #1110 " + ex);
        }
    }
}
