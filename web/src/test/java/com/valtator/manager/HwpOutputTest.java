/*
 * Checks the HWPML XML written for the example report. report() adds a bordered, filled cell, an
 * image draw object and a third page on landscape paper. The tests parse the response body with
 * DOM and follow id references: TEXT to CHARSHAPE, CELL to BORDERFILL, IMAGE to BINDATA. They do
 * this for the HWP report mode, for the writer called directly, for AR5 converted to HWP, and for
 * one image reused with its aspect kept.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.verify;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** reportMode=HWP: the example report written through the manager, then the HWPML writer it calls. */
class HwpOutputTest {

	/**
	 * RGB[255,0,0] with blue in the top byte is 0x0000ff = 255; RGB[255,255,0] is 0x00ffff =
	 * 65535.
	 */
	private static final String RED = "255", YELLOW = "65535"; // HWPML colours are BGR

	/**
	 * Set by report(), so each test must call report() before comparing BINDATA text with it.
	 */
	private String png;

	/**
	 * The example (2 pages) plus, on page 2, an image draw object (DrawObjectStyle type 5 with a
	 * named binData) and a cell with only a red right border on a yellow fill; then a third page on
	 * landscape paper. Ends the document: the licence check refuses, nothing is written.
	 */
	private AIScriptManager report(ReportFixture page) throws Exception {
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		// A "none" shape then a solid red one are declared in this order. The boxed style names
		// shape 1 for its right side only, and the tests expect only that side to be solid red.
		m.scriptWrite("BorderShape", "type", "none", true);
		m.scriptWrite("BorderShape", "type|width|color", "solid|1|RGB[255,0,0]", true);
		m.scriptWrite("CellObjectStyle", "name|charShape|rightBorder|fillColor", "boxed|2|1|RGB[255,255,0]", true);
		m.scriptWrite(0, 40, 740, 100, 20, "Total", "total", "boxed");
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
		png = Base64.getEncoder().encodeToString(image.toByteArray());
		// The BinData element goes through handleElement with the Base64 PNG as its data, under
		// the name the draw style uses.
		AIXmlStruct bin = new AIXmlStruct();
		bin.setElementName("BinData");
		bin.setAttribValue("name", "logo");
		bin.setElementData(png);
		m.handleElement(bin);
		m.scriptWrite("DrawObjectStyle", "name|type|binData", "logo|5|logo", true);
		m.scriptWrite(1, 300, 700, 40, 30, "", "logo", "logo");
		// The paper changes before page 3, which must start a new SECTION.
		m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|HORIZONTAL|10 10 10 10", true);
		m.scriptWrite("Page", "number", "3", true);
		m.scriptWrite(0, 40, 40, 400, 30, "Landscape", "title", "title");
		return m;
	}

	private static Document parse(ReportFixture page) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(page.body.toByteArray()));
	}

	private static List<Element> elements(Document doc, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	/**
	 * fail always throws; its generic return type only lets the method compile.
	 */
	private static Element byId(Document doc, String tag, String id) {
		for (Element e : elements(doc, tag))
			if (e.getAttribute("Id").equals(id))
				return e;
		return fail(tag + " " + id + " missing");
	}

	private static Element cellWithText(Document doc, String text) {
		for (Element cell : elements(doc, "CELL"))
			if (cell.getTextContent().trim().equals(text))
				return cell;
		return fail("no cell " + text);
	}

	/** The side's border of BORDERFILL id: "Type/Color". */
	private static String side(Element fill, String side) {
		// Takes the first child named for the side, giving for example "Solid/255".
		Element border = (Element) fill.getElementsByTagName(side).item(0);
		return border.getAttribute("Type") + "/" + border.getAttribute("Color");
	}

	@Test
	void hwpDocumentHoldsPagesCellsStylesAndImages() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "HWP", "reportParams", "hwpsavename:sales");
		page.end(report(page));
		Document doc = parse(page);

		verify(page.response).setContentType("application/octet-stream");
		verify(page.response).setHeader("Content-Disposition", "attachment; filename=sales.hwp");
		// a SECTION per paper, a page-break paragraph for each further page on the same paper
		assertEquals(2, elements(doc, "SECTION").size());
		assertEquals(1, doc.getElementsByTagName("HEAD").getLength());
		assertEquals("2", ((Element) doc.getElementsByTagName("HEAD").item(0)).getAttribute("SecCnt"));
		int pageBreaks = 0;
		for (Element p : elements(doc, "P"))
			if (p.getAttribute("PageBreak").equals("true"))
				pageBreaks++;
		assertEquals(1, pageBreaks);
		assertEquals("1", ((Element) elements(doc, "PAGEDEF").get(1)).getAttribute("Landscape"));

		for (String text : new String[] { "Monthly sales", "Paper", "Binder", "Page 1 / 3", "Total", "Landscape" })
			cellWithText(doc, text);
		// each cell's char shape is declared; the title's is the bold one
		for (Element text : elements(doc, "TEXT"))
			if (text.hasAttribute("CharShape"))
				byId(doc, "CHARSHAPE", text.getAttribute("CharShape"));
		Element title = (Element) cellWithText(doc, "Monthly sales").getElementsByTagName("TEXT").item(0);
		assertEquals(1, byId(doc, "CHARSHAPE", title.getAttribute("CharShape")).getElementsByTagName("BOLD").getLength());
		// the boxed cell's border fill: red right side only, yellow fill
		Element fill = byId(doc, "BORDERFILL", cellWithText(doc, "Total").getAttribute("BorderFill"));
		assertEquals("Solid/" + RED, side(fill, "RIGHTBORDER"));
		assertEquals("None/0", side(fill, "TOPBORDER"));
		assertEquals("None/0", side(fill, "LEFTBORDER"));
		assertEquals(YELLOW, ((Element) fill.getElementsByTagName("WINDOWBRUSH").item(0)).getAttribute("FaceColor"));
		// the image: a PICTURE whose IMAGE names the BINITEM holding the Base64 data
		Element image = elements(doc, "IMAGE").get(0);
		assertEquals(1, elements(doc, "BINITEM").size());
		assertEquals(png, byId(doc, "BINDATA", image.getAttribute("BinItem")).getTextContent().trim());
	}

	@Test
	void hwpmlWriterOf001WritesTheSameBordersAndImage() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "HWP");
		AIScriptManager m = report(page);
		// The document is closed here by hand, then HwpmlWriter is called directly on the
		// manager's styles and bands.
		m.scriptWrite("/AIReport", "", "", false);
		new HwpmlWriter(m, m.styleInfo, m.getBandInfo(), m.reqres).writeDocument();
		Document doc = parse(page);

		assertEquals(2, elements(doc, "SECTION").size());
		Element fill = byId(doc, "BORDERFILL", cellWithText(doc, "Total").getAttribute("BorderFill"));
		assertEquals("Solid/" + RED, side(fill, "RIGHTBORDER"));
		assertEquals("None/0", side(fill, "TOPBORDER"));
		assertEquals(png, byId(doc, "BINDATA", elements(doc, "IMAGE").get(0).getAttribute("BinItem")).getTextContent().trim());
	}

	@Test
	void pageBordersOfAnUnprotectedTableNameTheirBorderFill() throws Exception {
		// AR5 output converted to HWP with table protection off; every page border fill must then
		// name its BorderFill.
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "HWP", "reportParams", "hwpTableProtect:false");
		page.end(report(page));
		Document doc = parse(page);

		List<Element> borders = elements(doc, "PAGEBORDERFILL");
		assertFalse(borders.isEmpty());
		for (Element border : borders)
			assertTrue(border.hasAttribute("BorderFill"));
	}

	@Test
	void aNamedImageUsedAgainWithItsAspectKeptIsWrittenEachTime() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "HWP");
		AIScriptManager m = report(page);
		// The style keeps the image's aspect ratio and reuses the binData "logo". Both objects are
		// written on the current page, page 3.
		m.scriptWrite("DrawObjectStyle", "name|type|binData|imgConstRate", "fitted|5|logo|y", true);
		m.scriptWrite(1, 40, 300, 80, 30, "", "fitted1", "fitted");
		m.scriptWrite(1, 240, 300, 80, 30, "", "fitted2", "fitted");
		page.end(m);
		Document doc = parse(page);

		// the logo on page 2 and both fitted uses on page 3, all naming the one BINITEM
		assertEquals(1, elements(doc, "BINITEM").size());
		List<Element> images = elements(doc, "IMAGE");
		assertEquals(3, images.size());
		for (Element image : images)
			assertEquals(png, byId(doc, "BINDATA", image.getAttribute("BinItem")).getTextContent().trim());
	}
}
