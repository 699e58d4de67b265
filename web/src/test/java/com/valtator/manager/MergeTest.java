/*
 * Tests the HTML, PDF and Excel merge writers and the AR5toAI converter over one chain request
 * that ReportFixture builds from a jspURL naming several report pages joined by "|". Each test
 * makes a fresh fixture, takes its AIreqres from chainRequest, runs one merge, then parses what
 * landed in chain.out (HTML) or chain.body (PDF, Excel bytes). The two report URLs are shared
 * static state, set once before any test. The last two tests check only error messages: #1030 when
 * a report URL names another host, #1020 when no jspURL is given.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ai.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import ai.org.apache.poi.ss.usermodel.Cell;
import ai.org.apache.poi.ss.usermodel.Row;
import ai.org.jsoup.Jsoup;
import ai.org.jsoup.nodes.Element;

/** The chain merges over two report pages on localhost (first: 1 page, second: 2 pages; see ReportFixture.reportPages). */
class MergeTest {

	/**
	 * Written only by serveReportPages, which JUnit runs before every test of the class; each test
	 * only reads them.
	 */
	private static String first, second;
	/**
	 * Passed to the PDF, Excel and AR5toAI constructors, which take a Logger.
	 */
	private static final Logger log = Logger.getLogger("com.valtator");

	@BeforeAll
	static void serveReportPages() throws Exception {
		first = ReportFixture.reportPages() + "first.jsp";
		// With one page from the first report and two from this one, every full merge below is
		// expected to hold 1 + 2 = 3 pages.
		second = ReportFixture.reportPages() + "second.jsp?pages=2";
	}

	@Test
	void htmlMergeHoldsBothReportsPagesInOrder() throws Exception {
		// The order of the URLs in jspURL is the order the merged pages are expected in: first
		// report, then second.
		ReportFixture chain = new ReportFixture("jspURL", first + "|" + second);
		AIreqres reqres = chain.chainRequest(); // as the merge pages make it
		new AIHtmlMerge(reqres).runMerge(reqres.getOut());

		// Merged pages are the children of the element with id subreport; the third having id p3
		// shows the ids count across both reports instead of restarting at each.
		List<Element> pages = Jsoup.parse(chain.out.toString()).getElementById("subreport").children();
		assertEquals(3, pages.size());
		assertEquals("p3", pages.get(2).attr("id"));
		// Page 0 comes from the first report (Page 1 / 1), pages 1 and 2 from the second, so a
		// page's footer text tells which report it belongs to.
		assertTrue(pages.get(0).text().contains("first report") && pages.get(0).text().contains("Page 1 / 1"), pages.get(0).text());
		assertTrue(pages.get(1).text().contains("Paper") && pages.get(1).text().contains("Page 1 / 2"), pages.get(1).text());
		assertTrue(pages.get(2).text().contains("second report") && pages.get(2).text().contains("Binder"), pages.get(2).text());
	}

	@Test
	void mergedViewerOfTheReportOptionsNamesShippedFiles() throws Exception {
		// Three option sets times two user agents gives six merges; each gets its own fixture
		// because chain.out keeps what earlier runs wrote.
		for (String options : new String[] { "simplemode:true,showMsWord:true,showPowerPoint:true", "showMenubar:false,xdomain:true",
				"showMsWord:true,showPowerPoint:true,showJungUm:true" })
			for (String agent : new String[] { "Mozilla/5.0 Chrome/120", "Mozilla/5.0 (Linux; Android 10) Chrome/120" }) {
				ReportFixture chain = new ReportFixture("jspURL", first + "|" + second, "reportParams", options);
				org.mockito.Mockito.when(chain.request.getHeader("user-agent")).thenReturn(agent);
				AIreqres reqres = chain.chainRequest();
				new AIHtmlMerge(reqres).runMerge(reqres.getOut());
				// Doubled slashes before common/ are collapsed so assertShipped sees the same
				// single-slash paths for every option set.
				HtmlViewerTest.assertShipped(chain.out.toString().replace("//common/", "/common/"), options + " " + agent);
			}
	}

	@Test
	void pdfMergeHasTheSumOfThePagesWithBothReportsText() throws Exception {
		ReportFixture chain = new ReportFixture("jspURL", first + "|" + second);
		AIreqres reqres = chain.chainRequest(); // as the merge pages make it
		// Unlike the HTML merge, this writer sends its bytes to chain.body, which PDFBox then
		// loads.
		new AINewPdfMerge(null, chain.request, chain.response, log, reqres).runMerge(reqres.getOut());

		try (PDDocument pdf = PDDocument.load(chain.body.toByteArray())) {
			assertEquals(3, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			// The contains check is needed because indexOf gives -1 for a missing first report,
			// which would pass the less-than test by itself.
			assertTrue(text.indexOf("first report") < text.indexOf("second report") && text.contains("first report"), text);
		}
	}

	@Test
	void excelMergeHasBothReportsSheets() throws Exception {
		ReportFixture chain = new ReportFixture("jspURL", first + "|" + second);
		AIreqres reqres = chain.chainRequest(); // as the merge pages make it
		new AIExcelMerge(null, chain.request, chain.response, log, reqres).runMerge();

		verify(chain.response).setContentType("application/vnd.ms-excel");
		HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(chain.body.toByteArray()));
		// Three pages but two sheets: the merge makes one sheet per report, not per page.
		assertEquals(2, book.getNumberOfSheets());
		assertTrue(text(book, 0).contains("first report|"), text(book, 0));
		assertTrue(text(book, 1).contains("Binder|") && text(book, 1).contains("second report|"), text(book, 1));
	}

	/**
	 * Joins every cell of the sheet, row by row, each followed by "|", so a check for "Binder|"
	 * matches a cell whose value ends in Binder.
	 */
	private static String text(HSSFWorkbook book, int sheet) {
		StringBuilder all = new StringBuilder();
		for (Row row : book.getSheetAt(sheet))
			for (Cell cell : row)
				all.append(cell).append('|');
		return all.toString();
	}

	@Test
	void aReportUrlOnAnotherHostIsRefusedWithError1030() throws Exception {
		// Only the host differs from the URLs the passing tests use, so a #1030 here comes from
		// the host and not from the page.
		String other = first.replace("localhost", "127.0.0.1"); // the same pages under a name that is not this server
		ReportFixture chain = new ReportFixture("jspURL", other);
		AIreqres reqres = chain.chainRequest();
		// Here jspURL is acceptable and only indexURL points elsewhere, so the last AR5toAI call
		// checks that the index URL is refused as well.
		ReportFixture index = new ReportFixture("jspURL", first, "indexURL", other);
		AIreqres indexReqres = index.chainRequest();
		for (org.junit.jupiter.api.function.Executable merge : new org.junit.jupiter.api.function.Executable[] {
				() -> new AIHtmlMerge(reqres).runMerge(reqres.getOut()),
				() -> new AINewPdfMerge(null, chain.request, chain.response, log, reqres).runMerge(reqres.getOut()),
				() -> new AIPdfMerge(null, chain.request, chain.response, log, reqres).runMerge(),
				() -> new AIExcelMerge(null, chain.request, chain.response, log, reqres).runMerge(),
				() -> new AR5toAI(null, chain.request, chain.response, chain.jspWriter, log, reqres).convert(),
				() -> new AR5toAI(null, index.request, index.response, index.jspWriter, log, indexReqres).convert() }) {
			// Every one of the six calls must throw, and its message must name the refused host.
			Exception e = assertThrows(Exception.class, merge);
			assertTrue(e.getMessage().contains("#1030 jsp call failed") && e.getMessage().contains("127.0.0.1"), e.getMessage());
		}
	}

	@Test
	void aMissingJspUrlGivesError1020() throws Exception {
		// A fixture with no parameters gives a request with no jspURL at all.
		ReportFixture chain = new ReportFixture();
		AIreqres reqres = chain.chainRequest(); // as the merge pages make it
		for (org.junit.jupiter.api.function.Executable merge : new org.junit.jupiter.api.function.Executable[] {
				() -> new AIHtmlMerge(reqres).runMerge(reqres.getOut()),
				() -> new AINewPdfMerge(null, chain.request, chain.response, log, reqres).runMerge(reqres.getOut()),
				() -> new AIPdfMerge(null, chain.request, chain.response, log, reqres).runMerge(),
				() -> new AIExcelMerge(null, chain.request, chain.response, log, reqres).runMerge() }) {
			Exception e = assertThrows(Exception.class, merge);
			assertTrue(e.getMessage().startsWith("#1020"), e.getMessage());
		}
	}
}
