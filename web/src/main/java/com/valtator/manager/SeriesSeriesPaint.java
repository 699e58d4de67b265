/*
 * Sets the color of one series in ScriptRun.chart, which must already be set, from a parameter
 * made of a key and a color separated by ';'. The setter is chosen by plot type. Category and XY
 * plots receive a GradientPaint whose two ends have the same color, so it paints flat. Pie, spider
 * web and polar plots receive a plain Color.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;
import ai.org.jfree.chart.renderer.category.CategoryItemRenderer;
import ai.org.jfree.chart.renderer.xy.XYItemRenderer;

import java.awt.Color;
import java.awt.GradientPaint;

class SeriesSeriesPaint implements StringAction {
  public void execute(String param) {
    JFreeChart chart = ScriptRun.chart;
    Plot p =  chart.getPlot();
    String[] setting = param.split(";");
    // A parameter without ';' leaves setting with one element, so reading setting[1] throws
    // ArrayIndexOutOfBoundsException.
    int[] rgb = ChartNode.parseTriple(setting[1]);
    // Characters 7 and 8 of the key hold the series index, for example "03" gives series 3, so the
    // key must be at least 9 characters long.
    int seriesIndex = Integer.parseInt(setting[0].substring(7,9));

    GradientPaint paint = new GradientPaint(0.0f, 0.0f, new Color(rgb[0],rgb[1],rgb[2])
      , 0.0f, 0.0f, new Color(rgb[0],rgb[1],rgb[2]));
    if (p instanceof CategoryPlot) {
      CategoryPlot categoryPlot = (CategoryPlot) chart.getPlot();
      CategoryItemRenderer renderer =
        categoryPlot.getRenderer();
      renderer.setSeriesPaint(seriesIndex, paint);
    } else
    if (p instanceof XYPlot) {
      XYPlot xYPlot = (XYPlot) chart.getPlot();
      XYItemRenderer renderer = 
        xYPlot.getRenderer();
      renderer.setSeriesPaint(seriesIndex, paint);
    } else
    if (p instanceof PiePlot) {
      PiePlot pie = (PiePlot) chart.getPlot();
      pie.setSectionPaint(seriesIndex
        , new Color(rgb[0],rgb[1],rgb[2]));
    } else
    if (p instanceof SpiderWebPlot) {
      SpiderWebPlot spider = (SpiderWebPlot) chart.getPlot();
      spider.setSeriesPaint(seriesIndex
        , new Color(rgb[0],rgb[1],rgb[2]));
    } else
    if (p instanceof PolarPlot) {
      PolarPlot polor = (PolarPlot) chart.getPlot();
      // Polar plots get no series color here: index 0 recolors the angle gridlines, index 1 the
      // radius gridlines, and any other index changes nothing.
      if( seriesIndex == 0) {
        polor.setAngleGridlinePaint(new Color(rgb[0],rgb[1],rgb[2]));
      } else 
      if( seriesIndex == 1) {
        polor.setRadiusGridlinePaint(new Color(rgb[0],rgb[1],rgb[2]));
      }
    }
  }
}
