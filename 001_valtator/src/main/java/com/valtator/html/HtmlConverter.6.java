/*
 * Turns a jsoup node tree into LayoutElement blocks that hold styled TextRun paragraphs, and loads
 * images found in img tags or given as URL strings. processNode walks each node's children,
 * flushes buffered text into the shared currentBlock before each child, and hands each child to a
 * tag-specific converter. When flags is nonzero, style tags and sub/sup derive a new char shape
 * and object style, registered in htmlBlock.styleInfo. currentBlock is created lazily as a "P"
 * block and set to null before DT, LI, DD and images, so later text opens a new block. addImage
 * fetches or decodes an image, sizes it, and fills a target block or appends rows to htmlBlock's
 * row vectors.
 */
package com.valtator.html;
import ai.org.jsoup.nodes.Node;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AICipherAES128;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIScriptManager;
import com.valtator.manager.AIreqres;
import com.valtator.manager.Base64;
import com.valtator.manager.Paragraph;
import com.valtator.manager.TextRun;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

public final class HtmlConverter {

	private AIreqres request;
	
	/**
	 * Bit masks tested against flags for B/STRONG, I/EM and U tags; for example flags 0x30 turns
	 * on bold and italic but leaves underline off.
	 */
	private static final int AIHTML_CONVERT_BOLD = 0x10;
	private static final int AIHTML_CONVERT_ITALIC = 0x20;
	private static final int AIHTML_CONVERT_UNDERLINE = 0x40;

	/**
	 * Zero skips all style derivation, so children keep the parent's styleIndex and char shape as
	 * they are.
	 */
	private int flags; // flags to indicate convert information

	private Logger logger;

	/**
	 * Applies SUB as font script 1 and SUP as script 2 to a copy of the parent style, then gathers
	 * only the node's text children. Other element children are not converted here.
	 */
	private void applySubSuperscript(Node node, LayoutElement parent, int styleIndex, AIObjectStyle parentStyle) {
		int i;
		String buffer = "";
		AIObjectStyle objectStyle = new AIObjectStyle(parentStyle);

		// With flags at zero, no script is set and the text stays in the parent style.
		if(flags != 0) {
			AICharShape charShape = new AICharShape(htmlBlock.styleInfo.getCharShape(objectStyle.getCharShape()));
			String tag;

			if((tag = node.nodeName()).toUpperCase().equals("SUB")) {
				charShape.setFontScript(1);
			} else if(tag.toUpperCase().equals("SUP")) {
				charShape.setFontScript(2);
			}

			objectStyle.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));
			styleIndex = htmlBlock.styleInfo.addObjectStyle(objectStyle);
		}

		for(Iterator<Node> j = node.childNodes().iterator(); j.hasNext(); ) {
			Node c = j.next();
			String subtag = c.nodeName();

			// Nodes whose string form is a single space, and comment nodes, add nothing and do not
			// trigger a flush.
			if(c.toString().equals(" ") || "#comment".equals(subtag))
				continue;

			// Text buffered from earlier siblings is written out before the next child is handled,
			// so runs keep document order.
			i = buffer.length();
			if(i != 0) {
				if(currentBlock == null) {
					currentBlock = new LayoutElement(styleIndex);
					currentBlock.data = "P";
					parent.children.add(currentBlock);
				}

				TextRun sText = getOrCreateTextRun(objectStyle, currentBlock);
				sText.appendText(buffer);

				buffer = "";
			}

			if(subtag.toUpperCase().equals("#TEXT")) {
				// &amp; is replaced after &lt; and &gt;, so "&amp;lt;" becomes the literal "&lt;"
				// rather than "<". Line breaks are removed, not turned into spaces.
				buffer += c.toString()
						.replaceAll("&times;", "*")
						.replaceAll("&apos;", "'")
						.replaceAll("&quot;", "\"")
						.replaceAll("&nbsp;", " ")
						.replaceAll("&lt;", "<")
						.replaceAll("&gt;", ">")
						.replaceAll("&amp;", "&")
						.replaceAll("&deg;", "°")
						.replaceAll("&middot;", "·")
						.replaceAll("\n", "")
						.replaceAll("\r", "");
			}
		}


		// Final flush for text after the last child; an empty buffer creates no block.
		i = buffer.length();
		if(i != 0) {
			if(currentBlock == null) {
				currentBlock = new LayoutElement(styleIndex);
				currentBlock.data = "P";
				parent.children.add(currentBlock);
			}

			TextRun sText;
			sText = getOrCreateTextRun(objectStyle, currentBlock);
			sText.appendText(buffer);
		}
	}

	/**
	 * Cells that build up one image row in addImage; they are copied into vtDataRow and then
	 * cleared.
	 */
	private Vector<LayoutElement> blocks;

	/**
	 * Recursive converter. title, meta, head and body nodes produce nothing, and neither do their
	 * children. Any tag not listed below recurses here and inherits objectStyle.
	 */
	private void processNode(Node node, LayoutElement parent, int styleIndex, AIObjectStyle parentStyle) {
		int i;
		String buffer = "";
		String tag = node.nodeName();

		if("title".equals(tag) || "meta".equals(tag))
			return;
		if("head".equals(tag) || "body".equals(tag)) {
			return;
		}


		AIObjectStyle objectStyle = new AIObjectStyle(parentStyle);

		// A new char shape and object style are registered for every tag once flags is nonzero,
		// even tags that change nothing, and styleIndex then points at the new entry.
		if(flags != 0) {
			AICharShape charShape = new AICharShape(htmlBlock.styleInfo.getCharShape(objectStyle.getCharShape()));

			if(tag.toUpperCase().equals("B") || tag.toUpperCase().equals("STRONG")) {
				if( (flags & AIHTML_CONVERT_BOLD) == AIHTML_CONVERT_BOLD)
					charShape.setBold(true);
			} else if(tag.toUpperCase().equals("I") || tag.toUpperCase().equals("EM")) {
				if( (flags & AIHTML_CONVERT_ITALIC) == AIHTML_CONVERT_ITALIC)
					charShape.setItalic(true);
			} else if(tag.toUpperCase().equals("U")) {
				if( (flags & AIHTML_CONVERT_UNDERLINE) == AIHTML_CONVERT_UNDERLINE)
					charShape.setUnderline(true);
			}

			objectStyle.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));
			styleIndex = htmlBlock.styleInfo.addObjectStyle(objectStyle);
		}

		for(Iterator<Node> j = node.childNodes().iterator(); j.hasNext(); ) {
			Node c = j.next();
			String subtag = c.nodeName();

			if(c.toString().equals(" ") || "#comment".equals(subtag)) {
				continue;
			}

			i = buffer.length();
			if(i != 0) {
				if(currentBlock == null) {
					currentBlock = new LayoutElement(styleIndex);
					currentBlock.data = "P";
					parent.children.add(currentBlock);
				}

				TextRun sText = getOrCreateTextRun(objectStyle, currentBlock);
				sText.appendText(buffer);

				buffer = "";
			}

			// Child tag names are upper-cased before comparison, so "p" and "P" take the same
			// branch.
			if(subtag.toUpperCase().equals("P")) {
				convertChildren(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("TABLE")) {
				convertTable(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("TR")) {
				convertRow(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("IMG")) {
				// The IMG block is attached only when addImage reports that an image was decoded.
				LayoutElement block = new LayoutElement(styleIndex);
				block.data = "IMG";
				if(addImage(c, block, null)) {
					parent.children.add(block);
				}
			} else if(subtag.toUpperCase().equals("DIV")) {
				convertNode(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("DL")) { // definition list
				processDefinitionList(c, parent, styleIndex, objectStyle);
			} else if (subtag.toUpperCase().equals("OL")) { // ordered list
				processOrderedList(c, parent, styleIndex, objectStyle);
			} else if (subtag.toUpperCase().equals("UL")) { // unordered list
				processUnorderedList(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("DT")) {
				// Clearing currentBlock makes the term start its own block instead of joining
				// earlier text.
				currentBlock = null;
				convertDefinitionTerm(c, parent, styleIndex, objectStyle);
			} else if (subtag.toUpperCase().equals("LI")) {
				currentBlock = null;
				convertListItem(c, parent, styleIndex, objectStyle);
			} else if (subtag.toUpperCase().equals("DD")) {
				currentBlock = null;
				convertDefinitionDesc(c, parent, styleIndex, objectStyle);
			} else if( subtag.toUpperCase().equals("H1") ||
					subtag.toUpperCase().equals("H2") ||
					subtag.toUpperCase().equals("H3") ||
					subtag.toUpperCase().equals("H4") ||
					subtag.toUpperCase().equals("H5") ||
					subtag.toUpperCase().equals("H6") ) {
				processHeading(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("FONT")) {
				convertFont(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("SPAN")) {
				convertSpan(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("BR")) {
				// BR makes sure a block and at least one Paragraph exist, marks the last Paragraph
				// enabled, and appends a fresh empty Paragraph after it.
				if(currentBlock == null) {
					currentBlock = new LayoutElement(styleIndex);
					currentBlock.data = "P";
					parent.children.add(currentBlock);
				}
				if(currentBlock.elements.isEmpty()) {
					Paragraph first = new Paragraph();
					currentBlock.elements.add(first);
				}
				Paragraph current = currentBlock.elements.get(currentBlock.elements.size() - 1);
				current.setEnabled(true);
				Paragraph next = new Paragraph();
				currentBlock.elements.add(next);
			} else if(subtag.toUpperCase().equals("SUB") ||
					subtag.toUpperCase().equals("SUP")) {
				applySubSuperscript(c, parent, styleIndex, objectStyle);
			} else if(subtag.toUpperCase().equals("#TEXT")) {
				buffer += textOf(c);
			} else {
				processNode(c, parent, styleIndex, objectStyle);
			}
		}

		// An input contributes its value attribute and then a state glyph: U+25A0 or U+25A1 for a
		// checked or unchecked checkbox, U+25CF or U+25CB for a radio. For example, a checked
		// checkbox with value "Y" gives "Y■". The early return skips the normal flush below.
		if(tag.equals("input")) {
			if(node.attr("value").equals("")) {
				//no value
			} else {
				buffer += node.attr("value");
			}
			if(node.attr("type").equals("checkbox")) {
				if(node.hasAttr("checked")) {
					buffer += (char) (0x25a0);
				} else {
					buffer += (char) (0x25a1);
				}
			}
			if (node.attr("type").equals("radio")) {
				if (node.hasAttr("checked")) {
					buffer += (char) (0x25cf);
				} else {
					buffer += (char) (0x25cb);
				}
			}
			i = buffer.length();
			if(i != 0) {
				if(currentBlock == null) {
					currentBlock = new LayoutElement(styleIndex);
					currentBlock.data = "P";
					parent.children.add(currentBlock);
				}
				// Enlarge the character height of the input value
				AIObjectStyle newStyle = new AIObjectStyle(objectStyle);
				AICharShape charShape = new AICharShape(htmlBlock.styleInfo.getCharShape(newStyle.getCharShape()));
				// The enlarged height is set on a copied char shape, so the shared parent shape
				// stays unchanged.
				charShape.setHeight(charShape.getHeight() + 6);

				newStyle.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));
				TextRun sText;
				sText = getOrCreateTextRun(newStyle, currentBlock);
				sText.appendText(buffer);
			}

			return;
		}

		// Flushes text gathered from the children of any node that is not an input.
		i = buffer.length();
		if(i != 0) {
			if(currentBlock == null) {
				currentBlock = new LayoutElement(styleIndex);
				currentBlock.data = "P";
				parent.children.add(currentBlock);
			}

			TextRun sText = getOrCreateTextRun(objectStyle, currentBlock);
			sText.appendText(buffer);
		}
	}




	/**
	 * Takes either an HTML img node or, when htmlImage is null, a raw urlSource string. It returns
	 * true only when an image was decoded. With a null targetBlock the image becomes rows in
	 * htmlBlock; otherwise the label and size go into targetBlock.
	 */
	private boolean addImage(Node htmlImage, LayoutElement targetBlock, String urlSource) {
		// Closes the open text block before the image, so text after the image starts a new block.
		trimTrailingEmptyLine(currentBlock);
		currentBlock = null;

		int height = 0;
		int width = 0;
		String src = "";


		if(htmlImage != null) {
			// Size attributes are overridden by OLDSTYLE height or width. OLDSTYLE has its spaces
			// removed, is split on ';' and then ':', and only pairs with two parts are kept. For
			// example "width: 120px;height:80px" yields keys width and height.
			height = parseLengthValue(htmlImage.attr("height"));
			width = parseLengthValue(htmlImage.attr("width"));

			Map<String, String> oldstyle = new HashMap<String, String>();

			String oldStyle = htmlImage.attr("OLDSTYLE");
			oldStyle = oldStyle.replaceAll(" ", "");

			String split[] = oldStyle.split(";");
			for(int i=0; i<split.length; i++) {
				String style[] = split[i].split(":");
				if(style.length == 2) {
					String key = style[0].trim().toLowerCase();
					String value = style[1].trim();
					oldstyle.put(key, value);
				}
			}

			if(!oldStyle.equals("")){
				if(oldstyle.get("height") != null) {
					height = parseLengthValue(oldstyle.get("height"));
				}
				if(oldstyle.get("width") != null) {
					width = parseLengthValue(oldstyle.get("width"));
				}
			}


			// An empty src stays empty and is rejected by the scheme check below, so the method
			// returns false.
			if(!(src=htmlImage.attr("src")).equals("")) {
			} else {
				src = "";
			}

		} else {
			// For a URL string, text before "http:" and one trailing ")" are dropped, leaving the
			// bare address.
			src = urlSource;
			int posHttp = src.indexOf("http:");
			if (posHttp != -1) {
				src = src.substring(posHttp);
			}
			if (src.length() > 1 && src.substring(src.length() - 1).endsWith(")")) {
				src = src.substring(0, src.length() - 1);
			}
		}

		boolean isUrlType = true;
		// 서버 자신의 주소일 때만 요청 쿠키를 함께 보낸다.
		boolean sendCookies = false;

		int pos;
		// Only about (when cgiUrl is nonempty), http, https and data sources go on; any other
		// scheme returns false. An about source gets cgiUrl prefixed and is marked to carry the
		// request cookies.
		if( (pos = src.indexOf(":")) == -1) {
			if(src.equals("about") && htmlBlock.cgiUrl.length() != 0) {
				src = htmlBlock.cgiUrl + src;
				sendCookies = true;
			} else if(src.equals("http") || src.equals("https")) {
			} else {
				return false;
			}
		} else if(src.substring(0, pos).equals("about") && htmlBlock.cgiUrl.length() != 0) {
			src = htmlBlock.cgiUrl + src.substring(pos + 1);
			sendCookies = true;
		} else if(src.substring(0, pos).equals("http") || src.substring(0, pos).equals("https")) {
		} else if(src.substring(0, pos).toLowerCase().equals("data") ) {
			isUrlType = false;
		} else {
			return false;
		}



		BufferedImage bufferedImg = null;
		HttpURLConnection httpURLConnection = null;

		// If opening the connection throws, httpURLConnection stays null. The read below then
		// fails, is logged, and leaves bufferedImg null, so the method returns false.
		if(isUrlType) {
			String urlString = ""+src;

			try {
				// 이미지 URL에 있는 이미지를 읽는다.
				URL url = new URL ( urlString );
				httpURLConnection = (HttpURLConnection) url.openConnection ();
				httpURLConnection.setRequestMethod ( "GET" );
				httpURLConnection.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded; charset=utf-8" );
				httpURLConnection.setUseCaches ( false );
				httpURLConnection.setDoOutput ( true );
				httpURLConnection.setDoInput ( true );

				//쿠키 헤더 설정
				if(!sendCookies) {
					String serverName = request.getRequest().getServerName();
					// Cookies also go along when the image host matches the request's server name,
					// ignoring case.
					sendCookies = serverName != null && url.getHost().equalsIgnoreCase(serverName);
				}
				if(sendCookies && request.getRequest().getCookies() != null) {
					List<Cookie> cookieList = Arrays.asList(request.getRequest().getCookies());
					StringBuffer cookieBuffer = new StringBuffer();
					for(Iterator<Cookie> i = cookieList.iterator(); i.hasNext(); ) {
						Cookie cookie = i.next();
						// Only cookies with a nonempty value are sent, joined as "name=value; ".
						if(!cookie.getValue().equals("")) {
							cookieBuffer.append(cookie.getName());
							cookieBuffer.append("=");
							cookieBuffer.append(cookie.getValue());
							cookieBuffer.append("; ");
						}
					}
					httpURLConnection.setRequestProperty("Cookie", cookieBuffer.toString());
				}

				// A non-200 response is only logged; the body is still read and may still decode.
				int responseCode = httpURLConnection.getResponseCode ();
				if(responseCode == HttpURLConnection.HTTP_OK) {
				} else {
					logError("#1010 url image get failed....");
				}
			} catch (Exception e) {
				logError("#1015 " + e);
			}

			InputStream is = null;
			try {
				is = httpURLConnection.getInputStream ();
				bufferedImg = ImageIO.read ( is );
			} catch (Exception e) {
				logError("#1020 " + e);
				logError("#1021 " + urlString);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						logError("#1022 " + e);
					}
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}

		} else {
			InputStream is = null;
			try {
				// The base64 text after the first comma is decoded and saved through
				// saveImageTemp, so src and the label become the saved file's URL, not the data
				// URL. If decoding fails, is stays null and ImageIO.read throws, which is logged.
				byte[] imageBytes = Base64.decode(src.split(",")[1].getBytes());

				is = new ByteArrayInputStream(imageBytes);
				src = saveImageTemp(imageBytes);
			} catch (Exception e) {
				logError("#1045 " + e);
			}

			try {
				bufferedImg = ImageIO.read(is);
			} catch (Exception e) {
				logError("#1050 " + e);
			}
		}


		if (bufferedImg != null) {

			// A missing dimension comes from pixels at 96 per inch converted to points at 72.
			// Integer division runs before Math.round, so 400 px gives 300 while 10 px gives 7,
			// not 8.
			if(height == 0 || width == 0) {
				int imageWidth = bufferedImg.getWidth();
				int imageHeight = bufferedImg.getHeight();

				bufferedImg.flush();

				// pixels to points
				if(width == 0) width = Math.round((imageWidth * 72) / 96);
				if(height == 0) height = Math.round((imageHeight * 72) / 96);
			}

			source = src;

			// Wider images are scaled to designWidth minus both margins, keeping the aspect ratio.
			// For example, with designWidth 600 and margin 20, an 800×400 image becomes 560×280.
			if(targetBlock == null) {
				int _width = width;
				int _height = height;

				final int MARGIN = htmlBlock.margin;

				if (_width > (htmlBlock.designWidth - (MARGIN << 1))) {
					_height = (_height * (htmlBlock.designWidth - (MARGIN << 1))
							/ _width);
					_width = htmlBlock.designWidth - (MARGIN << 1);
				}

				// A spacer row of type 3 goes before the image row when there are no rows yet or
				// the last row type is 0.
				if (htmlBlock.vtRowType.isEmpty()
						|| htmlBlock.vtRowType.lastElement().intValue() == 0) {

					Vector<LayoutElement> cols = new Vector<LayoutElement>();

					LayoutElement cellSpac = new LayoutElement(htmlBlock.styleIndex);
					cellSpac.label = "";

					cellSpac.width = htmlBlock.designWidth;

					cols.add(cellSpac);

					htmlBlock.vtRowType.add(3);
					htmlBlock.vtDataRow.add(cols);
				}
			
				LayoutElement cellImg = new LayoutElement(htmlBlock.styleIndex);
				cellImg.label = source;
				cellImg.width = _width;
				cellImg.depth = _height;
				cellImg.alignment = 1;
	
				blocks.add(cellImg);
	
				htmlBlock.vtDataRow.add(new Vector<LayoutElement>(blocks));
	
				htmlBlock.vtRowType.add(2);
				
				blocks.clear();
				
				// This test always passes because type 2 was just added, so a type 3 spacer row
				// always follows the image row.
				if (!htmlBlock.vtRowType.isEmpty()
						&& htmlBlock.vtRowType.lastElement().intValue() == 2 ) {

					Vector<LayoutElement> cols = new Vector<LayoutElement>();

					LayoutElement cellSpac = new LayoutElement(htmlBlock.styleIndex);
					cellSpac.label = "";
					cellSpac.width = htmlBlock.designWidth;
					cols.add(cellSpac);

					htmlBlock.vtRowType.add(3);
					htmlBlock.vtDataRow.add(cols);
				}

			} else {
				targetBlock.label = source;

				if (urlSource == null) {
					// depth is a percentage scale, indent a height limit
					width = (width * depth) / 100;
					height = (height * depth) / 100;

					if (indent != 0 && height > indent) {
						width = (width * (indent - 4)) / height;
						height = indent - 4;
					}

					targetBlock.width = width;
					targetBlock.depth = height;
				} else {
					targetBlock.width = width;
					targetBlock.depth = height;
				}
			}

			// source holds src only while the image cell is built.
			source = "";
		}

		return bufferedImg != null;
	}


	/**
	 * Writes the bytes to the image directory as "htmltag<random>-<yyMMddhhmmssSSS>.png", where
	 * the random int may be negative and hh is the 12-hour clock. It returns a URL made of
	 * getURL2, the call tag and a nameTag parameter holding the encrypted path, or "" if
	 * encryption or writing fails.
	 */
	private String saveImageTemp(byte[] imageBytes) {
		FileOutputStream fOutput = null;
		String fileName = "";

		Random rand = new Random();
		int randNum = rand.nextInt();
		Calendar calendar = Calendar.getInstance();

		StringBuilder sb = new StringBuilder();
		sb.append("htmltag" + String.format("%d", randNum) + "-");
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddhhmmssSSS");
		sb.append(formatter.format(calendar.getTime()) + ".");
		fileName = sb.toString();
		String imageDirPath = AIScriptManager.aiURL.getImagePath();

		fileName += "png";
		String filePath = imageDirPath + fileName;

		String fileParam = "";
		try {
			fileParam = AICipherAES128.encrypt(filePath);
		} catch (Exception e1) {
			logError("#1055 " + e1);
			return "";
		}
		StringBuffer url = new StringBuffer();
		url.append(request.getURL2());
		url.append(AIScriptManager.aiURL.getFlashCallTag());

		// The parameter is joined with "&" when the call tag already has a query string, otherwise
		// with "?".
		if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
			url.append("&nameTag=");
		} else {
			url.append("?nameTag=");
		}

		url.append(fileParam);

		try {
			fOutput = new FileOutputStream(filePath);
			fOutput.write(imageBytes);
		} catch (IOException e) {
			logError("#1035 " + e);
			return "";
		} finally {
			if (fOutput != null) {
				try {
					fOutput.close();
				} catch (IOException e) {
					logError("#1036 " + e);
				}
			}
		}


		return url.toString();
	}


	/**
	 * Holds the style tables, row vectors, designWidth, margin and cgiUrl that the converters and
	 * addImage write into.
	 */
	private AIHtmlBlock htmlBlock;
	private double scale;
	/**
	 * In addImage, depth is a percentage scale and indent a height cap, both applied only to img
	 * nodes with a target block.
	 */
	private int currentBlockIndex, depth, indent;
	private String source;
	private String htmlText;
	private LayoutElement currentBlock;


	private List<CssRule> rules;
	private Map<String, Integer> colorMap;
	private String bulletStyle;
	private int counter = 0;

	/**
	 * Returns true when an oldstyle or style declaration whose name starts with display or
	 * overflow has the value none or hidden, ignoring case. oldstyle is checked first. For example
	 * "overflow-x:hidden" returns true and "display:block" returns false.
	 */
	private static boolean isHidden(Node el) {
		String oldStyle = null, style = null;

		if (!(oldStyle = el.attr("oldstyle")).equals("")) {
			String[] split = oldStyle.split(";");
			for (int i = 0; i < split.length; i++) {
				if (split[i] == null)
					continue;

				if (split[i].toLowerCase().trim().startsWith("display")
						|| split[i].toLowerCase().trim().startsWith("overflow")) {
					String[] _split = split[i].split(":");
					if ("none".equals(_split[1].trim().toLowerCase())
							|| "hidden".equals(_split[1].trim().toLowerCase()))
						return true;
				}
			}
		}
		if (!(style = el.attr("style")).equals("")) {
			String[] split = style.split(";");
			for (int i = 0; i < split.length; i++) {
				if (split[i] == null)
					continue;

				if (split[i].toLowerCase().trim().startsWith("display")
						|| split[i].toLowerCase().trim().startsWith("overflow")) {
					String[] _split = split[i].split(":");
					if ("none".equals(_split[1].trim().toLowerCase())
							|| "hidden".equals(_split[1].trim().toLowerCase()))
						return true;
				}
			}
		}

		return false;
	}

}
