package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

import com.sun.net.httpserver.HttpServer;

/** A report page request in a test: the manager over a request with the given parameters. */
class ReportFixture {

	/** The web app of the tests on a free port; the settings' URLs name it once it runs. */
	static String webApp;
	/** Report pages on localhost that answer as licensed pages would (see reportPages). */
	static String reportPages;

	final Map<String, String> params = new HashMap<String, String>();
	final StringWriter out = new StringWriter();
	final ByteArrayOutputStream body = new ByteArrayOutputStream();
	final HttpServletRequest request = mock(HttpServletRequest.class);
	final HttpServletResponse response = mock(HttpServletResponse.class);
	final PageContext pageContext = mock(PageContext.class);
	final JspWriter jspWriter = mock(JspWriter.class, a -> {
		if (a.getMethod().getName().startsWith("print") && a.getArguments().length == 1)
			out.write(String.valueOf(a.getArguments()[0]) + (a.getMethod().getName().equals("println") ? "\n" : ""));
		else if (a.getMethod().getName().equals("write") && a.getArguments()[0] instanceof String)
			out.write((String) a.getArguments()[0]);
		return null;
	});

	/** The shipped settings, as the context listener loads them; URLs on this machine name the tests' web app. */
	static void loadSettings() throws IOException {
		Properties props = new Properties();
		try (InputStream in = new java.io.FileInputStream("src/main/webapp/WEB-INF/AIReport.properties")) {
			props.load(in);
		}
		if (webApp != null)
			for (String name : props.stringPropertyNames())
				props.setProperty(name, props.getProperty(name).replace("http://localhost:8080", webApp));
		AIScriptManager.aiProps = new AIProperties(props);
	}

	/** The settings with one changed. */
	static void setting(String name, String value) throws IOException {
		loadSettings();
		Properties props = new Properties();
		for (Object key : Collections.list(AIScriptManager.aiProps.propertyNames()))
			props.setProperty((String) key, AIScriptManager.aiProps.getProperties((String) key));
		if (value == null)
			props.remove(name);
		else
			props.setProperty(name, value);
		AIScriptManager.aiProps = new AIProperties(props);
	}

	ReportFixture(String... nameValues) {
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		when(request.getParameter(anyString())).thenAnswer(a -> params.get(a.getArgument(0)));
		when(request.getParameterNames()).thenAnswer(a -> Collections.enumeration(params.keySet()));
		when(request.getQueryString()).thenAnswer(a -> {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> p : params.entrySet())
				query.append(query.length() == 0 ? "" : "&").append(p.getKey()).append('=')
						.append(java.net.URLEncoder.encode(p.getValue(), "UTF-8"));
			return query.toString();
		});
		when(request.getAttributeNames()).thenAnswer(a -> Collections.emptyEnumeration());
		when(request.getServletPath()).thenReturn("/report.jsp");
		when(request.getRequestURL()).thenAnswer(a -> new StringBuffer((webApp == null ? "http://localhost:8080" : webApp) + "/report.jsp"));
		when(request.getRequestURI()).thenReturn("/report.jsp");
		when(request.getContextPath()).thenReturn("");
		when(request.getScheme()).thenReturn("http");
		when(request.getServerName()).thenReturn("localhost");
		when(request.getServerPort()).thenReturn(8080);
		// header names are case-insensitive in a container; the writers ask for both spellings
		when(request.getHeader("User-Agent")).thenReturn("Mozilla/5.0 Chrome/120");
		when(request.getHeader("user-agent")).thenReturn("Mozilla/5.0 Chrome/120");
		when(request.getMethod()).thenReturn("GET");
		try {
			when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
				public void write(int b) { body.write(b); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener l) { }
			});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		when(pageContext.getServletContext()).thenReturn(mock(ServletContext.class));
	}

	AIScriptManager manager() throws IOException {
		return manager(null);
	}

	/** The manager of the page, or of the saved report file that the part view reopens. */
	AIScriptManager manager(String reportFileName) throws IOException {
		loadSettings();
		return new AIScriptManager(request, response, pageContext, jspWriter, Logger.getLogger("com.valtator"), reportFileName);
	}

	/** The request of the chain page, as chain.jsp makes it. */
	AIreqres chainRequest() throws IOException {
		loadSettings();
		AIreqres reqres = new AIreqres(request, response, pageContext, jspWriter, Logger.getLogger("com.valtator"));
		AIScriptManager.setReportParams(reqres);
		return reqres;
	}

	/**
	 * Ends the document: the licence check refuses it here. Then writes the report in the requested
	 * mode, as the manager does after a passed check, and answers what that wrote to the page.
	 */
	String end(AIScriptManager m) throws Exception {
		m.scriptWrite("/AIReport", "", "", false);
		assertTrue(out.toString().startsWith("#1000 license check failed"), out.toString());
		int refusal = out.getBuffer().length();
		m.writeReport(m.getReportMode());
		return out.toString().substring(refusal);
	}

	/** Writes the report of web/src/main/webapp/report.jsp, up to the end of the document. */
	static void writeExample(AIScriptManager m, int pageCount) {
		m.scriptWrite("AIReport", "title", "Monthly sales", false);
		m.scriptWrite("PaperInfo", "name|size|value|orientation|margin", "A4|2100x2970|9|VERTICAL|10 10 10 10", true);
		m.scriptWrite("FontFace", "name", "DejaVu Sans", true);
		m.scriptWrite("BorderShape", "type", "none", true);
		m.scriptWrite("CharShape", "fontFace|height|fontColor|bold", "0|16|0|y", true);
		m.scriptWrite("CharShape", "fontFace|height|fontColor", "0|10|0", true);
		m.scriptWrite("CellObjectStyle", "name|charShape", "title|0", true);
		m.scriptWrite("CellObjectStyle", "name|charShape", "text|1", true);
		m.scriptWrite("CellObjectStyle", "name|charShape|displayFormat", "amount|1|1/1/2", true);
		m.scriptWrite("CellObjectStyle", "name|charShape|displayFormat", "date|1|3/8", true);
		String[][] rows = { { "Paper", "1234.5", "20241205" }, { "Binder", "150", "20241212" } };
		for (int p = 1; p <= pageCount; p++) {
			m.scriptWrite("Page", "number", String.valueOf(p), true);
			m.scriptWrite(0, 40, 40, 400, 30, "Monthly sales", "title", "title");
			m.scriptWrite(0, 40, 90, 150, 20, rows[(p - 1) % 2][0], "item", "text");
			m.scriptWrite(0, 190, 90, 120, 20, rows[(p - 1) % 2][1], "amount", "amount");
			m.scriptWrite(0, 310, 90, 130, 20, rows[(p - 1) % 2][2], "date", "date");
			m.scriptWrite(0, 40, 780, 400, 20, "Page #PAGE / #TOTALPAGE", "pageNo", "text");
		}
	}

	/** Starts the web app (src/main/webapp with its JSP pages) once, and points the settings' URLs at it. */
	static synchronized String webApp() throws Exception {
		if (webApp == null) {
			Server server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			context.setParentLoaderPriority(true);
			context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
			server.setHandler(context);
			server.start();
			webApp = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		loadSettings();
		return webApp;
	}

	/**
	 * Report pages on localhost, for the chain and merge pages to call: /NAME.jsp?pages=N answers the
	 * example report of N pages with a cell "NAME report" on its last page, written as the manager
	 * writes it for the requested reportMode after a passed licence check. /index.jsp answers a
	 * page listing the chain's reports from the file the chain names in its filename parameter.
	 */
	static synchronized String reportPages() throws Exception {
		if (reportPages == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", exchange -> {
				byte[] answer;
				int status = 200;
				try {
					String path = exchange.getRequestURI().getPath();
					answer = reportPage(path.substring(1, path.indexOf('.')), exchange.getRequestURI().getRawQuery());
				} catch (Exception e) {
					answer = e.toString().getBytes("UTF-8");
					status = 500;
				}
				exchange.sendResponseHeaders(status, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			});
			server.start();
			reportPages = "http://localhost:" + server.getAddress().getPort() + "/";
		}
		return reportPages;
	}

	private static byte[] reportPage(String name, String query) throws Exception {
		List<String> nameValues = new ArrayList<String>();
		for (String pair : query.split("&")) {
			nameValues.add(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"));
			nameValues.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		}
		ReportFixture page = new ReportFixture(nameValues.toArray(new String[0]));
		AIScriptManager m = page.manager();
		if (name.equals("index")) {
			writeExample(m, 0);
			m.scriptWrite("AIReport", "title", "Contents", false);
			m.scriptWrite("Page", "number", "1", true);
			m.scriptWrite(0, 40, 40, 400, 30, new String(Files.readAllBytes(Paths.get(AIScriptManager.aiURL.getPdfPath(),
					page.params.get("filename"))), "UTF-8").trim(), "contents", "text");
		} else {
			writeExample(m, Integer.parseInt(page.params.getOrDefault("pages", "1")));
			m.scriptWrite(0, 40, 120, 300, 20, name + " report", "name", "text");
			m.scriptWrite("AIReport", "title", name, false);
		}
		String answer = page.end(m);
		m.close();
		return page.body.size() > 0 ? page.body.toByteArray() : answer.getBytes("UTF-8");
	}
}
