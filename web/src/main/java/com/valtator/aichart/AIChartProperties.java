package com.valtator.aichart;

import java.io.InputStream;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * The properties of one chart drawn with JFreeChart: the chart's XML template (its root holds
 * ChartClass, the module class of this package that draws it, and BaseChartProperties with the
 * width and height in pixels) and the tab-separated data (a header line of a blank cell and the
 * series names, then one line per label with its values).
 */
public class AIChartProperties {

	private InputStream input;
	private Element rootNode;
	String data = "";

	public AIChartProperties(InputStream input) {
		this.input = input;
	}

	// reads the template
	public void setProperties() throws Exception {
		SAXBuilder builder = new SAXBuilder();
		rootNode = builder.build(input).getRootElement();
	}

	public void setData(String data) {
		this.data = data;
	}

	public Element getRootNode() {
		return rootNode;
	}
}
