/*
 * Removes the chart title's frame when param reads as true; any other text, including null, leaves
 * the frame unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.block.BlockBorder;
import ai.org.jfree.chart.title.TextTitle;

class TextTitleFrameNone implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    boolean vb = Boolean.valueOf(param);
    if (vb) title.setFrame(BlockBorder.NONE);
  }
}
