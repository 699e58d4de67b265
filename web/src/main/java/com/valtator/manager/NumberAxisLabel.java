/*
 * Sets the range-axis label on the shared chart from a script value, re-decoding the text as
 * EUC-KR first. Radial plots are skipped, and only category and XY plots are changed. Plot types
 * other than these two are left as they are.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.io.UnsupportedEncodingException;

class NumberAxisLabel implements StringAction
{
    public void execute(final String value) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        // Returns early when ChartNode.isRadialPlot() is true.
        if (ChartNode.isRadialPlot()) {
            return;
        }
        final Plot plot = ScriptRun.chart.getPlot();
        try {
            if (plot instanceof CategoryPlot) {
                // ISO-8859-1 turns each char 0-255 back into one byte, and those bytes are then
                // read as EUC-KR. Chars above U+00FF become '?'.
                final String s = new String(value.getBytes("8859_1"), "euc-kr");
                final CategoryPlot categoryPlot = chart.getCategoryPlot();
                ((NumberAxis)categoryPlot.getRangeAxis()).setLabel(s);
            }
            else if (plot instanceof XYPlot) {
                // Same decoding as the category branch, done here so that plots this action
                // ignores never decode the value.
                final String s = new String(value.getBytes("8859_1"), "euc-kr");
                final XYPlot xyPlot = (XYPlot)chart.getPlot();
                ((NumberAxis)xyPlot.getRangeAxis()).setLabel(s);
            }
        }
        catch (UnsupportedEncodingException ex) {
            // Only encoding failures are caught, so a null value or a range axis that is not a
            // NumberAxis throws unwrapped.
            throw new Exception("ScriptRun #1090 " + ex);
        }
    }
}
