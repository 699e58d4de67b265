/*
 * Writes the example report in EXCEL mode through ReportFixture and reads the result back with
 * Apache POI. Most tests take the workbook from the fixture's response body as XLSX. The
 * server-save tests instead parse the answer for a file path and open that file, one of them as an
 * XLS workbook. Helpers flatten a sheet to its non-blank cells, with numbers as Java double text,
 * and find one cell by that text so its style can be checked. The tests cover one sheet for all
 * pages, a sheet per page, sheets named after sub reports or object-name prefixes, cell fonts,
 * formats and wrapping, and repeated save names.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ai.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import ai2.org.apache.poi.ss.usermodel.Cell;
import ai2.org.apache.poi.ss.usermodel.CellType;
import ai2.org.apache.poi.ss.usermodel.Row;
import ai2.org.apache.poi.ss.usermodel.Sheet;
import ai2.org.apache.poi.ss.usermodel.Workbook;
import ai2.org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** reportMode=EXCEL: the example report written through the manager, then the Excel writer it calls. */
class ExcelOutputTest {

	/** The example report, ended (the licence check refuses it here) and written in its mode: the page's answer. */
	private static String write(ReportFixture page, int pages) throws Exception {
		// The fixture supplies a manager set up with the constructor's parameter pairs.
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, pages);
		// end returns the answer the page would send, which saved parses for a file path in the
		// save tests.
		return page.end(m);
	}

	/** Three pages whose cells are named R1_text (pages 1, 2) and R2_text (page 3). */
	private static void writeNamedCells(AIScriptManager m) {
		m.scriptWrite("AIReport", "title", "Named", false);
		// Each scriptWrite pairs a tag with |-separated field names and a matching |-separated
		// value string.
		m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
		m.scriptWrite("FontFace", "name", "DejaVu Sans", true);
		m.scriptWrite("CharShape", "fontFace|height", "0|10", true);
		m.scriptWrite("CellObjectStyle", "name|charShape", "text|0", true);
		for (int p = 1; p <= 3; p++) {
			m.scriptWrite("Page", "number", String.valueOf(p), true);
			// Pages 1 and 2 get the same object name so the grouping tests can put them on one
			// sheet.
			m.scriptWrite(0, 40, 40, 200, 30, "Page " + p, (p < 3 ? "R1" : "R2") + "_text", "text");
		}
	}

	/** The answer of a save: [{"targetURL": "file"}]. */
	private static File saved(String answer) {
		assertTrue(answer.startsWith("[{\"targetURL\": \"") && answer.endsWith("\"}]"), answer);
		// 16 is the length of the opening up to the quote before the path and 3 that of the
		// closing quote, brace and bracket, so the substring is the path alone.
		return new File(answer.substring(16, answer.length() - 3));
	}

	private static Workbook open(ReportFixture page) throws Exception {
		// Without a server save, the workbook arrives as the response bytes, read as XLSX.
		return new XSSFWorkbook(new ByteArrayInputStream(page.body.toByteArray()));
	}

	private static List<Cell> cells(Sheet sheet) {
		List<Cell> cells = new ArrayList<Cell>();
		for (Row row : sheet)
			for (Cell cell : row)
				if (cell.getCellType() != CellType.BLANK)
					cells.add(cell);
		return cells;
	}

	private static List<String> texts(Sheet sheet) {
		List<String> texts = new ArrayList<String>();
		for (Cell cell : cells(sheet))
			texts.add(cell.getCellType() == CellType.NUMERIC ? String.valueOf(cell.getNumericCellValue()) : cell.getStringCellValue());
		return texts;
	}

	private static Cell cell(Sheet sheet, String text) {
		// Matches a string cell by its text or a numeric cell by the same double text that texts
		// uses.
		for (Cell cell : cells(sheet))
			if (cell.getCellType() == CellType.STRING && cell.getStringCellValue().equals(text)
					|| cell.getCellType() == CellType.NUMERIC && String.valueOf(cell.getNumericCellValue()).equals(text))
				return cell;
		// fail throws, so nothing is returned; its generic return type lets the call stand as a
		// Cell.
		return fail(text + " not in " + texts(sheet));
	}

	@Test
	void oneSheetHoldsBothPagesWithTextNumbersAndFormats() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "EXCEL");
		write(page, 2);

		Workbook book = open(page);
		assertEquals(1, book.getNumberOfSheets());
		Sheet sheet = book.getSheetAt(0);
		// Both pages' cells follow one another on the single sheet, in page order.
		assertEquals(List.of("Monthly sales", "Paper", "1234.5", "2024/12/05", "Page 1 / 2",
				"Monthly sales", "Binder", "150.0", "2024/12/12", "Page 2 / 2"), texts(sheet));
		Cell title = cell(sheet, "Monthly sales");
		// The title is expected bold and in a larger font than a body cell.
		assertTrue(book.getFontAt(title.getCellStyle().getFontIndexAsInt()).getBold());
		assertTrue(book.getFontAt(title.getCellStyle().getFontIndexAsInt()).getFontHeightInPoints()
				> book.getFontAt(cell(sheet, "Paper").getCellStyle().getFontIndexAsInt()).getFontHeightInPoints());
		Cell amount = cell(sheet, "1234.5");
		assertEquals(CellType.NUMERIC, amount.getCellType());
		// The amount is stored as a number with a two-decimal, thousands-separated format, not as
		// text.
		assertEquals("#,##0.00", amount.getCellStyle().getDataFormatString());
	}

	@Test
	void sheetPerPage() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "EXCEL", "reportParams", "excelMode:page");
		write(page, 3);

		Workbook book = open(page);
		assertEquals(3, book.getNumberOfSheets());
		// One sheet per page, named sheet2 for the second, each holding only its own page's cells.
		assertEquals("sheet2", book.getSheetName(1));
		assertTrue(texts(book.getSheetAt(1)).contains("Binder"));
		assertFalse(texts(book.getSheetAt(1)).contains("Paper"));
		assertTrue(texts(book.getSheetAt(2)).contains("Page 3 / 3"));
	}

	@Test
	void sheetPerSubReportOfTheBandList() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "EXCEL", "reportParams", "excelMode:sheet");
		AIScriptManager m = page.manager();
		writeNamedCells(m);
		// the sheet name of a page is the name of the sub report whose band holds its objects
		m.scriptWrite("BandList", "", "", false);
		m.scriptWrite("AIReport", "", "", false);
		for (String[] sub : new String[][] { { "January", "R1" }, { "February", "R2" } }) {
			m.scriptWrite("AISubReport", "name|form", sub[0] + "|" + sub[1], false);
			m.scriptWrite("AIFrame", "name", "body", false);
			// Each band lists the object name of its sub report's cells, tying R1_text to January
			// and R2_text to February.
			m.scriptWrite("AIBand", "name|type|object", "rows|data|" + sub[1] + "_text", true);
			m.scriptWrite("/AIFrame", "", "", false);
			m.scriptWrite("/AISubReport", "", "", false);
		}
		m.scriptWrite("/AIReport", "", "", false);
		m.scriptWrite("/BandList", "", "", false);
		page.end(m);

		Workbook book = open(page);
		assertEquals(2, book.getNumberOfSheets());
		assertEquals("January", book.getSheetName(0));
		assertEquals(List.of("Page 1", "Page 2"), texts(book.getSheetAt(0)));
		assertEquals("February", book.getSheetName(1));
		assertEquals(List.of("Page 3"), texts(book.getSheetAt(1)));
	}

	@Test
	void namedSheetsFollowTheObjectNamePrefixOfAStoredReport() throws Exception {
		// the groups come from the prefix of the first object name (R1_, R2_) of the pages' stored tables
		ReportFixture page = new ReportFixture("reportMode", "EXCEL", "reportParams", "useReportFile:true", "excelSheetName", "Sales,sheet");
		AIScriptManager m = page.manager();
		writeNamedCells(m);
		page.end(m);
		m.close();

		Workbook book = open(page);
		assertEquals("Sales", book.getSheetName(0));
		assertEquals(List.of("Page 1", "Page 2"), texts(book.getSheetAt(0)));
		assertEquals("Report2", book.getSheetName(1)); // a name holding "sheet" takes the generated one
	}

	@Test
	void serverSaveOfAReportFileIsAnXlsWorkbook() throws Exception {
		// one sheet saved as .xls, the workbook the Excel merge reads; the pages read from the report file
		ReportFixture page = new ReportFixture("reportMode", "EXCEL", "reportParams", "excelServerSave:true,useReportFile:true");
		// Two pages, with the answer parsed as the saved file's path.
		File file = saved(write(page, 2));

		HSSFWorkbook book;
		try (FileInputStream in = new FileInputStream(file)) {
			book = new HSSFWorkbook(in);
		}
		// Deleted once read, so the save directory keeps nothing from the test.
		file.delete();
		assertEquals(1, book.getNumberOfSheets());
		String all = "";
		// The XLS workbook is read through the ai.org POI classes, unlike the ai2.org ones used
		// for XLSX above.
		for (ai.org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0))
			for (ai.org.apache.poi.ss.usermodel.Cell cell : row)
				all += cell.toString() + "|";
		assertTrue(all.contains("Paper") && all.contains("Binder") && all.contains("1234.5"), all);
	}

	@Test
	void aSecondSaveUnderTheSameNameDoesNotOverwriteTheFirst() throws Exception {
		// A unique name per run keeps files from earlier runs out of the numbering.
		String name = "excel-output-test" + System.nanoTime();
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < 2; i++)
			files.add(saved(write(new ReportFixture("reportMode", "EXCEL", "reportParams", "excelServerSave:true,excelsavename:" + name), 1)));
		// Two saves under one name must give two different files that both exist.
		assertNotEquals(files.get(0), files.get(1));
		assertTrue(files.get(0).isFile() && files.get(1).isFile());
		files.forEach(File::delete);
	}

	@Test
	void cellsWrapTheirText() throws Exception {
		// without excelWordWrapTr every cell wraps its text as the report laid it out
		ReportFixture page = new ReportFixture("reportMode", "EXCEL");
		write(page, 1);

		Sheet sheet = open(page).getSheetAt(0);
		assertTrue(cell(sheet, "Paper").getCellStyle().getWrapText());
		assertTrue(cell(sheet, "Monthly sales").getCellStyle().getWrapText());
	}

	@Test
	void aSecondSheetPerPageSaveUnderTheSameNameIsNumbered() throws Exception {
		// the save name ends in .xls, not .xlsx: the second file is numbered all the same
		String name = "excel-output-test" + System.nanoTime();
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < 2; i++)
			files.add(saved(write(new ReportFixture("reportMode", "EXCEL", "reportParams",
					"excelServerSave:true,excelMode:page,excelsavename:" + name), 1)));
		// The first save takes name.xls in the pdf path, and the second name.xls(1), with the
		// number after the extension.
		assertEquals(new File(AIScriptManager.aiURL.getPdfPath(), name + ".xls"), files.get(0));
		assertEquals(new File(AIScriptManager.aiURL.getPdfPath(), name + ".xls(1)"), files.get(1));
		assertTrue(files.get(1).isFile());
		files.forEach(File::delete);
	}
}
