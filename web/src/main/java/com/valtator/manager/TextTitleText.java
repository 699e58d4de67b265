/*
 * Sets the chart title's text, first turning param back into one byte per character so that the
 * bytes can be decoded as Korean text.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.title.TextTitle;

import java.io.UnsupportedEncodingException;

class TextTitleText implements StringAction {
  public void execute(String param) { 
    JFreeChart chart = ScriptRun.chart;
    TextTitle title =  chart.getTitle();
    try {
      // re-decode the Latin-1 bytes as EUC-KR
      title.setText(new String(param.getBytes("8859_1"), "euc-kr" ));
    } catch(UnsupportedEncodingException e) {
      // The encoding error is wrapped in a plain Exception and thrown undeclared, so callers of
      // execute get a checked exception that the signature does not show.
      throw throwUnchecked(new Exception("ScriptRun #1170 " + e));
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
