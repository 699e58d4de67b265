/*
 * Renders chart objects to image files through JFreeChartImage and ChartDirectorImage and checks
 * the pictures and the log. Each test gets a fresh temporary directory and fresh properties in the
 * static AIScriptManager.aiProps. It also gets a logger of its own whose appender gathers rendered
 * messages into logged, so most tests end by asserting nothing was logged. A JFreeChart document
 * is a version string, a chart and its chart properties, serialized and Base64-encoded; a
 * ChartDirectorImage template is gzip-compressed XML in Base64. Style-level chart properties are
 * set through styleInfo before rendering, and rendering under the key object lets a test read the
 * built chart from chartObjects.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.org.jfree.chart.ChartFactory;
import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.CategoryPlot;
import ai.org.jfree.chart.plot.PlotOrientation;
import ai.org.jfree.data.category.DefaultCategoryDataset;
import ai.org.jfree.data.general.DefaultPieDataset;
import ai.org.jfree.data.xy.DefaultTableXYDataset;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chart objects rendered to images by the engine their chart document names. */
class ChartImageTest {

	// a header line of a blank cell and the series names, then one line per label
	static final String DATA = "\tA\tB\r\nx\t1\t2\r\ny\t3\t4\r\n";

	/**
	 * JUnit makes a new directory for each test and deletes it afterwards, so images from one test
	 * never mix with another's.
	 */
	@TempDir
	Path dir;
	final List<String> logged = new ArrayList<String>();
	AIreqres reqres;
	AIStyleInfo styleInfo;
	/**
	 * One style object is handed to every chart in a test, so changes made to it (background
	 * image, XY swap, chart properties) apply to all renders that follow in that test.
	 */
	AIObjectStyle style;

	@BeforeEach
	void setUp() {
		Properties p = new Properties();
		p.setProperty("imagePath", dir.toString());
		p.setProperty("flashCallTag", "/AIFlashCall.jsp");
		p.setProperty("domainName", "localhost:8080");
		AIScriptManager.aiProps = new AIProperties(p);
		// The name is made unique per test because Logger.getLogger returns the same logger for a
		// repeated name, which would keep earlier tests' appenders.
		Logger logger = Logger.getLogger("ChartImageTest" + System.nanoTime());
		// Records only the rendered message text, so assertions compare exact strings holding the
		// error codes.
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) { logged.add(e.getRenderedMessage()); }
			public void close() { }
			public boolean requiresLayout() { return false; }
		});
		reqres = new AIreqres(null, null, null, null, logger);
		styleInfo = new AIStyleInfo(reqres);
		style = new AIObjectStyle();
		style.type = 6;
	}

	// the chart document as JFreeChartImage reads it: version, chart and chart properties, serialized and base64
	static String chartDocument(JFreeChart chart, Properties chartProperties) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// JFreeChartImage reads the version string first, then the chart, then the Properties, so
		// the writes keep this order.
		out.writeObject("AIReport,BarChartDesign1");
		out.writeObject(chart);
		out.writeObject(chartProperties);
		out.close();
		return new String(Base64.encode(bytes.toByteArray()), "UTF-8");
	}

	// a chart template as ChartDirectorImage and GenericChartImage read it: gzip XML in base64
	static String template(String chartClass) throws Exception {
		// Only the chart class and a base size; the class name decides which chart class is looked
		// up, which the last test uses with an unknown name.
		String xml = "<Chart><ChartClass>" + chartClass + "</ChartClass><BaseChartProperties>"
				+ "<width>10</width><height>10</height></BaseChartProperties></Chart>";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(xml.getBytes(StandardCharsets.UTF_8));
		gzip.close();
		return new String(Base64.encode(bytes.toByteArray()), "UTF-8");
	}

	BufferedImage jfreeChart(JFreeChart chart, Properties chartProperties) throws Exception {
		// A 300 by 150 point object at 10, 20; render("PATH") returns the written file's path,
		// which is read back as an image.
		String path = new JFreeChartImage(10, 20, 300, 150, DATA, chartDocument(chart, chartProperties), reqres,
				style, styleInfo, "chart").render("PATH");
		return ImageIO.read(new File(path));
	}

	static JFreeChart barChart() {
		// The dataset is empty; these tests check size, colours and properties, not plotted
		// values.
		return ChartFactory.createBarChart("Sales", "label", "value", new DefaultCategoryDataset());
	}

	@Test
	void barAndPieChartsRenderAtTheObjectsSize() throws Exception {
		JFreeChart bar = barChart();
		BufferedImage barImage = jfreeChart(bar, new Properties());
		BufferedImage pieImage = jfreeChart(ChartFactory.createPieChart("Share", new DefaultPieDataset(), true, false, false), new Properties());

		assertEquals(400, barImage.getWidth());	// 300pt at 96/72
		// 150 points at the same 96/72 scale give 200 pixels.
		assertEquals(200, barImage.getHeight());
		assertEquals(400, pieImage.getWidth());
		assertEquals(200, pieImage.getHeight());
		// The log is passed as the failure message so a failing run shows what was logged.
		assertTrue(logged.isEmpty(), logged.toString());
	}

	@Test
	void chartPropertiesChangeTheChartAndItsImage() throws Exception {
		Properties red = new Properties();
		// A colour written as an RGB triple; pixel (2, 2) of this chart is then expected to be
		// opaque red, 0xffff0000, against plain's white.
		red.setProperty("JFreeChart.BackgroundPaint", "(255, 0, 0)");
		// Registers the style with styleInfo and sets a chart property on it in Name:Value form,
		// here the title text; since the style is shared, it also applies to the images rendered
		// next.
		styleInfo.changeObjectProperty(styleInfo.addObjectStyle(style), "chartProperty", "TextTitle.Text:Revenue", null);

		BufferedImage plain = jfreeChart(barChart(), new Properties());
		BufferedImage image = jfreeChart(barChart(), red);
		JFreeChartImage object = new JFreeChartImage(10, 20, 300, 150, DATA, chartDocument(barChart(), red), reqres,
				style, styleInfo, "chart");
		// Rendering under the key object keeps the built chart in chartObjects, where its title is
		// read back.
		object.render("object");

		assertEquals(0xffffffff, plain.getRGB(2, 2));
		assertEquals(0xffff0000, image.getRGB(2, 2));
		assertEquals("Revenue", object.chartObjects.get("object").getTitle().getText());
		assertTrue(logged.isEmpty(), logged.toString());
	}

	@Test
	void xyChartWithTextLabelsAndSwappedDataWithAnEmptyCellRender() throws Exception {
		JFreeChart xy = ChartFactory.createXYLineChart("Trend", "label", "value", new DefaultTableXYDataset(),
				PlotOrientation.VERTICAL, true, false, false);
		BufferedImage xyImage = jfreeChart(xy, new Properties());
		// The swap applies to the bar chart rendered just below, whose data also leaves x empty
		// under A.
		style.chartXyInterChange = true;
		String swapped = new JFreeChartImage(10, 20, 300, 150, "\tA\tB\r\nx\t\t2\r\ny\t3\t4\r\n",
				chartDocument(barChart(), new Properties()), reqres, style, styleInfo, "chart").render("PATH");

		assertEquals(400, xyImage.getWidth());
		assertEquals(400, ImageIO.read(new File(swapped)).getWidth());
		assertTrue(logged.isEmpty(), logged.toString());
	}

	@Test
	void fractionalLabelAngleAndALocalBackgroundImageApply() throws Exception {
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				red.setRGB(x, y, 0xff0000);
		File background = dir.resolve("background.png").toFile();
		ImageIO.write(red, "png", background);
		// A local file path, not a URL, is given as the background image.
		style.chartBackgroundImageUrl = background.getPath();
		Properties angle = new Properties();
		// A fractional angle; the assertion below shows 0.5 reaches the axis unrounded.
		angle.setProperty("CategoryAxis.LabelAngle", "0.5");

		BufferedImage image = jfreeChart(barChart(), angle);
		JFreeChartImage object = new JFreeChartImage(10, 20, 300, 150, DATA, chartDocument(barChart(), angle), reqres,
				style, styleInfo, "chart");
		object.render("object");

		int corner = image.getRGB(2, 2);
		// A full red channel with a blue channel below 0xff rules out plain white at the corner.
		assertEquals(0xff, (corner >> 16) & 0xff);
		assertTrue((corner & 0xff) < 0xff, Integer.toHexString(corner));	// the red image over the white background
		assertEquals(0.5, ((CategoryPlot) object.chartObjects.get("object").getPlot()).getDomainAxis().getLabelAngle());
		assertTrue(logged.isEmpty(), logged.toString());
	}

	@Test
	void unknownChartPropertyIsLoggedAndTheChartStillRenders() throws Exception {
		// A property name with no matching class: Plot.NoSuchProperty becomes
		// com.valtator.manager.PlotNoSuchProperty in the logged ClassNotFoundException with code
		// #1065, and rendering still goes on.
		styleInfo.changeObjectProperty(styleInfo.addObjectStyle(style), "chartProperty", "Plot.NoSuchProperty:1", null);

		BufferedImage image = jfreeChart(barChart(), new Properties());

		assertEquals(400, image.getWidth());
		assertEquals(List.of("AIJFreeChart #1065 java.lang.ClassNotFoundException: com.valtator.manager.PlotNoSuchProperty"), logged);
	}

	@Test
	void unknownChartDirectorClassIsLoggedAndNoImageIsWritten() throws Exception {
		// The template names an unknown class, which is looked up as
		// com.valtator.chartdirector.NoSuchChart.
		ChartDirectorImage chart = new ChartDirectorImage(0, 0, 300, 150, DATA, template("NoSuchChart"), reqres, style,
				styleInfo, "cd");

		// Here the failure stops rendering: #1010 is logged for the lookup, and render throws with
		// #1040.
		assertEquals("#1040 chart image was not created", assertThrows(Exception.class, () -> chart.render("PATH")).getMessage());
		assertEquals("#1010 java.lang.ClassNotFoundException: com.valtator.chartdirector.NoSuchChart", logged.get(0));
	}
}
