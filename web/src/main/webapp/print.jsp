<%@ page trimDirectiveWhitespaces="true" import="java.io.*, java.net.*, java.util.*, com.valtator.manager.AIScriptManager, com.valtator.manager.AICipherAES128" %><%
// The printCallTag page. The viewer posts key (the encrypted path of the .prop file it wrote in
// pdfPath: the report page's url, its parameters as param_<name>, parameterTranferMethod and
// charSetEncoding) with the reportMode, convertMode, reportFlag ... to run it in. This page calls
// the report page again with the saved parameters and the posted ones, and answers what it answers.
// Without a key, the file named by nameTag (e.g. the PDF of a print) is sent as flash.jsp sends it.
String key = request.getParameter("key");
if (key == null) {
	request.getRequestDispatcher("/flash.jsp").forward(request, response);
	return;
}
File prop = null;
try {
	prop = new File(AICipherAES128.decrypt(key)).getCanonicalFile();
} catch (Exception e) {
}
String pdfPath = AIScriptManager.aiURL.getPdfPath();
if (prop == null || pdfPath.length() == 0 || !prop.isFile()
		|| !prop.getPath().startsWith(new File(pdfPath).getCanonicalPath() + File.separator)) {
	response.sendError(HttpServletResponse.SC_NOT_FOUND);
	return;
}
Properties saved = new Properties();
try (InputStream in = new FileInputStream(prop)) {
	saved.load(in);
}
Map<String, String> params = new LinkedHashMap<String, String>();
for (String name : saved.stringPropertyNames())
	if (name.startsWith("param_"))
		params.put(name.substring(6), saved.getProperty(name));
for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
	String name = names.nextElement();
	if (!name.equals("key"))
		params.put(name, request.getParameter(name));
}
String charset = saved.getProperty("charSetEncoding", "utf-8");
StringBuilder query = new StringBuilder();
for (Map.Entry<String, String> p : params.entrySet())
	query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), charset)).append('=')
			.append(URLEncoder.encode(p.getValue(), charset));
// the report page is called on this server; the domain name is replaced by the ip address as AR5toAI does
String url = saved.getProperty("url");
String domainName = AIScriptManager.aiProps.getProperties("domainName");
String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
if (domainName != null && ipAddress != null)
	url = url.replace(domainName, ipAddress);
boolean post = !"GET".equalsIgnoreCase(saved.getProperty("parameterTranferMethod"));
HttpURLConnection call = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
for (String header : new String[] { "Cookie", "User-Agent", "Accept-Language" })
	if (request.getHeader(header) != null)
		call.setRequestProperty(header, request.getHeader(header));
if (post) {
	call.setDoOutput(true);
	call.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
	try (OutputStream body = call.getOutputStream()) {
		body.write(query.toString().getBytes("US-ASCII"));
	}
}
response.setStatus(call.getResponseCode());
for (Map.Entry<String, List<String>> h : call.getHeaderFields().entrySet()) {
	String name = h.getKey();
	if (name == null || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Connection")
			|| name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Date") || name.equalsIgnoreCase("Server"))
		continue;
	for (String value : h.getValue())
		response.addHeader(name, value);
}
try (InputStream answer = call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()) {
	if (answer != null)
		answer.transferTo(response.getOutputStream());
}
%>
