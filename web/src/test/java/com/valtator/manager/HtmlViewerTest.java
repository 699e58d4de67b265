/*
 * Writes the report example in HTML viewer mode and checks the page by parsing it with Jsoup. Each
 * page div holds stacked table divs. cellPositions rebuilds every cell's point position from their
 * margins, column widths and row heights, so positions can be compared with the ones the report
 * wrote. Other tests check the paging script, that every named server file exists under
 * src/main/webapp, an empty report, and that chart and image objects are served as images.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import ai.org.jsoup.Jsoup;
import ai.org.jsoup.nodes.Document;
import ai.org.jsoup.nodes.Element;

/** reportMode=HTML: the viewer page that ReportHtmlWriter writes for the report example. */
class HtmlViewerTest {


	/**
	 * Reads the integer between the first "name:" and the next "pt"; for
	 * "margin-left:40pt;margin-top:40pt" and "margin-left" it gives 40. A non-integer throws
	 * NumberFormatException.
	 */
	private static int pt(String style, String name) {
		String s = style.substring(style.indexOf(name + ":") + name.length() + 1);
		return Integer.parseInt(s.substring(0, s.indexOf("pt")));
	}

	/** Text of each cell of a page div -> "left,top" in points, from the tables' margins and columns. */
	private static Map<String, String> cellPositions(Element pageDiv) {
		Map<String, String> positions = new LinkedHashMap<String, String>();
		// Each table div's top is the previous table's bottom plus its own margin-top; the first
		// table counts from 0.
		int lastBottom = 0;
		for (Element tableDiv : pageDiv.children()) {
			Element table = tableDiv.selectFirst("table");
			int left = pt(tableDiv.attr("style"), "margin-left");
			int top = lastBottom + pt(tableDiv.attr("style"), "margin-top");
			int y = top;
			for (Element tr : table.select("tr")) {
				int x = left;
				int col = 0;
				for (Element td : tr.select("td")) {
					// Non-breaking spaces become spaces so keys match texts such as "Page 1 / 2";
					// a repeated text keeps its last position.
					positions.put(td.text().replace('\u00a0', ' '), x + "," + y);
					// The x position advances by the width of the matching col element, one column
					// per td in order.
					x += pt(table.select("col").get(col++).attr("style"), "width");
				}
				y += pt(tr.attr("style"), "height");
			}
			lastBottom = top + pt(table.attr("style"), "height");
		}
		return positions;
	}

	@Test
	void viewerHoldsEachObjectAtItsPositionAndPagingForAllPages() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "HTML");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		String html = page.end(m);
		Document doc = Jsoup.parse(html);

		Map<String, String> p1 = cellPositions(doc.getElementById("p1"));
		assertEquals("40,40", p1.get("Monthly sales"));
		assertEquals("40,90", p1.get("Paper"));
		assertEquals("190,90", p1.get("1,234.50"));
		assertEquals("310,90", p1.get("2024/12/05"));
		// The footer sits at 780 on each page, while "Paper" at 90 and its neighbours at 190 and
		// 310 share one row.
		assertEquals("40,780", p1.get("Page 1 / 2"));
		Map<String, String> p2 = cellPositions(doc.getElementById("p2"));
		assertEquals("40,90", p2.get("Binder"));
		assertEquals("40,780", p2.get("Page 2 / 2"));
		assertNull(doc.getElementById("p3"));

		// the paging script covers pages 1..2, and the toolbar calls it
		assertTrue(html.matches("(?s).*var startPage\\s*=\\s*1;.*"), html);
		assertTrue(html.matches("(?s).*var endPage\\s*=\\s*2;.*"), html);
		assertEquals("goScroll(endPage);", doc.getElementById("goToBottom").attr("onclick"));
		assertNotNull(doc.selectFirst("script[src=" + AIScriptManager.aiURL.getInstallPath() + "common/js/aireport_ie9.js]"));
		// the viewer shows the report (it starts hidden while loading)
		assertTrue(html.contains("document.getElementById('root').style.display = \"\";"));
	}

	/** Every script, stylesheet and image of the server that the page names is shipped under src/main/webapp. */
	static void assertShipped(String html, String what) {
		String installPath = AIScriptManager.aiURL.getInstallPath();
		for (Element e : Jsoup.parse(html).select("script[src], link[href], input[src], img[src]")) {
			String url = e.hasAttr("href") ? e.attr("href") : e.attr("src");
			// Only URLs under the install path are checked. They are mapped to src/main/webapp
			// relative to the working directory, so the test must run from the module folder.
			if (url.startsWith(installPath))
				assertTrue(new File("src/main/webapp/" + url.substring(installPath.length())).isFile(), what + ": " + url);
		}
	}

	@Test
	void viewerPagesOfTheReportOptionsNameShippedFiles() throws Exception {
		// Every option set is tried with a desktop agent, an Android agent and no user-agent
		// header at all.
		for (String options : new String[] { "showMenubar:false", "simplemode:true,xdomain:true", "showSign:true",
				"showMenubar:false,useReportFile:true", "menubar:false,xdomain:true,useReportFile:true,showSign:true" })
			for (String agent : new String[] { "Mozilla/5.0 Chrome/120", "Mozilla/5.0 (Linux; Android 10) Chrome/120", null }) {
				ReportFixture page = new ReportFixture("reportMode", "HTML", "reportParams", options);
				when(page.request.getHeader("user-agent")).thenReturn(agent);
				AIScriptManager m = page.manager();
				ReportFixture.writeExample(m, 2);
				String html = page.end(m);
				m.close();
				// XDomain.js must appear exactly when the options do not start with showSign. The
				// last set contains showSign but does not start with it, so it expects the script.
				assertTrue(html.contains("common/js/XDomain.js") != options.startsWith("showSign"), options);
				assertShipped(html, options + " " + agent);
			}
	}

	@Test
	void emptyReportGivesAViewerWithoutPages() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "HTML");
		AIScriptManager m = page.manager();
		m.scriptWrite("AIReport", "title", "Monthly sales", false);
		m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
		String html = page.end(m);
		Document doc = Jsoup.parse(html);

		// Only the title and paper are written, so the subreport holds no page divs and endPage is
		// 0.
		assertEquals(0, doc.getElementById("subreport").children().size());
		assertTrue(html.matches("(?s).*var endPage\\s*=\\s*0;.*"), html);
	}

	@Test
	void chartOfABinDataWrittenAsAnElementIsDrawnAtItsSize() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "HTML");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 1);
		// A BinData of type 2 carries the chart document, and a type 6 draw style points at it.
		m.scriptWrite("BinData", "name|type|data", "sales|2|" + ChartImageTest.chartDocument(ChartImageTest.barChart(), new Properties()), true);
		m.scriptWrite("DrawObjectStyle", "name|type|binData", "chart|6|sales", true);
		m.scriptWrite(1, 40, 300, 300, 150, ChartImageTest.DATA, "chart", "chart");
		Element img = Jsoup.parse(page.end(m)).selectFirst("img[src^=" + AIScriptManager.aiURL.getFlashCallTag() + "]");

		String src = img.attr("src");
		BufferedImage chart = ImageIO.read(new File(AICipherAES128.decrypt(src.substring(src.indexOf("nameTag=") + 8))));
		// The 300 by 150 object is expected as a 400 by 200 image, each side times 4/3.
		assertEquals(400, chart.getWidth());
		assertEquals(200, chart.getHeight());
	}

	@Test
	void imageObjectIsShownFromOneUrlThatAnswersItsPng() throws Exception {
		// Starts the web app so that the image URL in the page answers.
		ReportFixture.webApp();
		ReportFixture page = new ReportFixture("reportMode", "HTML");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 1);
		BufferedImage dot = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		ImageIO.write(dot, "png", png);
		m.scriptWrite("DrawObjectStyle", "name|type|binData", "logo|5|stream", true);
		// The draw object's text is the Base64 PNG, and its style names binData "stream".
		m.scriptWrite(1, 40, 300, 30, 30, java.util.Base64.getEncoder().encodeToString(png.toByteArray()), "logo", "logo");
		Element img = Jsoup.parse(page.end(m)).selectFirst("img[src*=nameTag]");

		// The src is fetched as is, so it must be a full URL that answers 200 with a 4-pixel-wide
		// PNG.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(img.attr("src")).openConnection();
		assertEquals(200, c.getResponseCode(), img.attr("src"));
		assertEquals(4, ImageIO.read(c.getInputStream()).getWidth());
	}
}
