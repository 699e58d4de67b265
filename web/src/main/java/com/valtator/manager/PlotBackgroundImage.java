package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

import lombok.SneakyThrows;

/**
 * Sets the plot background image of ScriptRun.chart from a location string. Text containing "http"
 * anywhere is used as the URL unchanged; otherwise "file:" is prefixed and backslashes become
 * forward slashes, so C:\img\bg.png turns into file:C:/img/bg.png. Only a malformed URL is
 * rethrown, as an Exception with a prefixed message.
 */
class PlotBackgroundImage implements StringAction {

    @SneakyThrows
    public void execute(final String value) {
        final JFreeChart chart = ScriptRun.chart;

        URL imgUrl = null;
        String imgLoc;

        if (value.indexOf("http") != -1) {
            imgLoc = value;
        } else {
            imgLoc = "file:" + value;
            imgLoc = imgLoc.replaceAll("\\\\", "\\/");
        }
        try {
            imgUrl = new URL(imgLoc);
        } catch (final MalformedURLException e) {
            throw new Exception("ScriptRun #1145 " + e);
        }
        final ImageIcon img = new ImageIcon(imgUrl);

        final Plot plot = chart.getPlot();
        plot.setBackgroundImage(img.getImage());
    }
}
