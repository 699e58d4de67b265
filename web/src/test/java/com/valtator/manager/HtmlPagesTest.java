/*
 * Runs the web app once and checks the pages the viewer calls back, in two ways: through real HTTP
 * requests to flash.jsp and print.jsp, and through fixture requests that write a report directly.
 * The saved-file test chains two fixtures. The first writes page 1 and keeps the report file, and
 * the second sends the cipher taken from that page's script to reopen the file at page 2. Other
 * tests cover the print HTML, the crosstab viewer and a compressed packet.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pages the viewer calls back: the part view of a saved report file, flash.jsp and print.jsp. */
class HtmlPagesTest {

	/**
	 * Set by the BeforeAll method before any test runs; get and the print request build their URLs
	 * on it.
	 */
	static String base;
	static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		base = ReportFixture.webApp();
	}

	/**
	 * Sends a plain GET and keeps the raw body. The status is not checked here; each caller
	 * asserts it.
	 */
	static HttpResponse<byte[]> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void reportFileViewerGetsItsNextPageFromThePartView() throws Exception {
		ReportFixture first = new ReportFixture("reportMode", "HTML", "reportParams", "useReportFile:true");
		AIScriptManager m = first.manager();
		ReportFixture.writeExample(m, 2);
		String html = first.end(m);
		m.close();
		// With two example pages, the first answer holds page 1 only: "Paper" but not "Binder".
		assertTrue(html.contains("Paper") && !html.contains("Binder"), html);

		// the viewer's goScroll sends its AICipher (the file and the mode) with the page number to partview.jsp
		String scroll = html.substring(html.indexOf("function goScroll"));
		// 12 is the length of the prefix "AICipher":" including its quotes; the value runs up to
		// the next quote.
		int at = scroll.indexOf("\"AICipher\":\"") + 12;
		ReportFixture next = new ReportFixture("AICipher", scroll.substring(at, scroll.indexOf('"', at)), "page", "2");
		// Decoding the cipher with the page parameter yields the saved file's name.
		String fname = HttpParameterDecoder.newInstance(next.request, next.pageContext.getServletContext()).getParameter("fname");
		File saved = new File(AIScriptManager.aiURL.getPdfPath(), fname);
		assertTrue(saved.isFile(), "the page file is kept for the viewer");
		AIScriptManager reopened = next.manager(fname);
		try {
			assertEquals(2, reopened.getPageSize());
			html = next.end(reopened);
			reopened.close();
		} finally {
			// The kept file is deleted even when an assertion in the try fails.
			saved.delete();
		}
		assertTrue(html.contains("id=\"p2\""), html);
		assertTrue(html.contains("Binder"), html);
		assertFalse(html.contains("Paper"), html);
		// A part view is a fragment: it holds page 2's div and no html element.
		assertFalse(html.contains("<html"), html);
	}

	@Test
	void flashPageStreamsTheFileNamedByTheEncryptedNameTag() throws Exception {
		File image = File.createTempFile("chart", ".png", new File("/tmp/aireport/image"));
		try {
			// Four bytes that begin like a PNG file; the test compares the streamed body byte for
			// byte.
			Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			HttpResponse<byte[]> r = get("/flash.jsp?nameTag=" + AICipherAES128.encrypt(image.getPath()));
			assertEquals(200, r.statusCode());
			assertEquals("image/png", r.headers().firstValue("Content-Type").get());
			assertArrayEquals(Files.readAllBytes(image.toPath()), r.body());
		} finally {
			image.delete();
		}
	}

	@Test
	void flashPageRefusesFilesOutsideImageAndPdfPath() throws Exception {
		// A path outside the allowed folders, a path under the image folder that climbs out
		// through "..", and a tag that does not decrypt must each get 404.
		assertEquals(404, get("/flash.jsp?nameTag=" + AICipherAES128.encrypt("/etc/passwd")).statusCode());
		assertEquals(404, get("/flash.jsp?nameTag=" + AICipherAES128.encrypt("/tmp/aireport/image/../../../etc/passwd")).statusCode());
		assertEquals(404, get("/flash.jsp?nameTag=zz").statusCode());
	}

	@Test
	void printPageRunsTheSavedReportCallAgainInTheRequestedMode() throws Exception {
		File prop = File.createTempFile("prop", ".prop", new File("/tmp/aireport/pdf"));
		try {
			// The prop file stores the report call: its URL, two pages, HTML mode, GET and UTF-8.
			// print.jsp is asked for PDF, so a two-page PDF shows the requested mode wins.
			Files.write(prop.toPath(), ("url=" + ReportFixture.reportPages() + "first.jsp\nparam_pages=2\nparam_reportMode=HTML\n"
					+ "parameterTranferMethod=GET\ncharSetEncoding=utf-8\n").getBytes());
			HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(base + "/print.jsp"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("reportMode=PDF&key=" + AICipherAES128.encrypt(prop.getPath()))).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(200, r.statusCode());
			try (PDDocument pdf = PDDocument.load(r.body())) {
				assertEquals(2, pdf.getNumberOfPages());
			}
		} finally {
			prop.delete();
		}
	}
	@Test
	void printHtmlHoldsEveryPageWithoutToolbar() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "WINDOWPRINT", "reportParams", "windowPrint:true");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		String html = page.end(m);
		assertTrue(html.contains("<div id=\"p1\"") && html.contains("<div id=\"p2\""), html);
		// Page 1's "Paper" must come before page 2's div, and page 2's "Binder" must be present
		// too.
		assertTrue(html.indexOf(">Paper<") < html.indexOf("<div id=\"p2\"") && html.contains(">Binder<"), html);
		assertTrue(html.contains("common/css/print.css"), html);
		assertFalse(html.contains("PDFPrint"), html);
	}

	@Test
	void crosstabViewerWritesAGridPerTable() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "XTAB");
		AIScriptManager m = page.manager();
		CrossTableTest.writeCrossTable(m);
		String html = page.end(m);
		assertTrue(html.contains("<div id='aip1'"), html);
		assertTrue(html.contains("t:'Paper'") && html.contains("t:'Monthly sales'"), html);
		// the cross table's headers and subtotals
		for (String cell : new String[] { "t:'East'", "t:'Subtotal'", "t:'Q2'" })
			assertTrue(html.contains(cell), cell);
		assertTrue(html.contains("common/js/aireport_xtab.js"), html);
	}

	@Test
	void crosstabViewerKeepsTheBackslashesOfACellText() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "XTAB");
		AIScriptManager m = page.manager();
		CrossTableTest.writeCrossTable(m);
		// The Java literal holds C:\reports\new. Unescaped in a script, "\r" and "\n" would become
		// control characters, so the page must double each backslash.
		m.scriptWrite(0, 40, 300, 150, 20, "C:\\reports\\new", "path", "text");
		String html = page.end(m);
		// the script literal reads back as the cell's text, not as a carriage return and a line break
		assertTrue(html.contains("t:'C:\\\\reports\\\\new'"), html);
	}

	@Test
	void contentCompressDeflatesTheViewerPacket() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5");
		AIScriptManager m = page.manager();
		// The setting is global, so it is restored in finally and later tests see the loaded
		// defaults.
		ReportFixture.setting("ContentCompress", "true");
		try {
			ReportFixture.writeExample(m, 1);
			page.end(m);
		} finally {
			ReportFixture.loadSettings();
		}
		org.mockito.Mockito.verify(page.response).addHeader("Content-Encoding", "deflate");
		// Inflates the body, then reads its first four bytes as a little-endian int and compares
		// them with the fixed value.
		byte[] packet = new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(page.body.toByteArray())).readAllBytes();
		assertEquals(100104, java.nio.ByteBuffer.wrap(packet, 0, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
	}
}
