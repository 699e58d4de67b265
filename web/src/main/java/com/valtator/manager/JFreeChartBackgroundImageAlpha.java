/*
 * Script action that parses the argument as a float and sets it as the shared chart's background
 * image alpha.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

class JFreeChartBackgroundImageAlpha implements StringAction {

	JFreeChartBackgroundImageAlpha() {
	}

	@Override
	public void execute(String arg) {
		try {
			JFreeChart chart = ScriptRun.chart;
			try {
				chart.setBackgroundImageAlpha(Float.valueOf(arg));
			} catch (Exception e) {
				throw new Exception("ScriptRun #1015 " + e);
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
