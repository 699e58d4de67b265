<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIreqres, com.valtator.manager.AIScriptManager, com.valtator.manager.AIHtmlMerge, org.apache.log4j.Logger" %><%
// The HTML merge: one viewer over the report pages named by jspURL ('|'-separated, "!@" for '&'),
// each called with reportMode=HTML (GET, or POST by the parameterTranferMethod setting).
AIreqres reqres = new AIreqres(request, response, pageContext, out, Logger.getLogger("com.valtator"));
AIScriptManager.setReportParams(reqres); // the settings and reportParams, as a report page has them
try {
	new AIHtmlMerge(reqres).runMerge(out);
} catch (Exception e) {
	out.print(e.getMessage());
}
%>