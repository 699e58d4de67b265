package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.InflaterOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Page images (reportMode=IMAGE), the binary report stream and the chart list of the example report. */
class ImageOutputTest {

	@TempDir
	Path dir;

	/** The manager over the example report of two pages, its document ended (the licence check refuses). */
	private AIScriptManager example(ReportFixture page) throws Exception {
		AIScriptManager m = page.manager();
		ReportFixture.setting("imagePath", dir.toString());
		ReportFixture.writeExample(m, 2);
		return m;
	}

	private static int dark(BufferedImage image, double x, double y, double w, double h) {
		int n = 0;
		for (int i = (int) (x * 1.3); i < (x + w) * 1.3; i++)
			for (int j = (int) (y * 1.3); j < (y + h) * 1.3; j++)
				if ((image.getRGB(i, j) & 0xff) < 128)
					n++;
		return n;
	}

	@Test
	void imageModeDrawsEachPageAsAPngOfThePapersSize() throws Exception {
		// the pages kept in a report file, read one at a time
		ReportFixture page = new ReportFixture("reportMode", "IMAGE", "reportParams", "useReportFile:true");
		AIScriptManager m = example(page);
		String[] tags = page.end(m).split("\n");
		m.close();

		assertEquals(2, tags.length);
		assertEquals(2, dir.toFile().list().length);
		BufferedImage[] images = new BufferedImage[2];
		for (int i = 0; i < 2; i++) {
			String tag = tags[i];
			assertTrue(tag.startsWith(AIScriptManager.aiURL.getFlashCallTag() + "?nameTag="), tag);
			File png = new File(AICipherAES128.decrypt(tag.substring(tag.indexOf('=') + 1)));
			assertEquals(dir.toFile(), png.getParentFile());
			images[i] = ImageIO.read(png);
			// A4, 595 x 842 points, at 1.3 pixels a point
			assertEquals(774, images[i].getWidth(), 1);
			assertEquals(1095, images[i].getHeight(), 1);
			assertTrue(dark(images[i], 40, 40, 400, 30) > 100, "title cell drawn");
			assertTrue(dark(images[i], 40, 780, 400, 20) > 20, "page number cell drawn");
			assertEquals(0, dark(images[i], 40, 400, 400, 300), "no ink off the cells");
		}
		// "Paper" on page 1, "Binder" on page 2
		assertNotEquals(dark(images[0], 40, 90, 150, 20), dark(images[1], 40, 90, 150, 20));
	}

	/**
	 * The last page image of the example with a barcode, a JFreeChart chart and an AIChart chart
	 * written on it, in the page's reportParams: it must show all three.
	 */
	private void assertBarcodeAndChartDrawn(String reportParams) throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "IMAGE", "reportParams", reportParams);
		AIScriptManager m = example(page);
		m.scriptWrite("BinData", "name|type|data", "code|1|" + BarcodeImageBuilderTest.barcode(1), true);
		m.scriptWrite("BinData", "name|type|data", "sales|2|" + ChartImageTest.chartDocument(ChartImageTest.barChart(), new Properties()), true);
		m.scriptWrite("DrawObjectStyle", "name|type|binData", "barcode|7|code", true);
		m.scriptWrite("BinData", "name|type|data", "module|3|" + ChartImageTest.template("AIChartModule"), true);
		m.scriptWrite("DrawObjectStyle", "name|type|binData", "chart|6|sales", true);
		m.scriptWrite("DrawObjectStyle", "name|type|binData", "aichart|6|module", true);
		m.scriptWrite(1, 40, 300, 300, 80, "AI-Report 2024/07", "barcode", "barcode");
		m.scriptWrite(1, 40, 500, 300, 150, ChartImageTest.DATA, "chart", "chart");
		m.scriptWrite(1, 360, 500, 200, 150, ChartImageTest.DATA, "aichart", "aichart");
		String[] tags = page.end(m).split("\n");
		m.close();

		assertEquals(2, tags.length);
		String last = tags[1];
		BufferedImage image = ImageIO.read(new File(AICipherAES128.decrypt(last.substring(last.indexOf('=') + 1))));
		assertEquals("AI-Report 2024/07", BarcodeImageBuilderTest.decode(image.getSubimage(0, 0, image.getWidth(), 650)).getText());
		assertTrue(dark(image, 40, 500, 300, 150) > 1000, "chart drawn");
		assertTrue(dark(image, 360, 500, 200, 150) > 1000, "AIChart chart drawn");
	}

	@Test
	void imageModeDrawsTheBarcodeAndChartThatItFetchesFromTheFlashPage() throws Exception {
		ReportFixture.webApp();
		assertBarcodeAndChartDrawn("");
	}

	@Test
	void imageModeDrawsTheChartAndBarcodeImagesThatTheReportFileKeeps() throws Exception {
		assertBarcodeAndChartDrawn("useReportFile:true");
	}

	private static int uint32(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	/** The record at an offset: its length-prefixed bytes as text. */
	private static String record(byte[] b, int at) {
		return new String(b, at + 4, uint32(b, at), StandardCharsets.UTF_8);
	}

	private static String value(String record, String tag) {
		int start = record.indexOf("\u0001" + tag + "\u0002") + tag.length() + 2;
		return record.substring(start, record.indexOf("\u0001/" + tag + "\u0002", start));
	}

	@Test
	void binaryStreamStartsWithItsHeaderAndHoldsEveryPage() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AIBIN");
		AIScriptManager m = example(page);
		page.end(m);
		assertTrue(new String(page.body.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u0001AIBin\u0002"), "the writer asks for no compression");

		ByteArrayOutputStream inflated = new ByteArrayOutputStream();
		try (InflaterOutputStream out = new InflaterOutputStream(inflated)) {
			page.body.writeTo(out);
		}
		byte[] b = inflated.toByteArray();
		String text = new String(b, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("\u0001AIBin\u0002"));
		assertEquals("\u0001H ver=\u00031\u0003 enc=\u0003utf-8\u0003/\u0002", record(b, 7));

		// the stream ends with the offset of the report record, which names the sheet record
		int ri = uint32(b, b.length - 4);
		assertEquals(b.length - 4, ri + 4 + uint32(b, ri), "offsets count every byte written");
		String sheet = record(b, Integer.parseInt(value(record(b, ri), "SIO")));
		String[] pageOffsets = sheet.split("\u0001PO\u0002");
		assertEquals(3, pageOffsets.length, sheet);
		for (int p = 1; p <= 2; p++) {
			String pageRecord = record(b, Integer.parseInt(pageOffsets[p].substring(0, pageOffsets[p].indexOf('\u0001'))));
			assertTrue(pageRecord.startsWith("\u0001PI n=\u0003" + p + "\u0003"), pageRecord);
		}
		String all = new String(b, StandardCharsets.UTF_8);
		assertTrue(all.contains("\u0001T\u0002Paper\u0001/T\u0002") && all.contains("\u0001T\u0002Binder\u0001/T\u0002"));
	}

	@Test
	void chartListNamesTheChartImagesOfTheReport() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "CHART");
		AIScriptManager m = example(page);
		m.scriptWrite("BinData", "name|type|data", "sales|2|" + ChartImageTest.chartDocument(ChartImageTest.barChart(), new Properties()), true);
		m.scriptWrite("DrawObjectStyle", "name|type|binData", "chart|6|sales", true);
		m.scriptWrite(1, 40, 300, 300, 150, ChartImageTest.DATA, "chart", "chart");

		String list = page.end(m);
		assertTrue(list.matches("\\[\\{\"chart\":\"[^\"]+\"\\}\\]"), list);
		File png = new File(AICipherAES128.decrypt(list.substring(11, list.length() - 3)));
		BufferedImage chart = ImageIO.read(png);
		assertEquals(400, chart.getWidth());
		assertEquals(200, chart.getHeight());
	}

	@Test
	void crossDomainChartListIsAJsonpCallWithTheCallbackCutToNameCharacters() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "CHART", "reportParams", "crossDomain:true", "callback", "show(1);alert");
		AIScriptManager m = example(page);
		when(page.request.getSession()).thenReturn(mock(HttpSession.class));

		assertEquals("show1alert([])", page.end(m));
	}

	/** The lowest pixel row with ink in the area, -1 for none. */
	private static int lowestInk(BufferedImage image, double x, double y, double w, double h) {
		int lowest = -1;
		for (int i = (int) (x * 1.3); i < (x + w) * 1.3; i++)
			for (int j = (int) (y * 1.3); j < (y + h) * 1.3; j++)
				if ((image.getRGB(i, j) & 0xff) < 128)
					lowest = Math.max(lowest, j);
		return lowest;
	}

	@Test
	void imageModeDrawsBoldRunsBoldAndKeepsBlankLines() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "IMAGE");
		AIScriptManager m = example(page);
		m.scriptWrite("CharShape", "fontFace|height|fontColor|bold", "0|10|0|y", true);
		m.scriptWrite("CellObjectStyle", "name|charShape", "bold|2", true);
		m.scriptWrite(0, 40, 300, 150, 60, "Paper\nBinder", "lines", "text");
		m.scriptWrite(0, 240, 300, 150, 60, "Paper\n\nBinder", "blankLine", "text");
		m.scriptWrite(0, 40, 450, 150, 20, "Binder", "plain", "text");
		m.scriptWrite(0, 240, 450, 150, 20, "Binder", "bold", "bold");
		String[] tags = page.end(m).split("\n");
		m.close();

		String last = tags[1];
		BufferedImage image = ImageIO.read(new File(AICipherAES128.decrypt(last.substring(last.indexOf('=') + 1))));
		int lines = lowestInk(image, 40, 300, 150, 60), blankLine = lowestInk(image, 240, 300, 150, 60);
		assertTrue(lines > 0 && blankLine - lines >= 5, "the blank line moves Binder down: " + lines + " " + blankLine);
		int plain = dark(image, 40, 450, 150, 20), bold = dark(image, 240, 450, 150, 20);
		assertTrue(plain > 0 && bold > plain * 1.2, "bold " + bold + " plain " + plain);
	}
}
