package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;

public class ScriptRun {

    // chart that the script actions operate on
    static JFreeChart chart = null;

}
