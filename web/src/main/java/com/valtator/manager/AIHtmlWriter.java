/*
 * Renders a paginated report held by AIScriptManager into one HTML viewer page written to a
 * JspWriter. render() settles the browser mode and the language, writes the head through
 * writeHeader and writeStyles, then a toolbar or menu body, then every page through renderPage,
 * renderTable and the drawing helpers. It ends with writeViewerHtml, or writeScripts in AES mode,
 * which add the client script and close the document. The helpers share the html StringBuilder as
 * a scratch buffer: each appends to it, prints it to out and clears it, so render must run first
 * to create it and to set out, language and the browser flags. The initialized flag chooses
 * between VML markup for old Internet Explorer and canvas drawing script for every other browser.
 */
package com.valtator.manager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import java.awt.Point;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import javax.imageio.ImageIO;
import lombok.SneakyThrows;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import javax.servlet.http.Cookie;
import sun.net.www.protocol.https.Handler;
import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Keeps the state of one render in instance fields: output writer, scratch buffer, browser flags,
 * language and page size. One instance therefore serves one render call at a time. Apart from the
 * constructors, render is the only member that is not private.
 */
public final class AIHtmlWriter {

	/**
	 * Stores the collaborators and leaves printUrl null. Later, writeViewerHtml then emits an
	 * ImagePrint function that calls ajaxPrint on the page's report URL. A trim_ellipsis request
	 * parameter of "false" switches off styleInfo.enabled. Because styleInfo is the caller's
	 * object, every other holder of it sees that change too.
	 */
	public AIHtmlWriter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo,
			AIreqres request, ArrayList<String> headScripts,
			ArrayList<String> headStyles) {
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		logger = request.getLogger();
		this.headScripts = headScripts;
		this.headStyles = headStyles;
		this.printUrl = null;
		Boolean.valueOf(true);
		this.pageWidth = 0;
		this.pageHeight = 0;
		new HashMap<>();
		
		//made for text trim ellipsis(...)
		if(this.request.getParam("trim_ellipsis").equals("false")) {
			// Changes the shared style object itself, so the setting outlasts this writer.
			this.styleInfo.enabled = false;
		}
	}

	/**
	 * Same setup as the other constructor, but keeps printUrl. writeViewerHtml passes printUrl to
	 * pdfPrint. For ImagePrint it appends the request parameters when printUrl starts with "http",
	 * and otherwise calls urlPrint with it. A printmode of "pdfsave" resets it to null at that
	 * point.
	 */
	public AIHtmlWriter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo,
			AIreqres request, ArrayList<String> headScripts,
			ArrayList<String> headStyles, String printUrl) {
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		this.logger = request.getLogger();
		this.headScripts = headScripts;
		this.headStyles = headStyles;
		this.printUrl = printUrl;
		Boolean.valueOf(false);
		pageWidth = 0;
		pageHeight = 0;
		new HashMap<>();
		
		//made for text trim ellipsis(...)
		if(this.request.getParam("trim_ellipsis").equals("false")) {
			this.styleInfo.enabled = false;
		}
	}

	/**
	 * Entry point: writes the whole viewer page to out. Checked exceptions thrown inside pass on
	 * undeclared through the SneakyThrows annotation. The steps run in a fixed order because each
	 * later writer reads fields set here: page size, out, initialized, language and the html
	 * buffer.
	 */
	@SneakyThrows
	public final void render(JspWriter out) {
		// Both compatibility flags come from the request. They steer which jQuery build,
		// stylesheet and viewer script the header and viewer writers choose.
		compatIE8Mode = request.isCompatibleIE8Mode();
		ie9Mode = request.isCompatibleIE9Mode();
		// Page size is worked out once per instance from the paper of page 1 and kept in pixels; a
		// non-zero pageWidth means it is already known. For example, a paper 595 points wide gives
		// round(595 * 96 / 72) = 793 px.
		if (pageWidth == 0) {
			AIPaperInfo pInfo = styleInfo.getPaperInfo(scriptManager
					.getPaperInfo(1));
			// points to pixels (96 dpi / 72 pt per inch)
			pageHeight = (int) Math.round((pInfo.getHeight(AIPaperInfo.MM_POINT, true)) * 96.0
					/ 72.0);
			pageWidth = (int) Math.round((pInfo.getWidth(AIPaperInfo.MM_POINT, true)) * 96.0
					/ 72.0);
		}

		// Must be set before writeHeader, which clears this writer's buffer and then prints to it.
		this.out = out;

		// Upper-cased copy used only inside this method, so the MSIE and ANDROID tests here ignore
		// case; the other writers compare the raw browser string.
		String browser = request.getBrowser().toUpperCase();
		// initialized selects VML output for Internet Explorer 5 to 8 when IE9 mode is off. In IE9
		// mode it is set to false. For every other browser it keeps its default of false, and
		// shapes are drawn by canvas script.
		if (ie9Mode) {
			initialized = false;
		} else {
			if (browser.indexOf("MSIE") != -1) {
				if (browser.equals("MSIE5") || browser.equals("MSIE6")
						|| browser.equals("MSIE7") || browser.equals("MSIE8")) {
					initialized = true;
				}
			}
		}

		// Takes the first entry of the Accept-Language header, e.g. "en-US,en;q=0.9" gives
		// "en-US". Without the header the language defaults to "ko-KR".
		if (request.getRequest().getHeader("Accept-Language") != null) {
			String[] str = request.getRequest().getHeader("Accept-Language")
					.split(",");
			language = str[0];
		} else {
			language = "ko-KR";
		}

		// An explicit AIReportLangScCd parameter overrides the header. When that parameter is
		// absent, a request attribute of the same name is used instead.
		String langScCd = request.getParameter("AIReportLangScCd");

		if (langScCd == null) {
			langScCd = (String) request.getRequest()
					.getAttribute("AIReportLangScCd");
		}

		if (langScCd != null) {
			language = langScCd;
		}

		// Normalises to the short codes the writers test: "ko-kr" in any case becomes "ko", and
		// the three Chinese region codes become "zh". Anything else, such as "en-US" or "ar_SA",
		// is kept and later falls to the English or Arabic branches.
		if (language.toLowerCase().equals("ko-kr")) {
			language = "ko";
		}

		if (language.equals("zh-CN") || language.equals("zh-TW")
				|| language.equals("zh-HK")) {
			language = "zh";
		}

		// Fresh scratch buffer for this render. Every writer method appends to it, prints it and
		// resets its length, so it is empty between calls.
		html = new StringBuilder();

		// writeHeader reads language and the compatibility flags, which is why they are settled
		// above.
		writeHeader();

		AIScriptManager.aiProps.getProperties("converterServerIp");

		// Outside simple mode a loading banner and a menu are written before the report. In simple
		// mode the report divs follow the head directly.
		if (!request.getParam("simplemode").equals("true")) {
			String menu = request.getParameter("menu");
			if (menu == null)
				menu = "";

			// menu=old forces the table-based menu of writeViewerBody. Otherwise Internet Explorer
			// 6 to 8 and Android browsers get writeViewerBody unless IE9 mode is on, and every
			// other browser gets the list-based writeToolbar.
			if (menu.equals("old")) {
				writeViewerBody();
			} else {
				if (browser.equals("MSIE6") || browser.equals("MSIE7")
						|| browser.equals("MSIE8")
						|| browser.indexOf("ANDROID") != -1) {
					if (ie9Mode) {
						boolean bToolBarOut = true;
						if (bToolBarOut) {
							writeToolbar();
						} else {
							writeViewerBody();
						}
					} else {
						writeViewerBody();
					}
				} else {
					boolean bToolBarOut = true;
					if (bToolBarOut) {
						writeToolbar();
					} else {
						writeViewerHtml();
					}
				}
			}
		}

		// The outer report div holds all pages. subreport carries the page size in pixels as
		// attributes that the client script can read.
		out.print("<div id=\"report\" name=\"report\" >\r\n");
		out.print(String.format(
				"<div id=\"subreport\" pageWidth=\"%s\" pageHeight=\"%s\">\r\n",
				pageWidth, pageHeight));

		// Pages are numbered from 1 in getPage. For store type 0, the table layout of a page that
		// has objects is built just before the page is rendered, and the page is closed right
		// after it is written.
		int pageSize = scriptManager.getPageSize();
		for (int i = 0; i < pageSize; i++) {
			AIPage page = scriptManager.getPage(i + 1);

			if (scriptManager.getReportStoreType() == 0) {
				if (!page.objects.isEmpty()) {
					page.CreateTable(styleInfo, bandInfo, pageSize, true);
				}
			}

			// renderPage reads the page's table list, which for store type 0 was filled just
			// above.
			renderPage(page);

			// 현재 page에 대한 table, object의 점용범위를 해제한다.
			page.close();
		}

		out.print("</div>\r\n");
		out.print("</div><!--End of Report div-->\r\n");

		// Writes the client script block and the closing body and html tags after all pages.
		writeViewerHtml();
	}

	/**
	 * Writes one page div and its tables. The div is relatively positioned, has the paper width in
	 * points and, outside simple mode, a bottom padding that reaches the paper height below the
	 * last table. Any error is passed on unchanged through rethrow.
	 */
	private void renderPage(AIPage page) {
		try {
			this.page = page;

			// Each page may use its own paper, unlike pageWidth, which comes from page 1 only.
			AIPaperInfo pInfo = styleInfo.getPaperInfo(page.getPaperInfo());
			int padding_bottom;
			int startY = 0;
			// Padding example: an 842 pt high paper whose last table ends at 800 gets 42 pt. A
			// page without tables gets the full paper height plus 10. A failure here is logged as
			// #1001 and wrapped in a new Exception.
			try {
				int tableNum = page.getTable().size();

				if (tableNum != 0) {
					AITable table = (AITable) page.getTable().get(tableNum - 1);
					padding_bottom = (int) pInfo.getHeight(AIPaperInfo.MM_POINT, true)
							- table.getBottom();
				} else {
					padding_bottom = (int) pInfo.getHeight(AIPaperInfo.MM_POINT, true) + 10;
				}
			} catch (Exception e) {
				logError("#1001 " + e);
				throw (new Exception(e));
			}
			// The div id p<n> (p1, p2, ...) lets the client script find a page by its number.
			int pageNum = page.getPageNum();
			out.print("<div ");
			out.print("id=\"");
			out.print(String.format("p%d", pageNum));
			out.print("\"");
			// Page 1 writes the same style whether or not the menubar is shown. Only simple mode
			// changes it: the top margin drops to 0 pt and the bottom padding is left out. Later
			// pages keep the padding in every mode.
			if (pageNum == 1) {
				if (request.getParam("showMenubar").equals("false")) {
					if (!request.getParam("simplemode").equals("true")) {
						out.print(" style=\"position:relative;margin-top:20pt;width:");
					} else {
						out.print(" style=\"position:relative;margin-top:0pt;width:");
					}
					out.print(pInfo.getWidth(AIPaperInfo.MM_POINT, true));
					if (!request.getParam("simplemode").equals("true")) {
						out.print("pt;padding-bottom:");
						out.print(padding_bottom);
					}
					out.print("pt\">\r\n");
				} else {
					if (!request.getParam("simplemode").equals("true")) {
						out.print(" style=\"position:relative;margin-top:20pt;width:");
					} else {
						out.print(" style=\"position:relative;margin-top:0pt;width:");
					}
					out.print(pInfo.getWidth(AIPaperInfo.MM_POINT, true));
					if (!request.getParam("simplemode").equals("true")) {
						out.print("pt;padding-bottom:");
						out.print(padding_bottom);
					}
					out.print("pt\">\r\n");
				}
			} else {
				if (!request.getParam("simplemode").equals("true")) {
					out.print(" style=\"position:relative;margin-top:20pt;width:");
				} else {
					out.print(" style=\"position:relative;margin-top:0pt;width:");
				}
				out.print(pInfo.getWidth(AIPaperInfo.MM_POINT, true));
				out.print("pt;padding-bottom:");
				out.print(padding_bottom);
				out.print("pt\">\r\n");
			}

			// Tables are written in list order, and each one receives the previous table's bottom.
			// renderTable uses it to set the table's top margin as the gap from that bottom. The
			// first table gets 0, so its margin is its own top.
			int last = 0;
			ListIterator i = page.getTableIterator();
			while (i.hasNext()) {
				AITable table = (AITable) i.next();
				renderTable(last, table);
				last = table.getBottom();
			}

			out.print("</div><!--End of Page div-->\r\n");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Source of pages, paper info, page count and report store type.
	 */
	private AIScriptManager scriptManager;
	/**
	 * Style tables looked up by index: object styles, paragraph, character and border shapes, link
	 * info and embedded binary data.
	 */
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	/**
	 * JSP writer set by render; all output is printed here.
	 */
	private JspWriter out = null;
	/**
	 * True only for Internet Explorer 5 to 8 outside IE9 mode. Then shapes and diagonals are
	 * written as VML inside conditional comments; otherwise they are written as canvas drawing
	 * calls inside script elements.
	 */
	private boolean initialized = false;
	/**
	 * Shared scratch buffer created by render. Helpers append markup to it, print it to out and
	 * reset its length.
	 */
	private StringBuilder html;
	private AIreqres request;
	private Logger logger;
	/**
	 * Markup strings that writeHeader copies verbatim into the head. Scripts come after the
	 * built-in scripts, and styles come at the very end.
	 */
	private ArrayList<String> headScripts = null;
	private ArrayList<String> headStyles = null;
	/**
	 * Print target used by writeViewerHtml. When it is null, ImagePrint uses ajaxPrint.
	 */
	private String printUrl = null;
	/**
	 * Paper size in pixels at 96 per inch, 0 until render computes it. Both values go into the
	 * subreport div and the print script calls.
	 */
	private int pageHeight = 0;
	private int pageWidth = 0;
	private boolean compatIE8Mode = false;
	private boolean ie9Mode = false;
	/**
	 * Short language code set in render (ko, zh, or the value as received). It picks the image
	 * folders and the stylesheet.
	 */
	private String language;
	/**
	 * Page being rendered, set by renderPage.
	 */
	private AIPage page;


	
	/**
	 * Writes one table as a positioned div holding an HTML table, followed by the table's drawing
	 * objects. seq is the previous table's bottom in points. Cell text goes through
	 * renderParagraph and cell images through appendObject. Other drawing objects go through
	 * drawObject, either inside one VML block or one canvas script named after the table, or after
	 * that block. The raw edge lists are cast entry by entry, so every edge must be an Integer.
	 */
	private void renderTable(int seq, AITable pTable) throws IOException
	{
		List dwu;
		List pList;
		List pvVertLines;
		List pvHorzLines;
		String tName;
			
		// Only CrossTable2 and AITableGrid are handled. Any other AITable fails the cast.
		if(pTable instanceof CrossTable2) {
			dwu = ((CrossTable2)pTable).drawObjects;
			pList = ((CrossTable2)pTable).cells;
			pvVertLines = ((CrossTable2)pTable).xBounds;
			pvHorzLines = ((CrossTable2)pTable).yBounds;
			tName = ((CrossTable2)pTable).title;
		}else {
			dwu = ((AITableGrid)pTable).drawObjects;
			pList = ((AITableGrid)pTable).cells;
			pvVertLines = ((AITableGrid)pTable).columnEdges;
			pvHorzLines = ((AITableGrid)pTable).rowEdges;
			tName = ((AITableGrid)pTable).tableName;
		}
		
		// Edge lists hold boundaries, so n edges make n - 1 columns or rows. The table size is the
		// last edge minus the first, e.g. column edges 0, 100, 250 give 2 columns and a 250 pt
		// wide table.
		int nCols = pvVertLines.size() - 1;
		int nRows = pvHorzLines.size() - 1;
		
		AIDrawObj pObj;
		AICellObj pCell;

		AIObjectStyle pObjStyle;
		AIParaShape pParaShape;
		AILinkInfo pLinkInfo;
		
		// Table origin in points; diagonals and drawing objects are positioned relative to it.
		int TLeft = pTable.getLeft();
		int TTop = pTable.getTop();
		
		List tList;
		
		// margin-top is this table's top minus the previous table's bottom, e.g. a table at top
		// 220 after one ending at 200 gets 20pt.
		out.print("<div style=\"position:relative;margin-left:");
		out.print(TLeft);
		out.print("pt;margin-top:");
		out.print(TTop - seq);
		out.print("pt\">\r\n");
		out.print("<table style=\"width:");
		out.print(((Integer)pvVertLines.get(nCols)).intValue() - ((Integer)pvVertLines.get(0)).intValue());
		out.print("pt;height:");
		out.print(((Integer)pvHorzLines.get(nRows)).intValue() - ((Integer)pvHorzLines.get(0)).intValue());
		out.print("pt;margin-left:0pt;margin-top:0pt\">\r\n");
			
		// Each col gets the gap between neighbouring column edges, so a spanning cell's width is
		// the sum of its columns.
		for(int col = 0; col < nCols ; col++)
		{
			out.print("<col style=\"width:");
			out.print(((Integer)pvVertLines.get(col+1)).intValue() -((Integer)pvVertLines.get(col)).intValue());
			out.print("pt\"/>\r\n");
		}
			
		// Collects the drawing objects that are not moved into cells; it replaces dwu after the
		// loop.
		List hDwu = new ArrayList();
	
		
		for( int k =0; k< dwu.size(); k++)
		{
			pObj = (AIDrawObj) dwu.get(k);	
		
			
			int st = pObj.style;
			pObjStyle = styleInfo.getObjectStyle(st);

			// a text rectangle that exactly fills the margins of its "_Dummy" cell becomes that cell's content
		    boolean isDrawn = false;
		    
		    // A type-5 object with non-empty text can become a cell's content instead of a free
		    // object. Single-cell tables whose one cell is null keep it free, and so do tables
		    // with no rows or no columns.
		    if(pObj.getType() == 5 && !pObj.getText().equals("") )
			{
				if(pvHorzLines.size() -1 ==1 && pvVertLines.size()-1 ==1 && ((List)(pList.get(0))).get(0) == null)
					isDrawn = false;
				else if (pvHorzLines.size() -1 == 0 || pvVertLines.size() -1 == 0)	
					isDrawn = false;
				else
				{	
				
					Point idx = new Point();
				    // binarySearch finds the edge at or left of the object's left side. For edges
				    // 0, 100, 200 and left 150 it returns -3, and -(-3 + 2) gives column 1; an
				    // exact hit on 100 also gives 1. A position left of the first edge becomes -1,
				    // which makes findCellAt return null.
				    idx.x = Collections.binarySearch(pvVertLines, Integer.valueOf(pObj.left));
				    if(idx.x < 0)
				    {
				      idx.x = -(idx.x+2);
				    }
				    
					idx.y = Collections.binarySearch(pvHorzLines, Integer.valueOf(pObj.top));
				    if(idx.y < 0)
				    {
				      idx.y = -(idx.y+2);
				    }
				    
					// findCellAt also moves idx to the origin row and column of the spanning cell,
					// which the edge lookups below rely on.
					pCell = findCellAt(pList,idx);
							
					
					// Only an empty cell can take the object; a cell with a non-empty value leaves
					// it free.
					if(pCell == null )
						isDrawn = false;
					else if(pCell.value != null && !pCell.value.toString().equals(""))
						isDrawn = false;
					else
					{

						// The cell's inner box is its span of edges shrunk by the paragraph
						// margins. Example: edges 100 and 200 with 2 pt left and right margins
						// give 102 to 198, so an object at left 102 with width 96 matches.
						AIObjectStyle objSty = new AIObjectStyle(styleInfo.getObjectStyle(pCell.style));
						AIParaShape parSh = new AIParaShape(styleInfo.getParaShape(objSty.paraShape));

						int objLeft = ((Integer)pvVertLines.get(idx.x)).intValue() + parSh.leftMargin;
						int objTop = ((Integer)pvHorzLines.get(idx.y)).intValue() + parSh.topMargin;
						int objRight = ((Integer)pvVertLines.get(idx.x + pCell.colSpan)).intValue() - parSh.rightMargin;
						int objBottom = ((Integer)pvHorzLines.get(idx.y + pCell.rowSpan)).intValue() - parSh.bottomMargin;

						// All four sides must match exactly, and the cell name must be the object
						// name plus "_Dummy". Then the object becomes the cell value and is drawn
						// by appendObject inside the td instead of by drawObject.
						if(objLeft == pObj.left  && objTop == pObj.top
						&& objRight == pObj.left + pObj.width && objBottom == pObj.top +  pObj.height 
						&& pCell.name.equals(pObj.getName() + "_Dummy"))
						{
							pCell.value = pObj;
							isDrawn = true;
						}
					}	
				}
			}
   
			if(isDrawn)
				continue;
			
			hDwu.add(pObj);
			
		}

		// From here dwu holds only free drawing objects.
		dwu = hDwu;
		
		// Rows are written in order. pList holds one list per row, with one entry per column.
		for(int row = 0; row < nRows; row++)
		{
			tList = (List)pList.get(row);

			out.print("<tr style=\"height:");
			out.print(((Integer)pvHorzLines.get(row + 1)).intValue() - ((Integer)pvHorzLines.get(row)).intValue());
			out.print("pt\">\r\n");

			int y = ((Integer)pvHorzLines.get(row)).intValue();
			
			for(int col = 0; col < nCols; col++)
			{
				// A null entry is a position covered by another cell's rowspan or colspan, so no
				// td is written for it.
				if((pCell = (AICellObj)tList.get(col)) == null)
					continue;
				
				pObjStyle = styleInfo.getObjectStyle(pCell.style);
				pParaShape = styleInfo.getParaShape(pObjStyle.paraShape);
				// Cell size spans the edges it covers. At column 1 with colspan 2 and edges 0,
				// 100, 150, 250, w = 250 - 100 = 150 pt.
				int w = ((Integer)pvVertLines.get(col + pCell.getColSpan())).intValue() - ((Integer)pvVertLines.get(col)).intValue();
				int h = ((Integer)pvHorzLines.get(row + pCell.getRowSpan())).intValue() - ((Integer)pvHorzLines.get(row)).intValue();
				int x = ((Integer)pvVertLines.get(col)).intValue();
			
				// Border shapes for the slash and backslash diagonals. The plain td is written
				// only when both have type 0.
				AIBorderShape disg_BorderShape = styleInfo.getBorderShape(pObjStyle.slashBorder);
				AIBorderShape disg_BorderShape2 = styleInfo.getBorderShape(pObjStyle.bslashBorder);
				
				if(disg_BorderShape.type == 0 && disg_BorderShape2.type == 0)
				{
	
// output cell
					
					html.append("<td");
					// The class cell_style_<n> matches the rule that writeStyles emitted for
					// object style n.
					html.append(" class=\""+"cell_style_"+pCell.style+"\"");
					
					// A cell holding an absorbed object is top aligned, so the image starts at the
					// cell's top left like its inner box.
					if((pCell.value instanceof AIDrawObj))
					{
						html.append(" style=\"");
						html.append("vertical-align:top");
					
						html.append("\"");
					}
					
					if(pCell.colSpan !=1)
						html.append(" colspan=\"").append(pCell.colSpan).append("\"");
					if(pCell.rowSpan !=1)
						html.append(" rowspan=\"").append(pCell.rowSpan).append("\"");
					html.append(">");
					if(pObjStyle.show == true)
					{					
						// The absorbed image is written first. The value is then reset to an empty
						// string before the text lines are read.
						if(pCell.value instanceof AIDrawObj)
						{
							appendObject((AIDrawObj)pCell.value);
							pCell.value = "";
						}
									
						List textLineInfo;
						textLineInfo = pCell.getTextLineInfo(styleInfo);
						// Only cells with at least one text line get text or a link; an image-only
						// cell still gets its image.
						if(textLineInfo != null && !textLineInfo.isEmpty())
						{
							int r = 0;					
							// A link style wraps the text in an anchor. With no method, a
							// non-empty url becomes a plain href, opened in a new window when the
							// target is "new". With a method, the anchor calls callLink for GET,
							// callLink for POST with a callback, or callLink2 for POST without
							// one. r records that an anchor was opened, so it is closed after the
							// text.
							if(pObjStyle.link != 0)
							{	
								pLinkInfo = styleInfo.getLinkInfo(pObjStyle.link);
								if(("").equals(pLinkInfo.method))
								{						
									if(!pLinkInfo.url.equals(""))
									{
										
										if(pLinkInfo.getTarget().equals("new"))
										{			
											
												html.append("<a href=\"");
												html.append(escapeAttribute(pLinkInfo.url)).append("\" target=\"_blank\" >");
												
										}
										else
										{
											html.append("<a href=\"");
											html.append(escapeAttribute(pLinkInfo.url)).append("\">");
										}
										r = 1;	
									}
								}
								else
								{	if("GET".equals(pLinkInfo.method))						
										html.append(String.format("<a href=\"#\" onclick=\"callLink(\'GET\', \'%s\', \'%s\', \'%s\');return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target));		
										else if(!"".equals(pLinkInfo.callBackFunction))
										html.append(String.format("<a href=\"#\" onclick=\"callLink(\'POST\', \'%s\', \'%s\', \'%s\', %s);return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target, pLinkInfo.callBackFunction));		
										else
										html.append(String.format("<a href=\"#\" onclick=\"callLink2(\'POST\', \'%s\', \'%s\', \'%s\');return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target));		
										r = 1;
								}
							}

							// Text goes in after any image and inside any anchor; w and h are the
							// full spanned size.
							renderParagraph(pObjStyle, textLineInfo, w, h);
							if(r == 1)
							html.append("</a>");
						}
					}
					
					html.append("</td>\r\n");
										
				}else{


// output cell
					
					x = ((Integer)pvVertLines.get(col)).intValue() - TLeft;
					// In this branch x and y are relative to the table's top left, because the
					// diagonals are absolutely positioned inside the table's relatively positioned
					// wrapper div.
					y = ((Integer)pvHorzLines.get(row)).intValue() - TTop;

					html.append("<td");
					html.append(" class=\""+"cell_style_"+pCell.style+"\"");
					
					if((pCell.value instanceof AIDrawObj))
					{
						html.append(" style=\"");
						html.append("vertical-align:top");
					
						html.append("\"");
					}
					
					if(pCell.colSpan !=1)
						html.append(" colspan=\"").append(pCell.colSpan).append("\"");
					if(pCell.rowSpan !=1)
						html.append(" rowspan=\"").append(pCell.rowSpan).append("\"");
					html.append(">");
					// The cell body repeats the plain branch. The diagonal overlay is appended
					// after the text, still inside the td.
					if(pObjStyle.show == true)
					{					
						if(pCell.value instanceof AIDrawObj)
						{
							appendObject((AIDrawObj)pCell.value);
							pCell.value = "";
						}
									
						List textLineInfo;
						textLineInfo = pCell.getTextLineInfo(styleInfo);
						if(textLineInfo != null && !textLineInfo.isEmpty())
						{
							int r = 0;					
							if(pObjStyle.link != 0)
							{	
								pLinkInfo = styleInfo.getLinkInfo(pObjStyle.link);
								if(("").equals(pLinkInfo.method))
								{						
									if(pLinkInfo.getTarget().equals("new"))
									{			
										
											html.append("<a href=\"");
											html.append(pLinkInfo.url).append("\" target=\"_blank\" >");
											
									}
									else
									{
										html.append("<a href=\"");
										html.append(pLinkInfo.url).append("\">");
									}
									r = 1;	
								}
								else
								{	if("GET".equals(pLinkInfo.method))						
										html.append(String.format("<a href=\"#\" onclick=\"callLink(\'GET', \'%s\', \'%s\', \'%s\');return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target));		
									else if(!"".equals(pLinkInfo.callBackFunction))
										html.append(String.format("<a href=\"#\" onclick=\"callLink(\'POST', \'%s\', \'%s\', \'%s\', %s);return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target, pLinkInfo.callBackFunction));		
									else
										html.append(String.format("<a href=\"#\" onclick=\"callLink2(\'POST', \'%s\', \'%s\', \'%s\');return false;\">", pLinkInfo.url, pLinkInfo.params, pLinkInfo.target));		
									r = 1;
								}
							}

							renderParagraph(pObjStyle, textLineInfo, w, h);
							if(r == 1)
							html.append("</a>");
						}
					}
					
					disg_BorderShape = styleInfo.getBorderShape(pObjStyle.slashBorder);
					disg_BorderShape2 = styleInfo.getBorderShape(pObjStyle.bslashBorder);
					// Collects the diagonal markup so it is appended to the cell in one piece.
					StringBuilder borderLine = new StringBuilder();
				
					// diagonal borders: VML lines or a canvas drawn over the cell
					if(disg_BorderShape.type != 0 || disg_BorderShape2.type != 0)
					{					
						// VML path: each diagonal is a v:line spanning the cell box, inside a
						// conditional comment that only VML-capable browsers read. The slash line
						// adds flip:y, so it runs from bottom left to top right; the backslash
						// runs from top left to bottom right.
						if(initialized)
						{
							if(disg_BorderShape.type != 0)
							{
								borderLine.append("<!--[if gte vml 1]>\r\n");
								
				
				
								borderLine.append("<v:line style=\"position:absolute;");
								borderLine.append("left:").append(x).append("pt").append(";top:").append(y).append("pt").append(";width:").append(w).append("pt").append(";height:").append(h).append("pt").append(";");
				
								if(disg_BorderShape.type != 0)
									borderLine.append("flip:y;");
							
								borderLine.append("z-index:40\"");
								borderLine.append(" from=\"0pt,0pt\" to=\"").append(w).append("pt,").append(h).append("pt\"");
								// Stroke weight comes from getBorderWidth: the stored width, or 1
								// (3 for type 8) when the width is 0.
								borderLine.append(" strokecolor=\"").append(AIFunction.getRGBString(disg_BorderShape.lineColor)).append("\" strokeweight=\"").append(getBorderWidth(disg_BorderShape)).append("pt\" o:insetmode=\"auto\">\r\n");
								
								borderLine.append("</v:line>\r\n");
								borderLine.append("<![endif]-->\r\n");

							}
			
							if(disg_BorderShape2.type != 0)
							{
								borderLine.append("<!--[if gte vml 1]>\r\n");
								
				
				
								borderLine.append("<v:line style=\"position:absolute;");
								borderLine.append("left:").append(x).append("pt").append(";top:").append(y).append("pt").append(";width:").append(w).append("pt").append(";height:").append(h).append("pt").append(";");
					            borderLine.append("z-index:40\"");
								borderLine.append(" from=\"0pt,0pt\" to=\"").append(w).append("pt,").append(h).append("pt\"");
								
				
								borderLine.append(" strokecolor=\"").append(AIFunction.getRGBString(disg_BorderShape2.lineColor)).append("\" strokeweight=\"").append(getBorderWidth(disg_BorderShape2)).append("pt\" o:insetmode=\"auto\">\r\n");
								
								borderLine.append("</v:line>\r\n");
								borderLine.append("<![endif]-->\r\n");
								
							}
						}else
						{
			
							// Canvas path: a canvas sized to the cell in pixels with integer
							// division, e.g. a 72 x 36 pt cell gives 96 x 48 px. It has the id
							// cell_<random>, and its script calls initCanvas on that id and then
							// one drawLine2 per diagonal. The canvas top sits 1 pt below the
							// cell's top.
							Random pRandom = new Random();
							int rNum = pRandom.nextInt();
							String cd = String.format("cell_%d", rNum);

							borderLine.append("\r\n<canvas id=\"").append(cd).append("\" width=\"").append(String.format("%dpx", w*96/72)).append("\" height=\"").append( String.format("%dpx", h*96/72) );
							borderLine.append(String.format("\" style=\"position:absolute;left:%dpt;top:%dpt;z-index:40;\">\r\n<script>\r\ninitCanvas(\"", x, y + 1)).append(cd).append("\")\r\n");
							double dX1;
							double dY1;
							double dX2;
							double dY2;
							double dWidth;
								
							// Two-decimal formatting for every pixel value written into the
							// drawing calls.
							DecimalFormat df = new DecimalFormat("0.00");

							// coordinates are converted from points to pixels (96/72)
							if(disg_BorderShape.type != 0){

								// Slash: from (0, h) to (w, 0). Points become pixels by 96/72,
								// e.g. h = 36 gives 48.00; the start x is 0 in both units.
								dX1 = 0;
								dY1 = h;
								dX2 = w;
								dY2 = 0;
								dWidth = getBorderWidth(disg_BorderShape) * 96 / 72;
								borderLine.append("drawLine2(").append(df.format(dX1)).append(", ").append(df.format(dY1*96/72)).append(", ");
				
								borderLine.append(df.format(dX2*96/72) + ", " + df.format(dY2*96/72) + ", ");
						
								borderLine.append(df.format(dWidth) + ", ");
								borderLine.append("\"").append(AIFunction.getRGBString(disg_BorderShape.lineColor)).append("\",1);\r\n");
							}

							if(disg_BorderShape2.type != 0){
								// Backslash: from (0, 0) to (w, h), with the same conversion and
								// the same width rule.
								dX1 = 0;
								dY1 = 0;
								dX2 = w;
								dY2 = h;
								dWidth = getBorderWidth(disg_BorderShape2) * 96 / 72;
							
								borderLine.append("drawLine2(").append(df.format(dX1)).append(", ").append(df.format(dY1)).append(", ");
						
								borderLine.append(df.format(dX2*96/72) + ", " + df.format(dY2*96/72) + ", ");
							
								borderLine.append(df.format(dWidth) + ", ");
								borderLine.append("\"").append(AIFunction.getRGBString(disg_BorderShape2.lineColor)).append("\",1);\r\n");
							}
							borderLine.append("</script>\r\n</canvas>\r\n");
						}
					html.append(borderLine.toString());
					}
					html.append("</td>\r\n");
				}
				// Each cell is printed as soon as it is built and the buffer is reset, so html
				// never holds more than one cell here.
				out.print(html.toString());
				html.setLength(0);

			}
			
			out.print("</tr>\r\n");
		}
		
		out.print("</table>\r\n");
		// Images (types 5 and 9) and types 6 and 7 are set aside and drawn after the VML block or
		// canvas script is closed, because drawObject writes them as separate markup rather than
		// as drawing calls.
		List later_job = new ArrayList();
		
		
		if(!dwu.isEmpty())
		{
			// count is the number of shape objects, meaning all types except 5, 6, 7 and 9. With
			// none, the table canvas goes behind the table at z-index -1 instead of 40, so it does
			// not cover the cells.
			int count = 0;
			for( int k =0; k< dwu.size(); k++)
			{
				pObj = (AIDrawObj) dwu.get(k);	
				if(pObj.getType() == 5 || pObj.getType() == 9
                        || pObj.getType() == 6
                        || pObj.getType() == 7)
				{}
				else
				 count++;
			}
			// The VML or canvas wrapper is opened whenever any free object exists, even if all of
			// them are set aside below.
			if(initialized)
			{		
				out.print("<!--[if gte vml 1]>\r\n");
			}else{
			
				// The canvas id is the table name, which drawBorders later passes to initCanvas
				// again for image borders. Its size is the table's extent in pixels plus 10, e.g.
				// a table 300 pt wide gives 410px.
				String cd = tName;

				DecimalFormat df = new DecimalFormat("0.00");

				out.print("<canvas id=\"");
				out.print(cd);
				out.print("\" width=\"");
				out.print(String.format("%dpx", (pTable.getRight() - TLeft) * 96/72 + 10));
				out.print("\" height=\"");
				out.print(String.format("%dpx", (pTable.getBottom() - TTop) * 96/72 + 10));
				if(count != 0)
					out.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:40;\">\r\n<script>\r\ninitCanvas(\"");
				else
					out.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:-1;\">\r\n<script>\r\ninitCanvas(\"");
				out.print(cd);
				out.print("\")\r\n");
				
			}

			// drawing objects are ordered by z-index, then by their position in the list
			TreeMap offsetPositive = new TreeMap();
			TreeMap offsetNegative = new TreeMap();
			// z counts the shapes in list order and breaks ties between equal z-indexes.
			int z=0;			
			for(ListIterator li = dwu.listIterator(); li.hasNext();)
			{
				pObj = (AIDrawObj)li.next();
				
				if(pObj.getType() != 5 && pObj.getType() != 9
                        && pObj.getType() != 6
                        && pObj.getType() != 7)
				{
					z++;
					int st = pObj.style;
					pObjStyle = styleInfo.getObjectStyle(st);
					// Keys are "<z>@<order>" with both parts zero-padded to five digits, so string
					// order equals numeric order; z-index 2 on the fourth shape gives
					// "00002@00004". Negative z-indexes are offset by 99999, e.g. -3 becomes
					// "99996@...", and go to their own map, which is drawn first. The ordering
					// holds while both numbers stay within five digits.
					int zIndex = AIFunction.atoi(pObjStyle.imageZIndex);

					if(zIndex < 0)
						offsetNegative.put(String.format("%05d@%05d", zIndex + 99999, z), pObj );
					else
					offsetPositive.put(String.format("%05d@%05d", zIndex, z), pObj );
				}
				else
					later_job.add(pObj);
			}

			// Lower keys are drawn earlier, so later calls paint over them: all negative z-indexes
			// first, then the rest.
			Set set = offsetNegative.keySet();
			for(Iterator i = set.iterator(); i.hasNext();){
				String key = (String)i.next();
				drawObject(TLeft, TTop, (AIDrawObj)offsetNegative.get(key), pTable);
			}
			
			set = offsetPositive.keySet();
			for(Iterator i = set.iterator(); i.hasNext();){
				String key = (String)i.next();
				drawObject(TLeft, TTop, (AIDrawObj)offsetPositive.get(key), pTable);
			}
			
			if(initialized)
			{
				out.print("<![endif]-->\r\n");
			}
			else
			{
				out.print("</script>\r\n</canvas>\r\n");
			}
		}

		// Set-aside objects are drawn after the wrapper closes, positioned against the same table
		// origin.
		for(ListIterator li = later_job.listIterator(); li.hasNext();)
		{
			pObj = (AIDrawObj)li.next();
			
			drawObject(TLeft, TTop,  (AIDrawObj)pObj, pTable);			
		}
	
		later_job.clear();
		
		out.print("</div>\r\n");
	}
	
	/**
	 * Line width for a diagonal border: the stored width, or 1 when it is 0, except 3 for type 8.
	 * drawObject and drawShape apply their own width rules.
	 */
	private static double getBorderWidth( AIBorderShape disg_BorderShape )
	{
		double nWidth = disg_BorderShape.width;
		if(nWidth == 0)
		{
			if(disg_BorderShape.type == 8)
				nWidth = 3;
			else
				nWidth = 1;
		}
		return nWidth;
	}


	/**
	 * Escapes text for a double- or single-quoted HTML attribute, e.g. a"b&c becomes
	 * a&quot;b&amp;c. Null gives an empty string.
	 */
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

	/**
	 * Escapes text for a quoted CSS string with CSS hex escapes. Each escape ends with a space so
	 * that a following hex digit is not read as part of it, e.g. "(" becomes "\28 " and a tab
	 * becomes "\9 ". Null gives an empty string.
	 */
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

	/**
	 * Writes one free drawing object, positioned relative to the table origin (x, y), and prints
	 * it at once. Types 5 and 9 become img elements, and types 6 and 7 come from the chart and
	 * barcode builders. The remaining types become VML shapes or canvas drawing calls together
	 * with their text. Images then get their borders through drawBorders. Hidden objects write
	 * nothing.
	 */
	@SneakyThrows
	@java.lang.SuppressWarnings("unchecked")	
	private void drawObject(int x, int y, AIDrawObj obj, AITable table) {
		int objType = obj.getType();
		AIObjectStyle os;

		// Offsets are the object position minus the table origin, in points.
		int leftPos = obj.getLeft() - x;
		int topPos = obj.getTop() - y;

		os = styleInfo.getObjectStyle(obj.style);
		if(os.show == false)
			return;

		// 5, 9: 이미지 객체 (9는 배경 이미지)
		if(objType == 5 || objType == 9) { 
			// binData "url": the object text is a URL-encoded image location.
			if(os.binData.equals("url")) {
				String scriptSource = "";
				try {
					String urlStr = null;
					// 파일 링크는 암호화된 nameTag URL로 요청
					urlStr = URLDecoder.decode(obj.getText());
					if (urlStr.startsWith("file://")) {
						html.append("<img src=\"");
						StringBuilder urlBuilder = new StringBuilder();
						urlBuilder.append(request.getURL2());
						urlBuilder.append(AIScriptManager.aiURL.getFlashCallTag());
						if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
							urlBuilder.append("&nameTag=");
						} else {
							urlBuilder.append("?nameTag=");
						}
						urlBuilder.append(AICipherAES128.encrypt(urlStr.substring(7)));
						html.append(urlBuilder.toString());
					} else {
						html.append("<img src=\"");

						// For other locations, the style's imageSource wins over the object text.
						// Without an imageAbsoluteURL property and with absoluteURL off, only the
						// path part is kept.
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
								if (scriptSource.toLowerCase().indexOf("http") != -1) {
									findIndex = 3;
								}
								for (int i = findIndex; i < urlTokens.length; i++) {
									tokenBuilder.append("/");
									tokenBuilder.append(urlTokens[i]);
								}
								html.append(escapeAttribute(tokenBuilder.toString()));
							} else {
								html.append(escapeAttribute(scriptSource));
							}
						} else {
							html.append(escapeAttribute(scriptSource));
						}
					}

					int imgWidth = obj.width;
					int imgHeight = obj.height;

					if(os.imgConstRate == true) {
						BufferedImage bi = fetchImage(scriptSource);

						if(bi != null) {
							// Pixel sizes become points by 72/96 before scaling, e.g. a 400 x 200
							// px image is 300 x 150 pt. In a 150 x 150 box scaleFactor gives 0.5,
							// and the image is drawn 150 x 75.
							double width = bi.getWidth() * 72.0 / 96.0;
							double height = bi.getHeight() * 72.0 / 96.0;

							double rateValue = scaleFactor(obj, bi);

							imgWidth = (int)(width * rateValue);
							imgHeight = (int)(height * rateValue);

							// gridPosition returns "a,b". The first digit aligns across the width
							// through alignOffset, and the second down the height through
							// shiftForAlign.
							String gridXY = gridPosition(os.imgAlign);
							int gridX = Integer.parseInt(gridXY.substring(0, 1));
							int gridY = Integer.parseInt(gridXY.substring(2));

							leftPos = alignOffset(gridX, leftPos, obj.width, imgWidth);
							topPos = shiftForAlign(gridY, topPos, obj.height, imgHeight);
						}
					}

					html.append("\""); // src close
					html.append(" alt=\" \" style=\"position:absolute;left:"+leftPos+"pt;top:"+topPos+"pt;");
					html.append("width:"+imgWidth+"pt");
					html.append(";height:"+imgHeight+"pt");
					// Background images (type 9) default to z-index -9 and others to 10. A
					// non-zero parsed imageZIndex replaces the default.
					if(objType == 9) {
						if(os.imageZIndex.equals("")) {
							html.append(";z-index:-9\"/>\r\n");
						} else {
							int zIndex = AIFunction.atoi(os.imageZIndex);
							if(zIndex != 0) {
								html.append(";z-index:" + zIndex + "\"/>\r\n");
							} else {
								html.append(";z-index:-9\"/>\r\n");
							}
						}
					} else
						if(os.imageZIndex.equals("")) {
							html.append(";z-index:10\"/>\r\n");
						} else {
							int zIndex = AIFunction.atoi(os.imageZIndex);
							if(zIndex != 0) {
								html.append(";z-index:" + zIndex + "\"/>\r\n");
							} else {
								html.append(";z-index:10\"/>\r\n");
							}
						}
				} catch(Exception e) {
					logError("#1043 "+e);
				}
			} else
			if(os.binData.equals("stream")) {
				// binData "stream": the object text holds Base64 image data. CRLF pairs are
				// removed before decoding, and a decode error is logged as #1045 with nothing
				// written.
				String data = obj.getText();
				byte[] binaryData = null;
				ByteArrayInputStream bais = null;

				try {
					data = data.replaceAll("\r\n", "");
					binaryData = Base64.decode(data.getBytes());
				} catch(Exception e) {
					logError("#1045 "+e);
					return;
				}

				int W = obj.width;
				int H = obj.height;

				// The decoded bytes are read a second time only to learn the pixel size when the
				// aspect ratio is kept. If ImageIO cannot read them, the box size is used.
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

				// The bytes are saved under the configured image path with a generated name, and
				// the browser is pointed at the flash call tag URL with the encrypted full path as
				// nameTag. A write error is logged as #1055, and the img tag is still written.
				String fileName = makeImageFileName();
				String imagePath = AIScriptManager.aiURL.getImagePath();
				String fullFileName = imagePath + fileName;
				String fullChipherName = AICipherAES128.encrypt(fullFileName);
				StringBuilder urlBuilder = new StringBuilder();
				urlBuilder.append(request.getURL2());
				urlBuilder.append(AIScriptManager.aiURL.getFlashCallTag());
				if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
					urlBuilder.append("&nameTag=");
				} else {
					urlBuilder.append("?nameTag=");
				}
				urlBuilder.append(fullChipherName);

				try (FileOutputStream fos = new FileOutputStream(imagePath + fileName)) {
					fos.write(binaryData);
				} catch(Exception e) {
					logError("#1055 "+e);
				}

				html.append("<img src=\"");
				html.append(urlBuilder.toString());
				html.append("\""); // src close
				html.append(" alt=\" \" style=\"position:absolute;left:"+leftPos+"pt;top:"+topPos+"pt;");
				html.append("width:"+W+"pt");
				html.append(";height:"+H+"pt");
				// In this branch a type 9 image gets z-index -9 whatever imageZIndex holds.
				if(objType == 9) {
					html.append(";z-index:-9\"/>\r\n");
				} else
					if(os.imageZIndex.equals("")) {
						html.append(";z-index:10\"/>\r\n");
					} else {
						int zIndex = AIFunction.atoi(os.imageZIndex);
						if(zIndex != 0) {
							html.append(";z-index:" + zIndex + "\"/>\r\n");
						} else {
							html.append(";z-index:10\"/>\r\n");
						}
					}
			} else
			if(os.binData.equals("file")) {
				// binData "file" writes no markup here.
				obj.getText();
			}	else {
				// Any other binData value names an embedded binary entry in styleInfo. A missing
				// entry writes nothing; otherwise the data is decoded, saved and linked like a
				// stream.
				AIBinData bd = styleInfo.getBinData(os.binData);
				if(bd == null) return;

				byte[] binaryData = null;
				ByteArrayInputStream bais = null;

				try {
					String data = bd.data;
					data = data.replaceAll("\r\n", "");
					binaryData = Base64.decode(data.getBytes());
				} catch(Exception e) {
					logError("#1001 "+e);
					return;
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
				urlBuilder.append(request.getURL2());
				urlBuilder.append(AIScriptManager.aiURL.getFlashCallTag());
				if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
					urlBuilder.append("&nameTag=");
				} else {
					urlBuilder.append("?nameTag=");
				}
				urlBuilder.append(fullChipherName);

				try (FileOutputStream fos = new FileOutputStream(imagePath + fileName)) {
					fos.write(binaryData);
				} catch(Exception e) {
					logError("#1020 "+e);
				}

				html.append("<img src=\"");
				html.append(urlBuilder.toString());
				html.append("\""); // src close
				html.append(" alt=\" \" style=\"position:absolute;left:"+leftPos+"pt;top:"+topPos+"pt;");
				html.append("width:"+W+"pt");
				html.append(";height:"+H+"pt");
				if(objType == 9) {
					html.append(";z-index:-9\"/>\r\n");
				} else
					if(os.imageZIndex.equals("")) {
						html.append(";z-index:10\"/>\r\n");
					} else {
						int zIndex = AIFunction.atoi(os.imageZIndex);
						if(zIndex != 0) {
							html.append(";z-index:" + zIndex + "\"/>\r\n");
						} else {
							html.append(";z-index:10\"/>\r\n");
						}
					}
			}

			// Prints the image tag; the buffer is reset even when printing fails.
			try {
				out.print(html.toString());
			} catch(Exception e) {
				logError("#9991 "+e);
			}
			html.setLength(0);
		} else
		if(objType == 9) {
			html.append("<div style=\"background: url('" + escapeCssString(obj.getText()) + "')");
			html.append(";position:absolute;left:" + leftPos + "pt;top:" + topPos + "pt;");
			html.append("width:" + obj.width + "pt;height:" + obj.height + "pt;");
			html.append("background-size:contain;");
			html.append("-webkit-background-size:contain;");
			html.append("-moz-background-size:contain;");
			html.append(";z-index:-9\">\r\n");
			html.append("</div>\r\n");
			try {
				out.print(html.toString());
			} catch(IOException e) {
				logError("#9992 "+e);
			}
			html.setLength(0);
		} else
		if(objType == 6) {
			// Type 6: the binary entry's type picks the builder. Types 2 and 6 use
			// JFreeChartImage, type 7 uses ChartDirectorImage, and any other type uses
			// GenericChartImage. A missing entry writes nothing.
			AIBinData bd = styleInfo.getBinData(os.binData);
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

			// When reportFile is set the chart is not rebuilt: obj.value is emitted as a Base64
			// data URI. It is declared jpeg unless the ChartDirector path was chosen, which gets
			// png.
			if(scriptManager.reportFile != null) {
				String imgType = "png";
				if(installPath.equals("JFreeChart") || installPath.equals("AIChart"))
					imgType = "jpeg";

				html.append(String.format("<img src='data:image/%s;base64,%s' alt=' ' style='position:absolute;left:%dpt;top:%dpt;z-index:20'/>\r\n",
					imgType, obj.value, leftPos, topPos));
				out.print(html.toString());
				html.setLength(0);
				return;
			}
					
			// Otherwise the chosen builder renders markup for the object's box from the tag text
			// and chart data. A failure is logged as #9993 and nothing is printed.
			if(installPath.indexOf("JFreeChart") != -1) {
				JFreeChartImage jfr = new JFreeChartImage(leftPos, topPos, obj.width, obj.height, tag, bd.data, request, os, styleInfo, obj.getName());
				try {
					html.append(jfr.render("URL"));
				} catch(java.lang.Exception e) {
					logError("#9993 "+e);
					return;
				}
			} else
			if(installPath.indexOf("ChartDirector") != -1) {
				ChartDirectorImage cdr = new ChartDirectorImage(leftPos, topPos, obj.width, obj.height, tag, bd.data, request, os, styleInfo, obj.getName());
				try {
					html.append(cdr.render("URL"));
				} catch(java.lang.Exception e) {
					logError("#9993 "+e);
					return;
				}
			} else {
				GenericChartImage cid = new GenericChartImage(leftPos, topPos, obj.width, obj.height, tag, bd.data, request, os, styleInfo, obj.getName());
				try {
					html.append(cid.render("URL"));
				} catch(java.lang.Exception e) {
					logError("#9993 "+e);
					return;
				}
			}

			try {
				out.print(html.toString());
			} catch(IOException e) {
				logError("#9995 "+e);
			}
			html.setLength(0);
		} else
		if(objType == 7) {
			// Type 7: with reportFile set, the stored Base64 value is emitted as a jpeg data URI
			// sized to the object. Otherwise BarcodeImageBuilder renders it from the tag text and
			// data, and a failure is only logged as #9996.
			AIBinData bd = styleInfo.getBinData(os.binData);
			String tag = obj.getText();

			if(bd == null)
				return;

			if(scriptManager.reportFile != null) {
				html.append(String.format("<img src='data:image/%s;base64,%s' alt=' ' style='position:absolute;left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:30'/>\r\n",
					"jpeg", obj.value, leftPos, topPos, obj.getWidth(), obj.getHeight()));
				out.print(html.toString());
				html.setLength(0);
				return;
			}
			
			BarcodeImageBuilder bi = new BarcodeImageBuilder(leftPos, topPos, obj.width, obj.height, tag, bd.data, request);
			try {
				html.append(bi.render("URL"));
			} catch(java.lang.Exception e) {
				logError("#9996 "+e);
			}
 	
 			try {
				out.print(html.toString());
 			} catch(IOException e) {
 				logError("#9997 "+e);
 			}
			html.setLength(0);
 		} else {
			// All other types are shapes, optionally carrying text lines from getTextLineInfo.
			List<TextParagraph> lines = obj.getTextLineInfo(styleInfo);
			AIBorderShape bs = styleInfo.getBorderShape(os.borderShape);
			int fillColor = os.fillColor;
			double lineWidth = bs.width;
			double borderWidth;

			// Stroke width is the stored width plus 1, e.g. 0.5 gives 1.5 pt; a zero width gives
			// 1, or 3 for type 8. A fillColor of -1 means no fill.
			if(lineWidth == 0) {
				if(bs.type == 8)
					borderWidth = 3;
				else
					borderWidth = 1;
			} else
				borderWidth = lineWidth + 1;

			// Two-decimal formatting for every canvas value, e.g. 10 pt becomes 13.33 px.
			DecimalFormat df = new DecimalFormat("0.00");

			// Type 1 rectangle. In VML the v:rect is opened here and closed after its text box. On
			// canvas, drawRect2 receives position, size, stroke width, colour, fill and type in
			// pixels, and it is written only when a border type is set.
			if(objType == 1) {
				if(initialized == true) {
					html.append("<v:rect style=\"position:absolute;");

					html.append("left:"+leftPos+"pt;top:"+topPos+"pt;width:"+obj.width+"pt;height:"+obj.height+"pt;z-index:40");
					if(lines != null) {
						html.append(";mso-wrap-style:tight\"");
					} else {
						html.append("\"");
					}

					if(fillColor == -1) {
						html.append(" filled=\"f\"");
					} else {
						html.append(" fillcolor=\"" + AIFunction.getRGBString(fillColor) + "\"");
					}
					if(bs.type == 0) {
						html.append(" stroked=\"f\">\r\n");
					} else {
						html.append(" strokecolor=\"" + AIFunction.getRGBString(bs.lineColor) + "\" strokeweight=\"" + borderWidth + "pt\">\r\n");
					}

					if(bs.type == 3) {
						html.append("<v:stroke dashstyle=\"dot\" />");
					} else
					if(bs.type == 4 || bs.type == 5) {
						html.append("<v:stroke dashstyle=\"dash\" />");
					}
				} else {
					if(bs.type != 0) {
						html.append("drawRect2("+df.format(leftPos*96.0/72.0)+", "+df.format(topPos*96.0/72.0)+", ");
						html.append(df.format(obj.width*96.0/72.0) + ", " + df.format(obj.height*96.0/72.0) + ", ");
						html.append(df.format(borderWidth*96.0/72.0) + ", ");
						html.append("\"" + AIFunction.getRGBString(bs.lineColor) + "\", ");
						if(fillColor == -1) {
							html.append("\"\","+bs.type+");\r\n");
						} else {
							html.append("\"" + AIFunction.getRGBString(fillColor) + "\","+bs.type+");\r\n");
						}
					}
				}
			} else
			if(objType == 2) {
				// Type 2 rounded rectangle. VML takes arcsize as a fraction of the shorter side:
				// arcSize * 100 / (2 * shorter side), capped at 50, then divided by 100. For
				// example, arc 10 on a 100 x 40 box gives 1000 / 80 = 12, written as 0.12. The
				// canvas path passes half the unchanged arc size in pixels as the radius, e.g. 10
				// gives 6.67.
				int arcSize = os.arcSize;
				if(initialized == true) {
					html.append("<v:roundrect style=\"position:absolute;");
					html.append("left:"+leftPos+"pt;top:"+topPos+"pt;width:"+obj.width+"pt;height:"+obj.height+"pt;z-index:40");
					if(lines != null) {
						html.append(";mso-wrap-style:tight\"");
					} else {
						html.append("\"");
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
					html.append(" arcsize=\"#" + tempSize + "\"");
					if(fillColor == -1) {
						html.append(" filled=\"f\"");
					} else {
						html.append(" fillcolor=\"" + AIFunction.getRGBString(fillColor) + "\"");
					}
					if(bs.type == 0) {
						html.append(" stroked=\"f\">\r\n");
					} else {
						html.append(" strokecolor=\"" + AIFunction.getRGBString(bs.lineColor) + "\" strokeweight=\"" + borderWidth + "pt\">\r\n");
					}
					if(bs.type == 3) {
						html.append("<v:stroke dashstyle=\"dot\" />");
					} else
					if(bs.type == 4 || bs.type == 5) {
						html.append("<v:stroke dashstyle=\"dash\" />");
					}
				} else {
					html.append("drawRoundRect2("+df.format(leftPos*96.0/72.0)+", "+df.format(topPos*96.0/72.0)+", ");
					html.append(df.format(obj.width*96.0/72.0) + ", " + df.format(obj.height*96.0/72.0) + ", ");

					html.append(df.format(arcSize*96.0/72.0/2.0) + ", ");

					html.append(df.format(borderWidth*96.0/72.0) + ", ");
					if(bs.type == 0) {
						html.append("\"\", ");
					} else {
						html.append("\"" + AIFunction.getRGBString(bs.lineColor) + "\", ");
					}

					if(fillColor == -1) {
						html.append("\"\","+bs.type+");\r\n");
					} else {
						html.append("\"" + AIFunction.getRGBString(fillColor) + "\","+bs.type+");\r\n");
					}
				}
			} else
			if(objType == 3) {
				// Type 3 ellipse over the object's box, with the same fill and stroke rules.
				if(initialized == true) {
					html.append("<v:oval style=\"position:absolute;");
					html.append("left:"+leftPos+"pt;top:"+topPos+"pt;width:"+obj.width+"pt;height:"+obj.height+"pt;z-index:40");
					if(lines != null) {
						html.append(";mso-wrap-style:tight\"");
					} else {
						html.append("\"");
					}
					if(fillColor == -1) {
						html.append(" filled=\"f\"");
					} else {
						html.append(" fillcolor=\"" + AIFunction.getRGBString(fillColor) + "\"");
					}
					if(bs.type == 0) {
						html.append(" stroked=\"f\">\r\n");
					} else {
						html.append(" strokecolor=\"" + AIFunction.getRGBString(bs.lineColor) + "\" strokeweight=\"" + borderWidth + "pt\">\r\n");
					}
					if(bs.type == 3) {
						html.append("<v:stroke dashstyle=\"dot\" />");
					} else
					if(bs.type == 4 || bs.type == 5) {
						html.append("<v:stroke dashstyle=\"dash\" />");
					}
				} else {
					html.append("drawEllipse2("+df.format(leftPos*96.0/72.0)+", "+df.format(topPos*96.0/72.0)+", ");
					html.append(df.format(obj.width*96.0/72.0) + ", " + df.format(obj.height*96.0/72.0) + ", ");
					html.append(df.format(borderWidth*96.0/72.0) + ", ");
					if(bs.type == 0) {
						html.append("\"\", ");
					} else {
						html.append("\"" + AIFunction.getRGBString(bs.lineColor) + "\", ");
					}
					if(fillColor == -1) {
						html.append("\"\","+bs.type+");\r\n");
					} else {
						html.append("\"" + AIFunction.getRGBString(fillColor) + "\","+bs.type+");\r\n");
					}
				}
			} else
			if(objType == 4) {
				// Type 4 line from the box's top left to its bottom right, relative to the table.
				// flip mirrors it vertically; on canvas that swaps the y ends, so the line runs
				// from bottom left to top right. Without a border type, the canvas call gets an
				// empty colour.
				int right = obj.left + obj.width - x;
				int bottom = obj.top + obj.height - y;
				boolean flip = os.flip;
				
				if(initialized == true) {
					html.append("<v:line style=\"position:absolute;");
					html.append("left:0pt;top:0pt;width:"+obj.width+"pt;height:"+obj.height+"pt;");
					if(flip == true) {
						html.append("flip:y;");
					}
					html.append("z-index:40\"");
					html.append(" from=\""+leftPos+"pt,"+topPos+"pt\" to=\""+right+"pt,"+bottom+"pt\"");
					if(bs.type == 0) {
						html.append(" stroked=\"f\" o:insetmode=\"auto\">\r\n");
					} else {
						html.append(" strokecolor=\"" + AIFunction.getRGBString(bs.lineColor) + "\" strokeweight=\"" + borderWidth + "pt\" o:insetmode=\"auto\">\r\n");
					}
					if(bs.type == 3) {
						html.append("<v:stroke dashstyle=\"dot\" />");
					} else
					if(bs.type == 4 || bs.type == 5) {
						html.append("<v:stroke dashstyle=\"dash\" />");
					}
				} else {
					if(flip == true) {
						html.append("drawLine2("+df.format(leftPos*96.0/72.0)+", "+df.format(bottom*96.0/72.0)+", ");
 						html.append(df.format(right*96.0/72.0) + ", " + df.format(topPos*96.0/72.0) + ", ");
					} else {
						html.append("drawLine2("+df.format(leftPos*96.0/72.0)+", "+df.format(topPos*96.0/72.0)+", ");
						html.append(df.format(right*96.0/72.0) + ", " + df.format(bottom*96.0/72.0) + ", ");
					}
					html.append(df.format(borderWidth*96.0/72.0) + ", ");

					if(bs.type == 0) {
						html.append("\"\");\r\n");
					} else {
						html.append("\"" + AIFunction.getRGBString(bs.lineColor) + "\"," + bs.type+");\r\n");
					}
				}
 			}
 
			// Text inside a shape. totalHeight adds the line heights, with all but the last scaled
			// by the line spacing percent: three 10 pt lines at 160 give 16 + 16 + 10 = 42.
			if(lines != null && lines.isEmpty() == false) {
				AIParaShape ps = styleInfo.getParaShape(os.paraShape);
		 
				int size = lines.size();
				double totalHeight = 0;
 				for(int i = 0; i < size; i++) {
					if(i == size-1) {
						totalHeight += lines.get(i).width;
					} else {
						totalHeight += lines.get(i).width * ps.lineSpacing/100.0F;
					}
				}

				// VML: the text sits in a v:textbox whose insets place it. A rectangle uses 2 pt;
				// a rounded rectangle uses 2 pt, or a sixth of the arc from arc 12 up; an ellipse
				// uses a sixth of its width and height from 12 pt up. vertAlign 1 centres and 2
				// bottom-aligns by growing the top inset. For example, an ellipse 60 high with 20
				// pt of text and vertAlign 1 gets 10 + (40 - 20) / 2 = 20.
				if(initialized == true) {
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

					html.append("  <v:textbox inset=\"" + left + "pt,"+top+"pt,"+right+"pt,"+bottom+"pt\">\r\n");
					if(ps.align == 1) {
						html.append("   <div style='text-align:center;z-index:40;'>\r\n");
					} else if(ps.align == 2) {
						html.append("   <div style='text-align:right;z-index:40;'>\r\n");
					} else {
						html.append("   <div style='text-align:left;z-index:40;'>\r\n");
					}

					// Each run becomes a font element. With the WYSIWYG property the size is in
					// pixels (points * 96 / 72, with 8 pt fixed at 11 px) and trailing spaces are
					// trimmed; otherwise the size is in points. A br follows every line but the
					// last, and the last too when it is a wrapped line.
					for(int k = 0; k < size; k++) {
						TextParagraph par = lines.get(k);
						int csize = par.getRunCount();
 						for(int j = 0; j < csize; j++) {
							TextRun tr = par.getRun(j);
							AICharShape charS = styleInfo.getCharShape(tr.getStyle());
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
							htmlTemp.append(new StringBuilder().append("font-family:").append(styleInfo.getFontFace(charS.fontface)).toString());
							html.append(new StringBuilder().append("   <font style=\"").append(htmlTemp).append("\">").toString());

							if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
								html.append(AIFunction.trimRight(tr.getText().replaceAll("&", "&amp").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
							} else {
								html.append(tr.getText().replaceAll("&", "&amp").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
							}
							html.append("</font>\r\n");
						}
 						if(k < size - 1 || par.wrapped == true) {
							html.append("<br/>");
 						}
					}
					html.append("   </div>\r\n");
					html.append("  </v:textbox>\r\n");
				} else {
					// Canvas: alignments 0, 3 and 4 are drawn as left, 2 as right, and anything
					// else centred.
					int align = 0;
					if(ps.align != 0) {
						align = ps.align;
					}
 
					StringBuilder retB = null;
 					int top = 0;

					// Top of the first line: the top margin for vertAlign 0; for 2, the box bottom
					// minus the text height and the bottom margin; otherwise centred. If bottom or
					// centre placement would start above the box, it falls back to top placement.
					// Example: top 100, height 60 and 20 pt of text, centred, give 120.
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
						// Fill is written separately only for rectangles and lines; rounded
						// rectangles and ellipses already passed their fill to their own draw
						// calls.
						html.append("fillColor("+df.format(leftPos * 96.0/72.0)+", ");
						html.append(df.format(topPos * 96.0/72.0) + "," + df.format(obj.width * 96.0/72.0) + "," + df.format(obj.height * 96.0/72.0) + ",");
						html.append("\"" + AIFunction.getRGBString(fillColor) + "\");\r\n");
					}

					//텍스트 회전
					if(ps.rotation != 0) {
						// Rotated text: the canvas is rotated by the negative angle, the lines are
						// drawn inside a 2 pt inset by buildDrawTextScript, and the rotation is
						// then undone. The early return skips the VML closing step, which this
						// canvas path never opened.
						html.append("setRotation("+(-ps.rotation)+");\r\n");

						html.append(buildDrawTextScript(os, lines, (leftPos+2), (topPos+2), (obj.width-4), (obj.height-4)));

						html.append("setRotation("+ps.rotation+");\r\n");
						out.print(html.toString());
						html.setLength(0);
						return;
					}

					for(int i = 0; i < size; i++) {
						TextParagraph par = lines.get(i);
						int csize = par.getRunCount();
						// Left edge per line: left alignment adds the left margin. Right alignment
						// subtracts par.indent and the right margin from the box's right edge.
						// Centre alignment adds (width - par.indent) / 2, e.g. leftPos 10, width
						// 200 and indent 120 give 50.
						int left = 0;

						if(align == 0 || align == 3 || align == 4) {
							left = leftPos + ps.leftMargin;
						} else
							if(align == 2){ // right align
								left = leftPos + obj.width - (int)par.indent - ps.rightMargin;
							} else { // center align
								left = leftPos + (obj.width - (int)par.indent)/2;
							}

						int moveValue = 0;
						for(int j = 0; j < csize; j++) {
							TextRun tr = par.getRun(j);
							AICharShape charS = styleInfo.getCharShape(tr.getStyle());

							// The font string is "[italic ][bold ]<size>pt '<face>'", e.g. it
							// starts with "bold 10pt". Runs with fontScript 1 or 2 use 70% of the
							// size. Both WYSIWYG branches write the same size.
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

							String fontName = fontHeader + "'" + styleInfo.getFontFace(charS.fontface) + "'";
							String colorStr = AIFunction.getRGBString(charS.fontColor);
							String alignStr = "left";

							// The two font faces that buildDrawTextScript sends to drawTextEx go
							// to drawTextEx here as well; all other faces use drawText.
							if(styleInfo.getFontFace(charS.fontface).indexOf("맑은 고딕") != -1 ||							
							   styleInfo.getFontFace(charS.fontface).indexOf("나눔고딕") != -1) {
								html.append("drawTextEx(" + df.format((left)*96.0/72.0) + ", ");

								// 윗첨자 아래첨자 처리
								if(charS.fontScript == 1)
									moveValue = charS.height / 2; 
								else if(charS.fontScript == 2)
									moveValue = charS.height / 4;
								// fontScript 1 moves the run down by half its size, and fontScript
								// 2 moves it up by a quarter; 10 pt text is drawn 5 pt lower or 2
								// pt higher. These are the runs that renderParagraph wraps in sub
								// and sup tags.
								if(charS.fontScript == 1)
									html.append(df.format((top+moveValue)*96.0/72.0) + ", " );
								else if(charS.fontScript == 2)
									html.append(df.format((top-moveValue)*96.0/72.0) + ", " );
								else
									html.append(df.format((top)*96.0/72.0) + ", " );

								if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									html.append("\"" + jsString(AIFunction.trimRight(tr.getText())) + "\", \"" + fontName + "\", \"" + colorStr + "\", \"" + alignStr + "\", \"" + underText + "\", \"" + charS.height + "\");\r\n");
								} else {
									html.append("\"" + jsString(tr.getText()) + "\", \"" + fontName + "\", \"" + colorStr + "\", \"" + alignStr + "\", \"" + underText + "\", \"" + charS.height + "\");\r\n");
								}
							} else {
								html.append("drawText(" + df.format((left)*96.0/72.0) + ", ");

								// 윗첨자 아래첨자 처리
								if(charS.fontScript == 1)
									moveValue = charS.height / 2; 
								else if(charS.fontScript == 2)
									moveValue = charS.height / 4; 
								if(charS.fontScript == 1)
									html.append(df.format((top+moveValue)*96.0/72.0) + ", " );
								else if(charS.fontScript == 2)
									html.append(df.format((top-moveValue)*96.0/72.0) + ", " );
								else
									html.append(df.format((top)*96.0/72.0) + ", " );

								if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									html.append("\"" + jsString(AIFunction.trimRight(tr.getText())) + "\", \"" + fontName + "\", \"" + colorStr + "\", \"" + alignStr + "\", \"" + underText + "\", \"" + charS.height + "\");\r\n");
								} else {
									html.append("\"" + jsString(tr.getText()) + "\", \"" + fontName + "\", \"" + colorStr + "\", \"" + alignStr + "\", \"" + underText + "\", \"" + charS.height + "\");\r\n");
								}
							}
							// Runs advance by their spacing, and each line moves down by its
							// height times the spacing percent.
							left += tr.spacing;
						}
						top += par.width * ps.lineSpacing/100.0F;
					}
				}
			}

			// Closes the VML element opened for types 1 to 4; other types opened none.
			if(initialized == true) {
				if(objType == 1) {
					html.append("</v:rect>\r\n");
				} else
				if(objType == 2) {
					html.append("</v:roundrect>\r\n");
				} else
				if(objType == 3) {
					html.append("</v:oval>\r\n");
				} else
				if(objType == 4) {
					html.append("</v:line>\r\n");
				}
			}

			try {
				out.print(html.toString());
			} catch(IOException e) {
				logError("#9998 "+e);
			}
			html.setLength(0);

		}

		// Images get a border after their tag: a full borderShape is drawn as one rectangle;
		// otherwise each of the four sides that is set is drawn as its own line.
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
				out.print(html.toString());
			} catch(IOException ioe) {
				logError("#9998-2 "+ioe);
			}
			html.setLength(0);	
		}
	}


	// Writes report drawing objects (images and borders) as HTML, VML or canvas script.

	private void appendObject(AIDrawObj obj)

	{
		// Writes an absorbed image into the current td. It mirrors the image branches of
		// drawObject, but it positions the image relative to the cell: left and top start at 0 and
		// only alignment moves them. It also only appends to html for the caller to print, and it
		// writes no borders. Errors that are not logged inside the branches escape unchanged
		// through sneakyThrow.
		try
		{
			int type = obj.getType();
			int left = 0;
			int top = 0;

			AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);
			if (objectStyle.show == false) return;


			if ((type == 5) || (type == 9))

			{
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
							if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) 
								fnam.append("&nameTag=");
							else
								fnam.append("?nameTag=");
							fnam.append(escapeAttribute(AICipherAES128.encrypt(encSource.substring(7))));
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
									if (url.toLowerCase().indexOf("http") != -1)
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

								double srcWidth = imgBuf.getWidth() * 72.0 / 96.0;
								double srcHeight = imgBuf.getHeight() * 72.0 / 96.0;

								double r = scaleFactor(obj, imgBuf);

								dispWidth = (int)(srcWidth * r);
								dispHeight = (int)(srcHeight * r);

								String hStr = gridPosition(objectStyle.imgAlign);

								int h = Integer.parseInt(hStr.substring(0, 1));
								int v = Integer.parseInt(hStr.substring(2));

								// For example, a 150 pt wide box and a 100 pt wide image give an
								// offset of 25 when centred and 50 when aligned to the end.
								left = alignOffset(h, 0, obj.width, dispWidth);

								top = shiftForAlign(v, 0, obj.height, dispHeight);
							}
						}
						// Closes src and writes a relatively positioned, sized img, so the image
						// flows at the cell's top left plus the offsets.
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
						logError("#1043 " + e);
					}
				}
				else if (objectStyle.binData.equals("stream"))
				{
					// Stream data is handled as in drawObject: decode, optionally measure, save
					// under a generated name, and link through an encrypted nameTag.
					String encSource = obj.getText();
					byte [] byteStr = null;

					try
					{
						encSource = encSource.replaceAll("\r\n", "");
						// Line breaks are removed before Base64 decoding. A decode failure is
						// logged and the image is left out.
						byteStr = Base64.decode(encSource.getBytes());

					}
					catch (Exception e)
					{
						logError("#1045 " + e);
						return;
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
					String enc = AICipherAES128.encrypt(pathName + imgName);

					StringBuilder fnam = new StringBuilder();

					fnam.append(request.getURL2());
					fnam.append(AIScriptManager.aiURL.getFlashCallTag());
					if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) 
						fnam.append("&nameTag=");
					else
						fnam.append("?nameTag=");
					fnam.append(enc);

					try (FileOutputStream fp = new FileOutputStream(pathName + imgName))
					{
						fp.write(byteStr);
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

					// Embedded binary entry; a missing entry writes nothing.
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
						return;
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

					try (FileOutputStream fp = new FileOutputStream(pathName + imgName))
					{
						fp.write(byteStr);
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
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Characters that would end or break a CSS url('...') token are percent-encoded first, and
	 * only then is the whole value HTML-escaped for the style attribute. Escaping first would turn
	 * a quote into &#39;, which the browser decodes back into a quote inside the CSS.
	 */
	private static String cssUrl(String s)
	{
		// Example: a(1).png becomes a%281%29.png. Null is returned as null, unlike
		// escapeAttribute, which returns an empty string.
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
	 * Draws an image's border into html, either as a VML block or as a script that initialises the
	 * table's canvas again by its name. Each side line gets a copy of the style whose borderShape
	 * is that side's border, and the copy is added to styleInfo. Coordinates go to drawShape
	 * relative to left and top.
	 */
	private void drawBorders(int left, int top, AIDrawObj obj, AITable table)

	{
		AIDrawObj   objN = null;

		AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);

		// Same name as the canvas id that renderTable gave this table.
		String tableNo = (table instanceof CrossTable2) ? ((CrossTable2)table).title : ((AITableGrid)table).tableName;

		if (initialized)
			html.append("<!--[if gte vml 1]>\r\n");
		else
		{
			html.append("<script>\r\ninitCanvas(\"");
			html.append(tableNo);
			html.append("\")\r\n");
		}

		// A whole borderShape is drawn as a type-1 rectangle over the image box, using the image's
		// own style.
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
				// Side lines are type-4 objects with zero width or height. Left and right are
				// vertical lines at the box's left and right edges; top and bottom are horizontal
				// lines at its top and bottom.
				objN = new AIDrawObj();
				objN.type = 4;
				objN.left = obj.left;
				objN.top = obj.top;
				objN.width = 0;
				objN.height = obj.height;
				AIObjectStyle style = new AIObjectStyle(objectStyle);
				style.borderShape = objectStyle.leftBorder;
				objN.style = styleInfo.addObjectStyle(style);
				drawShape(left, top, objN);
			}
			if (objectStyle.rightBorder != 0)
			{
				objN = new AIDrawObj();
				objN.type = 4;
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

	/**
	 * Draws a border rectangle (type 1) or line (type 4) into html; other types write nothing. The
	 * width is the stored value, or 1 (3 for type 8) when it is 0, without the +1 that drawObject
	 * adds.
	 */
	private void drawShape(int left, int top, AIDrawObj obj)

	{
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(obj.style);
		AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);

		int fillColor = objectStyle.fillColor;

		double lineWidth = 0.0;
		if ((lineWidth = borderShape.width) == 0.0)
		{
			if (borderShape.type == 8)
				lineWidth = 3.0;
			else
				lineWidth = 1.0;
		}

		int x = obj.getLeft() - left;
		int y = obj.getTop() - top;

		DecimalFormat df = new DecimalFormat("0.00");

		// type 1: rectangle, type 4: line
		if (obj.type == 1)
		{
			// VML elements are opened and closed in one go, since borders carry no text.
			if (initialized)
			{
				html.append("<v:rect style=\"position:absolute;");
				html.append("left:" + x + "pt;" + "top:" + y + "pt;" + "width:"
								+ obj.width + "pt;" + "height:" + obj.height
								+ "pt;" + "z-index:40");
				html.append("\"");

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
				// On canvas, a rectangle without a border type writes nothing.
				if (borderShape.type != 0)
				{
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
			// Line end point relative to the origin; flip draws from bottom left to top right on
			// canvas. For a left border at left 100, top 50 and height 30 with origin (0, 0), the
			// line runs from (100, 50) to (100, 80).
			int right = obj.left + obj.width - left;
			int bottom = obj.top + obj.height - top;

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
				if (borderShape.type == 0)
					html.append("\"\");\r\n");
				else
					html.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\",").append(borderShape.type).append(");\r\n");
			}
		}
	}


	/**
	 * Downloads an image with GET only to measure it. It returns null after logging when the
	 * status is not 200 or anything fails. A non-HTTP URL fails the cast to HttpURLConnection and
	 * is handled the same way.
	 */
	private BufferedImage fetchImage(String url) {
		BufferedImage image = null;
		try {
			URL url1;
			String props = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
			HttpURLConnection con = null;
			boolean ownServer = false;
			if (props != null && props.indexOf("weblogic") != -1) {
				String[] tmp = props.split(",");
				if (tmp.length > 2) {
					url1 = new URL("https", tmp[1], AIFunction.atoi(tmp[2]), url, new Handler());
					con = (HttpURLConnection) url1.openConnection();
					ownServer = true;
				} else {
					url1 = new URL(url);
					con = (HttpURLConnection) url1.openConnection();
				}
			} else {
				url1 = new URL(url);
				con = (HttpURLConnection) url1.openConnection();
			}
			con.setRequestMethod("GET");
			// forward the caller's cookies to this server so the image request shares its session
			if (request.getRequest().getCookies() != null
					&& (ownServer || url1.getHost().equalsIgnoreCase(request.getRequest().getServerName()))) {
				// Cookies with empty values are left out. The rest are joined as "name=value; "
				// pairs, e.g. "JSESSIONID=abc; lang=ko; ".
				Iterator it = Arrays.asList(request.getRequest().getCookies()).iterator();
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

			// Non-200 responses are logged as #1014 and give null. ImageIO.read also gives null
			// for data it cannot decode.
			int responseCode = con.getResponseCode();
			if (responseCode != 200) {
				logError("#1014 url image get failed....");
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				image = ImageIO.read(in);
			}
		} catch (Exception e) {
			logError("#1015 " + url + " " + e);
		}
		return image;
	}

	/**
	 * Largest scale that fits the image into the object's box while keeping its aspect ratio. It
	 * is the smaller of box over image on each axis, with image pixels taken as points by 72/96. A
	 * box larger than the image gives a factor above 1, so small images are enlarged.
	 */
	private static double scaleFactor(AIDrawObj od, BufferedImage bm) {
		double nWidth = (bm.getWidth() * 72.0) / 96.0 ;
		double nHeight = ((bm.getHeight() * 72.0) / 96.0) ;	
		double scaleX = od.width / nWidth;
		double scaleY = od.height / nHeight; 

		double nScale = scaleX < scaleY ? scaleX : scaleY;
		return nScale;
	}
	
	/**
	 * Maps an alignment code to "a,b" with each digit 0 to 2. Codes 0 to 3 and 5 to 8 give a =
	 * code / 3 and b = code % 3, e.g. 5 gives "1,2". Code 4 and any other value give the centre
	 * "1,1".
	 */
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
	
	/**
	 * Moves pos by nothing for align 0, by half the free space for 1, and by all of it otherwise.
	 * For example, dim 150, total 100 and pos 10 give 10, 35 or 60. A total larger than dim moves
	 * pos back.
	 */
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

	/**
	 * Same rule as alignOffset, for the vertical axis: 0 keeps basePos, 1 centres and anything
	 * else aligns to the end. For example, box 60 and size 20 from 0 give 0, 20 or 40.
	 */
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

	/**
	 * Writes a cell's text lines into html. Text rotated by 90 or -90 is drawn on a canvas by
	 * script. Otherwise it becomes a fixed-size div of escaped text, spans and inline tags, with a
	 * br between lines.
	 */
	private void renderParagraph(AIObjectStyle style, List<TextParagraph> paraList, int width, int height) {
		AIParaShape paraShape = styleInfo.getParaShape(style.paraShape);
		if (paraShape.rotation == 90 || paraShape.rotation == -90) {
			// rotated text is drawn on a canvas by script
			int new_width = width - paraShape.leftMargin - paraShape.rightMargin;
			// Canvas size is the cell minus the paragraph margins, in pixels with integer
			// division, e.g. 120 x 30 pt with 2 pt margins gives 154 x 34 px.
			int new_height = height - paraShape.topMargin - paraShape.bottomMargin;
			
			StringBuilder _js = new StringBuilder();
			int id = new Random().nextInt();
			String cellId = String.format("cell_%d", id);
			
			_js.append("\r\n\u003ccanvas id=\"").append(cellId).append("\" width=\"").append(String.format("%dpx", new_width * 96 / 72)).append("\" height=\"").append(String.format("%dpx", new_height * 96 / 72)).append("\"");
			_js.append(" style=\"position:relative;left:0pt;top:0pt;z-index:10;\">\r\n");
			_js.append("\u003cscript\u003e\r\ninitCanvas(\"").append(cellId).append("\")\r\n");
			// Rotates the drawing by the negative angle, so a paragraph rotation of -90 becomes
			// setRotation(90).
			_js.append("setRotation(").append(-paraShape.rotation).append(");\r\n");
			html.append(_js.toString());
			// Lines are drawn from the canvas origin across the inner size. The canvas holds only
			// this text, so no reverse rotation follows.
			html.append(buildDrawTextScript(style, paraList, 0, 0, new_width, new_height));
			html.append("\u003c/script\u003e\r\n\u003c/canvas\u003e\r\n");

		} else {
			int paddingVert = 0;
			int paddingHorz = 0;
			
			AIBorderShape topBorder = styleInfo.getBorderShape(style.topBorder);
			AIBorderShape bottomBorder = styleInfo.getBorderShape(style.bottomBorder);
			AIBorderShape leftBorder = styleInfo.getBorderShape(style.leftBorder);
			AIBorderShape rightBorder = styleInfo.getBorderShape(style.rightBorder);

			// Each drawn border adds its width + 1 truncated to an int, or 3 for type 8, e.g.
			// width 0.5 adds 1. Half the total per axis, plus the margins, is the space the text
			// may not use.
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
						
			// Example: top and bottom borders of width 1 add 2 each, giving 4; half of that, plus
			// top and bottom margins of 1 each, makes 4 pt.
			int borderPadVert = paddingVert/2 + paraShape.topMargin + paraShape.bottomMargin;
			int borderPadHorz = paddingHorz/2 + paraShape.leftMargin + paraShape.rightMargin;

			// total height of the lines, the last one without its line spacing
			int textHeight = 0;
			int lineCount = paraList.size();
			// Lines count with their spacing except the last. The height is capped at the cell
			// height minus that padding, and kept one point under the full cell height.
			for (int j = 0; j < lineCount; j++) {
				textHeight = (int) (textHeight + paraList.get(j).getWidth(j != lineCount - 1));
			}
			if (textHeight > height - borderPadVert) {
				textHeight = height - borderPadVert;
			}
			if (textHeight == height) {
				textHeight = height - 1;
			}

			// With WYSIWYG the div keeps spaces through white-space:pre. One particular
			// company.name property value selects the variant below.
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
				// Without WYSIWYG, spaces are turned into &nbsp; below instead, since this div
				// does not preserve them.
				html.append(String.format("<div style=\"position:relative; width:%dpt; height:%dpt;\">",
						width - borderPadHorz, textHeight));
			}

			// The cell's own character shape is the baseline; runs that match it are written as
			// plain escaped text.
			AICharShape charShape = styleInfo.getCharShape(style.charShape);
			int paraCount = paraList.size();
			for (int i = 0; i < paraCount; i++) {
				TextParagraph para = paraList.get(i);
				if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
					para.getRunCount();
				}
				int runCount = para.getRunCount();
				for (int j = 0; j < runCount; j++) {
					TextRun run = para.getRun(j);
					AICharShape chsp = styleInfo.getCharShape(run.getStyle());
					// only what differs from the cell's own character shape is written as markup
					int differenceFlag = charShape.getDifferenceFlag(chsp);
					// Bits of the difference flag as used below: 1 font face, 2 size with line
					// height, and 4 colour with run background, all in one span. 8 is bold, 0x10
					// italic and 0x20 underline, each written as a tag or as a span that cancels
					// it. 0x80 writes sub or sup for fontScript 1 or 2.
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
						// Text is HTML-escaped; outside WYSIWYG, spaces become &nbsp; as well.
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
						// spanStyle is non-empty exactly when the span for bits 1, 2 or 4 was
						// opened above.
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
				// A br ends every line but the last, and the last one too when it is marked
				// wrapped.
				if (i < paraCount - 1 || para.wrapped) {
					html.append("<br/>");
				}
			}
			html.append("</div>");
		}
	}

	/**
	 * Builds canvas drawing calls for text lines inside the box (x, y, width, height) of a rotated
	 * canvas. It returns script text and writes nothing; a null or empty list gives an empty
	 * string. The first call argument comes from the vertical alignment and the second from the
	 * horizontal one. Their signs depend on whether the rotation is 90.
	 */
	private String buildDrawTextScript(AIObjectStyle style, List<TextParagraph> paraList, int x, int y, int width, int height) {
		StringBuilder buf = new StringBuilder();
		AIParaShape paraShape = styleInfo.getParaShape(style.paraShape);

		if (paraList == null || paraList.isEmpty()) {
			return buf.toString();
		}

		// totalPos is the summed line height with all but the last scaled by the spacing percent,
		// e.g. two 10 pt lines at 150 give 25.
		double totalPos = 0.0;
		int textPos = 0;
		int i;

		for (i = 0; i < paraList.size(); i++) {
			if (i == paraList.size() - 1) {
				totalPos += paraList.get(i).width;
			} else {
				totalPos += paraList.get(i).width * paraShape.lineSpacing / 100.0F;
			}
		}
		String textAlign = "left";

		// Horizontal start at rotation 90: left gives x, right gives x + width - totalPos, and
		// centre gives x + (width - totalPos) / 2; right and centre are raised to at least 0. For
		// other rotations: left gives -(x + totalPos), plus 2 for two lines or 3 for more; right
		// gives -(x + width); centre gives -(x + (width + totalPos) / 2). Left and centre are
		// capped at 0 there.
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
			TextParagraph para = paraList.get(i);
			
			// Vertical start per line, using par.indent. Bottom gives y + height - indent, or -(y
			// + height) at rotation 90. Top gives y, or -(y + indent). Middle gives y + (height -
			// indent) / 2, or -(y + height - (height - indent) / 2) at rotation 90.
			int yPos = 0;
			int runCount = para.getRunCount();

			if(style.vertAlign == 2) { // bottom
				if (paraShape.rotation == 90){
					yPos =  -(y + height);
				}else{
					yPos =  (int) (y + height - para.indent);
				}
			}
			else if (style.vertAlign == 0){ // top
				if (paraShape.rotation == 90){
					yPos =  (int) -(y + para.indent);
				}else{
					yPos =  y;
				}
			}
			else{ // middle
				if (paraShape.rotation == 90){
					yPos =  (int) -(y + height - (height - para.indent) / 2.0f);
				}else{
					yPos =  (int) (y + (height - para.indent) / 2.0f);
				}
			}

			int nextPos = yPos;

			for (int p = 0; p < runCount; p++) {
				TextRun runp = para.getRun(p);
				AICharShape chsp = styleInfo.getCharShape(runp.getStyle());
				// Font size is in pixels with WYSIWYG (points * 96 / 72, with 8 pt fixed at 11 px)
				// and in points otherwise; e.g. 12 pt becomes 16px.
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
					// Arguments are the two pixel positions, the text and the font through
					// jsString, the colour, "left", the underline flag and the point size.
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
				// Runs advance along nextPos by their spacing; each line advances textPos by its
				// height including spacing.
				nextPos += runp.spacing;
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



	// Writes the document prologue and the <head> section (scripts, styles, title) to the output.
	private void writeHeader() throws IOException{
		// Writes the start of the document: DOCTYPE, version and trial comments, the html and head
		// tags, meta tags, title, scripts and stylesheets, then the style rules from writeStyles
		// and the closing head tag. It must run after language and the compatibility flags are
		// set. It clears out's buffer before printing, so anything JSP had buffered is dropped and
		// the page starts with the DOCTYPE.
		int i;
		
		html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
		// The version comment uses AIManagerVersion only when it contains a slash; otherwise a
		// fixed version string is written.
		if(AIScriptManager.AIManagerVersion.indexOf("/")!=-1){
			String manager_version = AIScriptManager.AIManagerVersion;
			html.append(String.format("<!-- AIReport Version=%s -->\r\n", manager_version));
		}else html.append("<!-- AIReport Version=5.5.0.00 -->\r\n");
		
		// Trial licenses get their expiry and deployment dates (8 characters each) echoed into a comment.
		String check4Trialexpired_str = "Trial 여부=TRUE", finalLicenseTerm_str = "Trial 기간 만료일=", deploymentDate_str = "최종배포일=";
		// When the license text contains the trial marker, the 8 characters after each of the two
		// labels are copied into an HTML comment.
		if(LicenseChecker.config!=null && LicenseChecker.config.indexOf(check4Trialexpired_str)!=-1){
			int finalLicenseTermIdx = LicenseChecker.config.indexOf(finalLicenseTerm_str), deploymentDateIdx = LicenseChecker.config.indexOf(deploymentDate_str);
			String finalLicenseTerm = LicenseChecker.config.substring(finalLicenseTermIdx + finalLicenseTerm_str.length(), finalLicenseTermIdx + finalLicenseTerm_str.length() + 8)
					, deploymentDate = LicenseChecker.config.substring(deploymentDateIdx + deploymentDate_str.length(), deploymentDateIdx + deploymentDate_str.length() + 8);
			
			html.append(String.format("<!-- TrialExpiredDate=%s / 최종배포일자=%s -->\r\n", finalLicenseTerm, deploymentDate));
		}


		// Both branches write the same html element with the VML namespace.
		if(request.getBrowser().indexOf("MSIE") != -1){
			html.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		}else{
			html.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		}
		html.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\r\n");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n");
		html.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n");
		String title;
		// The page title is cut from the license text, between the end of one label and two
		// characters before another. Without license text a fixed preview title is used. A
		// non-empty request pageTitle wins and is HTML-escaped.
		if(LicenseChecker.config!=null){
			title = LicenseChecker.config.substring(LicenseChecker.config.indexOf("업무명=")+4, LicenseChecker.config.indexOf("언어=")-2);
		}else title = "디자이너 미리보기";
		if(request.pageTitle.equals("")) html.append(String.format("<title>%s</title>\r\n", title));
		else html.append(String.format("<title>%s</title>\r\n", escapeHtml(request.pageTitle)));
		
		
		html.append("<script type=\"text/javascript\" src=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/js/");
		

		// IE8 compatibility mode, and IE 6 to 8 outside IE9 mode, load jquery.min.js; every other
		// case loads the 3.4.1 build.
		if(compatIE8Mode) html.append("jquery.min.js\"></script>\r\n");
		else{
			if(ie9Mode)html.append("jquery-3.4.1.min.js\"></script>\r\n");
			else{
				if(request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) html.append("jquery.min.js\"></script>\r\n");
				else html.append("jquery-3.4.1.min.js\"></script>\r\n");
				
			}
		}
		

		html.append("<script  type=\"text/javascript\" src=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/js/");
		html.append("mousewheel.js\"></script>\r\n");

		html.append("<script  type=\"text/javascript\" src=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/js/");
		html.append("AIDrawing2.js\"></script>\r\n");
		html.append("<script  type=\"text/javascript\" src=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/js/");
		html.append("jquery.cookie.js\"></script>\r\n");
		// An externalJs property adds one more script by URL, written as given.
		String externalJs = AIScriptManager.aiProps.getProperties("externalJs");
		if(externalJs!=null && externalJs.equals("")==false){
			html.append("<script  type=\"text/javascript\" src=\"");
			html.append(externalJs);
			html.append("\"></script>\r\n");
		}
		// Caller-supplied head scripts go in verbatim after the built-in ones.
		if(headScripts.size() != 0)
			for(i = 0; i < headScripts.size(); i++){
				String headScript = headScripts.get(i);
				html.append(headScript); html.append("\r\n");
			}
		
		// Internet Explorer gets the VML behaviour styles, so the v: elements written later
		// render.
		if(request.getBrowser().indexOf("MSIE") != -1){
			html.append("<!--[if IE]>\r\n");
			html.append("<style>\r\n");
			html.append("v\\:roundrect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:textbox {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:rect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:line {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:oval {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("v\\:stroke {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			html.append("</style>\r\n");
			html.append("<![endif]-->\r\n");
		}

		// Outside simple mode one viewer stylesheet is chosen by compatibility mode, browser and
		// language. Korean and Chinese share AIStyle.css, ar_SA gets the Arabic sheet, and other
		// languages get the English one. IE 6 and 7, IE 8 and Android have their own sheets, with
		// Android's split by showMenubar. Simple mode instead inlines print margins and table
		// rules.
		if(request.getParam("simplemode").equals("true")==false){
			html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/css/");
			
			if(compatIE8Mode) html.append("AIStyle_ie8.css\" />\r\n");
			else{
				if(ie9Mode){
					if(language.equals("ko")) html.append("AIStyle.css\" />\r\n");
					else if(language.equals("zh")) html.append("AIStyle.css\" />\r\n");
					else if(language.equals("ar_SA")) html.append("AIStyle_arab.css\" />\r\n");
					else html.append("AIStyle_en.css\" />\r\n");
				}
				else{
					if(request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")) html.append("AIStyle_ie6.css\" />\r\n");
					else if(request.getBrowser().equals("MSIE8"))	html.append("AIStyle_ie8.css\" />\r\n");
					else{
						if(request.getBrowser().indexOf("Android") != -1){
							if(request.getParam("showMenubar").equals("true"))	html.append("AIStyle_kitkat.css\" />\r\n");
							else html.append("AIStyle_kitkat_noMenu.css\" />\r\n");
						}else{
							if(language.equals("ko")) html.append("AIStyle.css\" />\r\n");
							else if(language.equals("zh")) html.append("AIStyle.css\" />\r\n");
							else if(language.equals("ar_SA")) html.append("AIStyle_arab.css\" />\r\n");
							else html.append("AIStyle_en.css\" />\r\n");
						}						
					}
				}
			}
		}else{
			html.append("<style type=\"text/css\" media=\"print\">\r\n");
			html.append("<!--\r\n");
			html.append("@page{  size:auto; margin : 0.05mm  }\r\n");
			html.append("-->\r\n");
			html.append("</style>\r\n");
			StringBuilder b = new StringBuilder();
			b.append("<style type=\"text/css\">		\r\n");
			b.append("#report {		\r\n");
			b.append("	-webkit-text-size-adjust: none;	\r\n");
			b.append("}		\r\n");
			b.append("		\r\n");
			b.append("#subreport>div {		\r\n");
			b.append("	-webkit-text-size-adjust: none;	\r\n");
			b.append("}		\r\n");
			b.append("		\r\n");
			b.append("#report table {		\r\n");
			b.append("	margin: 0pt;	\r\n");
			b.append("	padding: 0pt;	\r\n");
			b.append("	border-collapse: collapse;	\r\n");
			b.append("	table-layout: fixed;	\r\n");
			b.append("}		\r\n");
			b.append("		\r\n");
			b.append("#report tr {		\r\n");
			b.append("	-webkit-text-size-adjust: none;	\r\n");
			b.append("	margin: 0pt;	\r\n");
			b.append("	padding: 0pt;	\r\n");
			b.append("}		\r\n");
			b.append("		\r\n");
			b.append("#report td {		\r\n");
			b.append("	-webkit-text-size-adjust: none;	\r\n");
			b.append("	margin: 0pt;	\r\n");											
			b.append("	white-space: normal;	\r\n");
			b.append("	letter-spacing: -1px;	\r\n");
			b.append("	word-spacing: 0px;	\r\n");
			b.append("}		\r\n");
			b.append("</style>		\r\n");
			html.append(b.toString());
		}
	
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/css/");
		html.append("syronex-colorpicker.css\" />\r\n");
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		html.append(AIScriptManager.aiURL.getInstallPath()); html.append("common/css/");
		html.append("jquery-ui.css\" />\r\n"); 
		
		
		// externalCss reuses the variable to add one stylesheet by URL.
		externalJs = AIScriptManager.aiProps.getProperties("externalCss");
		if(externalJs!=null && externalJs.equals("")==false){
			html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			html.append(externalJs);
			html.append("\" />\r\n"); 
		}
		
		
		// Caller-supplied head styles come last, after all built-in stylesheets.
		if(headStyles.size() != 0)
			for(i = 0; i < headStyles.size(); i++){
				String headStyle = headStyles.get(i);
				html.append(headStyle); html.append("\r\n");
			}

		// Prints the buffered head and resets the buffer. writeStyles then fills the same buffer
		// with the cell rules, which are printed before the head is closed.
		out.clearBuffer();
		out.print(html.toString());
		html.setLength(0);
		writeStyles();
		out.print("</head>\r\n");
	}

	/**
	 * Escapes the five HTML-special characters, quotes included, so the result can also sit in a
	 * quoted attribute. For example, a<b becomes a&lt;b. A null argument throws.
	 */
	private static String escapeHtml(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for(int k = 0; k < s.length(); k++){
			char c = s.charAt(k);
			switch(c){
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


	/*
 * Builds the markup of the viewer body: the loading banners, then the toolbar
 * buttons that depend on the browser and the requested options.
 */

	@SneakyThrows
	private void writeViewerBody() {

		// Opens the body with two centred loading banners: loading is shown and loading3 is
		// hidden. MSIE6 gets absolute positioning instead of fixed. The Korean image is used for
		// ko and the English one for every other language.
		html.append( "<body style=\"font-size:10px;\">\r\n" );

		if (request.getBrowser().equals("MSIE6")) {
			html.append( "<div id=\"loading\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n" );
		} else {
			html.append( "<div id=\"loading\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n" );
		}
		
		html.append( "<img src=\"" );
		html.append(AIScriptManager.aiURL.getInstallPath());
		html.append( "common/images/" );
		if(language.equals("ko")){
			html.append( "loadingbar2.gif\" alt=\" \" />\r\n" );
		}else {
			html.append( "loadingbar2_EN.gif\" alt=\" \" />\r\n" );
		}
		html.append( "</div>\r\n" );

		if (request.getBrowser().equals("MSIE6")) {
			html.append( "<div id=\"loading3\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n" );
		} else {
			html.append( "<div id=\"loading3\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n" );
		}



		html.append( "<img src=\"" );
		html.append(AIScriptManager.aiURL.getInstallPath());
		html.append( "common/images/" );

		if(language.equals("ko")){
			html.append( "loadingbar3.gif\" alt=\" \" />\r\n" );
		}else {
			html.append( "loadingbar3_EN.gif\" alt=\" \" />\r\n" );
		}

		html.append( "</div>\r\n" );

		// send the loading banners to the client before building the rest
		out.print(html.toString());
		out.flush();
		html.setLength(0);
	
		// The root div stays hidden; writeViewerHtml or writeScripts closes it after the report.
		html.append("<div id=\"root\" style=\"display:none;\">\r\n");


		// With showMenubar "true", a one-row table of buttons is built. Each button appears only
		// when its parameter is exactly "true", and it calls the page script function named in its
		// onclick.
		if( request.getParam( "showMenubar" ).equals( "true" )) {

			html.append("<div id=\"oldmenu\" >\r\n");
			html.append("<table border=\"0\" align=\"center\" width=\"300px\" cellpadding=\"3\">\r\n");

			html.append("<tr height=\"7px\">\r\n");
			html.append("<td>\r\n");
			html.append("</td>\r\n");
			html.append("</tr>\r\n");

			html.append("<tr>\r\n");

			
			// goTo Top
			if( request.getParam( "showScrollTop" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_01.png\" id=\"goToTop\" onclick=\"goScroll(startPage);\" />\r\n" );
				html.append("</td>\r\n");
			}
			


			// goTo Prev
			if( request.getParam( "showScrollPrev" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_02.png\" id=\"goToPrev\" onclick=\"goPrev();\" value=\"Prev\" />\r\n" );
				html.append("</td>\r\n");
			}
			


			// goTo Page
			if( request.getParam( "showScrollPage" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append( "<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n" );
				html.append( "<option></option>\r\n" );
				html.append( "</select>\r\n" );
				html.append("</td>\r\n");
			}
			


			// goTo Next
			if( request.getParam( "showScrollNext" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_03.png\" id=\"goToNext\" onclick=\"goNext();\" value=\"Next\" />\r\n" );
				html.append("</td>\r\n");
			}
			


			// goTo Bottom
			if( request.getParam( "showScrollBottom" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_04.png\" id=\"goToBottom\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n" );
				html.append("</td>\r\n");
			}
			




			// zoom controls are left out for old IE and Android browsers
			if ((!request.getBrowser().equals("MSIE6") && !request.getBrowser().equals("MSIE7") && !request.getBrowser().equals("MSIE8") && request.getBrowser().indexOf("Android")==-1) || ie9Mode  ) {
				// zoom Out
				if( request.getParam( "showZoomOut" ).equals( "true" )) {
					html.append("<td>\r\n");
					html.append("<input type=\"image\" alt=\" \"src=\"");
					html.append(AIScriptManager.aiURL.getInstallPath());
					html.append( "common/images/" );
					if(language.equals("ko")){
						html.append( "KO/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n" );
					}else if(language.equals("ar_SA")){
						html.append( "ARAB/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n" );
					}else if(language.equals("zh")){
						html.append( "ZH/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n" );
					} else{
						html.append( "EN/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n" );
					}
					html.append("</td>\r\n");

				}

	
				// zoom
				if( request.getParam( "showZoomPers" ).equals( "true" )) {
					// The zoom list runs from 50% to 150% in steps of 10.
					html.append("<td>\r\n");
					html.append( "<select id=\"size\" title=\"zoom\" onchange=\"ZoomInOut();\">\r\n" );
					html.append( "<option>50%</option>\r\n" );
					html.append( "<option>60%</option>\r\n" );
					html.append( "<option>70%</option>\r\n" );
					html.append( "<option>80%</option>\r\n" );
					html.append( "<option>90%</option>\r\n" );
					html.append( "<option>100%</option>\r\n" );
					html.append( "<option>110%</option>\r\n" );
					html.append( "<option>120%</option>\r\n" );
					html.append( "<option>130%</option>\r\n" );
					html.append( "<option>140%</option>\r\n" );
					html.append( "<option>150%</option>\r\n" );
					html.append( "</select>\r\n" );
					html.append("</td>\r\n");
				}
	
				// zoom In
				if( request.getParam( "showZoomIn" ).equals( "true" )) {
					html.append("<td>\r\n");
					html.append("<input type=\"image\" alt=\" \" src=\"");
					html.append(AIScriptManager.aiURL.getInstallPath());
					html.append( "common/images/" );
					if(language.equals("ko")){
						html.append( "KO/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n" );
					}else if(language.equals("ar_SA")){
						html.append( "ARAB/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n" );
					}else if(language.equals("zh")){
						html.append( "ZH/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n" );
					}else {
						html.append( "EN/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n" );
					}
					html.append("</td>\r\n");

				}
			}









			// goTo Print
			if( request.getParam( "showPrint" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n" );
				}else if(language.equals("ar_SA")){
					html.append( "ARAB/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n" );
				}else {
					html.append( "EN/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n" );
				}
				html.append("</td>\r\n");

			}


			// goTo Convert - PDF
			if( request.getParam( "showPdf" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n" );
				}else if(language.equals("ar_SA")){
					html.append( "ARAB/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n" );
				}else {
					html.append( "EN/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}


			// goTo Convert - EXCEL
			if( request.getParam( "showExcel" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n" );
				}else if(language.equals("ar_SA")){
					html.append( "ARAB/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n" );
				}else {
					html.append( "EN/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}

			//hwp
			if( request.getParam( "showHwp" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n" );
				}else {
					html.append( "EN/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}

			//msWord
			if( request.getParam( "showMsWord" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\"  alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n" );
				}else {
					html.append( "EN/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}

			//powerPoint
			if( request.getParam( "showPowerPoint" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\"  alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n" );
				}else {
					html.append( "EN/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n" );
				}
				html.append("</td>\r\n");

			}



			// goTo Close
			if( request.showClose ) {
				// The close button depends on the request's showClose flag instead of a parameter.
				html.append("<td>\r\n");
				html.append("<input type=\"image\"  alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")){
					html.append( "KO/close.png\" id=\"close\" onclick=\"viewerClose();\" value=\"종료\" />\r\n" );
				}else if(language.equals("zh")){
					html.append( "ZH/close.png\" id=\"close\" onclick=\"viewerClose();\" value=\"종료\" />\r\n" );
				}else {
					html.append( "EN/close.png\" id=\"close\" onclick=\"viewerClose();\" value=\"종료\" />\r\n" );
				}
				html.append("</td>\r\n");

			}

		
			// goTo jungUm
			if( request.getParam( "showJungUm" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				if(language.equals("ko")) {
					html.append( "d_13.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n" );
				}else {
					html.append("d_13_EN.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n");
				}
				html.append("</td>\r\n");
			}


			// goTo Digital Sign
			if( request.getParam( "showSign" ).equals( "true" )) {
				html.append("<td>\r\n");
				html.append("<input type=\"image\" alt=\" \" src=\"");
				html.append(AIScriptManager.aiURL.getInstallPath());
				html.append( "common/images/" );
				html.append( "d_11.jpg\" id=\"digitalSign\" onclick=\"showSignPanel();\" value=\"전자서명call\" />\r\n" );
				html.append("</td>\r\n");
			}

			html.append("</tr>\r\n");
			html.append("</table>\r\n");
			html.append("</div>\r\n");

		} else {

			request.getParam( "showMenubar" );

		}


		// Prints the menu markup; unlike the banners, it is not flushed here.
		out.print(html.toString());
		html.setLength(0);



	}


    
    /**
     * Writes the same loading banners as writeViewerBody, always with fixed positioning, and
     * flushes them. With showMenubar "true" it then writes a menu of three lists. Navigation
     * buttons that are switched off are replaced by inactive images whose names end in an
     * underscore, so every slot keeps its place.
     */
    @SneakyThrows
    private void writeToolbar() {
        html.append("<body style=\"font-size:10px;\">\r\n");
        html.append("<div id=\"loading\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
        html.append("<img src=\"");
        html.append(AIScriptManager.aiURL.getInstallPath());
        html.append("common/images/");  
        
        if(language.equals("ko")){
            html.append("loadingbar2.gif\" alt=\" \" />\r\n");
        }else{
            html.append("loadingbar2_EN.gif\" alt=\" \" />\r\n");
        }
        
        html.append("</div>\r\n");
        html.append("<div id=\"loading3\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none\">\r\n");
        html.append("<img src=\"");
        html.append(AIScriptManager.aiURL.getInstallPath());
        html.append("common/images/");
        
        if(language.equals("ko")){
            html.append("loadingbar3.gif\" alt=\" \" />\r\n");
        }else{
            html.append("loadingbar3_EN.gif\" alt=\" \" />\r\n");
        }
        
        html.append("</div>\r\n");
        
        out.print(html.toString());
        out.flush();
        
        html.setLength(0);
        
        html.append("<div id=\"root\" style=\"display:none;\">\r\n");
        
        // Navigation images come from the KO folder whatever the language.
        if(request.getParam("showMenubar").equals("true")){
            html.append("<div id=\"menu\" >\r\n");
            html.append("<div class=\"wrap\" >\r\n");

            html.append("<ul class=\"menu_1\" >\r\n");
            if(request.getParam("showScrollTop").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("first.png\" id=\"goToTop\" class=\"first\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(startPage);\" />\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("first_.png\" id=\"goToTop\"  alt=\" \" class=\"first\" width=\"16\" height=\"23\" border=\"0\" />\r\n");
                html.append("</li>\r\n");
            }
            if(request.getParam("showScrollPrev").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("pre.png\" id=\"goToPrev\" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("pre_.png\" id=\"goToPrev\"  alt=\" \" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" value=\"Prev\" />\r\n");
                html.append("</li>\r\n");
            }
            if(request.getParam("showScrollPage").equals("true")){
                // Chrome and Safari get the page list shifted down by 16px.
                if(request.getBrowser().equals("Chrome") || request.getBrowser().equals("Safari")){
                    html.append("<li class=\"page\" style=\"top:16px;\">\r\n");
                }else{
                    html.append("<li class=\"page\" >\r\n");
                }
                html.append("<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n");
                html.append("<option></option>\r\n");
                html.append("</select>\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li class=\"page\">\r\n");		
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko")){ 
                    html.append("KO/page_.png\"  alt=\" \" id=\"page\" width=\"85\" height=\"23\" border=\"0\" />\r\n");
                }else{
                    html.append("EN/page_.png\"  alt=\" \" id=\"page\" width=\"90\" height=\"23\" border=\"0\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            if(request.getParam("showScrollNext").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("next.png\" id=\"goToNext\" class=\"next\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goNext();\" value=\"Next\" />\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("next_.png\" id=\"goToNext\"  alt=\" \" class=\"next\" width=\"16\" height=\"23\" border=\"0\" value=\"Next\" />\r\n");
                html.append("</li>\r\n");
            }
            if(request.getParam("showScrollBottom").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("last.png\" id=\"goToBottom\" class=\"last\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/KO/");
                html.append("last_.png\" id=\"goToBottom\"  alt=\" \" class=\"last\" width=\"16\" height=\"23\" border=\"0\" value=\"Bottom\" />\r\n");
                html.append("</li>\r\n");
            }
            html.append("</ul>\r\n");		
            // The zoom group is left out for IE 6 to 8 unless IE9 mode is on. Image widths differ
            // by language folder.
            if(!(request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) || ie9Mode){
                html.append("<ul class=\"menu_2\" >\r\n");
                if(request.getParam("showZoomOut").equals("true")){ 
                    html.append("<li>\r\n");
                    html.append("<input type=\"image\"  alt=\" \" src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko")){
                        html.append("KO/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }else if(language.equals("ar_SA")){
                        html.append("ARAB/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }else if(language.equals("zh")){
                        html.append("ZH/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }else{
                        html.append("EN/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }
                else{
                    html.append("<li>\r\n");
                    html.append("<img src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko") || language.equals("zh")){
                        html.append("KO/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
                    }else if(language.equals("ar_SA")){
                        html.append("ARAB/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
                    }else{
                        html.append("EN/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }

                if(request.getParam("showZoomPers").equals("true")){
                    if(request.getBrowser().equals("Chrome") || request.getBrowser().equals("Safari")){
                        html.append("<li class=\"view\" style=\"top:16px;\">\r\n");
                    }else{
                        html.append("<li class=\"view\" >\r\n");
                    }
                    html.append("<select id=\"size\" title=\"zoom\" onchange=\"ZoomInOut();\">\r\n");
                    html.append("<option>50%</option>\r\n");
                    html.append("<option>60%</option>\r\n");
                    html.append("<option>70%</option>\r\n");
                    html.append("<option>80%</option>\r\n");
                    html.append("<option>90%</option>\r\n");
                    html.append("<option>100%</option>\r\n");	
                    html.append("<option>110%</option>\r\n");
                    html.append("<option>120%</option>\r\n");
                    html.append("<option>130%</option>\r\n");
                    html.append("<option>140%</option>\r\n");
                    html.append("<option>150%</option>\r\n");
                    html.append("</select>\r\n");
                    html.append("</li>\r\n");
                }
                else{
                    html.append("<li class=\"view\">\r\n");
                    html.append("<img src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");  
                    html.append("KO/view_.png\"  alt=\" \" id=\"size\" width=\"60\" height=\"23\" border=\"0\" />\r\n");
                    html.append("</li>\r\n");
                }

                if(request.getParam("showZoomIn").equals("true")){
                    html.append("<li>\r\n");
                    html.append("<input type=\"image\"  alt=\" \" src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko")){
                        html.append("KO/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }else if(language.equals("ar_SA")){
                        html.append("ARAB/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }else if(language.equals("zh")){
                        html.append("ZH/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }else{
                        html.append("EN/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }
                else{
                    html.append("<li>\r\n");
                    html.append("<img src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko") || language.equals("zh")){
                        html.append("KO/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
                    }else if(language.equals("ar_SA")){
                        html.append("ARAB/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
                    }else{
                        html.append("EN/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }
                html.append("</ul>\r\n");
            }
            html.append("<ul class=\"menu_3\" >\r\n");
            if(request.getParam("showPrint").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko")){
                    html.append("KO/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/print.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");		
                }else{
                    html.append("EN/print.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");		
                }
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko") || language.equals("zh")){ 
                    html.append("KO/print_.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/print_.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
                }else{
                    html.append("EN/print_.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
                }	
                html.append("</li>\r\n");
            }
            if(request.getParam("showPdf").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko")){ 
                    html.append("KO/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }else{
                    html.append("EN/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }	
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko") || language.equals("zh")){
                    html.append("KO/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
                }else{
                    html.append("EN/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            if(request.getParam("showExcel").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\"  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko")){ 
                    html.append("KO/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }else{
                    html.append("EN/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            else{
                html.append("<li>\r\n");
                html.append("<img  alt=\" \" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko") || language.equals("zh")){ 
                    html.append("KO/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
                }else if(language.equals("ar_SA")){
                    html.append("ARAB/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
                }else{
                    html.append("EN/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            if(!language.equals("ar_SA")){
                if(request.getParam("showHwp").equals("true")){
                    html.append("<li>\r\n");
                    html.append("<input type=\"image\"  alt=\" \" src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko")){ 
                        html.append("KO/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                    }else if(language.equals("zh")){
                        html.append("ZH/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                    }else {
                        html.append("EN/han.png\" id=\"hwpConvert\" class=\"han\" width=\"60\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                    }
                    html.append("</li>\r\n");
                }
                else{
                    html.append("<li>\r\n");
                    html.append("<img  alt=\" \" src=\"");
                    html.append(AIScriptManager.aiURL.getInstallPath());
                    html.append("common/images/");
                    if(language.equals("ko") || language.equals("zh")){
                        html.append("KO/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp변환\" />\r\n");
                    }else{
                        html.append("EN/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp변환\" />\r\n");
                    }
                    html.append("</li>\r\n");

                }
            }
            if(request.getParam("showMsWord").equals("true")){
                html.append("<li>\r\n");
                html.append("<input type=\"image\" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");
                if(language.equals("ko")){ 
                    html.append("KO/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
                }else {
                    html.append("EN/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            if (request.showClose){
                html.append("<li>\r\n");
                html.append("<input type=\"image\" src=\"");
                html.append(AIScriptManager.aiURL.getInstallPath());
                html.append("common/images/");

                if(language.equals("ko")){ 
                    html.append("KO/close.png\" id=\"close\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"viewerClose();\" value=\"종료\" />\r\n");
                }else if(language.equals("zh")){
                    html.append("ZH/close.png\" id=\"close\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"viewerClose();\" value=\"종료\" />\r\n");
                }else {
                    html.append("EN/close.png\" id=\"close\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"viewerClose();\" value=\"종료\" />\r\n");
                }
                html.append("</li>\r\n");
            }
            html.append("</ul>\r\n");
            // The bar image behind the menu is chosen by language.
            html.append("<img class=\"menubar\" src=\"");
            html.append(AIScriptManager.aiURL.getInstallPath());
            html.append("common/images/");
            if(language.equals("ko")){ 
                html.append("KO/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
            }else if(language.equals("zh")){
                html.append("ZH/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
            }else if(language.equals("ar_SA")){
                html.append("ARAB/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
            }else {
                html.append("EN/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
            }

            html.append("</div>\r\n");
            html.append("</div>\r\n");

        }//menubar

        out.print(html.toString());
        html.setLength(0);


    }


    
	/**
     * 뷰어 HTML과 스크립트를 만들어 브라우저로 전송한다.
     */
    private void writeViewerHtml()
    {
      // Writes the client script block and closes the document. It first declares the page
      // variables. It then either hands over to writeScripts, when the AES128parameter property is
      // "true", or saves the request parameters to a properties file and writes conversion and
      // print functions that send the encrypted file path as their key. Any throwable escapes
      // unchanged through sneakyThrow.
      try {
    	html.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1px;top:1px;\" >");
    	html.append("</div>");
    	
    	if (request.getParam("showSign").equals("true")) {
    		html.append("<div id=\"signaturePanel\" style=\"width:300px;height:200px;\" ></div>");
    	}
    	
    	// zoom_rate is parsed to an integer, and 0 counts as unset and becomes 100. For example,
    	// "80" stays 80, and the script computes zoomRate as 80 / 100.
    	String zoom_rate = request.getParam("zoom_rate");
    	
    	// zoom_rate이 0이면 기본값 100을 준다.
    	if( AIFunction.atoi( zoom_rate ) == 0 ) {
    		zoom_rate = "100";
    	} else {
    		zoom_rate = String.valueOf( AIFunction.atoi( zoom_rate ) );
    	}

    	String signatureContext = AIScriptManager.aiProps.getProperties("signatureCallTag");
    	
    	if( signatureContext == null ) { 
    		signatureContext = "";
    	}
    	
    	html.append("<script type=\"text/javascript\" >\r\n");
    	html.append("var langScCd \t\t= \""+ jsString(language) +"\"; \r\n");
    	html.append("var zoomRate \t\t= "+ zoom_rate +" / 100; \r\n");
    	html.append("var zoomFlag \t\t= '"+ "Normal" +"'; \r\n");
    	// signatureCallTag goes into a single-quoted script string as configured, or empty when
    	// unset.
    	html.append("var signatureContext \t\t= '"+ signatureContext +"'; \r\n");
    	html.append("var signatureParams \t\t= 'cgi_url=' + "+ "document.URL" +"; \r\n");
    	html.append("var pdfConverterURL \t\t= "+ "\"" + "null" + "\"" + ";\r\n");
    	html.append("var startPage \t\t= 1;\r\n");
    	// endPage is the report's page count, so page navigation runs from 1 to that count.
    	html.append("var endPage \t\t= "+ scriptManager.getPageSize() +"; \r\n");
    	html.append("var currentPage \t= 1;\r\n");
    	html.append("var textInsert  \t= 1;\r\n");
    	html.append("var imageInsert \t= 1;\r\n");
    	html.append("var pageWidth \t= "+ pageWidth +"; \r\n");
    	
    	// lemonade tells the script whether the WYSIWYG property is set.
    	if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
    		html.append("var lemonade \t= true;\r\n");
    	}
    	else {
    		html.append("var lemonade \t= false;\r\n");
        }
        
    	// layout window(100%)인 경우 기본값 0 이며, width(100%)로 설정한다.
    	if (request.getParam("layout").equals("window")) {
    		html.append("var report_leftMargin = 0;\r\n");
    		html.append("var report_width = '100';\r\n");
    		html.append("var report_widthUnit = '%';\r\n");
    	} else if (request.getParam("layout").equals("paper")) {
    		// The paper layout and any other layout value both use the pixel page width.
    		html.append("var report_width = "+ pageWidth +"; \r\n");
    		html.append("var report_widthUnit = 'px';\r\n");
    	} else {
    		html.append("var report_width = "+ pageWidth +"; \r\n");
    		html.append("var report_widthUnit = 'px';\r\n");
    	}
    	    
    	// bottomMargine is 55 only when the menubar is shown outside simple mode; otherwise it is
    	// 0.
    	if (request.getParam("showMenubar").equals("true")) {
	    	// 메뉴바를 보여주고 simplemode가 true이면 하단 여백을 0으로 한다.
	    	if (request.getParam("simplemode").equals("true")) {
	    		html.append("var bottomMargine \t= 0;\r\n");
	    	} else {
	    		html.append("var bottomMargine \t= 55;\r\n");
	    	}
	    } else {
			html.append("var bottomMargine \t= 0;\r\n");
		}

		if (!request.getParam("simplemode").equals("true")) { // html
			html.append("var simpleMode \t= false;\r\n");
	    } else { // simplemode
	    	html.append("var simpleMode \t= true;\r\n");
	    }

    	if (!request.getParam("showPrintDialog").equals("true")) {
    		html.append("var showPrintDialog \t= false;\r\n");
    	} else {
    		html.append("var showPrintDialog \t= true;\r\n");
    	}
    	
    	// exeCallUrl is the server base URL plus the print call tag. windowPrint carries the
    	// request's flag.
    	html.append(String.format("var exeCallUrl = '%s';\r\n", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()));
    	html.append(String.format("var windowPrint = %b;\r\n", request.windowPrint));
    	
    	if (request.contextMenu) {
    		html.append("var contextMenu \t= true;\r\n");
    	} else {
    		html.append("var contextMenu \t= false;\r\n");
    	}
    	// making paramaters called with java script

		if ("true".equals(AIScriptManager.aiProps.getProperties("AES128parameter"))) {
			// With AES128 parameters no properties file is written. writeScripts emits the
			// functions and closes the document, so this method returns at once.
			writeScripts();
			return;
		}

		html.append(String.format("var AES128parameter = false;\r\n"));

		// The properties file lives in the PDF temp path and is named prop<random int>-<15-digit
		// timestamp>.prop; the random part may be negative, e.g. prop-1234-....prop.
		String pdfTempPath = AIScriptManager.aiURL.getPdfPath();

		Random rand = new Random();
		int id = rand.nextInt();
		
		StringBuilder fileNameBld = new StringBuilder();
		fileNameBld.append("prop");
		fileNameBld.append(String.format("%d", id));
		fileNameBld.append("-");
		fileNameBld.append( formatDate( "yyMMddhhmmssSSS" ) );
		fileNameBld.append(".prop");
		String propFileConfName = fileNameBld.toString();

		StringBuilder propertyFileNameBld = new StringBuilder();
		propertyFileNameBld.append( pdfTempPath );
		propertyFileNameBld.append( propFileConfName );
		String propertyFileName = propertyFileNameBld.toString();

		// create the prop file
		File pdfTempConf = new File( propertyFileName );
		Properties writer = new Properties();
		FileOutputStream propWriter = null;
		String propKey = "";
		
		try {
			// if the property file does not exist
			if(!pdfTempConf.exists()) {
				// createNewFile runs only when the file is absent, and opening the stream
				// truncates it either way. A failure to open is logged as 2010 and rethrown
				// wrapped.
				pdfTempConf.createNewFile();
			}
			
			propWriter = new FileOutputStream(pdfTempConf);
		} catch(IOException io) {
			logger.error("2010 "+io);
			throw new Exception(io);
		}
			
		// paramBld gathers "&key=value" pairs for the ImagePrint URL; the properties receive
		// param_<key> entries.
		StringBuilder paramBld = new StringBuilder();
		String paramTranferMethod = "GET";
		try {
		// getting the parameters from request and its values
		if ( request.getParameterDecoder() == null ) {
    		// Without a parameter decoder, values come from the servlet parameter map. Several
    		// values are joined with commas after toKorB, e.g. a=1&a=2 gives "&a=1,2", and only
    		// the first raw value is saved in the file. reportMode is left out of both.
    		Map<String, String[]> map = request.getRequest().getParameterMap();
    		String key = null;
    		String[] valueArr = null;
    		
    		Iterator<String> ide = map.keySet().iterator();
    		while (ide.hasNext()) {
    			key = ide.next();
    			valueArr = map.get(key);
    			if (!key.equals("reportMode")) {
    				paramBld.append("&");
    				paramBld.append(key);
    				paramBld.append("=");
    				for (int i=0; i<valueArr.length; i++) {
    					paramBld.append( request.toKorB(valueArr[i]) );
		    			if (i != valueArr.length-1) {
		    				paramBld.append(",");
		    			}
    				}
    				
    				// A null first value is logged as #2011 and not saved.
    				if( valueArr[0] == null ) {
    					logError("#2011 "+key+" value is null");
    				} else {
	    				StringBuilder propLogBld = new StringBuilder();
	    				propLogBld.append("param_");
	    				propLogBld.append(key);
	    				writer.setProperty(propLogBld.toString(), valueArr[0]);
    				}
    			}
    		}
    		
    		writer.setProperty("HttpParameterDecoder", "false");
		}else{
    		// With a decoder, each parameter's getParameterB value is used, and every pair ends
    		// with a comma, e.g. "&a=1,&b=2,". HttpParameterDecoder records which of the two paths
    		// was taken.
    		Enumeration<String> enu = request.getParameterNames();
			String key = null;
			String value = null;
			while( enu.hasMoreElements() ){
				key = (String)enu.nextElement();
				
				value = request.getParameterB( key );

				if (!key.equals("reportMode")) {
    				paramBld.append("&");
    				paramBld.append(key);
    				paramBld.append("=");
    				paramBld.append(value);
    				paramBld.append(",");
    				StringBuilder propLogBld = new StringBuilder();
    				propLogBld.append("param_");
    				propLogBld.append(key);
    				writer.setProperty(propLogBld.toString(), value);
    			}
			}
			writer.setProperty("HttpParameterDecoder", "true");
		}
		// url records the server base plus the request URI.
		writer.setProperty("url", request.getURL2() + request.getRequest().getRequestURI());
		
		// parameter transfer method
		if ( request.getParameterDecoder() == null ) {
    		// Without a decoder, the method comes from parameterTranferMethod: unset means GET,
    		// and any value other than GET, in any case, becomes POST. With a decoder, the
    		// request's own method is used, upper-cased, with GET when it is absent.
    		if(AIScriptManager.aiProps.getProperties("parameterTranferMethod") == null){
    			paramTranferMethod = "GET";	
    			writer.setProperty("parameterTranferMethod", paramTranferMethod);
    		} else {
    			paramTranferMethod = AIScriptManager.aiProps.getProperties("parameterTranferMethod").toUpperCase();
    			if(!paramTranferMethod.toUpperCase().equals("GET")){
	    			paramTranferMethod = "POST";
	    		}
    			paramTranferMethod = paramTranferMethod.toUpperCase();
    			writer.setProperty("parameterTranferMethod", paramTranferMethod);
    		}
		} else {
    		String TranferMethod = request.getRequest().getMethod();
    		if(TranferMethod == null) {
    			paramTranferMethod = "GET";
    		} else {
    			paramTranferMethod = TranferMethod.toUpperCase();
    		}
    		writer.setProperty("parameterTranferMethod", paramTranferMethod);
		}

		// setting characterSet encoding
		if(AIScriptManager.aiProps.getProperties("charSetEncoding") == null){
			// charSetEncoding defaults to utf-8.
			writer.setProperty("charSetEncoding", "utf-8");
		} else {
			writer.setProperty("charSetEncoding", AIScriptManager.aiProps.getProperties("charSetEncoding"));
		}
		
		// Properties.store writes the comment line, a date comment line and the entries; the
		// stream is closed in finally.
		writer.store(propWriter, "AItoHtml make");
		} finally {
			propWriter.close();
		}

		// An empty parameter list is replaced by a reportParams pair that asks for PDF print mode.
		if(paramBld.toString().equals("")){
			paramBld.append("&reportParams=printMode:pdf");
		}
		
		// Every conversion call passes the same key, the encrypted path of the properties file. It
		// is wrapped in an object literal together with reportMode and, for AR5, convertMode.
		StringBuilder keyBld = new StringBuilder();
		keyBld.append("{ ");
		keyBld.append("\"key\":\"");
		keyBld.append(AICipherAES128.encrypt(propertyFileName));
		keyBld.append("\" }");
		propKey = keyBld.toString();
		html.append(String.format("var propParameter = %s;\r\n", propKey));

		StringBuilder printKeyBld = new StringBuilder();
		printKeyBld.append("{ ");
		printKeyBld.append("\"reportMode\":\"WINDOWPRINT\", ");
		printKeyBld.append("\"key\":\"");
		printKeyBld.append(AICipherAES128.encrypt(propertyFileName));
		printKeyBld.append("\", ");
		printKeyBld.append("\"reportFlag\":\"pdfserversave\" }");
		
		html.append(String.format("var printParameter = %s;\r\n", printKeyBld.toString()));
		// Each conversion function sets callParameter and calls callRequestUrl with the print call
		// URL and the chosen transfer method.
		html.append("function PDFConvert(){\r\n");

		String pdf = null;

		String encryptedKey = AICipherAES128.encrypt(propertyFileName);

		StringBuilder pdfKeyBld = new StringBuilder();
		pdfKeyBld.append("{ ");
		pdfKeyBld.append("\"reportMode\":\"PDF\", ");
		pdfKeyBld.append("\"key\":\"");
		pdfKeyBld.append(encryptedKey);
		pdfKeyBld.append("\" }");
		pdf = pdfKeyBld.toString();

		html.append(String.format("var callParameter = %s   ;\r\n", pdf));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		// With printmode pdf, PDFPrint calls ajaxPdfPrintNew with these arguments: the call tag
		// plus a nameTag separator, the bare call tag, the method, the key as a query string, and
		// the page size in pixels. Otherwise pdfPrint gets the call tag with its separator,
		// printUrl and the page size.
		if (request.getParam("printmode").equals("pdf")) {
    		html.append("function PDFPrint(){\r\n");

    		String printCallTag = AIScriptManager.aiURL.getPrintCallTag();
    		String key = String.format("reportMode=PDF&key=%s&reportFlag=pdfserversave", encryptedKey);

    		StringBuilder ajaxScriptBuf = new StringBuilder();

    		ajaxScriptBuf.append("ajaxPdfPrintNew");
    		ajaxScriptBuf.append("(");
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(AIScriptManager.aiURL.getPrintCallTag());
    		if(AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1) {
				ajaxScriptBuf.append("&nameTag=");
			} else {
				ajaxScriptBuf.append("?nameTag=");
			}
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(printCallTag);
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(paramTranferMethod);
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(key);
    		ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append(pageWidth);
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append(pageHeight);
    		ajaxScriptBuf.append(");");
	    	
    		html.append(ajaxScriptBuf.toString());
    		html.append("\r\n}");
	    } else {
	    	html.append("function PDFPrint(){\r\n");
	    	
	    	StringBuilder ajaxScriptBuf = new StringBuilder();
	    	
	    	ajaxScriptBuf.append("pdfPrint");
	    	ajaxScriptBuf.append("(");
	    	ajaxScriptBuf.append("'");
    		ajaxScriptBuf.append(AIScriptManager.aiURL.getPrintCallTag());
		    if(AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1) {
				 ajaxScriptBuf.append("&nameTag=");
			} else {
				ajaxScriptBuf.append("?nameTag=");
			 }
	    	ajaxScriptBuf.append("'");
	    	ajaxScriptBuf.append(",");
	    	ajaxScriptBuf.append("'");
	    	ajaxScriptBuf.append(this.printUrl);
	    	ajaxScriptBuf.append("'");
	    	ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append(pageWidth);
    		ajaxScriptBuf.append(",");
    		ajaxScriptBuf.append(pageHeight);
	    	ajaxScriptBuf.append(");");
	    	html.append(ajaxScriptBuf.toString());
	    	html.append("\r\n}");
	    }
		
		html.append("function ExcelConvert(){\r\n");

		String excel = String.format("{ \"reportMode\":\"EXCEL\", \"key\":\"%s\" }", encryptedKey);

		html.append(String.format("var callParameter = %s   ;\r\n", excel));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function mswordConvert(){\r\n");

		String msword = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"MSWORD\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", msword));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function powerPointConvert(){\r\n");
		String powerPoint = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"PPT\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", powerPoint));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function jungUmConvert(){\r\n");
		String jungUm = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"GUL\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", jungUm));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function hwpConvert(){\r\n");
		String hwp = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"HWP\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", hwp));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		// viewerClose goes back one entry in the browser history.
		html.append("function viewerClose(){\r\n");
		html.append("history.back();");
		html.append("\r\n}");
		
		// The server conversion functions differ only in convertMode.
		html.append("function serverHwpConvert(){\r\n");
		String serverHwp = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERHWP\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverHwp));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function serverJungumConvert(){\r\n");
		String serverJungum = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERJUNGUM\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverJungum));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function serverExcelConvert(){\r\n");
		String serverExcel = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVEREXCEL\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverExcel));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		html.append("function serverWordConvert(){\r\n");
		String serverWord = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERWORD\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverWord));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function serverPowerPointConvert(){\r\n");
		String servePwerPoint = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERPOWERPOINT\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", servePwerPoint));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");
		
		html.append("function serverTiffConvert(){\r\n");
		String serverTiff = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERTIFF\" ,\"key\":\"%s\" }", encryptedKey);
		html.append(String.format("var callParameter = %s   ;\r\n", serverTiff));
		html.append(String.format("callRequestUrl('%s', callParameter, '%s');", request.getURL2() + AIScriptManager.aiURL.getPrintCallTag(), paramTranferMethod));
		html.append("\r\n}");

		// printmode pdfsave clears printUrl for this render, so ImagePrint uses ajaxPrint.
		if (request.getParam("printmode").equals("pdfsave")) {
			printUrl = null;
		}
		// image print function
		if (printUrl == null) {
			// Without printUrl, ImagePrint passes ajaxPrint the page's reportUrl with =HTML
			// replaced by =IMAGE.
			html.append("function ImagePrint(){\r\n");
			 
			StringBuilder ajaxScriptBuf = new StringBuilder();
			 
			ajaxScriptBuf.append("reportUrl.replace('=HTML','=IMAGE')");
			String urlStr = ajaxScriptBuf.toString();
			 
			ajaxScriptBuf.setLength(0);
			ajaxScriptBuf.append("ajaxPrint");
			ajaxScriptBuf.append("(");
			ajaxScriptBuf.append(urlStr);
			ajaxScriptBuf.append(");");
			 
			html.append(ajaxScriptBuf.toString());
			html.append("\r\n}");
			 
			html.append("</script>\r\n");
		} else {
			// An http printUrl is not used directly; ImagePrint appends the collected parameters
			// to the IMAGE form of reportUrl.
			if(this.printUrl.startsWith("http")) {
				html.append("function ImagePrint(){\r\n");
					
				StringBuilder ajaxScriptBuf = new StringBuilder();
				ajaxScriptBuf.append("reportUrl.replace('=HTML','=IMAGE') + \"");
				// 요청 파라미터를 자바스크립트 문자열 안에 안전하게 넣는다.
				ajaxScriptBuf.append(paramBld.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3C"));
				// Escaping example: a value a"b becomes a\"b and </x becomes \x3C/x, so the value
				// can end neither the string nor the script element.
				ajaxScriptBuf.append("\"");
				String urlStr = ajaxScriptBuf.toString();
					 
				ajaxScriptBuf.setLength(0);
				ajaxScriptBuf.append("ajaxPrint");
				ajaxScriptBuf.append("(");
				ajaxScriptBuf.append(urlStr);
				ajaxScriptBuf.append(");");
					 
				html.append(ajaxScriptBuf.toString());
				html.append("\r\n}");

				html.append("</script>\r\n");
			} else {
				// Any other printUrl is passed to urlPrint inside single quotes.
				html.append("function ImagePrint(){\r\n");
					
				StringBuilder ajaxScriptBuf = new StringBuilder();
					 
				ajaxScriptBuf.setLength(0);
				ajaxScriptBuf.append("urlPrint");
				ajaxScriptBuf.append("(");
				ajaxScriptBuf.append("'");
				ajaxScriptBuf.append(this.printUrl);
				ajaxScriptBuf.append("'");
				ajaxScriptBuf.append(");");
					 
				html.append(ajaxScriptBuf.toString());
				html.append("\r\n}");

				html.append("</script>\r\n");
			}
		}
			 
		// With a menubar outside simple mode, the viewer script is aireport_ie9.js, except for IE
		// 6 to 8 outside IE9 mode. Those get aireport.js, or aireport_ie6.js for IE 6 and 7
		// without IE8 compatibility. In all other cases the frame or cross-domain script is chosen
		// by xdomain and followed by XDomain.js.
		if (!request.getParam("showMenubar").equals("false")
				&& !request.getParam("simplemode").equals("true")) {
			html.append("<script type=\"text/javascript\" src=\"");
			html.append(AIScriptManager.aiURL.getInstallPath());
			html.append("common/js/");
			 
			if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) && ie9Mode==false) {
				if (request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")) {
					if (compatIE8Mode) {  // IE6,7이지만 IE8 호환 모드인 경우
						html.append("aireport.js\"></script>\r\n");
					} else {
						html.append("aireport_ie6.js\"></script>\r\n");
					}
				} else {
					html.append("aireport.js\"></script>\r\n");
				}
			} else {
				html.append("aireport_ie9.js\"></script>\r\n");
			}
		} else {
			html.append("<script type=\"text/javascript\" src=\"");
			html.append(AIScriptManager.aiURL.getInstallPath());
			html.append("common/js/");
			 
			if (request.getParam("xdomain").equals("true")) {
				if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) && ie9Mode==false) {
					html.append("aireportXDomain.js\"></script>\r\n");	
				} else {
					html.append("aireportXDomain_ie9.js\"></script>\r\n");	
				}
			} else {
				if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) && ie9Mode==false) {
					html.append("aireportFrame.js\"></script>\r\n");
				} else {
					html.append("aireportFrame_ie9.js\"></script>\r\n");
				}
			}
		 
			html.append("<script type=\"text/javascript\" src=\"");
			html.append(AIScriptManager.aiURL.getInstallPath());
			html.append("common/js/");
			html.append("XDomain.js\"></script>\r\n");	
		}

		// Closes the root div opened by writeViewerBody or writeToolbar.
		html.append("</div>\r\n");
		 
		// Hides the loading banner once the report and scripts are in place; simple mode wrote no
		// banner.
		if (!request.getParam("simplemode").equals("true")) {
	    	html.append("<script language=\"javascript\">\r\n");
	    	html.append("document.getElementById('loading').style.display = \"none\";\r\n");
	    	html.append("</script>\r\n");
	    }
		 
		html.append("<script language=\"javascript\">\r\n");
			
		// After signing, the page loads the report URL again with showSign:true replaced by
		// showSign:false.
		html.append("function onSignSuccess() {\r\n");
		html.append(" window.location.replace(\r\n");
	    html.append("reportUrl.replace('showSign:true','showSign:false')");
	    html.append(");\r\n");
		html.append("}\r\n");
	    html.append("</script>\r\n");
	    html.append("</body>\r\n");
	    html.append("</html>\r\n");

		out.print(html.toString());
		html.setLength(0);
      } catch (Throwable thrown) {
    	throw sneakyThrow(thrown);
      }
    }


    /**
     * 보고서 모드별 Parameter Scripts 만들기, callParameter 전달값만 달라짐.
     */
    @SuppressWarnings("unchecked")
    @SneakyThrows
    private void writeScripts() {
        /* AES128연동을 위한 구분값을 생성한다. */
        /* AES128역할을 하는 파라미터가 들어와야하는 변수 */
        html.append(String.format("var AES128parameter = true;\r\n"));

		/* Param 값중에 반복요소를 만든다 */
        String paramString = "";
        // AES mode: every function gets its own encrypted parameter string instead of a file key,
        // so no properties file is needed. With a decoder, all parameters except reportMode are
        // joined as "name=value&", and reportParams is kept apart and appended last, e.g.
        // "a=1&b=2&reportMode=PDF&reportParams=x:y". Without a decoder only the reportMode part is
        // present.
        String reportParamValue = "";
        if (request.getParameterDecoder() != null) {
            Iterator<String> names = request.getParameterDecoder().getParameterNames();
            StringBuilder strParam = new StringBuilder();
            while (names.hasNext()) {
                String name = names.next();

				/* reportMode 변수 제외 */
                if (name.equals("reportMode")) {
                }
				/* reportParam 변수 별도 처리 */
                else if (name.equals("reportParams")) {
                    reportParamValue = request.getParameter(name);
                }
                else {
                    strParam.append(String.format("%s=%s&", name, request.getParameter(name)));
                }
            }
            paramString = strParam.toString();
        }

		/* reportParam 조합 */
        String strReportParams = "";
        if (!reportParamValue.equals(""))
            strReportParams = new StringBuilder("reportParams=").append(reportParamValue).toString();

		/* windows print */
        String printParamString = AICipherAES128.encrypt(paramString + "reportMode=WINDOWPRINT&" + strReportParams);
        // Each call object is {"AICipher": <encrypted string>}. Conversions post it to the current
        // request URL, which escapeScriptString prepares for the script.
        String printParam = String.format("{ \"AICipher\":\"%s\" }", printParamString);
        html.append(String.format("var printParameter = %s;\r\n", printParam));

        // PDF
        html.append("function PDFConvert(){\r\n");
        String strValue = AICipherAES128.encrypt(paramString + "reportMode=PDF&" + strReportParams);
        String callParam = String.format("{ \"AICipher\":\"%s\" }", strValue);
        html.append(String.format("var callParameter = %s   ;\r\n", callParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // PDF PRINT
        html.append("function PDFPrint(){\r\n");
        // PDFPrint appends init_mode:print_dialog to reportParams and calls directPrint instead of
        // callRequestUrl.
        String strPrintParams;
		/* reportParam 조합 */
        if (reportParamValue.equals(""))
            strPrintParams = "reportParams=init_mode:print_dialog";
        else
            strPrintParams = new StringBuilder("reportParams=").append(reportParamValue).append(",init_mode:print_dialog").toString();
        String printValue = AICipherAES128.encrypt(paramString + "reportMode=PDF&" + strPrintParams);
        String printCallParam = String.format("{ \"AICipher\":\"%s\" }", printValue);
        html.append(String.format("var callParameter = %s   ;\r\n", printCallParam));
        html.append("directPrint");
        html.append("(");
        html.append("callParameter");
        html.append(");");
        html.append("\r\n}");

        // EXCEL
        html.append("function ExcelConvert(){\r\n");
        String excelValue = AICipherAES128.encrypt(paramString + "reportMode=EXCEL&" + strReportParams);
        String excelCallParam = String.format("{ \"AICipher\":\"%s\" }", excelValue);
        html.append(String.format("var callParameter = %s   ;\r\n", excelCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 공문 변환
        html.append("function jungUmConvert(){\r\n");
        String gulValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=GUL&" + strReportParams);
        String gulCallParam = String.format("{ \"AICipher\":\"%s\" }", gulValue);
        html.append(String.format("var callParameter = %s   ;\r\n", gulCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 한글 변환
        html.append("function hwpConvert(){\r\n");
        String hwpValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=HWP&" + strReportParams);
        String hwpCallParam = String.format("{ \"AICipher\":\"%s\" }", hwpValue);
        html.append(String.format("var callParameter = %s   ;\r\n", hwpCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 워드 변환
        html.append("function mswordConvert(){\r\n");
        String wordValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=MSWORD&" + strReportParams);
        String wordCallParam = String.format("{ \"AICipher\":\"%s\" }", wordValue);
        html.append(String.format("var callParameter = %s   ;\r\n", wordCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 파워포인트 변환
        html.append("function powerPointConvert(){\r\n");
        String pptValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=PPT&" + strReportParams);
        String pptCallParam = String.format("{ \"AICipher\":\"%s\" }", pptValue);
        html.append(String.format("var callParameter = %s   ;\r\n", pptCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");

        // 닫기
        html.append("function viewerClose(){\r\n");
        html.append("history.back();");
        html.append("\r\n}");

        // 공문 서버 변환 모듈
        html.append("function serverJungumConvert(){\r\n");
        String serverGulValue = AICipherAES128.encrypt(paramString + "reportMode=AR5&convertMode=SERVERJUNGUM&" + strReportParams);
        String serverGulCallParam = String.format("{ \"AICipher\":\"%s\" }", serverGulValue);
        html.append(String.format("var callParameter = %s   ;\r\n", serverGulCallParam));
        html.append(String.format("callRequestUrl('%s', callParameter, '%s');",
                escapeScriptString(request.getRequest().getRequestURL()), "POST"));
        html.append("\r\n}");


        // The rest repeats the end of writeViewerHtml: choosing the viewer script, closing the
        // root div, hiding the banner, the signing callback and the closing tags.
        html.append("</script>\r\n");
        if (!request.getParam("showMenubar").equals("false")
                && !request.getParam("simplemode").equals("true")) {
            html.append("<script type=\"text/javascript\" src=\"");
            html.append(AIScriptManager.aiURL.getInstallPath());
            html.append("common/js/");

            if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request
                    .getBrowser().equals("MSIE8")) && !ie9Mode) {
                if (request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")) {
                    if (this.compatIE8Mode) {
                        html.append("aireport.js\"></script>\r\n");
                    } else {
                        html.append("aireport_ie6.js\"></script>\r\n");
                    }
                } else {
                    html.append("aireport.js\"></script>\r\n");
                }
            } else {
                html.append("aireport_ie9.js\"></script>\r\n");
            }
        } else {
            html.append("<script type=\"text/javascript\" src=\"");
            html.append(AIScriptManager.aiURL.getInstallPath());
            html.append("common/js/");

            if (request.getParam("xdomain").equals("true")) {
                if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request
                        .getBrowser().equals("MSIE8")) && !ie9Mode) {
                    html.append("aireportXDomain.js\"></script>\r\n");
                } else {
                    html.append("aireportXDomain_ie9.js\"></script>\r\n");
                }
            } else {
                if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request
                        .getBrowser().equals("MSIE8")) && !ie9Mode) {
                    html.append("aireportFrame.js\"></script>\r\n");
                } else {
                    html.append("aireportFrame_ie9.js\"></script>\r\n");
                }
            }

            html.append("<script type=\"text/javascript\" src=\"");
            html.append(AIScriptManager.aiURL.getInstallPath());
            html.append("common/js/");
            html.append("XDomain.js\"></script>\r\n");
        }
        html.append("</div>\r\n");
        if (!request.getParam("simplemode").equals("true")) {
            html.append("<script language=\"javascript\">\r\n");
            html.append("document.getElementById('loading').style.display = \"none\";\r\n");
            html.append("</script>\r\n");
        }
        html.append("<script language=\"javascript\">\r\n");
        html.append("function onSignSuccess() {\r\n");
        html.append(" window.location.replace(\r\n");
        html.append("reportUrl.replace('showSign:true','showSign:false')");
        html.append(");\r\n");
        html.append("}\r\n");
        html.append("</script>\r\n");
        html.append("</body>\r\n");
        html.append("</html>\r\n");
        
        out.print(html.toString());
        html.setLength(0);
    }

    /**
     * Writes one CSS rule .cell_style_<index> for each object style of type 0 or 1 into a style
     * element. The index counts every style in iteration order, skipped ones included, so a class
     * number is the style's position. Type 0 styles carry four separate borders, and type 1 styles
     * one shape border.
     */
    @SneakyThrows
    private void writeStyles() {
        html.append("<style type=\"text/css\">\r\n");

        Iterator styles = styleInfo.getObjectStyleIterator();
        int index = -1;
        while (styles.hasNext()) {
            AIObjectStyle style = (AIObjectStyle) styles.next();
            index++;

            // only cell (0) and simple (1) object styles are written
            if (style.type == 0
                    || style.type == 1) {
                AICharShape charShape = styleInfo.getCharShape(style.charShape);
                AIParaShape paraShape = styleInfo.getParaShape(style.paraShape);
                AIBorderShape borderShape = null;
                AIBorderShape leftBorder = null;
                AIBorderShape topBorder = null;
                AIBorderShape rightBorder = null;
                AIBorderShape bottomBorder = null;

                if (style.type == 0) {
                    leftBorder = styleInfo.getBorderShape(style.leftBorder);
                    topBorder = styleInfo.getBorderShape(style.topBorder);
                    rightBorder = styleInfo.getBorderShape(style.rightBorder);
                    bottomBorder = styleInfo.getBorderShape(style.bottomBorder);
                } else {
                    borderShape = styleInfo.getBorderShape(style.borderShape);
                }

                html.append(new StringBuilder(".cell_style_").append(index).append("\r\n{\r\n")
                        .toString());

                String fontFamily = styleInfo.getFontFace(charShape.fontface);
                int fontSize = charShape.height;
                float res = (float) (charShape.height * 96.0 / 72.0);
                // font shorthand: optional italic and bold, then size/line-height, then the quoted
                // face.
                html.append("   font:");
                if (charShape.italic) {
                    html.append("italic ");
                }
                if (charShape.bold) {
                    html.append("bold ");
                }

                // With WYSIWYG, sizes 8 to 12 pt use fixed pixel pairs. Other sizes use px = pt *
                // 96 / 72 and a line height of (floor(px * spacing% * 10) - 3) / 10. For example,
                // 14 pt at 160% gives 18.67 px; 298.67 floors to 298, minus 3 is 295, so the
                // result is "19px/29.5px". Without WYSIWYG the rule is "<pt>pt/<spacing>%", e.g.
                // "10pt/160%".
                if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                    if (fontSize == 8) {
                        html.append(String.format("11px/14.7px "));
                    } else if (fontSize == 9) {
                        html.append(String.format("12px/16.0px "));
                    } else if (fontSize == 10) {
                        html.append(String.format("13px/18.4px "));
                    } else if (fontSize == 11) {
                        html.append(String.format("15px/20.0px "));
                    } else if (fontSize == 12) {
                        html.append(String.format("16px/21.2px "));
                    } else {
                        html.append(String.format("%.0fpx/%.1fpx ",
                                (Float) res,
                                ((Math.floor(res * paraShape.lineSpacing / 100.0F * 10.0F) - 3.0) / 10.0)));
                    }
                } else {
                    html.append(String.format("%dpt/%d%% ", fontSize, paraShape.lineSpacing));
                }
                html.append(new StringBuilder("\"").append(fontFamily).append("\";\r\n").toString());

                // A font colour of 0 writes no colour rule.
                if (charShape.fontColor != 0) {
                    html.append(new StringBuilder("   color:")
                            .append(AIFunction.getRGBString(charShape.fontColor)).append(";\r\n")
                            .toString());
                }
                if (charShape.underline) {
                    html.append("   text-decoration:underline;\r\n");
                }
                if (paraShape.align == 1) {
                    html.append("   text-align:center;\r\n");
                } else if (paraShape.align == 2) {
                    html.append("   text-align:right;\r\n");
                }
                // vertAlign 1 writes no rule, so the table cell's default middle alignment
                // applies.
                if (style.vertAlign == 0) {
                    html.append("   vertical-align:super;\r\n");
                } else if (style.vertAlign == 2) {
                    html.append("   vertical-align:bottom;\r\n");
                }

                // Padding is in points. With WYSIWYG, a type 0 style keeps a bordered side's
                // margin minus 0.5, but only if the margin is at least half of that border's width
                // + 1; otherwise that side is 0. Without a border, top and bottom margins above 0
                // lose 0.5, and right and left keep the margin. Example: top margin 2 with a top
                // border of width 1 gives 1.5.
                double dmr, dpr, dpt, dpb, borderWidth;
                dmr = paraShape.rightMargin;
                dpr = paraShape.leftMargin;
                dpt = 0;
                dpb = 0;
                if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                    if (style.type == 0) {
                        if (topBorder.type != 0) {
                            borderWidth = (topBorder.width + 1.0) / 2.0;
                            if (paraShape.topMargin >= borderWidth) {
                                dpt = paraShape.topMargin - 0.5;
                            } else {
                                dpt = 0.0;
                            }
                        } else {
                            if (paraShape.topMargin > 0) {
                                dpt = paraShape.topMargin - 0.5;
                            }
                        }

                        if (rightBorder.type != 0) {
                            borderWidth = (rightBorder.width + 1.0) / 2.0;
                            if (paraShape.rightMargin >= borderWidth) {
                                dmr = paraShape.rightMargin - 0.5;
                            } else {
                                dmr = 0.0;
                            }
                        }
                        if (bottomBorder.type != 0) {
                            borderWidth = (bottomBorder.width + 1.0) / 2.0;
                            if (paraShape.bottomMargin >= borderWidth) {
                                dpb = paraShape.bottomMargin - 0.5;
                            } else {
                                dpb = 0.0;
                            }
                        } else {
                            if (paraShape.bottomMargin > 0) {
                                dpb = paraShape.bottomMargin - 0.5;
                            }
                        }
                        if (leftBorder.type != 0) {
                            borderWidth = (leftBorder.width + 1.0) / 2.0;
                            if (paraShape.leftMargin >= borderWidth) {
                                dpr = paraShape.leftMargin - 0.5;
                            } else {
                                dpr = 0.0;
                            }
                        }
                    } else {
                        // A type 1 style subtracts half of its border's width + 1 from every
                        // margin, or uses 0 when the margin is smaller, e.g. margin 3 with width 1
                        // gives 2.
                        if (borderShape.type != 0) {
                            borderWidth = (borderShape.width + 1.0) / 2.0;
                            if (paraShape.topMargin >= borderWidth) {
                                dpt = paraShape.topMargin - borderWidth;
                            } else {
                                dpt = 0.0;
                            }
                            if (paraShape.rightMargin >= borderWidth) {
                                dmr = paraShape.rightMargin - borderWidth;
                            } else {
                                dmr = 0.0;
                            }
                            if (paraShape.bottomMargin >= borderWidth) {
                                dpb = paraShape.bottomMargin - borderWidth;
                            } else {
                                dpb = 0.0;
                            }
                            if (paraShape.leftMargin >= borderWidth) {
                                dpr = paraShape.leftMargin - borderWidth;
                            } else {
                                dpr = 0.0;
                            }
                        }
                    }

                    html.append(new StringBuilder("   padding:").append(dpt).append("pt ")
                            .append(dmr).append("pt ").append(dpb).append("pt ").append(dpr)
                            .append("pt; \r\n").toString());
                } else {
                    // Without WYSIWYG only right and left padding are set. Left padding is the
                    // left margin minus the left border's width + 1, halved when above 1, e.g.
                    // margin 3 and width 1 give 2. With no left border, and for type 1 styles, it
                    // subtracts the margin itself and comes out as 0.
                    double leftBorderWidth = paraShape.leftMargin;
                    if (leftBorder != null) {
                        if (leftBorder.type != 0) {
                            leftBorderWidth = leftBorder.width + 1.0;
                            if (leftBorderWidth > 1) {
                                leftBorderWidth = leftBorderWidth / 2.0;
                            }
                        }
                    }

                    html.append(new StringBuilder("   padding:0pt ").append(paraShape.rightMargin)
                            .append("pt 0pt ").append(paraShape.leftMargin - leftBorderWidth)
                            .append("pt; \r\n").toString());
                }

                // fillColor -1 means a transparent background.
                if (style.fillColor != -1) {
                    html.append(new StringBuilder("   background-color:")
                            .append(AIFunction.getRGBString(style.fillColor)).append(";\r\n")
                            .toString());
                } else {
                    html.append("   background-color:transparent;\r\n");
                }

                if (style.type == 0) {
                    // When all four sides equal a set top border, one border shorthand is written;
                    // otherwise each set side gets its own rule. Widths are the stored width + 1
                    // in pixels, or 3 for type 8. Type 3 is dotted, types 4 and 5 are dashed, and
                    // everything else is solid.
                    if (topBorder.type != 0
                            && topBorder.equals(leftBorder) && topBorder.equals(bottomBorder)
                            && topBorder.equals(rightBorder)) {
                        borderWidth = topBorder.width + 1.0;
                        if (topBorder.type == 8) {
                            borderWidth = 3.0;
                        }
                        html.append(new StringBuilder("   border:").append(borderWidth).append("px ")
                                .toString());

                        if (topBorder.type == 3) {
                            html.append("dotted ");
                        } else {
                            if (topBorder.type == 4 || topBorder.type == 5) {
                                html.append("dashed ");
                            } else {
                                html.append("solid ");
                            }
                        }
                        html.append(AIFunction.getRGBString(topBorder.lineColor) + ";\r\n");
                    } else {
                        if (topBorder.type != 0) {
                            borderWidth = topBorder.width + 1.0;
                            if (topBorder.type == 8) {
                                borderWidth = 3.0;
                            }
                            html.append(new StringBuilder("   border-top:").append(borderWidth)
                                    .append("px ").toString());

                            if (topBorder.type == 3) {
                                html.append("dotted ");
                            } else {
                                if (topBorder.type == 4 || topBorder.type == 5) {
                                    html.append("dashed ");
                                } else {
                                    html.append("solid ");
                                }
                            }
                            html.append(AIFunction.getRGBString(topBorder.lineColor) + ";\r\n");
                        }

                        if (rightBorder.type != 0) {
                            borderWidth = rightBorder.width + 1.0;
                            if (rightBorder.type == 8) {
                                borderWidth = 3.0;
                            }
                            html.append(new StringBuilder("   border-right:").append(borderWidth)
                                    .append("px ").toString());

                            if (rightBorder.type == 3) {
                                html.append("dotted ");
                            } else {
                                if (rightBorder.type == 4 || rightBorder.type == 5) {
                                    html.append("dashed ");
                                } else {
                                    html.append("solid ");
                                }
                            }
                            html.append(AIFunction.getRGBString(rightBorder.lineColor) + ";\r\n");
                        }

                        if (bottomBorder.type != 0) {
                            borderWidth = bottomBorder.width + 1.0;
                            if (bottomBorder.type == 8) {
                                borderWidth = 3.0;
                            }
                            html.append(new StringBuilder("   border-bottom:").append(borderWidth)
                                    .append("px ").toString());

                            if (bottomBorder.type == 3) {
                                html.append("dotted ");
                            } else {
                                if (bottomBorder.type == 4 || bottomBorder.type == 5) {
                                    html.append("dashed ");
                                } else {
                                    html.append("solid ");
                                }
                            }
                            html.append(AIFunction.getRGBString(bottomBorder.lineColor) + ";\r\n");
                        }

                        if (leftBorder.type != 0) {
                            borderWidth = leftBorder.width + 1.0;
                            if (leftBorder.type == 8) {
                                borderWidth = 3.0;
                            }
                            html.append(new StringBuilder("   border-left:").append(borderWidth)
                                    .append("px ").toString());

                            if (leftBorder.type == 3) {
                                html.append("dotted ");
                            } else {
                                if (leftBorder.type == 4 || leftBorder.type == 5) {
                                    html.append("dashed ");
                                } else {
                                    html.append("solid ");
                                }
                            }
                            html.append(AIFunction.getRGBString(leftBorder.lineColor) + ";\r\n");
                        }
                    }
                } else {
                    // A type 1 style puts its single border shape on all sides, with the same
                    // width and line rules.
                    if (borderShape.type != 0) {
                        borderWidth = borderShape.width + 1.0;
                        if (borderShape.type == 8) {
                            borderWidth = 3.0;
                        }
                        html.append(new StringBuilder("   border:").append(borderWidth).append("px ")
                                .toString());
                        if (borderShape.type == 3) {
                            html.append("dotted ");
                        } else {
                            if (borderShape.type == 4 || borderShape.type == 5) {
                                html.append("dashed ");
                            } else {
                                html.append("solid ");
                            }
                        }
                        html.append(AIFunction.getRGBString(borderShape.lineColor) + ";\r\n");
                    }
                }
                html.append("}\r\n");
            }
        }
        html.append("</style>\r\n");
        out.print(html.toString());
        html.setLength(0);
    }

    /**
     * Formats the current time with the pattern; in yyMMddhhmmssSSS the hh field is the 12-hour
     * hour.
     */
    private static String formatDate(String fmt) {
        Calendar tmpCalendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fmt);
        return simpleDateFormat.format(tmpCalendar.getTime());
    }

    /**
     * Name for a saved image: "image", a random int that may be negative, a dash, a 15-digit
     * timestamp and ".jpg". The extension is .jpg whatever format the decoded data has.
     */
    private String makeImageFileName() {
        Random rand = new Random();
        int nRand = rand.nextInt();

        StringBuilder imageName = new StringBuilder();
        imageName.append("image").append(String.format("%d", nRand)).append("-").append(formatDate("yyMMddhhmmssSSS")).append(".jpg");

        return imageName.toString();
    }

    private static String escapeScriptString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every message is logged at error level with the "AItoHtml " prefix.
     */
    private void logError(Object msg) {
        this.logger.error(new StringBuilder("AItoHtml ").append(msg).toString());
    }

    // Finds the cell covering the given position (taking spans into account) and moves the point to its origin.
    private static AICellObj findCellAt(List<List<AICellObj>> rows, Point xy)
    {
        // Walks rows upward from the point and, within each row, columns leftward, and returns the
        // first cell whose span reaches the point. Example: if row 0 starts with a cell of colspan
        // 2 and the point is (1, 0), the null at column 1 is passed and column 0 matches because 1
        // < 0 + 2, so the point becomes (0, 0). Indexes past the lists throw; negative coordinates
        // give null.
        for (int y = xy.y; y >= 0; y--)
        {
            List<AICellObj> cells = rows.get(y);
            for (int x = xy.x; x >= 0; x--)
            {
                AICellObj cell = cells.get(x);
                if ((cell != null) && (xy.y < y + cell.getRowSpan()) && (xy.x < x + cell.getColSpan()))
                {
                    xy.x = x;
                    xy.y = y;
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Throws the given throwable unchanged, checked or not, without declaring it; the return type
     * lets callers write "throw rethrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Throws the given throwable unchanged, checked or not, without declaring it; the return type
     * lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
