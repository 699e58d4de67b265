package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Reports kept in a page file, and chained reports joined through their AIDocument XML. */
class ReportChainTest {

	private static List<String> texts(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		List<String> texts = new ArrayList<String>();
		NodeList cells = doc.getElementsByTagName("CellObject");
		for (int i = 0; i < cells.getLength(); i++)
			texts.add(cells.item(i).getTextContent());
		return texts;
	}

	/** The example report as AIDocument XML, written behind the licence check as for AR5. */
	private static String example(String title, int pages, String reportParams) throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP", "reportParams", reportParams);
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, pages);
		if (title != null)
			m.scriptWrite("AIReport", "title", title, false);
		m.scriptWrite("/AIReport", "", "", false);
		String xml = new ReportXmlWriter(m, m.styleInfo, m.getBandInfo(), m.reqres).render();
		m.close();
		return xml;
	}

	@Test
	void reportKeptInPageFileReadsBackAsInMemory() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP",
				"reportParams", "useReportFile:true,reportFileSave:true");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		m.scriptWrite("/AIReport", "", "", false);
		assertNotEquals(0, m.getReportStoreType());
		assertEquals(2, m.getPageSize());
		String fromFile = new ReportXmlWriter(m, m.styleInfo, m.getBandInfo(), m.reqres).render();
		m.close();
		File file = new File(AIScriptManager.aiURL.getPdfPath(), m.reportFilename);
		assertTrue(file.isFile());

		assertEquals(texts(example(null, 2, "")), texts(fromFile));

		// the part view reopens the saved file by name
		AIScriptManager saved = new AIScriptManager(page.request, page.response, null, null, null, m.reportFilename);
		assertEquals(2, saved.getPageSize());
		file.delete();
	}

	@Test
	void chainJoinsReportsInOrderWithMergedStylesAndNumberingPerReport() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		AIScriptManager m = page.manager();
		m.chainOpen("AR5", example("first", 2, ""), 1, 0);
		assertEquals("first", m.reportName);
		m.chainOpen("AR5", example("second", 3, ""), 2, 0);
		assertEquals(5, m.getPageNum());
		assertEquals(Arrays.asList(0, 2, 5), m.PageNumberingReset);
		m.scriptWrite("/AIReport", "", "", false);
		List<String> texts = texts(new ReportXmlWriter(m, m.styleInfo, m.getBandInfo(), m.reqres).render());
		assertEquals(25, texts.size());
		assertEquals("Page 2 / 2", texts.get(9));
		assertEquals("Page 3 / 3", texts.get(24));
		assertEquals("Page 1 / 3", texts.get(14));
		assertEquals("1234.5", texts.get(12));
	}

	@Test
	void chainCountsPagesOnWithPageCountContinue() throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP",
				"reportParams", "pageCountContinue:true").manager();
		m.chainOpen("AR5", example("first", 2, ""), 1, 0);
		m.chainOpen("AR5", example("second", 3, ""), 2, 0);
		assertEquals(Arrays.asList(0, 5), m.PageNumberingReset);
	}

	@Test
	void chainWithoutReportUrlFails() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF");
		AIScriptManager m = page.manager();
		Exception e = assertThrows(Exception.class,
				() -> new AR5toAI(null, page.request, page.response, null, org.apache.log4j.Logger.getLogger("com.valtator"), m.reqres).convert());
		assertTrue(e.getMessage().contains("#1020"), e.getMessage());
	}
}
