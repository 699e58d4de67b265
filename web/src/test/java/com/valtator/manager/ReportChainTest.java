package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reports kept in a page file, and chained reports joined through their AIDocument XML. */
class ReportChainTest {

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static List<String> texts(Document doc) {
		List<String> texts = new ArrayList<String>();
		NodeList cells = doc.getElementsByTagName("CellObject");
		for (int i = 0; i < cells.getLength(); i++)
			texts.add(cells.item(i).getTextContent());
		return texts;
	}

	/** The page-number cells of a document, in page order. */
	private static List<String> pageNumbers(Document doc) {
		List<String> numbers = new ArrayList<String>();
		for (String text : texts(doc))
			if (text.startsWith("Page "))
				numbers.add(text);
		return numbers;
	}

	/** The example report as AIDocument XML, answered for AR5 behind the licence check. */
	private static String example(String title, int pages, String reportParams) throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP", "reportParams", reportParams);
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, pages);
		if (title != null)
			m.scriptWrite("AIReport", "title", title, false);
		String xml = page.end(m);
		m.close();
		return xml;
	}

	/**
	 * The chain page, as chain.jsp runs it, over the report pages named by jspURL. Its licence check
	 * refuses the joined report, whose page file the chain keeps (reportFileSave): the joined report
	 * is then reopened from that file, as the part view reopens it, and written as AR5.
	 */
	private static Document chain(String jspURL, String... more) throws Exception {
		List<String> params = new ArrayList<String>(Arrays.asList("reportMode", "AR5", "convertMode", "LOCALHWP", "jspURL", jspURL));
		params.addAll(Arrays.asList(more));
		ReportFixture chain = new ReportFixture(params.toArray(new String[0]));
		AR5toAI ar5toai = new AR5toAI(chain.pageContext, chain.request, chain.response, chain.jspWriter,
				Logger.getLogger("com.valtator"), chain.chainRequest());
		ar5toai.convert();
		assertTrue(chain.out.toString().startsWith("#1000 license check failed"), chain.out.toString());
		Field joined = AR5toAI.class.getDeclaredField("manager");
		joined.setAccessible(true);
		String file = ((AIScriptManager) joined.get(ar5toai)).reportFilename;
		ReportFixture view = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		try {
			return parse(view.end(view.manager(file)));
		} finally {
			new File(AIScriptManager.aiURL.getPdfPath(), file).delete();
		}
	}

	@Test
	void reportKeptInPageFileReadsBackAsInMemory() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP",
				"reportParams", "useReportFile:true,reportFileSave:true");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		String fromFile = page.end(m);
		assertNotEquals(0, m.getReportStoreType());
		assertEquals(2, m.getPageSize());
		m.close();
		File file = new File(AIScriptManager.aiURL.getPdfPath(), m.reportFilename);
		assertTrue(file.isFile());

		assertEquals(texts(parse(example(null, 2, ""))), texts(parse(fromFile)));

		// the part view reopens the saved file by name
		AIScriptManager saved = new AIScriptManager(page.request, page.response, null, null, null, m.reportFilename);
		assertEquals(2, saved.getPageSize());
		file.delete();
	}

	@Test
	void chainJoinsReportsInOrderWithNumberingPerReport() throws Exception {
		String pages = ReportFixture.reportPages();
		Document doc = chain(pages + "first.jsp?pages=2|" + pages + "second.jsp?pages=3", "reportParams", "reportFileSave:true");

		assertEquals(5, doc.getElementsByTagName("Page").getLength());
		assertEquals(Arrays.asList("Page 1 / 2", "Page 2 / 2", "Page 1 / 3", "Page 2 / 3", "Page 3 / 3"), pageNumbers(doc));
		List<String> texts = texts(doc);
		assertTrue(texts.indexOf("first report") < texts.indexOf("second report"), texts.toString());
	}

	@Test
	void chainCountsPagesOnWithPageCountContinue() throws Exception {
		String pages = ReportFixture.reportPages();
		Document doc = chain(pages + "first.jsp?pages=2|" + pages + "second.jsp?pages=3",
				"reportParams", "pageCountContinue:true,reportFileSave:true");

		assertEquals(Arrays.asList("Page 1 / 5", "Page 2 / 5", "Page 3 / 5", "Page 4 / 5", "Page 5 / 5"), pageNumbers(doc));
	}

	@Test
	void chainWithIndexPutsTheIndexOfItsReportsFirst() throws Exception {
		String pages = ReportFixture.reportPages();
		Document doc = chain(pages + "first.jsp?pages=1|" + pages + "second.jsp?pages=2", "indexURL", pages + "index.jsp",
				"reportParams", "reportFileSave:true");

		assertEquals(4, doc.getElementsByTagName("Page").getLength());
		List<String> texts = texts(doc);
		assertEquals("[{'titlename':'first', 'titlePage':'2'},{'titlename':'second', 'titlePage':'3'}]", texts.get(0));
		assertEquals(Arrays.asList("Page 1 / 1", "Page 1 / 2", "Page 2 / 2"), pageNumbers(doc));
	}

	@Test
	void chainedReportHasTheTitleOfItsFirstReport() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		AIScriptManager m = page.manager();
		m.chainOpen("AR5", example("first", 2, ""), 1, 0);
		m.chainOpen("AR5", example("second", 1, ""), 2, 0);
		Document doc = parse(page.end(m));

		assertEquals("first", ((Element) doc.getElementsByTagName("AIReport").item(0)).getAttribute("title"));
		assertEquals(Arrays.asList("Page 1 / 2", "Page 2 / 2", "Page 1 / 1"), pageNumbers(doc));
	}

	@Test
	void chainWithoutReportUrlFails() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF");
		Exception e = assertThrows(Exception.class, () -> new AR5toAI(null, page.request, page.response, null,
				Logger.getLogger("com.valtator"), page.chainRequest()).convert());
		assertTrue(e.getMessage().contains("#1020"), e.getMessage());
	}
}
