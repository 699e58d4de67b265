<%@ page trimDirectiveWhitespaces="true" import="java.io.File, java.nio.file.Files, com.valtator.manager.AIScriptManager, com.valtator.manager.AICipherAES128" %><%
// The flashCallTag page: streams the file (chart, barcode or page image, PDF ...) that the
// writers name in nameTag, the file path encrypted with AICipherAES128. Only files in
// imagePath and pdfPath are sent.
File file = null;
try {
	file = new File(AICipherAES128.decrypt(request.getParameter("nameTag"))).getCanonicalFile();
} catch (Exception e) {
}
boolean found = false;
for (String dir : new String[] { AIScriptManager.aiURL.getImagePath(), AIScriptManager.aiURL.getPdfPath() })
	if (file != null && dir.length() > 0 && file.isFile()
			&& file.getPath().startsWith(new File(dir).getCanonicalPath() + File.separator))
		found = true;
if (!found) {
	response.sendError(HttpServletResponse.SC_NOT_FOUND);
	return;
}
String type = application.getMimeType(file.getName());
response.setContentType(type == null ? "application/octet-stream" : type);
response.setContentLengthLong(file.length());
Files.copy(file.toPath(), response.getOutputStream());
%>
