package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import java.awt.BasicStroke;

import lombok.SneakyThrows;

/**
 * Sets the plot outline of ScriptRun.chart to a solid BasicStroke whose line width is the value
 * parsed as a float, such as "2.5"; a failure is rethrown undeclared as an Exception with a
 * prefixed message.
 */
class PlotOutlineStroke implements StringAction {

    @SneakyThrows
    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            final float stroke = Float.valueOf(value);
            plot.setOutlineStroke(new BasicStroke(stroke));
        } catch (final Exception e) {
            throw new Exception("ScriptRun #1160 " + e);
        }
    }
}
