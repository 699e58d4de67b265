package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

/** reportMode=PDF (stream and server save) and WINDOWPRINT, through the writers the manager calls. */
class PdfOutputTest {

	/** The example report, ended as the manager ends it (the licence check refuses here). */
	private static AIScriptManager example(ReportFixture page, int pages) throws Exception {
		AIScriptManager m = page.manager();
		new File(AIScriptManager.aiURL.getPdfPath()).mkdirs();
		ReportFixture.writeExample(m, pages);
		m.scriptWrite("/AIReport", "", "", false);
		return m;
	}

	private static String targetOf(String json) {
		int start = json.indexOf("\"targetURL\": \"") + 14;
		return json.substring(start, json.indexOf('"', start));
	}

	@Test
	void pdfHasOnePageOfThePaperSizePerReportPageWithTheCellTexts() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF");
		AIScriptManager m = example(page, 2);
		new PdfReportBuilder(m, m.styleInfo, m.getBandInfo(), m.reqres).writeToResponse(m.reqres.getResponse());

		try (PDDocument doc = PDDocument.load(page.body.toByteArray())) {
			assertEquals(2, doc.getNumberOfPages());
			AIPaperInfo paper = m.styleInfo.getPaperInfo(m.getPaperInfo(1));
			for (PDPage p : doc.getPages()) {
				assertEquals(paper.getWidth(1, true), p.getMediaBox().getWidth(), 0.5);
				assertEquals(paper.getHeight(1, true), p.getMediaBox().getHeight(), 0.5);
			}
			PDFTextStripper stripper = new PDFTextStripper();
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
		m.scriptWrite("CellObjectStyle", "name|charShape|paraShape", "right|2|1", true);
		m.scriptWrite(0, 40, 400, 200, 20, "Total", "total", "right");
		m.scriptWrite("/AIReport", "", "", false);
		new PdfReportBuilder(m, m.styleInfo, m.getBandInfo(), m.reqres).writeToResponse(m.reqres.getResponse());

		List<TextPosition> total = new ArrayList<TextPosition>();
		try (PDDocument doc = PDDocument.load(page.body.toByteArray())) {
			new PDFTextStripper() {
				protected void writeString(String s, List<TextPosition> positions) throws IOException {
					for (TextPosition p : positions)
						if (p.getYDirAdj() > 400 && p.getYDirAdj() <= 420)
							total.add(p);
				}
			}.getText(doc);
		}
		assertEquals("Total", total.stream().map(TextPosition::getUnicode).reduce("", String::concat));
		TextPosition last = total.get(total.size() - 1);
		float end = last.getXDirAdj() + last.getWidthDirAdj();
		assertEquals(240 - 2, end, 1, "text ends at the cell's right edge (40 + 200) less the paragraph margin");
	}

	@Test
	void serverSaveAnswersTheTargetUrlOfTheSavedPdf() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF", "reportParams", "pdfServerSave:true");
		AIScriptManager m = example(page, 2);
		assertEquals("true", m.reqres.getParam("pdfserversave"));
		String json = new PdfReportBuilder(m, m.styleInfo, m.getBandInfo(), m.reqres).convert2();

		assertTrue(json.matches("\\[\\{\"targetURL\": \"[^\"]+\"\\}\\]"), json);
		File saved = new File(targetOf(json));
		assertTrue(saved.getPath().startsWith(AIScriptManager.aiURL.getPdfPath()), json);
		try (PDDocument doc = PDDocument.load(saved)) {
			assertEquals(2, doc.getNumberOfPages());
		}
		assertEquals(0, page.body.size());
	}

	@Test
	void serverSaveUnderATakenNameAddsACounter() throws Exception {
		String name = "pdfoutput-test-" + System.nanoTime() + ".pdf";
		String[] targets = new String[2];
		for (int i = 0; i < 2; i++) {
			ReportFixture page = new ReportFixture("reportMode", "PDF", "reportParams", "pdfServerSave:true,pdfsavename:" + name);
			AIScriptManager m = example(page, 1);
			targets[i] = targetOf(new PdfReportBuilder(m, m.styleInfo, m.getBandInfo(), m.reqres).convert2());
		}
		assertEquals(AIScriptManager.aiURL.getPdfPath() + name, targets[0]);
		assertEquals(AIScriptManager.aiURL.getPdfPath() + name.replace(".pdf", "(1).pdf"), targets[1]);
		assertTrue(new File(targets[1]).isFile());
	}

	@Test
	void userPasswordIsNeededToOpenThePdf() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF", "reportParams", "userpassword:secret");
		AIScriptManager m = example(page, 1);
		new PdfReportBuilder(m, m.styleInfo, m.getBandInfo(), m.reqres).writeToResponse(m.reqres.getResponse());

		assertThrows(InvalidPasswordException.class, () -> PDDocument.load(page.body.toByteArray()).close());
		try (PDDocument doc = PDDocument.load(page.body.toByteArray(), "secret")) {
			assertEquals(1, doc.getNumberOfPages());
		}
	}

	@Test
	void windowPrintPageNamesTheSavedPdf() throws Exception {
		// the viewer's print button asks for WINDOWPRINT with reportFlag=pdfserversave
		ReportFixture page = new ReportFixture("reportMode", "WINDOWPRINT", "reportFlag", "pdfserversave");
		AIScriptManager m = example(page, 2);
		String target = targetOf(new PdfReportBuilder(m, m.styleInfo, m.getBandInfo(), m.reqres).convert2());
		new HtmlPageWriter(m.getPages(), m.styleInfo, m.getBandInfo(), m.reqres, null, null, target).writeHtml(m.reqres.getOut());

		String html = page.out.toString();
		assertTrue(html.contains("pdfPrint('/print.jsp?nameTag=','" + target + "',0,0);"), html);
		assertTrue(html.contains("common/js/aireport_directprint.js"), html);
		// the name is the encrypted path of the saved PDF, as the print page's nameTag carries it
		File saved = new File(AICipherAES128.decrypt(target));
		try (PDDocument doc = PDDocument.load(saved)) {
			assertEquals(2, doc.getNumberOfPages());
		}
	}

	@Test
	void wysiwygSpacesTheCharactersOfEachRun() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "PDF");
		AIScriptManager m = page.manager();
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/webapp/WEB-INF/AIReport.properties")) {
			props.load(in);
		}
		props.setProperty("WYSIWYG", "true");
		AIScriptManager.aiProps = new AIProperties(props);
		try {
			ReportFixture.writeExample(m, 1);
			m.scriptWrite("/AIReport", "", "", false);
			new PdfReportBuilder(m, m.styleInfo, m.getBandInfo(), m.reqres).writeToResponse(m.reqres.getResponse());
		} finally {
			ReportFixture.loadSettings();
		}
		try (PDDocument doc = PDDocument.load(page.body.toByteArray())) {
			String content = new String(doc.getPage(0).getContents().readAllBytes(), "ISO-8859-1");
			assertTrue(content.matches("(?s).*-?[0-9.]+ Tc\\s.*BT.*"), "character spacing set before the text");
			assertTrue(new PDFTextStripper().getText(doc).contains("2024/12/05"));
		}
	}
}
