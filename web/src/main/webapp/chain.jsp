<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIreqres, com.valtator.manager.AIScriptManager, com.valtator.manager.AR5toAI, org.apache.log4j.Logger" %><%
// The chain page: joins the report pages named by jspURL ('|'-separated, "!@" for '&') or the
// encrypted key into one report, answered in the requested reportMode. Without either, the file
// named by nameTag (the saved PDF of the merged viewer's print) is sent as flash.jsp sends it.
if (request.getParameter("key") == null && request.getParameter("jspURL") == null && request.getParameter("nameTag") != null) {
	request.getRequestDispatcher("/flash.jsp").forward(request, response);
	return;
}
Logger logger = Logger.getLogger("com.valtator");
AIreqres reqres = new AIreqres(request, response, pageContext, out, logger);
AIScriptManager.setReportParams(reqres); // the settings and reportParams, as a report page has them
try {
	new AR5toAI(pageContext, request, response, out, logger, reqres).convert();
} catch (Exception e) {
	out.print(e.getMessage());
}
%>
