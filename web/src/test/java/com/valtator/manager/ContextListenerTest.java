/*
 * Starts the web application from src/main/webapp in an embedded Jetty server, once for the class,
 * and tests the context listener that web.xml registers. Parent-first class loading makes the
 * webapp share the test's classes. That lets the listener instance be found with instanceof and
 * makes the static AIScriptManager.aiProps it fills visible here. One test runs the temporary-file
 * delete task directly against the configured pdfPath. The other starts a second copy of the app
 * with a changed delete time and restores the shared properties afterwards.
 */
package com.valtator.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EventListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web application started as web.xml starts it, with the shipped AIReport.properties. */
class ContextListenerTest {

	static Server server;
	static WebAppContext webapp;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port.
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void dailyTaskDeletesOldOutputAndKeepsTodays() throws Exception {
		AIReportContextListener listener = null;
		// Picks the listener out of the webapp's registered listeners; assertNotNull shows one was
		// registered.
		for (EventListener l : webapp.getEventListeners())
			if (l instanceof AIReportContextListener)
				listener = (AIReportContextListener) l;
		assertNotNull(listener);

		File dir = new File(AIScriptManager.aiProps.getProperties("pdfPath"));
		File stale = new File(dir, "listener-test-old.pdf");
		File fresh = new File(dir, "listener-test-new.pdf");
		File other = new File(dir, "listener-test-old.keep");
		for (File f : new File[] { stale, fresh, other })
			Files.write(f.toPath(), new byte[] { 1 });
		// Two days in milliseconds, 2 × 86,400,000.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		stale.setLastModified(twoDaysAgo);
		other.setLastModified(twoDaysAgo);

		// The task runs once in this thread instead of waiting for its schedule.
		new TemporaryFileDeleteTask(listener).run();

		// Only the old .pdf is expected to go: the equally old .keep file stays, and the new .pdf
		// stays because of its age.
		assertFalse(stale.exists());
		assertTrue(fresh.exists());
		assertTrue(other.exists());
		fresh.delete();
		other.delete();
	}

	@Test
	void deleteTimeWithOnlyAnHourStillStartsTheApplication() throws Exception {
		Path dir = Files.createTempDirectory("webapp");
		Path webInf = Files.createDirectories(dir.resolve("WEB-INF"));
		Files.copy(Paths.get("src/main/webapp/WEB-INF/web.xml"), webInf.resolve("web.xml"));
		String props = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/AIReport.properties")), "ISO-8859-1");
		Files.write(webInf.resolve("AIReport.properties"),
				props.replace("TemporaryFileDeleteListenerTime=3,45", "TemporaryFileDeleteListenerTime=3").getBytes("ISO-8859-1"));
		// The second app's listener also writes the shared static, so the current value is kept to
		// be put back in finally.
		AIProperties shared = AIScriptManager.aiProps;
		Server other = new Server(0);
		WebAppContext app = new WebAppContext(dir.toString(), "/");
		app.setParentLoaderPriority(true);
		other.setHandler(app);
		try {
			other.start();
			// the console is the listener's last step
			assertNotNull(app.getServletContext().getAttribute("valtator.AIConsole"));
		} finally {
			other.stop();
			AIScriptManager.aiProps = shared;
			try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
				// Reverse order visits files before their directories, so each directory is empty
				// by the time it is deleted.
				files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
