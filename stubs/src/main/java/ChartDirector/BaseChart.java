/*
 * Plain stand-in for ChartDirector's BaseChart (a commercial chart renderer that no registry
 * serves), so that the code runs: it draws a plain white image of the chart's size with Java2D.
 * Only the members the project calls.
 */
package ChartDirector;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class BaseChart {

	private final int width;
	private final int height;

	BaseChart(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Image makeImage() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}
}
