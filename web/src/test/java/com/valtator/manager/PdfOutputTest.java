/*
 * Tests the PDF writer, streamed and saved on the server, and the WINDOWPRINT page, each by
 * writing a report through the manager, ending it and loading the PDF with PDFBox. Streamed PDFs
 * come from page.body; saved ones are found through the targetURL of the JSON answer (parsed by
 * targetOf) or through the decrypted nameTag in the print page. The checks cover page count and A4
 * size, text, the position of right-aligned text, a user password, the fallback font, WYSIWYG
 * character spacing and the QR codes of a copy-protected report. One test changes shared settings
 * and reloads them in a finally block so later tests keep the defaults.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** reportMode=PDF (stream and server save) and WINDOWPRINT, through the writers the manager calls. */
class PdfOutputTest {

	/** The example report, ended as the manager ends it (the licence check refuses here), then written in its mode. */
	private static String example(ReportFixture page, int pages) throws Exception {
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, pages);
		// For a streamed PDF the answer is ignored and the bytes sit in page.body; with server
		// save it is the JSON naming the file.
		return page.end(m);
	}

	private static String targetOf(String json) {
		// 14 is the length of "targetURL": " so start points at the first character of the path,
		// which runs to the next quote.
		int start = json.indexOf("\"targetURL\": \"") + 14;
		return json.substring(start, json.indexOf('"', start));
	}

	@Test
	void pdfHasOnePageOfThePaperSizePerReportPageWithTheCellTexts() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF");
		example(page, 2);

		try (PDDocument doc = PDDocument.load(page.body.toByteArray())) {
			assertEquals(2, doc.getNumberOfPages());
			for (PDPage p : doc.getPages()) { // A4 in points
				// Half a point of tolerance allows for rounding of the media box.
				assertEquals(595, p.getMediaBox().getWidth(), 0.5);
				assertEquals(842, p.getMediaBox().getHeight(), 0.5);
			}
			PDFTextStripper stripper = new PDFTextStripper();
			// Only page 2 is stripped, so the asserts see the second page's item and its Page 2 /
			// 2 footer.
			stripper.setStartPage(2);
			stripper.setEndPage(2);
			String text = stripper.getText(doc);
			for (String cell : new String[] { "Binder", "150.00", "2024/12/12", "Page 2 / 2" })
				assertTrue(text.contains(cell), text);
		}
	}

	@Test
	void rightAlignedTextEndsAtTheCellsRightEdge() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 1);
		m.scriptWrite("ParaShape", "align", "left", true);
		m.scriptWrite("ParaShape", "align", "right", true);
		m.scriptWrite("CharShape", "fontFace|height|fontColor", "0|10|0", true);
		// The style takes ParaShape 1, the right-aligned one written just above.
		m.scriptWrite("CellObjectStyle", "name|charShape|paraShape", "right|2|1", true);
		m.scriptWrite(0, 40, 400, 200, 20, "Total", "total", "right");
		page.end(m);

		List<TextPosition> total = new ArrayList<TextPosition>();
		try (PDDocument doc = PDDocument.load(page.body.toByteArray())) {
			new PDFTextStripper() {
				// Keeps only glyphs whose top-down y lies in the band of the new cell, top 400 and
				// height 20, so the rest of the page is left out.
				protected void writeString(String s, List<TextPosition> positions) throws IOException {
					for (TextPosition p : positions)
						if (p.getYDirAdj() > 400 && p.getYDirAdj() <= 420)
							total.add(p);
				}
			}.getText(doc);
		}
		// Joining the kept glyphs must give exactly Total, which also shows no other text lies in
		// that band.
		assertEquals("Total", total.stream().map(TextPosition::getUnicode).reduce("", String::concat));
		TextPosition last = total.get(total.size() - 1);
		float end = last.getXDirAdj() + last.getWidthDirAdj();
		// The cell spans 40 to 240 points, so with a 2-point margin the last glyph should end at
		// 238, within one point.
		assertEquals(240 - 2, end, 1, "text ends at the cell's right edge (40 + 200) less the paragraph margin");
	}

	@Test
	void serverSaveAnswersTheTargetUrlOfTheSavedPdf() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF", "reportParams", "pdfServerSave:true");
		String json = example(page, 2);

		assertTrue(json.matches("\\[\\{\"targetURL\": \"[^\"]+\"\\}\\]"), json);
		File saved = new File(targetOf(json));
		assertTrue(saved.getPath().startsWith(AIScriptManager.aiURL.getPdfPath()), json);
		try (PDDocument doc = PDDocument.load(saved)) {
			assertEquals(2, doc.getNumberOfPages());
		}
		// With server save nothing is streamed to the response body.
		assertEquals(0, page.body.size());
	}

	@Test
	void serverSaveUnderATakenNameAddsACounter() throws Exception {
		String name = "pdfoutput-test-" + System.nanoTime() + ".pdf";
		String[] targets = new String[2];
		for (int i = 0; i < 2; i++) {
			ReportFixture page = new ReportFixture("reportMode", "PDF", "reportParams", "pdfServerSave:true,pdfsavename:" + name);
			targets[i] = targetOf(example(page, 1));
		}
		assertEquals(AIScriptManager.aiURL.getPdfPath() + name, targets[0]);
		// The second save of the same name inserts (1) before .pdf and must still write a file.
		assertEquals(AIScriptManager.aiURL.getPdfPath() + name.replace(".pdf", "(1).pdf"), targets[1]);
		assertTrue(new File(targets[1]).isFile());
	}

	@Test
	void userPasswordIsNeededToOpenThePdf() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF", "reportParams", "userpassword:secret");
		example(page, 1);

		// Loading without the password must fail; the same bytes then open with it.
		assertThrows(InvalidPasswordException.class, () -> PDDocument.load(page.body.toByteArray()).close());
		try (PDDocument doc = PDDocument.load(page.body.toByteArray(), "secret")) {
			assertEquals(1, doc.getNumberOfPages());
		}
	}

	@Test
	void windowPrintPageNamesTheSavedPdf() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "WINDOWPRINT");
		String html = example(page, 2);

		String call = "pdfPrint('" + AIScriptManager.aiURL.getPrintCallTag() + "?nameTag=','";
		assertTrue(html.contains(call), html);
		assertTrue(html.contains("common/js/aireport_directprint.js"), html);
		// the name is the encrypted path of the saved PDF, as print.jsp and flash.jsp take their nameTag
		int at = html.indexOf(call) + call.length();
		// The nameTag runs up to the next single quote and decrypts to the path of the saved PDF.
		File saved = new File(AICipherAES128.decrypt(html.substring(at, html.indexOf('\'', at))));
		try (PDDocument doc = PDDocument.load(saved)) {
			assertEquals(2, doc.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(doc).contains("Binder"));
		}
	}

	@Test
	void wysiwygSpacesTheCharactersOfEachRun() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF");
		AIScriptManager m = page.manager();
		// This changes a shared setting, so the finally block reloads the settings even if writing
		// fails.
		ReportFixture.setting("WYSIWYG", "true");
		try {
			ReportFixture.writeExample(m, 1);
			page.end(m);
		} finally {
			ReportFixture.loadSettings();
		}
		try (PDDocument doc = PDDocument.load(page.body.toByteArray())) {
			String content = new String(doc.getPage(0).getContents().readAllBytes(), "ISO-8859-1");
			// (?s) lets . match line ends; the pattern asks for a Tc operator (character spacing)
			// anywhere before a BT that begins text.
			assertTrue(content.matches("(?s).*-?[0-9.]+ Tc\\s.*BT.*"), "character spacing set before the text");
			assertTrue(new PDFTextStripper().getText(doc).contains("2024/12/05"));
		}
	}

	@Test
	void textInAFontThatIsNotInstalledIsWrittenInTheDefaultFont() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF");
		AIScriptManager m = page.manager();
		m.scriptWrite("AIReport", "title", "Fonts", false);
		m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
		m.scriptWrite("FontFace", "name", "굴림", true);
		m.scriptWrite("CharShape", "fontFace|height|fontColor", "0|10|0", true);
		m.scriptWrite("CellObjectStyle", "name|charShape", "text|0", true);
		m.scriptWrite("Page", "number", "1", true);
		m.scriptWrite(0, 40, 40, 300, 20, "Total 1234", "total", "text");
		page.end(m);

		try (PDDocument doc = PDDocument.load(page.body.toByteArray())) {
			assertTrue(new PDFTextStripper().getText(doc).contains("Total 1234"));
			// The first font in the page resources must be DejaVuSans, which is used in place of
			// the face named above.
			assertTrue(doc.getPage(0).getResources().getFont(doc.getPage(0).getResources().getFontNames().iterator().next())
					.getName().contains("DejaVuSans"));
		}
	}

	@Test
	void copyProtectedPdfHoldsThePagesAndOnEachItsPartOfTheReportInA2dBarcode() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF", "reportParams", "copyprotection:bcqreHTML,pdfServerSave:true");
		AIScriptManager m = page.manager();
		// Zero pages writes only the report's setup, so the loop below writes all three pages
		// itself.
		ReportFixture.writeExample(m, 0);
		for (int p = 1; p <= 3; p++) {
			m.scriptWrite("Page", "number", String.valueOf(p), true);
			m.scriptWrite(0, 40, 90, 150, 20, "Item " + p, "item", "text");
			m.scriptWrite("SecureImage", "left|top|width|height|type|barcodeType|barcodeData",
					"400|600|150|150|BCQRE:EncBarcoder|QR|a$b$c", true);
		}
		String json = page.end(m);

		StringBuilder xml = new StringBuilder();
		try (PDDocument doc = PDDocument.load(new File(targetOf(json)))) {
			assertEquals(3, doc.getNumberOfPages());
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("Item 1") && text.contains("Item 3"), text);
			for (PDPage p : doc.getPages()) {
				// The first XObject of each page is taken to be its barcode image and decoded as a
				// QR code.
				PDImageXObject image = (PDImageXObject) p.getResources().getXObject(p.getResources().getXObjectNames().iterator().next());
				xml.append(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
						new BufferedImageLuminanceSource(image.getImage())))).getText());
			}
		}
		// The texts of all pages, joined in page order, must form one XML document that holds page
		// 2's item, so each page carries one part of it.
		assertTrue(xml.toString().startsWith("<?xml") && xml.toString().contains(">Item 2<")
				&& xml.toString().endsWith("</AIDocument>\n"), xml.toString());
	}
}
