package com.valtator.manager;

import ai.org.jfree.chart.JFreeChart;
import ai.org.jfree.chart.plot.Plot;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

class JFreeChartBackgroundImage implements StringAction {

	JFreeChartBackgroundImage() {
	}

	@Override
	public void execute(String arg) {
		try {
			JFreeChart chart = ScriptRun.chart;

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
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return;
			}

			BufferedImage bufferedImage = ImageIO.read(conn.getInputStream());
			Plot plot = chart.getPlot();
			chart.setBackgroundImage(bufferedImage);
			plot.setBackgroundPaint(null);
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
