package com.valtator.manager;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.jsp.JspWriter;

import lombok.SneakyThrows;

public final class AIHtmlWriter {

	private AIScriptManager aiScript;
	private AIStyleInfo si;
	private AIBandInfo bi;

	private JspWriter out = null;
	private boolean flag = false;

	private java.lang.StringBuilder htmlBuilder;

	private AIreqres req;

	private boolean toolbarWidthFlag = false;

	private AIPage page;

	private static String escapeAttribute(String value) {
		if(value == null) return "";
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeCssString(String value) {
		if(value == null) return "";
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c == '(' || c == ')' || c < 0x20 || c == 0x7f) {
				sb.append('\\').append(Integer.toHexString(c)).append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@SneakyThrows
	@java.lang.SuppressWarnings("unchecked")	
	private void drawObject(int x, int y, AIDrawObj obj, AITable table) {
		int objType = obj.getType();
		AIObjectStyle os;

		int leftPos = obj.getLeft() - x;
		int topPos = obj.getTop() - y;

		os = si.getObjectStyle(obj.style);
		if(os.show == false)
			return;

		// 5, 9: 이미지 객체 (9는 배경 이미지)
		if(objType == 5 || objType == 9) { 
			if(os.binData.equals("url")) {
				String scriptSource = "";
				try {
					String urlStr = null;
					// 파일 링크는 암호화된 nameTag URL로 요청
					urlStr = URLDecoder.decode(obj.getText());
					if (urlStr.startsWith("file://")) {
						htmlBuilder.append("<img src=\"");
						StringBuilder urlBuilder = new StringBuilder();
						urlBuilder.append(req.getURL2());
						urlBuilder.append(AIScriptManager.aiURL.getFlashCallTag());
						if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
							urlBuilder.append("&nameTag=");
						} else {
							urlBuilder.append("?nameTag=");
						}
						urlBuilder.append(AICipherAES128.encrypt(urlStr.substring(7)));
						htmlBuilder.append(urlBuilder.toString());
					} else {
						htmlBuilder.append("<img src=\"");

						String imageAbsoluteURL = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
						if(os.imageSource.equals("") == true) {
							scriptSource = obj.getText();
						} else {
							scriptSource = os.imageSource;
						}

						if(imageAbsoluteURL == null) {
							if(os.absoluteURL == false) {
								//	절대 URL이 아닌 경우 처리
								String[] urlTokens = scriptSource.split("/");
								StringBuilder tokenBuilder = new StringBuilder();
								int findIndex = 1;
								if (obj.getText().toLowerCase().indexOf("http") != -1) {
									findIndex = 3;
								}
								for (int i = findIndex; i < urlTokens.length; i++) {
									tokenBuilder.append("/");
									tokenBuilder.append(urlTokens[i]);
								}
								htmlBuilder.append(escapeAttribute(tokenBuilder.toString()));
							} else {
								htmlBuilder.append(escapeAttribute(scriptSource));
							}
						} else {
							htmlBuilder.append(escapeAttribute(scriptSource));
						}
					}

					int imgWidth = obj.width;
					int imgHeight = obj.height;

					if(os.imgConstRate == true) {
						BufferedImage bi = fetchImage(scriptSource);

						if(bi != null) {
							double width = bi.getWidth() * 72.0 / 96.0;
							double height = bi.getHeight() * 72.0 / 96.0;

							double rateValue = scaleFactor(obj, bi);

							imgWidth = (int)(width * rateValue);
							imgHeight = (int)(height * rateValue);

							String gridXY = gridPosition(os.imgAlign);
							int gridX = Integer.parseInt(gridXY.substring(0, 1));
							int gridY = Integer.parseInt(gridXY.substring(2));

							leftPos = alignOffset(gridX, leftPos, obj.width, imgWidth);
							topPos = shiftForAlign(gridY, topPos, obj.height, imgHeight);
						}
					}

					htmlBuilder.append("\""); // src close
					htmlBuilder.append(" alt=\" \" style=\"position:absolute;left:"+leftPos+"pt;top:"+topPos+"pt;");
					htmlBuilder.append("width:"+imgWidth+"pt");
					htmlBuilder.append(";height:"+imgHeight+"pt");
					if(objType == 9) {
						if(os.imageZIndex.equals("")) {
							htmlBuilder.append(";z-index:-9\"/>\r\n");
						} else {
							int zIndex = AIFunction.atoi(os.imageZIndex);
							if(zIndex != 0) {
								htmlBuilder.append(";z-index:" + zIndex + "\"/>\r\n");
							} else {
								htmlBuilder.append(";z-index:-9\"/>\r\n");
							}
						}
					} else
						if(os.imageZIndex.equals("")) {
							htmlBuilder.append(";z-index:10\"/>\r\n");
						} else {
							int zIndex = AIFunction.atoi(os.imageZIndex);
							if(zIndex != 0) {
								htmlBuilder.append(";z-index:" + zIndex + "\"/>\r\n");
							} else {
								htmlBuilder.append(";z-index:10\"/>\r\n");
							}
						}
				} catch(Exception e) {
					logError("#1043 "+e);
				}
			} else
			if(os.binData.equals("stream")) {
				String data = obj.getText();
				byte[] binaryData = null;
				ByteArrayInputStream bais = null;

				try {
					data = data.replaceAll("\r\n", "");
					binaryData = Base64.decode(data.getBytes());
				} catch(Exception e) {
					logError("#1045 "+e);
				}

				int W = obj.width;
				int H = obj.height;

				if(os.imgConstRate == true) {
					bais = new ByteArrayInputStream(binaryData);
					BufferedImage bi = ImageIO.read(bais);

					if(bi != null) {
						double width = bi.getWidth() * 72.0 / 96.0;
						double height = bi.getHeight() * 72.0 / 96.0;

						double rateValue = scaleFactor(obj, bi);

						W = (int)(width * rateValue);
						H = (int)(height * rateValue);

						String gridXY = gridPosition(os.imgAlign);
						int gridX = Integer.parseInt(gridXY.substring(0, 1));
						int gridY = Integer.parseInt(gridXY.substring(2));

						leftPos = alignOffset(gridX, leftPos, obj.width, W);
						topPos = shiftForAlign(gridY, topPos, obj.height, H);
					}
				}

				String fileName = makeImageFileName();
				String imagePath = AIScriptManager.aiURL.getImagePath();
				String fullFileName = imagePath + fileName;
				String fullChipherName = AICipherAES128.encrypt(fullFileName);
				StringBuilder urlBuilder = new StringBuilder();
				urlBuilder.append(req.getURL2());
				urlBuilder.append(AIScriptManager.aiURL.getFlashCallTag());
				if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
					urlBuilder.append("&nameTag=");
				} else {
					urlBuilder.append("?nameTag=");
				}
				urlBuilder.append(fullChipherName);

				try {
					FileOutputStream fos = new FileOutputStream(imagePath + fileName);
					fos.write(binaryData);
					fos.close();
				} catch(Exception e) {
					logError("#1055 "+e);
				}

				htmlBuilder.append("<img src=\"");
				htmlBuilder.append(urlBuilder.toString());
				htmlBuilder.append("\""); // src close
				htmlBuilder.append(" alt=\" \" style=\"position:absolute;left:"+leftPos+"pt;top:"+topPos+"pt;");
				htmlBuilder.append("width:"+W+"pt");
				htmlBuilder.append(";height:"+H+"pt");
				if(objType == 9) {
					htmlBuilder.append(";z-index:-9\"/>\r\n");
				} else
					if(os.imageZIndex.equals("")) {
						htmlBuilder.append(";z-index:10\"/>\r\n");
					} else {
						int zIndex = AIFunction.atoi(os.imageZIndex);
						if(zIndex != 0) {
							htmlBuilder.append(";z-index:" + zIndex + "\"/>\r\n");
						} else {
							htmlBuilder.append(";z-index:10\"/>\r\n");
						}
					}
			} else
			if(os.binData.equals("file")) {
				obj.getText();
			}	else {
				AIBinData bd = si.getBinData(os.binData);
				if(bd == null) return;

				byte[] binaryData = null;
				ByteArrayInputStream bais = null;

				try {
					String data = bd.data;
					data = data.replaceAll("\r\n", "");
					binaryData = Base64.decode(data.getBytes());
				} catch(Exception e) {
					logError("#1001 "+e);
				}
				
				int W = obj.width;
				int H = obj.height;

				if(os.imgConstRate == true) {
					bais = new ByteArrayInputStream(binaryData);
					BufferedImage bi = ImageIO.read(bais);

					if(bi != null) {
						double width = bi.getWidth() * 72.0 / 96.0;
						double height = bi.getHeight() * 72.0 / 96.0;

						double rateValue = scaleFactor(obj, bi);

						W = (int)(width * rateValue);
						H = (int)(height * rateValue);

						String gridXY = gridPosition(os.imgAlign);
						int gridX = Integer.parseInt(gridXY.substring(0, 1));
						int gridY = Integer.parseInt(gridXY.substring(2));

						leftPos = alignOffset(gridX, leftPos, obj.width, W);
						topPos = shiftForAlign(gridY, topPos, obj.height, H);
					}
				}

				String fileName = makeImageFileName();
				String imagePath = AIScriptManager.aiURL.getImagePath();
				String fullFileName = imagePath + fileName;
				String fullChipherName = AICipherAES128.encrypt(fullFileName);
				StringBuilder urlBuilder = new StringBuilder();
				urlBuilder.append(req.getURL2());
				urlBuilder.append(AIScriptManager.aiURL.getFlashCallTag());
				if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
					urlBuilder.append("&nameTag=");
				} else {
					urlBuilder.append("?nameTag=");
				}
				urlBuilder.append(fullChipherName);

				try {
					FileOutputStream fos = new FileOutputStream(imagePath + fileName);
					fos.write(binaryData);
					fos.close();
				} catch(Exception e) {
					logError("#1020 "+e);
				}

				htmlBuilder.append("<img src=\"");
				htmlBuilder.append(urlBuilder.toString());
				htmlBuilder.append("\""); // src close
				htmlBuilder.append(" alt=\" \" style=\"position:absolute;left:"+leftPos+"pt;top:"+topPos+"pt;");
				htmlBuilder.append("width:"+W+"pt");
				htmlBuilder.append(";height:"+H+"pt");
				if(objType == 9) {
					htmlBuilder.append(";z-index:-9\"/>\r\n");
				} else
					if(os.imageZIndex.equals("")) {
						htmlBuilder.append(";z-index:10\"/>\r\n");
					} else {
						int zIndex = AIFunction.atoi(os.imageZIndex);
						if(zIndex != 0) {
							htmlBuilder.append(";z-index:" + zIndex + "\"/>\r\n");
						} else {
							htmlBuilder.append(";z-index:10\"/>\r\n");
						}
					}
			}

			try {
				out.print(htmlBuilder.toString());
			} catch(Exception e) {
				logError("#9991 "+e);
			}
			htmlBuilder.setLength(0);
		} else
		if(objType == 9) {
			htmlBuilder.append("<div style=\"background: url('" + escapeCssString(obj.getText()) + "')");
			htmlBuilder.append(";position:absolute;left:" + leftPos + "pt;top:" + topPos + "pt;");
			htmlBuilder.append("width:" + obj.width + "pt;height:" + obj.height + "pt;");
			htmlBuilder.append("background-size:contain;");
			htmlBuilder.append("-webkit-background-size:contain;");
			htmlBuilder.append("-moz-background-size:contain;");
			htmlBuilder.append(";z-index:-9\">\r\n");
			htmlBuilder.append("</div>\r\n");
			try {
				out.print(htmlBuilder.toString());
			} catch(IOException e) {
				logError("#9992 "+e);
			}
			htmlBuilder.setLength(0);
		} else
		if(objType == 6) {
			AIBinData bd = si.getBinData(os.binData);
			String tag = obj.getText();

			if(bd == null)
				return;

			String installPath = "AIChart";
			if(bd.type == 2 ||
				 bd.type == 6) {
				installPath = "JFreeChart";
			} else if(bd.type == 7) {
				installPath = "ChartDirector";
			}

			if(aiScript.reportFile != null) {
				String imgType = "png";
				if(installPath.equals("JFreeChart") || installPath.equals("AIChart"))
					imgType = "jpeg";

				htmlBuilder.append(String.format("<img src='data:image/%s;base64,%s' alt=' ' style='position:absolute;left:%dpt;top:%dpt;z-index:20'/>\r\n",
					imgType, obj.value, leftPos, topPos));
				out.print(htmlBuilder.toString());
				htmlBuilder.setLength(0);
				return;
			}
					
			if(installPath.indexOf("JFreeChart") != -1) {
				JFreeChartRenderer jfr = new JFreeChartRenderer(leftPos, topPos, obj.width, obj.height, tag, bd.data, req, os, si, obj.getName(), page);
				try {
					htmlBuilder.append(jfr.render("URL"));
				} catch(java.lang.Exception e) {
					logError("#9993 "+e);
					return;
				}
			} else
			if(installPath.indexOf("ChartDirector") != -1) {
				ChartDirectorRenderer cdr = new ChartDirectorRenderer(leftPos, topPos, obj.width, obj.height, tag, bd.data, req, os, si, obj.getName());
				try {
					htmlBuilder.append(cdr.render("URL"));
				} catch(java.lang.Exception e) {
					logError("#9993 "+e);
					return;
				}
			} else {
				AIChartImage cid = new AIChartImage(leftPos, topPos, obj.width, obj.height, tag, bd.data, req, os, si, obj.getName());
				try {
					htmlBuilder.append(cid.render("URL"));
				} catch(java.lang.Exception e) {
					logError("#9993 "+e);
					return;
				}
			}

			try {
				out.print(htmlBuilder.toString());
			} catch(IOException e) {
				logError("#9995 "+e);
			}
			htmlBuilder.setLength(0);
		} else
		if(objType == 7) {
			AIBinData bd = si.getBinData(os.binData);
			String tag = obj.getText();

			if(bd == null)
				return;

			if(aiScript.reportFile != null) {
				htmlBuilder.append(String.format("<img src='data:image/%s;base64,%s' alt=' ' style='position:absolute;left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:30'/>\r\n",
					"jpeg", obj.value, leftPos, topPos, obj.getWidth(), obj.getHeight()));
				out.print(htmlBuilder.toString());
				htmlBuilder.setLength(0);
				return;
			}
			
			BarcodeImageBuilder bi = new BarcodeImageBuilder(leftPos, topPos, obj.width, obj.height, tag, bd.data, req);
			try {
				htmlBuilder.append(bi.render("URL"));
			} catch(java.lang.Exception e) {
				logError("#9996 "+e);
			}
 	
 			try {
				out.print(htmlBuilder.toString());
 			} catch(IOException e) {
 				logError("#9997 "+e);
 			}
			htmlBuilder.setLength(0);
 		} else {
			List<Paragraph> lines = obj.getTextLineInfo(si);
			AIBorderShape bs = si.getBorderShape(os.borderShape);
			int fillColor = os.fillColor;
			double lineWidth = bs.width;
			double borderWidth;

			if(lineWidth == 0) {
				if(bs.type == 8)
					borderWidth = 3;
				else
					borderWidth = 1;
			} else
				borderWidth = lineWidth + 1;

			DecimalFormat df = new DecimalFormat("0.00");

			if(objType == 1) {
				if(flag == true) {
					htmlBuilder.append("<v:rect style=\"position:absolute;");

					htmlBuilder.append("left:"+leftPos+"pt;top:"+topPos+"pt;width:"+obj.width+"pt;height:"+obj.height+"pt;z-index:40");
					if(lines != null) {
						htmlBuilder.append(";mso-wrap-style:tight\"");
					} else {
						htmlBuilder.append("\"");
					}

					if(fillColor == -1) {
						htmlBuilder.append(" filled=\"f\"");
					} else {
						htmlBuilder.append(" fillcolor=\"" + AIFunction.getRGBString(fillColor) + "\"");
					}
					if(bs.type == 0) {
						htmlBuilder.append(" stroked=\"f\">\r\n");
					} else {
						htmlBuilder.append(" strokecolor=\"" + AIFunction.getRGBString(bs.lineColor) + "\" strokeweight=\"" + borderWidth + "pt\">\r\n");
					}

					if(bs.type == 3) {
						htmlBuilder.append("<v:stroke dashstyle=\"dot\" />");
					} else
					if(bs.type == 4 || bs.type == 5) {
						htmlBuilder.append("<v:stroke dashstyle=\"dash\" />");
					}
				} else {
					if(bs.type != 0) {
						htmlBuilder.append("drawRect2("+df.format(leftPos*96.0/72.0)+", "+df.format(topPos*96.0/72.0)+", ");
						htmlBuilder.append(df.format(obj.width*96.0/72.0) + ", " + df.format(obj.height*96.0/72.0) + ", ");
						htmlBuilder.append(df.format(borderWidth*96.0/72.0) + ", ");
						htmlBuilder.append("\"" + AIFunction.getRGBString(bs.lineColor) + "\", ");
						if(fillColor == -1) {
							htmlBuilder.append("\"\","+bs.type+");\r\n");
						} else {
							htmlBuilder.append("\"" + AIFunction.getRGBString(fillColor) + "\","+bs.type+");\r\n");
						}
					}
				}
			} else
			if(objType == 2) {
				int arcSize = os.arcSize;
				if(flag == true) {
					htmlBuilder.append("<v:roundrect style=\"position:absolute;");
					htmlBuilder.append("left:"+leftPos+"pt;top:"+topPos+"pt;width:"+obj.width+"pt;height:"+obj.height+"pt;z-index:40");
					if(lines != null) {
						htmlBuilder.append(";mso-wrap-style:tight\"");
					} else {
						htmlBuilder.append("\"");
					}

					arcSize = arcSize * 100;
					if(obj.width < obj.height) {
						arcSize = arcSize / (obj.width << 1);
					} else {
						arcSize = arcSize / (obj.height << 1);
					}
					if(arcSize > 50) {
						arcSize = 50;
					}

					double tempSize = arcSize / 100.0;
					htmlBuilder.append(" arcsize=\"#" + tempSize + "\"");
					if(fillColor == -1) {
						htmlBuilder.append(" filled=\"f\"");
					} else {
						htmlBuilder.append(" fillcolor=\"" + AIFunction.getRGBString(fillColor) + "\"");
					}
					if(bs.type == 0) {
						htmlBuilder.append(" stroked=\"f\">\r\n");
					} else {
						htmlBuilder.append(" strokecolor=\"" + AIFunction.getRGBString(bs.lineColor) + "\" strokeweight=\"" + borderWidth + "pt\">\r\n");
					}
					if(bs.type == 3) {
						htmlBuilder.append("<v:stroke dashstyle=\"dot\" />");
					} else
					if(bs.type == 4 || bs.type == 5) {
						htmlBuilder.append("<v:stroke dashstyle=\"dash\" />");
					}
				} else {
					htmlBuilder.append("drawRoundRect2("+df.format(leftPos*96.0/72.0)+", "+df.format(topPos*96.0/72.0)+", ");
					htmlBuilder.append(df.format(obj.width*96.0/72.0) + ", " + df.format(obj.height*96.0/72.0) + ", ");

					htmlBuilder.append(df.format(arcSize*96.0/72.0/2.0) + ", ");

					htmlBuilder.append(df.format(borderWidth*96.0/72.0) + ", ");
					if(bs.type == 0) {
						htmlBuilder.append("\"\", ");
					} else {
						htmlBuilder.append("\"" + AIFunction.getRGBString(bs.lineColor) + "\", ");
					}

					if(fillColor == -1) {
						htmlBuilder.append("\"\","+bs.type+");\r\n");
					} else {
						htmlBuilder.append("\"" + AIFunction.getRGBString(fillColor) + "\","+bs.type+");\r\n");
					}
				}
			} else
			if(objType == 3) {
				if(flag == true) {
					htmlBuilder.append("<v:oval style=\"position:absolute;");
					htmlBuilder.append("left:"+leftPos+"pt;top:"+topPos+"pt;width:"+obj.width+"pt;height:"+obj.height+"pt;z-index:40");
					if(lines != null) {
						htmlBuilder.append(";mso-wrap-style:tight\"");
					} else {
						htmlBuilder.append("\"");
					}
					if(fillColor == -1) {
						htmlBuilder.append(" filled=\"f\"");
					} else {
						htmlBuilder.append(" fillcolor=\"" + AIFunction.getRGBString(fillColor) + "\"");
					}
					if(bs.type == 0) {
						htmlBuilder.append(" stroked=\"f\">\r\n");
					} else {
						htmlBuilder.append(" strokecolor=\"" + AIFunction.getRGBString(bs.lineColor) + "\" strokeweight=\"" + borderWidth + "pt\">\r\n");
					}
					if(bs.type == 3) {
						htmlBuilder.append("<v:stroke dashstyle=\"dot\" />");
					} else
					if(bs.type == 4 || bs.type == 5) {
						htmlBuilder.append("<v:stroke dashstyle=\"dash\" />");
					}
				} else {
					htmlBuilder.append("drawEllipse2("+df.format(leftPos*96.0/72.0)+", "+df.format(topPos*96.0/72.0)+", ");
					htmlBuilder.append(df.format(obj.width*96.0/72.0) + ", " + df.format(obj.height*96.0/72.0) + ", ");
					htmlBuilder.append(df.format(borderWidth*96.0/72.0) + ", ");
					if(bs.type == 0) {
						htmlBuilder.append("\"\", ");
					} else {
						htmlBuilder.append("\"" + AIFunction.getRGBString(bs.lineColor) + "\", ");
					}
					if(fillColor == -1) {
						htmlBuilder.append("\"\","+bs.type+");\r\n");
					} else {
						htmlBuilder.append("\"" + AIFunction.getRGBString(fillColor) + "\","+bs.type+");\r\n");
					}
				}
			} else
			if(objType == 4) {
				int right = obj.left + obj.width - x;
				int bottom = obj.top + obj.height - y;
				boolean flip = os.flip;
				
				if(flag == true) {
					htmlBuilder.append("<v:line style=\"position:absolute;");
					htmlBuilder.append("left:0pt;top:0pt;width:"+obj.width+"pt;height:"+obj.height+"pt;");
					if(flip == true) {
						htmlBuilder.append("flip:y;");
					}
					htmlBuilder.append("z-index:40\"");
					htmlBuilder.append(" from=\""+leftPos+"pt,"+topPos+"pt\" to=\""+right+"pt,"+bottom+"pt\"");
					if(bs.type == 0) {
						htmlBuilder.append(" stroked=\"f\" o:insetmode=\"auto\">\r\n");
					} else {
						htmlBuilder.append(" strokecolor=\"" + AIFunction.getRGBString(bs.lineColor) + "\" strokeweight=\"" + borderWidth + "pt\" o:insetmode=\"auto\">\r\n");
					}
					if(bs.type == 3) {
						htmlBuilder.append("<v:stroke dashstyle=\"dot\" />");
					} else
					if(bs.type == 4 || bs.type == 5) {
						htmlBuilder.append("<v:stroke dashstyle=\"dash\" />");
					}
				} else {
					if(flip == true) {
						htmlBuilder.append("drawLine2("+df.format(leftPos*96.0/72.0)+", "+df.format(bottom*96.0/72.0)+", ");
 						htmlBuilder.append(df.format(right*96.0/72.0) + ", " + df.format(topPos*96.0/72.0) + ", ");
					} else {
						htmlBuilder.append("drawLine2("+df.format(leftPos*96.0/72.0)+", "+df.format(topPos*96.0/72.0)+", ");
						htmlBuilder.append(df.format(right*96.0/72.0) + ", " + df.format(bottom*96.0/72.0) + ", ");
					}
					htmlBuilder.append(df.format(borderWidth*96.0/72.0) + ", ");

					if(bs.type == 0) {
						htmlBuilder.append("\"\");\r\n");
					} else {
						htmlBuilder.append("\"" + AIFunction.getRGBString(bs.lineColor) + "\"," + bs.type+");\r\n");
					}
				}
 			}
 
			if(lines != null && lines.isEmpty() == false) {
				AIParaShape ps = si.getParaShape(os.paraShape);
		 
				int size = lines.size();
				double totalHeight = 0;
 				for(int i = 0; i < size; i++) {
					if(i == size-1) {
						totalHeight += lines.get(i).baseWidth;
					} else {
						totalHeight += lines.get(i).baseWidth * ps.lineSpacing/100.0F;
					}
				}

				if(flag == true) {
					double left = 0;
					double top = 0;
					double right = 0;
					double bottom = 0;

					if(objType == 1) {
						left = 2;
						top = 2;
						right = 2;
						bottom = 2;
						if(os.vertAlign == 1) {
							top = 2 + (obj.height - totalHeight)/2;
						} else
							if(os.vertAlign == 2) {
								top = 2 + (obj.height - totalHeight);
							}
					} else
					if(objType == 2) {
						if(os.arcSize < 12) {
							left = 2;
							top = 2;
							right = 2;
							bottom = 2;
						} else {
							double inset = (os.arcSize)/6.0;
							left = inset;
							top = inset;
							right = inset;
							bottom = inset;
						}

						if(os.vertAlign == 1) {
							top += (obj.height - os.arcSize/3.0 - totalHeight)/2;
						} else
							if(os.vertAlign == 2) {
								top += obj.height - os.arcSize/3.0 - totalHeight;
							}
					} else
					if(objType == 3) {
						if(obj.width < 12) {
							left = 2;
							right = 2;
						} else {
							left = right = obj.width/6.0;
						}
						if(obj.height < 12) {
							top = 2;
							bottom = 2;
						} else {
							top = bottom = obj.height/6.0;
						}

						if(os.vertAlign == 1) {
							top += (obj.height*2.0/3.0 - totalHeight)/2;
						} else
							if(os.vertAlign == 2) {
								top += obj.height*2.0/3.0 - totalHeight;
							}
					}

					htmlBuilder.append("  <v:textbox inset=\"" + left + "pt,"+top+"pt,"+right+"pt,"+bottom+"pt\">\r\n");
					if(ps.align == 1) {
						htmlBuilder.append("   <div style='text-align:center;z-index:40;'>\r\n");
					} else if(ps.align == 2) {
						htmlBuilder.append("   <div style='text-align:right;z-index:40;'>\r\n");
					} else {
						htmlBuilder.append("   <div style='text-align:left;z-index:40;'>\r\n");
					}

					for(int k = 0; k < size; k++) {
						Paragraph par = lines.get(k);
						int csize = par.size();
 						for(int j = 0; j < csize; j++) {
							TextRun tr = par.getRun(j);
							AICharShape charS = si.getCharShape(tr.getStyle());
							float tempSize = (float)(charS.height * 96.0/72);
							if(charS.height == 8) tempSize = 11;

							StringBuilder htmlTemp = new StringBuilder();
							htmlTemp.append(new StringBuilder().append("color:").append(AIFunction.getRGBString(charS.fontColor)).append(";").toString());
							if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
								htmlTemp.append(new StringBuilder().append("font-size:").append(String.format("%.0f", tempSize)).append("px;").toString());
							} else {
								htmlTemp.append(new StringBuilder().append("font-size:").append(df.format(charS.height)).append("pt;").toString());
							}
							if(charS.bold)
								htmlTemp.append("font-weight:700;");
							if(charS.italic)
								htmlTemp.append("font-style:italic;");
							if(charS.underline)
								htmlTemp.append("text-decoration:underline;text-underline-style:single;");
							htmlTemp.append(new StringBuilder().append("font-family:").append(si.getFontFace(charS.fontface)).toString());
							htmlBuilder.append(new StringBuilder().append("   <font style=\"").append(htmlTemp).append("\">").toString());

							if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
								htmlBuilder.append(AIFunction.trimRight(tr.getText().replaceAll("&", "&amp").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
							} else {
								htmlBuilder.append(tr.getText().replaceAll("&", "&amp").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
							}
							htmlBuilder.append("</font>\r\n");
						}
 						if(k < size - 1 || par.enabled == true) {
							htmlBuilder.append("<br/>");
 						}
					}
					htmlBuilder.append("   </div>\r\n");
					htmlBuilder.append("  </v:textbox>\r\n");
				} else {
					int usage = 0;
					if(ps.align != 0) {
						usage = ps.align;
					}
 
					StringBuilder retB = null;
 					int top = 0;

					if(os.vertAlign == 0) {
						top = topPos + ps.topMargin;
					} else
						if(os.vertAlign == 2) {
							top = (int)(obj.top + obj.height - y - totalHeight - ps.bottomMargin);
							if(top < topPos)
								top = topPos + ps.topMargin;
						} else {
							top = (int)(topPos + (obj.height - totalHeight)/2);
							if(top < topPos)
								top = topPos + ps.topMargin;
						}

					//도형 채우기
					if(fillColor != -1 && objType != 2 && objType != 3) {
						htmlBuilder.append("fillColor("+df.format(leftPos * 96.0/72.0)+", ");
						htmlBuilder.append(df.format(topPos * 96.0/72.0) + "," + df.format(obj.width * 96.0/72.0) + "," + df.format(obj.height * 96.0/72.0) + ",");
						htmlBuilder.append("\"" + AIFunction.getRGBString(fillColor) + "\");\r\n");
					}

					//텍스트 회전
					if(ps.rotation != 0) {
						htmlBuilder.append("setRotation("+(-ps.rotation)+");\r\n");

						htmlBuilder.append(buildDrawTextScript(os, lines, (leftPos+2), (topPos+2), (obj.width-4), (obj.height-4)));

						htmlBuilder.append("setRotation("+ps.rotation+");\r\n");
						out.print(htmlBuilder.toString());
						htmlBuilder.setLength(0);
						return;
					}

					for(int i = 0; i < size; i++) {
						Paragraph par = lines.get(i);
						int csize = par.size();
						int left = 0;

						if(usage == 0 || usage == 3 || usage == 4) {
							left = leftPos + ps.leftMargin;
						} else
							if(usage == 2){ // right align
								left = leftPos + obj.width - (int)par.spacingBefore - ps.rightMargin;
							} else { // center align
								left = leftPos + (obj.width - (int)par.spacingBefore)/2;
							}

						int moveValue = 0;
						for(int j = 0; j < csize; j++) {
							TextRun tr = par.getRun(j);
							AICharShape charS = si.getCharShape(tr.getStyle());

							String fontHeader = "";
							String underText = "false";

							if(charS.italic) {
								fontHeader += "italic ";
							}
							if(charS.bold) {
								fontHeader += "bold ";
							}
							if(charS.underline) {
								underText = "true";
							}

							if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
								if(charS.fontScript == 1 || charS.fontScript == 2) {
									fontHeader += (charS.height * 0.7) + "pt ";
								} else {
									fontHeader += charS.height + "pt ";
								}
							} else {
								if(charS.fontScript == 1 || charS.fontScript == 2) {
									fontHeader += (charS.height * 0.7) + "pt ";
								} else {
									fontHeader += charS.height + "pt ";
								}
							}

							String fontName = fontHeader + "'" + si.getFontFace(charS.fontface) + "'";
							String colorStr = AIFunction.getRGBString(charS.fontColor);
							String alignStr = "left";

							if(si.getFontFace(charS.fontface).indexOf("맑은 고딕") != -1 ||							
							   si.getFontFace(charS.fontface).indexOf("나눔고딕") != -1) {
								htmlBuilder.append("drawTextEx(" + df.format((left)*96.0/72.0) + ", ");

								// 윗첨자 아래첨자 처리
								if(charS.fontScript == 1)
									moveValue = charS.height / 2; 
								else if(charS.fontScript == 2)
									moveValue = charS.height / 4;
								if(charS.fontScript == 1)
									htmlBuilder.append(df.format((top+moveValue)*96.0/72.0) + ", " );
								else if(charS.fontScript == 2)
									htmlBuilder.append(df.format((top-moveValue)*96.0/72.0) + ", " );
								else
									htmlBuilder.append(df.format((top)*96.0/72.0) + ", " );

								if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									htmlBuilder.append("\"" + AIFunction.trimRight(tr.getText().replace("\\","\\\\").replace("\"","\\\"")) + "\", \"" + fontName + "\", \"" + colorStr + "\", \"" + alignStr + "\", \"" + underText + "\", \"" + charS.height + "\");\r\n");
								} else {
									htmlBuilder.append("\"" + tr.getText().replace("\\","\\\\").replace("\"","\\\"") + "\", \"" + fontName + "\", \"" + colorStr + "\", \"" + alignStr + "\", \"" + underText + "\", \"" + charS.height + "\");\r\n");
								}
							} else {
								htmlBuilder.append("drawText(" + df.format((left)*96.0/72.0) + ", ");

								// 윗첨자 아래첨자 처리
								if(charS.fontScript == 1)
									moveValue = charS.height / 2; 
								else if(charS.fontScript == 2)
									moveValue = charS.height / 4; 
								if(charS.fontScript == 1)
									htmlBuilder.append(df.format((top+moveValue)*96.0/72.0) + ", " );
								else if(charS.fontScript == 2)
									htmlBuilder.append(df.format((top-moveValue)*96.0/72.0) + ", " );
								else
									htmlBuilder.append(df.format((top)*96.0/72.0) + ", " );

								if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									htmlBuilder.append("\"" + AIFunction.trimRight(tr.getText().replace("\\","\\\\").replace("\"","\\\"")) + "\", \"" + fontName + "\", \"" + colorStr + "\", \"" + alignStr + "\", \"" + underText + "\", \"" + charS.height + "\");\r\n");
								} else {
									htmlBuilder.append("\"" + tr.getText().replace("\\","\\\\").replace("\"","\\\"") + "\", \"" + fontName + "\", \"" + colorStr + "\", \"" + alignStr + "\", \"" + underText + "\", \"" + charS.height + "\");\r\n");
								}
							}
							left += tr.width;
						}
						top += par.baseWidth * ps.lineSpacing/100.0F;
					}
				}
			}

			if(flag == true) {
				if(objType == 1) {
					htmlBuilder.append("</v:rect>\r\n");
				} else
				if(objType == 2) {
					htmlBuilder.append("</v:roundrect>\r\n");
				} else
				if(objType == 3) {
					htmlBuilder.append("</v:oval>\r\n");
				} else
				if(objType == 4) {
					htmlBuilder.append("</v:line>\r\n");
				}
			}

			try {
				out.print(htmlBuilder.toString());
			} catch(IOException e) {
				logError("#9998 "+e);
			}
			htmlBuilder.setLength(0);

		}

		if(objType == 5 || objType == 9) {
			if(os.borderShape != 0) {
				drawBorders(x, y, obj, table);
			} else 
			if(os.leftBorder != 0 ||
			   os.topBorder != 0 ||
			   os.rightBorder != 0 ||
			   os.bottomBorder != 0) {
				drawBorders(x, y, obj, table);
			}

			try {
				out.print(htmlBuilder.toString());
			} catch(IOException ioe) {
				logError("#9998-2 "+ioe);
			}
			htmlBuilder.setLength(0);	
		}
	}

}
