/*
 * Colours the tick labels of the shared chart's range axis from an RGB triple parsed by
 * ChartNode.parseTriple. It returns early when ChartNode.isRadialPlot() reports true.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Color;

class NumberAxisTickLabelPaint implements StringAction
{
    public void execute(final String s) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        if (ChartNode.isRadialPlot()) {
            return;
        }
        final Plot plot = chart.getPlot();
        // Index 0 is red, 1 is green and 2 is blue. Color rejects values outside 0 to 255 with
        // IllegalArgumentException.
        final int[] rgb = ChartNode.parseTriple(s);
        if (plot instanceof CategoryPlot) {
            ((NumberAxis)chart.getCategoryPlot().getRangeAxis()).setTickLabelPaint(new Color(rgb[0], rgb[1], rgb[2]));
        }
        else if (plot instanceof XYPlot) {
            ((NumberAxis)((XYPlot)chart.getPlot()).getRangeAxis()).setTickLabelPaint(new Color(rgb[0], rgb[1], rgb[2]));
        }
    }
}
