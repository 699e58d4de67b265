/*
 * Tests the PPT and MSWORD writers of reportMode=AR5 by writing a report through the manager,
 * ending it and reading the result back with POI's slide-show and Word readers. A streamed
 * document lands in page.body, which the tests open from memory; with server save the answer is
 * instead a JSON array naming a file under the PDF path, which savedFile pulls out. cells and
 * texts flatten the tables of a slide, in shape order and then row order, so text asserts compare
 * whole ordered lists. Saved files are marked for deletion when the JVM exits.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ai2.org.apache.poi.sl.usermodel.TableCell.BorderEdge;
import ai2.org.apache.poi.xslf.usermodel.XMLSlideShow;
import ai2.org.apache.poi.xslf.usermodel.XSLFShape;
import ai2.org.apache.poi.xslf.usermodel.XSLFSlide;
import ai2.org.apache.poi.xslf.usermodel.XSLFTable;
import ai2.org.apache.poi.xslf.usermodel.XSLFTableCell;
import ai2.org.apache.poi.xslf.usermodel.XSLFTableRow;
import ai2.org.apache.poi.xwpf.usermodel.XWPFDocument;
import ai2.org.apache.poi.xwpf.usermodel.XWPFTable;

/** reportMode=AR5 with convertMode=PPT / MSWORD: the writers the manager calls after the example report. */
class OfficeOutputTest {

	/** The example report written through the manager, ended (the licence check refuses) and written in its mode. */
	private static String written(ReportFixture page) throws Exception {
		// For streamed output the returned answer is not used; for server save it is the JSON
		// naming the saved file.
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		return page.end(m);
	}

	/**
	 * Shapes that are not tables are skipped, so text drawn outside a table never shows up in
	 * these lists.
	 */
	private static List<XSLFTableCell> cells(XSLFSlide slide) {
		List<XSLFTableCell> cells = new ArrayList<XSLFTableCell>();
		for (XSLFShape shape : slide.getShapes())
			if (shape instanceof XSLFTable)
				for (XSLFTableRow row : (XSLFTable) shape)
					cells.addAll(row.getCells());
		return cells;
	}

	private static List<String> texts(XSLFSlide slide) {
		List<String> texts = new ArrayList<String>();
		for (XSLFTableCell cell : cells(slide))
			texts.add(cell.getText());
		return texts;
	}

	/** The answer of a save variant: [{"targetURL": "file"}]; the file is deleted after reading. */
	private static File savedFile(String answer) {
		assertTrue(answer.startsWith("[{\"targetURL\": \"") && answer.endsWith("\"}]"), answer);
		// 16 is the length of the prefix [{"targetURL": " and 3 that of the suffix "}], so what is
		// left is the file path.
		File file = new File(answer.substring(16, answer.length() - 3));
		file.deleteOnExit();
		return file;
	}

	@Test
	void pptHasOneSlidePerPageWithTheCellsText() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "PPT");
		written(page);

		verify(page.response).setHeader("Content-Disposition", "attachment; filename=report.pptx");
		try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(page.body.toByteArray()))) {
			// The slide size is that of A4 in points, 595 by 842, the same paper the PDF tests
			// check.
			assertEquals(595, show.getPageSize().width);
			assertEquals(842, show.getPageSize().height);
			assertEquals(2, show.getSlides().size());
			// Each report cell is its own table cell, read in order: title, item, amount, date,
			// page number.
			assertEquals(List.of("Monthly sales", "Paper", "1,234.50", "2024/12/05", "Page 1 / 2"), texts(show.getSlides().get(0)));
			assertEquals(List.of("Monthly sales", "Binder", "150.00", "2024/12/12", "Page 2 / 2"), texts(show.getSlides().get(1)));
		}
	}

	@Test
	void pptCellsKeepTheirBordersAndUnderline() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "PPT");
		AIScriptManager m = page.manager();
		m.scriptWrite("AIReport", "title", "Bordered", false);
		m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
		m.scriptWrite("FontFace", "name", "DejaVu Sans", true);
		m.scriptWrite("CharShape", "fontFace|height|fontColor|underline", "0|1000|0|y", true);
		// BorderShape entries are numbered in write order: 0 is this empty border, 1 the solid red
		// one the style points at.
		m.scriptWrite("BorderShape", "type|width|color", "none|0|RGB[0,0,0]", true);
		m.scriptWrite("BorderShape", "type|width|color", "solid|1|RGB[255,0,0]", true);
		// boxed uses CharShape 0 (the underlined one) and BorderShape 1 on all four edges.
		m.scriptWrite("CellObjectStyle", "name|charShape|leftBorder|topBorder|rightBorder|bottomBorder", "boxed|0|1|1|1|1", true);
		m.scriptWrite("Page", "number", "1", true);
		m.scriptWrite(0, 40, 40, 200, 30, "Total", "total", "boxed");
		page.end(m);

		try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(page.body.toByteArray()))) {
			XSLFTableCell cell = cells(show.getSlides().get(0)).get(0);
			assertEquals("Total", cell.getText());
			for (BorderEdge edge : BorderEdge.values()) {
				// The style's width 1 is expected as 2.0 on every edge, and 255 red from
				// RGB[255,0,0].
				assertEquals(2.0, cell.getBorderWidth(edge), edge.toString());
				assertEquals(255, cell.getBorderColor(edge).getRed(), edge.toString());
			}
			assertTrue(cell.getTextParagraphs().get(0).getTextRuns().get(0).isUnderlined());
		}
	}

	@Test
	void pptServerSaveAnswersTheSavedFile() throws Exception {
		// A nanoTime suffix gives a name no earlier run used, so the file is saved under the bare
		// name without a counter.
		String name = "ppt" + System.nanoTime();
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "PPT",
				"reportParams", "pptServerSave:true,pptsavename:" + name);
		File file = savedFile(written(page));

		assertEquals(new File(AIScriptManager.aiURL.getPdfPath(), name + ".pptx"), file);
		try (XMLSlideShow show = new XMLSlideShow(new FileInputStream(file))) {
			assertEquals(2, show.getSlides().size());
		}
	}

	@Test
	void docxHoldsTheReportTextInTablesOnA4() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "MSWORD");
		written(page);

		verify(page.response).setHeader("Content-Disposition", "attachment; filename=report.docx");
		try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(page.body.toByteArray()))) {
			List<String> tables = new ArrayList<String>();
			for (XWPFTable table : doc.getTables())
				tables.add(table.getText().trim());
			// Within a table cells are joined by tabs, so the item, amount and date of one row
			// read as one tab-separated string.
			assertEquals(List.of("Monthly sales", "Paper\t1,234.50\t2024/12/05", "Page 1 / 2",
					"Monthly sales", "Binder\t150.00\t2024/12/12", "Page 2 / 2"), tables);
			// the first paper, A4 in points, in twentieths of a point
			assertEquals(11900, doc.getDocument().getBody().getSectPr().getPgSz().getW().intValue());
			// 595 points times 20 gives the 11900 width, 842 times 20 the 16840 height.
			assertEquals(16840, doc.getDocument().getBody().getSectPr().getPgSz().getH().intValue());
		}
	}

	@Test
	void docxServerSaveKeepsAnEarlierFileOfTheSameName() throws Exception {
		String name = "word" + System.nanoTime();
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "MSWORD",
				"reportParams", "mswordServerSave:true,mswordsavename:" + name);
		// The second write reuses the same save name, so it must be given the (1) suffix before
		// the extension.
		File first = savedFile(written(page));
		File second = savedFile(written(new ReportFixture("reportMode", "AR5", "convertMode", "MSWORD",
				"reportParams", "mswordServerSave:true,mswordsavename:" + name)));

		assertEquals(new File(AIScriptManager.aiURL.getPdfPath(), name + ".docx"), first);
		assertEquals(new File(AIScriptManager.aiURL.getPdfPath(), name + "(1).docx"), second);
		// Reading the first file back shows it is still a complete document after the second save;
		// table 1 is the item row of page 1.
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(first))) {
			assertTrue(doc.getTables().get(1).getText().contains("1,234.50"));
		}
		assertTrue(second.length() > 0);
	}
}
