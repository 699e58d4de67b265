/*
 * Script action that sets the shared chart's border to a plain BasicStroke whose width is the
 * argument parsed as a float, such as 2.5.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

import java.awt.BasicStroke;

class JFreeChartBorderStroke implements StringAction {

	JFreeChartBorderStroke() {
	}

	@Override
	public void execute(String arg) {
		try {
			JFreeChart chart = ScriptRun.chart;
			try {
				float w = Float.valueOf(arg);
				BasicStroke stroke = new BasicStroke(w);
				chart.setBorderStroke(stroke);
			} catch (Exception e) {
				throw new Exception("ScriptRun #1020 " + e);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
