/*
 * Sets the shared chart's range axis bounds from a bracketed integer pair, except for radial
 * plots.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class NumberAxisRange implements StringAction
{
    public void execute(final String s) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        if (ChartNode.isRadialPlot()) {
            return;
        }
        final int[] array = { 0, 0 };
        // Dropping the first and last characters and splitting on commas turns "[10, 50]" into
        // "10" and " 50", which parse as 10 and 50. Decimals or a missing second value throw.
        final String[] split = s.substring(1, s.length() - 1).split(",");
        array[0] = Integer.parseInt(split[0].replaceAll(" ", ""));
        array[1] = Integer.parseInt(split[1].replaceAll(" ", ""));
        final Plot plot = chart.getPlot();
        if (plot instanceof CategoryPlot) {
            ((NumberAxis)chart.getCategoryPlot().getRangeAxis()).setRange((double)array[0], (double)array[1]);
        }
        if (plot instanceof XYPlot) {
            ((NumberAxis)chart.getXYPlot().getRangeAxis()).setRange((double)array[0], (double)array[1]);
        }
    }
}
