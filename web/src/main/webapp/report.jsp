<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIScriptManager, com.valtator.manager.CrossTable, com.valtator.manager.aiutil.AISUM,
	com.valtator.manager.ReportInitializer, java.sql.*, java.util.HashMap, java.util.Map,
	com.valtator.html.AIScriptObject, java.util.Arrays, org.apache.log4j.Logger" %><%
// The report example: a two-page report written into the engine, answered in the requested
// reportMode (HTML by default; PDF, EXCEL, WINDOWPRINT, IMAGE, HWP, AR5 with convertMode ...).
AIScriptManager m = new AIScriptManager(request, response, pageContext, out, Logger.getLogger("com.valtator"), null);
m.scriptWrite("AIReport", "title", "Monthly sales", false);
m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
m.scriptWrite("FontFace", "name", "DejaVu Sans", true);
// border shape 0, which every style names unless it gives its own: no border
m.scriptWrite("BorderShape", "type", "none", true);
m.scriptWrite("CharShape", "fontFace|height|fontColor|bold", "0|16|0|y", true);
m.scriptWrite("CharShape", "fontFace|height|fontColor", "0|10|0", true);
m.scriptWrite("CellObjectStyle", "name|charShape", "title|0", true);
m.scriptWrite("CellObjectStyle", "name|charShape", "text|1", true);
m.scriptWrite("CellObjectStyle", "name|charShape|displayFormat", "amount|1|1/1/2", true);
m.scriptWrite("CellObjectStyle", "name|charShape|displayFormat", "date|1|3/8", true);
m.scriptWrite("CellObjectStyle", "name|charShape", "html|1", true);
// an HTML block poured into cells that flow over both pages
AIScriptObject html = new AIScriptObject(m.styleInfo, m.reqres);
html.HtmlDataParsing(400, 100, "html",
	"<p>Sales notes for <b>December</b> and <span style=\"color:#ff0000\">open items</span>.</p>"
	+ "<table border=\"1\"><tr><td>Item</td><td>Amount</td></tr><tr><td>Paper</td><td>1234.5</td></tr>"
	+ "<tr><td>Binder</td><td>150</td></tr></table>"
	+ "<ul style=\"padding-right:10px\"><li>Check the paper stock</li><li>Order binders</li></ul>"
	+ "<ol style=\"padding-right:10px\"><li>First</li><li>Second</li></ol>"
	+ "<p>Line A</p><p>Line B</p><p>Line C</p>", "notes");
// the rows, read with a named query from the example database (H2 in memory, WEB-INF/classes/report-data.sql)
String[][] rows = { { "", "", "20241205" }, { "", "", "20241212" } };
Class.forName("org.h2.Driver");
ReportInitializer data = new ReportInitializer(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
data.prepareQuery("sales", "select ITEM, AMOUNT from SALES where REGION = '^region^' and ID in (^ids^) order by ID");
Map<String, String> query = new HashMap<String, String>();
query.put("region", "Seoul");
query.put("ids", "1<>4");
try (Connection con = DriverManager.getConnection("jdbc:h2:mem:report;INIT=RUNSCRIPT FROM 'classpath:report-data.sql'", "sa", "");
		PreparedStatement ps = data.configPreparedStatement("sales", query, con, null);
		ResultSet rs = ps.executeQuery()) {
	for (int r = 0; r < rows.length && rs.next(); r++) {
		rows[r][0] = rs.getString("ITEM");
		rows[r][1] = rs.getString("AMOUNT");
	}
}
for (int p = 1; p <= 2; p++) {
	m.scriptWrite("Page", "number", String.valueOf(p), true);
	m.scriptWrite(0, 40, 40, 400, 30, "Monthly sales", "title", "title");
	m.scriptWrite(0, 40, 90, 150, 20, rows[p - 1][0], "item", "text");
	m.scriptWrite(0, 190, 90, 120, 20, rows[p - 1][1], "amount", "amount");
	m.scriptWrite(0, 310, 90, 130, 20, rows[p - 1][2], "date", "date");
	html.HtmlDataWrite(40, 120, html.HtmlDataPrintHeightEx(150, 0, new String[] { "" }, "notes"), "html", "notes", m);
	m.scriptWrite(0, 40, 780, 400, 20, "Page #PAGE / #TOTALPAGE", "pageNo", "text");
}
// a cross table on the last page: region/city by quarter, SUM with subtotals and totals
Object[][] sales = { { "East", "A", "Q1", 10 }, { "East", "A", "Q2", 20 }, { "East", "B", "Q1", 30 },
		{ "West", "C", "Q1", 40 }, { "West", "C", "Q2", 50 } };
CrossTable ct = new CrossTable(m);
for (Object[] row : sales)
	ct.addRowData(Arrays.asList(row));
ct.crossAnalysis(Arrays.asList(2), Arrays.asList(0, 1), Arrays.asList(3));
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
ct.getScript(40, 300, m.getPage(m.getPageNum()), m.styleInfo);
m.scriptWrite("/AIReport", "", "", false);
m.close();
%>
