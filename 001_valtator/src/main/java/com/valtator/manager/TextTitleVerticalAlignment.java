/*
 * Sets the chart title's vertical alignment from the exact strings TOP, BOTTOM or CENTER. Any
 * other value, including lowercase forms, leaves the alignment as it was.
 */
package com.valtator.manager;

import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.VerticalAlignment;

class TextTitleVerticalAlignment implements ChartCommand {
	public void execute(String value) {
		TextTitle tt = ScriptRun.chart.getTitle();
		if (value.equals("TOP")) {
			tt.setVerticalAlignment(VerticalAlignment.TOP);
		} else if (value.equals("BOTTOM")) {
			tt.setVerticalAlignment(VerticalAlignment.BOTTOM);
		} else if (value.equals("CENTER")) {
			tt.setVerticalAlignment(VerticalAlignment.CENTER);
		}
	}
}
