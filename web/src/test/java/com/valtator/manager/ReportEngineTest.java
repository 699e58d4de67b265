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

	/** The manager's end of document (licence refused here), then its AR5 output. */
	private static Document ar5(ReportFixture page, AIScriptManager m) throws Exception {
		return parse(page.end(m));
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
	void bandListWrittenAsNestedElementsNamesThePagesOfItsBands() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 1);
		m.scriptWrite("BandList", "", "", false);
		m.scriptWrite("AIReport", "", "", false);
		m.scriptWrite("AISubReport", "name|form", "Sales|R1", false);
		m.scriptWrite("AIFrame", "name", "body", false);
		m.scriptWrite("AIBand", "name|type|object", "rows|data|item", true);
		m.scriptWrite("/AIFrame", "", "", false);
		m.scriptWrite("/AISubReport", "", "", false);
		m.scriptWrite("/AIReport", "", "", false);
		m.scriptWrite("/BandList", "", "", false);
		Document doc = ar5(page, m);

		assertEquals("Sales", m.getBandInfo().findBandName("item"));
		Element band = (Element) doc.getElementsByTagName("AIBand").item(0);
		assertEquals("item", band.getAttribute("object"));
		assertEquals("Sales", ((Element) band.getParentNode().getParentNode()).getAttribute("name"));
		assertEquals(5, texts(doc).size(), "the band list's AIReport did not end the document");
	}

	@Test
	void bcqreSecureImagesOfAPageAreIssuedIntoTheDocument() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP", "reportParams", "copyprotection:bcqre");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 1);
		m.scriptWrite("SecureImage", "left|top|width|height|type|docNumber|docName|pageNames",
				"400|700|100|100|BCQRE:EncBarcoder|7|sales|p1", true);
		m.scriptWrite("SecureImage", "left|top|width|height|type|pattern2", "40|700|20|20|BCQRE:prnCPGen|n", true);
		NodeList images = ar5(page, m).getElementsByTagName("SecureImage");

		assertEquals(2, images.getLength());
		Element barcode = (Element) images.item(0);
		assertEquals("BCQRE:EncBarcoder", barcode.getAttribute("type"));
		assertEquals("sales", barcode.getAttribute("docName"));
		String issued = barcode.getTextContent();
		assertTrue(issued.startsWith("OK$") && issued.endsWith("$"), issued);
		String data = new String(java.util.Base64.getMimeDecoder().decode(issued.substring(3, issued.length() - 1)), "UTF-8");
		assertTrue(data.contains(">Paper<") && data.contains("<StyleMappingTable>"), data);
		assertEquals("BCQRE:prnCPGen", ((Element) images.item(1)).getAttribute("type"));
		assertEquals("n", ((Element) images.item(1)).getAttribute("pattern2"));
	}

	@Test
	void linkUrlWithTwoParametersAndATitleWithAnAmpersandKeepTheDocumentWellFormed() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 1);
		m.scriptWrite("ParaShape", "align", "left", true);
		int linked = m.styleInfo.changeObjectProperty(m.styleInfo.getObjectStyleIndex("text"),
				"link_type|link_url|link_target|link_title", "1|sales.jsp?month=12&region=north|_blank|R&D", null);
		m.scriptWrite(0, 40, 120, 200, 20, "Details", "details", "obj_style_" + linked);
		Element link = (Element) ar5(page, m).getElementsByTagName("Link").item(0);
		assertEquals("sales.jsp?month=12&region=north", link.getAttribute("url"));
		assertEquals("R&D", link.getAttribute("title"));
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

	@Test
	void dateTimeFormatsMarkNoonAsPmAndGiveDateOnlyValuesMidnight() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "LOCALHWP");
		AIScriptManager m = page.manager();
		m.scriptWrite("AIReport", "title", "Times", false);
		m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
		m.scriptWrite("FontFace", "name", "DejaVu Sans", true);
		m.scriptWrite("BorderShape", "type", "none", true);
		m.scriptWrite("CharShape", "fontFace|height|fontColor", "0|10|0", true);
		m.scriptWrite("CellObjectStyle", "name|charShape|displayFormat", "stamp|0|3/22", true);
		m.scriptWrite("CellObjectStyle", "name|charShape|displayFormat", "day|0|3/24", true);
		m.scriptWrite("Page", "number", "1", true);
		m.scriptWrite(0, 40, 40, 200, 20, "20241205123000", "noon", "stamp");
		m.scriptWrite(0, 40, 70, 200, 20, "20241205", "due", "day");
		assertEquals(Arrays.asList("2024-12-05 12:30 PM", "2024-12-05 0:00"), texts(ar5(page, m)));
	}
}
