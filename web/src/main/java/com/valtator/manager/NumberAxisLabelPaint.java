/*
 * Colours the range axis label of the shared chart from an RGB text triple. It does nothing when
 * ChartNode.isRadialPlot() reports true or when the plot is neither category nor XY.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Color;

class NumberAxisLabelPaint implements StringAction
{
    public void execute(final String s) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        if (ChartNode.isRadialPlot()) {
            return;
        }
        final Plot plot = chart.getPlot();
        // The three ints go straight into java.awt.Color, which throws IllegalArgumentException
        // for any component outside 0 to 255.
        final int[] rgb = ChartNode.parseTriple(s);
        if (plot instanceof CategoryPlot) {
            ((NumberAxis)chart.getCategoryPlot().getRangeAxis()).setLabelPaint(new Color(rgb[0], rgb[1], rgb[2]));
        }
        else if (plot instanceof XYPlot) {
            ((NumberAxis)((XYPlot)chart.getPlot()).getRangeAxis()).setLabelPaint(new Color(rgb[0], rgb[1], rgb[2]));
        }
    }
}
