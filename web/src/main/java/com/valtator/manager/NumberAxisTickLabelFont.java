/*
 * Accepts a value string and reads the shared chart without changing it.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

class NumberAxisTickLabelFont implements StringAction
{
    public void execute(final String s) throws Exception {
        final JFreeChart chart = ScriptRun.chart;
    }
}
