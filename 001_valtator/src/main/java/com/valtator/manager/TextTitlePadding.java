/*
 * Parses a bracketed four-number string with BandNode.parseInsets and sets it as the chart title's
 * padding, keeping the parsed order.
 */
package com.valtator.manager;

import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.RectangleInsets;

class TextTitlePadding implements ChartCommand {
	public void execute(String value) {
		TextTitle tt = ScriptRun.chart.getTitle();
		int [] arr = BandNode.parseInsets(value);
		tt.setPadding(new RectangleInsets(arr[0], arr[1], arr[2], arr[3]));
	}
}
