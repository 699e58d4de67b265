/*
 * Sets the border of the chart title from the four ints that ChartNode.parseQuad returns, passed
 * to setBorder in that order.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

class TextTitleBorder implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    int[] parsed = ChartNode.parseQuad(param);
    title.setBorder(parsed[0], parsed[1], parsed[2], parsed[3]);
  }
}
