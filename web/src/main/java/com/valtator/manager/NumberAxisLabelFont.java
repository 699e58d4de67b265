/*
 * Sets the range axis label font of the shared chart from a spec string parsed by
 * ChartNode.parseFontSpec. Parse or cast failures propagate unwrapped.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Font;
import java.util.Vector;

class NumberAxisLabelFont implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Vector parseFontSpec = ChartNode.parseFontSpec(value);
        final Plot plot = chart.getPlot();
        if (plot instanceof CategoryPlot) {
            // Element 0 is the font name and element 1 the point size. Elements 2 and 3 are OR'd
            // into the style, so 1 | 2 gives bold italic. Each must be an Integer for the unboxing
            // casts.
            final CategoryPlot categoryPlot = chart.getCategoryPlot();
            ((NumberAxis)categoryPlot.getRangeAxis()).setLabelFont(new Font((String)parseFontSpec.get(0), (int)parseFontSpec.get(2) | (int)parseFontSpec.get(3), (int)parseFontSpec.get(1)));
        }
        else if (plot instanceof XYPlot) {
            final XYPlot xyPlot = (XYPlot)chart.getPlot();
            ((NumberAxis)xyPlot.getRangeAxis()).setLabelFont(new Font((String)parseFontSpec.get(0), (int)parseFontSpec.get(2) | (int)parseFontSpec.get(3), (int)parseFontSpec.get(1)));
        }
    }
}
