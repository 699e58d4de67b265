/*
 * Builds report managers that hold an HTML block, writes the block onto pages, and checks the
 * cells named "notes" that come out. The block is parsed once by AIScriptObject. For each page,
 * the page number is set, then the print height is asked for, then the rows are written, and the
 * parsed object carries over what is left to the next page. The helpers cells, text and cell find
 * written objects by that name and by their joined paragraph text, so every test reads results
 * through them.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.valtator.html.AIScriptObject;

/** The HTML block of the example report page, parsed by AIScriptObject and written through the manager. */
class HtmlBlockTest {

	/**
	 * A paragraph with a bold run and a coloured run, a three-row table, a bullet list, a numbered
	 * list and three short paragraphs. At a print height of 150 these do not fit on one page, so
	 * the tests can see a page split.
	 */
	static final String HTML = "<p>Sales notes for <b>December</b> and <span style=\"color:#ff0000\">open items</span>.</p>"
			+ "<table border=\"1\"><tr><td>Item</td><td>Amount</td></tr><tr><td>Paper</td><td>1234.5</td></tr>"
			+ "<tr><td>Binder</td><td>150</td></tr></table>"
			+ "<ul style=\"padding-right:10px\"><li>Check the paper stock</li><li>Order binders</li></ul>"
			+ "<ol style=\"padding-right:10px\"><li>First</li><li>Second</li></ol>"
			+ "<p>Line A</p><p>Line B</p><p>Line C</p>";

	/**
	 * Every page's block starts at y = TOP, and at most PRINT_HEIGHT may be used per page, so
	 * cells must end at or above 120 + 150 = 270.
	 */
	static final int TOP = 120, PRINT_HEIGHT = 150;

	/** As the page does: the example's styles, the block parsed once, then per page its print height and its rows. */
	static AIScriptManager write() throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "AR5").manager();
		ReportFixture.writeExample(m, 0);
		// The block's "html" cell style points at charShape 3 here, while writeOne points it at
		// the example's charShape 1.
		m.scriptWrite("CharShape", "fontFace|height|fontColor", "0|10|0", true);
		m.scriptWrite("CellObjectStyle", "name|charShape", "html|3", true);
		AIScriptObject html = new AIScriptObject(m.styleInfo, m.reqres);
		// The 400 matches the bound checked in tableCellsStayInTheirRowInsideTheBlock: cells
		// written at left 40 must end at or before 40 + 400 = 440.
		html.HtmlDataParsing(400, 100, "html", HTML, "notes");
		for (int p = 1; p <= 2; p++) {
			// The page number must be set before writing, so that the cells land on that page.
			m.scriptWrite("Page", "number", String.valueOf(p), true);
			// The height to write on this page, computed from PRINT_HEIGHT and what is still
			// unwritten in the parsed block.
			int h = html.HtmlDataPrintHeightEx(PRINT_HEIGHT, 0, new String[] { "" }, "notes");
			html.HtmlDataWrite(40, TOP, h, "html", "notes", m);
		}
		return m;
	}

	/** One page of the block for the given HTML, in the example's plain 10pt text shape (charShape 1). */
	static AIScriptManager writeOne(String html) throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "AR5").manager();
		ReportFixture.writeExample(m, 0);
		m.scriptWrite("CellObjectStyle", "name|charShape", "html|1", true);
		AIScriptObject block = new AIScriptObject(m.styleInfo, m.reqres);
		block.HtmlDataParsing(400, 100, "html", html, "notes");
		m.scriptWrite("Page", "number", "1", true);
		// A print height of 600 gives a single page room for the small blocks these tests use.
		int h = block.HtmlDataPrintHeightEx(600, 0, new String[] { "" }, "notes");
		block.HtmlDataWrite(40, TOP, h, "html", "notes", m);
		return m;
	}

	/**
	 * Filters by the object name passed to HtmlDataParsing and HtmlDataWrite, keeping the page's
	 * order, which the split test relies on for first and last cells.
	 */
	static List<InterObject> cells(AIScriptManager m, int pageNum) {
		List<InterObject> cells = new ArrayList<InterObject>();
		for (InterObject o : m.getPage(pageNum).objects)
			if (o.getObjectName().equals("notes"))
				cells.add(o);
		return cells;
	}

	/**
	 * Joins every paragraph's text with no separator; an object without text lines gives "", which
	 * the split test skips.
	 */
	static String text(InterObject o) {
		StringBuilder b = new StringBuilder();
		if (o.listTextLineInfo != null)
			for (TextParagraph p : o.listTextLineInfo)
				b.append(p.getText());
		return b.toString();
	}

	/**
	 * Looks on pages 1 and 2 only and returns the first match, so a text written twice is found
	 * once. A missing text fails the test through the AssertionError.
	 */
	static InterObject cell(AIScriptManager m, String text) {
		for (int p = 1; p <= 2; p++)
			for (InterObject o : cells(m, p))
				if (text(o).equals(text))
					return o;
		throw new AssertionError("no cell " + text);
	}

	@Test
	void paragraphCellCarriesItsRunsWithBoldAndColour() throws Exception {
		AIScriptManager m = write();
		InterObject p = cell(m, "Sales notes for December and open items.");
		List<String> texts = new ArrayList<String>();
		// A new run starts at each change of style, so the bold word and the coloured span each
		// stand alone among five runs.
		for (TextRun r : p.listTextLineInfo.get(0).getRuns())
			texts.add(r.getText());
		assertEquals(Arrays.asList("Sales notes for ", "December", " and ", "open items", "."), texts);
		AICharShape plain = m.styleInfo.getCharShape(p.listTextLineInfo.get(0).getRun(0).getStyle());
		AICharShape bold = m.styleInfo.getCharShape(p.listTextLineInfo.get(0).getRun(1).getStyle());
		AICharShape red = m.styleInfo.getCharShape(p.listTextLineInfo.get(0).getRun(3).getStyle());
		assertFalse(plain.getBold());
		assertTrue(bold.getBold());
		assertEquals(0x0000ff, red.getFontColor()); // colours are kept as 0xBBGGRR
		// The bold run keeps the plain run's colour; only the span changes it.
		assertEquals(plain.getFontColor(), bold.getFontColor());
	}

	@Test
	void tableBecomesCellsInRows() throws Exception {
		AIScriptManager m = write();
		String[][] rows = { { "Item", "Amount" }, { "Paper", "1234.5" }, { "Binder", "150" } };
		// Starts below any real top, so the first row always passes the descending check.
		int lastTop = -1;
		for (String[] row : rows) {
			// Within a row, both cells share a top and the right cell starts exactly where the
			// left one ends; each row must lie lower than the one before.
			InterObject left = cell(m, row[0]), right = cell(m, row[1]);
			assertEquals(left.getTop(), right.getTop());
			assertEquals(left.getLeft() + left.getWidth(), right.getLeft());
			assertTrue(left.getTop() > lastTop);
			lastTop = left.getTop();
		}
	}

	@Test
	void listItemsGetTheirMarkers() throws Exception {
		AIScriptManager m = write();
		// A ul item gets a bullet marker and an ol item gets its number, each as a separate cell.
		for (String[] item : new String[][] { { "● ", "Check the paper stock" }, { "● ", "Order binders" },
				{ "1. ", "First" }, { "2. ", "Second" } }) {
			InterObject text = cell(m, item[1]);
			InterObject marker = null;
			// The marker is the cell on the text's page that shares its top and ends exactly at
			// the text's left edge.
			for (int p = 1; p <= 2; p++)
				for (InterObject o : cells(m, p))
					if (cells(m, p).contains(text) && o.getTop() == text.getTop() && o.getLeft() + o.getWidth() == text.getLeft())
						marker = o;
			assertNotNull(marker, item[1]);
			assertEquals(item[0], text(marker));
		}
	}

	@Test
	void rowsSplitAcrossPagesAtThePrintHeight() throws Exception {
		AIScriptManager m = write();
		List<String> all = new ArrayList<String>();
		for (int p = 1; p <= 2; p++) {
			int bottom = 0;
			// Tracks the lowest bottom edge on the page; for example, a cell at top 250 with
			// height 20 ends at 270, which is still within bounds.
			for (InterObject o : cells(m, p)) {
				assertTrue(o.getTop() >= TOP);
				bottom = Math.max(bottom, o.getTop() + o.getHeight());
				if (!text(o).isEmpty())
					all.add(text(o));
			}
			assertTrue(bottom <= TOP + PRINT_HEIGHT, "page " + p + " ends at " + bottom);
		}
		// Page 1 begins with the opening paragraph and stops after "First", so "Second" and the
		// three lines continue on page 2.
		assertEquals("First", text(cells(m, 1).get(cells(m, 1).size() - 1)));
		assertEquals("Sales notes for December and open items.", text(cells(m, 1).get(0)));
		assertEquals("Line C", text(cells(m, 2).get(cells(m, 2).size() - 1)));
		// every text is written once, on one of the two pages
		assertEquals(Arrays.asList("Sales notes for December and open items.", "Item", "Amount", "Paper", "1234.5",
				"Binder", "150", "● ", "Check the paper stock", "● ", "Order binders", "1. ", "First", "2. ", "Second",
				"Line A", "Line B", "Line C"), all);
	}

	@Test
	void tableCellsStayInTheirRowInsideTheBlock() throws Exception {
		// a cell that begins with a superscript, and a centred table whose cells are narrower than the block
		for (String[] t : new String[][] {
				{ "<table border=\"1\"><tr><td><sup>1</sup>Note</td><td>Water</td></tr></table>", "1Note", "Water" },
				{ "<table align=\"center\" border=\"1\"><tr><td width=\"100\">A</td><td width=\"100\">B</td></tr></table>", "A", "B" } }) {
			// Two cases: a cell whose text begins with a sup element must still join its text as
			// "1Note", and a centred table with 100-wide cells must keep inside 40..440.
			AIScriptManager m = writeOne(t[0]);
			for (InterObject o : cells(m, 1)) {
				assertTrue(o.getWidth() > 0 && o.getHeight() > 0, t[0]);
				assertTrue(o.getLeft() >= 40 && o.getLeft() + o.getWidth() <= 440, t[0] + ": " + o.getLeft() + "+" + o.getWidth());
			}
			InterObject left = cell(m, t[1]), right = cell(m, t[2]);
			assertEquals(left.getTop(), right.getTop(), t[0]);
			assertEquals(left.getLeft() + left.getWidth(), right.getLeft(), t[0]);
		}
	}

	@Test
	void tableBackgroundReachesItsCells() throws Exception {
		// The fill #ffff00 (red ff, green ff, blue 00) is expected back as 0x00ffff, with blue in
		// the top byte.
		AIScriptManager m = writeOne("<table style=\"background-color:#ffff00\" border=\"1\"><tr><td>Y</td><td>Z</td></tr></table>");
		for (String text : new String[] { "Y", "Z" })
			assertEquals(0x00ffff, m.styleInfo.getObjectStyle(cell(m, text).getStyle()).getFillColor(), text); // 0xBBGGRR
	}

	@Test
	void unitlessBorderWidthAndEmptyFontFamilyAreRead() throws Exception {
		// "border:0 solid" gives a width with no unit, and font-family is an empty quoted string;
		// both must still lay out.
		AIScriptManager m = writeOne("<table border=\"1\"><tr><td style=\"border:0 solid\">Zero</td><td>B</td></tr></table>"
				+ "<p style='font-family:\"\"'>Empty face</p>");
		assertEquals(cell(m, "Zero").getTop(), cell(m, "B").getTop());
		assertTrue(cell(m, "Empty face").getTop() > cell(m, "Zero").getTop());
	}

	@Test
	void fontShorthandKeepsAQuotedFamilyOfSeveralWords() throws Exception {
		AIScriptManager m = writeOne("<p style='font: bold 12px \"Times New Roman\", serif'>Roman</p>");
		// The face is reached through the cell's object style, then its char shape, then the font
		// face index.
		AICharShape c = m.styleInfo.getCharShape(m.styleInfo.getObjectStyle(cell(m, "Roman").getStyle()).getCharShape());
		assertEquals("Times New Roman", m.styleInfo.getFontFace(c.getFontFace()));
	}

	@Test
	void rowSpanCellSplitAtAPageGrowsTheRowsOfItsRest() throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "AR5").manager();
		ReportFixture.writeExample(m, 0);
		m.scriptWrite("CellObjectStyle", "name|charShape", "html|1", true);
		AIScriptObject block = new AIScriptObject(m.styleInfo, m.reqres);
		block.HtmlDataParsing(400, 100, "html", "<p>Top</p><table border=\"1\"><tr><td rowspan=\"3\">L1<br>L2<br>L3<br>L4<br>L5<br>L6<br>L7<br>L8</td>"
				+ "<td>a</td></tr><tr><td>b</td></tr><tr><td>c</td></tr></table>", "notes");
		for (int p = 1; p <= 2; p++) {
			m.scriptWrite("Page", "number", String.valueOf(p), true);
			// Page 1 gets only 84, so the eight-line rowspan cell is split, and only L3 to L8 go
			// to page 2 with its 600.
			int h = block.HtmlDataPrintHeightEx(p == 1 ? 84 : 600, 0, new String[] { "" }, "notes");
			block.HtmlDataWrite(40, TOP, h, "html", "notes", m);
		}
		// the rest covers rows b and c on page 2 and needs 4 plus its lines, the last without line spacing
		InterObject rest = cell(m, "L3L4L5L6L7L8");
		int need = 4;
		// getWidth is passed true for every line but the last, so with six lines five calls pass
		// true and one passes false.
		for (int k = 0; k < rest.listTextLineInfo.size(); k++)
			need += (int) rest.listTextLineInfo.get(k).getWidth(k < rest.listTextLineInfo.size() - 1);
		assertTrue(rest.getHeight() >= need, rest.getHeight() + " < " + need);
	}
}
