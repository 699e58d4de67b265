/*
 * Converts a rendered report into a GUL, HWP or DOC download by running an external viewer
 * executable. convertWithViewer writes the report to a temporary file, builds the converter
 * command line and waits on runViewer. It then streams the converted file to the servlet response
 * as an attachment and deletes both files whatever the outcome. runViewer is synchronized on the
 * class, so at most one conversion process runs at a time across all requests. It polls the child,
 * draining its pipes, until the child exits or the timeout passes.
 */
package com.valtator.manager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class AIViewerConverter {
	/**
	 * Upper bound for one conversion. It is checked after each poll, so a process can run up to
	 * about half a second past it before being killed.
	 */
	private static long timeoutMillis = 10 * 1000;
	/**
	 * Public and non-final, so other code can point conversions at a different executable before
	 * they run.
	 */
	public static String viewerPath = "C:\\Program Files (x86)\\AIViewer50\\AIViewer.exe";
	private static String[] viewerArgs = {"init_mode=S", "auth_no=6010", "turn_off_msg=true", "script_type=1" };

	static {
		FastDateFormat.getInstance("yyyyMMdd-HHmmss", null, null);
	}

	public static void convertWithViewer(String format, AIScriptManager scriptManager,
			AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres request, String keyStr) {
		try {
			final Logger logger = request.getLogger();
			String logPath = AIScriptManager.aiURL.getPdfPath();
			File dir = new File(logPath);
			// The canonical form, minus one trailing slash or backslash, is passed as log_path.
			logPath = dir.getCanonicalPath();
			char ch;
			if( (ch = logPath.charAt(logPath.length()-1)) == '\\' ||
			    ch == '/' ) logPath = logPath.substring(0,logPath.length()-1);
			
			// The download name is the last servlet path segment without its extension, so
			// /report/sales.jsp gives sales. A segment with no dot makes substring throw.
			String[] servletPath = request.getRequest().getServletPath().split("/");
			String t = servletPath[servletPath.length-1];
			final String filename = t.substring(0, t.lastIndexOf('.'));

			// file extension
			String ext = null;
			String mimetype = "application/octet-stream";
			// Formats match exactly and case-sensitively. Only GUL gets its own MIME type; the
			// others are sent as octet-stream.
			if( "GUL".equals(format) ) {
				ext = ".gul";
				mimetype = "application/jungumword";
			}
			else if( "HWP".equals(format) ) {
				ext = ".hwp";
			}
			else if( "DOC".equals(format) ) {
				ext = ".doc";
			}
			// An unsupported format closes the output and returns before any file is written, so
			// there is nothing to delete.
			if( ext == null ) {
				logger.error("AIViewerWrapConverter Unsupported format:"+format);
				request.getOut().close();
				return;
			}
			ReportXmlWriter xmlWriter = new ReportXmlWriter(scriptManager, styleInfo, bandInfo, request);
			String src_filename = xmlWriter.renderToFile(keyStr, true);
			// The output path is the source path with its last extension swapped, e.g. a/r1.tmp
			// with DOC gives a/r1.doc; the existence check below looks for it there.
			String convert_filename = src_filename.substring(0,src_filename.lastIndexOf('.')) + ext;
			
			// convert with AIViewer.exe
			ProcessBuilder builder = new ProcessBuilder(
					viewerPath,
					"\"path="+src_filename+"\"",
					"\"convert_path="+convert_filename+"\"",
					viewerArgs[0], viewerArgs[1], viewerArgs[2], viewerArgs[3],
					"\"log_path="+logPath+"\""
					);
			final File convertedFile = new File(convert_filename);
			try {
				// block until execution of AIViewer.exe finished.
				int exitCode = runViewer(builder);
				// A zero exit code is not enough on its own; the converted file must also exist.
				if (exitCode != 0 || !convertedFile.exists()) {
					throw new RuntimeException("AIViewer.exe failed; exitCode:"+exitCode);
				}

				HttpServletResponse response = request.getResponse();
				response.setHeader("Content-Disposition", "attachment; filename=" + filename + ext);
				response.setContentType(mimetype);
				OutputStream os = response.getOutputStream();

				BufferedInputStream fin = new BufferedInputStream(new FileInputStream(convertedFile));
				try {
				byte[] buf = new byte[1024];
				int readCount;
				while ((readCount = fin.read(buf, 0, buf.length)) != -1) {
					os.write(buf, 0, readCount);
				}
				os.close();
				} finally {
					fin.close();
				}
			} catch (Exception e) {
				logger.error("AIViewerWrapConverter "+e.getMessage());
				throw e;
			} finally {
				new File(src_filename).delete();
				convertedFile.delete();
			}
		} catch (Throwable t) {
			// sneakyThrow rethrows checked exceptions unchanged, without wrapping them.
			throw sneakyThrow(t);
		}
	}

	private synchronized static int runViewer(ProcessBuilder builder ) {
		Process process;
		try {
			process = builder.start();
		} catch (SecurityException e) {
			throw new RuntimeException("AIViewer.exe execution permission required");
		} catch (IOException e) {
			throw new RuntimeException("AIViewer.exe execution failed: "+e.getMessage());
		}
		final long startTime = System.currentTimeMillis();
		long sleepTimeMillis = 2 * 1000;
		try {
		for (;;) {
			try {
				// The first wait is 2 seconds and every later one is 500 ms.
				Thread.sleep(sleepTimeMillis);
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted");
			}
			// Both pipes are emptied on each poll so the child does not stall writing into a full
			// pipe. drain reads only bytes already available and does not wait for more.
			drain(process.getInputStream());
			drain(process.getErrorStream());
			try {
				// exitValue throws IllegalThreadStateException while the process is still running,
				// which is the signal to keep polling.
				return process.exitValue();
			} catch (IllegalThreadStateException e) {
			}
			long nowTime = System.currentTimeMillis();
			if ((nowTime - startTime) < timeoutMillis) {
				sleepTimeMillis = 500;
				continue;
			}
			break;
		}
		// Past the timeout the process is killed and a RuntimeException reaches the caller, whose
		// finally block still deletes the files.
		process.destroy();
		throw new RuntimeException("AIViewer.exe timeouted");
		} finally {
			// Runs on every exit path, including the normal return, to release the three process
			// pipes.
			closeStreams(process);
		}
	}

	private static void drain(InputStream in) {
		try {
			byte[] buf = new byte[1024];
			while (in.available() > 0 && in.read(buf) != -1) {
			}
		} catch (IOException e) {
		}
	}

	private static void closeStreams(Process process) {
		Closeable[] streams = { process.getOutputStream(), process.getInputStream(), process.getErrorStream() };
		// Each stream is closed separately so one failing close does not keep the others open.
		for (Closeable c : streams) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
