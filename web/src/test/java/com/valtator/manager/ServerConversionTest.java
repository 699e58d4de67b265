package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.verify;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import converter.ConverterServer;

/** Conversion through the converter server and the viewer program (their stand-ins on this machine). */
class ServerConversionTest {

	static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = ConverterServer.start(0);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** The example report, ended behind the licence check, with the converter server setting given. */
	private static AIScriptManager report(ReportFixture page, String converterServer) throws Exception {
		AIScriptManager m = page.manager();
		ReportFixture.writeExample(m, 2);
		m.scriptWrite("/AIReport", "", "", false);
		Properties props = new Properties();
		for (Object key : java.util.Collections.list(AIScriptManager.aiProps.propertyNames()))
			props.setProperty((String) key, AIScriptManager.aiProps.getProperties((String) key));
		props.remove("converterServerIp");
		if (converterServer != null)
			props.setProperty("converterServerIp", converterServer);
		AIScriptManager.aiProps = new AIProperties(props);
		return m;
	}

	@Test
	void serverAnswersTheFileWithTheTypesExtension() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "SERVERWORD",
				"reportParams", "hwpsavename:sales.hwp");
		AIScriptManager m = report(page, "localhost:" + server.getAddress().getPort());
		new ServerConverter(m, m.styleInfo, m.getBandInfo(), m.reqres).convert(m.reqres.getResponse(), "SERVERWORD");
		assertTrue(page.body.toString("UTF-8").contains("<AIDocument>"));
		verify(page.response).setHeader("Content-Disposition", "attachment; filename=sales.doc");
	}

	@Test
	void serverErrorGivesTheConvertersMessage() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "SERVERXML");
		AIScriptManager m = report(page, "localhost:" + server.getAddress().getPort());
		new ServerConverter(m, m.styleInfo, m.getBandInfo(), m.reqres).convert(m.reqres.getResponse(), "SERVERXML");
		assertTrue(page.body.toString("UTF-8").startsWith("#9010"));
	}

	@Test
	void noServerConfiguredWritesNothing() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "SERVERPDF");
		AIScriptManager m = report(page, null);
		new ServerConverter(m, m.styleInfo, m.getBandInfo(), m.reqres).convert(m.reqres.getResponse(), "SERVERPDF");
		assertEquals(0, page.body.size());
	}

	@Test
	void viewerProgramConvertsTheDocument() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "DOC");
		AIScriptManager m = report(page, null);
		AIViewerConverter.viewerPath = AIScriptManager.aiProps.getProperties("viewerPath");
		AIViewerConverter.convertWithViewer("DOC", m, m.styleInfo, m.getBandInfo(), m.reqres, m.styleInfo.label);
		// the program's result is the viewer packet it was given (the stand-in converts nothing)
		assertTrue(page.body.size() > 100);
		verify(page.response).setHeader("Content-Disposition", "attachment; filename=report.doc");
	}
}
