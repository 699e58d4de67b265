package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import lombok.SneakyThrows;

/**
 * Sets the plot background alpha of ScriptRun.chart from a float string such as "0.5"; a parse or
 * setter failure is rethrown undeclared as an Exception with a prefixed message.
 */
class PlotBackgroundAlpha implements StringAction {

    @SneakyThrows
    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            plot.setBackgroundAlpha(Float.valueOf(value));
        } catch (final Exception e) {
            throw new Exception("ScriptRun #1140 " + e);
        }
    }
}
