package com.valtator.html;
import ai.org.jsoup.nodes.Node;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AICipherAES128;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIScriptManager;
import com.valtator.manager.AIreqres;
import com.valtator.manager.Base64;
import com.valtator.manager.TextParagraph;
import com.valtator.manager.TextRun;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
	private AIreqres reqres;

	private Logger logger;
	private Vector<ReportCell> blocks;
	private String text;
	private String cellText;
	private AIHtmlBlock block;
	private Map<String, Integer> styleIndexes;

	private double scale;
	// bit 0x10 : b, strong
	// bit 0x20 : i, em
	// bit 0x40 : u
	private int styleFlags;

	private int baseFontSize;
	private int imageScalePercent;
	private int cellDepth;
	private String tagName;
	private List<CssStyle> pending;

	private ReportCell currentBlock;

	private int counter = 0;

	private void convertSubSup(Node node, ReportCell parentCell, int styleIndex, AIObjectStyle parentStyle) {
		// 스타일이 최종 상위 셋팅이다.
		AIObjectStyle objectStyle = new AIObjectStyle(parentStyle);

		if (styleFlags != 0) {
			// 최종적용될 스타일 추출
			AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(objectStyle.getCharShape()));

			// sub, sup 설정
			String name = node.nodeName();

			if (name.toUpperCase().equals("SUB")) {
				charShape.setFontScript(1);
			} else if (name.toUpperCase().equals("SUP")) {
				charShape.setFontScript(2);
			}

			int charShapeId = block.styleInfo.addCharShape(charShape);

			objectStyle.setCharShape(charShapeId);

			styleIndex = block.styleInfo.addObjectStyle(objectStyle);
		}

		String text = "";

		for (Iterator iterator = node.childNodes().iterator(); iterator.hasNext();) {
			Node child = (Node) iterator.next();
			String name = child.nodeName();

			if (child.toString().equals(" ") == true)
				continue;

			// <op></op> 와 text 가 같이 있을경우 텍스트 처리후 현재 object 인 <p></p>
			// 처리시작
			if (text.length() != 0) {
				if (currentBlock == null) {
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					parentCell.children.add(currentBlock);
				}

				TextRun charRun = appendCharRun(objectStyle, currentBlock);
				charRun.appendText(text);
				text = "";
			}

			// 텍스트 추출

			if (name.toUpperCase().equals("#TEXT")) {
				text += child.toString().replaceAll("&times;", "*").replaceAll("&apos;", "\'").replaceAll("&quot;", "\"")
						.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&")
						.replaceAll("&deg;", "°").replaceAll("&middot;", "·").replaceAll("\n", "").replaceAll("\r", "");
			}
		}

		// 모든 자식노드들을 검색하고 난후 존재하는 텍스트가 존재하면 마저 처리한다.
		if (text.length() != 0) {
			if (currentBlock == null) {
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "P";
				parentCell.children.add(currentBlock);
			}

			TextRun charRun = appendCharRun(objectStyle, currentBlock);
			charRun.appendText(text);
			text = "";
		}
	}

	@SuppressWarnings("unchecked")
	private void convertInline(Node node, ReportCell parentCell, int styleIndex, AIObjectStyle parentStyle) {
		String tagName = node.nodeName();

		// title, meta, head, body 태그는 변환하지 않는다.
		if ("title".equals(tagName) || "meta".equals(tagName) || "head".equals(tagName) || "body".equals(tagName))
			return;

		// 스타일이 최종 상위 셋팅이다.
		AIObjectStyle objectStyle = new AIObjectStyle(parentStyle);

		if (styleFlags != 0) {
			// 최종적용될 스타일 추출
			AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(objectStyle.getCharShape()));

			// 굵게 설정
			if (((tagName.toUpperCase().equals("B")) || (tagName.toUpperCase().equals("STRONG")))
					&& ((this.styleFlags & 0x10) == 16)) {
				charShape.setBold(true);
			}
			// 기울임 설정
			else if (((tagName.toUpperCase().equals("I")) || (tagName.toUpperCase().equals("EM")))
					&& ((this.styleFlags & 0x20) == 32)) {
				charShape.setItalic(true);
			}
			// 밑줄 설정
			else if ((tagName.toUpperCase().equals("U")) && ((this.styleFlags & 0x40) == 64)) {
				charShape.setUnderline(true);
			}

			int charShapeId = block.styleInfo.addCharShape(charShape);
			objectStyle.setCharShape(charShapeId);

			styleIndex = block.styleInfo.addObjectStyle(objectStyle);
		}

		String text = "";

		for (Iterator iterator = node.childNodes().iterator(); iterator.hasNext();) {
			Node child = (Node) iterator.next();
			String name = child.nodeName();

			if (child.toString().equals(" ") == true)
				continue;

			// <op></op> 와 text 가 같이 있을경우 텍스트 처리후 현재 object 인 <p></p>
			// 처리시작
			if (text.length() != 0) {
				if (currentBlock == null) {
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					parentCell.children.add(currentBlock);
				}

				TextRun charRun = appendCharRun(objectStyle, currentBlock);
				charRun.appendText(text);
				text = "";
			}

			// p 태그가 나타나면.. line break 된다.
			if (name.toUpperCase().equals("P")) {
				currentBlock = null;
				applyCellStyle(child, parentCell, styleIndex, objectStyle);
			}

			// table 태그가 나타나면.. line break 된다.
			else if (name.toUpperCase().equals("TABLE")) {
				currentBlock = null;
				applyTextStyle(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("TR")) {
				parseTableRow(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("IMG")) {
				currentBlock = null;
				ReportCell imgCell = new ReportCell(styleIndex);
				imgCell.note = "IMG";
				loadImage(child, imgCell, null);
				parentCell.children.add(imgCell);
			}

			// 하위레벨이 div 와 div 처리를 한다.
			else if (name.toUpperCase().equals("DIV")) {
				currentBlock = null;
				convertDivContent(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("DL")) {
				currentBlock = null;
				renderDefinitionList(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("OL")) {
				currentBlock = null;
				renderOrderedList(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("UL")) {
				currentBlock = null;
				renderUnorderedList(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("DT")) {

				currentBlock = null;
				processDefinitionTerm(child, parentCell, styleIndex, objectStyle);
			}

			// li 와 li 처리
			else if (name.toUpperCase().equals("LI")) {
				currentBlock = null;
				convertListItem(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("DD")) {
				currentBlock = null;
				processDefinitionDescription(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("H1") || name.toUpperCase().equals("H2")
					|| name.toUpperCase().equals("H3") || name.toUpperCase().equals("H4") || name.toUpperCase().equals("H5")
					|| name.toUpperCase().equals("H6")) {
				currentBlock = null;
				convertHeading(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("FONT")) {
				processFont(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("SPAN")) {
				processSpan(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("BR")) {
				if (currentBlock == null) {
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					parentCell.children.add(currentBlock);
				}

				// 빈 문단이 존재하면 새로운 문단을 만들어준다.
				if (currentBlock.items.isEmpty() == true) {
					TextParagraph paragraph = new TextParagraph();
					currentBlock.items.add(paragraph);
				}

				TextParagraph paragraph = currentBlock.items.get(currentBlock.items.size() - 1);

				paragraph.setWrapped(true);

				TextParagraph wrappedParagraph = new TextParagraph();

				currentBlock.items.add(wrappedParagraph);
			}

			else if (name.toUpperCase().equals("SUB") || name.toUpperCase().equals("SUP")) {
				convertSubSup(child, parentCell, styleIndex, objectStyle);
			} else {

				// 텍스트 추출

				if (name.toUpperCase().equals("#TEXT")) {
					text += child.toString().replaceAll("&times;", "*").replaceAll("&apos;", "\'")
							.replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ").replaceAll("&lt;", "<")
							.replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll("&deg;", "°")
							.replaceAll("&middot;", "·").replaceAll("\n", "").replaceAll("\r", "");
				} else {
					convertInline(child, parentCell, styleIndex, objectStyle);
				}
			}
		}

		// 모든 자식노드들을 검색하고 난후 존재하는 텍스트가 존재하면 마저 처리한다.
		if (text.length() != 0) {
			if (currentBlock == null) {
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "P";
				parentCell.children.add(currentBlock);
			}

			TextRun charRun = appendCharRun(objectStyle, currentBlock);
			charRun.appendText(text);
			text = "";
		}
	}

	// node - 현재 아이템 (null 이면 src 를 이미지 주소로 사용)
	// cell - 이미지를 담을 셀 (null 이면 새 행으로 추가)
	// result == false - 지원하지 않는 주소
	private boolean loadImage(Node node, ReportCell cell, String src) {
		String imageUrl = "";
		int cssWidth = 0;
		int cssHeight = 0;

		if (node != null) {
			cssHeight = parseLength(node.attr("height"));
			cssWidth = parseLength(node.attr("width"));

			// height:7px;border: 0px none;width:63px;background-color:red;text-
			// indent:100px;text-align:center;line-height:110%
			Map<String, String> styleMap = new HashMap<String, String>();
			String style = node.attr("OLDSTYLE").replaceAll(" ", "");
			String[] items = style.split(";");

			for (int i = 0; i < items.length; i++) {
				String[] token = items[i].split(":");

				if (token.length != 2)
					continue;

				styleMap.put(token[0].trim().toLowerCase(), token[1].trim());
			}

			if (!style.equals("")) {
				if (styleMap.get("height") != null)
					cssHeight = parseLength(styleMap.get("height"));

				if (styleMap.get("width") != null)
					cssWidth = parseLength(styleMap.get("width"));
			}

			String imageSrc;

			if (!(imageSrc = node.attr("src")).equals(""))
				imageUrl = imageSrc;
		}

		else {
			imageUrl = src;

			int index = src.indexOf("http:");

			if (index != -1)
				imageUrl = imageUrl.substring(index);

			// 끝의 ')' 를 제거한다.
			if ((imageUrl.length() > 1) && imageUrl.substring(imageUrl.length() - 1).endsWith(")"))
				imageUrl = imageUrl.substring(0, imageUrl.length() - 1);
		}

		// false 이면 data: 주소 (base64 이미지)
		boolean isRemote = true;
		// 서버 자신의 주소일 때만 요청 쿠키를 함께 보낸다.
		boolean sendCookies = false;
		int infoOrLoc;

		if ((infoOrLoc = imageUrl.indexOf(":")) == -1) {
			if (imageUrl.equals("about") && block.cgiUrl.length() != 0) {
				imageUrl = block.cgiUrl + imageUrl;
				sendCookies = true;
			} else if (imageUrl.equals("http") || imageUrl.equals("https")) {
				// 그대로 사용
			} else {
				return false;
			}
		} else {
			String infoOrLoca_Identifier = imageUrl.substring(0, infoOrLoc);

			if (infoOrLoca_Identifier.equals("about") && block.cgiUrl.length() != 0) {
				imageUrl = block.cgiUrl + imageUrl.substring(infoOrLoc + 1);
				sendCookies = true;
			} else if (infoOrLoca_Identifier.equals("http") || infoOrLoca_Identifier.equals("https")) {
				// 그대로 사용
			} else if (!infoOrLoca_Identifier.toLowerCase().equals("data")) {
				return false;
			} else {
				isRemote = false;
			}
		}

		BufferedImage image = null;

		if (isRemote) {
			String tmpUrl = imageUrl;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(tmpUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				if (!sendCookies) {
					String serverName = reqres.getRequest().getServerName();
					sendCookies = serverName != null && url.getHost().equalsIgnoreCase(serverName);
				}
				if (sendCookies && reqres.getRequest().getCookies() != null) {
					Iterator<Cookie> eCookies = Arrays.asList(reqres.getRequest().getCookies()).iterator();
					StringBuffer cookies = new StringBuffer();
					while (eCookies.hasNext()) {
						Cookie cooky = (Cookie) eCookies.next();
						if (cooky.getValue().equals(""))
							continue;
						cookies.append(cooky.getName()).append("=").append(cooky.getValue()).append("; ");
					}
					connection.setRequestProperty("Cookie", cookies.toString());

				}
				int responseCode = connection.getResponseCode();

				if (responseCode != HttpURLConnection.HTTP_OK) {
					logError("#1010 url image get failed....");
				}

			} catch (Exception e) {
				logError("#1015 " + e);
			}
			try {
				image = ImageIO.read(connection.getInputStream());
			} catch (Exception e) {
				logError("#1020 " + e);
				logError("#1021 " + tmpUrl);
			}

		} else {
			ByteArrayInputStream in = null;

			try {
				byte[] data = Base64.decode(imageUrl.split(",")[1].getBytes());

				in = new ByteArrayInputStream(data);

				// 이미지를 파일로 저장하고 표시용 url 을 얻는다.
				imageUrl = saveImageBytes(data);
			} catch (Exception e) {
				logError("#1045 " + e);
			}

			try {
				image = ImageIO.read(in);
			} catch (Exception e) {
				logError("#1050 " + e);
			}
		}

		if (image != null) {
			if (cssWidth == 0 || cssHeight == 0) {
				int width = image.getWidth();
				int height = image.getHeight();
				image.flush();

				// 픽셀(96dpi) 을 포인트(72dpi) 로 변환
				if (cssWidth == 0) {
					cssWidth = Math.round(width * 72 / 96);
				}

				if (cssHeight == 0) {
					cssHeight = Math.round(height * 72 / 96);
				}

			}

			text = imageUrl;

			if (cell == null) {
				final int margin = (int) Math.round(block.margin * 1.4);
				if (cssWidth > (block.designWidth - (margin * 2))) {
					cssHeight = cssHeight * (block.designWidth - (margin * 2)) / cssWidth;
					cssWidth = block.designWidth - (margin * 2);
				}

				if (block.vtRowType.isEmpty() || block.vtRowType.lastElement() == 0) {
					Vector vector = new Vector();
					ReportCell item = new ReportCell(block.styleIndex);
					item.text = "";
					item.leftOffset = block.designWidth;
					vector.add(item);
					block.vtRowType.add(3);
					block.vtDataRow.add(vector);
				}

				ReportCell item = new ReportCell(block.styleIndex);
				item.text = text;
				item.leftOffset = cssWidth;
				item.colSpan = cssHeight;
				item.rowSpan = 1;

				blocks.add(item);

				block.vtDataRow.add(blocks);
				block.vtRowType.add(2);
				blocks.clear();

				if (block.vtRowType.isEmpty() == false && block.vtRowType.lastElement() == 2) {
					Vector vector = new Vector();
					ReportCell item1 = new ReportCell(block.styleIndex);
					item1.text = "";
					item1.leftOffset = block.designWidth;
					vector.add(item1);

					block.vtRowType.add(3);
					block.vtDataRow.add(vector);
				}
			} else {
				cell.text = text;

				if (src == null) {
					cell.leftOffset = cssWidth * imageScalePercent / 100;
					cell.colSpan = cssHeight * imageScalePercent / 100;

					if (cellDepth != 0 && cell.colSpan > cellDepth) {
						cell.leftOffset = (cell.leftOffset * (cellDepth - 4)) / cell.colSpan;
						cell.colSpan = (cellDepth - 4);
					}
				} else {
					cell.leftOffset = cssWidth;
					cell.colSpan = cssHeight;
				}
			}

			text = "";
		}

		return true;
	}

	private String saveImageBytes(byte[] data) {
		FileOutputStream out = null;

		Random generator = new Random();
		int randomNumber = generator.nextInt();
		String name = "htmltag";
		String tmp = String.format("%d", randomNumber);

		StringBuilder sb = new StringBuilder();
		sb.append(name).append(tmp).append("-");

		final String TIME_STRING_FORMAT = "yyMMddhhmmssSSS";
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_STRING_FORMAT);
		String timeName = dateFormat.format(calendar.getTime());

		sb.append(timeName).append(".png");
		name = sb.toString();
		String path = AIScriptManager.aiURL.getImagePath() + name;
		String tn = "";
		try {
			tn = AICipherAES128.encrypt(path);
		} catch (Exception e3) {
			logError("#1055 " + e3);
			return "";
		}

		// Display url
		StringBuffer url = new StringBuffer();
		url.append(reqres.getURL2());
		url.append(AIScriptManager.aiURL.getFlashCallTag());

		if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
			url.append("&nameTag=");
		else
			url.append("?nameTag=");

		url.append(tn);

		try {
			out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (IOException e) {
			logError("#1035 " + e);

			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					logError("#1036 " + e);
				}
			}

			return "";
		}

		return url.toString();
	}

	private static boolean isHidden(Node node) {

		String style = node.attr("oldstyle").replace(" ", "");

		if (style.indexOf("display:none") != -1)
			return true;

		style = node.attr("style").replace(" ", "");

		if (style.indexOf("display:none") != -1)
			return true;

		return false;
	}

}
