/*
 * Places the chart title on the edge named by param, exactly LEFT, RIGHT, TOP or BOTTOM; any other
 * text changes nothing, and a null param throws NullPointerException.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;
import ai.org.jfree.ui.RectangleEdge;

class TextTitlePosition implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    if(param.equals("LEFT")) 
      title.setPosition(RectangleEdge.LEFT);
    else if(param.equals("RIGHT")) 
      title.setPosition(RectangleEdge.RIGHT);
    else if(param.equals("TOP")) 
      title.setPosition(RectangleEdge.TOP);
    else if (param.equals("BOTTOM")) 
      title.setPosition(RectangleEdge.BOTTOM);
  }
}
