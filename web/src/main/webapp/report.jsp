<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIScriptManager, com.valtator.html.AIScriptObject, org.apache.log4j.Logger" %><%
// The report example: a two-page report written into the engine, answered in the requested
// reportMode (HTML by default; PDF, EXCEL, WINDOWPRINT, IMAGE, HWP, AR5 with convertMode ...).
AIScriptManager m = new AIScriptManager(request, response, pageContext, out, Logger.getLogger("com.valtator"), null);
m.scriptWrite("AIReport", "title", "Monthly sales", false);
m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
m.scriptWrite("FontFace", "name", "DejaVu Sans", true);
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
String[][] rows = { { "Paper", "1234.5", "20241205" }, { "Binder", "150", "20241212" } };
for (int p = 1; p <= 2; p++) {
	m.scriptWrite("Page", "number", String.valueOf(p), true);
	m.scriptWrite(0, 40, 40, 400, 30, "Monthly sales", "title", "title");
	m.scriptWrite(0, 40, 90, 150, 20, rows[p - 1][0], "item", "text");
	m.scriptWrite(0, 190, 90, 120, 20, rows[p - 1][1], "amount", "amount");
	m.scriptWrite(0, 310, 90, 130, 20, rows[p - 1][2], "date", "date");
	html.HtmlDataWrite(40, 120, html.HtmlDataPrintHeightEx(150, 0, new String[] { "" }, "notes"), "html", "notes", m);
	m.scriptWrite(0, 40, 780, 400, 20, "Page #PAGE / #TOTALPAGE", "pageNo", "text");
}
m.scriptWrite("/AIReport", "", "", false);
m.close();
%>
