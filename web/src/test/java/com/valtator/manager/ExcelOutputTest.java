package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ai2.org.apache.poi.ss.usermodel.Cell;
import ai2.org.apache.poi.ss.usermodel.CellType;
import ai2.org.apache.poi.ss.usermodel.Row;
import ai2.org.apache.poi.ss.usermodel.Sheet;
import ai2.org.apache.poi.ss.usermodel.Workbook;
import ai2.org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** reportMode=EXCEL: the example report written through the manager, then the Excel writer it calls. */
class ExcelOutputTest {

	/** The example report up to the end of the document (the licence check refuses it here). */
	private static AIScriptManager write(ReportFixture page, int pages) throws Exception {
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, pages);
		m.scriptWrite("/AIReport", "", "", false);
		return m;
	}

	private static ExcelExporter exporter(AIScriptManager m) {
		return new ExcelExporter(m, m.styleInfo, m.getBandInfo(), m.reqres);
	}

	private static Workbook open(ReportFixture page) throws Exception {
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
		for (Cell cell : cells(sheet))
			if (cell.getCellType() == CellType.STRING && cell.getStringCellValue().equals(text)
					|| cell.getCellType() == CellType.NUMERIC && String.valueOf(cell.getNumericCellValue()).equals(text))
				return cell;
		return fail(text + " not in " + texts(sheet));
	}

	@Test
	void oneSheetHoldsBothPagesWithTextNumbersAndFormats() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "EXCEL");
		AIScriptManager m = write(page, 2);
		exporter(m).exportToResponse(m.reqres.getResponse());

		Workbook book = open(page);
		assertEquals(1, book.getNumberOfSheets());
		Sheet sheet = book.getSheetAt(0);
		assertEquals(List.of("Monthly sales", "Paper", "1234.5", "2024/12/05", "Page 1 / 2",
				"Monthly sales", "Binder", "150.0", "2024/12/12", "Page 2 / 2"), texts(sheet));
		Cell title = cell(sheet, "Monthly sales");
		assertTrue(book.getFontAt(title.getCellStyle().getFontIndexAsInt()).getBold());
		assertTrue(book.getFontAt(title.getCellStyle().getFontIndexAsInt()).getFontHeightInPoints()
				> book.getFontAt(cell(sheet, "Paper").getCellStyle().getFontIndexAsInt()).getFontHeightInPoints());
		Cell amount = cell(sheet, "1234.5");
		assertEquals(CellType.NUMERIC, amount.getCellType());
		assertEquals("#,##0.00", amount.getCellStyle().getDataFormatString());
	}

	@Test
	void sheetPerPage() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "EXCEL");
		AIScriptManager m = write(page, 3);
		exporter(m).exportSheetPerPageToResponse(m.reqres.getResponse());

		Workbook book = open(page);
		assertEquals(3, book.getNumberOfSheets());
		assertEquals("sheet2", book.getSheetName(1));
		assertTrue(texts(book.getSheetAt(1)).contains("Binder"));
		assertFalse(texts(book.getSheetAt(1)).contains("Paper"));
		assertTrue(texts(book.getSheetAt(2)).contains("Page 3 / 3"));
	}

	@Test
	void sheetPerSheetNameGroupsConsecutivePages() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "EXCEL");
		AIScriptManager m = write(page, 3);
		// the sheet name of a page is the name of the sub report its objects belong to
		m.getPage(1).name = "January";
		m.getPage(2).name = "January";
		m.getPage(3).name = "February";
		exporter(m).exportSingleSheetToResponse(m.reqres.getResponse());

		Workbook book = open(page);
		assertEquals(2, book.getNumberOfSheets());
		assertEquals("January", book.getSheetName(0));
		assertTrue(texts(book.getSheetAt(0)).containsAll(List.of("Page 1 / 3", "Page 2 / 3")));
		assertEquals(List.of("Monthly sales", "Paper", "1234.5"), texts(book.getSheetAt(1)).subList(0, 3));
	}

	@Test
	void namedSheetsFollowTheObjectNamePrefixOfAStoredReport() throws Exception {
		// the groups come from the prefix of the first object name (R1_, R2_) of the pages' stored tables
		ReportFixture page = new ReportFixture("reportMode", "EXCEL", "reportParams", "useReportFile:true");
		AIScriptManager m = page.manager();
		m.scriptWrite("AIReport", "title", "Named", false);
		m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
		m.scriptWrite("FontFace", "name", "DejaVu Sans", true);
		m.scriptWrite("CharShape", "fontFace|height", "0|10", true);
		m.scriptWrite("CellObjectStyle", "name|charShape", "text|0", true);
		for (int p = 1; p <= 3; p++) {
			m.scriptWrite("Page", "number", String.valueOf(p), true);
			m.scriptWrite(0, 40, 40, 200, 30, "Page " + p, (p < 3 ? "R1" : "R2") + "_text", "text");
		}
		m.scriptWrite("/AIReport", "", "", false);
		exporter(m).exportNamedSheetsToResponse(m.reqres.getResponse(), new ArrayList<String>(List.of("Sales", "sheet")));

		Workbook book = open(page);
		assertEquals("Sales", book.getSheetName(0));
		assertEquals(List.of("Page 1", "Page 2"), texts(book.getSheetAt(0)));
		assertEquals("Report2", book.getSheetName(1)); // a name holding "sheet" takes the generated one
	}

	@Test
	void serverSaveAnswersTheSavedFile() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "EXCEL", "reportParams", "excelServerSave:true");
		AIScriptManager m = write(page, 2);
		String answer = exporter(m).exportToFile();

		assertTrue(answer.startsWith("[{\"targetURL\": \"") && answer.endsWith("\"}]"), answer);
		File saved = new File(answer.substring(16, answer.length() - 3));
		assertTrue(saved.isFile(), answer);
		try (Workbook book = new XSSFWorkbook(new FileInputStream(saved))) {
			assertTrue(texts(book.getSheetAt(0)).contains("Binder"));
		}
		saved.delete();
	}

	@Test
	void aSecondSaveUnderTheSameNameDoesNotOverwriteTheFirst() throws Exception {
		String name = "excel-output-test";
		List<File> saved = new ArrayList<File>();
		for (int i = 0; i < 2; i++) {
			AIScriptManager m = write(new ReportFixture("reportMode", "EXCEL",
					"reportParams", "excelServerSave:true,savename:" + name), 1);
			String answer = exporter(m).exportToFile();
			saved.add(new File(answer.substring(16, answer.length() - 3)));
		}
		assertNotEquals(saved.get(0), saved.get(1));
		assertTrue(saved.get(0).isFile() && saved.get(1).isFile());
		saved.forEach(File::delete);
	}

	@Test
	void xlsFromThePageList() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "EXCEL");
		AIScriptManager m = write(page, 2);
		new AIExcelExporter(m.getPages(), m.styleInfo, m.getBandInfo(), m.reqres).writeWorkbookToResponse(m.reqres.getResponse());

		ai.org.apache.poi.hssf.usermodel.HSSFWorkbook book = new ai.org.apache.poi.hssf.usermodel.HSSFWorkbook(
				new ByteArrayInputStream(page.body.toByteArray()));
		assertEquals(1, book.getNumberOfSheets());
		String all = "";
		for (ai.org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0))
			for (ai.org.apache.poi.ss.usermodel.Cell cell : row)
				all += cell.toString() + "|";
		assertTrue(all.contains("Paper") && all.contains("Binder") && all.contains("1234.5"), all);
	}
}
