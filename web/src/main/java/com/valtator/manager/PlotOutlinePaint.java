package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import java.awt.Color;
import java.awt.Paint;

/**
 * Colours the plot outline of ScriptRun.chart with an opaque java.awt.Color built from the three
 * ints ChartNode.parseTriple returns as red, green and blue.
 */
class PlotOutlinePaint implements StringAction {

    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final int[] clr = ChartNode.parseTriple(value);
        final Plot plot = chart.getPlot();
        final Paint pPaint = new Color(clr[0], clr[1], clr[2]);
        plot.setOutlinePaint(pPaint);
    }
}
