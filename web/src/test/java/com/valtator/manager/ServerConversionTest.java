package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.verify;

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

	/** The example report with the converter server setting given, ended behind the licence check and written in its mode. */
	private static void report(ReportFixture page, String converterServer) throws Exception {
		AIScriptManager m = page.manager();
		ReportFixture.setting("converterServerIp", converterServer);
		ReportFixture.writeExample(m, 2);
		page.end(m);
	}

	@Test
	void serverAnswersTheFileWithTheTypesExtension() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "SERVERWORD",
				"reportParams", "hwpsavename:sales.hwp");
		report(page, "localhost:" + server.getAddress().getPort());
		assertTrue(page.body.toString("UTF-8").contains("<AIDocument>"));
		verify(page.response).setHeader("Content-Disposition", "attachment; filename=sales.doc");
	}

	@Test
	void mergedViewersConversionOfTheChainIsTheServersConversionOfItsType() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "CHAINCONVERTHWP",
				"reportParams", "hwpsavename:sales.hwp");
		report(page, "localhost:" + server.getAddress().getPort());
		assertTrue(page.body.toString("UTF-8").contains("<AIDocument>"));
		verify(page.response).setHeader("Content-Disposition", "attachment; filename=sales.hwp");
	}

	@Test
	void serverPrintWithASaveNameAnswersTheConvertersFile() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "SERVERPRINTPDF",
				"reportParams", "hwpsavename:sales.hwp");
		report(page, "localhost:" + server.getAddress().getPort());
		assertTrue(page.body.toString("UTF-8").contains("<AIDocument>"), page.body.toString("UTF-8"));
	}

	@Test
	void serverErrorGivesTheConvertersMessage() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "SERVERXML");
		report(page, "localhost:" + server.getAddress().getPort());
		assertTrue(page.body.toString("UTF-8").startsWith("#9010"));
	}

	@Test
	void noServerConfiguredWritesNothing() throws Exception {
		ReportFixture page = new ReportFixture("reportMode", "AR5", "convertMode", "SERVERPDF");
		report(page, null);
		assertEquals(0, page.body.size());
	}
}
