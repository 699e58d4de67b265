/*
 * Moves the chart title to the LEFT, RIGHT, TOP or BOTTOM edge named by the script value. Matching
 * is exact and case-sensitive, so any other value changes nothing.
 */
package com.valtator.manager;

import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.RectangleEdge;

class TextTitlePosition implements ChartCommand {
	public void execute(String value) {
		TextTitle tt = ScriptRun.chart.getTitle();
		if (value.equals("LEFT")) {
			tt.setPosition(RectangleEdge.LEFT);
		} else if (value.equals("RIGHT")) {
			tt.setPosition(RectangleEdge.RIGHT);
		} else if (value.equals("TOP")) {
			tt.setPosition(RectangleEdge.TOP);
		} else if (value.equals("BOTTOM")) {
			tt.setPosition(RectangleEdge.BOTTOM);
		}
	}
}
