package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.ui.RectangleInsets;

/**
 * Sets the plot insets of ScriptRun.chart from the four ints ChartNode.parseQuad returns, passed
 * to RectangleInsets in top, left, bottom, right order.
 */
class PlotInsets implements StringAction {

    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        final int[] insets = ChartNode.parseQuad(value);
        plot.setInsets(new RectangleInsets(insets[0], insets[1], insets[2], insets[3]));
    }
}
