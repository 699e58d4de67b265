package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ai.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import ai.org.apache.poi.ss.usermodel.Cell;
import ai.org.apache.poi.ss.usermodel.Row;
import ai.org.jsoup.Jsoup;
import ai.org.jsoup.nodes.Element;

/**
 * The chain merges over two report pages on localhost. The pages answer as a licensed report page
 * would: the example report (first.jsp 1 page, second.jsp 2 pages, the last page naming its report)
 * written by the writer the manager calls for the requested reportMode.
 */
class MergeTest {

	private static HttpServer server;
	private static String first, second;
	private static final Logger log = Logger.getLogger("com.valtator");

	@BeforeAll
	static void serveReportPages() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] answer;
			int status = 200;
			try {
				answer = reportPage(path.startsWith("/first") ? "first" : "second", path.startsWith("/first") ? 1 : 2,
						exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("user-agent"));
			} catch (Exception e) {
				answer = e.toString().getBytes("UTF-8");
				status = 500;
			}
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort() + "/";
		first = base + "first.jsp";
		second = base + "second.jsp";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** A report page: the example report, then the writer of its reportMode (as writeReport calls it). */
	private static byte[] reportPage(String name, int pages, String query, String userAgent) throws Exception {
		List<String> nameValues = new ArrayList<String>();
		for (String pair : query.split("&")) {
			nameValues.add(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"));
			nameValues.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		ReportFixture page = new ReportFixture(nameValues.toArray(new String[0]));
		when(page.request.getHeader("user-agent")).thenReturn(userAgent); // headers are case-insensitive
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, pages);
		m.scriptWrite(0, 40, 120, 300, 20, name + " report", "name", "text");
		m.scriptWrite("/AIReport", "", "", false);
		int refusal = page.out.getBuffer().length(); // the licence refusal here; a licensed page prints nothing
		String mode = page.params.get("reportMode");
		if (mode.equals("HTML"))
			new ReportHtmlWriter(m, m.styleInfo, m.getBandInfo(), m.reqres, new ArrayList<String>(), new ArrayList<String>())
					.write(m.reqres.getOut());
		else if (mode.equals("PDF"))
			m.reqres.getOut().print(new PdfReportBuilder(m, m.styleInfo, m.getBandInfo(), m.reqres).convert2());
		else
			m.reqres.getOut().print(new AIExcelExporter(m.getPages(), m.styleInfo, m.getBandInfo(), m.reqres).saveWorkbook());
		return page.out.toString().substring(refusal).getBytes("UTF-8");
	}

	private static ReportFixture chain(String... nameValues) {
		ReportFixture chain = new ReportFixture(nameValues);
		when(chain.request.getHeader("user-agent")).thenReturn("Mozilla/5.0 Chrome/120");
		return chain;
	}

	@Test
	void htmlMergeHoldsBothReportsPagesInOrder() throws Exception {
		ReportFixture chain = chain("jspURL", first + "|" + second);
		AIScriptManager m = chain.manager();
		new AIHtmlMerge(m.reqres).runMerge(m.reqres.getOut());

		List<Element> pages = Jsoup.parse(chain.out.toString()).getElementById("subreport").children();
		assertEquals(3, pages.size());
		assertEquals("p3", pages.get(2).attr("id"));
		assertTrue(pages.get(0).text().contains("first report") && pages.get(0).text().contains("Page 1 / 1"), pages.get(0).text());
		assertTrue(pages.get(1).text().contains("Paper") && pages.get(1).text().contains("Page 1 / 2"), pages.get(1).text());
		assertTrue(pages.get(2).text().contains("second report") && pages.get(2).text().contains("Binder"), pages.get(2).text());
	}

	@Test
	void pdfMergeHasTheSumOfThePagesWithBothReportsText() throws Exception {
		ReportFixture chain = chain("jspURL", first + "|" + second);
		AIScriptManager m = chain.manager();
		new AINewPdfMerge(null, chain.request, chain.response, log, m.reqres).runMerge(m.reqres.getOut());

		try (PDDocument pdf = PDDocument.load(chain.body.toByteArray())) {
			assertEquals(3, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.indexOf("first report") < text.indexOf("second report") && text.contains("first report"), text);
		}
	}

	@Test
	void excelMergeHasBothReportsSheets() throws Exception {
		ReportFixture chain = chain("jspURL", first + "|" + second);
		AIScriptManager m = chain.manager();
		new AIExcelMerge(null, chain.request, chain.response, log, m.reqres).runMerge();

		verify(chain.response).setContentType("application/vnd.ms-excel");
		HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(chain.body.toByteArray()));
		assertEquals(2, book.getNumberOfSheets());
		assertTrue(text(book, 0).contains("first report|"), text(book, 0));
		assertTrue(text(book, 1).contains("Binder|") && text(book, 1).contains("second report|"), text(book, 1));
	}

	private static String text(HSSFWorkbook book, int sheet) {
		StringBuilder all = new StringBuilder();
		for (Row row : book.getSheetAt(sheet))
			for (Cell cell : row)
				all.append(cell).append('|');
		return all.toString();
	}

	@Test
	void aMissingJspUrlGivesError1020() throws Exception {
		ReportFixture chain = chain();
		AIScriptManager m = chain.manager();
		for (org.junit.jupiter.api.function.Executable merge : new org.junit.jupiter.api.function.Executable[] {
				() -> new AIHtmlMerge(m.reqres).runMerge(m.reqres.getOut()),
				() -> new AINewPdfMerge(null, chain.request, chain.response, log, m.reqres).runMerge(m.reqres.getOut()),
				() -> new AIPdfMerge(null, chain.request, chain.response, log, m.reqres).runMerge(),
				() -> new AIExcelMerge(null, chain.request, chain.response, log, m.reqres).runMerge() }) {
			Exception e = assertThrows(Exception.class, merge);
			assertTrue(e.getMessage().startsWith("#1020"), e.getMessage());
		}
	}
}
