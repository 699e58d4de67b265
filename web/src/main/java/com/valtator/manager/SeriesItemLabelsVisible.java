package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import ai.org.jfree.chart.labels.StandardXYItemLabelGenerator;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;
import ai.org.jfree.chart.renderer.category.CategoryItemRenderer;
import ai.org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * Turns on item labels for one series of ScriptRun.chart, the value being the zero-based series
 * index parsed as an int. For category and XY plots it also switches the range axis to integer
 * tick units and sets a 15% upper margin, leaving room above the highest value. It then installs a
 * standard label generator as the renderer's base generator and marks that series' labels visible.
 * Pie, spider web and polar plots only re-read the plot and change nothing, and other plot types
 * are left alone. A non-numeric value throws NumberFormatException, and a range axis that is not a
 * NumberAxis throws ClassCastException.
 */
class SeriesItemLabelsVisible implements StringAction {

    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;
        final int keyIdx = Integer.parseInt(value);

        final Plot plot = chart.getPlot();
        if (plot instanceof CategoryPlot) {
            final CategoryPlot cPlot = (CategoryPlot) chart.getPlot();
            final NumberAxis numberAxis = (NumberAxis) cPlot.getRangeAxis();
            numberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            numberAxis.setUpperMargin(0.15);
            final CategoryItemRenderer cir = cPlot.getRenderer();
            cir.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
            cir.setSeriesItemLabelsVisible(keyIdx, Boolean.TRUE);
        } else if (plot instanceof XYPlot) {
            final XYPlot cPlot = (XYPlot) chart.getPlot();
            final NumberAxis nAxis = (NumberAxis) cPlot.getRangeAxis();
            nAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            nAxis.setUpperMargin(0.15);
            final XYItemRenderer xyIR = cPlot.getRenderer();
            xyIR.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
            xyIR.setSeriesItemLabelsVisible(keyIdx, Boolean.TRUE);
        } else if (plot instanceof PiePlot) {
            chart.getPlot();
        } else if (plot instanceof SpiderWebPlot) {
            chart.getPlot();
        } else if (plot instanceof PolarPlot) {
            chart.getPlot();
        }
    }

}
