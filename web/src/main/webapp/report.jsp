<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIScriptManager, org.apache.log4j.Logger" %><%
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
String[][] rows = { { "Paper", "1234.5", "20241205" }, { "Binder", "150", "20241212" } };
for (int p = 1; p <= 2; p++) {
	m.scriptWrite("Page", "number", String.valueOf(p), true);
	m.scriptWrite(0, 40, 40, 400, 30, "Monthly sales", "title", "title");
	m.scriptWrite(0, 40, 90, 150, 20, rows[p - 1][0], "item", "text");
	m.scriptWrite(0, 190, 90, 120, 20, rows[p - 1][1], "amount", "amount");
	m.scriptWrite(0, 310, 90, 130, 20, rows[p - 1][2], "date", "date");
	m.scriptWrite(0, 40, 780, 400, 20, "Page #PAGE / #TOTALPAGE", "pageNo", "text");
}
m.scriptWrite("/AIReport", "", "", false);
m.close();
%>
