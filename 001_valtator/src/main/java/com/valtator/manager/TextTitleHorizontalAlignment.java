/*
 * Sets the chart title's horizontal alignment from a script value. Only the exact uppercase
 * strings LEFT, RIGHT and CENTER match, and any other value leaves the title unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.HorizontalAlignment;

class TextTitleHorizontalAlignment implements ChartCommand {
	public void execute(String value) {
		TextTitle tt = ScriptRun.chart.getTitle();
		// A null value throws NullPointerException here, because equals is called on it.
		if (value.equals("LEFT")) {
			tt.setHorizontalAlignment(HorizontalAlignment.LEFT);
		} else if (value.equals("RIGHT")) {
			tt.setHorizontalAlignment(HorizontalAlignment.RIGHT);
		} else if (value.equals("CENTER")) {
			tt.setHorizontalAlignment(HorizontalAlignment.CENTER);
		}
	}
}
