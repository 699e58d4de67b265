<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIreqres, com.valtator.manager.AIScriptManager, com.valtator.manager.AIExcelMerge, org.apache.log4j.Logger" %><%
// The Excel merge: the sheets of the .xls files saved by the report pages of jspURL ('|'-separated,
// "!@" for '&'; or the encrypted key) in one workbook, sent as application/vnd.ms-excel.
Logger logger = Logger.getLogger("com.valtator");
AIreqres reqres = new AIreqres(request, response, pageContext, out, logger);
AIScriptManager.setReportParams(reqres); // the settings and reportParams, as a report page has them
try {
	new AIExcelMerge(pageContext, request, response, logger, reqres).runMerge();
} catch (Exception e) {
	out.print(e.getMessage());
}
%>