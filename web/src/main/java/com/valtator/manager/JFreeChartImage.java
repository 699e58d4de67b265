/*
 * Renders a JFreeChart as a positioned HTML img tag, a saved PNG path, an image URL, a Base64 JPEG
 * string or a chart kept in memory, depending on the mode string passed to render. The chart
 * either comes ready-made from the style info under a key, or is read from a Base64 document
 * holding a version string, the chart and a Properties table. In the second case the plot's
 * dataset is rebuilt from tab-separated text. Plot settings are then applied by loading action
 * classes by name; each action gets the chart through the static ScriptRun.chart field, so the
 * assignment and the execute call run together under the ScriptRun class lock. Saved files get a
 * random, timestamped name in the configured image directory, and the URL carries that path
 * encrypted and URL-encoded as its nameTag parameter.
 */
package com.valtator.manager;

import ai.org.jfree.chart.ChartUtilities;
import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.axis.NumberAxis;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PiePlot;
import ai.org.jfree.chart.plot.Plot;
import ai.org.jfree.chart.plot.PolarPlot;
import ai.org.jfree.chart.plot.SpiderWebPlot;
import ai.org.jfree.chart.plot.XYPlot;
import ai.org.jfree.data.category.DefaultCategoryDataset;
import ai.org.jfree.data.general.DefaultPieDataset;
import ai.org.jfree.data.statistics.DefaultStatisticalCategoryDataset;
import ai.org.jfree.data.xy.DefaultTableXYDataset;
import ai.org.jfree.data.xy.XYSeries;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public final class JFreeChartImage
{
	/**
	 * Position of the image, written into the img tag's inline style with a "pt" unit.
	 */
	private int left;
	private int top;
	/**
	 * Chart size in points; every image write converts it to pixels with the integer expression
	 * size * 96/72.
	 */
	private int width;
	private int height;
	/**
	 * Tab-separated table: the first line holds column names after an unused first cell, and each
	 * later line holds a row label followed by numeric cells.
	 */
	private String data;
	/**
	 * Base64 text of the serialized chart document, read only when no ready-made chart is found in
	 * styleInfo.
	 */
	private String encodedChart;
	private Logger logger;
	private AIObjectStyle style;
	private AIStyleInfo styleInfo;
	/**
	 * Key looked up in styleInfo.attributes; while it stays null, as it does with the first two
	 * constructors, render always takes the deserializing path.
	 */
	private String chartKey;
	
	/**
	 * Written only in "object" mode, always under the key "object", so each such render replaces
	 * the previous chart.
	 */
	Map<String, JFreeChart> chartObjects = new HashMap<String, JFreeChart>();

	/**
	 * reqres must be non-null because its logger is read here; style and styleInfo stay null, so
	 * no style actions run.
	 */
	public JFreeChartImage(int left, int top, int width, int height,
			String data, String doc, AIreqres reqres)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.data = data;
		this.encodedChart = doc;
		logger = reqres.getLogger();
		style = null;
		styleInfo = null;
	}
	
	/**
	 * Same as the first constructor, but the style can enable transposition, gridlines, the second
	 * axis and style-driven actions.
	 */
	public JFreeChartImage(int left, int top, int width, int height,
			String data, String doc, AIreqres reqres, AIObjectStyle style)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.data = data;
		this.encodedChart = doc;
		logger = reqres.getLogger();
		this.style = style;
		styleInfo = null;
	}
	
	/**
	 * The only constructor that sets chartKey, so it is the only one that can reach the ready-made
	 * chart path in render.
	 */
	public JFreeChartImage(int left, int top, int width, int height,
			String data, String doc, AIreqres reqres, AIObjectStyle style, AIStyleInfo styleInfo, String chartKey)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.data = data;
		this.encodedChart = doc;
		logger = reqres.getLogger();
		this.style = style;
		this.styleInfo = styleInfo;
		this.chartKey = chartKey;
	}

	/**
	 * Modes by value of fileName_base64: "BASE64_STREAM" returns a Base64 JPEG and writes no file,
	 * "PATH" returns the saved PNG's path, "ContextUrl" returns the image URL, "object"
	 * (deserializing path only) stores the chart and returns "object", and any other value returns
	 * an img tag. SneakyThrows lets the body throw checked Exceptions without declaring them.
	 */
	@SneakyThrows
	public final String render(String fileName_base64)
	{

		Object chartObject =null;

		// A ready-made chart under chartKey is rendered as is; data, encodedChart and all style
		// actions are ignored on this path.
		if (styleInfo != null && (chartObject = styleInfo.attributes.get(chartKey)) != null) {
			JFreeChart chart = (JFreeChart)chartObject;

			StringBuffer sb = new StringBuffer();

			String fileName = generateFileName();
			String tempdir = AIScriptManager.aiURL.getImagePath();
			String filepath = tempdir + fileName;

			// The full server path is encrypted and then URL-encoded so it can travel as a query
			// parameter.
			String encodedName = AICipherAES128.encrypt(filepath);
			encodedName = URLEncoder.encode(encodedName, "UTF-8");

			StringBuffer flashCall = new StringBuffer();
			flashCall.append(AIScriptManager.aiURL.getFlashCallTag());

			// Chooses the separator by whether the tag already has a query, for example "/img"
			// becomes "/img?nameTag=..." and "/img?a=1" becomes "/img?a=1&nameTag=...".
			if (!(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") == -1))
				flashCall.append("&nameTag=");
			else
				flashCall.append("?nameTag=");

			flashCall.append(encodedName);

			if (fileName_base64.equals("BASE64_STREAM"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Points are converted to 96-dpi pixels with the multiplication done first so
				// integer division loses less, e.g. width 360 gives 34560/72 = 480 pixels.
				ChartUtilities.writeChartAsJPEG(baos, chart, width * 96/72, height * 96/72);
				byte[] b = baos.toByteArray();
				b = Base64.encode(b);
				return new String(b, "UTF-8");

			}
			else
			{
				try
				{
					// On this path a failed save is only logged, and the path, URL or tag below is
					// still returned.
					ChartUtilities.saveChartAsPNG(new File(filepath), chart, width * 96/72, height * 96/72);
				}
				catch (HeadlessException ex)
				{
					logError("#1060 " + ex);
				}
				catch (IOException ex)
				{
					logError("#1065 " + ex);
				}
			}
			if (fileName_base64.equals("PATH"))
			{
				return filepath;
			}
			else if (fileName_base64.equals("ContextUrl"))
			{
				return flashCall.toString();
			}
			else
			{
				// The tag points at the image URL and sits absolutely at left/top in points, above
				// neighbouring content through z-index 20.
				sb.append("<img src=\"");
				sb.append(flashCall.toString());
				sb.append("\"");
				sb.append(" alt=\" \" style=\"position:absolute;left:");
				sb.append(left);
				sb.append("pt;top:");
				sb.append(top);
				sb.append("pt;");
				sb.append("z-index:20");
				sb.append("\" />\r\n");

				return sb.toString();
			}

		} else {
			chartObject = null;

			StringBuffer sb = new StringBuffer();
			
			String encoded;
			ByteArrayInputStream bais;
			
			try {
				// Line breaks are removed before decoding; any decoding failure is logged as #1010
				// and rethrown.
				encoded = encodedChart.replaceAll( "\n", "" );
				byte[] decoded = Base64.decode(encoded.getBytes());
				bais = new ByteArrayInputStream(decoded);
				decoded = null;
			} catch (Exception e) {
				logError("#1010 " + e);
				throw new Exception(e);
			}
	
			ObjectInputStream ois;
			String version;
			JFreeChart chart;
			Properties chartProperties;

			try {
				// The document must hold exactly this order: a version String, the JFreeChart,
				// then a Properties object (which may be null).
				ois = chartInputStream(bais);
				version = (String) ois.readObject();
				chart = (JFreeChart) ois.readObject();
				chartProperties = (Properties) ois.readObject();
			} catch (ClassNotFoundException e) {
				logError("#1014 " + e);
				return "";
			} catch (Exception e) {
				logError("#1015 " + e);
				throw new Exception(e);
			}
			
			String jfreechartVersion;
			// The design name is the second comma-separated field of the version, e.g.
			// "x,BarChartDesign2mix" gives "BarChartDesign2mix"; with fewer than two fields no
			// design name matches.
			if(version.split(",").length < 2){
				jfreechartVersion = "";
			}else{
				jfreechartVersion = version.split(",")[1];
			}

			// Transposition happens before any parsing, so it affects every plot type below.
			if(style != null && style.chartXyInterChange){
				data = transposeData(data);
			}
			
			Plot plot = (Plot) chart.getPlot();
			
			if (plot instanceof CategoryPlot) {
				
				CategoryPlot p = null;
				
				p = (CategoryPlot) chart.getPlot();
				p.getRenderer();
	
				if(p.getDataset()instanceof DefaultCategoryDataset){
					
				String[] split_ = null;
				// Each "\r\n\r\n" sequence is deleted before splitting on "\n"; a trailing "\r"
				// left in value cells is stripped where each value is parsed.
				if(data.indexOf("\r\n\r\n") != -1){
					split_ = data.replaceAll("\r\n\r\n", "").split("\n");
				}else{
					split_ = data.split("\n");
				}
	
				// Fills the dataset column by column: each header column i becomes a series and
				// each data row's first cell becomes a category. An empty cell counts as 0, a row
				// with fewer cells adds nothing for missing columns, and a non-numeric cell throws
				// NumberFormatException.
				String[] columnName_split = split_[0].split("\t");
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	
				//各Column＋各RawでaddValue
	
				for (int i = 1; i < columnName_split.length; i++) {
					for (int j = 0; j < split_.length; j++) {
						if (!(j == 0)) {
							String[] rawValue_split = split_[j].split("\t");
	
	
							for (int k = 1; k < rawValue_split.length; k++) {
								if (k == i) {
									String strVal = rawValue_split[k].replace("\r", "");
									if( strVal == null | strVal.equals("") )
										strVal = "0";
									double doubleVal = Double.valueOf(strVal);
	
									dataset.addValue(doubleVal, columnName_split[i],
											rawValue_split[0]);
								}
	
	
							}
						}
					}
	
				}
	
				// Mix designs split the series into two datasets so the plot can draw them as
				// separate layers.
				if(jfreechartVersion.equals("BarChartDesign2mix")||jfreechartVersion.equals("BarChartDesign7mix")
						||jfreechartVersion.equals("BarChartDesign2mixMulti")||jfreechartVersion.equals("BarChartDesign7mixMulti")){
	
	
					// Copies the dataset into a matrix with one list per series (glLabel) and one
					// entry per category (glHeader); an empty dataset makes the get(0) below
					// throw.
					ArrayList<ArrayList<Double>> glMatrix = new ArrayList<ArrayList<Double>>();
	
					int columnCount = dataset.getColumnCount();
					int rawCount = dataset.getRowCount();
					ArrayList<String> glHeader = new ArrayList<String>();
					ArrayList<String> glLabel = new ArrayList<String>();
					ArrayList<Double> glRaw;
	
					for(int m=0; m<columnCount; m++){
						glHeader.add((String) dataset.getColumnKey(m));
					}
					
					for (int m = 0; m < rawCount; m++) {
						glLabel.add((String) dataset.getRowKey(m));
					}
	
					for (int m = 0; m < rawCount; m++) {
						glRaw = new ArrayList<Double>();
						for (int n = 0; n < columnCount; n++) {
	
							glRaw.add(dataset.getValue(m, n).doubleValue());
						}
						glMatrix.add(glRaw);
					}
	
					// The first series' value in the last category decides the split. If it is at
					// least 1, at most seriesCount-1, and every series has that same last value,
					// it is a split count; otherwise compareFlag is set. E.g. three series whose
					// last values are all 2 give a count of 2, while last values 2, 2, 1 set the
					// flag.
					double ESValue = (double) glMatrix.get(0).get(columnCount-1);
	
					boolean compareFlag = false;
					if(ESValue > rawCount-1){
						compareFlag = true;
					}else{
						
						for (int i = 0; i < rawCount; i++) {
							if(ESValue < 1){
								compareFlag = true;
								break;
							}
	
							if(ESValue != (double)glMatrix.get(i).get(columnCount-1)){
								compareFlag = true;
								break;
							}
						}
					}
	
					DefaultCategoryDataset barDataset = new DefaultCategoryDataset();
					DefaultCategoryDataset barDataset2 = new DefaultCategoryDataset();
	
					// Flag set: all series except the last go to dataset 0 and the last series to
					// dataset 1, with every category kept.
					if(compareFlag){
						
						for (int i = 0; i < glMatrix.size()-1; i++) {
							for (int j = 0; j < glMatrix.get(i).size(); j++) {
								barDataset.addValue(glMatrix.get(i).get(j),glLabel.get(i),glHeader.get(j));
							}
						}
	
						for (int i = glMatrix.size()-1; i < glMatrix.size(); i++) {
							for (int j = 0; j < glMatrix.get(i).size(); j++) {
								barDataset2.addValue(glMatrix.get(i).get(j),glLabel.get(i),glHeader.get(j));
							}
						}
	
	
					}else{
						// Count mode: the first tempCount series go to dataset 0, the rest to
						// dataset 1, and the last category, which only held the count, is dropped
						// from both.
						int tempCount = (int)ESValue;
	
						for (int i = 0; i < tempCount; i++) {
							for (int j = 0; j < glMatrix.get(i).size()-1; j++) {
								barDataset.addValue(glMatrix.get(i).get(j),glLabel.get(i),glHeader.get(j));
							}
						}
	
						for (int i = tempCount; i < glMatrix.size(); i++) {
							for (int j = 0; j < glMatrix.get(i).size()-1; j++) {
								barDataset2.addValue(glMatrix.get(i).get(j),glLabel.get(i),glHeader.get(j));
							}
						}
	
	
	
					}
	
	
	
	
					// Replaces dataset 0 and puts the second group at index 1 without changing the
					// plot's renderers.
					p.setDataset(barDataset);
					p.setDataset(1, barDataset2);
	
	
					if (style != null)
					{
						if (style.gridlinesVisible){
							p.setDomainGridlinesVisible(true);
						}
						
						
					}
	
					// Only this design gets a second range axis, at index 1, copying the tick font
					// of the first axis.
					if(jfreechartVersion.equals("BarChartDesign2mixMulti")){
	
						
						NumberAxis num1 = (NumberAxis) p.getRangeAxis();
	
						NumberAxis num2 = new NumberAxis();
	
						num2.setTickLabelFont(num1.getTickLabelFont());
	
	
						if (style != null && !style.secondNumberAxisVisible)
						{
							num2.setVisible(false);
						}
	
						if (style != null)
						{
							if (!style.secondNumberAxisRange.equals(""))
							{
								// The range is written as "lower,upper", e.g. "0,100" gives an
								// axis from 0 to 100; a missing or non-numeric part is logged as
								// #1030 and no range is set.
								String rangeValues[] = style.secondNumberAxisRange.split(",");
								double value1 = -1, value2 = -1;
	
								try
								{
									value1 = Double.valueOf(rangeValues[0]);
									value2 = Double.valueOf(rangeValues[1]);
								}
								catch (Exception ex)
								{
									logError("#1030 value=" + style.secondNumberAxisRange);
								}
	
								// -1 marks a value as not set, so a range whose lower or upper
								// bound is exactly -1 is ignored.
								if (value1 != -1 && value2 != -1)
								{
									num2.setRange(value1, value2);
								}
							}
						}
	
						p.setRangeAxis(1, num2);
	
	
	
						
					}
				}else{
					// Non-mix designs simply get the rebuilt dataset at index 0.
					p.setDataset(dataset);
	
					if (style != null)
					{
						if (style.gridlinesVisible){
							p.setDomainGridlinesVisible(true);
						}
						
						
					}
				}
						}
				else if(p.getDataset()instanceof DefaultStatisticalCategoryDataset){
	
					// Parsed exactly like the plain category case, but into a statistical dataset.
					String[] split_ = null;
					if(data.indexOf("\r\n\r\n") != -1){
						split_ = data.replaceAll("\r\n\r\n", "").split("\n");
					}else{
						split_ = data.split("\n");
					}
	
					String[] columnName_split = split_[0].split("\t");
					DefaultStatisticalCategoryDataset dataset = new DefaultStatisticalCategoryDataset();
	
					//各Column＋各RawでaddValue
	
					for (int i = 1; i < columnName_split.length; i++) {
						for (int j = 0; j < split_.length; j++) {
							if (!(j == 0)) {
								String[] rawValue_split = split_[j].split("\t");
	
	
								for (int k = 1; k < rawValue_split.length; k++) {
									if (k == i) {
										String strVal = rawValue_split[k].replace("\r", "");
										if( strVal == null | strVal.equals("") )
											strVal = "0";
										double doubleVal = Double.valueOf(strVal);
	
										// Every value is added with a standard deviation of 0.
										dataset.add(doubleVal, 0, columnName_split[i],
												rawValue_split[0]);
									}
	
	
								}
							}
						}
	
					}
	
					// Unlike the plain category branch, this list also includes the 1mix designs.
					if(jfreechartVersion.equals("BarChartDesign1mix")||jfreechartVersion.equals("BarChartDesign2mix")||jfreechartVersion.equals("BarChartDesign7mix")
							||jfreechartVersion.equals("BarChartDesign1mixMulti")||jfreechartVersion.equals("BarChartDesign2mixMulti")||jfreechartVersion.equals("BarChartDesign7mixMulti")){
	
	
						ArrayList<ArrayList<Double>> glMatrix = new ArrayList<ArrayList<Double>>();
	
						int columnCount = dataset.getColumnCount();
						int rawCount = dataset.getRowCount();
						ArrayList<String> glHeader = new ArrayList<String>();
						ArrayList<String> glLabel = new ArrayList<String>();
						ArrayList<Double> glRaw;
	
						for(int m=0; m<columnCount; m++){
							glHeader.add((String) dataset.getColumnKey(m));
						}
						
						for (int m = 0; m < rawCount; m++) {
							glLabel.add((String) dataset.getRowKey(m));
						}
	
						for (int m = 0; m < rawCount; m++) {
							glRaw = new ArrayList<Double>();
							for (int n = 0; n < columnCount; n++) {
	
								glRaw.add(dataset.getValue(m, n).doubleValue());
							}
							glMatrix.add(glRaw);
						}
	
						double ESValue = (double) glMatrix.get(0).get(columnCount-1);
	
						boolean compareFlag = false;
						if(ESValue > rawCount-1){
							compareFlag = true;
						}else{
							for (int i = 0; i < rawCount; i++) {
								if(ESValue < 1){
									compareFlag = true;
									break;
								}
								if(ESValue != (double)glMatrix.get(i).get(columnCount-1)){
									compareFlag = true;
									break;
								}
							}
						}
	
						DefaultStatisticalCategoryDataset barDataset = new DefaultStatisticalCategoryDataset();
						DefaultStatisticalCategoryDataset barDataset2 = new DefaultStatisticalCategoryDataset();
	
						if(compareFlag){
							
							for (int i = 0; i < glMatrix.size()-1; i++) {
								for (int j = 0; j < glMatrix.get(i).size(); j++) {
									barDataset.add((double)glMatrix.get(i).get(j),0.0,glLabel.get(i),glHeader.get(j));
								}
							}
	
							for (int i = glMatrix.size()-1; i < glMatrix.size(); i++) {
								for (int j = 0; j < glMatrix.get(i).size(); j++) {
									barDataset2.add((double)glMatrix.get(i).get(j),0.0,glLabel.get(i),glHeader.get(j));
								}
							}
	
	
						}else{
							int tempCount = (int)ESValue;
	
							for (int i = 0; i < tempCount; i++) {
								for (int j = 0; j < glMatrix.get(i).size()-1; j++) {
									barDataset.add((double)glMatrix.get(i).get(j),0.0,glLabel.get(i),glHeader.get(j));
								}
							}
	
							for (int i = tempCount; i < glMatrix.size(); i++) {
								for (int j = 0; j < glMatrix.get(i).size()-1; j++) {
									barDataset2.add((double)glMatrix.get(i).get(j),0.0,glLabel.get(i),glHeader.get(j));
								}
							}
	
	
	
						}
	
	
	
	
						p.setDataset(barDataset);
						p.setDataset(1, barDataset2);
	
	
						if (style != null)
						{
							if (style.gridlinesVisible){
								p.setDomainGridlinesVisible(true);
							}
							
							
						}
	
						if(jfreechartVersion.equals("BarChartDesign7mixMulti")){
	
							NumberAxis num1 = (NumberAxis) p.getRangeAxis();
	
							// Here dataset 1 is mapped to range axis 1, so the second group is
							// scaled by the new axis; the BarChartDesign2mixMulti axis above has
							// no such mapping.
							p.mapDatasetToRangeAxis( 1, 1 );
							NumberAxis num2 = new NumberAxis();
	
							num2.setTickLabelFont(num1.getTickLabelFont());
	
	
							if (style != null && !style.secondNumberAxisVisible)
							{
								num2.setVisible(false);
							}
	
							if (style != null)
							{
								if (!style.secondNumberAxisRange.equals(""))
								{
									String rangeValues[] = style.secondNumberAxisRange.split(",");
									double value1 = -1, value2 = -1;
	
									try
									{
										value1 = Double.valueOf(rangeValues[0]);
										value2 = Double.valueOf(rangeValues[1]);
									}
									catch (Exception ex)
									{
										logError("#1035 value=" + style.secondNumberAxisRange);
									}
	
									if (value1 != -1 && value2 != -1)
									{
										num2.setRange(value1, value2);
									}
								}
							}
	
							p.setRangeAxis(1, num2);
	
						}
					}else{
	
						p.setDataset(dataset);
	
						if (style != null)
						{
							if (style.gridlinesVisible){
								p.setDomainGridlinesVisible(true);
							}
							
							
						}
					}
	
				}
			}
			else if (plot instanceof PiePlot) 
			{
				// Pie charts take only the first value column: each row label maps to cell 1, and
				// the outer loop just sets the same keys again. A row with no second cell throws
				// ArrayIndexOutOfBoundsException.
				PiePlot p = (PiePlot) chart.getPlot();
				String[] split_ = null;
				if(data.indexOf("\r\n\r\n") != -1){
					split_ = data.replaceAll("\r\n\r\n", "").split("\n");
				}else{
					split_ = data.split("\n");
				}
				String[] columnName_split = split_[0].split("\t");
				DefaultPieDataset dataset = new DefaultPieDataset();
				
				
				for (int i = 1; i < columnName_split.length; i++) {
					for (int j = 0; j < split_.length; j++) {
						if (!(j == 0)) {
							String[] rawValue_split = split_[j].split("\t");
							
							
								//rawValue_split[1]を使う
								String strVal = rawValue_split[1].replace("\r", "");
								if( strVal == null | strVal.equals("") )
									strVal = "0";
								double doubleVal = Double.valueOf(strVal);
								
								dataset.setValue(rawValue_split[0], doubleVal);
							
							
							
							
						}
					}
				}
				p.setDataset(dataset);
			}
			else if (plot instanceof XYPlot) 
			{
				XYPlot p = (XYPlot) chart.getPlot();
	
				String[] split_ = null;
				if(data.indexOf("\r\n\r\n") != -1){
					split_ = data.replaceAll("\r\n\r\n", "").split("\n");
				}else{
					split_ = data.split("\n");
				}
				String[] columnName_split = split_[0].split("\t");
	
				boolean xAxisFlag = true;
				
				// Each header column becomes one XYSeries that sorts by x and refuses duplicate x
				// values, since DefaultTableXYDataset does not accept series that allow
				// duplicates.
				DefaultTableXYDataset dataset = new DefaultTableXYDataset();
				
				for (int i = 1; i < columnName_split.length; i++) {
					XYSeries s = new XYSeries(columnName_split[i], true, false);
					
					for (int j = 0; j < split_.length; j++) {
						if (!(j == 0)) {
							String[] rawValue_split = split_[j].split("\t");
	
							for (int k = 1; k < rawValue_split.length; k++) {
								if (k == i) {
									String strVal = rawValue_split[k].replace("\r", "");
									if( strVal == null | strVal.equals("") )
										strVal = "0";
									double doubleVal = Double.valueOf(strVal);
	
									double xAxisValue = 0;
									
									try {
										strVal = rawValue_split[0].replace("\r", "");
										if( strVal == null | strVal.equals("") )
											strVal = "0";
										xAxisValue = Double.valueOf(strVal);
									} catch (Exception e) {
										xAxisValue = j;
									}
									if(xAxisFlag){
										
										s.add(xAxisValue, doubleVal);
									}else{
										s.add(j,doubleVal);
									}
								}
							}
						}
					}
					
					dataset.addSeries(s);
					
				}
				
				p.setDataset(dataset);
	
			
			// Only domain gridlines are switched on here; the style never turns them off.
			if (style != null) {
				if (style.gridlinesVisible) {
					p.setDomainGridlinesVisible(true);
				}
	
			}
	
		}
		else if (plot instanceof SpiderWebPlot) 
		{
			// Parsed like the plain category case: header columns become series and row labels
			// become categories.
			SpiderWebPlot p = (SpiderWebPlot) chart.getPlot();
	
			String[] split_ = null;
			if(data.indexOf("\r\n\r\n") != -1){
				split_ = data.replaceAll("\r\n\r\n", "").split("\n");
			}else{
				split_ = data.split("\n");
			}
			String[] columnName_split = split_[0].split("\t");
	
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
					
					for (int i = 1; i < columnName_split.length; i++) {
						for (int j = 0; j < split_.length; j++) {
							if (!(j == 0)) {
								String[] rawValue_split = split_[j].split("\t");
	
	
								for (int k = 1; k < rawValue_split.length; k++) {
									if (k == i) {
										String strVal = rawValue_split[k].replace("\r", "");
										if( strVal == null | strVal.equals("") )
											strVal = "0";
										double doubleVal = Double.valueOf(strVal);
	
										dataset.addValue(doubleVal, columnName_split[i],
												rawValue_split[0]);
									}
	
	
								}
							}
						}
	
					}
	
					p.setDataset(dataset);
	
		}
	
		else if (plot instanceof PolarPlot) 
		{
			// Parsed like the XY case, including the numeric-label or line-index x values.
			PolarPlot p = (PolarPlot) chart.getPlot();
	
			String[] split_ = null;
			if(data.indexOf("\r\n\r\n") != -1){
				split_ = data.replaceAll("\r\n\r\n", "").split("\n");
			}else{
				split_ = data.split("\n");
			}
			String[] columnName_split = split_[0].split("\t");
	
			boolean xAxisFlag = true;
			
			DefaultTableXYDataset dataset = new DefaultTableXYDataset();
					
					for (int i = 1; i < columnName_split.length; i++) {
						XYSeries s = new XYSeries(columnName_split[i], true, false);
						for (int j = 0; j < split_.length; j++) {
							if (!(j == 0)) {
								String[] rawValue_split = split_[j].split("\t");
	
								for (int k = 1; k < rawValue_split.length; k++) {
									if (k == i) {
										String strVal = rawValue_split[k].replace("\r", "");
										if( strVal == null | strVal.equals("") )
											strVal = "0";
										double doubleVal = Double.valueOf(strVal);
										double xAxisValue = 0;
										
										try {
											strVal = rawValue_split[0].replace("\r", "");
											if( strVal == null | strVal.equals("") )
												strVal = "0";
											xAxisValue = Double.valueOf(strVal);
										} catch (Exception e) {
											xAxisValue = j;
										}
										if(xAxisFlag){
											s.add(xAxisValue, doubleVal);												
										}else{
											s.add(j,doubleVal);
										}
									}
								}
							}
						}
						dataset.addSeries(s);
					}
					p.setDataset(dataset);
					
			
			
		}
	
		// Each property key names an action class in com.valtator.manager with its dots removed,
		// e.g. "Plot.Background" loads PlotBackground, and the trimmed value is passed to execute.
		if (chartProperties != null) 
		{
			Set set = chartProperties.keySet();
			Iterator it = set.iterator();
			StringAction strAction;
			
			while (it.hasNext()) 
			{
				String method = (String) it.next();
				String className = "com.valtator.manager." + method.replaceAll("\\.", "");
				String value = chartProperties.getProperty(method);
				value = value.trim();
				
				// Any key containing "SeriesPaint" goes to one shared action, which receives
				// "key;value" so it can tell the keys apart.
				if (method.indexOf("SeriesPaint") != -1) {
					className = "com.valtator.manager.SeriesSeriesPaint";
					value = method + ";" + value;
				}
				
				try 
				{
					// An empty value skips the key, so no class is loaded for it.
					if (!value.equals("")) 
					{
						Class c = Class.forName(className);
						// the actions read the chart from ScriptRun, which all requests share
						synchronized (ScriptRun.class)
						{
							ScriptRun.chart = chart;
							strAction = (StringAction) c.newInstance();
							strAction.execute(value);
						}
					}
				} 
				catch (Exception ex) 
				{
					logError("#1050 " + ex);
					// Unlike the styleInfo properties below, a failing property here aborts the
					// render with an exception.
					throw new Exception(ex);
				}
			}
		}
		
		// The style actions run after the document properties, so settings they touch override
		// those from the document.
		if (style != null && !style.chartBackgroundImageUrl.equals(""))
		{
			StringAction strAction;
	
			String className = "com.valtator.manager.JFreeChartBackgroundImage";
			String value = style.chartBackgroundImageUrl;
			
			try
			{
				Class c = Class.forName(className);
				synchronized (ScriptRun.class)
				{
					ScriptRun.chart = chart;
					strAction = (StringAction) c.newInstance();
					strAction.execute(value);
				}
			}
			catch (Exception ex)
			{
				logError("#1060 " + ex);
				throw new Exception(ex);
			}
		}
		
		if (style != null && !style.seriesItemLabelsVisible.equals(""))
		{
			StringAction strAction;
	
			String className = "com.valtator.manager.SeriesItemLabelsVisible";
			String value = style.seriesItemLabelsVisible;
			
			try
			{
				Class c = Class.forName(className);
				synchronized (ScriptRun.class)
				{
					ScriptRun.chart = chart;
					strAction = (StringAction) c.newInstance();
					strAction.execute(value);
				}
			}
			catch (Exception ex)
			{
				logError("#1065 " + ex);
				throw new Exception(ex);
			}
		}
				// gridlinePaint
		if (style != null && !style.gridlinePaint.equals(""))
		{
			// Each style action only runs when its style string is non-empty, and any failure is
			// rethrown.
			StringAction strAction;
	
			String className = "com.valtator.manager.gridlinePaint";
			String value = style.gridlinePaint;
			
			try
			{
				Class c = Class.forName(className);
				synchronized (ScriptRun.class)
				{
					ScriptRun.chart = chart;
					strAction = (StringAction) c.newInstance();
					strAction.execute(value);
				}
			}
			catch (Exception ex)
			{
				logError("#1065 " + ex);
				throw new Exception(ex);
			}
		}
	
		// These "name:value" entries run last and therefore override all earlier settings.
		if (styleInfo != null)
		{
			StringAction strAction;
	
			List<String> l = styleInfo.getChartProperty();
	
			for (int i = 0 ; i < l.size(); i++)
			{
				// Only the text between the first and second colon is kept as the value; an entry
				// without a colon throws before the try block and ends the render.
				String parts[] = l.get(i).split(":");
				String method = parts[0];
				String className = "com.valtator.manager." + method.replaceAll("\\.", "");
				String value = parts[1].trim();
				
				if (method.indexOf("SeriesPaint") != -1) {
					className = "com.valtator.manager.SeriesSeriesPaint";
					value = method + ";" + value;
				}
	
				try
				{
					Class c = Class.forName(className);
					synchronized (ScriptRun.class)
					{
						ScriptRun.chart = chart;
						strAction = (StringAction) c.newInstance();
						strAction.execute(value);
					}
				}
				catch (Exception ex)
				{
					// A failing entry is only logged, and the remaining entries still run.
					logError("#1065 " + ex);
				}
			}
	
		}
			// This return comes before any file name or image is produced.
			if (fileName_base64.equals("object"))
			{
				this.chartObjects.put("object", chart);
				return "object";
			}

			
			// The name and URL are built for every remaining mode, including BASE64_STREAM, which
			// uses neither.
			String fileName = generateFileName();
			String tempdir = AIScriptManager.aiURL.getImagePath();
			String filepath = tempdir + fileName;

			String encodedName = AICipherAES128.encrypt(filepath);
			encodedName = URLEncoder.encode(encodedName, "UTF-8");

			StringBuffer flashCall = new StringBuffer();
			flashCall.append(AIScriptManager.aiURL.getFlashCallTag());

			if (!(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") == -1))
				flashCall.append("&nameTag=");
			else
				flashCall.append("?nameTag=");

			flashCall.append(encodedName);

			if (fileName_base64.equals("BASE64_STREAM"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				ChartUtilities.writeChartAsJPEG(baos, chart, width * 96/72, height * 96/72);
				byte[] b = baos.toByteArray();
				b = Base64.encode(b);
				return new String(b, "UTF-8");

			}
			else
			{
				try
				{
					// On this path a failed save is logged and rethrown, so no path, URL or tag is
					// returned for it.
					ChartUtilities.saveChartAsPNG(new File(filepath), chart, width * 96/72, height * 96/72);
				}
				catch (HeadlessException ex)
				{
					logError("#1060 " + ex);
					throw new Exception(ex);
				}
				catch (IOException ex)
				{
					logError("#1065 " + ex);
					throw new Exception(ex);
				}
			}
			if (fileName_base64.equals("PATH"))
			{
				return filepath;
			}
			else if (fileName_base64.equals("ContextUrl"))
			{
				return flashCall.toString();
			}
			else
			{
				sb.append("<img src=\"");
				sb.append(flashCall.toString());
				sb.append("\"");
				sb.append(" alt=\" \" style=\"position:absolute;left:");
				sb.append(left);
				sb.append("pt;top:");
				sb.append(top);
				sb.append("pt;");
				sb.append("z-index:20");
				sb.append("\" />\r\n");

				return sb.toString();
			}
			
		}
	}	

	/**
	 * Wraps the stream so only classes in the java., ai.org.jfree. and com.valtator. packages can
	 * be resolved; any other name throws InvalidClassException before the class is loaded.
	 */
	private static ObjectInputStream chartInputStream(ByteArrayInputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int start = 0;
				// Counts leading '[' characters to strip array dimensions from the descriptor
				// name.
				while (start < name.length() && name.charAt(start) == '[') {
					start++;
				}
				String element = name.substring(start);
				// A single remaining letter is a primitive array such as "[I" or "[[D", which is
				// allowed.
				if (start > 0 && element.length() == 1) {
					return super.resolveClass(desc);
				}
				// Object arrays are unwrapped to their element class, e.g. "[[Ljava.lang.String;"
				// becomes "java.lang.String", which passes the check.
				if (start > 0 && element.startsWith("L") && element.endsWith(";")) {
					element = element.substring(1, element.length() - 1);
				}
				if (!(element.startsWith("java.") || element.startsWith("ai.org.jfree.")
						|| element.startsWith("com.valtator."))) {
					throw new InvalidClassException(name, "class not permitted in chart document");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Swaps rows and columns of the tab table. For example "\tA\tB\nx\t1\t2\ny\t3\t4" becomes
	 * "\tx\ty\r\nA\t1.0\t3.0\r\nB\t2.0\t4.0\r\n". Values are printed as doubles, empty cells
	 * become 0.0, and a non-numeric cell throws NumberFormatException.
	 */
	private static String transposeData(String dataValue){

		List<ArrayList<Double>> newValue = new ArrayList<ArrayList<Double>>();
		List<String> newRow = new ArrayList<String>();
		List<String> newColumn = new ArrayList<String>();
		String[] split_ = null;
		
		if(dataValue.indexOf("\r\n\r\n") != -1){
			split_ = dataValue.replaceAll("\r\n\r\n", "").split("\n");
		}else{
			split_ = dataValue.split("\n");
		}
		  
		String[] columnSplit = split_[0].split("\t");
		
		for (int i = 1; i < columnSplit.length; i++) {
			newColumn.add(columnSplit[i]);
		}

		for (int i = 1; i < columnSplit.length; i++) {
			newValue.add(new ArrayList<Double>());
			for (int j = 0; j < split_.length; j++) {
				if (!(j == 0)) {
					String[] rawSplit = split_[j].split("\t");
					
					// Row labels are collected only during the first column pass so each label
					// appears once.
					if (i == 1) {
						newRow.add(rawSplit[0]);
					}										
					for (int k = 1; k < rawSplit.length; k++) {
						if (k == i) {
							String strVal = rawSplit[k].replace("\r", "");
							if( strVal.equals("") )
								strVal = "0";
							double doubleVal = Double.valueOf(strVal);
							newValue.get(i-1).add(doubleVal);
						}
					}
				}
			}
		}
		
		// The leading tab leaves the corner cell empty, so the header keeps the shape that
		// render's parsers skip.
		String outputString = "\t";
		
		for (int i = 0; i < newRow.size(); i++) {
			if(!(i == newRow.size()-1)){
				outputString += newRow.get(i)+"\t";
			}else{
				outputString += newRow.get(i)+"\r\n";				
			}
		}
		
		for (int i = 0; i < newValue.size(); i++) {
			ArrayList<Double> newRaw = (ArrayList<Double>) newValue.get(i);
			outputString += newColumn.get(i)+"\t";
			
			for (int j = 0; j < newRaw.size(); j++) {
				if(!(j == newRaw.size()-1)){
					outputString += newRaw.get(j)+"\t";
				}else{
					outputString += newRaw.get(j)+"\r\n";
				}
				
			}
		}
		
		return outputString;
	}

	/**
	 * Builds "jfreechart" + a random int (which may be negative) + "-" + a 15-digit timestamp +
	 * ".png", e.g. a random value of 42 gives "jfreechart42-" followed by the digits.
	 */
	private String generateFileName() {
		Random rand = new Random();
		int rndInt = rand.nextInt();
		
		StringBuilder fileName = new StringBuilder("jfreechart");
		fileName.append(String.format("%d", rndInt));
		fileName.append("-");

		// hh is the 12-hour clock, so times twelve hours apart with equal minutes, seconds and
		// milliseconds format the same.
		String dp = "yyMMddhhmmssSSS";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(dp);
		fileName.append(sdf.format(cal.getTime()));
		fileName.append(".png");
		
		return fileName.toString();
	}
	
	/**
	 * Logs at error level with the "AIJFreeChart " prefix, through the logger taken from reqres in
	 * the constructor.
	 */
	private void logError(Object o) {
		logger.error(new StringBuilder("AIJFreeChart ").append(o).toString());
	}

}
