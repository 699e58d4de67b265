package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import lombok.SneakyThrows;

/**
 * Shows or hides the plot outline of ScriptRun.chart; Boolean.valueOf yields true only for "true"
 * in any letter case, so any other text, even "yes", hides it.
 */
class PlotOutlineVisible implements StringAction {

    @SneakyThrows
    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            plot.setOutlineVisible(Boolean.valueOf(value));
        } catch (final Exception e) {
            throw new Exception("ScriptRun #1165 " + e);
        }
    }
}
