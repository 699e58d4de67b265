/*
 * Sets how the chart title's text lines align inside the title area. Only the exact strings LEFT,
 * RIGHT and CENTER are accepted, and any other value is ignored.
 */
package com.valtator.manager;

import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.HorizontalAlignment;

class TextTitleTextAlignment implements ChartCommand {
	public void execute(String value) {
		TextTitle tt = ScriptRun.chart.getTitle();
		if (value.equals("LEFT")) {
			tt.setTextAlignment(HorizontalAlignment.LEFT);
		} else if (value.equals("RIGHT")) {
			tt.setTextAlignment(HorizontalAlignment.RIGHT);
		} else if (value.equals("CENTER")) {
			tt.setTextAlignment(HorizontalAlignment.CENTER);
		}
	}
}
