/*
 * Static helpers for writing an HWPML document. Fixed byte blocks hold the XML prolog and the tab,
 * numbering, character shape and section-end definitions, and builders append PARALIST and
 * SHAPECOMPONENT markup to a caller's StringBuilder. Smaller mappers turn border style and width
 * codes and link records into HWPML attribute values, while escapeXml and buildLinkUrl prepare
 * text before it is written. For embedded pictures, downloadImage fetches the bytes over HTTP,
 * forwarding the servlet request's cookies only to hosts isServerHost accepts, and transcodeImage
 * re-encodes them through ImageIO. Every member is static, and the only field besides the constant
 * blocks is a shared date formatter.
 */
package com.valtator.manager;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import sun.net.www.protocol.https.Handler;

final class HwpmlWriter2 {

	/**
	 * Shared by every call to currentTimestamp; the pattern gives the date, a comma and a space,
	 * then 24-hour time with seconds.
	 */
	private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd, HH:mm:ss", null, null);

	/**
	 * The bytes come from String.getBytes with the platform default charset; the text is plain
	 * ASCII, so they match the utf-8 declared in the prolog. It opens HWPML and BODY without
	 * closing them, so both end tags have to be written after the body content.
	 */
	static final byte[] xmlHeader = new StringBuffer()
		.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
		.append("<!DOCTYPE HWPML [\r\n")
		.append("<!ENTITY nbsp\t\"&#160;\">\r\n")
		.append("]>\r\n")
		.append("<HWPML Style=\"embed\" Version=\"2.1\">\r\n")
		.append("<BODY>\r\n")
		.toString()
		.getBytes();

	/**
	 * Count must equal the number of TABDEF elements, here three with Ids 0 to 2, whenever entries
	 * are added or removed.
	 */
	static final byte[] tabDefList = new StringBuffer()
		.append("    <TABDEFLIST Count=\"3\">\r\n")
		.append("      <TABDEF Id=\"0\" AutoTabLeft=\"false\" AutoTabRight=\"false\"/>\r\n")
		.append("      <TABDEF Id=\"1\" AutoTabLeft=\"true\" AutoTabRight=\"false\"/>\r\n")
		.append("      <TABDEF Id=\"2\" AutoTabLeft=\"false\" AutoTabRight=\"true\"><TABITEM Pos=\"0\" Type=\"Left\"/></TABDEF>\r\n")
		.append("    </TABDEFLIST>\r\n")
		.toString()
		.getBytes();

	/**
	 * Holds one NUMBERING, Id 1 starting at 1, with seven PARAHEAD levels that alternate Digit and
	 * HangulSyllable, ending with CircledDigit at level 7; Count must match the number of
	 * NUMBERING elements.
	 */
	static final byte[] numberingList = new StringBuffer()
		.append("    <NUMBERINGLIST Count=\"1\">\r\n")
		.append("      <NUMBERING Id=\"1\" Start=\"1\">\r\n")
		.append("        <PARAHEAD Level=\"1\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"Digit\">^1.</PARAHEAD>\r\n")
		.append("        <PARAHEAD Level=\"2\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"HangulSyllable\">^2.</PARAHEAD>\r\n")
		.append("        <PARAHEAD Level=\"3\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"Digit\">(^3)</PARAHEAD>\r\n")
		.append("        <PARAHEAD Level=\"4\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"HangulSyllable\">(^4)</PARAHEAD>\r\n")
		.append("        <PARAHEAD Level=\"5\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"Digit\">^5)</PARAHEAD>\r\n")
		.append("        <PARAHEAD Level=\"6\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"HangulSyllable\">^6)</PARAHEAD>\r\n")
		.append("        <PARAHEAD Level=\"7\" Alignment=\"Left\" UseInstWidth=\"false\" AutoIndent=\"true\" WidthAdjust=\"0\" TextOffsetType=\"percent\" TextOffset=\"50\" NumFormat=\"CircledDigit\">^7</PARAHEAD>\r\n")
		.append("      </NUMBERING>\r\n")
		.append("    </NUMBERINGLIST>\r\n")
		.toString()
		.getBytes();

	/**
	 * Holds only the four CHARSHAPE elements, Ids 0 to 3, with no enclosing list tag or Count, so
	 * the caller writes the wrapper. Ids 0 and 2 use font 1 and Ids 1 and 3 use font 0; Ids 2 and
	 * 3 have the smaller Height 900 with a narrowed ratio and negative spacing.
	 */
	static final byte[] charShapeList = new StringBuffer()
		.append("      <CHARSHAPE Id=\"0\" Height=\"1000\" TextColor=\"0\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n")
		.append("        <FONTID Hangul=\"1\" Latin=\"1\" Hanja=\"1\" Japanese=\"1\" Other=\"1\" Symbol=\"1\" User=\"1\"/>\r\n")
		.append("        <RATIO Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n")
		.append("        <CHARSPACING Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n")
		.append("        <RELSIZE Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n")
		.append("        <CHAROFFSET Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n")
		.append("      </CHARSHAPE>\r\n")
		.append("      <CHARSHAPE Id=\"1\" Height=\"1000\" TextColor=\"0\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n")
		.append("        <FONTID Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n")
		.append("        <RATIO Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n")
		.append("        <CHARSPACING Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n")
		.append("        <RELSIZE Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n")
		.append("        <CHAROFFSET Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n")
		.append("      </CHARSHAPE>\r\n")
		.append("      <CHARSHAPE Id=\"2\" Height=\"900\" TextColor=\"0\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n")
		.append("        <FONTID Hangul=\"1\" Latin=\"1\" Hanja=\"1\" Japanese=\"1\" Other=\"1\" Symbol=\"1\" User=\"1\"/>\r\n")
		.append("        <RATIO Hangul=\"95\" Latin=\"95\" Hanja=\"95\" Japanese=\"95\" Other=\"95\" Symbol=\"95\" User=\"95\"/>\r\n")
		.append("        <CHARSPACING Hangul=\"-5\" Latin=\"-5\" Hanja=\"-5\" Japanese=\"-5\" Other=\"-5\" Symbol=\"-5\" User=\"-5\"/>\r\n")
		.append("        <RELSIZE Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n")
		.append("        <CHAROFFSET Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n")
		.append("      </CHARSHAPE>\r\n")
		.append("      <CHARSHAPE Id=\"3\" Height=\"900\" TextColor=\"0\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n")
		.append("        <FONTID Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n")
		.append("        <RATIO Hangul=\"98\" Latin=\"98\" Hanja=\"98\" Japanese=\"98\" Other=\"98\" Symbol=\"98\" User=\"98\"/>\r\n")
		.append("        <CHARSPACING Hangul=\"-2\" Latin=\"-2\" Hanja=\"-2\" Japanese=\"-2\" Other=\"-2\" Symbol=\"-2\" User=\"-2\"/>\r\n")
		.append("        <RELSIZE Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n")
		.append("        <CHAROFFSET Hangul=\"0\" Latin=\"0\" Hanja=\"0\" Japanese=\"0\" Other=\"0\" Symbol=\"0\" User=\"0\"/>\r\n")
		.append("      </CHARSHAPE>\r\n")
		.toString()
		.getBytes();

	/**
	 * Starts with a page border and then closes SECDEF, so it only fits after an opening SECDEF
	 * written elsewhere; the single-column COLDEF follows the closed SECDEF.
	 */
	static final byte[] sectionTail = new StringBuffer()
		.append("          <PAGEBORDERFILL Type=\"Both\" BorderFill=\"1\" TextBorder=\"true\" HeaderInside=\"false\" FooterInside=\"false\" FillArea=\"Paper\">\r\n")
		.append("            <PAGEOFFSET Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n")
		.append("          </PAGEBORDERFILL>\r\n")
		.append("        </SECDEF>\r\n")
		.append("        <COLDEF Type=\"Newspaper\" Count=\"1\" Layout=\"Left\" SameSize=\"true\"/>\r\n")
		.toString()
		.getBytes();

	/** Current wall-clock time formatted as {@code yyyy-MM-dd, HH:mm:ss}. */
	static String currentTimestamp() {
		return dateFormat.format(new Date());
	}

	/** Emits the opening {@code <PARALIST>} tag, choosing text direction, line wrap and vertical align. */
	static void appendParaListStart(boolean squeeze, int verticalAlign, StringBuilder sb, AIParaShape paraShape) {
		// Squeeze and Break are the only LineWrap values written, and the flag alone picks between
		// them.
		String lineWrap = squeeze ? "Squeeze" : "Break";
		String textDirection;
		String vertAlign = null;

		// Rotated text takes its vertical alignment from the paragraph's align code, in reverse
		// order to the unrotated case: align 0 gives Bottom and 2 gives Top, while unrotated
		// verticalAlign 0 gives Top and 2 gives Bottom.
		if (paraShape.rotation != 0) {
			if (paraShape.align == 0) {
				vertAlign = "Bottom";
			} else if (paraShape.align == 1) {
				vertAlign = "Center";
			} else if (paraShape.align == 2) {
				vertAlign = "Top";
			}
		} else {
			if (verticalAlign == 0) {
				vertAlign = "Top";
			} else if (verticalAlign == 1) {
				vertAlign = "Center";
			} else if (verticalAlign == 2) {
				vertAlign = "Bottom";
			}
		}

		// TextDirection 2 is written for any nonzero rotation and 0 otherwise; the rotation amount
		// itself does not appear in the markup.
		if (paraShape.rotation != 0) {
			textDirection = "2";
			sb.append("<PARALIST TextDirection=\"").append(textDirection).append("\" LineWrap=\"").append(lineWrap);
		} else {
			textDirection = "0";
			sb.append("<PARALIST TextDirection=\"").append(textDirection).append("\" LineWrap=\"").append(lineWrap);
		}
		sb.append("\" VertAlign=\"").append(vertAlign).append("\">\r\n");
	}

	/**
	 * Emits the {@code <SHAPECOMPONENT>} block for a graphic object, with rotation info and
	 * an identity rendering matrix. When {@code hasRatio} is set the original size is written
	 * as 100x100 and the given size becomes the current size.
	 */
	static void appendShapeComponent(int width, int height, String imgPath, StringBuilder sb, boolean hasRatio) {
		int halfWidth;
		int halfHeight;

		sb.append("          <SHAPECOMPONENT ");
		// A non-null image path becomes an HRef attribute with the fixed suffix ;1;0;1; appended.
		if (imgPath != null) {
			sb.append("HRef=\"").append(imgPath).append(";1;0;1;\" ");
		}
		sb.append("XPos=\"0\" YPos=\"0\" GroupLevel=\"0\" OriWidth=\"");

		// Without hasRatio, only OriWidth and OriHeight receive the given size, and no CurWidth or
		// CurHeight attributes are written.
		if (hasRatio) {
			sb.append("100\" OriHeight=\"100\" CurWidth=\"");
			sb.append(width).append("\" CurHeight=\"").append(height);
		} else {
			sb.append(width).append("\" OriHeight=\"").append(height);
		}

		sb.append("\" HorzFlip=\"false\" VertFlip=\"false\">\r\n");

		// The rotation center is half of each dimension by integer division, so a 7001 by 3000
		// shape gets center 3500, 1500; the zero branch gives the same 0 that division would.
		if (width == 0) {
			halfWidth = width;
		} else {
			halfWidth = width / 2;
		}
		if (height == 0) {
			halfHeight = height;
		} else {
			halfHeight = height / 2;
		}

		sb.append("              <ROTATIONINFO Angle=\"0\" CenterX=\"").append(halfWidth);
		sb.append("\" CenterY=\"").append(halfHeight).append("\"/>\r\n");
		sb.append("              <RENDERINGINFO>\r\n");
		// All three matrices are identities, so the markup carries no scaling or rotation whatever
		// sizes were written above.
		sb.append("                <TRANSMATRIX E1=\"1.00\" E2=\"0.00\" E3=\"0.00\" E4=\"0.00\" E5=\"1.00\" E6=\"0.00\"/>\r\n");
		sb.append("                <SCAMATRIX E1=\"1.00\" E2=\"0.00\" E3=\"0.00\" E4=\"0.00\" E5=\"1.00\" E6=\"0.00\"/>\r\n");
		sb.append("                <ROTMATRIX E1=\"1.00\" E2=\"0.00\" E3=\"0.00\" E4=\"0.00\" E5=\"1.00\" E6=\"0.00\"/>\r\n");
		sb.append("              </RENDERINGINFO>\r\n");
		sb.append("            </SHAPECOMPONENT>\r\n");
	}

	/** Maps an ValtaTor border line style code onto the corresponding HWPML line type name. */
	static String lineStyleName(int lineStyle) {
		// Codes 2, 4 and 5 all map to Dash, and 1 and 8 both map to Solid; 6, 7 and any unlisted
		// code return null.
		if (lineStyle == 0) {
			return "None";
		}
		if (lineStyle == 1) {
			return "Solid";
		}
		if (lineStyle == 2) {
			return "Dash";
		}
		if (lineStyle == 3) {
			return "Dot";
		}
		if (lineStyle == 4) {
			return "Dash";
		}
		if (lineStyle == 5) {
			return "Dash";
		}
		if (lineStyle == 8) {
			return "Solid";
		}
		return null;
	}

	/**
	 * Maps a border shape's style/width onto an HWPML width token. When {@code hwpUnit} is set
	 * the tokens are integers; otherwise they are mm-suffixed strings.
	 */
	static String borderWidthName(AIBorderShape borderShape, boolean hwpUnit) {
		// The type checks run before the width checks, so types 0 and 8 ignore width entirely.
		// Widths are compared exactly, so only 0.0 to 3.0 get their own tokens, and any other
		// value, such as 1.5, falls through to the widest token.
		if (hwpUnit) {
			if (borderShape.type == 0) {
				return "1";
			}
			if (borderShape.type == 8) {
				return "198";
			}
			if (borderShape.width == 0.0D) {
				return "34";
			}
			if (borderShape.width == 1.0D) {
				return "85";
			}
			if (borderShape.width == 2.0D) {
				return "198";
			}
			if (borderShape.width == 3.0D) {
				return "283";
			}
			return "425";
		}
		// The mm branch mirrors the integer branch case for case; for example, type 8 gives 198 in
		// one branch and 0.7mm in the other.
		if (borderShape.type == 0) {
			return "0.1mm";
		}
		if (borderShape.type == 8) {
			return "0.7mm";
		}
		if (borderShape.width == 0.0D) {
			return "0.12mm";
		}
		if (borderShape.width == 1.0D) {
			return "0.3mm";
		}
		if (borderShape.width == 2.0D) {
			return "0.7mm";
		}
		if (borderShape.width == 3.0D) {
			return "1.0mm";
		}
		return "1.5mm";
	}

	/**
	 * Builds the HREF target string for a cell link, appending the parameter block (if any)
	 * and escaping special characters.
	 */
	static String buildLinkUrl(AILinkInfo linkInfo) {
		String target = linkInfo.url;
		// An empty url yields null, meaning no link; an empty params string leaves the url without
		// a query part.
		if ("".equals(target)) {
			return null;
		}

		if (!"".equals(linkInfo.params)) {
			target = target + "?" + linkInfo.params;
		}

		// The ampersand is replaced first so the entities inserted for later characters are not
		// escaped again. Example: url a.jsp with params x=1&y=2 becomes a.jsp?x=1&y=2, then
		// a.jsp?x=1&amp;y=2, and finally a.jsp\?x=1&amp;y=2 once the question mark gets its
		// backslash.
		String[] chars = {"&", "?", "<", ">", "\"", "'"};
		String[] escapeStr = {"&amp;", "\\?", "&lt;", "&gt;", "&quot;", "&apos;"};
		for (int i = 0; i < chars.length; i++) {
			if (target.indexOf(chars[i], 0) != -1) {
				target = target.replace(chars[i], escapeStr[i]);
			}
		}
		return target;
	}

	/** Escapes the {@code &}, {@code <} and {@code >} characters in XML text content. */
	static String escapeXml(String value) {
		// As in buildLinkUrl, the ampersand goes first so the &lt; and &gt; just inserted keep
		// their own ampersand unescaped; quotes and apostrophes pass through unchanged, and a null
		// value throws NullPointerException at the first indexOf.
		String[] chars = {"&", "<", ">"};
		String[] escapeStr = {"&amp;", "&lt;", "&gt;"};
		for (int i = 0; i < chars.length; i++) {
			if (value.indexOf(chars[i], 0) != -1) {
				value = value.replace(chars[i], escapeStr[i]);
			}
		}
		return value;
	}

	/**
	 * Downloads the image at the given URL (honoring the domain/IP substitution and any
	 * WebLogic https redirection) and returns its raw bytes, or {@code null} on failure.
	 */
	static byte[] downloadImage(String imageUrl, HttpServletRequest request) {
		try {
			HttpURLConnection conn = null;

			// When both properties are set, every occurrence of the configured domain name in the
			// url is replaced by the IP address before connecting.
			String domainName = AIScriptManager.aiProps.getProperties("domainName");
			String ipAddress = AIScriptManager.aiProps.getProperties("ipAddress");
			if (domainName != null && ipAddress != null) {
				imageUrl = imageUrl.replace(domainName, ipAddress);
			}

			String wasHost = null;
			String wasKind = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
			// For a Kind value that contains weblogic and has at least three comma-separated
			// parts, the second part becomes the https host and the third the port, parsed with
			// AIFunction.atoi. The whole image url is passed as the URL's file part, and the https
			// Handler is supplied explicitly. With fewer parts, or any other server kind, the url
			// is opened as given.
			if (wasKind != null && wasKind.indexOf("weblogic") != -1) {
				String[] wasInfo = wasKind.split(",");
				if (wasInfo.length > 2) {
					wasHost = wasInfo[1];
					URL url = new URL("https", wasInfo[1], AIFunction.atoi(wasInfo[2]), imageUrl, new Handler());
					conn = (HttpURLConnection) url.openConnection();
				} else {
					conn = (HttpURLConnection) new URL(imageUrl).openConnection();
				}
			} else {
				conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			}

			conn.setRequestMethod("GET");

			// Cookies from the incoming request are joined into one Cookie header only when the
			// connection's host passes isServerHost, with the configured domain, IP and WebLogic
			// host as extra names; for example, cookies a=1 and b=2 become a=1; b=2.
			if (request.getCookies() != null
					&& isServerHost(conn.getURL().getHost(), request, domainName, ipAddress, wasHost)) {
				StringBuilder cookieHeader = new StringBuilder();
				Cookie[] cookies = request.getCookies();
				for (int i = 0; i < cookies.length; i++) {
					if (i > 0) {
						cookieHeader.append("; ");
					}
					cookieHeader.append(cookies[i].getName());
					cookieHeader.append('=');
					cookieHeader.append(cookies[i].getValue());
				}
				conn.setRequestProperty("Cookie", cookieHeader.toString());
			}

			// getResponseCode sends the request; any status other than 200 is logged and yields
			// null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.err.println(new StringBuilder().append("readURLImage responseCode; ").append(conn.getResponseCode()).toString());
				return null;
			}

			// The body is copied in 1024-byte chunks into a growing buffer. The stream is closed
			// in finally even if a read fails, and that IOException is then caught below and
			// turned into null.
			BufferedInputStream inStream = new BufferedInputStream(conn.getInputStream(), 1024);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(2048);
			byte[] buf = new byte[1024];
			int bytesRead;
			try {
				while ((bytesRead = inStream.read(buf, 0, buf.length)) != -1) {
					byteStream.write(buf, 0, bytesRead);
				}
			} finally {
				inStream.close();
			}
			return byteStream.toByteArray();
		} catch (IOException e) {
			System.err.println(new StringBuilder().append("readURLImage fail; ").append(e.getMessage()).toString());
			return null;
		}
	}

	/** Tells whether the host names this web application's own server. */
	private static boolean isServerHost(String host, HttpServletRequest request, String... knownHosts) {
		// A missing or empty host never counts as the server's own.
		if (host == null || host.length() == 0) {
			return false;
		}
		// Matching is case-insensitive against the request's server name, the local host name and
		// address, and localhost; any host starting with 127. also matches.
		if (host.equalsIgnoreCase(request.getServerName())
				|| host.equalsIgnoreCase(request.getLocalName())
				|| host.equalsIgnoreCase(request.getLocalAddr())
				|| "localhost".equalsIgnoreCase(host)
				|| host.startsWith("127.")) {
			return true;
		}
		// Null entries, such as unset properties, are skipped, and the rest are trimmed before
		// comparing.
		for (String known : knownHosts) {
			if (known != null && host.equalsIgnoreCase(known.trim())) {
				return true;
			}
		}
		return false;
	}

	/** Re-encodes an image in the given format ("png", "gif", ...) and returns the new bytes. */
	static byte[] transcodeImage(byte[] imagebyte, String localformat) throws IOException {
		ByteArrayInputStream iStream = new ByteArrayInputStream(imagebyte);
		// ImageIO.read returns null when no installed reader recognises the bytes, and write
		// returns false when no writer exists for the format; both cases give null rather than an
		// exception.
		BufferedImage bufferedImage = ImageIO.read(iStream);
		if (bufferedImage == null) {
			return null;
		}

		// The input length is only the starting capacity, and the stream grows as needed.
		ByteArrayOutputStream bStream = new ByteArrayOutputStream(imagebyte.length);
		if (!ImageIO.write(bufferedImage, localformat, bStream)) {
			return null;
		}
		return bStream.toByteArray();
	}
}
