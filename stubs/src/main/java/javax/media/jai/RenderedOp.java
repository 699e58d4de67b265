/*
 * Stand-in for Java Advanced Imaging's RenderedOp (javax.media.jai, not served by any
 * registry): the result of JAI.create("url", url), read with javax.imageio.ImageIO.
 * Only the members the project calls.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class RenderedOp {

	private final URL url;
	private BufferedImage image;

	RenderedOp(URL url) {
		this.url = url;
	}

	/** The image at the URL; fails when it cannot be read as an image. */
	public BufferedImage getAsBufferedImage() {
		if (image == null) {
			try {
				image = ImageIO.read(url);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			if (image == null)
				throw new IllegalArgumentException("no image at " + url);
		}
		return image;
	}

	public void dispose() {
		if (image != null)
			image.flush();
		image = null;
	}
}
