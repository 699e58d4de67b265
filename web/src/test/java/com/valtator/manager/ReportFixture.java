package com.valtator.manager;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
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

/** A report page request in a test: the manager over a request with the given parameters. */
class ReportFixture {

	final Map<String, String> params = new HashMap<String, String>();
	final StringWriter out = new StringWriter();
	final ByteArrayOutputStream body = new ByteArrayOutputStream();
	final HttpServletRequest request = mock(HttpServletRequest.class);
	final HttpServletResponse response = mock(HttpServletResponse.class);

	/** The shipped settings, as the context listener loads them. */
	static void loadSettings() throws IOException {
		Properties props = new Properties();
		try (InputStream in = new java.io.FileInputStream("src/main/webapp/WEB-INF/AIReport.properties")) {
			props.load(in);
		}
		AIScriptManager.aiProps = new AIProperties(props);
	}

	ReportFixture(String... nameValues) {
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
	}

	AIScriptManager manager() throws IOException {
		loadSettings();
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
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/report.jsp"));
		when(request.getRequestURI()).thenReturn("/report.jsp");
		when(request.getContextPath()).thenReturn("");
		when(request.getScheme()).thenReturn("http");
		when(request.getServerName()).thenReturn("localhost");
		when(request.getServerPort()).thenReturn(8080);
		when(request.getHeader("User-Agent")).thenReturn("Mozilla/5.0 Chrome/120");
		when(request.getMethod()).thenReturn("GET");
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) { body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		});
		PageContext pageContext = mock(PageContext.class);
		ServletContext context = mock(ServletContext.class);
		when(pageContext.getServletContext()).thenReturn(context);
		JspWriter jspWriter = mock(JspWriter.class, a -> {
			if (a.getMethod().getName().startsWith("print") && a.getArguments().length == 1)
				out.write(String.valueOf(a.getArguments()[0]) + (a.getMethod().getName().equals("println") ? "\n" : ""));
			else if (a.getMethod().getName().equals("write") && a.getArguments()[0] instanceof String)
				out.write((String) a.getArguments()[0]);
			return null;
		});
		return new AIScriptManager(request, response, pageContext, jspWriter, Logger.getLogger("com.valtator"), null);
	}

	/** Writes the report of web/src/main/webapp/report.jsp, up to the end of the document. */
	static void writeExample(AIScriptManager m, int pageCount) {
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
		for (int p = 1; p <= pageCount; p++) {
			m.scriptWrite("Page", "number", String.valueOf(p), true);
			m.scriptWrite(0, 40, 40, 400, 30, "Monthly sales", "title", "title");
			m.scriptWrite(0, 40, 90, 150, 20, rows[(p - 1) % 2][0], "item", "text");
			m.scriptWrite(0, 190, 90, 120, 20, rows[(p - 1) % 2][1], "amount", "amount");
			m.scriptWrite(0, 310, 90, 130, 20, rows[(p - 1) % 2][2], "date", "date");
			m.scriptWrite(0, 40, 780, 400, 20, "Page #PAGE / #TOTALPAGE", "pageNo", "text");
		}
	}
}
