/*
 * Aligns the chart title vertically from param, exactly TOP, BOTTOM or CENTER; other text changes
 * nothing, and a null param throws NullPointerException.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.VerticalAlignment;

class TextTitleVerticalAlignment implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title = chart.getTitle();
    if(param.equals("TOP")) 
      title.setVerticalAlignment(VerticalAlignment.TOP);
    else if(param.equals("BOTTOM")) 
      title.setVerticalAlignment(VerticalAlignment.BOTTOM);
    else if (param.equals("CENTER")) 
      title.setVerticalAlignment(VerticalAlignment.CENTER);
  }
}
