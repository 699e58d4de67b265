/*
 * Sets the chart title's text color from the red, green and blue values that ChartNode.parseTriple
 * returns.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

import java.awt.Color;

class TextTitlePaint implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    int[] rgb = ChartNode.parseTriple(param);
    title.setPaint(new Color(rgb[0],rgb[1],rgb[2]));
  }
}
