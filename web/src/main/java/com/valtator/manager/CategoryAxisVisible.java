/*
 * Shows or hides the whole domain axis of the shared ScriptRun.chart from the script argument, for
 * category and XY plots only. Other plot types are ignored, and failures are rethrown unchecked
 * under a tagged message.
 */
package com.valtator.manager;

import ai.org.jfree.chart.axis.CategoryAxis;
import ai.org.jfree.chart.axis.ValueAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

class CategoryAxisVisible implements StringAction {
public void execute(String str) {
		Plot plot = ScriptRun.chart.getPlot();
		try {
			if (plot instanceof CategoryPlot) {
				CategoryPlot categoryPlot = (CategoryPlot)ScriptRun.chart.getPlot();
				CategoryAxis categoryAxis = categoryPlot.getDomainAxis();
				// Any argument other than "true", ignoring case, hides the axis; this parse cannot
				// fail.
				categoryAxis.setVisible(Boolean.valueOf(str));
			} else if (plot instanceof XYPlot) {
				XYPlot xyPlot = (XYPlot)ScriptRun.chart.getPlot();
				ValueAxis categoryAxis = xyPlot.getDomainAxis();
				categoryAxis.setVisible(Boolean.valueOf(str));
			}
		} catch(Exception e) {
		    throw sneakyThrow(new Exception("ScriptRun #1070 " + e));
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
