package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pages the viewer calls back: the part view of a saved report file, flash.jsp and print.jsp. */
class HtmlPagesTest {

	static Server server;
	static String base;
	static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		webapp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		// stands for a report page: answers the parameters it was called with
		webapp.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				resp.setContentType("text/plain");
				resp.getWriter().print(req.getMethod() + " a=" + req.getParameter("a") + " reportMode=" + req.getParameter("reportMode")
						+ " key=" + req.getParameter("key"));
			}
		}), "/echo");
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static HttpResponse<byte[]> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void partViewAnswersTheRequestedPageOfASavedReportFile() throws Exception {
		ReportFixture first = new ReportFixture("reportParams", "useReportFile:true,reportFileSave:true");
		AIScriptManager m = first.manager();
		ReportFixture.writeExample(m, 2);
		m.scriptWrite("/AIReport", "", "", false);
		m.close();
		File saved = new File(AIScriptManager.aiURL.getPdfPath(), m.reportFilename);
		assertTrue(saved.isFile(), saved.toString());

		ReportFixture next = new ReportFixture("page", "2");
		AIScriptManager asked = next.manager();
		// header names are case-insensitive in a container
		org.mockito.Mockito.when(next.request.getHeader("user-agent")).thenReturn("Mozilla/5.0 Chrome/120");
		AIScriptManager reopened = new AIScriptManager(next.request, next.response, asked.reqres.getPageContext(),
				asked.reqres.getOut(), Logger.getLogger("com.valtator"), m.reportFilename);
		try {
			assertEquals(2, reopened.getPageSize());
			new HtmlReportWriter(reopened, reopened.styleInfo, reopened.getBandInfo(), reopened.reqres, new ArrayList<String>(),
					new ArrayList<String>()).writeReport(reopened.reqres.getOut());
		} finally {
			saved.delete();
		}
		String html = next.out.toString();
		assertTrue(html.contains("id=\"p2\""), html);
		assertTrue(html.contains("Binder"), html);
		assertFalse(html.contains("Paper"), html);
		assertFalse(html.contains("<html"), html);
	}

	@Test
	void flashPageStreamsTheFileNamedByTheEncryptedNameTag() throws Exception {
		File image = File.createTempFile("chart", ".png", new File("/tmp/aireport/image"));
		try {
			Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			HttpResponse<byte[]> r = get("/flash.jsp?nameTag=" + AICipherAES128.encrypt(image.getPath()));
			assertEquals(200, r.statusCode());
			assertEquals("image/png", r.headers().firstValue("Content-Type").get());
			assertArrayEquals(Files.readAllBytes(image.toPath()), r.body());
		} finally {
			image.delete();
		}
	}

	@Test
	void flashPageRefusesFilesOutsideImageAndPdfPath() throws Exception {
		assertEquals(404, get("/flash.jsp?nameTag=" + AICipherAES128.encrypt("/etc/passwd")).statusCode());
		assertEquals(404, get("/flash.jsp?nameTag=" + AICipherAES128.encrypt("/tmp/aireport/image/../../../etc/passwd")).statusCode());
		assertEquals(404, get("/flash.jsp?nameTag=zz").statusCode());
	}

	@Test
	void printPageRunsTheSavedReportCallAgainInTheRequestedMode() throws Exception {
		File prop = File.createTempFile("prop", ".prop", new File("/tmp/aireport/pdf"));
		try {
			Files.write(prop.toPath(), ("url=" + base + "/echo\nparam_a=1\nparam_reportMode=HTML\nparameterTranferMethod=POST\ncharSetEncoding=utf-8\n").getBytes());
			HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + "/print.jsp"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("reportMode=PDF&key=" + AICipherAES128.encrypt(prop.getPath()))).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, r.statusCode());
			assertEquals("POST a=1 reportMode=PDF key=null", r.body());
		} finally {
			prop.delete();
		}
	}
	@Test
	void printHtmlHoldsEveryPageWithoutToolbar() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "WINDOWPRINT", "reportParams", "windowPrint:true");
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		m.scriptWrite("/AIReport", "", "", false);
		new HtmlReportWriter2(m, m.styleInfo, m.getBandInfo(), m.reqres, new ArrayList<String>(), new ArrayList<String>())
				.render(m.reqres.getOut());
		String html = page.out.toString();
		assertTrue(html.contains("<div id=\"p1\"") && html.contains("<div id=\"p2\""), html);
		assertTrue(html.indexOf(">Paper<") < html.indexOf("<div id=\"p2\"") && html.contains(">Binder<"), html);
		assertTrue(html.contains("common/css/print.css"), html);
		assertFalse(html.contains("PDFPrint"), html);
	}

	@Test
	void crosstabViewerWritesAGridPerTable() throws Exception {
		ReportFixture page = new ReportFixture();
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		m.scriptWrite("/AIReport", "", "", false);
		for (AIPage p : m.getPages()) // the manager makes the tables, as HtmlReportWriter2 does
			p.CreateTable(m.styleInfo, m.getBandInfo(), m.getPageSize(), true);
		new XTabPageWriter(m.getPages(), m.styleInfo, m.getBandInfo(), m.reqres).writeReport(m.reqres.getOut());
		String html = page.out.toString();
		assertTrue(html.contains("<div id='aip1'") && html.contains("<div id='aip2'"), html);
		assertTrue(html.contains("t:'Paper'") && html.contains("t:'Binder'"), html);
		assertTrue(html.contains("common/js/aireport_xtab.js"), html);
	}
	@Test
	void contentCompressDeflatesTheViewerPacket() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5");
		AIScriptManager m = page.manager();
		java.util.Properties props = new java.util.Properties();
		try (java.io.InputStream in = new java.io.FileInputStream("src/main/webapp/WEB-INF/AIReport.properties")) {
			props.load(in);
		}
		props.setProperty("ContentCompress", "true");
		AIScriptManager.aiProps = new AIProperties(props);
		try {
			ReportFixture.writeExample(m, 1);
			m.scriptWrite("/AIReport", "", "", false);
			new ReportXmlWriter(m, m.styleInfo, m.getBandInfo(), m.reqres).render();
		} finally {
			ReportFixture.loadSettings();
		}
		org.mockito.Mockito.verify(page.response).addHeader("Content-Encoding", "deflate");
		byte[] packet = new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(page.body.toByteArray())).readAllBytes();
		assertEquals(100104, java.nio.ByteBuffer.wrap(packet, 0, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
	}
}
