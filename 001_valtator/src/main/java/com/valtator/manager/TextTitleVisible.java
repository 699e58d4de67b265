/*
 * Shows or hides the chart title. Boolean.valueOf gives true only for "true" in any letter case,
 * so every other string, including null, hides the title.
 */
package com.valtator.manager;

import ai.org.jfree.chart.title.TextTitle;

class TextTitleVisible implements ChartCommand {
	public void execute(String value) {
		TextTitle tt = ScriptRun.chart.getTitle();
		try {
			tt.setVisible(Boolean.valueOf(value));
		} catch (Exception e) {
			// Any failure from the setter is wrapped with a tag and rethrown undeclared.
			throw sneakyThrow(new Exception("ScriptRun #1180 " + e));
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
