package com.valtator.manager;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;

// Writes report drawing objects (images and borders) as HTML, VML or canvas script.
public final class AIHtmlWriter
{
	private AIScriptManager scriptManager;

	private AIStyleInfo styleInfo;

	/**
	 * True writes VML inside a conditional comment, and false writes canvas calls inside a script
	 * block.
	 */
	private boolean initialized = false;

	private StringBuilder html;

	private AIreqres request;

	private ArrayList<String> headScripts = null;

	private void appendObject(AIDrawObj obj)

	{
		try
		{
			int type = obj.getType();
			int left = 0;
			int top = 0;

			AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);
			// Hidden objects produce no output.
			if (objectStyle.show == false) return;


			if ((type == 5) || (type == 9))

			{
				// binData selects the source: "url", "stream" (inline Base64 text), "file", or
				// otherwise the name of stored bin data.
				if (objectStyle.binData.equals("url"))
				{
					String url = "";
					String encSource = "";
					try
					{
						encSource = URLDecoder.decode(obj.getText());

						if (encSource.startsWith("file://") == true)
						{
							html.append("<img src=\"");
							StringBuilder fnam = new StringBuilder();
							fnam.append(request.getURL2());
							fnam.append(AIScriptManager.aiURL.getFlashCallTag());
							// The call tag may already carry a query string, which decides whether
							// nameTag is joined with & or ?.
							if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) 
								fnam.append("&nameTag=");
							else
								fnam.append("?nameTag=");
							fnam.append(escapeAttribute(encSource.substring(7)));
							html.append(fnam.toString());
						}
						else
						{
							html.append("<img src=\"");

							String prefix = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
							if (objectStyle.imageSource.equals(""))
								url = obj.getText();
							else
								url = objectStyle.imageSource;

							if (prefix == null)
							{
								if (objectStyle.absoluteURL == false)
								{
									// Keep only the path segments of the URL
									String urls[] = url.split("/");
									StringBuilder aurl = new StringBuilder();

									int start = 1;
									if (obj.getText().toLowerCase().indexOf("http") != -1)
										start = 3;
									for (int i = start; i < urls.length; i++)
									{
										aurl.append("/");
										aurl.append(urls[i]);

									}
									html.append(escapeAttribute(aurl.toString()));
								}
								else
									html.append(escapeAttribute(url));
							}
							else
								html.append(escapeAttribute(url));
						}

						int dispWidth = obj.width;
						int dispHeight = obj.height;

						if (objectStyle.imgConstRate)
						{
							BufferedImage imgBuf = fetchImage(url);
							if (imgBuf != null)
							{

								// Pixels are converted to points at 72/96, so a 200 px wide image
								// is 150.0 pt before scaling by r.
								double srcWidth = imgBuf.getWidth() * 72.0 / 96.0;
								double srcHeight = imgBuf.getHeight() * 72.0 / 96.0;

								double r = scaleFactor(obj, imgBuf);

								dispWidth = (int)(srcWidth * r);
								dispHeight = (int)(srcHeight * r);

								// The value is parsed as one horizontal digit at index 0 and a
								// vertical number from index 2 onward, so "0,2" gives h=0 and v=2.
								// A shorter or non-numeric value throws NumberFormatException.
								String hStr = gridPosition(objectStyle.imgAlign);

								int h = Integer.parseInt(hStr.substring(0, 1));
								int v = Integer.parseInt(hStr.substring(2));

								left = alignOffset(h, 0, obj.width, dispWidth);

								top = shiftForAlign(v, 0, obj.height, dispHeight);
							}
						}
						html.append("\"");
						html.append(" alt=\" \" style=\"position:relative;left:");
						html.append(left);
						html.append("pt;top:");
						html.append(top);
						html.append("pt;");
						html.append("width:");
						html.append(dispWidth);
						html.append("pt;height:");
						html.append(dispHeight);
						html.append("pt");
						if (type == 9)
						{
							// Type 9 images default to z-index -9 so they sit behind content. An
							// empty value and a value that reads as 0 both keep the default.
							if (objectStyle.imageZIndex.equals(""))
								html.append(";z-index:-9\"/>\r\n");
							else
							{
								int zindex = AIFunction.atoi(objectStyle.imageZIndex);
								if (zindex == 0)
									html.append(";z-index:-9\"/>\r\n");
								else
									html.append(";z-index:" + zindex + "\"/>\r\n");

							}
						}
						else
						{
							if (objectStyle.imageZIndex.equals(""))
								html.append(";z-index:10\"/>\r\n");
							else
							{
								int zindex = AIFunction.atoi(objectStyle.imageZIndex);
								if (zindex == 0)
									html.append(";z-index:10\"/>\r\n");
								else
									html.append(";z-index:" + zindex + "\"/>\r\n");
							}
						}
					}
					catch (Exception e)
					{
						// Any failure while building a url image is logged and not rethrown.
						logError("#1043 " + e);
					}
				}
				else if (objectStyle.binData.equals("stream"))
				{
					String encSource = obj.getText();
					byte [] byteStr = null;

					try
					{
						encSource = encSource.replaceAll("\r\n", "");
						// Line breaks are removed before Base64 decoding. After a logged decode
						// failure, byteStr stays null.
						byteStr = Base64.decode(encSource.getBytes());

					}
					catch (Exception e)
					{
						logError("#1045 " + e);
					}

					BufferedImage imgBuf;
					int dispWidth = obj.width;
					int dispHeight = obj.height;

					if (objectStyle.imgConstRate == true)
					{
						imgBuf = ImageIO.read(new ByteArrayInputStream(byteStr));
						if (imgBuf != null)
						{

							double srcWidth = imgBuf.getWidth() * 72.0 / 96.0;
							double srcHeight = imgBuf.getHeight() * 72.0 / 96.0;

							double r = scaleFactor(obj, imgBuf);

							dispWidth = (int)(srcWidth * r);
							dispHeight = (int)(srcHeight * r);

							String hStr = gridPosition(objectStyle.imgAlign);

							int h = Integer.parseInt(hStr.substring(0, 1));
							int v = Integer.parseInt(hStr.substring(2));

							left = alignOffset(h, 0, obj.width, dispWidth);

							top = shiftForAlign(v, 0, obj.height, dispHeight);
						}
					}

					String imgName = makeImageFileName();
					String pathName = AIScriptManager.aiURL.getImagePath();
					// The nameTag value is the AES-encrypted full file path, so the page never
					// contains the server path itself.
					String enc = AICipherAES128.encrypt(pathName + imgName);

					StringBuilder fnam = new StringBuilder();

					fnam.append(request.getURL2());
					fnam.append(AIScriptManager.aiURL.getFlashCallTag());
					if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) 
						fnam.append("&nameTag=");
					else
						fnam.append("?nameTag=");
					fnam.append(enc);

					try
					{
						// The file is written before the tag is emitted. A write failure is only
						// logged, and the tag still points at the name.
						FileOutputStream fp = new FileOutputStream(pathName + imgName);
						fp.write(byteStr);
						fp.close();
					}
					catch (Exception e)
					{
						logError("#1055 " + e);
					}

					html.append("<img src=\"");
					html.append(fnam.toString());
					html.append("\"");
					html.append(" alt=\" \" style=\"position:relative;left:");
					html.append(left);
					html.append("pt;top:");
					html.append(top);
					html.append("pt;");
					html.append("width:");
					html.append(dispWidth);
					html.append("pt;height:");
					html.append(dispHeight);
					html.append("pt");
					// Here, unlike the url branch, a type 9 image always gets z-index -9 and
					// imageZIndex is ignored.
					if (type == 9)
						html.append(";z-index:-9\"/>\r\n");
					else
					{
						if (objectStyle.imageZIndex.equals(""))
							html.append(";z-index:10\"/>\r\n");
						else
						{
							int zindex = AIFunction.atoi(objectStyle.imageZIndex);
							if (zindex == 0)
								html.append(";z-index:10\"/>\r\n");
							else
								html.append(";z-index:" + zindex + "\"/>\r\n");
						}
					}
				}
				else if (objectStyle.binData.equals("file"))
				{
					// File-based images produce no output
					obj.getText();
				}
				else
				{
					AIBinData binData = null;
					byte [] byteStr = null;

					// An unknown bin data name emits nothing.
					if ((binData = styleInfo.getBinData(objectStyle.binData)) == null) return;

					try
					{

						String s = binData.data;

						s = s.replaceAll("\r\n", "");

						byteStr = Base64.decode(s.getBytes());
					}
					catch (Exception e)
					{
						logError("#1001 " + e);
					}

					BufferedImage imgBuf = null;
					int dispWidth = obj.width;
					int dispHeight = obj.height;

					if (objectStyle.imgConstRate == true)
					{
						imgBuf = ImageIO.read(new ByteArrayInputStream(byteStr));
						if (imgBuf != null)
						{

							double srcWidth = imgBuf.getWidth() * 72.0 / 96.0;
							double srcHeight = imgBuf.getHeight() * 72.0 / 96.0;

							double r = scaleFactor(obj, imgBuf);

							dispWidth = (int)(srcWidth * r);
							dispHeight = (int)(srcHeight * r);

							String hStr = gridPosition(objectStyle.imgAlign);

							int h = Integer.parseInt(hStr.substring(0, 1));
							int v = Integer.parseInt(hStr.substring(2));

							left = alignOffset(h, 0, obj.width, dispWidth);

							top = shiftForAlign(v, 0, obj.height, dispHeight);
						}
					}

					String imgName = makeImageFileName();
					String pathName = AIScriptManager.aiURL.getImagePath();
					String enc = AICipherAES128.encrypt(pathName + imgName);

					StringBuilder fnam = new StringBuilder();

					fnam.append(request.getURL2());
					fnam.append(AIScriptManager.aiURL.getFlashCallTag());
					if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) 
						fnam.append("&nameTag=");
					else
						fnam.append("?nameTag=");
					fnam.append(enc);

					try
					{
						FileOutputStream fp = new FileOutputStream(pathName + imgName);
						fp.write(byteStr);
						fp.close();
					}
					catch (Exception e)
					{
						logError("#1020 " + e);
					}

					html.append("<img src=\"");
					html.append(fnam.toString());
					html.append("\"");
					html.append(" alt=\" \" style=\"position:relative;left:");
					html.append(left);
					html.append("pt;top:");
					html.append(top);
					html.append("pt;");
					html.append("width:");
					html.append(dispWidth);
					html.append("pt;height:");
					html.append(dispHeight);
					html.append("pt");
					if (type == 9)
						html.append(";z-index:-9\"/>\r\n");
					else
					{
						if (objectStyle.imageZIndex.equals(""))
							html.append(";z-index:10\"/>\r\n");
						else
						{
							int zindex = AIFunction.atoi(objectStyle.imageZIndex);
							if (zindex == 0)
								html.append(";z-index:10\"/>\r\n");
							else
								html.append(";z-index:" + zindex + "\"/>\r\n");
						}
					}
				}
			}
			else if (type == 9)
			{
				html.append("<div style=\"background: url('");
				html.append(cssUrl(obj.getText()));
				html.append("')");
				html.append(";position:relative;left:");
				html.append(0);
				html.append("pt;top:");
				html.append(0);
				html.append("pt;");
				html.append("width:");
				html.append(obj.width);
				html.append("pt;height:");
				html.append(obj.height);
				html.append("pt;");
				html.append("background-size:contain;");
				html.append("-webkit-background-size:contain;");
				html.append("-moz-background-size:contain;");

				html.append(";z-index:-9\">\r\n");
				html.append("</div>\r\n");
			}
		}
		catch (Throwable thrown)
		{
			// The method declares no checked exceptions. Everything, including IOException from
			// ImageIO.read, goes through sneakyThrow.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Escapes &, <, >, " and ' for use inside a quoted attribute. Null returns null.
	 */
	private static String escapeAttribute(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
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

	/**
	 * Characters that would end or break a CSS url('...') token are percent-encoded first, and
	 * only then is the whole value HTML-escaped for the style attribute. Escaping first would turn
	 * a quote into &#39;, which the browser decodes back into a quote inside the CSS.
	 */
	private static String cssUrl(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\'': sb.append("%27"); break;
				case '"': sb.append("%22"); break;
				case '(': sb.append("%28"); break;
				case ')': sb.append("%29"); break;
				case '\\': sb.append("%5C"); break;
				case '\n': sb.append("%0A"); break;
				case '\r': sb.append("%0D"); break;
				default: sb.append(c);
			}
		}
		return escapeAttribute(sb.toString());
	}

	/**
	 * A nonzero borderShape draws the whole border as one rectangle. Otherwise each side with a
	 * nonzero shape becomes its own line, with zero width or zero height.
	 */
	private void drawBorders(int left, int top, AIDrawObj obj, AITable table)

	{
		AIDrawObj   objN = null;

		AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);

		String tableNo = ((ReportTable)table).name;

		if (initialized)
			html.append("<!--[if gte vml 1]>\r\n");
		else
		{
			html.append("<script>\r\ninitCanvas(\"");
			html.append(tableNo);
			html.append("\")\r\n");
		}

		if (objectStyle.borderShape != 0)
		{
			// Whole border drawn as a rectangle
			objN = new AIDrawObj();
			objN.type = 1;
			objN.left = obj.left;
			objN.top = obj.top;
			objN.width = obj.width;
			objN.height = obj.height;
			objN.style = obj.style;
			drawShape(left, top, objN);
		}
		else
		{
			// Each side drawn as a separate line
			if (objectStyle.leftBorder != 0)
			{
				objN = new AIDrawObj();
				objN.type = 4;
				objN.left = obj.left;
				objN.top = obj.top;
				objN.width = 0;
				objN.height = obj.height;
				// Each side gets a copy of the object style with borderShape replaced by that
				// side's shape, so the shared style is left unchanged.
				AIObjectStyle style = new AIObjectStyle(objectStyle);
				style.borderShape = objectStyle.leftBorder;
				objN.style = styleInfo.addObjectStyle(style);
				drawShape(left, top, objN);
			}
			if (objectStyle.rightBorder != 0)
			{
				objN = new AIDrawObj();
				objN.type = 4;
				// The right edge lies at left + width, and the bottom edge at top + height.
				objN.left = obj.left + obj.width;
				objN.top = obj.top;
				objN.width = 0;
				objN.height = obj.height;
				AIObjectStyle style = new AIObjectStyle(objectStyle);
				style.borderShape = objectStyle.rightBorder;
				objN.style = styleInfo.addObjectStyle(style);
				drawShape(left, top, objN);
			}
			if (objectStyle.topBorder != 0)
			{
				objN = new AIDrawObj();
				objN.type = 4;
				objN.left = obj.left;
				objN.top = obj.top;
				objN.width = obj.width;
				objN.height = 0;
				AIObjectStyle style = new AIObjectStyle(objectStyle);
				style.borderShape = objectStyle.topBorder;
				objN.style = styleInfo.addObjectStyle(style);
				drawShape(left, top, objN);
			}
			if (objectStyle.bottomBorder != 0)
			{
				objN = new AIDrawObj();
				objN.type = 4;
				objN.left = obj.left;
				objN.top = obj.top + obj.height;
				objN.width = obj.width;
				objN.height = 0;
				AIObjectStyle style = new AIObjectStyle(objectStyle);
				style.borderShape = objectStyle.bottomBorder;
				objN.style = styleInfo.addObjectStyle(style);
				drawShape(left, top, objN);
			}
		}
		if (initialized)
			html.append("<![endif]-->\r\n");
		else
			html.append("</script>\r\n");
	}

	private void drawShape(int left, int top, AIDrawObj obj)

	{
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);
		AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);

		int fillColor = objectStyle.fillColor;

		double lineWidth = 0.0;
		// A zero width falls back to 3.0 for border type 8 and to 1.0 for every other type.
		if ((lineWidth = borderShape.width) == 0.0)
		{
			if (borderShape.type == 8)
				lineWidth = 3.0;
			else
				lineWidth = 1.0;
		}

		// Coordinates are relative to the origin passed in, not absolute.
		int x = obj.getLeft() - left;
		int y = obj.getTop() - top;

		DecimalFormat df = new DecimalFormat("0.00");

		// type 1: rectangle, type 4: line
		if (obj.type == 1)
		{
			if (initialized)
			{
				html.append("<v:rect style=\"position:absolute;");
				html.append("left:" + x + "pt;" + "top:" + y + "pt;" + "width:"
								+ obj.width + "pt;" + "height:" + obj.height
								+ "pt;" + "z-index:40");
				html.append("\"");

				// A fill colour of -1 means no fill.
				if (fillColor == -1)
					html.append(" filled=\"f\"");
				else
					html.append(" fillcolor=\"").append(AIFunction.getRGBString(fillColor)).append("\"");

				if (borderShape.type == 0)
					html.append(" stroked=\"f\">\r\n</v:rect>\n");
				else
					html.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\" strokeweight=\"").append(lineWidth).append("pt\">\r\n</v:rect>\n");
			}
			else
			{
				// With border type 0 the canvas path draws nothing, not even the fill.
				if (borderShape.type != 0)
				{
					// Canvas arguments are in pixels, as points times 96/72 with two decimals, so
					// 36 pt becomes "48.00". VML values stay in points.
					html.append("drawRect2("
									+ df.format((double)x * 96.0 / 72.0) + ", " + df.format((double)y * 96.0 / 72.0) + ", ");
					html.append(df.format((double)obj.width * 96.0 / 72.0) + ", " + df.format((double)obj.height * 96.0 / 72.0) + ", ");
					html.append(df.format(lineWidth * 96.0 / 72.0) + ", ");
					html.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\", ");
					if (fillColor == -1)
						html.append("\"\");\r\n");
					else
						html.append("\"").append(AIFunction.getRGBString(fillColor)).append("\");\r\n");
				}
			}
		}
		else if (obj.type == 4)
		{
			int right = obj.left + obj.width - left;
			int bottom = obj.top + obj.height - top;

			// flip draws the line from bottom-left to top-right. Only the canvas path applies it.
			boolean diagonal = objectStyle.flip;
			if (initialized)
			{
				html.append("<v:line style=\"position:absolute;");
				html.append("left:0pt;");
				html.append("top:0pt;");
				html.append("width:" + obj.width + "pt;" + "height:" + obj.height + "pt;");
				html.append("z-index:40\"");
				html.append(" from=\"" + x + "pt," + y + "pt\" to=\"" + right + "pt," + bottom + "pt\"");
				if (borderShape.type == 0)
					html.append(" stroked=\"f\" o:insetmode=\"auto\">\r\n</v:line>\n");
				else
					html.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\" strokeweight=\"").append(lineWidth).append("pt\" o:insetmode=\"auto\">\r\n</v:line>\n");
			}
			else
			{
				if (diagonal)
				{
					html.append("drawLine2("
									+ df.format((double)x * 96.0 / 72.0) + ", " + df.format((double)bottom * 96.0 / 72.0) + ", ");
					html.append(df.format((double)right * 96.0 / 72.0) + ", " + df.format((double)y * 96.0 / 72.0) + ", ");
				}
				else
				{
					html.append("drawLine2("
									+ df.format((double)x * 96.0 / 72.0) + ", " + df.format((double)y * 96.0 / 72.0) + ", ");
					html.append(df.format((double)right * 96.0 / 72.0) + ", " + df.format((double)bottom * 96.0 / 72.0) + ", ");
				}
				html.append(df.format(lineWidth * 96.0 / 72.0) + ", ");
				// Type 0 passes an empty colour and no type. Other types pass the colour and then
				// the type number.
				if (borderShape.type == 0)
					html.append("\"\");\r\n");
				else
					html.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\",").append(borderShape.type).append(");\r\n");
			}
		}
	}
}
