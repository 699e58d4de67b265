package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

/**
 * Sets the background image alignment of ScriptRun.chart's plot by mapping each of twelve position
 * names, from LEFT to FIT, onto a fixed integer code. Matching is exact and case-sensitive, so
 * "left" or any unlisted name leaves the alignment unchanged, and a null value throws
 * NullPointerException at the first comparison. There is no try block here, so setter errors
 * propagate as thrown.
 */
class PlotBackgroundImageAlignment implements StringAction {

    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = chart.getPlot();
        if (value.equals("LEFT")) {
            plot.setBackgroundImageAlignment(4);
        } else if (value.equals("RIGHT")) {
            plot.setBackgroundImageAlignment(8);
        } else if (value.equals("BOTTOM")) {
            plot.setBackgroundImageAlignment(2);
        } else if (value.equals("TOP")) {
            plot.setBackgroundImageAlignment(1);
        } else if (value.equals("CENTER")) {
            plot.setBackgroundImageAlignment(0);
        } else if (value.equals("TOP_LEFT")) {
            plot.setBackgroundImageAlignment(5);
        } else if (value.equals("TOP_RIGHT")) {
            plot.setBackgroundImageAlignment(9);
        } else if (value.equals("BOTTOM_LEFT")) {
            plot.setBackgroundImageAlignment(6);
        } else if (value.equals("BOTTOM_RIGHT")) {
            plot.setBackgroundImageAlignment(10);
        } else if (value.equals("FIT_HORIZONTAL")) {
            plot.setBackgroundImageAlignment(12);
        } else if (value.equals("FIT_VERTICAL")) {
            plot.setBackgroundImageAlignment(3);
        } else if (value.equals("FIT")) {
            plot.setBackgroundImageAlignment(15);
        }
    }
}
