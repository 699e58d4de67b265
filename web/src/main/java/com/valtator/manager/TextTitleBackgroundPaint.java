/*
 * Sets the background of ScriptRun.chart's title to the red, green and blue values that
 * ChartNode.parseTriple returns.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

import java.awt.Color;

class TextTitleBackgroundPaint implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    int[] rgb = ChartNode.parseTriple(param);
    title.setBackgroundPaint(new Color(rgb[0],rgb[1],rgb[2]));
  }
}
