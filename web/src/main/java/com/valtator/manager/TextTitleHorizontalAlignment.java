/*
 * Aligns the chart title horizontally from param, which must be exactly LEFT, RIGHT or CENTER,
 * case included; other text changes nothing, and a null param throws NullPointerException.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.HorizontalAlignment;

class TextTitleHorizontalAlignment implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title = chart.getTitle();
    if(param.equals("LEFT")) 
      title.setHorizontalAlignment(HorizontalAlignment.LEFT);
    else if(param.equals("RIGHT")) 
      title.setHorizontalAlignment(HorizontalAlignment.RIGHT);
    else if (param.equals("CENTER")) 
      title.setHorizontalAlignment(HorizontalAlignment.CENTER);
  }
}
