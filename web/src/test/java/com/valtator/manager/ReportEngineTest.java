package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The report example written through AIScriptManager, and the AIDocument XML of reportMode=AR5. */
class ReportEngineTest {

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static List<String> texts(Document doc) {
		List<String> texts = new ArrayList<String>();
		NodeList cells = doc.getElementsByTagName("CellObject");
		for (int i = 0; i < cells.getLength(); i++)
			texts.add(cells.item(i).getTextContent());
		return texts;
	}

	/** The manager's end of document (licence refused here), then the writer it calls for AR5. */
	private static Document ar5(ReportFixture page, AIScriptManager m) throws Exception {
		m.scriptWrite("/AIReport", "", "", false);
		return parse(new ReportXmlWriter(m, m.styleInfo, m.getBandInfo(), m.reqres).render());
	}

	@Test
	void ar5HoldsBothPagesWithTheirObjectsFormatsAndStyles() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		Document doc = ar5(page, m);

		assertEquals("Monthly sales", ((Element) doc.getElementsByTagName("AIReport").item(0)).getAttribute("title"));
		assertEquals(2, doc.getElementsByTagName("Page").getLength());
		assertEquals(Arrays.asList("Monthly sales", "Paper", "1234.5", "2024/12/05", "Page 1 / 2",
				"Monthly sales", "Binder", "150", "2024/12/12", "Page 2 / 2"), texts(doc));
		// numbers keep their value; the viewer formats them by the style's display format
		Element amount = (Element) doc.getElementsByTagName("CellObject").item(2);
		NodeList styles = doc.getElementsByTagName("CellObjectStyle");
		for (int i = 0; i < styles.getLength(); i++)
			if (((Element) styles.item(i)).getAttribute("name").equals(amount.getAttribute("style")))
				assertEquals("1/1/2", ((Element) styles.item(i)).getAttribute("displayFormat"));
		assertEquals(1, doc.getElementsByTagName("StyleMappingTable").getLength());
		assertEquals(1, doc.getElementsByTagName("BandList").getLength());
		assertTrue(doc.getElementsByTagName("CharShape").getLength() >= 2);
		assertTrue(doc.getElementsByTagName("CellObjectStyle").getLength() >= 4);
	}

	@Test
	void licenceCheckRefusesTheReportWithoutLicenceFile() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		m.scriptWrite("/AIReport", "", "", false);
		assertTrue(page.out.toString().contains("license"), page.out.toString());
		assertFalse(page.out.toString().contains("<AIDocument>"));
		assertEquals(0, page.body.size());
	}

	@Test
	void pageNumbersCountWithinEachNumberingGroup() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 5);
		m.PageNumberingReset.addAll(Arrays.asList(0, 2, 5));
		List<String> texts = texts(ar5(page, m));
		assertEquals("Page 2 / 2", texts.get(9));
		assertEquals("Page 1 / 3", texts.get(14));
		assertEquals("Page 3 / 3", texts.get(24));
	}

	@Test
	void displayFormatsGroupNumbersAddCurrencyAndRewriteDates() {
		AITextFormat format = new AITextFormat(false, false, AIFunction.getLocale("ko-KR"));
		format.defineFormat("1/1/2");
		assertEquals("1,234.50", format.getTextFormat("1234.5"));
		format.defineFormat("2/0/0/2");
		assertEquals("US$1234", format.getTextFormat("1234.5"));
		format.defineFormat("3/6");
		assertEquals("2024-12-05", format.getTextFormat("20241205"));
	}
}
