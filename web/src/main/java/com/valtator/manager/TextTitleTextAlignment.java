/*
 * Sets how the chart title's text is aligned inside its area from param, exactly LEFT, RIGHT or
 * CENTER; other text changes nothing, and null throws NullPointerException.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.HorizontalAlignment;

class TextTitleTextAlignment implements StringAction
{
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title = chart.getTitle();
    if(param.equals("LEFT"))  
     title.setTextAlignment(HorizontalAlignment.LEFT);
    else if(param.equals("RIGHT")) 
      title.setTextAlignment(HorizontalAlignment.RIGHT);
    else if (param.equals("CENTER")) 
      title.setTextAlignment(HorizontalAlignment.CENTER);
  }
}
