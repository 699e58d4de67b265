<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIScriptManager, com.valtator.manager.HttpParameterDecoder, org.apache.log4j.Logger" %><%
// The part view (the partViewTag setting): a page of a saved report file named by fname, which the
// viewer posts inside the encrypted AICipher parameter with the page number.
String fname = HttpParameterDecoder.newInstance(request, application).getParameter("fname");
new AIScriptManager(request, response, pageContext, out, Logger.getLogger("com.valtator"), fname).close();
%>
