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

public final class ReportHtmlWriter
{
	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private boolean vmlMode = false;
	private StringBuilder output;
	private AIreqres request;
	
	/**
	 * Draws a table object's frame. A non-zero borderShape draws one rectangle in the object's own
	 * style; otherwise each non-zero side becomes its own line. The table must be an AITableGrid,
	 * or the cast throws.
	 */
	private void drawBorders(int widthOffset, int heightOffset, AIDrawObj drawObj, AITable table)
	{
		AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
		String tableName = ((AITableGrid)table).tableName;
		
		// The opening and closing wrappers must stay paired around the drawObject calls, since
		// canvas calls run after initCanvas selects the table's canvas.
		if (this.vmlMode)
		{
			this.output.append("<!--[if gte vml 1]>\r\n");
		}
		else 
		{
			this.output.append("<script>\r\ninitCanvas(\"");
			this.output.append(tableName);
			this.output.append("\")\r\n");
		}
		
		AIDrawObj newDrawObj = null;
		
		if (objectStyle.borderShape != 0)
		{
			newDrawObj = new AIDrawObj();
			newDrawObj.type = 1;
			newDrawObj.left = drawObj.left;
			newDrawObj.top = drawObj.top;
			newDrawObj.width = drawObj.width;
			newDrawObj.height = drawObj.height;
			newDrawObj.style = drawObj.style;
			
			drawObject(widthOffset, heightOffset, newDrawObj);
		}
		else
		{
			if (objectStyle.leftBorder != 0)
			{
				newDrawObj = new AIDrawObj();
				newDrawObj.type = 4;
				newDrawObj.left = drawObj.left;
				newDrawObj.top = drawObj.top;
				newDrawObj.width = 0;
				newDrawObj.height = drawObj.height;
				
				// Each side gets a copied style whose borderShape is that side's border,
				// registered as a new style. Every call adds styles, even for identical borders.
				AIObjectStyle newObjectStyle = new AIObjectStyle(objectStyle);
				newObjectStyle.borderShape = objectStyle.leftBorder;
				newDrawObj.style = this.styleInfo.addObjectStyle(newObjectStyle);
				
				drawObject(widthOffset, heightOffset, newDrawObj);
			}
			if (objectStyle.rightBorder != 0)
			{
				newDrawObj = new AIDrawObj();
				newDrawObj.type = 4;
				// Right and bottom lines sit at left + width and top + height. Zero width or
				// height makes a line vertical or horizontal.
				newDrawObj.left = drawObj.left + drawObj.width;
				newDrawObj.top = drawObj.top;
				newDrawObj.width = 0;
				newDrawObj.height = drawObj.height;
				
				AIObjectStyle newObjectStyle = new AIObjectStyle(objectStyle);
				newObjectStyle.borderShape = objectStyle.rightBorder;
				newDrawObj.style = this.styleInfo.addObjectStyle(newObjectStyle);
				
				drawObject(widthOffset, heightOffset, newDrawObj);
			}
			if (objectStyle.topBorder != 0)
			{
				newDrawObj = new AIDrawObj();
				newDrawObj.type = 4;
				newDrawObj.left = drawObj.left;
				newDrawObj.top = drawObj.top;
				newDrawObj.width = drawObj.width;
				newDrawObj.height = 0;
				
				AIObjectStyle newObjectStyle = new AIObjectStyle(objectStyle);
				newObjectStyle.borderShape = objectStyle.topBorder;
				newDrawObj.style = this.styleInfo.addObjectStyle(newObjectStyle);
				
				drawObject(widthOffset, heightOffset, newDrawObj);
			}
			if (objectStyle.bottomBorder != 0)
			{
				newDrawObj = new AIDrawObj();
				newDrawObj.type = 4;
				newDrawObj.left = drawObj.left;
				newDrawObj.top = drawObj.top + drawObj.height;
				newDrawObj.width = drawObj.width;
				newDrawObj.height = 0;
				
				AIObjectStyle newObjectStyle = new AIObjectStyle(objectStyle);
				newObjectStyle.borderShape = objectStyle.bottomBorder;
				newDrawObj.style = this.styleInfo.addObjectStyle(newObjectStyle);
				
				drawObject(widthOffset, heightOffset, newDrawObj);
			}
		}
		
		if (this.vmlMode)
		{
			this.output.append("<![endif]-->\r\n");
		}
		else
		{
			this.output.append("</script>\r\n");
		}
	}
	
	// Emits a rectangle or line either as VML markup or as a canvas drawing call.
	private void drawObject(int widthOffset, int heightOffset, AIDrawObj drawObj)
	{
		AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
		AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
		
		int fillColor = objectStyle.fillColor;
		double lineWidth = borderShape.width;
		// A zero line width falls back to 3 for border type 8 and 1 otherwise.
		if (lineWidth == 0)
		{
			if (borderShape.type == 8)
			{ 
				lineWidth = 1 + 1 + 1;
			}else
			{
				lineWidth = 1;
			}
		}
		
		// Offsets shift the object into the container's coordinates. Only type 1 (rectangle) and
		// type 4 (line) produce output.
		int left = drawObj.getLeft() - widthOffset;
		int top = drawObj.getTop() - heightOffset;
		DecimalFormat df = new DecimalFormat("0.00");
		if (drawObj.type == 1)
		{
			if (this.vmlMode)
			{
				this.output.append("<v:rect style=\"position:absolute;");
				this.output.append(String.format("left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:40", left, top, drawObj.width, drawObj.height));
				this.output.append("\"");
				
				// fill
				if (fillColor == -1)
				{
					this.output.append(" filled=\"f\"");
				}
				else 
				{
					this.output.append(String.format(" fillcolor=\"%s\"", AIFunction.getRGBString(fillColor)));
				}
				
				if (borderShape.type == 0)
				{
					this.output.append(" stroked=\"f\">\r\n</v:rect>\n");
				}
				else 
				{
					this.output.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\">\r\n</v:rect>\n", AIFunction.getRGBString(borderShape.lineColor), lineWidth));
				}
			}
			else 
			{
				// Canvas rectangles with border type 0 emit nothing, so a fill alone is not drawn;
				// VML still fills them.
				if (borderShape.type == 0) 
				{
					return;
				}
				
				// Canvas takes pixels, which are points × 96 / 72, e.g. 36pt becomes "48.00".
				this.output.append(String.format("drawRect(%s, %s, ", df.format(left * 96.0 / 72.0), df.format(top * 96.0 / 72.0)));
				this.output.append(df.format(drawObj.width * 96.0 / 72.0) + ", " + df.format(drawObj.height * 96.0 / 72.0) + ", ");
				this.output.append(df.format(lineWidth * 96.0 / 72.0) + ", ");
				this.output.append(String.format("\"%s\", ", AIFunction.getRGBString(borderShape.lineColor)));
				// A fillColor of -1 means no fill and is passed as an empty string.
				if (fillColor == -1)
				{
					this.output.append("\"\");\r\n");
				}
				else 
				{
					this.output.append(String.format("\"%s\");\r\n",  AIFunction.getRGBString(fillColor)));
				}
			}
		}
		else if (drawObj.type == 4)
		{
			int endLeft = drawObj.left + drawObj.width - widthOffset;
			int endTop = drawObj.top + drawObj.height - heightOffset;
			
			int flip = 0;
			if (objectStyle.flip)
			{
				flip = 1;
			}
			
			// VML places the line by from/to alone, so its box sits at 0,0. flip affects only the
			// canvas output.
			if (this.vmlMode)
			{
				this.output.append("<v:line style=\"position:absolute;");
				this.output.append(String.format("left:0pt;top:0pt;width:%dpt;height:%dpt;", drawObj.width, drawObj.height));
				this.output.append("z-index:40\"");
				this.output.append(String.format(" from=\"%dpt,%dpt\" to=\"%dpt,%dpt\"", left, top, endLeft, endTop));
				if (borderShape.type == 0)
				{
					this.output.append(" stroked=\"f\" o:insetmode=\"auto\">\r\n</v:line>\n");
				}
				else
				{
					this.output.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\" o:insetmode=\"auto\">\r\n</v:line>\n", AIFunction.getRGBString(borderShape.lineColor), lineWidth));
				}
			}
			else
			{
				// Flip swaps the vertical ends, turning a down-sloping diagonal into an up-sloping
				// one.
				if (flip == 1)
				{
					this.output.append(String.format("drawLine2(%s, %s, ", df.format(left * 96.0 / 72.0), df.format(endTop * 96.0 / 72.0)));
					this.output.append(df.format(endLeft * 96.0 / 72.0) + ", " + df.format(top * 96.0 / 72.0) + ", ");
				}
				else
				{
					this.output.append(String.format("drawLine2(%s, %s, ", df.format(left * 96.0 / 72.0), df.format(top * 96.0 / 72.0)));
					this.output.append(df.format(endLeft * 96.0 / 72.0) + ", " + df.format(endTop * 96.0 / 72.0) + ", ");
				}
				this.output.append(df.format(lineWidth * 96.0 / 72.0) + ", ");
					
				if (borderShape.type == 0)
				{
					this.output.append("\"\");\r\n");
				}
				else
				{
					this.output.append(String.format("\"%s\");\r\n", AIFunction.getRGBString(borderShape.lineColor)));
				}
			}
		}
	}
	
	/**
	 * Fetches an image over HTTP, forwarding the current request's cookies. Returns null, after
	 * logging, on any status other than 200 or on any exception.
	 */
	private BufferedImage fetchImage(String url)
	{
		HttpURLConnection connection = null;
		
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod("GET");
			if (this.request.getRequest().getCookies() != null)
			{
				Iterator iterator = Arrays.asList(this.request.getRequest().getCookies()).iterator();
				StringBuilder cookieString = new StringBuilder();
				while (iterator.hasNext())
				{
					Cookie cookie = (Cookie)iterator.next();
					
					// Cookies with empty values are dropped. Every kept pair is followed by "; ",
					// the last one included.
					if (cookie.getValue().equals(""))
						continue;
					
					cookieString.append(cookie.getName());
					cookieString.append("=");
					cookieString.append(cookie.getValue());
					cookieString.append("; ");
				}
				
				connection.setRequestProperty("Cookie", cookieString.toString());
			}
			
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				this.logError("#1014 url image get failed....");
				return null;
			}
			
			return ImageIO.read(connection.getInputStream());
		}
		catch(Exception e)
		{
			this.logError("#1015 " + url + " " + e);
			return null;
		}
	}
	
	/**
	 * Scale that fits the image inside the object while keeping its aspect ratio. Pixels become
	 * points at 96 dpi, then the smaller ratio wins. E.g. 192×96 px is 144×72 pt; in a 72×72 box
	 * the ratios are 0.5 and 1.0, so 0.5.
	 */
	private static double fitImageScale(AIDrawObj drawObj, BufferedImage im)
	{
		// 96 dpi
		double width = im.getWidth() * (72.0/96);
		double height = im.getHeight() * (72.0/96);
		
		double widthRate = drawObj.width / width;
		double heightRate = drawObj.height / height;
		
		if (widthRate < heightRate)
			return widthRate;
		return heightRate;
	}
	
	/**
	 * Maps a 0–8 alignment code to "align / 3,align % 3", e.g. 5 gives "1,2". Code 4 and any value
	 * outside 0–8 give "1,1".
	 */
	private static String cellAlignment(int align)
	{
		String cellAlignmentString = "1,1";
		switch(align)
		{
		case 0:
			cellAlignmentString = "0,0";
			break;
		case 1:
			cellAlignmentString = "0,1";
			break;
		case 2:
			cellAlignmentString = "0,2";
			break;
		case 3:
			cellAlignmentString = "1,0";
			break;
		case 5:
			cellAlignmentString = "1,2";
			break;
		case 6:
			cellAlignmentString = "2,0";
			break;
		case 7:
			cellAlignmentString = "2,1";
			break;
		case 8:
			cellAlignmentString = "2,2";
			break;
		default:
			cellAlignmentString = "1,1";
			break;
		}
		
		return cellAlignmentString;
	}
	
	/**
	 * Shifts sum so text sits at the top (0), middle (1) or bottom (any other value) of height.
	 * Middle uses integer division: height 20 and text 11 add 4. Text taller than the box gives a
	 * negative shift.
	 */
	private static int verticalOffset(int align, int sum, int height, int textHeight)
	{
		switch(align)
		{
		case 0: // Top
			break;
		case 1: // Middle
			sum += (height - textHeight) / 2;
			break;
		default: // Bottom
			sum += (height - textHeight);
			break;
		}
		
		return sum;
	}
	
	/**
	 * Same rule across: 0 left, 1 centre, anything else right.
	 */
	private static int horizontalOffset(int align, int sum, int width, int textWidth)
	{
		switch (align)
		{
		case 0:
			break;
		case 1:
			sum += (width - textWidth) / 2;
			break;
		default:
			sum += (width - textWidth);
			break;
		}
		
		return sum;
	}
	
	/**
	 * Writes a cell's text. A rotation of ±90° draws onto a canvas by script; any other rotation
	 * emits a div of styled spans.
	 */
	private void writeParagraph(AIObjectStyle os, List<TextParagraph> paragraphs, int width, int height)
	{
		AIParaShape paraShape = this.styleInfo.getParaShape(os.paraShape);
		
		if (paraShape.rotation == 90 || paraShape.rotation == -90)
		{
			paraShape = this.styleInfo.getParaShape(os.paraShape);
			int fontHeight =  height - paraShape.topMargin - paraShape.bottomMargin;
		    int fontWidth = width - paraShape.leftMargin - paraShape.rightMargin;
			
			StringBuilder cellBuffer = new StringBuilder();
			
	        Random r = new Random();
	        // The canvas id comes from a random int and may be negative, e.g. "cell_-42".
	        int cellIndex = r.nextInt();
	        String cellFormatString = String.format("cell_%d", cellIndex);
	        String cellWidth = String.format("%dpx", fontWidth * 96 / 72);
	        String cellHeight = String.format("%dpx", fontHeight * 96 / 72);
	        
	        cellBuffer.append("\r\n");
			cellBuffer.append("<canvas id=\"");
			cellBuffer.append(cellFormatString);
			cellBuffer.append("\" width=\"");
			cellBuffer.append(cellWidth);
			cellBuffer.append("\" height=\"");
			cellBuffer.append(cellHeight);
			cellBuffer.append("\" ");
			cellBuffer.append("style=\"");
			cellBuffer.append("position:relative;");
			cellBuffer.append("left:0pt;");
			cellBuffer.append("top:0pt;");
			cellBuffer.append("z-index:10;");
			cellBuffer.append("\">");
			
			// append script
			cellBuffer.append("\r\n");
			cellBuffer.append("<script>\r\n");
			cellBuffer.append("initCanvas(\"");
			cellBuffer.append(cellFormatString);
			cellBuffer.append("\")\r\n");
			
			int rotation = -paraShape.rotation;
			cellBuffer.append(String.format("setRotation(%d);\r\n", rotation));
			
			this.output.append(cellBuffer.toString());			
			// Drawing commands go after setRotation and before the closing script tag. The canvas
			// closes last so the script stays inside it.
			this.output.append(this.buildDrawTextCommands(os, paragraphs, 0, 0, fontWidth, fontHeight));
			
			this.output.append("</script>\r\n");
			this.output.append("</canvas>\r\n");
		}
		else 
		{
			// calculate margin
			int topMargin = 0;
			int bottomMargin = 0;
			int leftMargin = 0;
			int rightMargin = 0;
			
			AIBorderShape topBorderShape = this.styleInfo.getBorderShape(os.topBorder);
			AIBorderShape bottomBorderShape = this.styleInfo.getBorderShape(os.bottomBorder);
			AIBorderShape leftBorderShape = this.styleInfo.getBorderShape(os.leftBorder);
			AIBorderShape rightBorderShape = this.styleInfo.getBorderShape(os.rightBorder);
			
			// Each border reserves 3 for type 8, or else its width truncated plus 1. These are the
			// same stroke widths drawObject falls back to.
			if (topBorderShape.type != 0) 
			{
				if (topBorderShape.type == 8)
				{
					topMargin += 3;
				}
				else
				{
					topMargin += (int)topBorderShape.width + 1;
				}
			}
			if (bottomBorderShape.type != 0) 
			{
				if (bottomBorderShape.type == 8)
				{
					bottomMargin += 3;
				}
				else
				{
					bottomMargin += (int)bottomBorderShape.width + 1;
				}
			}
			
			if (leftBorderShape.type != 0) 
			{
				if (leftBorderShape.type == 8)
				{
					leftMargin += 3;
				}
				else
				{
					leftMargin += (int)leftBorderShape.width + 1;
				}
			}
			if (rightBorderShape.type != 0) 
			{
				if (rightBorderShape.type == 8)
				{
					rightMargin += 3;
				}
				else
				{
					rightMargin += (int)rightBorderShape.width + 1;
				}
			}
			
			// Opposing borders are averaged, then both paragraph margins are added. E.g. a top
			// border of width 1 (2) and no bottom border (0) give 1 plus the margins. From here
			// topMargin holds the whole vertical margin and leftMargin the whole horizontal one.
			topMargin = (topMargin + bottomMargin) / 2 + paraShape.topMargin + paraShape.bottomMargin;
			
			leftMargin = (leftMargin + rightMargin) / 2 + paraShape.leftMargin + paraShape.rightMargin;
			
            // calculate text height
			int realHeight = 0;
			
			int textSize = paragraphs.size();
			for (int colIndex = 0; colIndex < textSize; colIndex++)
			{
				TextParagraph paragraph = paragraphs.get(colIndex);
				// Every paragraph but the last is measured with getWidth(true); the sum plus 4
				// gives the text height.
				if (colIndex == textSize - 1)
				{
					realHeight += paragraph.getWidth(false);
				}
				else
				{
					realHeight += paragraph.getWidth(true);
				}
			}
			
			realHeight += 4;
			
			// The div's height never exceeds height minus the margins, and it is pulled one below
			// height when it would equal it.
			if (realHeight > height - topMargin) 
			{
				realHeight = height - topMargin;
			}
            
            if (height == realHeight)
            {
            	realHeight = height - 1;
            }
			
			// With the WYSIWYG property set, spaces are kept by white-space:pre instead of &nbsp;,
			// and font sizes use the paragraph's largest run height.
			if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
			{
				this.output.append(String.format("<div style=\"position:relative; width:%dpt; height:%dpt; white-space:pre;\">", width - leftMargin, realHeight));
			}
			else 
			{
				this.output.append(String.format("<div style=\"position:relative; width:%dpt; height:%dpt;\">", width - leftMargin, realHeight));
			}
			
			AICharShape charShape = this.styleInfo.getCharShape(os.charShape);
			int paragraphSize = paragraphs.size();
			
			for (int c = 0; c < paragraphSize; c++)
			{
				TextParagraph paragraph = paragraphs.get(c);
			
				int maxHeight = 0;
				
				// In WYSIWYG mode every run uses the largest font height of the paragraph
				if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
				{
					int runCount = paragraph.getRunCount();
					for (int r = 0; r < runCount; r++)
					{	
						TextRun run = paragraph.getRun(r);
						AICharShape charShapeStyle = this.styleInfo.getCharShape(run.getStyle());
						if (charShapeStyle.height > maxHeight)
						{
							maxHeight = charShapeStyle.height;
							this.styleInfo.getFontFace(charShapeStyle.fontface);
						}
					}
					
					// A paragraph without runs uses the cell's default height.
					if (runCount == 0)
					{
						maxHeight = charShape.height;
						this.styleInfo.getFontFace(charShape.fontface);
					}
				}
				
				
				int runCount = paragraph.getRunCount();
				for (int r = 0; r < runCount; r++)
				{
					
					TextRun run = paragraph.getRun(r);
					AICharShape charShapeStyle = this.styleInfo.getCharShape(run.getStyle());
					
					// Bits of differenceFlag are 1 font face, 2 size, 4 colour, 8 bold, 0x10
					// italic, 0x20 underline and 0x80 sub/superscript. Only attributes that differ
					// from the cell's default char shape get markup.
					int differenceFlag = charShape.getDifferenceFlag(charShapeStyle);
					if (differenceFlag != 0)
					{
						StringBuilder styleContainer = new StringBuilder();
						
						// The outer span opens only for face, size or colour, and each of these
						// writes into styleContainer. So styleContainer's non-empty length later
						// decides whether that span is closed.
						if ((differenceFlag & 1L) == 1L ||
							(differenceFlag & 2L) == 2L || 
							(differenceFlag & 4L) == 4L)
						{
							this.output.append("<span style='");
							if ((differenceFlag & 1L) == 1L)
							{
								String fontFace = this.styleInfo.getFontFace(charShapeStyle.getFontFace());
								styleContainer.append("font-family:").append(fontFace);
							}
							
							if ((differenceFlag & 2L) == 2L)
							{
								if (styleContainer.length() != 0)
								{
									styleContainer.append(";");
								}
								
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
								{
									styleContainer.append("font-size:").append(maxHeight).append(String.format("pt;line-height:%d%%", paraShape.lineSpacing));
								}
								else
								{
									styleContainer.append("font-size:").append(charShapeStyle.getHeight()).append(String.format("pt;line-height:%d%%", paraShape.lineSpacing));
								}
							}
		
							if ((differenceFlag & 4L) == 4L)
							{
								if (styleContainer.length() != 0)
								{
									styleContainer.append(";");
								}
								
								styleContainer.append("color:").append(AIFunction.getRGBString(charShapeStyle.fontColor)).append(";");
							}
							
							this.output.append(styleContainer + "'>");
						}
						
						if ((differenceFlag & 8L) == 8L)
						{
							if (charShapeStyle.bold)
							{
								this.output.append("<b>");
							}
							else
							{
								// A run flagged as differing in weight but not bold gets a span
								// resetting the weight. It is closed by the matching </span> after
								// the text.
								this.output.append("<span style='font-weight:normal'>");
							}
						}
						if ((differenceFlag & 0x10L) == 16L)
						{
							if (charShapeStyle.italic)
							{
								this.output.append("<i>");
							}
							else
							{
								this.output.append("<span style='font-style:normal'>");
							}
						}
						if ((differenceFlag & 0x20L) == 32L)
						{
							if (charShapeStyle.underline)
							{
								this.output.append("<u>");
							}
							else
							{
								this.output.append("<span style='text-decoration:none'>");
							}
						}
						
						if ((differenceFlag & 0x80L) == 128L)
						{								
							if (charShapeStyle.fontScript == 1)
							{
								this.output.append("<sub>");
							}
							else if (charShapeStyle.fontScript == 2)
							{
								this.output.append("<sup>");
							}
						}
						
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
						{
							// & is escaped first so the entities added afterwards are not escaped
							// again. replaceAll takes regexes, but none of these patterns holds a
							// special character.
							this.output.append(run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						}
						else 
						{
							String contentStr = run.getText();
							contentStr = contentStr.replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
							this.output.append(contentStr);
						}
						
	
						if ((differenceFlag & 0x20L) == 32L)
						{
							if (charShapeStyle.underline)
							{
								this.output.append("</u>");
							}
							else
							{
								this.output.append("</span>");
							}
						}
						
						if ((differenceFlag & 0x10L) == 16L)
						{
							if (charShapeStyle.italic)
							{
								this.output.append("</i>");
							}
							else
							{
								this.output.append("</span>");
							}
						}
						
						if ((differenceFlag & 8L) == 8L)
						{
							if (charShapeStyle.bold)
							{
								this.output.append("</b>");
							}
							else
							{
								this.output.append("</span>");
							}
						}
						
						if ((differenceFlag & 0x80L) == 128L)
						{								
							if (charShapeStyle.fontScript == 1)
							{
								this.output.append("</sub>");
							}
							else if (charShapeStyle.fontScript == 2)
							{
								this.output.append("</sup>");
							}
						}
						
						if (styleContainer.length() != 0)
							this.output.append("</span>");
					}
					else
					{
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
						{
							this.output.append(run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						}
						else 
						{
							String contentStr = run.getText();
							contentStr = contentStr.replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
							this.output.append(contentStr);
						}
					}
					
				}
				
				// Paragraphs are separated by <br/>; the last gets one only if it is wrapped.
				if (c < paragraphSize - 1 || paragraph.wrapped)
				{
					this.output.append("<br/>");
				}
			}
					
			this.output.append("</div>");
		}
	}
}
