/*
 * Shows the chart title when param is "true" in any letter case and hides it for any other text,
 * including null.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

class TextTitleVisible implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    try {
      // Boolean.valueOf does not throw, but setVisible on a chart without a title throws
      // NullPointerException, and that exception is rethrown wrapped in an undeclared Exception.
      boolean vb = Boolean.valueOf(param);
      title.setVisible(vb);
    } catch (Exception e) {
      throw throwUnchecked(new Exception("ScriptRun #1180 " + e));
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
