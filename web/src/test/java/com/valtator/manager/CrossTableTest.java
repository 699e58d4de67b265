/*
 * Builds cross tables from a fixed five-row data set with CrossTable and CrossTable2 and checks
 * the texts and positions of the resulting cells. The CrossTable tests write the example report
 * through ReportFixture, feed rows, and call crossAnalysis with column-header, row-header and
 * value indexes. They then add summaries and styles and place the table on the current page with
 * getScript, reading the cells back from the page's objects. The CrossTable2 tests take sizes and
 * styles from an XML template parsed by XmlStructParser and loaded by TemplateLoader. They call
 * addPosition, setUseField, addRowData, initContext, crossAnalysis, then an optional summary and
 * complete.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.valtator.manager.aiutil.AISUM;
import com.valtator.manager.aiutil.CrossTableAVG;
import com.valtator.manager.aiutil.CrossTableMAX;
import com.valtator.manager.aiutil.CrossTableMIN;

class CrossTableTest {

	/** region, city, quarter, amount */
	static final Object[][] DATA = { { "East", "A", "Q1", 10 }, { "East", "A", "Q2", 20 }, { "East", "B", "Q1", 30 },
			{ "West", "C", "Q1", 40 }, { "West", "C", "Q2", 50 } };

	/** The example page's cross table (the report.jsp snippet): region/city by quarter, with SUM subtotals and totals. */
	static AIPage writeCrossTable(AIScriptManager m) {
		ReportFixture.writeExample(m, 1);
		AIPage page = m.getPage(m.getPageNum());
		CrossTable ct = new CrossTable(m);
		for (Object[] row : DATA)
			ct.addRowData(Arrays.asList(row));
		// Column headers from index 2 (quarter), row headers from 0 and 1 (region, city), values
		// from 3 (amount).
		ct.crossAnalysis(Arrays.asList(2), Arrays.asList(0, 1), Arrays.asList(3));
		// A Subtotal row after each group of the city level and a Total row for the region level;
		// summaryCols then adds a Total column.
		ct.summaryRows(1, null, "Subtotal", true, new AISUM(1));
		ct.summaryRows(0, null, "Total", true, new AISUM(1));
		ct.summaryCols(0, null, "Total", true, new AISUM(0));
		ct.setTitleHeader(Arrays.asList("Region", "City"));
		ct.setTitleHeaderStyle("text");
		ct.setColHeaderStyle("text");
		ct.setRowHeaderStyle("text");
		ct.setDataStyle("text");
		ct.setColHeaderWidths(60);
		ct.setColHeaderHeights(20);
		ct.setRowHeaderWidths(60);
		ct.setRowHeaderHeights(20);
		// Places the table at x 40, y 120 on the page; each cell becomes a CrossTCell in
		// page.objects.
		ct.getScript(40, 120, page, m.styleInfo);
		return page;
	}

	@Test
	void crossTableSums() throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "PDF").manager();
		AIPage page = writeCrossTable(m);
		List<String> texts = new ArrayList<String>();
		CrossTCell east = null;
		for (InterObject o : page.objects)
			if (o instanceof CrossTCell) {
				texts.add(o.getObjectText());
				if ("East".equals(o.getObjectText()))
					east = (CrossTCell) o;
			}
		// Worked rows: East A gives 10, 20 and a row total of 30.0, East B has no Q2 amount so
		// that cell is empty, and East's subtotal is 40.0, 20.0, 60.0; computed sums print as
		// doubles while raw amounts keep their integer text.
		assertEquals(Arrays.asList("Region", "City", "East", "West", "Total", "A", "B", "Subtotal", "C", "Subtotal", "",
				"Q1", "Q2", "Total",
				"10", "20", "30.0", "30", "", "30.0", "40.0", "20.0", "60.0",
				"40", "50", "90.0", "40.0", "50.0", "90.0", "80.0", "70.0", "150.0"), texts);
		// East spans its two cities and its subtotal row
		assertEquals(140, east.objTop);
		// The table starts at y 120 with a 20-high header row, so East starts at 140, and its
		// three 20-high rows end at 200.
		assertEquals(200, east.objBottom);
	}

	/** A row header value may be empty: its rows stay a group of their own, with their own subtotal. */
	@Test
	void emptyRowHeaderValueIsAGroupOfItsOwn() throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "PDF").manager();
		ReportFixture.writeExample(m, 1);
		AIPage page = m.getPage(m.getPageNum());
		CrossTable ct = new CrossTable(m);
		// The empty region holds city A and region A holds city B; the expected texts keep "" and
		// "A" as separate groups.
		Object[][] data = { { "", "A", "Q1", 5 }, { "A", "B", "Q1", 7 }, { "", "A", "Q2", 9 }, { "A", "B", "Q2", 1 } };
		for (Object[] row : data)
			ct.addRowData(Arrays.asList(row));
		ct.crossAnalysis(Arrays.asList(2), Arrays.asList(0, 1), Arrays.asList(3));
		ct.summaryRows(1, null, "Subtotal", true, new AISUM(1));
		ct.setRowHeaderStyle("text");
		ct.setColHeaderStyle("text");
		ct.setDataStyle("text");
		ct.setColHeaderWidths(60);
		ct.setColHeaderHeights(20);
		ct.setRowHeaderWidths(60);
		ct.setRowHeaderHeights(20);
		ct.getScript(40, 120, page, m.styleInfo);
		List<String> texts = new ArrayList<String>();
		for (InterObject o : page.objects)
			if (o instanceof CrossTCell)
				texts.add(o.getObjectText());
		// Only the city-level subtotal is asked for, so each group ends in one Subtotal row: 5.0
		// and 9.0 for the empty region, 7.0 and 1.0 for A.
		assertEquals(Arrays.asList("", "A", "A", "Subtotal", "B", "Subtotal", "Q1", "Q2",
				"5", "9", "5.0", "9.0", "7", "1", "7.0", "1.0"), texts);
	}

	/** crossAnalysisEx skips a null index list: with neither column headers nor data it builds the row headers. */
	@Test
	void crossAnalysisExWithRowHeadersAloneBuildsThem() throws Exception {
		CrossTable ct = new CrossTable(new ReportFixture("reportMode", "PDF").manager());
		for (Object[] row : DATA)
			ct.addRowData(Arrays.asList(row));
		// Null column-header and value lists, row headers from 0 and 1, and -1 as the last
		// argument; the call is expected to return true.
		assertTrue(ct.crossAnalysisEx(null, Arrays.asList(0, 1), null, null, -1));
		// The outer row-header level holds one cell per region-city pair, so East appears twice,
		// for A and for B.
		assertEquals("[East, East, West]", String.valueOf(ct.getRowHeaderContainer().get(0).stream().map(CrossTCell::getObjectText).toList()));
	}

	/**
	 * One template, sales, with RowHeader, ColHeader and ValueField regions, each a grid of
	 * TemplateObjects addressed by row and column and styled with class text; widths and heights
	 * are lists split by |.
	 */
	static final String TEMPLATE = "<Templates><Template name='sales' visibleValueHeader='n'>"
			+ "<Region name='RowHeader' widths='70|50' heights='22'>"
			+ "<TemplateObject rowAddr='0' colAddr='0' class='text'/><TemplateObject rowAddr='0' colAddr='1' class='text'/></Region>"
			+ "<Region name='ColHeader' widths='60' heights='24'><TemplateObject rowAddr='0' colAddr='0' class='text'/></Region>"
			+ "<Region name='ValueField' widths='55' heights='18'><TemplateObject rowAddr='0' colAddr='0' class='text'/></Region>"
			+ "</Template></Templates>";

	/** The same data through CrossTable2 with a template loaded by TemplateLoader. */
	static CrossTable2 crossTable2(AIScriptManager m, CrossTableFunctor functor) {
		AIXmlStruct root = new XmlStructParser(new ByteArrayInputStream(TEMPLATE.getBytes(StandardCharsets.UTF_8)), m.reqres)
				.parse(new AIXmlStruct());
		TemplateLoader loader = new TemplateLoader();
		loader.loadTemplates(root);
		CrossTable2 ct = new CrossTable2(m);
		// Anchors the table at x 40, y 300, taking region sizes from the template.
		ct.addPosition(40, 300, loader.getTemplate("sales"));
		// Row headers from fields 0 and 1, column headers from field 2, values from field 3; the
		// argument order differs from CrossTable.crossAnalysis.
		ct.setUseField(Arrays.asList(0, 1), Arrays.asList(2), Arrays.asList(3));
		for (Object[] row : DATA)
			ct.addRowData(Arrays.asList(row));
		ct.initContext();
		ct.crossAnalysis();
		if (functor != null) {
			// A Sub row after each region and a closing one for all rows, each computed by the
			// functor, as aggregators shows.
			ct.summary(0, "Sub", true, true, functor);
		}
		return ct;
	}

	static String texts(CrossTable2 ct) {
		StringBuilder sb = new StringBuilder();
		// Each row becomes space-separated values ending in |; an absent cell prints -, while a
		// cell holding null prints null.
		for (List<AICellObj> row : ct.cells) {
			for (AICellObj c : row)
				sb.append(c == null ? "-" : String.valueOf(c.getValue())).append(' ');
			sb.append('|');
		}
		return sb.toString();
	}

	@Test
	void aggregators() throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "PDF").manager();
		ReportFixture.writeExample(m, 1);
		// The first row is the corner (null), a gap and the quarters; East B has no Q2 amount, so
		// its value prints null.
		String head = "null - Q1 Q2 |East A 10 20 |- B 30 null |";
		// AVG works from the raw amounts: East Q1 is (10 + 30) / 2 = 20.0, and the closing Sub
		// row's Q1 is (10 + 30 + 40) / 3 = 26.666666666666668, not the mean of the subtotals.
		assertEquals(head + "- Sub 20.0 20.0 |West C 40 50 |- Sub 40.0 50.0 |Sub - 26.666666666666668 35.0 |",
				texts(completed(m, new CrossTableAVG(0))));
		// MAX and MIN keep the original Integer values, so their results print without .0; East's
		// MAX for Q1 is 30, from 10 and 30.
		assertEquals(head + "- Sub 30 20 |West C 40 50 |- Sub 40 50 |Sub - 40 50 |", texts(completed(m, new CrossTableMAX(0))));
		assertEquals(head + "- Sub 10 20 |West C 40 50 |- Sub 40 50 |Sub - 10 20 |", texts(completed(m, new CrossTableMIN(0))));
	}

	@Test
	void templateSizes() throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "PDF").manager();
		ReportFixture.writeExample(m, 1);
		CrossTable2 ct = completed(m, null);
		// row header widths 70|50 and value width 55; column header height 24 and value height 18
		assertEquals(Arrays.asList(40, 110, 160, 215, 270), ct.xBounds);
		// From 300, the header row adds 24 and the three data rows East A, East B and West C add
		// 18 each, giving 324, 342, 360 and 378; across, 40 + 70 + 50 is 160, then two quarter
		// columns of 55 each.
		assertEquals(Arrays.asList(300, 324, 342, 360, 378), ct.yBounds);
	}

	/** A custom order alone (no sort flag) orders the rows. */
	@Test
	void customSortOrderAloneOrdersTheRows() throws Exception {
		AIScriptManager m = new ReportFixture("reportMode", "PDF").manager();
		ReportFixture.writeExample(m, 1);
		AIXmlStruct root = new XmlStructParser(new ByteArrayInputStream(TEMPLATE.getBytes(StandardCharsets.UTF_8)), m.reqres)
				.parse(new AIXmlStruct());
		TemplateLoader loader = new TemplateLoader();
		loader.loadTemplates(root);
		CrossTable2 ct = new CrossTable2(m);
		ct.addPosition(40, 300, loader.getTemplate("sales"));
		ct.setUseField(Arrays.asList(0, 1), Arrays.asList(2), Arrays.asList(3));
		for (Object[] row : DATA)
			ct.addRowData(Arrays.asList(row));
		// West<East gives the order of the first row-header field's values; sortField runs before
		// initContext here.
		ct.setCustomSortHeader(0, "West<East");
		ct.sortField();
		ct.initContext();
		ct.crossAnalysis();
		ct.complete(m.styleInfo);

		// West's row moves ahead of both East rows, while East's cities keep their order.
		assertEquals("null - Q1 Q2 |West C 40 50 |East A 10 20 |- B 30 null |", texts(ct));
	}

	static CrossTable2 completed(AIScriptManager m, CrossTableFunctor functor) {
		CrossTable2 ct = crossTable2(m, functor);
		ct.complete(m.styleInfo);
		return ct;
	}
}
