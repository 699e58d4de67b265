<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.valtator.manager.AIreqres, com.valtator.manager.AIScriptManager, com.valtator.manager.AINewPdfMerge, org.apache.log4j.Logger" %><%
// The PDF merge: the PDFs saved by the report pages of jspURL ('|'-separated, "!@" for '&'; *.pdf
// entries are attachments under attachFilePath) joined into one, sent as application/pdf, or saved
// and answered as [{"targetURL": ...}] with chainReportParams=pdfServerSave:true.
Logger logger = Logger.getLogger("com.valtator");
AIreqres reqres = new AIreqres(request, response, pageContext, out, logger);
AIScriptManager.setReportParams(reqres); // the settings and reportParams, as a report page has them
try {
	new AINewPdfMerge(pageContext, request, response, logger, reqres).runMerge(out);
} catch (Exception e) {
	out.print(e.getMessage());
}
%>