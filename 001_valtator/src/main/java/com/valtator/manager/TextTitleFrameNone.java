/*
 * Removes the main title's frame when the command text parses as true; any other text leaves the
 * current frame unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.block.BlockBorder;
import ai.org.jfree.chart.title.TextTitle;

class TextTitleFrameNone implements ChartCommand {

	@Override
	public void execute(String expr) throws Exception {
		
		JFreeChart chart = ScriptRun.chart;
		
		TextTitle tt = chart.getTitle();
		Boolean  bv = Boolean.valueOf(expr);
		if (bv) {
			tt.setFrame(BlockBorder.NONE);
		}
	}
}
