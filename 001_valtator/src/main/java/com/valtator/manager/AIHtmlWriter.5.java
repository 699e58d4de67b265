package com.valtator.manager;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspWriter;

import sun.net.www.protocol.https.Handler;

public final class AIHtmlWriter {

	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private JspWriter out = null;
	private StringBuilder html;
	private AIreqres re;

	private BufferedImage fetchImage(String url) {
		BufferedImage image = null;
		try {
			URL url1;
			String props = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
			HttpURLConnection con = null;
			if (props != null && props.indexOf("weblogic") != -1) {
				String[] tmp = props.split(",");
				if (tmp.length > 1) {
					url1 = new URL("https", tmp[1], AIFunction.atoi(tmp[2]), url, new Handler());
					con = (HttpURLConnection) url1.openConnection();
				} else {
					url1 = new URL(url);
					con = (HttpURLConnection) url1.openConnection();
				}
			} else {
				url1 = new URL(url);
				con = (HttpURLConnection) url1.openConnection();
			}
			con.setRequestMethod("GET");
			// forward the caller's cookies so the image request shares its session
			if (re.getRequest().getCookies() != null) {
				Iterator it = Arrays.asList(re.getRequest().getCookies()).iterator();
				Cookie c;
				StringBuilder cookie = new StringBuilder();
				while (it.hasNext()) {
					c = (Cookie) it.next();
					if(!c.getValue().equals("")){
						cookie.append(c.getName()).append("=").append(c.getValue()).append("; ");
					}
				}

				con.setRequestProperty("Cookie", cookie.toString());
			}			

			int responseCode = con.getResponseCode();
			if (responseCode != 200) {
				logError("#1014 url image get failed....");
				return null;
			}
			image = ImageIO.read(con.getInputStream());
		} catch (Exception e) {
			logError("#1015 " + url + " " + e);
		}
		return image;
	}

	private static double scaleFactor(AIDrawObj od, BufferedImage bm) {
		double nWidth = (bm.getWidth() * 72.0) / 96.0 ;
		double nHeight = ((bm.getHeight() * 72.0) / 96.0) ;	
		double scaleX = od.width / nWidth;
		double scaleY = od.height / nHeight; 

		double nScale = scaleX < scaleY ? scaleX : scaleY;
		return nScale;
	}
	
	private static String gridPosition(int i){
		String str;
		if(i==0)
			str="0,0";
		else if(i==1)
			str="0,1";
		else if(i==2)
			str="0,2";
		else if(i==3)
			str="1,0";
		else if(i==5)
			str="1,2";
		else if(i==6)
			str="2,0";
		else if(i==7)
			str="2,1";
		else if(i==8)
			str="2,2";
		else
			str="1,1";
		return str;
	}
	
	private static int alignOffset(int align, int pos, int dim, int total)
	{
		if (align == 0)
			return pos;
		else if (align == 1)
			pos += (dim - total) / 2;
		else
			pos += dim - total;
		return pos;
	}

	private static int shiftForAlign(int align, int basePos, int boxSize, int textSize)
	{
		if (align == 0)
			return basePos;
		else if (align == 1)
			basePos += (boxSize - textSize) / 2;
		else
			basePos += boxSize - textSize;

		return basePos;
	}

	private void renderParagraph(AIObjectStyle style, List<Paragraph> paraList, int width, int height) {
		AIParaShape paraShape = styleInfo.getParaShape(style.paraShape);
		if (paraShape.rotation == 90 || paraShape.rotation == -90) {
			// rotated text is drawn on a canvas by script
			int new_width = width - paraShape.leftMargin - paraShape.rightMargin;
			int new_height = height - paraShape.topMargin - paraShape.bottomMargin;
			
			StringBuilder _js = new StringBuilder();
			int id = new Random().nextInt();
			String cellId = String.format("cell_%d", id);
			
			_js.append("\r\n\u003ccanvas id=\"").append(cellId).append("\" width=\"").append(String.format("%dpx", new_width * 96 / 72)).append("\" height=\"").append(String.format("%dpx", new_height * 96 / 72)).append("\"");
			_js.append(" style=\"position:relative;left:0pt;top:0pt;z-index:10;\">\r\n");
			_js.append("\u003cscript\u003e\r\ninitCanvas(\"").append(cellId).append("\")\r\n");
			_js.append("setRotation(").append(-paraShape.rotation).append(");\r\n");
			html.append(_js.toString());
			html.append(buildDrawTextScript(style, paraList, 0, 0, new_width, new_height));
			html.append("\u003c/script\u003e\r\n\u003c/canvas\u003e\r\n");

		} else {
			int paddingVert = 0;
			int paddingHorz = 0;
			
			AIBorderShape topBorder = styleInfo.getBorderShape(style.topBorder);
			AIBorderShape bottomBorder = styleInfo.getBorderShape(style.bottomBorder);
			AIBorderShape leftBorder = styleInfo.getBorderShape(style.leftBorder);
			AIBorderShape rightBorder = styleInfo.getBorderShape(style.rightBorder);

			if(topBorder.type != 0){
				if(topBorder.type != 8)
					paddingVert += (int) topBorder.width + 1;
				else
					paddingVert += 3;
			}
			if(bottomBorder.type != 0){
				if(bottomBorder.type != 8)
					paddingVert += (int) bottomBorder.width + 1;
				else
					paddingVert += 3;
			}
			if(leftBorder.type != 0){
				if(leftBorder.type != 8)
					paddingHorz += (int) leftBorder.width + 1;
				else
					paddingHorz += 3;
			}
			if(rightBorder.type != 0){
				if(rightBorder.type != 8)
					paddingHorz += (int) rightBorder.width + 1;
				else
					paddingHorz += 3;
			}
						
			int borderPadVert = paddingVert/2 + paraShape.topMargin + paraShape.bottomMargin;
			int borderPadHorz = paddingHorz/2 + paraShape.leftMargin + paraShape.rightMargin;

			// total height of the lines, the last one without its line spacing
			int textHeight = 0;
			int lineCount = paraList.size();
			for (int j = 0; j < lineCount; j++) {
				textHeight = (int) (textHeight + paraList.get(j).getWidth(j != lineCount - 1));
			}
			if (textHeight > height - borderPadVert) {
				textHeight = height - borderPadVert;
			}
			if (textHeight == height) {
				textHeight = height - 1;
			}

			if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
				if (!"cheil".equals(AIScriptManager.aiProps.getProperties("company.name"))) {
					html.append(String.format("<div style=\"position:relative; width:%dpt; height:%dpt; white-space:pre;\">",
							width - borderPadHorz, textHeight));
				} else {
					// pull the block up by the first line's spacing
					int marginTop = (int) Math.floor(paraList.get(0).getWidth(true) - paraList.get(0).getWidth(false));
					html.append(String.format("<div style=\"position:relative; width:%dpt; height:%dpt; white-space:pre; margin-top:-%dpt;\">",
							width - borderPadHorz, textHeight, marginTop));
				}
			} else {
				html.append(String.format("<div style=\"position:relative; width:%dpt; height:%dpt;\">",
						width - borderPadHorz, textHeight));
			}

			AICharShape charShape = styleInfo.getCharShape(style.charShape);
			int paraCount = paraList.size();
			for (int i = 0; i < paraCount; i++) {
				Paragraph para = paraList.get(i);
				if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
					para.size();
				}
				int runCount = para.size();
				for (int j = 0; j < runCount; j++) {
					TextRun run = para.getRun(j);
					AICharShape chsp = styleInfo.getCharShape(run.getStyle());
					// only what differs from the cell's own character shape is written as markup
					int differenceFlag = charShape.getDifferenceFlag(chsp);
					if (differenceFlag != 0) {
						StringBuilder spanStyle = new StringBuilder();
						if ((differenceFlag & 1) == 1 || (differenceFlag & 2) == 2 || (differenceFlag & 4) == 4) {
							html.append("<span style='");
							if ((differenceFlag & 1) == 1) {
								spanStyle.append("font-family:").append(styleInfo.getFontFace(chsp.getFontFace()));
							}
							if ((differenceFlag & 2) == 2) {
								if (spanStyle.length() != 0) {
									spanStyle.append(";");
								}
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									spanStyle.append("font-size:").append(chsp.getHeight())
											.append(String.format("pt;line-height:%d%%", paraShape.lineSpacing));
								} else {
									spanStyle.append("font-size:").append(chsp.getHeight())
											.append(String.format("pt;line-height:%d%%", paraShape.lineSpacing));
								}
							}
							if ((differenceFlag & 4) == 4) {
								if (spanStyle.length() != 0) {
									spanStyle.append(";");
								}
								spanStyle.append("color:").append(AIFunction.getRGBString(chsp.fontColor)).append(";");
								if (run.backColor != -1) {
									spanStyle.append("background-color:").append(AIFunction.getRGBString(run.backColor)).append(";");
								}
							}
							html.append(spanStyle + "'>");
						}
						if ((differenceFlag & 8) == 8) {
							if (chsp.bold) {
								html.append("<b>");
							} else {
								html.append("<span style='font-weight:normal'>");
							}
						}
						if ((differenceFlag & 0x10) == 16) {
							if (chsp.italic) {
								html.append("<i>");
							} else {
								html.append("<span style='font-style:normal'>");
							}
						}
						if ((differenceFlag & 0x20) == 32) {
							if (chsp.underline) {
								html.append("<u>");
							} else {
								html.append("<span style='text-decoration:none'>");
							}
						}
						if ((differenceFlag & 0x80) == 128) {
							if (chsp.fontScript == 1) {
								html.append("<sub>");
							} else if (chsp.fontScript == 2) {
								html.append("<sup>");
							}
						}
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
							html.append(run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						} else {
							html.append(run.getText().replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;")
									.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						}
						if ((differenceFlag & 0x20) == 32) {
							if (chsp.underline) {
								html.append("</u>");
							} else {
								html.append("</span>");
							}
						}
						if ((differenceFlag & 0x10) == 16) {
							if (chsp.italic) {
								html.append("</i>");
							} else {
								html.append("</span>");
							}
						}
						if ((differenceFlag & 8) == 8) {
							if (chsp.bold) {
								html.append("</b>");
							} else {
								html.append("</span>");
							}
						}
						if ((differenceFlag & 0x80) == 128) {
							if (chsp.fontScript == 1) {
								html.append("</sub>");
							} else if (chsp.fontScript == 2) {
								html.append("</sup>");
							}
						}
						if (spanStyle.length() != 0) {
							html.append("</span>");
						}
					} else if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
						html.append(run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
					} else {
						html.append(run.getText().replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;")
								.replaceAll(">", "&gt;"));
					}
				}
				if (i < paraCount - 1 || para.lineBreak) {
					html.append("<br/>");
				}
			}
			html.append("</div>");
		}
	}

	private String buildDrawTextScript(AIObjectStyle style, List<Paragraph> paraList, int x, int y, int width, int height) {
		StringBuilder buf = new StringBuilder();
		AIParaShape paraShape = styleInfo.getParaShape(style.paraShape);

		if (paraList == null || paraList.isEmpty()) {
			return buf.toString();
		}

		double totalPos = 0.0;
		int textPos = 0;
		int i;

		for (i = 0; i < paraList.size(); i++) {
			if (i == paraList.size() - 1) {
				totalPos += paraList.get(i).baseWidth;
			} else {
				totalPos += paraList.get(i).baseWidth * paraShape.lineSpacing / 100.0F;
			}
		}
		String textAlign = "left";

		if (paraShape.align == 0) { // left
			if (paraShape.rotation == 90) {
				textPos = x;
			} else {
				if (paraList.size() == 1) {
					textPos = -(int) (x + totalPos);
				} else if (paraList.size() == 2) {
					textPos = -(int) (x + totalPos + 2);
				} else {
					textPos = -(int) (x + totalPos + 3);
				}
				if (textPos > 0) {
					textPos = 0;
				}
			}
		} else if (paraShape.align == 2) { // right
			if (paraShape.rotation == 90) {
				textPos = (int) (x + width - totalPos);
				if (textPos < 0) {
					textPos = 0;
				}
			} else {
				textPos = -(x + width);
			}
		} else { // center
			if (paraShape.rotation == 90) {
				textPos = (int) (x + (width - totalPos) / 2.0);
				if (textPos < 0) {
					textPos = 0;
				}
			} else {
				textPos = -(int) (x + (width + totalPos) / 2.0);
				if (textPos > 0) {
					textPos = 0;
				}
			}
		}
		DecimalFormat df = new DecimalFormat("0.00");
		
		for (i = 0; i < paraList.size(); i++){
			Paragraph para = paraList.get(i);
			
			int yPos = 0;
			int runCount = para.size();

			if(style.vertAlign == 2) { // bottom
				if (paraShape.rotation == 90){
					yPos =  -(y + height);
				}else{
					yPos =  (int) (y + height - para.spacingBefore);
				}
			}
			else if (style.vertAlign == 0){ // top
				if (paraShape.rotation == 90){
					yPos =  (int) -(y + para.spacingBefore);
				}else{
					yPos =  y;
				}
			}
			else{ // middle
				if (paraShape.rotation == 90){
					yPos =  (int) -(y + height - (height - para.spacingBefore) / 2.0f);
				}else{
					yPos =  (int) (y + (height - para.spacingBefore) / 2.0f);
				}
			}

			int nextPos = yPos;

			for (int p = 0; p < runCount; p++) {
				TextRun runp = para.getRun(p);
				AICharShape chsp = styleInfo.getCharShape(runp.getStyle());
				float nFontSize = (float) (chsp.height * 96.0 / 72.0);
				
				if(chsp.height == 8){
					nFontSize = 11.0F;
				}
				String fontAttr = "";
				String underlineText = "false";
				if (chsp.italic) {
					fontAttr += "italic ";
				}
				if (chsp.bold) {
					fontAttr += "bold ";
				}
				if (chsp.underline) {
					underlineText = "true";
				}
				
				String fontSize;
				if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null){
					fontSize = fontAttr + String.format("%.0f", nFontSize) + "px ";
				}else{
					fontSize = fontAttr + chsp.height + "pt ";
				}
				String font = fontSize + "'" + styleInfo.getFontFace(chsp.fontface) + "'"; 
				String color = AIFunction.getRGBString(chsp.fontColor);
				
				// these Korean fonts are drawn by the extended script function
				if((styleInfo.getFontFace(chsp.fontface).indexOf("맑은 고딕") != -1 ||
						styleInfo.getFontFace(chsp.fontface).indexOf("나눔고딕") != -1	
						) ){
					buf.append("drawTextEx(").append(df.format(nextPos * 96.0 / 72.0)).append(", ");
				}else{
					buf.append("drawText(").append(df.format(nextPos * 96.0 / 72.0)).append(", ");
				}
				
				buf.append(df.format(textPos * 96.0 / 72.0) + ", ");
				
				if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null){
					buf.append("\"").append(jsString(AIFunction.trimRight(runp.getText()))).append("\", \"").append(jsString(font)).append("\", \"").append(color).append("\", \"").append(textAlign).append("\", \"").append(underlineText).append("\", \"").append(chsp.height).append("\");\r\n");
				}else{
					buf.append("\"").append(jsString(runp.getText())).append("\", \"").append(jsString(font)).append("\", \"").append(color).append("\", \"").append(textAlign).append("\", \"").append(underlineText).append("\", \"").append(chsp.height).append("\");\r\n");
				}
				nextPos += runp.width;
			}
			textPos += para.getWidth(true);
		}

		return buf.toString();
	}

	private static String jsString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '/' || c == 0x2028 || c == 0x2029) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

}
