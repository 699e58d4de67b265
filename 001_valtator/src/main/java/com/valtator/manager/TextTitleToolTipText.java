/*
 * Sets the chart title's tooltip with the same re-decoding as the title text. The ISO-8859-1 bytes
 * of the value are read as EUC-KR, and an encoding failure is rethrown undeclared through
 * sneakyThrow.
 */
package com.valtator.manager;

import ai.org.jfree.chart.title.TextTitle;

import java.io.UnsupportedEncodingException;

class TextTitleToolTipText implements ChartCommand {
	public void execute(String value) {
		TextTitle tt = ScriptRun.chart.getTitle();
		try {
			tt.setToolTipText(new String(value.getBytes("8859_1"), "euc-kr"));
		} catch (UnsupportedEncodingException e) {
			throw sneakyThrow(new Exception("ScriptRun #1175 " + e));
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
