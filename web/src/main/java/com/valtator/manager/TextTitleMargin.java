/*
 * Sets the chart title's margin from the four ints that ChartNode.parseQuad returns, passed to
 * RectangleInsets in order as top, left, bottom and right.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.RectangleInsets;

class TextTitleMargin implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    int[] parsed = ChartNode.parseQuad(param);
    title.setMargin(new RectangleInsets(parsed[0], parsed[1], parsed[2], parsed[3]));
  }
}
