/*
 * Reads a script argument as a float and applies it as the tick mark stroke width of the domain
 * axis of the shared ScriptRun.chart. Only category and XY plots are changed; any other plot is
 * left alone. Any failure is rewrapped with a tagged message and rethrown unchecked.
 */
package com.valtator.manager;

import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.BasicStroke;

class CategoryAxisTickMarkStroke implements StringAction {
public void execute(String str) {
		Plot plot = ScriptRun.chart.getPlot();
		try {
			// Parsing happens before the plot type check, so a non-numeric argument fails even
			// when the plot would be ignored.
			float inputFloat = Float.valueOf(str);
			if (plot instanceof CategoryPlot) {
				CategoryPlot categoryPlot = (CategoryPlot)ScriptRun.chart.getPlot();
				CategoryAxis categoryAxis = categoryPlot.getDomainAxis();
				categoryAxis.setTickMarkStroke(new BasicStroke(inputFloat));
			} else if (plot instanceof XYPlot) {
				XYPlot xyPlot = (XYPlot)ScriptRun.chart.getPlot();
				ValueAxis categoryAxis = xyPlot.getDomainAxis();
				categoryAxis.setTickMarkStroke(new BasicStroke(inputFloat));
			}
		} catch(Exception e) {
		    // Only the caught exception's text goes into the message; it is not attached as the
		    // cause.
		    throw sneakyThrow(new Exception("ScriptRun #1060 " + e));
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so a checked exception escapes
		// without a throws clause. The RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}
}
