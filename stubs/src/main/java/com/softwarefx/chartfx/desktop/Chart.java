/*
 * Plain stand-in for Chart FX's desktop Chart (a commercial chart component that no registry
 * serves), so that the code runs: the template and the data are accepted, and an export draws a
 * plain white PNG image of the chart's size (the component's default size, or the one set) with Java2D.
 * Only the members the project calls.
 */
package com.softwarefx.chartfx.desktop;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Chart {

	private int width = 400;
	private int height = 300;
	private final Data data = new Data();
	private final SeriesList series = new SeriesList();

	public Chart() {
	}

	public void importChart(FileFormat format, InputStream stream) {
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Data getData() {
		return data;
	}

	public SeriesList getSeries() {
		return series;
	}

	public void exportChart(FileFormat format, OutputStream stream) throws IOException {
		ImageIO.write(draw(), "png", stream);
	}

	public void exportChart(FileFormat format, String fileName) throws IOException {
		ImageIO.write(draw(), "png", new File(fileName));
	}

	private BufferedImage draw() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	public static class Data {
		private final Labels labels = new Labels();

		public void setSeries(int count) {
		}

		public void setPoints(int count) {
		}

		public void set(int series, int point, double value) {
		}

		public Labels getLabels() {
			return labels;
		}
	}

	public static class Labels {
		public void set(int index, String label) {
		}
	}

	public static class SeriesList {
		private final List<SeriesAttributes> items = new ArrayList<SeriesAttributes>();

		public SeriesAttributes get(int index) {
			while (items.size() <= index)
				items.add(new SeriesAttributes());
			return items.get(index);
		}
	}

	public static class SeriesAttributes {
		public void setText(String text) {
		}
	}
}
