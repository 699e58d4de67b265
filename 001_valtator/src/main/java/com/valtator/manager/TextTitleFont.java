/*
 * Sets the main title's font from values parsed from the command text. Element 0 is the family
 * name and element 1 the point size, while elements 2 and 3 are style flags combined with OR; for
 * example, BOLD with ITALIC gives a bold italic font.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

import java.awt.Font;
import java.util.Vector;

class TextTitleFont implements ChartCommand {

	@Override
	public void execute(String expr) throws Exception {

		JFreeChart chart = ScriptRun.chart;
		
		TextTitle tt = chart.getTitle();
		Vector font_params = BandNode.parseFont(expr);
		
		tt.setFont(new Font(
				(String)font_params.get(0), 
				((Integer)font_params.get(2)) | ((Integer)font_params.get(3)).intValue(),
				((Integer)font_params.get(1)).intValue()));
	}
}
