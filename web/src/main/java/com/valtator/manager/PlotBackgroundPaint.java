package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import java.awt.Color;

/**
 * Fills the plot background of ScriptRun.chart with an opaque colour whose red, green and blue
 * come from ChartNode.parseTriple; java.awt.Color rejects components outside 0 to 255.
 */
class PlotBackgroundPaint implements StringAction {

    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final int[] clr = ChartNode.parseTriple(value);
        final Plot plot = chart.getPlot();
        plot.setBackgroundPaint(new Color(clr[0], clr[1], clr[2]));
    }
}
