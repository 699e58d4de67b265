/*
 * Sets the tick mark line width of the shared chart's range axis from a decimal text value. Any
 * failure is wrapped in an exception with a fixed prefix.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.BasicStroke;

class NumberAxisTickMarkStroke implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        final Plot plot = ScriptRun.chart.getPlot();
        try {
            // Parsing sits inside the try, so text such as "thick" becomes a prefixed exception.
            // "1.5" gives a BasicStroke 1.5 units wide, and a negative width makes BasicStroke
            // throw.
            final float float1 = Float.valueOf(value);
            if (plot instanceof CategoryPlot) {
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setTickMarkStroke(new BasicStroke(float1));
            }
            else if (plot instanceof XYPlot) {
                final XYPlot xyPlot = chart.getXYPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setTickMarkStroke(new BasicStroke(float1));
            }
        }
        catch (Exception ex) {
            throw new Exception("ScriptRun #1115 " + ex);
        }
    }
}
