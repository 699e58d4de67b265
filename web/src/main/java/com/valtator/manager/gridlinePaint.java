/*
 * Applies a colour parsed from text as both the range and domain gridline paint of the current
 * chart's plot, for category and XY plots only; other plot types are left unchanged.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.XYPlot;

import java.awt.Color;

class gridlinePaint implements StringAction{
	public void execute(String paint) {
		// The three parsed values serve as red, green and blue, so each must lie between 0 and 255
		// or Color throws IllegalArgumentException.
		int[] pt = ChartNode.parseTriple(paint);
		 
        JFreeChart chart = ScriptRun.chart;
        Plot pp=chart.getPlot();
        if(pp instanceof CategoryPlot)
        {
        	CategoryPlot plot = (CategoryPlot) chart.getPlot();
            plot.setRangeGridlinePaint(new Color(pt[0],pt[1],pt[2]));
            plot.setDomainGridlinePaint(new Color(pt[0],pt[1],pt[2]));
        }
        else if(pp instanceof XYPlot)
        {
        	XYPlot plot = (XYPlot) chart.getPlot();
            plot.setRangeGridlinePaint(new Color(pt[0],pt[1],pt[2]));
            plot.setDomainGridlinePaint(new Color(pt[0],pt[1],pt[2]));
        }
        
	}
}
