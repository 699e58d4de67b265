package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import lombok.SneakyThrows;

/**
 * Shows or hides the range axis of ScriptRun.chart, which must already be set, for category and XY
 * plots, and leaves other plot types alone. Boolean.valueOf gives true only for "true" in any
 * letter case, so any other text hides the axis. A failure inside the try, such as a range axis
 * that is not a NumberAxis, is rethrown as an Exception with a prefixed message, which
 * SneakyThrows lets pass undeclared.
 */
class NumberAxisVisible implements StringAction {

    @SneakyThrows
    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                final CategoryPlot cPlot = chart.getCategoryPlot();
                final NumberAxis nAxis = (NumberAxis) cPlot.getRangeAxis();
                nAxis.setVisible(Boolean.valueOf(value));
            } else if (plot instanceof XYPlot) {
                final XYPlot cPlot = chart.getXYPlot();
                final NumberAxis nAxis = (NumberAxis) cPlot.getRangeAxis();
                nAxis.setVisible(Boolean.valueOf(value));
            }
        } catch (final Exception e) {
            throw new Exception("ScriptRun #1130 " + e);
        }
    }
}
