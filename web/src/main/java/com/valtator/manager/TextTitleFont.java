/*
 * Sets the chart title font from ChartNode.parseFontSpec: element 0 is the family name, element 1
 * the point size, and elements 2 and 3 are style flags combined with bitwise or, as in Font.BOLD |
 * Font.ITALIC.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

import java.awt.Font;
import java.util.Vector;

class TextTitleFont implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    Vector fontVector = ChartNode.parseFontSpec(param);
    title.setFont(new Font((String) fontVector.get(0),
                          (((Integer) fontVector.get(2)).intValue() |
                           ((Integer) fontVector.get(3)).intValue()),
                          ((Integer) fontVector.get(1)).intValue()));
  }
}
