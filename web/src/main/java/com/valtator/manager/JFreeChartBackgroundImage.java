/*
 * Script action that loads an image from a URL or a local file path and installs it as the
 * background image of the chart shared through ScriptRun.chart. It then clears the plot's
 * background paint so no plot fill covers the image.
 */
package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

class JFreeChartBackgroundImage implements StringAction {

	JFreeChartBackgroundImage() {
	}

	@Override
	public void execute(String arg) {
		try {
			JFreeChart chart = ScriptRun.chart;

			// Any argument that does not contain http is treated as a path, so C:\img\bg.png
			// becomes file:C:/img/bg.png.
			if (arg.indexOf("http") == -1) {
				arg = "file:" + arg;
				arg = arg.replaceAll("\\\\", "\\/");
			}

			String domainName = AIScriptManager.aiProps.getProperties("domainName");
			String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
			if (domainName != null && ipAddress != null) {
				arg = arg.replace(domainName, ipAddress);
			}

			URL url = null;
			HttpURLConnection conn = null;

			url = new URL(arg);
			URLConnection urlConn = url.openConnection();
			// File and other non-HTTP connections are read directly, without any status check.
			if (!(urlConn instanceof HttpURLConnection)) {
				try (InputStream in = urlConn.getInputStream()) {
					chart.setBackgroundImage(ImageIO.read(in));
				}
				chart.getPlot().setBackgroundPaint(null);
				return;
			}
			conn = (HttpURLConnection) urlConn;
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			try {
				int responseCode = conn.getResponseCode();
				// A non-200 response returns quietly and leaves the current background unchanged;
				// disconnect runs in finally in every case.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					return;
				}

				BufferedImage bufferedImage;
				try (InputStream in = conn.getInputStream()) {
					bufferedImage = ImageIO.read(in);
				}
				Plot plot = chart.getPlot();
				chart.setBackgroundImage(bufferedImage);
				plot.setBackgroundPaint(null);
			} finally {
				conn.disconnect();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
