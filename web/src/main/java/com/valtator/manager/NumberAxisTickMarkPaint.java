/*
 * Colours the tick marks of the shared chart's range axis from an RGB triple. Radial plots are
 * skipped, as is any plot that is neither category nor XY.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Color;

class NumberAxisTickMarkPaint implements StringAction
{
    public void execute(final String s) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
        if (ChartNode.isRadialPlot()) {
            return;
        }
        // Parsing happens before the plot type check, so any exception it raises surfaces even for
        // plot types that are then skipped.
        final int[] oneParseTriple = ChartNode.parseTriple(s);
        final Plot plot = ScriptRun.chart.getPlot();
        if (plot instanceof CategoryPlot) {
            ((NumberAxis)chart.getCategoryPlot().getRangeAxis()).setTickMarkPaint(new Color(oneParseTriple[0], oneParseTriple[1], oneParseTriple[2]));
        }
        else if (plot instanceof XYPlot) {
            ((NumberAxis)chart.getXYPlot().getRangeAxis()).setTickMarkPaint(new Color(oneParseTriple[0], oneParseTriple[1], oneParseTriple[2]));
        }
    }
}
