/*
 * Starts the web application in an embedded Jetty server on a free port, pointed at a temporary
 * copy of the properties file, then drives console.jsp over HTTP. Each request names its task in
 * the AIServer-Task header, and the outcome comes back in AIServer-Result and other AIServer-*
 * headers. login supplies the cookie string that the authorised tasks need. The static server,
 * base URL and config path are set once in start and shared by every test. The environment test
 * swaps AIScriptManager.aiProps and restores it in a finally block, so the other tests still see
 * the cached properties.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The admin console over HTTP: console.jsp calls AIConsole.process; web.xml's id and password. */
class AdminConsoleTest {

	static Server server;
	static WebAppContext webapp;
	static Path config;
	static String base;
	/**
	 * Redirects are not followed, so requestWithoutTaskGoesToConsolePage can see the 302 itself.
	 */
	static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	@BeforeAll
	static void start() throws Exception {
		// updates write the config file: a copy, not the shipped WEB-INF/AIReport.properties
		config = Files.createTempFile("AIReport", ".properties");
		// REPLACE_EXISTING is needed because createTempFile has already made the file; without it
		// Files.copy would throw FileAlreadyExistsException.
		Files.copy(Paths.get("src/main/webapp/WEB-INF/AIReport.properties"), config, StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the operating system pick a free port; the real port is read back when base
		// is built.
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		// With parent-first loading, the webapp and the test share AIScriptManager and AIConsole,
		// so the test can read the static aiProps and cast the servlet-context attribute to
		// AIConsole.
		webapp.setParentLoaderPriority(true);
		// The application then reads and writes the temporary copy, and environment/list reports
		// this same path in AIServer-ConfigPath.
		webapp.setInitParameter("aireport.configFile", config.toString());
		// Adds Jasper, so that console.jsp can be compiled and served.
		webapp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		Files.deleteIfExists(config);
		// The update writes a ".backup" file next to the config, so that file is removed here too.
		Files.deleteIfExists(Paths.get(config + ".backup"));
	}

	/**
	 * A null task sends no AIServer-Task header, and the request is redirected to the console
	 * page. A non-null body turns the GET into a form-encoded POST. Every task is prefixed with
	 * "app=server&".
	 */
	static HttpResponse<byte[]> call(String task, String cookie, String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + "/console.jsp"));
		if (task != null)
			b.header("AIServer-Task", "app=server&" + task);
		if (cookie != null)
			b.header("Cookie", cookie);
		if (body != null)
			b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
		return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static String result(HttpResponse<?> r) {
		// Returns null when the response has no AIServer-Result header.
		return r.headers().firstValue("AIServer-Result").orElse(null);
	}

	static String header(HttpResponse<?> r, String name) throws Exception {
		// get() throws NoSuchElementException if the header is missing, so the calling test fails.
		return URLDecoder.decode(r.headers().firstValue(name).get(), "UTF-8");
	}

	/** Logs in as console.html does: the session cookie plus the AIServer-AID cookie. */
	static String login() throws Exception {
		HttpResponse<byte[]> r = call("task=auth&job=login", null, "id=admin&passwd=aireport");
		assertEquals("200", result(r));
		// Keeps only the "name=value" part of Set-Cookie, dropping attributes such as Path.
		String session = r.headers().firstValue("Set-Cookie").get().split(";")[0];
		return session + "; AIServer-AID=" + r.headers().firstValue("AIServer-AID").get();
	}

	@Test
	void requestWithoutTaskGoesToConsolePage() throws Exception {
		HttpResponse<byte[]> r = call(null, null, null);
		assertEquals(302, r.statusCode());
		String location = r.headers().firstValue("Location").get();
		assertTrue(location.endsWith("/admin/console.html?sp=/console.jsp"), location);
		HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(location)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("task=' + task"));
	}

	@Test
	void loginChecksIdThenPassword() throws Exception {
		// An unknown id gives 888 and a known id with a wrong password gives 999. The message is
		// form-encoded, so its spaces appear as "+".
		assertEquals("888; Not+matched+credential", result(call("task=auth&job=login", null, "id=root&passwd=x")));
		assertEquals("999; Not+matched+credential", result(call("task=auth&job=login", null, "id=admin&passwd=x")));
		assertNotNull(login());
	}

	@Test
	void taskWithoutLoginIsRefused() throws Exception {
		assertEquals("444; Not+authorized", result(call("task=environment&job=list", null, null)));
		// An AIServer-AID cookie that matches no login is refused just like no cookie at all.
		assertEquals("444; Not+authorized", result(call("task=info&job=list", "AIServer-AID=unknown", null)));
	}

	@Test
	void environmentUpdateSavesWithBackupAndClearsCachedProperties() throws Exception {
		String cookie = login();
		HttpResponse<byte[]> r = call("task=environment&job=list", cookie, null);
		assertEquals(config.toString(), header(r, "AIServer-ConfigPath"));
		String list = new String(r.body(), StandardCharsets.UTF_8);
		assertTrue(list.contains("\"pdfPath\":\"/tmp/aireport/pdf/\""), list);
		assertTrue(list.contains("\"showPrint\":\"\""), list);

		AIProperties cached = AIScriptManager.aiProps;
		assertNotNull(cached);
		try {
			assertEquals("200", result(call("task=environment&job=update", cookie, "showPrint=false")));
			// the handler clears the cache after the response is sent
			for (int i = 0; i < 100 && AIScriptManager.aiProps != null; i++)
				Thread.sleep(20);
			// The polling above waits at most 100 × 20 ms, about 2 s, before this assertion fails.
			assertNull(AIScriptManager.aiProps);
		} finally {
			AIScriptManager.aiProps = cached;
		}
		Properties saved = load(config), backup = load(Paths.get(config + ".backup"));
		assertEquals("false", saved.getProperty("showPrint"));
		assertEquals("/tmp/aireport/pdf/", saved.getProperty("pdfPath"));
		// The backup holds the file as it was before the update, with no showPrint key. Yet the
		// earlier list showed "showPrint":"", so the list reports a key missing from the file as
		// an empty string.
		assertNull(backup.getProperty("showPrint"));
		assertEquals("/tmp/aireport/pdf/", backup.getProperty("pdfPath"));
		list = new String(call("task=environment&job=list", cookie, null).body(), StandardCharsets.UTF_8);
		assertTrue(list.contains("\"showPrint\":\"false\""), list);
	}

	static Properties load(Path p) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(p.toFile())) {
			props.load(in);
		}
		return props;
	}

	@Test
	void infoListNamesTheServer() throws Exception {
		HttpResponse<byte[]> r = call("task=info&job=list", login(), null);
		assertEquals("200", result(r));
		// The info list is XML: each Info element carries a key in attribute k and a value in
		// attribute v.
		NodeList infos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(r.body())).getElementsByTagName("Info");
		String was = null;
		for (int i = 0; i < infos.getLength(); i++)
			if ("WAS".equals(((Element) infos.item(i)).getAttribute("k")))
				was = ((Element) infos.item(i)).getAttribute("v");
		// If no WAS entry was found, was stays null and this line throws NullPointerException.
		assertTrue(was.startsWith("jetty/"), was);
	}

	@Test
	void logViewSendsTheLog4jFile() throws Exception {
		HttpResponse<byte[]> r = call("task=info&job=logFileView", login(), null);
		assertEquals("200", result(r));
		// The header value has the form "logger type;log file path".
		assertEquals("log4j;/tmp/aireport/aireport.log", header(r, "AIServer-LogTypePath"));
		// The log is sent gzip-compressed. It must already hold the start message that the delete
		// listener logs.
		String log = new String(new GZIPInputStream(new ByteArrayInputStream(r.body())).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(log.contains("#0001 file delete listener Start"));
	}

	@Test
	void fontListNeedsNoLogin() throws Exception {
		HttpResponse<byte[]> r = call("task=fontlists&job=list", null, null);
		assertEquals("200", result(r));
		assertEquals("/usr/share/fonts/truetype/dejavu", header(r, "AIServer-fontPath"));
		// The list has one font name per line, padded with two trailing spaces.
		assertTrue(new String(r.body(), StandardCharsets.UTF_8).contains("\nDejaVu Sans  \n"));
	}

	@Test
	void licenceInfoReportsTheMissingLicenceFile() throws Exception {
		HttpResponse<byte[]> r = call("task=info&job=license", login(), null);
		assertEquals("200", result(r));
		// This header is compared still URL-encoded, unlike those read through header().
		assertEquals(URLEncoder.encode("#1105 license file not found", "UTF-8"), r.headers().firstValue("AIServer-License").get());
		assertEquals(0, r.body().length);
		// and reports stay refused
		AIConsole console = (AIConsole) webapp.getServletContext().getAttribute("valtator.AIConsole");
		// Without a licence file, the licence check refuses report.jsp with -1000.
		assertEquals(-1000, console.license.checkLicense("report.jsp"));
	}
}
