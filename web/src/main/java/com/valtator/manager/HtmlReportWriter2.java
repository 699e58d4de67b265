/*
 * Turns a paginated report held by AIScriptManager into one HTML document of absolutely positioned
 * divs with inline SVG, streamed to a JspWriter. render writes the header, builds each page's
 * tables when needed and passes the page to renderPage. renderPage makes three passes over the
 * page: draw objects with a negative z-index, then table cells inside one page-wide SVG, then the
 * remaining draw objects. Every drawing step appends markup to the shared strBuffer, which is
 * printed to the writer and emptied at fixed points, so output order follows append order.
 * renderObject dispatches on the object style type to shapes, images, charts, barcodes and SVG
 * text; images from embedded data are written to disk and referenced through an encrypted name
 * tag.
 */
package com.valtator.manager;

import ai.com.lowagie.text.pdf.DefaultFontMapper;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public final class HtmlReportWriter2
{
	/**
	 * Source of the pages, the page count, the store type and the reportFile field, which decides
	 * whether charts and barcodes come pre-rendered.
	 */
	private AIScriptManager		  scriptManager;
	/**
	 * Style tables looked up by index for object, border, character and paragraph shapes, font
	 * faces, paper sizes and named binary data.
	 */
	private AIStyleInfo			  styleInfo;
	private AIBandInfo			  bandInfo;
	/**
	 * Assigned only by render; every other method prints through it, so none of them may run
	 * before render has set it.
	 */
	private JspWriter			  writer    = null;
	/**
	 * Markup staging buffer shared by every render step; whoever prints its contents resets its
	 * length to zero so that nothing is emitted twice.
	 */
	private StringBuilder		  strBuffer;
	private AIreqres			  request;
	private Logger				  logger;
	/**
	 * Raw lines copied verbatim into the head element by writeHeader, which calls size on it, so
	 * it must not be null.
	 */
	private ArrayList<String>	  headLine = null;
	/**
	 * Raw lines written right after the closing head tag; no body start tag is written anywhere
	 * else, so these lines supply it while render appends the closing tags.
	 */
	private ArrayList<String>	  bodyLine = null;
	/**
	 * Set to true by the constructor and never changed; render builds page tables only while it is
	 * set.
	 */
	private Boolean				  createTables;
	/**
	 * Zero means not yet measured; renderPage fills it from the first rendered page's paper size
	 * and does not change it afterwards.
	 */
	private int					  paperWidth   = 0;
	
	/**
	 * Stores the collaborators and takes the logger from the request. A trim_ellipsis request
	 * parameter equal to "false" sets enabled to false on the passed style object itself, so the
	 * change is visible to anything else using that object.
	 */
	public HtmlReportWriter2(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres request,
			ArrayList<String> headLine, ArrayList<String> bodyLine)
	{
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		this.logger = request.getLogger();
		this.headLine = headLine;
		this.bodyLine = bodyLine;
		this.createTables = true;
		this.paperWidth = 0;
		
		DefaultFontMapper mapper = AIScriptManager.fontMapper;
		
		String trim_ellipsis = this.request.getParam("trim_ellipsis");
		if(trim_ellipsis.equals("false"))
		{
			this.styleInfo.enabled = false;
		}
	}
	
	/**
	 * Prints the header, the two report wrapper divs, every page in order and the closing tags.
	 * Page numbers passed to getPage start at 1. An IOException from the writer is rethrown
	 * unchecked through sneakyThrow, so callers receive the checked exception even though render
	 * does not declare it.
	 */
	public final void render(JspWriter writer)
	{
		try
		{
			this.writer = writer;
			String str_browser = this.request.getBrowser();
			// A fresh buffer per call, because writeHeader appends into it before its first print.
			this.strBuffer = new StringBuilder();
			
			writeHeader();
			this.writer.print("<div id=\"report\" name=\"report\" >\r\n");
			this.writer.print("<div id=\"subreport\">\r\n");
			
			AIPage aiPage;
			int pageCount = this.scriptManager.getPageSize();
			
			for(int i = 0; i < pageCount; i++)
			{
				aiPage = this.scriptManager.getPage(i + 1);
				// Only store type 0 has its tables built here; other store types, and pages with
				// no objects, go straight to renderPage with whatever tables they already hold.
				if(this.scriptManager.getReportStoreType() == 0)
				{
					if(!aiPage.objects.isEmpty())
					{
						if(this.createTables)
							aiPage.CreateTable(this.styleInfo, this.bandInfo, pageCount, true);
					}
				}
				
				this.renderPage(aiPage);
				// Each page is closed as soon as it is rendered, before the next one is fetched.
				aiPage.close();
			}
			
			this.writer.print("</div>\r\n");
			this.writer.print("</div><!--End of Report div-->\r\n"); // end of Report
			
			// The closing tags are appended to strBuffer and printed together just below, after
			// the wrapper divs have been closed.
			this.strBuffer.append("</body>\r\n");
			this.strBuffer.append("</html>\r\n");
			this.writer.print(this.strBuffer.toString());
			this.strBuffer.setLength(0);
		}
		catch(IOException ex)
		{
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Emits one page div sized to its paper in points. The three passes keep this order because
	 * later HTML elements stack above earlier ones: negative z-index draw objects, then cells
	 * inside a page-wide SVG at z-index 5, then the remaining draw objects. strBuffer is printed
	 * and emptied after each pass, so each pass's markup lands in its place.
	 */
	private void renderPage(AIPage aiPage) throws IOException
	{
		// The zero check makes this measurement run only for the first page rendered; later pages
		// reuse the cached width.
		if( this.paperWidth == 0 )
		{
			AIPaperInfo pageInfo =styleInfo.getPaperInfo(aiPage.getPaperInfo());
			long dBrowserHeight = Math.round(pageInfo.getHeight(AIPaperInfo.MM_POINT, true));
			this.paperWidth = (int)pageInfo.getWidth(AIPaperInfo.MM_POINT, true);
		}
		
		AITable aiTable;
		AIPaperInfo pageInfo = styleInfo.getPaperInfo(aiPage.getPaperInfo());
		
		int pageNum = aiPage.getPageNum();
		this.writer.print("<div ");
		this.writer.print("id=\"");
		this.writer.print(String.format("p%d", pageNum));
		this.writer.print("\"");
		// The first page is pulled up by 6pt. Every later page forces a print page break before
		// itself, so each report page starts on a new sheet.
		if( pageNum == 1)
		{
			this.writer.print(" style=\"position:relative;margin-top:-6pt;width:");
			this.writer.print(pageInfo.getWidth(AIPaperInfo.MM_POINT, true));
			this.writer.print("pt;height:");
			this.writer.print(pageInfo.getHeight(AIPaperInfo.MM_POINT, true));
			this.writer.print("pt\">\r\n");
		}
		else
		{
			this.writer.print(" style=\"position:relative;margin-top:0pt;width:");
			this.writer.print(pageInfo.getWidth(AIPaperInfo.MM_POINT, true));
			this.writer.print("pt;height:");
			this.writer.print(pageInfo.getHeight(AIPaperInfo.MM_POINT, true));
			this.writer.print("pt;page-break-before: always\">\r\n");
		}
		

		/* Draw objects with a negative z-index (behind the cells) */
		
		ListIterator<AITable> itrTable = aiPage.getTableIterator();
		long dTableEndY = 0;
		
		while(itrTable.hasNext())
		{
			aiTable = itrTable.next();
			List<AIDrawObj> drawObjects;
			// The two table kinds expose their object lists only on the concrete class, so the
			// list is read after a cast; any other AITable subtype would fail the cast.
			if(aiTable instanceof CrossTable2)
				drawObjects = ((CrossTable2)aiTable).drawObjects;
			else
				drawObjects = ((AITableGrid)aiTable).drawObjects;
			// The TreeMap iterates its keys in sorted order, so objects draw from the lowest
			// z-index to the highest, with list position breaking ties.
			SortedMap<String, AIDrawObj> itemMap = new TreeMap<String, AIDrawObj>();
			String key;
			
			ListIterator<AIDrawObj> itrDrawObj = null;
			itrDrawObj = drawObjects.listIterator();
			long dIndex = 0;
			
			while(itrDrawObj.hasNext())
			{
				AIDrawObj item = itrDrawObj.next();
				dIndex = dIndex + 1;
				
				int style = item.style;
				
				AIObjectStyle objStyle;
				objStyle = this.styleInfo.getObjectStyle(style);
				long dImageZindex = AIFunction.atoi(objStyle.imageZIndex);
				
				if(dImageZindex < 0)
				{
					// Adding 99999 turns the negative value into a non-negative one, so the
					// zero-padded strings sort in numeric order: z -5 on the 2nd object gives
					// "99994@00002", which sorts before z -3 on the 1st object, "99996@00001". The
					// order holds only while both parts fit in five digits.
					key = String.format("%05d@%05d", 99999 + dImageZindex, dIndex);
					itemMap.put(key, item);
				}
			}
			;
			
			for(String lKey : itemMap.keySet())
			{
				AIDrawObj objItem = itemMap.get(lKey);
				// Each object is drawn at its own left, top and size into strBuffer, before the
				// page SVG element has been opened.
				renderObject(objItem.getLeft(), objItem.getTop(), objItem.getWidth(), objItem.getHeight(), objItem);
			}
			;
			
			dTableEndY = aiTable.getBottom();
		}
		;
		
		/* Write byte from strBuffer */
		
		writer.print(strBuffer.toString());
		strBuffer.setLength(0);
		
		/* Print SVG */
		
		writer.print("<div style=\"position:relative;z-index:5\">\r\n");
		// One SVG covers the whole page; renderCells appends its rect, line and text elements into
		// it.
		writer.print(String.format("<svg width=\"%dpt\" height=\"%dpt\" >\r\n", pageInfo.getWidth(AIPaperInfo.MM_POINT, true), pageInfo.getHeight(AIPaperInfo.MM_POINT, true)));
		
		itrTable = aiPage.getTableIterator();
		dTableEndY = 0;
		
		while(itrTable.hasNext())
		{
			aiTable = itrTable.next();
			renderCells(aiTable);
			dTableEndY = aiTable.getBottom();
		}
		;
		
		// The cell markup is printed before the SVG is closed, so it ends up inside the SVG
		// element.
		writer.print(strBuffer.toString());
		strBuffer.setLength(0);
		
		writer.print("</svg>\r\n");
		writer.print("</div>\r\n");
		
		/* Print draw objects with a non-negative z-index */
		
		itrTable = aiPage.getTableIterator();
		dTableEndY = 0;
		
		while(itrTable.hasNext())
		{
			aiTable = itrTable.next();
			renderDrawObjects(aiTable);
			dTableEndY = aiTable.getBottom();
		}
		;
		
		writer.print(strBuffer.toString());
		strBuffer.setLength(0);
		
		writer.print("</div><!--End of Page div-->\r\n"); // end of page
	}
	
	/**
	 * Walks the cell grid row by row and draws each cell over its spanned extent. The edge lists
	 * hold one more entry than there are columns or rows, and a null slot in the grid is skipped.
	 */
	private void renderCells(AITable aiTable) throws IOException
	{
		List<List<AICellObj>> cells;
		List<Integer> columnEdges;
		List<Integer> rowEdges;
		if(aiTable instanceof CrossTable2)
		{
			cells = ((CrossTable2)aiTable).cells;
			columnEdges = ((CrossTable2)aiTable).xBounds;
			rowEdges = ((CrossTable2)aiTable).yBounds;
		}
		else
		{
			cells = ((AITableGrid)aiTable).cells;
			columnEdges = ((AITableGrid)aiTable).columnEdges;
			rowEdges = ((AITableGrid)aiTable).rowEdges;
		}
		
		// n + 1 edges bound n columns, so the count is the size minus one; the same holds for
		// rows.
		int columnSize = columnEdges.size() - 1;
		int rowSize = rowEdges.size() - 1;
		
		int realX, realY;
		int realWidth, realHeight;
		
		for(int rows = 0; rows < rowSize; rows++)
		{
			List<AICellObj> rows_cells = cells.get(rows);
			
			for(int columns = 0; columns < columnSize; columns++)
			{
				AICellObj aiCell = rows_cells.get(columns);
				if(aiCell == null)
					continue;
				
				realX = columnEdges.get(columns);
				realY = rowEdges.get(rows);
				// Span sizes come from edge lookups: with column edges 0, 50, 120 and 200, a cell
				// at column 0 spanning 2 columns is 120 - 0 = 120pt wide. A span that reaches past
				// the last edge throws IndexOutOfBoundsException.
				realWidth = columnEdges.get(columns + aiCell.getColSpan()) - realX;
				realHeight = rowEdges.get(rows + aiCell.getRowSpan()) - realY;
				
				renderObject(realX, realY, realWidth, realHeight, aiCell);
			}
		}
	}
	
	/**
	 * Draws the draw objects whose z-index is zero or above, in ascending z order. Image, chart
	 * and barcode types (5, 9, 6, 7) position themselves absolutely. Every other type gets its own
	 * div and SVG at the object's left and top and is drawn at offset 1,1 inside it.
	 */
	private void renderDrawObjects(AITable aiTable) throws IOException
	{
		List<AIDrawObj> drawObjects;
		
		if(aiTable instanceof CrossTable2)
		{
			drawObjects = ((CrossTable2)aiTable).drawObjects;
		}
		else
		{
			drawObjects = ((AITableGrid)aiTable).drawObjects;
		}
		SortedMap<String, AIDrawObj> itemMap = new TreeMap<String, AIDrawObj>();
		String key;
		
		ListIterator<AIDrawObj> itrDrawObj = null;
		itrDrawObj = drawObjects.listIterator();
		long dIndex = 0;
		
		while(itrDrawObj.hasNext())
		{
			AIDrawObj item = itrDrawObj.next();
			dIndex = dIndex + 1;
			
			int style = item.style;
			
			AIObjectStyle objStyle;
			objStyle = this.styleInfo.getObjectStyle(style);
			long dImageZindex = AIFunction.atoi(objStyle.imageZIndex);
			
			if(dImageZindex >= 0)
			{
				// Zero padding keeps string order equal to numeric order: z 5 on the 7th object
				// gives "00005@00007", which sorts before z 10 on the 1st object, "00010@00001".
				key = String.format("%05d@%05d", dImageZindex, dIndex);
				itemMap.put(key, item);
			}
		}
		;
		
		for(String lKey : itemMap.keySet())
		{
			AIDrawObj objItem = itemMap.get(lKey);
			if(	objItem.type == 5 ||
				objItem.type == 9 ||
				objItem.type == 6 ||
				objItem.type == 7 )
			{
				renderObject(objItem.getLeft(), objItem.getTop(), objItem.getWidth(), objItem.getHeight(), objItem);
			}
			else
			{
				// A zero-height object, such as a horizontal line, still gets an SVG 15pt tall so
				// its stroke has room. The extra 10pt on both sides leaves space for strokes that
				// extend past the shape's edge.
				long dHeight = objItem.getHeight();
				if(dHeight == 0)
					dHeight = 5;
				this.strBuffer.append(String.format("<div style=\"position:absolute;left:%dpt;top:%dpt;z-index:40\">\r\n",
						objItem.getLeft(), objItem.getTop()));
				this.strBuffer.append(String.format("<svg width=\"%dpt\" height=\"%dpt\" >\r\n", objItem.getWidth() + 10,
						dHeight + 10));
				
				// The coordinates are relative to the SVG just opened, with a 1pt inset; the real
				// height is passed even when the SVG height was padded.
				renderObject(1, 1, objItem.getWidth(), objItem.getHeight(), objItem);
				this.strBuffer.append("</svg>\r\n");
				this.strBuffer.append("</div>\r\n");
			}
		}
	}
	
	/**
	 * Appends markup for one cell or draw object over the given box, in points, choosing the
	 * output by objStyle.type: 0 cell fill and borders, 1 rectangle, 2 rounded rectangle, 3
	 * ellipse, 4 line, 5 and 9 images, 6 charts, 7 barcodes. The shape types emit SVG elements and
	 * so need an open SVG around them; images, charts and barcodes emit HTML img markup. Text is
	 * drawn last, only for the types below 4.
	 */
	private void renderObject(int realX, int realY, int realWidth, int realHeight, AIObject aiDrawObj) throws IOException
	{
		int shape;
		List<TextParagraph> lines;
		AIObjectStyle objStyle;
		
		// Any AIObject that is not an AIDrawObj is cast to AICellObj; in both cases the style
		// index selects objStyle.
		if(aiDrawObj instanceof AIDrawObj)
		{
			shape = ((AIDrawObj)aiDrawObj).style;
			lines = ((AIDrawObj)aiDrawObj).getTextLineInfo(styleInfo);
			objStyle = styleInfo.getObjectStyle(shape);
		}
		else
		{
			shape = ((AICellObj)aiDrawObj).style;
			lines = ((AICellObj)aiDrawObj).getTextLineInfo(styleInfo);
			objStyle = styleInfo.getObjectStyle(shape);
		}
		
		if(objStyle.show == false)
			return;
		
		int obj_type = objStyle.type;
		// img_x and img_y start at the box corner and move only when an image keeps its aspect
		// ratio; img_right and img_bottom mark the opposite corner of the box.
		int img_x = realX;
		int img_y = realY;
		int img_right = realX + realWidth;
		int img_bottom = realY + realHeight;
		
		if(obj_type == 0)
		{
			// A fill colour of -1 means no fill, so no background rect is written.
			if(objStyle.fillColor != -1)
			{
				strBuffer.append(String.format("<rect x=\"%dpt\" y=\"%dpt\" width=\"%dpt\" height=\"%dpt\" ", realX, realY, realWidth,
						realHeight));
				strBuffer.append(String.format("style=\"fill:%s\"/>\r\n", AIFunction.getRGBString(objStyle.fillColor)));
			}
			
			AIBorderShape leftBorder = this.styleInfo.getBorderShape(objStyle.leftBorder);
			if(leftBorder.type != 0)
			{
				strBuffer.append(String.format("<line x1=\"%dpt\" y1=\"%dpt\" x2=\"%dpt\" y2=\"%dpt\" ", realX, realY, realX, img_bottom));
				strBuffer.append(borderStyle(objStyle.fillColor, leftBorder));
			}
			
			AIBorderShape topBorder = this.styleInfo.getBorderShape(objStyle.topBorder);
			if(topBorder.type != 0)
			{
				strBuffer.append(String.format("<line x1=\"%dpt\" y1=\"%dpt\" x2=\"%dpt\" y2=\"%dpt\" ", realX, realY, img_right, realY));
				strBuffer.append(borderStyle(objStyle.fillColor, topBorder));
			}
			
			AIBorderShape rightBorder = this.styleInfo.getBorderShape(objStyle.rightBorder);
			if(rightBorder.type != 0)
			{
				strBuffer.append(String.format("<line x1=\"%dpt\" y1=\"%dpt\" x2=\"%dpt\" y2=\"%dpt\" ", img_right, realY, img_right,
						img_bottom));
				strBuffer.append(borderStyle(objStyle.fillColor, rightBorder));
			}
			
			AIBorderShape bottomBorder = this.styleInfo.getBorderShape(objStyle.bottomBorder);
			if(bottomBorder.type != 0)
			{
				strBuffer.append(String.format("<line x1=\"%dpt\" y1=\"%dpt\" x2=\"%dpt\" y2=\"%dpt\" ", realX, img_bottom, img_right,
						img_bottom));
				strBuffer.append(borderStyle(objStyle.fillColor, bottomBorder));
			}
			
			// The slash runs from bottom-left to top-right and the backslash from top-left to
			// bottom-right, each across the full cell.
			AIBorderShape slashBorder = this.styleInfo.getBorderShape(objStyle.slashBorder);
			if(slashBorder.type != 0)
			{
				strBuffer.append(String.format("<line x1=\"%dpt\" y1=\"%dpt\" x2=\"%dpt\" y2=\"%dpt\" ", realX, img_bottom, img_right,
						realY));
				strBuffer.append(borderStyle(objStyle.fillColor, slashBorder));
			}
			
			AIBorderShape backslashBorder = this.styleInfo.getBorderShape(objStyle.bslashBorder);
			if(backslashBorder.type != 0)
			{
				strBuffer.append(String.format("<line x1=\"%dpt\" y1=\"%dpt\" x2=\"%dpt\" y2=\"%dpt\" ", realX, realY, img_right,
						img_bottom));
				strBuffer.append(borderStyle(objStyle.fillColor, backslashBorder));
			}
		}
		else if(obj_type == 1)
		{
			AIBorderShape BorderShape = this.styleInfo.getBorderShape(objStyle.borderShape);
			if(BorderShape.type != 0)
			{
				strBuffer.append(String.format("<rect  x=\"%dpt\" y=\"%dpt\" width=\"%dpt\" height=\"%dpt\" ", realX, realY, realWidth,
						realHeight));
				strBuffer.append(borderStyle(objStyle.fillColor, BorderShape));
			}
		}
		else if(obj_type == 2)
		{
			AIBorderShape BorderShape = this.styleInfo.getBorderShape(objStyle.borderShape);
			
			long roundHeight;
			float radius;
			// The radius is half the arc size when 1.3 times the arc size fits inside both sides;
			// otherwise it is half the shorter side. Example: arcSize 20 gives a check value of
			// 26, so a 100x50 box gets radius 10, while a 100x16 box fails the check and gets 8,
			// half its height.
			roundHeight = Math.round(1.3 * objStyle.arcSize);
			if(roundHeight < realWidth && roundHeight < realHeight)
			{
				radius = objStyle.arcSize / 2.0f;
			}
			else if(realWidth < realHeight)
			{
				radius = realWidth / 2.0f;
			}
			else
			{
				radius = realHeight / 2.0f;
			}
			
			strBuffer.append(String.format("<rect  x=\"%dpt\" y=\"%dpt\" rx=\"%.0fpt\" ry=\"%.0fpt\" width=\"%dpt\" height=\"%dpt\" ",
					realX, realY, radius, radius, realWidth, realHeight));
			
			strBuffer.append(borderStyle(objStyle.fillColor, BorderShape));
		}
		else if(obj_type == 3)
		{
			AIBorderShape BorderShape = this.styleInfo.getBorderShape(objStyle.borderShape);
			// The centre and radii come from the size only, so the ellipse sits at the origin of
			// its enclosing SVG rather than at realX and realY; renderDrawObjects provides that
			// per-object SVG.
			strBuffer.append(String.format("<ellipse  cx=\"%dpt\" cy=\"%dpt\" rx=\"%dpt\" ry=\"%dpt\" ", realWidth / 2, realHeight / 2,
					realWidth / 2, realHeight / 2));
			strBuffer.append(borderStyle(objStyle.fillColor, BorderShape));
		}
		else if(obj_type == 4)
		{
			AIBorderShape hBorderShape;
			
			hBorderShape = this.styleInfo.getBorderShape(objStyle.borderShape);
			// With flip set the line is drawn along the other diagonal, from bottom-left to
			// top-right.
			if(objStyle.flip)
			{
				strBuffer.append(String.format("<line x1=\"%dpt\" y1=\"%dpt\" x2=\"%dpt\" y2=\"%dpt\" ", realX, img_bottom, img_right, realY));
			}
			else
			{
				strBuffer.append(String.format("<line x1=\"%dpt\" y1=\"%dpt\" x2=\"%dpt\" y2=\"%dpt\" ", realX, realY, img_right, img_bottom));
			}
			
			strBuffer.append(borderStyle(objStyle.fillColor, hBorderShape));
		}
		else if((obj_type == 5) || (obj_type == 9))
		{
			// For "url" the object's text names the image. An empty text returns at once, so no
			// border overlay is drawn either.
			if(objStyle.binData.equals("url"))
			{
				if(aiDrawObj.getText().equals(""))
					return;
				
				String imageName = URLDecoder.decode(aiDrawObj.getText());
				if(imageName.startsWith("file://"))
				{
					StringBuffer sbURL = new StringBuffer();
					sbURL.append(this.request.getURL2());
					sbURL.append(AIScriptManager.aiURL.getFlashCallTag());
					if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
						sbURL.append("&nameTag=");
					else
						sbURL.append("?nameTag=");
					sbURL.append(imageName.substring(7));
					imageName = sbURL.toString();
				}
				else
				{
					String strImgSourc;
					if(objStyle.imageSource.equals(""))
						strImgSourc = aiDrawObj.getText();
					else
						strImgSourc = objStyle.imageSource;
					
					// When the imageAbsoluteURL property is set, the source is used as it stands.
					// Otherwise, unless the style marks it absolute, its leading path segments are
					// dropped.
					String imageAbsURL = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
					if(imageAbsURL != null)
					{
						imageName = strImgSourc;
					}
					else if(!objStyle.absoluteURL)
					{
						String[] arImages = strImgSourc.split("/");
						StringBuilder str2 = new StringBuilder();
						int startPointer = 1;
						
						if(strImgSourc.toLowerCase().indexOf("http") != -1)
							startPointer = 3;
						
						for(int n = startPointer; n < arImages.length; n++)
						{
							str2.append("/");
							str2.append(arImages[n]);
						}
						
						imageName = str2.toString();
					}
					else
						imageName = strImgSourc;
				}
				
				int scale_width = realWidth;
				int scale_height = realHeight;
				
				// To keep the aspect ratio the image is downloaded to read its pixel size; if the
				// download fails, fetchImage returns null and the image is stretched over the
				// whole box.
				if(objStyle.imgConstRate)
				{
					BufferedImage buffImage = fetchImage(imageName);
					if(buffImage != null)
					{
						
						// Pixels are converted to points at 96 pixels against 72 points per inch,
						// so 200 px becomes 150pt.
						double imgWidth = buffImage.getWidth() * 72.0 / 96.0;
						double imgHeight = buffImage.getHeight() * 72.0 / 96.0;
						
						// The smaller of the two fit ratios scales both sides, so the image fits
						// the object without distortion.
						double rate = imageScale((AIDrawObj)aiDrawObj, buffImage);
						scale_width = (int)(rate * imgWidth);
						scale_height = (int)(rate * imgHeight);
						
						// alignmentCode returns "h,v", where each digit is 0 for start, 1 for
						// centre and 2 for end; the characters at index 0 and 2 are parsed.
						String imgAlign = alignmentCode(objStyle.imgAlign);
						int x = Integer.parseInt(imgAlign.substring(0, 1));
						int y = Integer.parseInt(imgAlign.substring(2));
						
						img_x = horizontalOffset(x, realX, ((AIDrawObj)aiDrawObj).width, scale_width);
						img_y = verticalOffset(y, realY, ((AIDrawObj)aiDrawObj).height, scale_height);
					}
				}
				
				strBuffer.append("<img src=\"");
				// The source can come from object text and is placed inside an attribute, so it is
				// escaped.
				strBuffer.append(escapeText(imageName));
				strBuffer.append("\"");
				strBuffer.append(" style=\"position:absolute;left:");
				strBuffer.append(img_x);
				strBuffer.append("pt;top:");
				strBuffer.append(img_y);
				strBuffer.append("pt;");
				strBuffer.append("width:");
				strBuffer.append(scale_width);
				strBuffer.append("pt;height:");
				strBuffer.append(scale_height);
				strBuffer.append("pt");
				// Type 9 never gets a z-index. Other types get 10 when the z-index is empty or
				// zero, the given value when it is positive, and none when it is negative, because
				// renderPage already drew those before the page SVG.
				if(obj_type != 9)
				{
					if(objStyle.imageZIndex.equals(""))
					{
						strBuffer.append(";z-index:10\">\r\n");
					}
					else
					{
						long dImageZindex = AIFunction.atoi(objStyle.imageZIndex);
						if(dImageZindex < 0)
						{
							strBuffer.append("\">\r\n");
						}
						else if(dImageZindex > 0)
						{
							strBuffer.append(";z-index:" + dImageZindex + "\">\r\n");
						}
						else
						{
							strBuffer.append(";z-index:10\">\r\n");
						}
					}
				}
				else
				{
					strBuffer.append("\">\r\n");
				}
			}
			else if(objStyle.binData.equals("stream"))
			{
				// For "stream" the object text is base64 image data. Line breaks are removed
				// before decoding, and a decoding failure logs and skips the object.
				byte[] image = null;
				ByteArrayInputStream bStream = null;
				String binImageStream = aiDrawObj.getText();
				try
				{
					binImageStream = binImageStream.replaceAll("\r\n", "");
					image = Base64.decode(binImageStream.getBytes());
				}
				catch(Exception ex)
				{
					this.logError("#1045 " + ex);
					return;
				}
				
				int scale_width = realWidth;
				int scale_height = realHeight;
				BufferedImage buffImage;
				
				if(objStyle.imgConstRate)
				{
					// The decoded bytes are read only to learn the pixel size; if ImageIO cannot
					// read the format it returns null, and the box size is kept.
					bStream = new ByteArrayInputStream(image);
					
					buffImage = ImageIO.read(bStream);
					if(buffImage != null)
					{
						
						double imgWidth = buffImage.getWidth() * 72.0 / 96.0;
						double imgHeight = buffImage.getHeight() * 72.0 / 96.0;
						
						double rate = imageScale((AIDrawObj)aiDrawObj, buffImage);
						scale_width = (int)(rate * imgWidth);
						scale_height = (int)(rate * imgHeight);
						
						String imgAlign = alignmentCode(objStyle.imgAlign);
						int x = Integer.parseInt(imgAlign.substring(0, 1));
						int y = Integer.parseInt(imgAlign.substring(2));
						
						img_x = horizontalOffset(x, realX, ((AIDrawObj)aiDrawObj).width, scale_width);
						img_y = verticalOffset(y, realY, ((AIDrawObj)aiDrawObj).height, scale_height);
					}
				}
				
				// The bytes are saved under the image path with a generated name and served back
				// through the call tag, whose nameTag carries the encrypted full path rather than
				// the path itself.
				String strObjectId = generateImageName();
				String strPath = AIScriptManager.aiURL.getImagePath();
				String nameTag = AICipherAES128.encrypt(strPath + strObjectId);
				StringBuilder s = new StringBuilder();
				
				s.append(AIScriptManager.aiURL.getFlashCallTag());
				if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
					s.append("&nameTag=");
				else
					s.append("?nameTag=");
				s.append(nameTag);
				
				try
				{
					// try-with-resources closes the file even if the write fails; a failure is
					// only logged, and the img tag is still written.
					try(FileOutputStream fout = new FileOutputStream(strPath + strObjectId))
					{
						fout.write(image);
					}
				}
				catch(Exception ex)
				{
					this.logError("#1055 " + ex);
				}
				
				strBuffer.append("<img src=\"");
				strBuffer.append(s.toString());
				strBuffer.append("\"");
				strBuffer.append(" style=\"position:absolute;left:");
				strBuffer.append(img_x);
				strBuffer.append("pt;top:");
				strBuffer.append(img_y);
				strBuffer.append("pt;");
				strBuffer.append("width:");
				strBuffer.append(scale_width);
				strBuffer.append("pt;height:");
				strBuffer.append(scale_height);
				strBuffer.append("pt");
				if(obj_type != 9)
				{
					if(objStyle.imageZIndex.equals(""))
					{
						strBuffer.append(";z-index:10\">\r\n");
					}
					else
					{
						long dImageZindex = AIFunction.atoi(objStyle.imageZIndex);
						if(dImageZindex < 0)
						{
							strBuffer.append("\">\r\n");
						}
						else if(dImageZindex > 0)
						{
							strBuffer.append(";z-index:" + dImageZindex + "\">\r\n");
						}
						else
						{
							strBuffer.append(";z-index:10\">\r\n");
						}
					}
				}
				else
				{
					strBuffer.append("\">\r\n");
				}
			}
			else if(objStyle.binData.equals("file"))
			{
				aiDrawObj.getText();
			}
			else
			{
				// Any other binData value names embedded binary data in styleInfo; with no entry
				// nothing is drawn. Otherwise the bytes go through the same decode, save and img
				// steps as the stream case.
				AIBinData binData = styleInfo.getBinData(objStyle.binData);
				if(binData == null)
					return;
				
				byte[] image = null;
				ByteArrayInputStream bStream = null;
				String binImageStream = binData.data;
				try
				{
					binImageStream = binImageStream.replaceAll("\r\n", "");
					image = Base64.decode(binImageStream.getBytes());
				}
				catch(Exception ex)
				{
					this.logError("#1001 " + ex);
					return;
				}
				
				int scale_width = realWidth;
				int scale_height = realHeight;
				BufferedImage buffImage;
				
				if(objStyle.imgConstRate)
				{
					bStream = new ByteArrayInputStream(image);
					
					buffImage = ImageIO.read(bStream);
					if(buffImage != null)
					{
						
						double imgWidth = buffImage.getWidth() * 72.0 / 96.0;
						double imgHeight = buffImage.getHeight() * 72.0 / 96.0;
						
						double rate = imageScale((AIDrawObj)aiDrawObj, buffImage);
						scale_width = (int)(rate * imgWidth);
						scale_height = (int)(rate * imgHeight);
						
						String imgAlign = alignmentCode(objStyle.imgAlign);
						int x = Integer.parseInt(imgAlign.substring(0, 1));
						int y = Integer.parseInt(imgAlign.substring(2));
						
						img_x = horizontalOffset(x, realX, ((AIDrawObj)aiDrawObj).width, scale_width);
						img_y = verticalOffset(y, realY, ((AIDrawObj)aiDrawObj).height, scale_height);
					}
				}
				
				String strObjectId = generateImageName();
				String strPath = AIScriptManager.aiURL.getImagePath();
				String nameTag = AICipherAES128.encrypt(strPath + strObjectId);
				StringBuffer s = new StringBuffer();
				
				s.append(AIScriptManager.aiURL.getFlashCallTag());
				if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
					s.append("&nameTag=");
				else
					s.append("?nameTag=");
				s.append(nameTag);
				
				try
				{
					try(FileOutputStream fout = new FileOutputStream(strPath + strObjectId))
					{
						fout.write(image);
					}
				}
				catch(IOException e)
				{
					this.logError("#1020 " + e);
				}
				
				strBuffer.append("<img src=\"");
				strBuffer.append(s.toString());
				strBuffer.append("\"");
				strBuffer.append(" style=\"position:absolute;left:");
				strBuffer.append(img_x);
				strBuffer.append("pt;top:");
				strBuffer.append(img_y);
				strBuffer.append("pt;");
				strBuffer.append("width:");
				strBuffer.append(scale_width);
				strBuffer.append("pt;height:");
				strBuffer.append(scale_height);
				strBuffer.append("pt");
				if(obj_type != 9)
				{
					if(objStyle.imageZIndex.equals(""))
					{
						strBuffer.append(";z-index:10\">\r\n");
					}
					else
					{
						long dImageZindex = AIFunction.atoi(objStyle.imageZIndex);
						if(dImageZindex < 0)
						{
							strBuffer.append("\">\r\n");
						}
						else if(dImageZindex > 0)
						{
							strBuffer.append(";z-index:" + dImageZindex + "\">\r\n");
						}
						else
						{
							strBuffer.append(";z-index:10\">\r\n");
						}
					}
				}
				else
				{
					strBuffer.append("\">\r\n");
				}
			}
			
		}
		else if(obj_type == 6)
		{
			// Charts: binData.type picks the builder, with 2 or 6 selecting the first, 7 the
			// second and any other value the generic one.
			AIBinData binData = styleInfo.getBinData(objStyle.binData);
			String strScript = aiDrawObj.getText();
			if(binData == null)
				return;
			
			/* Get DataType */
			
			String mgrName;
			
			if(binData.type == 2 || binData.type == 6)
			{
				mgrName = "JFreeChart";
			}
			else if(binData.type == 7)
			{
				mgrName = "ChartDirector";
			}
			else
			{
				mgrName = "AIChart";
			}
			
			// When a report file is present, the chart was rendered beforehand. Its base64 image,
			// held in value, is embedded as a data URI at z-index 20, in gif form for type 7 and
			// jpeg for the others.
			if(this.scriptManager.reportFile != null)
			{
				String type = "gif";
				if(mgrName.equals("JFreeChart") || mgrName.equals("AIChart"))
					type = "jpeg";
				String strBase64 = (String)((AIDrawObj)aiDrawObj).value;
				strBuffer.append(String.format("<img src='data:image/%s;base64,%s' alt=' ' style='position:absolute;left:%dpt;top:%dpt;z-index:20'/>\r\n", type, strBase64, realX, realY));
				// Printing flushes everything strBuffer holds, including markup appended before
				// this object, so the output order is kept.
				writer.print(strBuffer.toString());
				strBuffer.setLength(0);
				return;
			}
			
			if(mgrName.indexOf("JFreeChart") != -1)
			{
				JFreeChartImage imgChart = new JFreeChartImage(realX, realY, realWidth, realHeight, strScript, binData.data, this.request, objStyle,
						this.styleInfo, ((AIDrawObj)aiDrawObj).getName());
				
				try
				{
					// If a builder throws, the error is logged and the method returns before
					// flushing, so the buffered markup waits for the next print.
					this.strBuffer.append(imgChart.render("URL"));
				}
				catch(Exception ex)
				{
					this.logError("#1110 " + ex);
					return;
				}
			}
			else if(mgrName.indexOf("ChartDirector") != -1)
			{
				ChartDirectorImage imgChart = new ChartDirectorImage(realX, realY, realWidth, realHeight, strScript, binData.data, this.request,
						objStyle, this.styleInfo, ((AIDrawObj)aiDrawObj).getName());
				
				try
				{
					this.strBuffer.append(imgChart.render("URL"));
				}
				catch(Exception ex)
				{
					this.logError("#9993 " + ex);
					return;
				}
			}			
			else
			{
				GenericChartImage imgChart = new GenericChartImage(realX, realY, realWidth, realHeight, strScript, binData.data, this.request, objStyle,
						this.styleInfo, ((AIDrawObj)aiDrawObj).getName());
				
				try
				{
					this.strBuffer.append(imgChart.render("URL"));
				}
				catch(Exception ex)
				{
					this.logError("#9994 " + ex);
					return;
				}
			}
			
			try
			{
				writer.print(strBuffer.toString());
			}
			catch(IOException ex)
			{
				this.logError("#9995 " + ex);
			}
			strBuffer.setLength(0);
		}
		else if(obj_type == 7)
		{
			// Barcodes take the same pre-rendered path as charts, embedded as a jpeg data URI at
			// z-index 30 and sized to the box. Otherwise BarcodeImageBuilder produces the markup;
			// a builder failure is logged, but the buffer is still flushed.
			AIBinData binData = styleInfo.getBinData(objStyle.binData);
			String strScript = aiDrawObj.getText();
			
			if(binData == null)
				return;
			
			if(this.scriptManager.reportFile != null)
			{
				String type = "jpeg";
				String strBase64 = (String)((AIDrawObj)aiDrawObj).value;
				strBuffer.append(String.format("<img src='data:image/%s;base64,%s' alt=' ' style='position:absolute;left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:30'/>\r\n", type, strBase64, realX, realY, realWidth, realHeight));
				writer.print(strBuffer.toString());
				strBuffer.setLength(0);
				return;
			}
			
			GenericChartImage imgChart = null;
			BarcodeImageBuilder barcode = new BarcodeImageBuilder(realX, realY, realWidth, realHeight, strScript, binData.data, this.request);
			
			try
			{
				this.strBuffer.append(barcode.render("URL"));
			}
			catch(Exception ex)
			{
				this.logError("#1140 " + ex);
			}
			
			try
			{
				writer.print(strBuffer.toString());
			}
			catch(IOException ex)
			{
				this.logError("#9997 " + ex);
			}
			
			strBuffer.setLength(0);
			
		}
		
		// An image border is drawn as an SVG rectangle in a div at the image's final position, at
		// z-index 40 above it. Its size comes from the box, not from the scaled image.
		if((obj_type == 5 || obj_type == 9)
				&& (objStyle.borderShape != 0))
		{
			AIBorderShape BorderShape = this.styleInfo.getBorderShape(objStyle.borderShape);
			strBuffer.append(String.format("<div style=\"position:absolute;left:%dpt;top:%dpt;z-index:40\">\r\n", img_x, img_y));
			strBuffer.append(String.format("<svg width=\"%dpt\" height=\"%dpt\" >\r\n", realWidth + 10, realHeight + 10));
			strBuffer.append(String.format("<rect  x=\"%dpt\" y=\"%dpt\" width=\"%dpt\" height=\"%dpt\" ", 0, 0, realWidth, realHeight));
			strBuffer.append(borderStyle(objStyle.fillColor, BorderShape));
			strBuffer.append("</svg>\r\n");
			strBuffer.append("</div>\r\n");
		}
		
		// Text is drawn only for the shape types. The two Points carry the box's top-left and
		// bottom-right corners, and renderTextLines moves both in place.
		if((obj_type < 4) && (lines != null) && (!lines.isEmpty()))
		{
			Point objRoot, objSize;
			objRoot = new Point(img_x, img_y);
			objSize = new Point(img_right, img_bottom);
			
			renderTextLines(objStyle, lines, objRoot, objSize);
		}
	}
	
	/**
	 * Builds the style attribute and the closing "/>" for an SVG shape element the caller has
	 * already opened. A fill of -1 gives fill-opacity:0. Border type 8 is a solid 1.5pt stroke,
	 * type 3 a dotted 0.4pt stroke, types 4 and 5 a dashed 0.4pt stroke. Every other type is
	 * solid, with width codes 0 to 4 mapping to 0.4, 0.7, 1.5, 2.0 and 2.5pt and any other code to
	 * 3.0pt.
	 */
	private String borderStyle(int fillColor, AIBorderShape borderShape)
	{
		StringBuilder sbStyle = new StringBuilder();
		String type = "";
		String fillStr = "";
		
		if(fillColor == -1)
			type = ";fill-opacity:0";
		else
			fillStr = String.format("fill:%s;", AIFunction.getRGBString(fillColor));
		
		if(borderShape.type == 8)
		{
			sbStyle.append(String.format("style=\"stroke-linecap:square; %sstroke:%s;stroke-width:%.1fpt%s\"/>\r\n", fillStr,
					AIFunction.getRGBString(borderShape.lineColor), 1.5, type));
		}
		else if(borderShape.type == 3)
		{
			sbStyle.append(String.format(
					"style=\"stroke-linecap:square; %sstroke:%s;stroke-width:%.1fpt%s\" stroke-dasharray=\"1pt,2pt\"/>\r\n", fillStr,
					AIFunction.getRGBString(borderShape.lineColor), 0.4, type));
		}
		else if(borderShape.type == 4)
		{
			sbStyle.append(String.format(
					"style=\"stroke-linecap:square; %sstroke:%s;stroke-width:%.1fpt%s\" stroke-dasharray=\"4pt, 4pt\"/>\r\n", fillStr,
					AIFunction.getRGBString(borderShape.lineColor), 0.4, type));
		}
		else if(borderShape.type == 5)
		{
			sbStyle.append(String.format(
					"style=\"stroke-linecap:square; %sstroke:%s;stroke-width:%.1fpt%s\" stroke-dasharray=\"4pt, 4pt\"/>\r\n", fillStr,
					AIFunction.getRGBString(borderShape.lineColor), 0.4, type));
		}
		else
		{
			double width;
			if(borderShape.width == 0)
				width = 0.4f;
			else if(borderShape.width == 1)
				width = 0.7f;
			else if(borderShape.width == 2)
				width = 1.5f;
			else if(borderShape.width == 3)
				width = 2.0f;
			else if(borderShape.width == 4)
				width = 2.5f;
			else
				width = 3.0f;
			
			sbStyle.append(String.format("style=\"stroke-linecap:square; %sstroke:%s;stroke-width:%.1fpt%s\"/>\r\n", fillStr,
					AIFunction.getRGBString(borderShape.lineColor), width, type));
		}
		
		return sbStyle.toString();
	}
	
	/**
	 * Downloads an image with GET and decodes it. It returns null on a non-200 response or on any
	 * exception, and disconnects the connection in every case.
	 */
	private BufferedImage fetchImage(String img_src)
	{
		URL url = null;
		HttpURLConnection urlcon = null;
		
		try
		{
			url = new URL(img_src);
			urlcon = (HttpURLConnection)url.openConnection();
			urlcon.setRequestMethod("GET");
			
			// The request's cookies are forwarded only when the image host equals the current
			// request's server name, and cookies with empty values are skipped: cookies a=1 and b
			// with an empty value produce "a=1; ".
			if(this.request.getRequest().getCookies() != null
					&& url.getHost().equalsIgnoreCase(this.request.getRequest().getServerName()))
			{
				Iterator<Cookie> itrCookie = Arrays.asList(this.request.getRequest().getCookies()).iterator();
				StringBuilder sbuffer = new StringBuilder();
				while(itrCookie.hasNext())
				{
					Cookie cookie = itrCookie.next();
					if(cookie.getValue().equals(""))
						continue;
					sbuffer.append(cookie.getName());
					sbuffer.append("=");
					sbuffer.append(cookie.getValue());
					sbuffer.append("; ");
				}
				
				urlcon.setRequestProperty("Cookie", sbuffer.toString());
			}
			
			int nResp = urlcon.getResponseCode();
			if(nResp != HttpURLConnection.HTTP_OK)
			{
				logError("#1014 url image get failed....");
				return null;
			}
			try(InputStream in = urlcon.getInputStream())
			{
				return ImageIO.read(in);
			}
		}
		catch(Exception ex)
		{
			logError("#1015 " + img_src + " " + ex);
			return null;
		}
		finally
		{
			if(urlcon != null)
				urlcon.disconnect();
		}
	}
	
	/**
	 * Returns the factor that fits the image inside the object's width and height. For a 150x150
	 * object and a 400x200 px image (300x150pt), the width ratio is 0.5 and the height ratio 1.0,
	 * so 0.5 is returned and the image is drawn at 150x75pt.
	 */
	private static double imageScale(AIDrawObj aiDrawObj, BufferedImage buffImage)
	{
		double imgWidth = buffImage.getWidth() * 72.0 / 96.0;
		double imgHeight = buffImage.getHeight() * 72.0 / 96.0;
		
		double rateWidth = aiDrawObj.width / imgWidth;
		double rateHeight = aiDrawObj.height / imgHeight;
		return (rateWidth < rateHeight) ? rateWidth : rateHeight;
	}
	
	/**
	 * Maps the nine alignment codes to "horizontal,vertical" digits grouped by column: 0 to 2 are
	 * the left column from top to bottom, 3 and 5 the middle column's top and bottom, and 6 to 8
	 * the right column. 4 and any unknown value fall through to centre, "1,1".
	 */
	private static String alignmentCode(int alignment)
	{
		if(alignment == 0)
			return "0,0";
		else if(alignment == 1)
			return "0,1";
		else if(alignment == 2)
			return "0,2";
		else if(alignment == 3)
			return "1,0";
		else if(alignment == 5)
			return "1,2";
		else if(alignment == 6)
			return "2,0";
		else if(alignment == 7)
			return "2,1";
		else if(alignment == 8)
			return "2,2";
		
		return "1,1";
	}
	
	/**
	 * Places the image inside its box: 0 at the left edge, 1 centred, any other value at the right
	 * edge. Example: left 10, box width 150 and image width 100 give 35 when centred and 60 when
	 * right-aligned. Integer division rounds toward zero, and an image wider than its box gets a
	 * negative shift.
	 */
	private static int horizontalOffset(int align, int left, int width, int image_width)
	{
		int offset = left;
		if(align == 0)
			return offset;
		else if(align == 1)
			offset += (width - image_width) / 2;
		else
			offset += (width - image_width);
		
		return offset;
	}
	
	/**
	 * The same rule as horizontalOffset, applied to top and height.
	 */
	private static int verticalOffset(int align, int top, int height, int image_height)
	{
		int offset = top;
		if(align == 0)
			return offset;
		else if(align == 1)
			offset += (height - image_height) / 2;
		else
			offset += (height - image_height);
		
		return offset;
	}
	
	/**
	 * Emits one SVG text element per run. The base character and paragraph shapes come from
	 * objStyle; a run's own character shape overrides bold, italic, underline, colour, size or
	 * script only where getDifferenceFlag reports a difference. A non-zero paragraph rotation
	 * takes a separate path that lays the lines out in a rotated frame.
	 */
	private void renderTextLines(AIObjectStyle objStyle, List<TextParagraph> lines, Point objRoot, Point objSize)
	{	
		AICharShape pBaseCharShape = this.styleInfo.getCharShape(objStyle.charShape);
		AIParaShape pBasePara = this.styleInfo.getParaShape(objStyle.paraShape);
		
		if( pBasePara.rotation != 0 )
		{
			int pointX;
			double Xpos, Ypos;
			float indent;
			TextParagraph aTextLine;
			
			// Fetched again with the same indices, so they are the same base shapes as above.
			AICharShape pCharShape = this.styleInfo.getCharShape(objStyle.charShape);
			AIParaShape pPara = this.styleInfo.getParaShape(objStyle.paraShape);
				
			float height = pCharShape.height;
			String font_name = this.styleInfo.getFontFace(pCharShape.fontface);
			// Sizes go from points to pixels and back so that they match whole pixels, and font
			// names containing that character are bumped to an even pixel count. Example: 10pt
			// becomes 13.33, rounded to 13 px, bumped to 14 px, which is 10.5pt. The adjusted size
			// replaces the height only when the WYSIWYG property is set.
			int size = Math.round(pCharShape.height * 96.0f / 72.0f);
				
			if(font_name.indexOf("체") != -1)
			{
				if(size % 2 == 1)
					size++;
			}
				
			float font_size = size * 72.0f / 96.0f;
			if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
			{
				height = font_size;
			}
				
			String font_color = AIFunction.getRGBString(pCharShape.fontColor);
				
			// The paragraph margins shrink the box: the top-left corner moves in and the
			// bottom-right corner moves back.
			objRoot.x = objRoot.x + pPara.leftMargin;
			objRoot.y = objRoot.y + pPara.topMargin;
			objSize.x = objSize.x - pPara.rightMargin;
			objSize.y = objSize.y - pPara.bottomMargin;
				
			int style_count = 0;
			int bold = 0;
			int italic = 0;
			int underline = 0;
			int script = 0;
				
			if(pCharShape.bold)
				bold = 1;
				
			if(pCharShape.italic)
				italic = 1;
				
			if(pCharShape.underline)
				underline = 1;
				
			if(pCharShape.fontScript != 0)
				script = pCharShape.fontScript;
				
			// The first baseline sits the font height minus 9 percent past the line start; for
			// 10pt that is (int)9.1, which is 9pt.
			float fontHeight = (float)((height) * 0.09);
				
			int textLength = lines.size();
			int lineCount = textLength;
			double textSpace = 0;
				
			// textSpace adds up the lines' advances, using getWidth(true) for every line except
			// the last, which uses getWidth(false); once rounded it is the depth of the stack used
			// to align the block.
			for(int lineIndex = 0; lineIndex < lineCount; lineIndex++)
			{
				if(lineIndex == lineCount - 1)
					textSpace = textSpace + lines.get(lineIndex).getWidth(false);
				else
					textSpace = textSpace + lines.get(lineIndex).getWidth(true);
			}
			textSpace = Math.round(textSpace);
				
			// With rotate(-90) an SVG point (x, y) is drawn at screen (y, -x), so pointX becomes
			// the screen x and Ypos is negated. For other angles the signs swap the other way,
			// hence the negated terms in the non-90 branches. Align 0, 2 and the other values
			// place the stack of lines at the box's start, end or centre.
			if(pPara.align == 0)
			{
				if(pPara.rotation == 90)
					pointX = objRoot.x + (int)(height - fontHeight);
				else
					pointX = -(objRoot.x + (int)textSpace) + (int)(height - fontHeight);
			}
			else if(pPara.align == 2)
			{
				if(pPara.rotation == 90)
					pointX = (objSize.x - (int)textSpace) + (int)(height - fontHeight);
				else
					pointX = (-objSize.x) + (int)(height - fontHeight);
			}
			else
			{
				if(pPara.rotation == 90)
					pointX = objRoot.x + ((objSize.x - objRoot.x) - (int)textSpace) / 2 + (int)(height - fontHeight);
				else
					pointX = -(objSize.x - ((objSize.x - objRoot.x) - (int)textSpace) / 2) + (int)(height - fontHeight);
			}
				
			Xpos = 0;
			Ypos = 0;
			// The height is recomputed from the base shape for each line, so a run's size override
			// does not carry into the next line.
			for(int textLineIndex = 0; textLineIndex < lines.size(); textLineIndex++)
			{
				aTextLine = lines.get(textLineIndex);
				style_count = aTextLine.getRunCount();
				indent = aTextLine.indent;
				
				String new_font_name = this.styleInfo.getFontFace(pCharShape.fontface);
				int new_size = Math.round(pCharShape.getHeight() * 96.0f / 72.0f);
				if(new_font_name.indexOf("체") != -1)
				{
					if(new_size % 2 == 1)
						new_size++;
				}
				
				float new_font_height = new_size * 72.0f / 96.0f;
				if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
				{
					height = new_font_height;
				}
				
				// vertAlign picks where each line starts along the text direction, using the
				// line's indent as its length: 1 centres it, 2 places it at the far end, and any
				// other value at the near end. For rotation 90 the value is negated because that
				// axis is flipped.
				if(objStyle.vertAlign == 1)
				{
					if(pPara.rotation == 90)
						Ypos = -(objSize.y - ((objSize.y - objRoot.y) - indent) / 2);
					else
						Ypos = (objRoot.y + ((objSize.y - objRoot.y) - indent) / 2);
				}
				else if(objStyle.vertAlign == 2)
				{
					if(pPara.rotation == 90)
						Ypos = -(objSize.y);
					else
						Ypos = (objRoot.y + ((objSize.y - objRoot.y) - indent));
				}
				else
				{
					if(pPara.rotation == 90)
						Ypos = -(objSize.y - ((objSize.y - objRoot.y) - indent));
					else
						Ypos = objRoot.y;
				}
				
				for(int i = 0; i < style_count; i++)
				{
					TextRun pstring = aTextLine.runs.get(i);
					int styleIndex = pstring.getStyle();
					
					AICharShape currCharShape;
					currCharShape = this.styleInfo.getCharShape(styleIndex);
					
					long dif_flag = pCharShape.getDifferenceFlag(currCharShape);
					int currBold = bold;
					int currItalic = italic;
					int currUnderline = underline;
					String currFontColor = font_color;
					float currFontHeight = height;
					int currScript = script;
					
					if((dif_flag != 0))
					{
						// Flag bits: 8 bold, 0x10 italic, 0x20 underline, 4 colour, 2 size and
						// face, 0x80 script. A clear bit keeps the base value.
						if((dif_flag & 8L) == 8L)
						{
							if(currCharShape.bold == true)
							{
								currBold = 1;
							}
							else
							{
								currBold = 0;
							}
						}
						
						if((dif_flag & 0x10L) == 0x10L)
						{
							if(currCharShape.italic == true)
							{
								currItalic = 1;
							}
							else
							{
								currItalic = 0;
							}
						}
						
						if((dif_flag & 0x20L) == 0x20L)
						{
							if(currCharShape.underline == true)
							{
								currUnderline = 1;
							}
							else
							{
								currUnderline = 0;
							}
						}
						
						if((dif_flag & 4L) == 4L)
						{
							currFontColor = AIFunction.getRGBString(currCharShape.fontColor);
						}
						
						if((dif_flag & 2L) == 2L)
						{
							currFontHeight = currCharShape.height;
							new_font_name = this.styleInfo.getFontFace(currCharShape.fontface);
							new_size = Math.round(currFontHeight * 96.0f / 72.0f);
							
							if(new_font_name.indexOf("체") != -1)
							{
								if(new_size % 2 == 1)
									new_size++;
							}
							
							new_font_height = new_size * 72.0f / 96.0f;
							if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
							{
								currFontHeight = new_font_height;
							}
						}
						
						if((dif_flag & 0x80L) == 0x80L)
						{
							currScript = currCharShape.fontScript;
						}
						
					}
					
					StringBuilder value_style = new StringBuilder();
					if(currItalic == 1)
						value_style.append(";font-style:italic");
					if(currBold == 1)
						value_style.append(";font-weight:bold");
					if(currUnderline == 1)
						value_style.append(";text-decoration:underline");
					
					strBuffer.append(String.format(
							"<text textLength=\"%.4fpt\" lengthAdjust=\"spacingAndGlyphs\" fill=\"%s\" transform=\"rotate(%d)\" x=\"%.0fpt\" y=\"%dpt\" ",
							pstring.spacing, currFontColor, -pPara.rotation, Ypos, (int)(pointX + Xpos)));
					// Each run's spacing is written as its textLength and also advances the next
					// run, so runs sit end to end at their measured widths.
					Ypos = Ypos + pstring.spacing;
					
					strBuffer.append(String.format("style=\"font-family:%s;font-size:%.2fpt%s\">",
							this.styleInfo.getFontFace(currCharShape.fontface), currFontHeight, value_style.toString()));
					
					// Script 1 lowers the baseline by a quarter of the font height and script 2
					// raises it by half, both at 70 percent size.
					if(currScript == 1)
					{
						strBuffer.append(String.format("<tspan dy=\"%.4fpt\" style=\"font-size:%.4fpt;\">", currFontHeight / 4, currFontHeight * 0.7));
					}
					else if(currScript == 2)
					{
						strBuffer.append(String.format("<tspan dy=\"%.4fpt\" style=\"font-size:%.4fpt;\">", -currFontHeight / 2, currFontHeight * 0.7));
					}
					String text = pstring.getText();
					
					// The text is escaped first and its spaces are then turned into &nbsp; so that
					// runs of spaces survive in SVG; this path does not trim the run.
					strBuffer.append(escapeText(text).replace(" ", "&nbsp;"));
					if(currScript != 0)
						strBuffer.append("</tspan>");
					
					strBuffer.append("</text>\r\n");
				}
				// The next line moves across by this line's advance.
				pointX = pointX + (int)aTextLine.getWidth(true);
			}
		}
		else
		{
			float height = pBaseCharShape.height;
			String font_name = this.styleInfo.getFontFace(pBaseCharShape.fontface);
			int size = Math.round(pBaseCharShape.height * 96.0f / 72.0f);
			
			if(font_name.indexOf("체") != -1)
			{
				if(size % 2 == 1)
					size++;
			}
			
			float font_size = size * 72.0f / 96.0f;
			if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
			{
				height = font_size;
			}
			
			String font_color = AIFunction.getRGBString(pBaseCharShape.fontColor);
			
			objRoot.x = objRoot.x + pBasePara.leftMargin;
			objRoot.y = objRoot.y + pBasePara.topMargin;
			objSize.x = objSize.x - pBasePara.rightMargin;
			objSize.y = objSize.y - pBasePara.bottomMargin;
			
			int style_count = 0;
			int bold = 0;
			int italic = 0;
			int underline = 0;
			int script = 0;
			
			if(pBaseCharShape.bold)
			{
				bold = 1;
			}
			
			if(pBaseCharShape.italic)
			{
				italic = 1;
			}
			if(pBaseCharShape.underline)
			{
				underline = 1;
			}
			
			if(pBaseCharShape.fontScript != 0)
			{
				script = pBaseCharShape.fontScript;
			}
			
			// The same 9 percent baseline offset as in the rotated path.
			float bulletPlace = (float)((height) * 0.09);
			
			int textLength = lines.size();
			int lineCount = textLength;
			double textSpace = 0;
			
			for(int i = 0; i < lineCount; i++)
			{
				if(i == lineCount - 1)
					textSpace = textSpace + lines.get(i).getWidth(false);
				else
					textSpace = textSpace + lines.get(i).getWidth(true);
			}
			
			textSpace = Math.round(textSpace);
			
			/* Real point start point */
			
			if(objStyle.vertAlign != 0)
			{
				// Bottom alignment (2) puts the top of the stack at the bottom minus textSpace,
				// and any other non-zero value centres it; in both cases the stack never starts
				// above the box top. Example: box from 0 to 100, textSpace 30 and centred gives
				// 35, and with a 10pt height the baseline lands at 44.
				if(objStyle.vertAlign == 2)
				{
					int top = objSize.y - (int)textSpace;
					if(objRoot.y < top)
						objRoot.y = top;
					
					objRoot.y = objRoot.y + (int)(height - bulletPlace);
				}
				else
				{
					int top = objRoot.y + ((objSize.y - objRoot.y) - (int)textSpace) / 2;
					if(objRoot.y < top)
						objRoot.y = top;
					
					objRoot.y = objRoot.y + (int)(height - bulletPlace);
				}
			}
			else
			{
				objRoot.y = objRoot.y + (int)(height - bulletPlace);
			}
			
			float Xpos = 0;
			
			// create text
			
			for(int textLineIndex = 0; textLineIndex < lines.size(); textLineIndex++)
			{
				TextParagraph aTextLine;
				aTextLine = lines.get(textLineIndex);
				style_count = aTextLine.getRunCount();
				float indent = aTextLine.indent;
				
				String new_font_name = this.styleInfo.getFontFace(pBaseCharShape.fontface);
				int new_size = Math.round(pBaseCharShape.getHeight() * 96.0f / 72.0f);
				
				if(new_font_name.indexOf("체") != -1)
				{
					if(new_size % 2 == 1)
						new_size++;
				}
				
				float new_font_height = new_size * 72.0f / 96.0f;
				if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
				{
					height = new_font_height;
				}
				
				// Horizontal alignment treats the indent as the line's width: 1 centres the line,
				// 2 right-aligns it, and any other value starts it at the left.
				if(pBasePara.align == 1)
				{
					Xpos = objRoot.x + ((objSize.x - objRoot.x) - indent) / 2;
				}
				else if(pBasePara.align == 2)
				{
					Xpos = objRoot.x + ((objSize.x - objRoot.x) - indent);
				}
				else
				{
					Xpos = objRoot.x;
				}
				
				for(int i = 0; i < style_count; i++)
				{
					TextRun aTextRun;
					aTextRun = aTextLine.runs.get(i);
					int styleIndex = aTextRun.getStyle();
					
					
					AICharShape currCharShape;
					currCharShape = this.styleInfo.getCharShape(styleIndex);
					
					int currBold = bold;
					int currItalic = italic; 
					int currUnderline = underline;
					String currFontColor = font_color;
					float currFontHeight = height;
					int currScript = script;
					
					long dif_flag = pBaseCharShape.getDifferenceFlag(currCharShape);
					if((dif_flag != 0))
					{
						if((dif_flag & 8L) == 8L)
						{
							if(currCharShape.bold == true)
							{
								currBold = 1;
							}
							else
							{
								currBold = 0;
							}
						}
						
						if((dif_flag & 0x10L) == 0x10L)
						{
							if(currCharShape.italic == true)
							{
								currItalic = 1;
							}
							else
							{
								currItalic = 0;
							}
						}
						
						if((dif_flag & 0x20L) == 0x20L)
						{
							if(currCharShape.underline == true)
							{
								currUnderline = 1;
							}
							else
							{
								currUnderline = 0;
							}
						}
						
						if((dif_flag & 4L) == 4L)
						{
							currFontColor = AIFunction.getRGBString(currCharShape.fontColor);
						}
						
						if((dif_flag & 2L) == 2L)
						{
							currFontHeight = currCharShape.height;
							new_font_name = this.styleInfo.getFontFace(currCharShape.fontface);
							new_size = Math.round(currFontHeight * 96.0f / 72.0f);
							
							if(new_font_name.indexOf("체") != -1)
							{
								if(new_size % 2 == 1)
									new_size++;
							}
							
							new_font_height = new_size * 72.0f / 96.0f;
							if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
							{
								currFontHeight = new_font_height;
							}
						}
						
						if((dif_flag & 0x80L) == 0x80L)
						{
							currScript= currCharShape.fontScript;
						}
						
					}
					
					StringBuilder value_style = new StringBuilder();
					if(currItalic == 1)
						value_style.append(";font-style:italic");
					if(currBold == 1)
						value_style.append(";font-weight:bold");
					if(currUnderline == 1)
						value_style.append(";text-decoration:underline");
					
					strBuffer.append(String.format(
							"<text textLength=\"%.4fpt\" lengthAdjust=\"spacingAndGlyphs\" fill=\"%s\" x=\"%.0fpt\" y=\"%dpt\" ",
							aTextRun.spacing, currFontColor, Xpos, objRoot.y));
					Xpos = Xpos + aTextRun.spacing;
					
					strBuffer.append(String.format("style=\"font-family:%s;font-size:%.2fpt%s\">",
							this.styleInfo.getFontFace(currCharShape.fontface), currFontHeight, value_style.toString()));
					
					
					if(currScript == 1)
					{
						strBuffer.append(String.format("<tspan dy=\"%.4fpt\" style=\"font-size:%.4fpt;\">", currFontHeight / 4, currFontHeight * 0.7));
					}
					else if(currScript == 2)
					{
						strBuffer.append(String.format("<tspan dy=\"%.4fpt\" style=\"font-size:%.4fpt;\">", -currFontHeight / 2, currFontHeight * 0.7));
					}
					String text = aTextRun.getText();
					
					// Unlike the rotated path, each run is trimmed first, so its leading and
					// trailing spaces are dropped.
					text = escapeText(text.trim()).replace(" ", "&nbsp;");
					strBuffer.append(text);
					
					if(currScript != 0)
						strBuffer.append("</tspan>");
					
					strBuffer.append("</text>\r\n");
				}
				
				// The baseline moves down by the line's advance before the next line.
				objRoot.y = (int)(objRoot.y + aTextLine.getWidth(true));
			}
		}
	}
	
	/**
	 * Builds the doctype, the html and head elements (script tags, the caller's head lines, the
	 * print page rule and the stylesheet), then the body lines, and prints them all at once.
	 */
	private void writeHeader() throws IOException
	{
		this.strBuffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
		// A browser string containing MSIE gets the VML namespace declared on the html element.
		if(this.request.getBrowser().indexOf("MSIE") != -1)
		{
			this.strBuffer.append("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		}
		else
		{
			this.strBuffer.append("<html><head>\r\n");
		}
		
		/* Meta Tag information */
		
		this.strBuffer.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\r\n");

		this.strBuffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n");
		this.strBuffer.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n");
		
		this.strBuffer.append("<script type=\"text/javascript\" src=\"");
		this.strBuffer.append(AIScriptManager.aiURL.getInstallPath());
		this.strBuffer.append("common/js/");
		this.strBuffer.append("jquery-1.9.1.min.js");
		this.strBuffer.append("\"></script>\r\n");
		
		this.strBuffer.append("<script  type=\"text/javascript\" src=\"");
		this.strBuffer.append(AIScriptManager.aiURL.getInstallPath());
		this.strBuffer.append("common/js/");
		this.strBuffer.append("AIDrawing.js");
		this.strBuffer.append("\"></script>\r\n");
		
		if(this.headLine.size() != 0)
		{
			for(int nRow = 0; nRow < this.headLine.size(); nRow++)
			{
				String psData = this.headLine.get(nRow);
				this.strBuffer.append(psData);
				this.strBuffer.append("\r\n");
			}
		}
		
		this.strBuffer.append("<style type=\"text/css\" media=\"print\">\r\n");
		this.strBuffer.append("<!--\r\n");
		// For print media the page size is auto with a very small margin, so the page divs fill
		// the paper.
		this.strBuffer.append("@page{  size:auto; margin : 0.05mm  }\r\n");
		this.strBuffer.append("-->\r\n");
		this.strBuffer.append("</style>\r\n");
		this.strBuffer.append("<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"");
		this.strBuffer.append(AIScriptManager.aiURL.getInstallPath());
		this.strBuffer.append("common/css/");
		this.strBuffer.append("print.css");
		this.strBuffer.append("\" />\r\n");
		this.strBuffer.append("</head>\r\n");
		
		if(this.bodyLine.size() != 0)
		{
			for(int nRow = 0; nRow < this.bodyLine.size(); nRow++)
			{
				String psData = this.bodyLine.get(nRow);
				this.strBuffer.append(psData);
				this.strBuffer.append("\r\n");
			}
		}
		
		// Discards whatever the JSP has buffered so far, so that the doctype is the first output.
		this.writer.clearBuffer();
		this.writer.print(this.strBuffer.toString());
		this.strBuffer.setLength(0);
		
	}
	
	/**
	 * Builds a file name for a saved image: "image", a random int (which can be negative), "-", a
	 * yyMMddhhmmssSSS timestamp on a 12-hour clock, and ".jpg" whatever the real image format.
	 */
	private String generateImageName()
	{
		Random rand = new Random();
		int temp_key = rand.nextInt();
		
		String strObjId = "image" + String.format("%d", temp_key) + "-";
		String dateFormat = "yyMMddhhmmssSSS";
		
		Calendar c1 = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		strObjId = strObjId + sdf.format(c1.getTime()) + ".jpg";
		
		return strObjId;
	}
	
	/**
	 * Replaces the five HTML-special characters so the result can go into both text and attribute
	 * values; null gives an empty string. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeText(String text)
	{
		if(text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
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
	 * Every message is prefixed with "AItoHtml " and logged at error level; the "#" codes passed
	 * by callers tell the failure sites apart.
	 */
	private void logError(Object error)
	{
		this.logger.error("AItoHtml " + error);
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the checked exception leaves undeclared. The
		// RuntimeException return type lets callers write throw sneakyThrow(ex), so the compiler
		// sees that path end, although the method always throws.
		throw (T)thrown;
	}
}
