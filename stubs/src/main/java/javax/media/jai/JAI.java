/*
 * Stand-in for Java Advanced Imaging's JAI operation factory (javax.media.jai, not served by
 * any registry): only the "url" operation the project calls, handing on to javax.imageio.ImageIO.
 */
package javax.media.jai;

import java.net.URL;

public final class JAI {

	private JAI() {
	}

	/** The "url" operation: the image read from the given URL. */
	public static RenderedOp create(String opName, URL url) {
		if (!"url".equals(opName))
			throw new IllegalArgumentException("operation " + opName);
		return new RenderedOp(url);
	}
}
