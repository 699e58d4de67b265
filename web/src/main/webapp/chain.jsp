<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIreqres, com.valtator.manager.AR5toAI, org.apache.log4j.Logger" %><%
// The chain page: joins the report pages named by jspURL ('|'-separated, "!@" for '&') or the
// encrypted key into one report, answered in the requested reportMode.
Logger logger = Logger.getLogger("com.valtator");
AIreqres reqres = new AIreqres(request, response, pageContext, out, logger);
try {
	new AR5toAI(pageContext, request, response, out, logger, reqres).convert();
} catch (Exception e) {
	out.print(e.getMessage());
}
%>
