package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import lombok.SneakyThrows;

/**
 * Sets the alpha of the plot's background image on ScriptRun.chart from a float string; a parse or
 * setter failure is rethrown undeclared as an Exception with a prefixed message.
 */
class PlotBackgroundImageAlpha implements StringAction {

    @SneakyThrows
    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            plot.setBackgroundImageAlpha(Float.valueOf(value));
        } catch (final Exception e) {
            throw new Exception("ScriptRun #1150 " + e);
        }
    }
}
