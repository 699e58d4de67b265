/*
 * Script action that sets the shared chart's background image alignment from a name matching one
 * of twelve Align constants; for example, TOP_LEFT selects Align.TOP_LEFT. Matching is exact and
 * case-sensitive, so any other string, such as top or Fit, leaves the alignment unchanged without
 * an error. A null argument throws NullPointerException at the first comparison.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.ui.Align;

class JFreeChartBackgroundImageAlignment implements StringAction {

	JFreeChartBackgroundImageAlignment() {
	}

	@Override
	public void execute(String arg) {
		JFreeChart chart = ScriptRun.chart;

		if (arg.equals("LEFT")) {
			chart.setBackgroundImageAlignment(Align.LEFT);
			return;
		}
		if (arg.equals("RIGHT")) {
			chart.setBackgroundImageAlignment(Align.RIGHT);
			return;
		}
		if (arg.equals("BOTTOM")) {
			chart.setBackgroundImageAlignment(Align.BOTTOM);
			return;
		}
		if (arg.equals("TOP")) {
			chart.setBackgroundImageAlignment(Align.TOP);
			return;
		}
		if (arg.equals("CENTER")) {
			chart.setBackgroundImageAlignment(Align.CENTER);
			return;
		}
		if (arg.equals("TOP_LEFT")) {
			chart.setBackgroundImageAlignment(Align.TOP_LEFT);
			return;
		}
		if (arg.equals("TOP_RIGHT")) {
			chart.setBackgroundImageAlignment(Align.TOP_RIGHT);
			return;
		}
		if (arg.equals("BOTTOM_LEFT")) {
			chart.setBackgroundImageAlignment(Align.BOTTOM_LEFT);
			return;
		}
		if (arg.equals("BOTTOM_RIGHT")) {
			chart.setBackgroundImageAlignment(Align.BOTTOM_RIGHT);
			return;
		}
		if (arg.equals("FIT_HORIZONTAL")) {
			chart.setBackgroundImageAlignment(Align.FIT_HORIZONTAL);
			return;
		}
		if (arg.equals("FIT_VERTICAL")) {
			chart.setBackgroundImageAlignment(Align.FIT_VERTICAL);
			return;
		}
		// equals compares whole strings, so checking FIT after FIT_HORIZONTAL and FIT_VERTICAL
		// does not affect which constant is chosen.
		if (arg.equals("FIT")) {
			chart.setBackgroundImageAlignment(Align.FIT);
		}
	}

}
