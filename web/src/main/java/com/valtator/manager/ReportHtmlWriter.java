/*
 * Renders a paginated report held by an AIScriptManager as one HTML page written to a JspWriter.
 * Style tables become CSS classes, each page becomes a positioned div, and each table becomes an
 * HTML table plus either VML markup or canvas drawing calls; the viewer toolbar and scripts follow
 * at the end. write is the entry point: it derives the page size, vector mode and language, then
 * calls writeHeader, one of the two menu builders, writePage for each page and buildViewerHtml, in
 * that order. Most writers append to the shared StringBuilder output and then print and clear it,
 * so each must flush its own text before another writer starts. Layout values are points and
 * become canvas pixels through the factor 96/72.
 */
package com.valtator.manager;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import javax.imageio.ImageIO;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import javax.servlet.http.Cookie;
import java.io.IOException;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import lombok.SneakyThrows;

/**
 * Holds per-request rendering state, so one instance serves one response: write sets out, vmlMode,
 * language and the page size that every later writer reads.
 */
public final class ReportHtmlWriter {
	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	/**
	 * Assigned only in write; every method that prints needs write to have run first, or out is
	 * still null.
	 */
	private JspWriter out = null;
	/**
	 * True makes shapes and diagonal lines come out as VML markup inside conditional comments;
	 * false makes them canvas script calls.
	 */
	private boolean vmlMode = false;
	/**
	 * Shared scratch buffer: writers append markup here, print it to out and reset its length to
	 * zero, so text left over from one writer would leak into the next one's output.
	 */
	private StringBuilder output;
	private AIreqres request;
	private Logger logger;
	private ArrayList<String> extraScripts = null;
	private ArrayList<String> extraStyles = null;
	/**
	 * Only set by the seven-argument constructor; buildViewerHtml uses it to pick how the
	 * generated PDFPrint and ImagePrint functions reach the printer.
	 */
	private String printUrl = null;
	/**
	 * Page size in CSS pixels, filled lazily by write from the first paper info; zero means not
	 * yet computed.
	 */
	private int pageHeight = 0;
	private int pageWidth = 0;
	private boolean compatibleIE8Mode = false;
	private boolean ie9Mode = false;
	/**
	 * Normalized language code ("ko", "zh", or the raw tag) that selects image folders, loading
	 * bars and stylesheets.
	 */
	private String language;
	
	/**
	 * Builds a writer with no print URL. The request parameter trim_ellipsis equal to "false"
	 * switches off styleInfo.enabled; getParam must return a non-null string, since equals is
	 * called on it.
	 */
	public ReportHtmlWriter(final AIScriptManager scriptManager, final AIStyleInfo styleInfo, final AIBandInfo bandInfo, final AIreqres request, final ArrayList<String> extraScripts, final ArrayList<String> extraStyles)
	{
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		// The logger comes from the request, so logError output is tied to the request's logging
		// setup.
		this.logger = request.getLogger();
		this.extraScripts = extraScripts;
		this.extraStyles = extraStyles;
		this.printUrl = null;
		boolean loading = true;	
		this.pageHeight = this.pageWidth = 0;
		final Map<String, Object> queries = new HashMap<>();
		// This turns a flag on the shared AIStyleInfo, so the change stays in effect for anyone
		// else holding the same style object.
		if (this.request.getParam("trim_ellipsis").equals("false")){
			styleInfo.enabled = false;
		}
	}
	
	/**
	 * Same setup as the six-argument constructor, plus a printUrl that buildViewerHtml later
	 * writes into PDFPrint and, when it does not start with "http", into ImagePrint's urlPrint
	 * call.
	 */
	public ReportHtmlWriter(final AIScriptManager scriptManager, final AIStyleInfo styleInfo, final AIBandInfo bandInfo, final AIreqres request, final ArrayList<String> extraScripts, final ArrayList<String> extraStyles, final String printUrl)
	{
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		this.logger = request.getLogger();
		this.extraScripts = extraScripts;
		this.extraStyles = extraStyles;
		this.printUrl = printUrl;
		boolean loading = false;
		final Map<String, Object> queries = new HashMap<>();
		this.pageHeight = this.pageWidth = 0;
		// As in the other constructor, trim_ellipsis "false" disables styleInfo.enabled on the
		// shared style object.
		if (this.request.getParam("trim_ellipsis").equals("false")){
			styleInfo.enabled = false;
		}
	}

	@SneakyThrows
	public final void write(final JspWriter out) {
		// Both mode flags must be set before writeHeader runs, because the script and stylesheet
		// choices there read them.
		this.compatibleIE8Mode = this.request.isCompatibleIE8Mode();
		this.ie9Mode = this.request.isCompatibleIE9Mode();
		// The page size is computed once per instance from the paper info of page 1, so later
		// pages with other paper sizes do not change the pageWidth and pageHeight sent to the
		// viewer.
		if (this.pageWidth == 0) {
			final AIPaperInfo pi = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));
			// Points to pixels: a paper height of 842pt gives 842 * 96 / 72 = 1122.67, which
			// rounds to 1123 px.
			this.pageHeight = (int)Math.round(pi.getHeight(1,true) * 96.0 / 72.0);
            this.pageWidth = (int)Math.round(pi.getWidth(1,true) * 96.0 / 72.0);
		}
		this.out = out;
		final String browser = this.request.getBrowser().toUpperCase();
		// ie9Mode always wins and turns VML off; otherwise VML is turned on only for the exact
		// uppercased browser values MSIE5 to MSIE8. Any other browser leaves vmlMode at its
		// earlier value, false for a fresh instance.
		if (this.ie9Mode) {
			this.vmlMode = false;
		}
		else if (browser.indexOf("MSIE") != -1 && (browser.equals("MSIE5") || browser.equals("MSIE6") || browser.equals("MSIE7") || browser.equals("MSIE8"))) {
			this.vmlMode = true;
		}
		// Takes the first entry of Accept-Language, e.g. "en-US,en;q=0.9" gives "en-US"; without
		// the header the default is "ko-KR".
		if(this.request.getRequest().getHeader("Accept-Language") != null){
			this.language = this.request.getRequest().getHeader("Accept-Language").split(",")[0];
		}else{
			this.language = "ko-KR";
		}
		String tmp = null;;
		// The AIReportLangScCd request parameter, or failing that the request attribute of the
		// same name, overrides the header value.
		tmp = this.request.getParameter("AIReportLangScCd");
		if(tmp == null) {
			tmp = (String) this.request.getRequest().getAttribute("AIReportLangScCd");
		}
		if(tmp != null) this.language = tmp;
		// Normalizes to the codes the rest of the class compares against: any casing of "ko-KR"
		// becomes "ko", and zh-CN, zh-TW and zh-HK become "zh". Other tags stay as they are, so
		// they reach the English or default branches unless they equal "ar_SA".
		if(this.language.toLowerCase().equals("ko-kr")) this.language = "ko";
		if(this.language.equals("zh-CN") || this.language.equals("zh-TW") || this.language.equals("zh-HK")) this.language = "zh";
		// A fresh buffer for this response; the constructor does not create it, so no writer may
		// run before this line.
		this.output = new StringBuilder();
		// The head must be written after language, vmlMode and both compatibility flags are known,
		// because writeHeader branches on all of them.
		this.writeHeader();
		final String repMode = AIScriptManager.aiProps.getProperties("converterServerIp");
		// simplemode "true" writes no body start, loading images or menu at all; the report divs
		// follow the head directly.
		if (!this.request.getParam("simplemode").equals("true")) {
			String menuMode = this.request.getParameter("menu");
			if (menuMode == null) {
				menuMode = "";
			}
			// menu=old always selects the table-based menu; any other value chooses by browser.
			if (menuMode.equals("old")) {
				this.writeMenuHtml();
			}
			else {
				// The local browser string is uppercased, so "ANDROID" matches any casing. MSIE6
				// to MSIE8 and Android get the table-based menu unless ie9Mode is set; every other
				// browser gets the list-based toolbar.
				if (browser.equals("MSIE6") || browser.equals("MSIE7") || browser.equals("MSIE8") || browser.indexOf("ANDROID") != -1) {
					if (!this.ie9Mode) {
						this.writeMenuHtml();
					}
					else {
						final boolean bookmark = true;
						this.renderToolbar();
					}
				}
				else {
					final boolean bookmark = true;
					this.renderToolbar();
				}
				
			}
		}
		// The outer report div and the subreport div carry the page size in pixels as the
		// pageWidth and pageHeight attributes.
		this.out.print("<div id=\"report\" name=\"report\" >\r\n");
		this.out.print(String.format("<div id=\"subreport\" pageWidth=\"%s\" pageHeight=\"%s\">\r\n", this.pageWidth, this.pageHeight));
		// Pages are numbered from 1 in the script manager, so the zero-based loop asks for pg + 1.
		final int nPageSize = this.scriptManager.getPageSize();
		for (int pg = 0; pg < nPageSize; ++pg) {
			final AIPage page = this.scriptManager.getPage(pg + 1);
			// With store type 0 the page's tables are built from its objects right before writing;
			// a page with no objects is written with whatever tables it already has.
			if (this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
				page.CreateTable(this.styleInfo, this.bandInfo, nPageSize, true);
			}
			this.writePage(page);
			
			// The page is closed right after it is written, so each page is visited only once per
			// write call.
			page.close();
		}
		this.out.print("</div>\r\n");
		this.out.print("</div><!--End of Report div-->\r\n");
		// buildViewerHtml writes the viewer scripts and the closing body and html tags, so it must
		// come after the last page.
		this.buildViewerHtml();
	}


	/**
	 * Writes one page div, sized to the paper width with a bottom padding equal to the space left
	 * under the last table, then writes each table in order inside it. Any failure, checked or
	 * not, is rethrown unchanged through rethrow.
	 */
	private void writePage(final AIPage page) {
		final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(page.getPaperInfo());
		ListIterator<AITable> tables = null;
		AITable table = null;
		try {
			int pageFooterHeight = 0;
			try {
				// The footer padding is the paper height minus the bottom of the last table: paper
				// 842pt with the last table ending at 800pt gives 42pt. A page with no tables gets
				// paper height + 10.
				final int tSize = page.getTable().size();
				if (tSize != 0) {
					table = (AITable) page.getTable().get(tSize - 1);
					pageFooterHeight = (int)paperInfo.getHeight(1,true) - table.getBottom();
				}
				else {
					pageFooterHeight = (int)paperInfo.getHeight(1,true) + 10;
				}
			}
			catch (Exception e) {
				// The failure is logged with its code and then wrapped, so the caller sees an
				// Exception whose cause is the original.
				logError("#1001 " + e);
				throw new Exception(e);
			}
			int pageIndex = page.getPageNum();
			// The first page gets margin-top 20pt, or 0pt in simplemode, and writes padding-bottom
			// only outside simplemode. Both showMenubar branches write this same markup.
			if (pageIndex == 1) {
				out.print("<div ");
				out.print("id=\"");
				out.print(String.format("p%d", pageIndex));
				out.print("\"");

				if (request.getParam("showMenubar").equals("false")) {
					if(!request.getParam("simplemode").equals("true")) {
						out.print(" style=\"position:relative;margin-top:20pt;width:");
					} else {
						out.print(" style=\"position:relative;margin-top:0pt;width:");
					}
					
					out.print(paperInfo.getWidth(1,true));
					if(!request.getParam("simplemode").equals("true")) {
						out.print("pt;padding-bottom:");
						out.print(pageFooterHeight);
					}
					// In simplemode the padding part is skipped, so this "pt" closes the width
					// value instead of the padding value.
					out.print("pt\">\r\n");
				}
				else {
					if(!request.getParam("simplemode").equals("true")) {
						out.print(" style=\"position:relative;margin-top:20pt;width:");
					} else {
						out.print(" style=\"position:relative;margin-top:0pt;width:");
					}
					
					out.print(paperInfo.getWidth(1,true));
					if(!request.getParam("simplemode").equals("true")) {
						out.print("pt;padding-bottom:");
						out.print(pageFooterHeight);
					}
					out.print("pt\">\r\n");
				}
			}
			else {
				// Pages after the first always write padding-bottom, even in simplemode; only the
				// top margin depends on simplemode there.
				out.print("<div ");
				out.print("id=\"");
				out.print(String.format("p%d", pageIndex));
				out.print("\"");

				
				if(!request.getParam("simplemode").equals("true")) {
					out.print(" style=\"position:relative;margin-top:20pt;width:");
				} else {
					out.print(" style=\"position:relative;margin-top:0pt;width:");
				}
				
				out.print(paperInfo.getWidth(1,true));
				out.print("pt;padding-bottom:");
				out.print(pageFooterHeight);
				out.print("pt\">\r\n");
			}
			
			// Each table's top margin is measured from the bottom of the table before it: a table
			// at top 300 after one ending at 250 gets margin-top 50pt. The first table is measured
			// from 0.
			int prevTableBottom = 0;
			tables = page.getTableIterator();
			while (tables.hasNext()) {
				table = tables.next();
				this.writeTable(prevTableBottom, table);
				prevTableBottom = table.getBottom();
			}
			out.print("</div><!--End of Page div-->\r\n");
		}
		catch (Throwable t) {
			// rethrow hands back the same Throwable without wrapping, so checked exceptions such
			// as IOException from out reach the caller unchanged.
			throw rethrow(t);
		}
	}

	/**
	 * Writes one table: a wrapper div offset from the previous table, an HTML table with fixed
	 * column widths and row heights, then the table's drawing objects. Shapes go into a canvas
	 * script or a VML block, while images, charts and barcodes are written afterwards as separate
	 * elements.
	 */
	@SneakyThrows
	private void writeTable(final int lastTableBottom, final AITable table) {
		List<AIDrawObj> drawObjects;
		List<List<AICellObj>> cellObjects;
		List<Integer> x;
		List<Integer> y;
		String tabName;
		// The table must be a CrossTable2 or an AITableGrid; any other AITable makes the cast
		// throw ClassCastException. Both expose the same data under different field names.
		if (table instanceof CrossTable2) {
			drawObjects = ((CrossTable2)table).drawObjects;
			cellObjects = ((CrossTable2)table).cells;
			x = ((CrossTable2)table).xBounds;
			y = ((CrossTable2)table).yBounds;
			tabName = ((CrossTable2)table).title;
		}
		else {
			drawObjects = ((AITableGrid)table).drawObjects;
			cellObjects = ((AITableGrid)table).cells;
			x = ((AITableGrid)table).columnEdges;
			y = ((AITableGrid)table).rowEdges;
			tabName = ((AITableGrid)table).tableName;
		}
		// The edge lists hold one more entry than there are columns or rows; each column is the
		// gap between neighbouring edges.
		final int nCols = x.size() - 1;
		final int nRows = y.size() - 1;
		// leftAligned and rowInfo are the table's own left and top in page points, and the origin
		// that drawing objects are measured from.
		final int leftAligned = table.getLeft();
		final int rowInfo = table.getTop();
		this.out.print("<div style=\"position:relative;margin-left:");
		this.out.print(leftAligned);
		this.out.print("pt;margin-top:");
		// This prints the gap from the previous table's bottom, because the wrapper div is
		// positioned relatively in normal flow.
		this.out.print(rowInfo - lastTableBottom);
		this.out.print("pt\">\r\n");
		this.out.print("<table style=\"width:");
		// Table width is the last edge minus the first: edges [50, 150, 300] give 250pt, with
		// columns of 100pt and 150pt written below.
		this.out.print(x.get(nCols) - x.get(0));
		this.out.print("pt;height:");
		this.out.print(y.get(nRows) - y.get(0));
		this.out.print("pt;margin-left:0pt;margin-top:0pt\">\r\n");
		for (int i = 0; i < nCols; ++i) {
			this.out.print("<col style=\"width:");
			this.out.print(x.get(i + 1) - x.get(i));
			this.out.print("pt\"/>\r\n");
		}
		for (int i = 0; i < nRows; ++i) {
			// Cells are indexed by row and then column; a null entry writes no td. That is how
			// positions covered by another cell's colspan or rowspan must appear, or the HTML
			// spans would not line up.
			final List<AICellObj> cells = cellObjects.get(i);
			this.out.print("<tr style=\"height:");
			this.out.print(y.get(i + 1) - y.get(i));
			this.out.print("pt\">\r\n");
			final int height = y.get(i);
			for (int j = 0; j < nCols; ++j) {
				final AICellObj cell = cells.get(j);
				if (cell != null) {
					final AIObjectStyle style = this.styleInfo.getObjectStyle(cell.style);
					final AIParaShape para = this.styleInfo.getParaShape(style.paraShape);
					// A spanned cell's size runs across several edges: with x = [0, 100, 150,
					// 300], a cell at j = 1 with colspan 2 is x[3] - x[1] = 200pt wide.
					final int sizeX = x.get(j + cell.getColSpan()) - x.get(j);
					final int sizeY = y.get(i + cell.getRowSpan()) - y.get(i);
					final int left = x.get(j);
					final AIBorderShape slashBorderShape = this.styleInfo.getBorderShape(style.slashBorder);
					final AIBorderShape backSlashBorderShape = this.styleInfo.getBorderShape(style.bslashBorder);
					// A cell with no slash or backslash border takes the plain path; a diagonal
					// border needs writeCell2, which also gets the cell's position inside the
					// table so the line overlay can be placed absolutely.
					if (slashBorderShape.type == 0 && backSlashBorderShape.type == 0) {
						this.writeCell(cell, sizeX, sizeY);
					}
					else {
						final int left2 = x.get(j) - leftAligned;
						final int top = y.get(i) - rowInfo;
						this.writeCell2(cell, sizeX, sizeY, left2, top);
					}
				}
			}
			this.out.print("</tr>\r\n");
		}
		this.out.print("</table>\r\n");
		// Objects of type 5 and 9 (images), 6 (charts) and 7 (barcodes) are written by drawObject
		// as HTML elements rather than script calls, so they are kept here and drawn only after
		// the canvas or VML block is closed.
		final List<AIDrawObj> frameDrawObj = new ArrayList<AIDrawObj>();
		if (!drawObjects.isEmpty()) {
			boolean existImage = false;
			// existImage is true when at least one object is a drawn shape (not type 5, 6, 7 or
			// 9); it decides whether the canvas sits above the table (z-index 40) or behind it
			// (-1).
			for (int i = 0; i < drawObjects.size(); ++i) {
				final AIDrawObj draw = drawObjects.get(i);
				if (draw.getType() != 5 && draw.getType() != 9 && draw.getType() != 6 && draw.getType() != 7) {
					existImage = true;
				}
			}
			// VML output is wrapped in a conditional comment so that only renderers that support
			// VML see it.
			if (this.vmlMode) {
				this.out.print("<!--[if gte vml 1]>\r\n");
			}
			else {
				final DecimalFormat df = new DecimalFormat("0.00");
				this.out.print("<canvas id=\"");
				this.out.print(tabName);
				this.out.print("\" width=\"");
				// The canvas covers the table in pixels plus a 10px margin: a table 300pt wide
				// gives 300 * 96 / 72 + 10 = 410px.
				this.out.print(String.format("%dpx", (table.getRight() - leftAligned) * 96 / 72 + 10));
				this.out.print("\" height=\"");
				this.out.print(String.format("%dpx", (table.getBottom() - rowInfo) * 96 / 72 + 10));
				if (existImage) {
					this.out.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:40;\">\r\n<script>\r\ninitCanvas(\"");
				}
				else {
					this.out.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:-1;\">\r\n<script>\r\ninitCanvas(\"");
				}
				// initCanvas gets the canvas id so the drawing calls that follow inside this
				// script element target this table's canvas.
				this.out.print(tabName);
				this.out.print("\")\r\n");
			}
			// keys sort by z-index first, then by order of appearance
			final TreeMap<String, AIDrawObj> objsInFront = new TreeMap<String, AIDrawObj>();
			final TreeMap<String, AIDrawObj> objsInBack = new TreeMap<String, AIDrawObj>();
			int idx = 0;
			final ListIterator<AIDrawObj> objects = drawObjects.listIterator();
			while (objects.hasNext()) {
				final AIDrawObj drawObj = objects.next();
				if (drawObj.getType() != 5 && drawObj.getType() != 9 && drawObj.getType() != 6 && drawObj.getType() != 7) {
					++idx;
					final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(drawObj.style);
					int zindex = AIFunction.atoi(objStyle.imageZIndex);
					if (zindex < 0) {
						// Negative z-indexes are shifted by 99999 so keys stay non-negative
						// five-digit numbers and sort as text in the same order as the numbers. Z
						// -3 on the third shape gives "99996@00003", and z 2 gives "00002@00003";
						// the counter after @ keeps equal z-indexes in their original order.
						objsInBack.put(String.format("%05d@%05d", 99999 + zindex, idx), drawObj);
					}
					else {
						objsInFront.put(String.format("%05d@%05d", zindex, idx), drawObj);
					}
				}
				else {
					// Image, chart and barcode objects skip the z-index sort and keep their list
					// order.
					frameDrawObj.add(drawObj);
				}
			}
		
			// The back group is drawn before the front group, and each in ascending key order, so
			// later calls paint over earlier ones.
			for (final String key : objsInBack.keySet()) {
				this.drawObject(leftAligned, rowInfo, objsInBack.get(key), table);
			}
			for (final String key : objsInFront.keySet()) {
			
				this.drawObject(leftAligned, rowInfo, objsInFront.get(key), table);
				
			}
			if (this.vmlMode) {
				this.out.print("<![endif]-->\r\n");
			}
			else {
				this.out.print("</script>\r\n</canvas>\r\n");
			}
		}
		// Frame objects are drawn after the canvas or VML block is closed, each emitting its own
		// element; when drawObjects is empty this list is empty too.
		final ListIterator<AIDrawObj> objects = frameDrawObj.listIterator();
		while (objects.hasNext()) {
			final AIDrawObj drawObj = objects.next();
			this.drawObject(leftAligned, rowInfo, drawObj, table);
		}
		frameDrawObj.clear();
		// Closes the wrapper div opened at the start of this method.
		this.out.print("</div>\r\n");
	}

	/**
	 * Writes one td with the cell's CSS class, its spans and, when the style is shown, its
	 * paragraphs, wrapped in an anchor when the style has a link with a non-empty URL. The
	 * finished td is printed and the shared buffer reset.
	 */
	@SneakyThrows
	private void writeCell(final AICellObj cellObj, final int tableSizeX, final int tableSizeY) {
		final AIObjectStyle style = this.styleInfo.getObjectStyle(cellObj.style);
		// The class name cell_style_N uses the object style index, matching the classes that
		// writeCellStyles writes into the head.
		output.append("<td").append(" class=\"").append("cell_style_").append(cellObj.style).append("\"");

		// A span of 1 is the HTML default, so only other values are written.
		if(cellObj.colSpan != 1)
			output.append(" colspan=\"").append(cellObj.colSpan).append("\"");
		if(cellObj.rowSpan != 1)
			output.append(" rowspan=\"").append(cellObj.rowSpan).append("\"");


		output.append(">");
		// A hidden style still writes an empty td so the row keeps its column count.
		if(style.show == true){

			List<TextParagraph> list = cellObj.getTextLineInfo(styleInfo);
			if(list != null && !list.isEmpty()){

				AILinkInfo linkInfo = null;
				boolean isLink = false;
				// Link 0 means no link; a link whose URL is empty writes no anchor either.
				if(style.link != 0){
					linkInfo = styleInfo.getLinkInfo(style.link);
					if(!linkInfo.url.equals("")){
						// Target "new" opens the link in a new browsing context; the URL is
						// attribute-escaped so quotes in it cannot end the href value.
						if(linkInfo.getTarget().equals("new")){
							output.append("<a href=\"").append(escapeHtmlAttribute(linkInfo.url)).append("\"").append(" target=\"_blank\" ").append(">");;
						}
						else{
							output.append("<a href=\"").append(escapeHtmlAttribute(linkInfo.url)).append("\"").append(">");;
						}
						isLink = true;
					}
				}
				// writeParagraph appends into the same buffer, so the anchor wraps the whole
				// paragraph block.
				writeParagraph(style, list, tableSizeX, tableSizeY);

				if(isLink)
					output.append("</a>");

			}
		}
		output.append("</td>\r\n");
		// Printing and clearing here keeps this cell's markup from mixing with whatever the next
		// writer appends.
		out.print(output.toString());
		output.setLength(0);
	}

	// cell with diagonal borders: drawn as VML lines or on a canvas over the cell
	@SneakyThrows
	private void writeCell2(final AICellObj cellObj, final int tableSizeX, final int tableSizeY, final int left, final int top) {
		// Everything up to the paragraph is the same as writeCell; the difference is the
		// diagonal-line overlay appended after the text.
		final AIObjectStyle style = this.styleInfo.getObjectStyle(cellObj.style);
		output.append("<td").append(" class=\"").append("cell_style_").append(cellObj.style).append("\"");

		if(cellObj.colSpan != 1)
			output.append(" colspan=\"").append(cellObj.colSpan).append("\"");
		if(cellObj.rowSpan != 1)
			output.append(" rowspan=\"").append(cellObj.rowSpan).append("\"");


		output.append(">");
		if(style.show == true){

			List<TextParagraph> list = cellObj.getTextLineInfo(styleInfo);
			if(list != null && !list.isEmpty()){

				AILinkInfo linkInfo = null;
				boolean isLink = false;
				if(style.link != 0){
					linkInfo = styleInfo.getLinkInfo(style.link);
					if(!linkInfo.url.equals("")){
						if(linkInfo.getTarget().equals("new")){
							output.append("<a href=\"").append(escapeHtmlAttribute(linkInfo.url)).append("\"").append(" target=\"_blank\" ").append(">");
						}
						else{
							output.append("<a href=\"").append(escapeHtmlAttribute(linkInfo.url)).append("\"").append(">");
						}
						isLink = true;
					}
				}
				writeParagraph(style, list, tableSizeX, tableSizeY);

				if(isLink)
					output.append("</a>");

			}
		}
		final AIBorderShape slashBorderShape = styleInfo.getBorderShape(style.slashBorder);
		final AIBorderShape backSlashBorderShape = styleInfo.getBorderShape(style.bslashBorder);
		final StringBuilder lines = new StringBuilder();
		if(slashBorderShape.type != 0 || backSlashBorderShape.type != 0){
			// In VML mode each diagonal is its own v:line in a conditional comment, positioned
			// absolutely at the cell's offset inside the table wrapper.
			if(vmlMode){
				if(slashBorderShape.type != 0){
					lines.append("<!--[if gte vml 1]>\r\n");
					lines.append("<v:line style=\"position:absolute;");
					lines.append("left:").append(left).append("pt;top:").append(top).append("pt;width:").append(tableSizeX).append("pt;height:").append(tableSizeY).append("pt;");
					// The slash line is drawn flipped vertically, so it runs from bottom-left to
					// top-right, while the backslash line below runs from top-left to
					// bottom-right.
					if(slashBorderShape.type != 0)
						lines.append("flip:y;");
					lines.append("z-index:40\"");
					lines.append(" from=\"0pt,0pt\" to=\"").append(tableSizeX).append("pt,").append(tableSizeY).append("pt\"");
					// Stroke weight comes from borderWidth, which gives 3pt for a zero-width type
					// 8 border and 1pt for other zero widths.
					lines.append(" strokecolor=\"").append(AIFunction.getRGBString(slashBorderShape.lineColor)).append("\" strokeweight=\"").append(borderWidth(slashBorderShape)).append("pt\" o:insetmode=\"auto\">\r\n");
					lines.append("</v:line>\r\n");
					lines.append("<![endif]-->\r\n");
				}
				if(backSlashBorderShape.type != 0){
					lines.append("<!--[if gte vml 1]>\r\n");
					lines.append("<v:line style=\"position:absolute;");
					lines.append("left:").append(left).append("pt;top:").append(top).append("pt;width:").append(tableSizeX).append("pt;height:").append(tableSizeY).append("pt;");
					lines.append("z-index:40\"");
					lines.append(" from=\"0pt,0pt\" to=\"").append(tableSizeX).append("pt,").append(tableSizeY).append("pt\"");
					lines.append(" strokecolor=\"").append(AIFunction.getRGBString(backSlashBorderShape.lineColor)).append("\" strokeweight=\"").append(borderWidth(backSlashBorderShape)).append("pt\" o:insetmode=\"auto\">\r\n");
					lines.append("</v:line>\r\n");
					lines.append("<![endif]-->\r\n");
				}
			}
			else{
				// A random id gives each overlay canvas its own name so initCanvas can find it;
				// ids are not checked against each other.
				final Random random = new Random();
				final int id = random.nextInt();
				final String canvasId = String.format("cell_%d", id);
				lines.append("\r\n<canvas id=\"");
				lines.append(canvasId);
				lines.append("\" width=\"");
				// The overlay canvas has the cell's size in pixels: a 60pt by 30pt cell gives an
				// 80px by 40px canvas.
				lines.append(String.format("%dpx", tableSizeX * 96 / 72));
				lines.append("\" height=\"");
				lines.append(String.format("%dpx", tableSizeY * 96 / 72));
				// The canvas is placed at the cell's offset from the table origin, one point lower
				// than the cell top.
				lines.append(String.format("\" style=\"position:absolute;left:%dpt;top:%dpt;z-index:40;\">\r\n<script>\r\ninitCanvas(\"", left, top + 1));
				lines.append(canvasId);
				lines.append("\")\r\n");
				final DecimalFormat df = new DecimalFormat("0.00");
				if(slashBorderShape.type != 0){
					// For the same 60 by 30pt cell, the slash line is drawLine2(0.00, 40.00,
					// 80.00, 0.00, ...), from bottom-left to top-right in pixels.
					lines.append("drawLine2(").append(df.format(0L)).append(", ").append(df.format(tableSizeY * 96.0 / 72.0)).append(", ");
					lines.append(df.format(tableSizeX * 96.0 / 72.0) + ", " + df.format(0L) + ", ");
					// Line width is converted to pixels too: a 1pt border becomes 1.33.
					lines.append(df.format(borderWidth(slashBorderShape) * 96.0 / 72.0) + ", ");
					lines.append("\"").append(AIFunction.getRGBString(slashBorderShape.lineColor)).append("\",1);\r\n");
				}
				if(backSlashBorderShape.type != 0){
					// The backslash runs from (0, 0) to the cell's width and height, top-left to
					// bottom-right.
					lines.append("drawLine2(").append(df.format(0L)).append(", ").append(df.format(0L)).append(", ");
					lines.append(df.format(tableSizeX * 96.0 / 72.0) + ", " + df.format(tableSizeY * 96.0 / 72.0) + ", ");
					lines.append(df.format(borderWidth(backSlashBorderShape) * 96.0 / 72.0) + ", ");
					lines.append("\"").append(AIFunction.getRGBString(backSlashBorderShape.lineColor)).append("\",1);\r\n");
				}
				lines.append("</script>\r\n</canvas>\r\n");
			}
			// The overlay goes inside the td after the text, so it is written before the cell
			// closes.
			output.append(lines.toString());
		}
		output.append("</td>\r\n");
		out.print(output.toString());
		output.setLength(0);
	}

	// a zero width falls back to 3pt for border type 8, else 1pt
	private static double borderWidth(final AIBorderShape shape) {
		double width = shape.width;
		if (width == 0.0) {
			if (shape.type == 8) {
				width = 3.0;
			}
			else {
				width = 1.0;
			}
		}
		return width;
	}


	/*
 * HTML generator Class <br>
 * 
 */

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '&': sb.append("\\u0026"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes the five characters with meaning in HTML attribute values and text. A null value
	 * becomes the text "null", unlike escapeHtml, which returns null for null.
	 */
	private static String escapeHtmlAttribute(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes one drawing object at coordinates relative to the table origin (offsetX, offsetY).
	 * Types 5 and 9 become img elements from a URL, a base64 stream or embedded data; 6 becomes a
	 * chart and 7 a barcode. Types 1 to 4 become a rectangle, rounded rectangle, oval or line,
	 * with optional text, as VML or canvas calls. Images can get borders through drawBorders. Any
	 * Throwable is rethrown unchanged through sneakyThrow.
	 */
	private void drawObject(int offsetX, int offsetY, AIDrawObj obj, AITable table) {
        try 
        {        							        
			int type = obj.getType();
			int left = obj.getLeft() - offsetX;
			int top = obj.getTop() - offsetY;

			AIObjectStyle oStyle = styleInfo.getObjectStyle(obj.style);
			// A hidden style writes nothing: no shape, no text and no borders.
			if (!oStyle.show) return;

	    	AIBinData binData;
	    	String text;
	    	// 5: image, 9: background image
	    	if (type == 5 || type == 9) {
	    		if (oStyle.binData.equals("url")) {
	    			String imageUrl = "";
	    			try {
	    				// The single-argument URLDecoder.decode uses the platform default charset.
	    				String decodedUrl = URLDecoder.decode(obj.getText());
	    				if (decodedUrl.startsWith("file://")) {
	    					output.append("<img src=\"");
	    					StringBuilder fileUrl = new StringBuilder();
	    					fileUrl.append(request.getURL2());
	    					fileUrl.append(AIScriptManager.aiURL.getFlashCallTag());
	    					// The separator depends on whether the call tag already has a query
	    					// string, so the result has one "?" and joins later parameters with
	    					// "&".
	    					if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
	    						fileUrl.append("&nameTag=");
	    					}
	    					else {
	    						fileUrl.append("?nameTag=");
	    					}
	    					fileUrl.append(decodedUrl.substring(7));
	    					output.append(escapeHtmlAttribute(fileUrl.toString()));
	    				}
	    				else {
	    					output.append("<img src=\"");
	    					String absoluteURL = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
	    					// A non-empty imageSource in the style takes the place of the object's
	    					// own text as the image address.
	    					if (oStyle.imageSource.equals("")) {
	    						imageUrl = obj.getText();
	    					}
	    					else {
	    						imageUrl = oStyle.imageSource;
	    					}
	    					if (absoluteURL == null) {
	    						if (!oStyle.absoluteURL) {
	    							// Keep only the path part of the address
	    							String[] parts = imageUrl.split("/");
	    							StringBuilder path = new StringBuilder();
	    							int start = 1;
	    							if (imageUrl.toLowerCase().indexOf("http") != -1) {
	    								start = 3;
	    							}
	    							for (int k = start; k < parts.length; k++) {
	    								path.append("/");
	    								path.append(parts[k]);
	    							}
	    							output.append(escapeHtmlAttribute(path.toString()));
	    						}
	    						else {
	    							output.append(escapeHtmlAttribute(imageUrl));
	    						}
	    					}
	    					else {
	    						output.append(escapeHtmlAttribute(imageUrl));
	    					}
	    				}
	    				int width = obj.width;
	    				int height = obj.height;
	    				BufferedImage image;
	    				// With imgConstRate the image is loaded from imageUrl, scaled to fit the
	    				// box while keeping its aspect ratio, and aligned inside the box. A failed
	    				// fetch returns null, so the image keeps the object's own size.
	    				if (oStyle.imgConstRate && (image = fetchImage(imageUrl)) != null) {
	    					double imageWidth = image.getWidth() * 72.0 / 96.0;
	    					double imageHeight = image.getHeight() * 72.0 / 96.0;
	    					// Example: a 400 by 200 px image is 300 by 150pt; in a 150 by 150pt
	    					// box the ratios are 0.5 and 1.0, the smaller wins, and the image is
	    					// drawn 150 by 75pt.
	    					double scale = fitImageScale(obj, image);
	    					width = (int)(imageWidth * scale);
	    					height = (int)(imageHeight * scale);
	    					String imageAlign = cellAlignment(oStyle.imgAlign);
	    					// cellAlignment returns "h,v"; the first character is the horizontal
	    					// choice and the third the vertical one. imgAlign 4 gives "1,1", which
	    					// centers, so the 75pt-high image moves down (150 - 75) / 2 = 37pt.
	    					int alignX = Integer.parseInt(imageAlign.substring(0, 1));
	    					int alignY = Integer.parseInt(imageAlign.substring(2));
	    					left = horizontalOffset(alignX, left, obj.width, width);
	    					top = verticalOffset(alignY, top, obj.height, height);
	    				}
	    				output.append("\"");
	    				output.append(" alt=\" \" style=\"position:absolute;left:").append(left).append("pt;top:").append(top).append("pt;");
	    				output.append("width:").append(width).append("pt;height:").append(height).append("pt");
	    				// Background images (type 9) default to z-index -9 and plain images to 10.
	    				// A non-empty imageZIndex that atoi turns into a non-zero number replaces
	    				// the default; one that comes out as 0 keeps it.
	    				if (type == 9) {
	    					if (oStyle.imageZIndex.equals("")) {
	    						output.append(";z-index:-9\"/>\r\n");
	    					}
	    					else {
	    						int zIndex = AIFunction.atoi(oStyle.imageZIndex);
	    						if (zIndex != 0) {
	    							output.append(";z-index:").append(zIndex).append("\"/>\r\n");
	    						}
	    						else {
	    							output.append(";z-index:-9\"/>\r\n");
	    						}
	    					}
	    				}
	    				else if (oStyle.imageZIndex.equals("")) {
	    					output.append(";z-index:10\"/>\r\n");
	    				}
	    				else {
	    					int zIndex = AIFunction.atoi(oStyle.imageZIndex);
	    					if (zIndex != 0) {
	    						output.append(";z-index:").append(zIndex).append("\"/>\r\n");
	    					}
	    					else {
	    						output.append(";z-index:10\"/>\r\n");
	    					}
	    				}
	    			} catch (java.lang.Exception e) {
	    				// Any failure while building the url image, including a bad decode or a
	    				// failed fetch step, is logged under #1043; the method then goes on to
	    				// print and to the border step.
	    				logError("#1043 " + e);
	    			}
	    		}
	    		else if (oStyle.binData.equals("stream")) {
	    			// binData "stream": the object text holds base64 image bytes, with CRLF line
	    			// breaks removed before decoding. A decode failure is logged and the object is
	    			// skipped entirely, borders included.
	    			text = obj.getText();
	    			byte []imageBytes = null;
	    			try {
	    				imageBytes = Base64.decode(text.replaceAll("\r\n", "").getBytes());
	    			} catch (java.lang.Exception e) {
	    				logError("#1045 " + e);
	    				return;
	    			}
	    			int width = obj.width;
	    			int height = obj.height;
	    			BufferedImage image;
	    			// ImageIO.read returns null when no reader knows the format, and then the box
	    			// size is kept, as in the url branch.
	    			if (oStyle.imgConstRate && (image = ImageIO.read(new ByteArrayInputStream(imageBytes))) != null) {
	    				double imageWidth = image.getWidth() * 72.0 / 96.0;
	    				double imageHeight = image.getHeight() * 72.0 / 96.0;
	    				double scale = fitImageScale(obj, image);
	    				width = (int)(imageWidth * scale);
	    				height = (int)(imageHeight * scale);
	    				String imageAlign = cellAlignment(oStyle.imgAlign);
	    				int alignX = Integer.parseInt(imageAlign.substring(0, 1));
	    				int alignY = Integer.parseInt(imageAlign.substring(2));
	    				left = horizontalOffset(alignX, left, obj.width, width);
	    				top = verticalOffset(alignY, top, obj.height, height);
	    			}
	    			// The decoded bytes are written to a new file under the image path, and the
	    			// img points at the call tag endpoint with nameTag set to the value
	    			// AICipherAES128.encrypt returns for that full file path.
	    			String fileName = createImageFileName();
	    			String imagePath = AIScriptManager.aiURL.getImagePath();
	    			String nameTag = AICipherAES128.encrypt(imagePath + fileName);
	    			StringBuilder imageUrl = new StringBuilder();
	    			imageUrl.append(request.getURL2());
	    			imageUrl.append(AIScriptManager.aiURL.getFlashCallTag());
	    			if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
	    				imageUrl.append("&nameTag=");
	    			}
	    			else {
	    				imageUrl.append("?nameTag=");
	    			}
	    			imageUrl.append(nameTag);
	    			try {
	    				// try-with-resources closes the stream; a failed write is only logged, so
	    				// the img element is still written.
	    				try (FileOutputStream fileStream = new FileOutputStream(imagePath + fileName)) {
	    					fileStream.write(imageBytes);
	    				}
	    			} catch (java.lang.Exception e) {
	    				logError("#1055 " + e);
	    			}
	    			output.append("<img src=\"");
	    			output.append(escapeHtmlAttribute(imageUrl.toString()));
	    			output.append("\"");
	    			output.append(" alt=\" \" style=\"position:absolute;left:").append(left).append("pt;top:").append(top).append("pt;");
	    			output.append("width:").append(width).append("pt;height:").append(height).append("pt");
	    			// In this branch a type 9 image is always at z-index -9 and ignores
	    			// imageZIndex, unlike the url branch.
	    			if (type == 9) {
	    				output.append(";z-index:-9\"/>\r\n");
	    			}
	    			else if (oStyle.imageZIndex.equals("")) {
	    				output.append(";z-index:10\"/>\r\n");
	    			}
	    			else {
	    				int zIndex = AIFunction.atoi(oStyle.imageZIndex);
	    				if (zIndex != 0) {
	    					output.append(";z-index:").append(zIndex).append("\"/>\r\n");
	    				}
	    				else {
	    					output.append(";z-index:10\"/>\r\n");
	    				}
	    			}
	    		}
	    		else if (oStyle.binData.equals("file")) {
	    			obj.getText();
	    		}
	    		else {
	    			// Any other binData value is a key into the style info's embedded binary data;
	    			// an unknown key returns without output. The decode, file and URL steps match
	    			// the stream branch.
	    			binData = styleInfo.getBinData(oStyle.binData);
	    			if (binData == null) return;
	    			byte []imageBytes = null;
	    			try {
	    				imageBytes = Base64.decode(binData.data.replaceAll("\r\n", "").getBytes());
	    			} catch (java.lang.Exception e) {
	    				logError("#1001 " + e);
	    				return;
	    			}
	    			int width = obj.width;
	    			int height = obj.height;
	    			BufferedImage image;
	    			if (oStyle.imgConstRate && (image = ImageIO.read(new ByteArrayInputStream(imageBytes))) != null) {
	    				double imageWidth = image.getWidth() * 72.0 / 96.0;
	    				double imageHeight = image.getHeight() * 72.0 / 96.0;
	    				double scale = fitImageScale(obj, image);
	    				width = (int)(imageWidth * scale);
	    				height = (int)(imageHeight * scale);
	    				String imageAlign = cellAlignment(oStyle.imgAlign);
	    				int alignX = Integer.parseInt(imageAlign.substring(0, 1));
	    				int alignY = Integer.parseInt(imageAlign.substring(2));
	    				left = horizontalOffset(alignX, left, obj.width, width);
	    				top = verticalOffset(alignY, top, obj.height, height);
	    			}
	    			String fileName = createImageFileName();
	    			String imagePath = AIScriptManager.aiURL.getImagePath();
	    			String nameTag = AICipherAES128.encrypt(imagePath + fileName);
	    			StringBuilder imageUrl = new StringBuilder();
	    			imageUrl.append(request.getURL2());
	    			imageUrl.append(AIScriptManager.aiURL.getFlashCallTag());
	    			if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
	    				imageUrl.append("&nameTag=");
	    			}
	    			else {
	    				imageUrl.append("?nameTag=");
	    			}
	    			imageUrl.append(nameTag);
	    			try {
	    				try (FileOutputStream fileStream = new FileOutputStream(imagePath + fileName)) {
	    					fileStream.write(imageBytes);
	    				}
	    			} catch (java.lang.Exception e) {
	    				logError("#1020 " + e);
	    			}
	    			output.append("<img src=\"");
	    			output.append(escapeHtmlAttribute(imageUrl.toString()));
	    			output.append("\"");
	    			output.append(" alt=\" \" style=\"position:absolute;left:").append(left).append("pt;top:").append(top).append("pt;");
	    			output.append("width:").append(width).append("pt;height:").append(height).append("pt");
	    			if (type == 9) {
	    				output.append(";z-index:-9\"/>\r\n");
	    			}
	    			else if (oStyle.imageZIndex.equals("")) {
	    				output.append(";z-index:10\"/>\r\n");
	    			}
	    			else {
	    				int zIndex = AIFunction.atoi(oStyle.imageZIndex);
	    				if (zIndex != 0) {
	    					output.append(";z-index:").append(zIndex).append("\"/>\r\n");
	    				}
	    				else {
	    					output.append(";z-index:10\"/>\r\n");
	    				}
	    			}
	    		}
	    		// The image markup is printed and the buffer reset before the border step, so the
	    		// border script that drawBorders appends starts from an empty buffer.
	    		try {
	    			out.print(output.toString());
	    		}
	    		catch(java.lang.Exception e) {
	    			logError("#9991 " + e);
	    		}
	    		output.setLength(0);
	    	}
	    	else if(type == 9) 
	    	{
				output.append("<div style=\"background: url('");
				output.append(obj.getText()).append("')");
				output.append(";position:absolute;left:").append(left).append("pt;top:").append(top).append("pt;");
				output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;"); 
				output.append("background-size:contain;");
				output.append("-webkit-background-size:contain;");
				output.append("-moz-background-size:contain;");
				output.append(";z-index:-9\">\r\n");
				output.append("</div>\r\n");
            	try {
                    out.print(output.toString());
                }
                catch(java.io.IOException e) {
                	logError("#9992 " + e);
                }
				output.setLength(0);	    	
			}
	    	else if (type == 6)
	    	{
				// Charts: binData.type 2 or 6 gets the "JFreeChart" label, 7 gets "ChartDirector",
				// and anything else "AIChart"; the label picks which image class renders the
				// chart.
				binData = styleInfo.getBinData(oStyle.binData);
            	text = obj.getText();
            	// Without embedded data a chart writes nothing.
            	if (binData == null) return;
            	String chartEngine;
            	if (binData.type == 2 || binData.type == 6) { 
            		chartEngine = "JFreeChart";
            	}
            	else if (binData.type == 7) {
            		chartEngine = "ChartDirector";
            	}
            	else {
            		chartEngine = "AIChart";
            	}
            	
            	// When the report is loaded from a file, the chart is inlined from obj.value as a
            	// base64 data URI, PNG for binData type 7 and JPEG otherwise, and the method
            	// returns without rendering.
            	if(scriptManager.reportFile != null) {
            		String chartType = "png";
            		if(chartEngine.equals("JFreeChart") || chartEngine.equals("AIChart"))
            			chartType = "jpeg";
                    output.append(String.format("<img src='data:image/%s;base64,%s' " +
                    		"alt=' ' style='position:absolute;left:%dpt;top:%dpt;z-index:20'/>\r\n", chartType, obj.value, left, top));
            		out.print(output.toString());
            		output.setLength(0);
            		return;
            	}
            	
            	// render("URL") returns finished markup for the chart; a failure is logged and the
            	// chart is skipped.
            	if (chartEngine.indexOf("JFreeChart") != -1) {
            		JFreeChartImage jfreeChartImage = new JFreeChartImage(left, top, obj.width, obj.height, text, binData.data, request, oStyle, styleInfo, obj.getName());
    	            try {
    	        		output.append(jfreeChartImage.render("URL"));
    	            } catch (java.lang.Exception e) {
    	            	logError("#9993 " + e);
                        return;
    	            }
            	}
            	else if(chartEngine.indexOf("ChartDirector") != -1) {            		
            		ChartDirectorImage chartDirectorImage = new ChartDirectorImage(left, top, obj.width, obj.height, text, binData.data, request, oStyle, styleInfo, obj.getName());
    	            try {
    	        		output.append(chartDirectorImage.render("URL"));
    	            } catch (java.lang.Exception e) {
    	            	logError("#9993 " + e);
    	            	return;
    	            }
            	} else {
                	GenericChartImage generalImage = new GenericChartImage(left, top, obj.width, obj.height, text, binData.data, request, oStyle, styleInfo, obj.getName());
    	            try {
    	        		output.append(generalImage.render("URL"));
    	            } catch (java.lang.Exception e) {
    	            	logError("#9993 " + e);
    	            	return;
    	            }
            	}
            	// isVmlMode is only read into a local; chart output is the same in both modes.
            	boolean isVmlMode = vmlMode;
                try {
                    out.print(output.toString());
                }
                catch(java.io.IOException e) {
                	logError("#9995 " + e);
                }
				output.setLength(0);
	    	}
        	else if(type == 7) {
        		// Barcodes follow the chart pattern: no embedded data means no output, and a
        		// report loaded from a file inlines obj.value as a JPEG data URI sized to the
        		// object.
        		binData = styleInfo.getBinData(oStyle.binData);
            	text = obj.getText();
            	if (binData == null) return;

            	if(scriptManager.reportFile != null) {
                    output.append(String.format("<img src='data:image/%s;base64,%s' " +
                    		"alt=' ' style='position:absolute;left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:30'/>\r\n",
                    		"jpeg", obj.value, left, top, obj.getWidth(), obj.getHeight()));
            		out.print(output.toString());
            		output.setLength(0);
            		return;
            	}
            					
            	// Unlike charts, a barcode whose render fails is only logged; printing still
            	// happens below.
            	BarcodeImageBuilder chartImage = new BarcodeImageBuilder(left, top, obj.width, obj.height, text, binData.data, request);
                try {
            		output.append(chartImage.render("URL"));
                } catch (java.lang.Exception e) {
                	logError("#9996 " + e);
                }                
            	try {
	                out.print(output.toString());
	            }
	            catch(java.io.IOException e) {
	            	logError("#9997 " + e);
	            }                

	            output.setLength(0);	    	
        	}
        	else 
	    	{ List textLineInfo = obj.getTextLineInfo(styleInfo);
				AIParaShape paraShape;
				AICharShape charShape;
				AIBorderShape borderShape; 
				int fillColor;

		    	borderShape = styleInfo.getBorderShape(oStyle.borderShape);
	            fillColor = oStyle.fillColor;

			    // Shape stroke width: a zero width becomes 3 for border type 8 and 1 otherwise; a
			    // non-zero width gets 1 added, so 0.5 becomes 1.5. The three-argument drawObject
			    // does not add the 1.
			    double lineWidth = borderShape.width;

			    if (lineWidth == 0) {
					if (borderShape.type == 8) lineWidth = 3;
					else lineWidth = 1;
			    }
			    else {
					lineWidth = lineWidth + 1;
			    }
			    DecimalFormat np = new DecimalFormat("0.00");

			    // Shape types: 1 rectangle, 2 round rectangle, 3 ellipse, 4 line; coordinates go from pt to px (96/72)
			    if (type == 1)
				{
					// A VML rect carries its own fill and stroke. fillColor -1 means unfilled,
					// border type 0 means no stroke, type 3 is dotted and types 4 and 5 are
					// dashed.
					if (vmlMode) {
						output.append("<v:rect style=\"position:absolute;");
						output.append("left:").append(left).append("pt;top:").append(top).append("pt;");
						output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;z-index:40"); 
						// With text, mso-wrap-style:tight is added and the style attribute closes
						// there; the v:textbox is written into the element later.
						if (textLineInfo != null) {
							output.append(";mso-wrap-style:tight").append("\"");
						}
						else {
							output.append("\"");
						}
						if (fillColor == -1) output.append(" filled=\"f\""); 
						else {
							output.append(" fillcolor=\"").append(AIFunction.getRGBString(fillColor)).append("\"");
						}
						if (borderShape.type == 0) {
							output.append(" stroked=\"f\">\r\n"); 
						}					
						else {
							output.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\"").append(" strokeweight=\"").append(lineWidth).append("pt\">\r\n");
						}					
						if (borderShape.type == 3) {
							output.append("<v:stroke dashstyle=\"dot\" />");
						}
						else if (borderShape.type == 4 || borderShape.type == 5) {
							output.append("<v:stroke dashstyle=\"dash\" />");
						}
					}
					else {
			        	// On canvas a rectangle is drawn only when it has a border, so a
			        	// borderless rectangle is filled only by the fillColor call in the text
			        	// section, and only when it has text.
			        	if (borderShape.type != 0) {
				        	output.append("drawRect2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
				        	output.append(np.format(obj.width * 96.0/72.0)).append(", ").append(np.format(obj.height * 96.0/72.0)).append(", ");
				        	output.append(np.format(lineWidth*96.0/72.0)).append(", ");
				        	output.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\", ");
				            // An empty color string means no fill; the border type is passed last
				            // so the drawing function can pick a line style.
				            if (fillColor == -1) {
				                output.append("\"\",").append(borderShape.type).append(");\r\n");				                    
				            }
				            else {
				                output.append("\"").append(AIFunction.getRGBString(fillColor)).append("\",").append(borderShape.type).append(");\r\n");
				            }
			        	}
					}
			    }
			    else if (type == 2)
				{
					// VML arcsize is a fraction of the shorter side: arcSize 10 on a 40 by 80pt
					// box gives 1000 / 80 = 12 (integer division), written as "#0.12". Values
					// above 50 are capped at 50.
					int arcSize = oStyle.arcSize; 
					if (vmlMode) {
						arcSize = arcSize * 100;
						if (obj.width < obj.height)	arcSize = arcSize / (obj.width << 1);
						else arcSize = arcSize / (obj.height << 1);
						
						if (arcSize > 50) arcSize = 50;
	
						output.append("<v:roundrect style=\"position:absolute;");
						output.append("left:").append(left).append("pt;top:").append(top).append("pt;");
						output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;z-index:40");
						if (textLineInfo != null) {
							output.append(";mso-wrap-style:tight").append("\"");
						}
						else {
							output.append("\"");
						}
						output.append(" arcsize=\"#").append((double)arcSize/100).append("\"");
						if (fillColor == -1) output.append(" filled=\"f\"");
						else {
							output.append(" fillcolor=\"").append(AIFunction.getRGBString(fillColor)).append("\"");
						}
						if (borderShape.type == 0) {
							output.append(" stroked=\"f\">\r\n"); 
						}					
						else {
							output.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\"").append(" strokeweight=\"").append(lineWidth).append("pt\">\r\n");
						}			
				
						if (borderShape.type == 3) {
							output.append("<v:stroke dashstyle=\"dot\" />");
						}
						else if (borderShape.type == 4 || borderShape.type == 5) {
							output.append("<v:stroke dashstyle=\"dash\" />");
						}
					}
					else {
					    	output.append("drawRoundRect2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
					    	output.append(np.format(obj.width * 96.0/72.0)).append(", ").append(np.format(obj.height * 96.0/72.0)).append(", ");
					    	// On canvas the corner radius is half the arc size in pixels: arcSize
					    	// 10 gives 10 * 96 / 72 / 2 = 6.67.
					    	output.append(np.format(arcSize*96.0/72.0/2)).append(", ");
					    	output.append(np.format(lineWidth*96.0/72.0)).append(", ");
			        		// Rounded rectangles are drawn on canvas even with no border; an empty
			        		// stroke color string tells the function to skip the outline.
			        		if (borderShape.type == 0) {
						    	output.append("\"\", ");
			        		}
			        		else {
						    	output.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\", ");
			        		}
				            if (fillColor == -1) {
				                output.append("\"\",").append(borderShape.type).append(");\r\n");				                    
				            }
				            else {
				                output.append("\"").append(AIFunction.getRGBString(fillColor)).append("\",").append(borderShape.type).append(");\r\n");
				            }
					}
			    }
			    else if (type == 3)
				{
					if (vmlMode) {
						output.append("<v:oval style=\"position:absolute;");
						output.append("left:").append(left).append("pt;top:").append(top).append("pt;");
						output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;z-index:40");
						if (textLineInfo != null) {
							output.append(";mso-wrap-style:tight").append("\"");
						}
						else {
							output.append("\"");
						}
						if (fillColor == -1) output.append(" filled=\"f\"");
						else {
							output.append(" fillcolor=\"").append(AIFunction.getRGBString(fillColor)).append("\"");
						}
						if (borderShape.type == 0) {
							output.append(" stroked=\"f\">\r\n"); 
						}					
						else {
							output.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\"").append(" strokeweight=\"").append(lineWidth).append("pt\">\r\n");
						}
						if (borderShape.type == 3) {
							output.append("<v:stroke dashstyle=\"dot\" />");
						}
						else if (borderShape.type == 4 || borderShape.type == 5) {
							output.append("<v:stroke dashstyle=\"dash\" />");
						}
					}
					else {
				    	// Ellipses take the bounding box in pixels, the same way as rectangles.
				    	output.append("drawEllipse2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
				    	output.append(np.format(obj.width * 96.0/ 72.0)).append(", ").append(np.format(obj.height * 96.0/ 72.0)).append(", ");
				    	output.append(np.format(lineWidth*96.0/72.0)).append(", ");
		        		if (borderShape.type == 0) {
					    	output.append("\"\", ");
		        		}
		        		else {
					    	output.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\", ");
		        		}
			            if (fillColor == -1) {
			                output.append("\"\",").append(borderShape.type).append(");\r\n");				                    
			            }
			            else {
			                output.append("\"").append(AIFunction.getRGBString(fillColor)).append("\",").append(borderShape.type).append(");\r\n");
			            }
					}
			    }
			    else if (type == 4)
				{
				  // The line's far end is the bottom-right corner of its box, relative to the
				  // table origin.
				  int toX = obj.left + obj.width - offsetX;
				  int toY = obj.top + obj.height - offsetY;
				  boolean isFlip;
				  // flip swaps the vertical ends, so the line goes from bottom-left to top-right
				  // instead of top-left to bottom-right.
				  isFlip = oStyle.flip;
					if (vmlMode) {
						output.append("<v:line style=\"position:absolute;");
						output.append("left:").append("0pt;top:").append("0pt;");
						output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;"); 
						if (isFlip) output.append("flip:y;");
						output.append("z-index:40\"");
						// The VML line sits at 0,0 in its container and puts the real endpoints
						// into from and to.
						output.append(" from=\"").append(left).append("pt,").append(top).append("pt\" to=\"").append(toX).append("pt,").append(toY).append("pt\"");
						if (borderShape.type == 0) {
							output.append(" stroked=\"f\" o:insetmode=\"auto\">\r\n"); 
						}					
						else {
							output.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\"").append(" strokeweight=\"").append(lineWidth).append("pt\" o:insetmode=\"auto\">\r\n");
						}			
				
						if (borderShape.type == 3) {
							output.append("<v:stroke dashstyle=\"dot\" />");
						}
						else if (borderShape.type == 4 || borderShape.type == 5) {
							output.append("<v:stroke dashstyle=\"dash\" />");
						}
					}
					else {
						// On canvas, flip draws from (left, toY) to (toX, top); otherwise from
						// (left, top) to (toX, toY).
						if (isFlip) {
					    	output.append("drawLine2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(toY * 96.0/ 72.0)).append(", ");
					    	output.append(np.format(toX * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
						}
						else {
					    	output.append("drawLine2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
					    	output.append(np.format(toX * 96.0/72.0)).append(", ").append(np.format(toY * 96.0/ 72.0)).append(", ");					
						}
				    	output.append(np.format(lineWidth*96.0/72.0)).append(", ");
		        		if (borderShape.type == 0) {
					    	output.append("\"\");\r\n");
		        		}
		        		else {
					    	output.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\");\r\n");
		        		}
					}					
			    }

			    // The text block's height is each paragraph's height (the field width) scaled by
			    // lineSpacing percent, except the last, which counts once. Three 12pt paragraphs
			    // at 160% give 12*1.6 + 12*1.6 + 12 = 50.4pt.
			    if (textLineInfo != null && textLineInfo.isEmpty() == false) 
				{ int paraCount = textLineInfo.size();
					TextParagraph para;
					TextRun run;
					double textHeight = 0;
					
					paraShape = styleInfo.getParaShape(oStyle.paraShape);
						
					for (int k = 0; k < paraCount; k++) { 
						if(k == paraCount - 1) 
							textHeight += ((TextParagraph)textLineInfo.get(k)).width;  
						else 
							textHeight += ((TextParagraph)textLineInfo.get(k)).width * paraShape.lineSpacing / 100.0F; 
					}
	

					// The VML text box insets depend on the shape. A rectangle uses 2pt on each
					// side, and middle alignment adds half the free height: a 100pt box with
					// 50.4pt of text gets a top inset of 2 + 24.8 = 26.8pt.
					if (vmlMode) {
						double topoffset = 0, rightoffset = 0, leftoffset = 0, bottomoffset = 0;
					    if (type == 1) {
							bottomoffset = 2;
							topoffset = 2;
							rightoffset = 2;
							leftoffset = 2;							
							if (oStyle.vertAlign == 1) {
								topoffset = 2 + ((double)obj.height - textHeight)/2;
							}
							else if (oStyle.vertAlign == 2) {
								topoffset = 2 + (obj.height - textHeight);
							}						
					    }
					    else if (type == 2) {
					    	// Rounded rectangles keep 2pt insets below arcSize 12 and otherwise
					    	// use a sixth of the arc size, and the height left for alignment loses
					    	// a third of the arc size.
					    	if (oStyle.arcSize < 12) {
								bottomoffset = 2;
								topoffset = 2;
								rightoffset = 2;
								leftoffset = 2;								
					    	}
					    	else {
								bottomoffset = (double)oStyle.arcSize/6;
								topoffset = (double)oStyle.arcSize/6;
								rightoffset = (double)oStyle.arcSize/6;
								leftoffset = (double)oStyle.arcSize/6;
					    	}
							if (oStyle.vertAlign == 1) {
								topoffset = topoffset + ((double)obj.height - (double)oStyle.arcSize/3 - textHeight)/2;
							}
							else if (oStyle.vertAlign == 2) {
								topoffset = topoffset + (obj.height - (double)oStyle.arcSize/3 - textHeight);
							}						
					    }
					    else if (type == 3) {
					    	// Ovals use a sixth of each dimension as inset (2pt below 12pt), and
					    	// alignment works within two thirds of the height, the part left after
					    	// both insets.
					    	if (obj.width < 12) {
								rightoffset = 2;
								leftoffset = 2;
					    	}
					    	else {
								leftoffset = rightoffset = (double)obj.width/6;
					    	}

					    	if (obj.height < 12) {
								bottomoffset = 2;
								topoffset = 2;
					    	}
					    	else {
								topoffset = bottomoffset = (double)obj.height/6;
					    	}
							if (oStyle.vertAlign == 1) {
								topoffset = topoffset + ((double)obj.height*2/3 - textHeight)/2;
							}
							else if (oStyle.vertAlign == 2) {
								topoffset = topoffset + ((double)obj.height*2/3 - textHeight);
							}			
					    }					
						output.append("  <v:textbox inset=\"").append(leftoffset).append("pt,").append(topoffset).append("pt,").append(rightoffset).append("pt,").append(bottomoffset).append("pt\">\r\n");
						// paraShape.align 1 centers and 2 right-aligns; any other value is
						// left-aligned.
						if (paraShape.align == 1) {
							output.append("   <div style='text-align:center;z-index:40;'>\r\n");
						}
						else if (paraShape.align == 2) {
							output.append("   <div style='text-align:right;z-index:40;'>\r\n");
						}
						else {
							output.append("   <div style='text-align:left;z-index:40;'>\r\n");
						}

						int chCount1;
						for (int j1 = 0; j1 < paraCount; j1++) { 						
					    	para = (TextParagraph)textLineInfo.get(j1);
					    	chCount1 = para.getRunCount();
							for (int k1 = 0; k1 < chCount1; k1++) {
								run = para.getRun(k1);
								charShape = styleInfo.getCharShape(run.getStyle());
		
				            	// Font size in pixels for WYSIWYG mode; an 8pt font is written as
				            	// 11px rather than 10.67px.
				            	float emSize = (float) (charShape.height * 96.0/72.0);
				            	if (charShape.height == 8) {
				            		emSize = 11.0f;
				            	}

								StringBuilder style = new StringBuilder();
								style.append("color:").append(AIFunction.getRGBString(charShape.fontColor)).append(";");
								// With WYSIWYG set, sizes go out in whole pixels; otherwise the
								// point size is kept.
								if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									style.append("font-size:").append(String.format("%.0f", emSize)).append("px;");
								}								
								else
									style.append("font-size:").append(np.format(charShape.height)).append("pt;");
								if (charShape.bold) {
									style.append("font-weight:700;");
								}
								if (charShape.italic) {
									style.append("font-style:italic;");
								}
								if (charShape.underline) {
									style.append("text-decoration:underline;text-underline-style:single;");
								}
								// The font face is attribute-escaped because it is written inside
								// the double-quoted style attribute.
								style.append("font-family:").append(escapeHtmlAttribute(styleInfo.getFontFace(charShape.fontface)));
								
								output.append("   <font style=\"").append(style).append("\">");
								// Spaces become &nbsp; so runs keep their spacing in HTML; WYSIWYG
								// mode also trims trailing whitespace from each run.
								if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
									output.append(AIFunction.trimRight(run.getText().replaceAll("&", "&amp").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
								else
									output.append(run.getText().replaceAll("&", "&amp").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
								output.append("</font>\r\n");
							} 
							// A line break goes between paragraphs and after a paragraph marked as
							// wrapped, so a wrapped last line still ends with a break.
							if (j1 < (paraCount - 1) || para.wrapped) {
								output.append("<br/>");
					    	}
						} 
						output.append("   </div>\r\n").append("  </v:textbox>\r\n");
					}
					else {
						int curLeft = 0;
						int temp;
						int curTop = 0;
						if (paraShape.align != 0) {
							int alignType = paraShape.align;
						}

					    // Canvas text top: vertAlign 0 starts at top plus topMargin. 2 aligns the
					    // block's bottom to the box bottom minus bottomMargin. Any other value
					    // centers it: top 10, height 100 and text 50.4 give 10 + 24.8, truncated
					    // to 34.
					    if (oStyle.vertAlign == 0) {
							curTop = top + paraShape.topMargin;
					    }
						else if (oStyle.vertAlign == 2) {
							temp = (int)obj.top + obj.height - offsetY;
							curTop = (int)(temp - textHeight - paraShape.bottomMargin);
							// When the text is taller than the box, the computed top would sit
							// above the box, so it falls back to top plus topMargin.
							if (curTop < top) {
								curTop = top + paraShape.topMargin;
							}
						}						
						else {
							curTop = (int)(top + ((double)obj.height - textHeight)/2); 
							if (curTop < top) {
								curTop = top + paraShape.topMargin;
							}
						}

						// Rounded rectangles and ovals fill themselves in their draw call; every
						// other text-bearing shape gets its fill here, painted before the text so
						// the text lands on top.
						if (fillColor != -1 && type != 2 && type != 3) {
							output.append("fillColor(").append(np.format(left * 96.0/ 72.0)).append(", ");
							output.append(np.format(top*96.0/72.0)).append(",").append(np.format(obj.width*96.0/72.0)).append(",").append(np.format(obj.height*96.0/72.0)).append(",");
							output.append("\"").append(AIFunction.getRGBString(fillColor)).append("\");\r\n");
						}								

						boolean rotatedText = false;
					    // Rotated text sets the canvas rotation to the negated angle, draws
					    // through buildDrawTextCommands inside a box inset 2pt on each side, and
					    // then sets the rotation back with the opposite sign.
					    if (paraShape.rotation != 0) {
					    	rotatedText = true;
							output.append("setRotation(").append(-paraShape.rotation).append(");\r\n");
					    }
					    if (rotatedText) {
				        	output.append(buildDrawTextCommands(oStyle, textLineInfo, left + 2, top + 2, obj.width - 4, obj.height - 4));
					    	output.append("setRotation(").append(paraShape.rotation).append(");\r\n");
							// Write out and clear the buffer
							out.print(output.toString());
							output.setLength(0);
							return;
					    }

						int chCount1;
						for (int j1 = 0; j1 < paraCount; j1++) { 
					    	para = (TextParagraph)textLineInfo.get(j1);
					    	chCount1 = para.getRunCount();
					    	// Alignment 0, 3 and 4 start at the left margin. 2 right-aligns, using
					    	// para.indent as the line's extent; anything else centers it in the
					    	// box.
					    	if (paraShape.align == 0 || paraShape.align == 3 || paraShape.align == 4) {
						    	curLeft = left + paraShape.leftMargin;
					    	}
					    	else if (paraShape.align == 2) {
						    	curLeft = left + obj.width - (int)para.indent - paraShape.rightMargin;
					    	}
							else {
								curLeft = left + (int)(obj.width - (int)para.indent)/ 2;
							}

							for (int k1 = 0; k1 < chCount1; k1++) {
								run = para.getRun(k1);
								charShape = styleInfo.getCharShape(run.getStyle());
								String font = "";
								String bUnderline = "false";
								if (charShape.italic) {
									font = "italic ";
								}
								if (charShape.bold) {
									font = font + "bold ";
								}
								if (charShape.underline) {
									bUnderline = "true";
								}
						
								// Both branches build the same font text: subscript and
								// superscript runs (fontScript 1 and 2) use 70% of the height, so
								// a 10pt run gives "7.0pt " and a normal one "10pt ".
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
								    if (charShape.fontScript == 1 || charShape.fontScript == 2) 				    	
								    	font = font + charShape.height * 0.7 + "pt ";
									else
								    	font = font + charShape.height + "pt ";
								}
								else {
								    if (charShape.fontScript == 1 || charShape.fontScript == 2) 				    	
								    	font = font + charShape.height * 0.7 + "pt ";
									else
								    	font = font + charShape.height + "pt ";
								}
							    font = font + "'" + styleInfo.getFontFace(charShape.fontface) + "'";
								String fontColor = AIFunction.getRGBString(charShape.fontColor);
								String align = "left";							

								output.append("drawText(").append(np.format(curLeft * 96.0/72.0)).append(", ");
								
								// Subscripts move down by half the font height and superscripts up
								// by a quarter: a 10pt run moves by +5 and -2pt (integer
								// division).
								if (charShape.fontScript == 1) {
									temp = (int)(charShape.height/2);
									output.append(np.format((curTop + temp) *96.0/72.0)).append(", ");
								}
							    else if (charShape.fontScript == 2) {
				                	temp = (int)(charShape.height/4);
									output.append(np.format((curTop - temp) * 96.0/72.0)).append(", ");
							    }
								else {
									output.append(np.format(curTop * 96.0/72.0)).append(", ");
								}
 								// Run text and font text go through escapeJsString because they
 								// are placed inside double-quoted JavaScript arguments.
 								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) { 
						        	output.append("\"").append(escapeJsString(AIFunction.trimRight(run.getText()))).append("\", \"").append(escapeJsString(font));
								}
								else {
						        	output.append("\"").append(escapeJsString(run.getText())).append("\", \"").append(escapeJsString(font));
								}

								output.append("\", \"").append(fontColor).append("\", ").append("\"").append(align).append("\", \"").append(bUnderline).append("\", ");
								output.append("\"").append(charShape.height).append("\"");
		        				output.append(");\r\n");
								// Runs on a line are placed one after another, each advancing by
								// its spacing.
								curLeft = (int)(curLeft + run.spacing);
							} 
							// The next paragraph starts one line height down, scaled by
							// lineSpacing percent.
							curTop = (int)(curTop + para.width * paraShape.lineSpacing / 100.0F);
					    } 
					} 
				}			    

				// VML shape elements were left open so the text box could be nested inside; they
				// are closed here by type.
				if (vmlMode) {
				    if (type == 1) {
				    	output.append("</v:rect>\r\n");
				    }
				    else if (type == 2) {
				    	output.append("</v:roundrect>\r\n");
				    }				
				    else if (type == 3) {
				    	output.append("</v:oval>\r\n");
				    }				
				    else if (type == 4) {
				    	output.append("</v:line>\r\n");
				    }				
				}
            	try {
	                out.print(output.toString());
	            }
	            catch(java.io.IOException e) {
	            	logError("#9998 " + e);
	            }                
	            output.setLength(0);	    	

	    	}
	    	
	    	// Images get a frame when their style has a border shape or any side border;
	    	// drawBorders appends its markup to the buffer, which is printed here.
	    	if (type == 5 || type == 9) {
				if (oStyle.borderShape != 0) { 
					drawBorders(offsetX, offsetY, obj, table);
            	}
				else if (oStyle.leftBorder != 0 || oStyle.topBorder != 0 ||
					oStyle.rightBorder != 0 || oStyle.bottomBorder != 0 ) {
					drawBorders(offsetX, offsetY, obj, table);
            	}
            	try {
                    out.print(output.toString());
                }
	            catch(java.io.IOException e) {
	            	logError("#9998-2 " + e);
	            }
	            output.setLength(0);	    	

        	}
        }
        catch(Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

	
	/**
	 * Draws a table object's frame. A non-zero borderShape draws one rectangle in the object's own
	 * style; otherwise each non-zero side becomes its own line. The canvas is the table's name, or
	 * the title of a CrossTable2.
	 */
	private void drawBorders(int widthOffset, int heightOffset, AIDrawObj drawObj, AITable table)
	{
		AIObjectStyle objectStyle = this.styleInfo.getObjectStyle(drawObj.style);
		// CrossTable2 tables name their canvas by title and grids by tableName, matching the id
		// writeTable gave the canvas.
		String tableName = (table instanceof CrossTable2) ? ((CrossTable2)table).title : ((AITableGrid)table).tableName;
		
		if (this.vmlMode)
		{
			this.output.append("<!--[if gte vml 1]>\r\n");
		}
		else 
		{
			// The frame is drawn after the table's canvas element has been closed, so a new script
			// element selects that canvas again by its id.
			this.output.append("<script>\r\ninitCanvas(\"");
			this.output.append(tableName);
			this.output.append("\")\r\n");
		}
		
		AIDrawObj newDrawObj = null;
		
		if (objectStyle.borderShape != 0)
		{
			// A whole-box border becomes a type 1 rectangle copy of the object in the object's own
			// style.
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
				// The left side is a vertical line: width 0 and the object's full height, starting
				// at the object's top-left corner.
				newDrawObj = new AIDrawObj();
				newDrawObj.type = 4;
				newDrawObj.left = drawObj.left;
				newDrawObj.top = drawObj.top;
				newDrawObj.width = 0;
				newDrawObj.height = drawObj.height;
				
				// Each side line gets a copy of the object's style whose borderShape is that
				// side's border. The value addObjectStyle returns becomes the line's style, so the
				// three-argument drawObject looks up the side's own border.
				AIObjectStyle newObjectStyle = new AIObjectStyle(objectStyle);
				newObjectStyle.borderShape = objectStyle.leftBorder;
				newDrawObj.style = this.styleInfo.addObjectStyle(newObjectStyle);
				
				drawObject(widthOffset, heightOffset, newDrawObj);
			}
			if (objectStyle.rightBorder != 0)
			{
				newDrawObj = new AIDrawObj();
				newDrawObj.type = 4;
				// The right side starts at left + width, so a 100pt-wide object at left 20 gets
				// its right line at 120.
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
				// The top side is a horizontal line: height 0 and the object's full width.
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
				// The bottom side starts at top + height.
				newDrawObj.top = drawObj.top + drawObj.height;
				newDrawObj.width = drawObj.width;
				newDrawObj.height = 0;
				
				AIObjectStyle newObjectStyle = new AIObjectStyle(objectStyle);
				newObjectStyle.borderShape = objectStyle.bottomBorder;
				newDrawObj.style = this.styleInfo.addObjectStyle(newObjectStyle);
				
				drawObject(widthOffset, heightOffset, newDrawObj);
			}
		}
		
		// The wrapper opened at the start is closed the same way, a conditional comment end in VML
		// mode or the script end tag otherwise.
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
		// Unlike the four-argument drawObject, a non-zero width is used as is, without the added
		// 1.
		double lineWidth = borderShape.width;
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
		
		int left = drawObj.getLeft() - widthOffset;
		int top = drawObj.getTop() - heightOffset;
		DecimalFormat df = new DecimalFormat("0.00");
		if (drawObj.type == 1)
		{
			if (this.vmlMode)
			{
				this.output.append("<v:rect style=\"position:absolute;");
				// VML coordinates stay in points, relative to the table origin.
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
					// This VML element is closed right away because frames carry no text box.
					this.output.append(" stroked=\"f\">\r\n</v:rect>\n");
				}
				else 
				{
					this.output.append(String.format(" strokecolor=\"%s\" strokeweight=\"%spt\">\r\n</v:rect>\n", AIFunction.getRGBString(borderShape.lineColor), lineWidth));
				}
			}
			else 
			{
				// On canvas a borderless frame rectangle draws nothing.
				if (borderShape.type == 0) 
				{
					return;
				}
				
				// Frame rectangles use drawRect, which takes no border-type argument, unlike
				// drawRect2 for shapes.
				this.output.append(String.format("drawRect(%s, %s, ", df.format(left * 96.0 / 72.0), df.format(top * 96.0 / 72.0)));
				this.output.append(df.format(drawObj.width * 96.0 / 72.0) + ", " + df.format(drawObj.height * 96.0 / 72.0) + ", ");
				this.output.append(df.format(lineWidth * 96.0 / 72.0) + ", ");
				this.output.append(String.format("\"%s\", ", AIFunction.getRGBString(borderShape.lineColor)));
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
			// A side line's far end uses the same rule as the shape line: a vertical line has
			// width 0, so its x stays fixed.
			int endLeft = drawObj.left + drawObj.width - widthOffset;
			int endTop = drawObj.top + drawObj.height - heightOffset;
			
			int flip = 0;
			if (objectStyle.flip)
			{
				flip = 1;
			}
			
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
				// flip swaps the vertical ends, the same as for shape lines.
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
					
				// Border type 0 passes an empty color string for the stroke.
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
	 * Fetches an image over HTTP, forwarding the current request's cookies when the image is on
	 * the request's own host. Returns null, after logging, on any status other than 200 or on any
	 * exception.
	 */
	private BufferedImage fetchImage(String url)
	{
		HttpURLConnection connection = null;
		
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// The browser's cookies are forwarded only when the image host equals the request's
			// server name, ignoring case. Cookies with empty values are skipped, and the rest are
			// joined as "a=1; b=2; ".
			if (this.request.getRequest().getCookies() != null && connection.getURL().getHost().equalsIgnoreCase(this.request.getRequest().getServerName()))
			{
				Iterator iterator = Arrays.asList(this.request.getRequest().getCookies()).iterator();
				StringBuilder cookieString = new StringBuilder();
				while (iterator.hasNext())
				{
					Cookie cookie = (Cookie)iterator.next();
					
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
			
			try (InputStream imageStream = connection.getInputStream())
			{
				// ImageIO.read returns null when no installed reader knows the format, and that
				// null passes through to the caller.
				return ImageIO.read(imageStream);
			}
		}
		catch(Exception e)
		{
			this.logError("#1015 " + url + " " + e);
			return null;
		}
		finally
		{
			// The connection is disconnected on every path, including the early return for a
			// non-200 status.
			if (connection != null)
				connection.disconnect();
		}
	}
	
	/**
	 * Returns the scale that fits the image inside the object box without distortion: the smaller
	 * of the two box-to-image ratios, with the image size first converted from pixels to points.
	 */
	private static double fitImageScale(AIDrawObj drawObj, BufferedImage im)
	{
		// 96 dpi
		double width = im.getWidth() * (72.0/96);
		double height = im.getHeight() * (72.0/96);
		
		// Both ratios are below 1 when the image is larger than the box, so the image shrinks;
		// both above 1 makes it grow to fill the box.
		double widthRate = drawObj.width / width;
		double heightRate = drawObj.height / height;
		
		if (widthRate < heightRate)
			return widthRate;
		return heightRate;
	}
	
	/**
	 * Maps a 0 to 8 alignment code to "h,v", where each digit is 0, 1 or 2 and is read by
	 * horizontalOffset and verticalOffset. Code 4 and any unlisted value give "1,1", centered both
	 * ways.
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
	 * Moves a start position by the free space: 0 leaves it, 1 adds half, and any other value adds
	 * all of it. With sum 10, height 100 and content 60, that gives 10, 30 or 50; content taller
	 * than the box gives a negative shift.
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
	 * Horizontal twin of verticalOffset with the same rule: 0 keeps the left edge, 1 centers, and
	 * other values right-align.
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
	 * Appends a cell's text to the buffer. Text rotated by 90 or -90 degrees is drawn on its own
	 * canvas with drawText calls. Any other text becomes a div of runs, where each run that
	 * differs from the cell's base character style gets span, b, i, u, sub or sup tags.
	 */
	private void writeParagraph(AIObjectStyle os, List<TextParagraph> paragraphs, int width, int height)
	{
		AIParaShape paraShape = this.styleInfo.getParaShape(os.paraShape);
		
		if (paraShape.rotation == 90 || paraShape.rotation == -90)
		{
			paraShape = this.styleInfo.getParaShape(os.paraShape);
			// The rotated canvas covers the cell minus its paragraph margins: a 40 by 100pt inner
			// area becomes a 53 by 133px canvas after integer division.
			int fontHeight =  height - paraShape.topMargin - paraShape.bottomMargin;
		    int fontWidth = width - paraShape.leftMargin - paraShape.rightMargin;
			
			StringBuilder cellBuffer = new StringBuilder();
			
	        // A random number gives the canvas a distinct id for initCanvas; ids are not checked
	        // against each other.
	        Random r = new Random();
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
			
			// The canvas is rotated by the negated paragraph angle before the text calls, the same
			// sign convention the drawing code uses for shapes.
			int rotation = -paraShape.rotation;
			cellBuffer.append(String.format("setRotation(%d);\r\n", rotation));
			
			this.output.append(cellBuffer.toString());			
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
			
			// Each drawn border takes up room: 3pt for type 8, otherwise its width plus 1,
			// truncated to whole points.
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
			
			// topMargin is reused as the total vertical inset: the average of the top and bottom
			// border allowances plus both paragraph margins. Borders 2 and 2 with margins 1 and 1
			// give 2 + 1 + 1 = 4. leftMargin is computed the same way across the width.
			topMargin = (topMargin + bottomMargin) / 2 + paraShape.topMargin + paraShape.bottomMargin;
			
			leftMargin = (leftMargin + rightMargin) / 2 + paraShape.leftMargin + paraShape.rightMargin;
			
            // calculate text height
			int realHeight = 0;
			
			int textSize = paragraphs.size();
			// Text height: paragraphs before the last count with line spacing (getWidth(true)) and
			// the last without it, and 4pt is added after the loop.
			for (int colIndex = 0; colIndex < textSize; colIndex++)
			{
				TextParagraph paragraph = paragraphs.get(colIndex);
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
			
			// The div never grows past the space left inside the cell: a 20pt cell with a 4pt
			// inset and 22pt of text gets 16pt.
			if (realHeight > height - topMargin) 
			{
				realHeight = height - topMargin;
			}
            
            // A div exactly as tall as the cell is made 1pt shorter.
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
			
			// The cell's base character style, from its CSS class; runs are compared against it so
			// only differences get inline markup.
			AICharShape charShape = this.styleInfo.getCharShape(os.charShape);
			int paragraphSize = paragraphs.size();
			
			for (int c = 0; c < paragraphSize; c++)
			{
				TextParagraph paragraph = paragraphs.get(c);
			
				// maxHeight is filled only in WYSIWYG mode, where every run on a paragraph uses it
				// as its font size.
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
					
					// An empty paragraph takes its height from the cell's base style.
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
					
					// differenceFlag is a bit set. Bits 1, 2 and 4 (face, size, color) share one
					// styled span; 8 is bold, 16 italic, 32 underline and 128 sub- or superscript,
					// each with its own element. A run with no differences is written bare.
					int differenceFlag = charShape.getDifferenceFlag(charShapeStyle);
					if (differenceFlag != 0)
					{
						StringBuilder styleContainer = new StringBuilder();
						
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
									// Line height is the paragraph's lineSpacing percent; in
									// WYSIWYG mode the font size is the paragraph's largest run
									// height rather than this run's.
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
							
							// styleContainer is non-empty exactly when this span was opened,
							// because each of bits 1, 2 and 4 appends to it; the close at the end
							// of the run tests that same length.
							this.output.append(styleContainer + "'>");
						}
						
						if ((differenceFlag & 8L) == 8L)
						{
							// A bit set with the style turned off writes a span that resets the
							// inherited bold, italic or underline from the cell class.
							if (charShapeStyle.bold)
							{
								this.output.append("<b>");
							}
							else
							{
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
							// Ampersands are replaced first so the entities added afterwards are
							// not escaped again. WYSIWYG mode keeps spaces as they are, since its
							// div uses white-space:pre; the other mode turns them into &nbsp;.
							this.output.append(run.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
						}
						else 
						{
							String contentStr = run.getText();
							contentStr = contentStr.replaceAll("&", "&amp;").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
							this.output.append(contentStr);
						}
						
	
						// Closing tags follow the same bit tests and style values as the opening
						// ones, so each element opened for this run is closed within it.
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
				
				// A line break follows every paragraph but the last, and also a wrapped last
				// paragraph.
				if (c < paragraphSize - 1 || paragraph.wrapped)
				{
					this.output.append("<br/>");
				}
			}
					
			this.output.append("</div>");
		}
	}


    /**
     * Builds drawText calls for text on a canvas already rotated by the caller. Because the axes
     * are turned, the drawn x comes from top and height, and the drawn y from left and width. For
     * rotation 90 the offsets are positive; for any other rotation they are negated.
     */
    private String buildDrawTextCommands(AIObjectStyle textboxobject_style, List<TextParagraph> lines, int left, int top, int width, int height) {
        StringBuilder javascriptText = new StringBuilder();

        AIParaShape objectparaStyle = this.styleInfo.getParaShape(textboxobject_style.paraShape);
        if (lines != null && !lines.isEmpty()) {
            // Draw Text from Top to bottom
            int lineCount = lines.size();
            double drawtextheight = 0;
            // Calculate total string height
            for (int i = 0; i < lineCount; i++) {
                if (i == (lineCount - 1)) {
                    drawtextheight += lines.get(i).width;
                } else {
                    drawtextheight += (lines.get(i).width * objectparaStyle.lineSpacing / 100.0F);
                }
            }

            String align = "left";
            int curLineX = 0;
            int curLineY;
            // Left alignment with rotation 90 starts at left. Other rotations start at minus (left
            // + text height), with 2 or 3 extra points for two or more lines, and are clamped to
            // at most 0. One 12pt line at left 0 gives -12.
            if (objectparaStyle.align == 0) {  // left align
                if (objectparaStyle.rotation == 90) {
                    curLineY = left;
                } else {
                    if (lineCount == 1) {
                        curLineY = (int) -(left + drawtextheight);
                    } else {
                        if (lineCount == 2) {
                            curLineY = (int) -(left + drawtextheight + 2);
                        } else {
                            curLineY = (int) -(left + drawtextheight + 3);
                        }
                    }

                    if (curLineY > 0) {
                        curLineY = 0;
                    }
                }
            } else {
                // Right alignment with rotation 90 places the block at left + width - text height,
                // clamped to at least 0; other rotations use -(left + width).
                if (objectparaStyle.align == 2) {     // right align
                    if (objectparaStyle.rotation == 90) {
                        curLineY = (int) (left + width - drawtextheight);
                        if (curLineY < 0) {
                            curLineY = 0;
                        }
                    } else {
                        curLineY = -(left + width);
                    }
                } else {  // center align
                    // Centering with rotation 90 uses left plus half the free width, clamped to at
                    // least 0; other rotations use the negated far edge of a centered block,
                    // clamped to at most 0.
                    if (objectparaStyle.rotation == 90) {
                        curLineY = (int) (left + ((width - drawtextheight) / 2));
                        if (curLineY < 0) {
                            curLineY = 0;
                        }
                    } else {
                        curLineY = -(int) (left + ((width + drawtextheight) / 2));
                        if (curLineY > 0) {
                            curLineY = 0;
                        }
                    }
                }
            }

            DecimalFormat df = new DecimalFormat("0.00");
            for (int i = 0; i < lineCount; i++) {
                TextParagraph curLine = lines.get(i);
                int runCount = curLine.getRunCount();

                int curPixelX;
                // Each line's drawn x comes from the vertical alignment and curLine.indent. For
                // rotations other than 90: bottom gives top + height - indent, top gives top, and
                // center gives top + (height - indent) / 2, so top 0, height 100 and indent 40
                // give 30. Rotation 90 uses the negated forms.
                if (textboxobject_style.vertAlign == 2) {  // vertical Bottom Align
                    if (objectparaStyle.rotation == 90) {
                        curPixelX = -(top + height);
                    } else {
                        curPixelX = (int) (top + height - curLine.indent);
                    }
                } else {
                    if (textboxobject_style.vertAlign == 0) { // vertical Top Align
                        if (objectparaStyle.rotation == 90) {
                            curPixelX = (int) -(top + curLine.indent);
                        } else {
                            curPixelX = top;
                        }

                    } else { // vertical center Align
                        if (objectparaStyle.rotation == 90) {
                            curPixelX = (int) -(top + height - (height - curLine.indent) / 2.0F);
                        } else {
                            curPixelX = (int) (top + (height - curLine.indent) / 2.0F);
                        }
                    }

                }

                int currentX = curPixelX;
                for (int j = 0; j < runCount; j++) {
                    TextRun aStr = curLine.getRun(j);
                    String strText = "";

                    AICharShape aRunChar = this.styleInfo.getCharShape(aStr.getStyle());

                    // Pixel font size for WYSIWYG mode, with 8pt written as 11px as in the cell
                    // styles.
                    float fontSize = (float) (aRunChar.height * 96.0 / 72.0);
                    if (aRunChar.height == 8) {
                        fontSize = 11;
                    }

                    if (aRunChar.italic == true) {
                        strText = strText + "italic ";
                    }
                    if (aRunChar.bold == true) {
                        strText = strText + "bold ";
                    }
                    String underline = "false";
                    if (aRunChar.underline == true) {
                        underline = "true";
                    }

                    // WYSIWYG mode sizes fonts in whole pixels and other modes in points, the same
                    // as in the drawObject text paths.
                    if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                        strText = strText + String.format("%.0f", fontSize) + "px " ;
                    } else {
                        strText = strText + aRunChar.height + "pt ";
                    }
                    strText += ("'" + this.styleInfo.getFontFace(aRunChar.fontface) + "'");

                    String fontColor = AIFunction.getRGBString(aRunChar.fontColor);
                    javascriptText.append("drawText(" + df.format(currentX * 96.0 / 72.0) + ", ");
                    javascriptText.append(df.format(curLineY * 96.0 / 72.0) + ", ");

                    if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                        javascriptText.append("\"" + escapeJsString(AIFunction.trimRight(aStr.getText())) + "\", \"" + strText + "\", \"" + fontColor + "\", \"" + align + "\", \"" + underline + "\", \"" + aRunChar.height +"\");\r\n");
                    } else {
                        javascriptText.append("\"" + escapeJsString(aStr.getText()) + "\", \"" + strText + "\", \"" + fontColor + "\", \"" + align + "\", \"" + underline + "\", \"" + aRunChar.height +"\");\r\n");
                    }
                    // Runs on a line advance along the drawn x by their spacing, and each new line
                    // moves the drawn y by its height with spacing.
                    currentX += aStr.spacing;
                }

                curLineY += curLine.getWidth(true);
            }
        }
        return javascriptText.toString();
    }

    /**
     * Escapes the five HTML special characters. A null value returns null rather than the text
     * "null".
     */
    static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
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
	 * Writes the doctype, version comment, html and head elements, meta tags, script and
	 * stylesheet links, the cell style block and the closing head tag. It reads language,
	 * compatibleIE8Mode and ie9Mode, so write must set those first.
	 */
	@SneakyThrows
	private void writeHeader() {
		// Write doctypeinfo
		this.output.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");

		// A version value containing "/" is written as is; otherwise a fixed version text is
		// written.
		if (AIScriptManager.AIManagerVersion.indexOf("/") != -1) {
			String version = AIScriptManager.AIManagerVersion;
			this.output.append(String.format("<!-- AIReport Version=%s -->\r\n", version));
		} else {
			this.output.append("<!-- AIReport Version=5.5.0.00 -->\r\n");
		}

		// Trial Version of License Option
		String trialstr = "Trial 여부=TRUE";
		String trialEndStr = "Trial 기간 만료일=";
		String finalReleaseDateStr = "최종배포일=";
		// When the license config contains the first marker, the eight characters after each of
		// the other two markers are copied into a comment.
		if (LicenseChecker.config != null && LicenseChecker.config.indexOf(trialstr) != -1) {
			int trialEndIndex = LicenseChecker.config.indexOf(trialEndStr);
			int finalReleaseIndex = LicenseChecker.config.indexOf(finalReleaseDateStr);
			String trialExpirationDate = LicenseChecker.config.substring(trialEndIndex + trialEndStr.length(), trialEndIndex + trialEndStr.length() + 8);
			String finalReleaseDate = LicenseChecker.config.substring(finalReleaseIndex + finalReleaseDateStr.length(), finalReleaseIndex + finalReleaseDateStr.length() + 8);
			this.output.append(String.format("<!-- TrialExpiredDate=%s / 최종배포일자=%s -->\r\n", trialExpirationDate, finalReleaseDate));
		}

		// Start Header Content
		if (request.getBrowser().indexOf("MSIE") != -1) {
			this.output.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
		} else {
			this.output.append("<html lang=\"ko\" xmlns:v=\"urn:schemas-microsoft-com:vml\">\r\n<head>\r\n");
        }

		this.output.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\r\n");
		this.output.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n");
		this.output.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" />\r\n");

		String lastTitle;
		if (LicenseChecker.config != null) {
			// The default title is the config text from the end of one marker up to two characters
			// before another; with no config a fixed title is used.
			lastTitle = LicenseChecker.config.substring(LicenseChecker.config.indexOf("업무명=") + "업무명=".length(), LicenseChecker.config.indexOf("언어=") - 2);
		} else {
			lastTitle = "디자이너 미리보기";
		}
		// A page title from the request replaces the default and is HTML-escaped, because it goes
		// between title tags.
		if (request.pageTitle.equals("")) {
			this.output.append(String.format("<title>%s</title>\r\n", lastTitle));
		} else {
            this.output.append(String.format("<title>%s</title>\r\n", escapeHtml(request.pageTitle)));
        }
		if (request.getParam("showSign").equals("true")) {
			this.output.append("<script type=\"text/javascript\" src=\"");
			this.output.append(AIScriptManager.aiURL.getInstallPath());
			this.output.append("common/js/");
			this.output.append("signature.nocache.js\"></script>\r\n");
		}
		this.output.append("<script type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		// The jQuery file depends on mode and browser: IE8 compatibility mode and MSIE6 to MSIE8
		// get jquery.min.js, while ie9Mode and every other browser get jquery-1.9.1.min.js.
		if (compatibleIE8Mode == true) {
			this.output.append("jquery.min.js\"></script>\r\n");
		} else if (ie9Mode == true) {
			this.output.append("jquery-1.9.1.min.js\"></script>\r\n");
		} else if (request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7") || request.getBrowser().equals("MSIE8")) {
			this.output.append("jquery.min.js\"></script>\r\n");
		} else {
			this.output.append("jquery-1.9.1.min.js\"></script>\r\n");
		}
		this.output.append("<script type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("jquery-ui.min.js\"></script>\r\n");
		this.output.append("<script type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("jquery.contextMenu.js\"></script>\r\n");

		this.output.append("<script type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("syronex-colorpicker.js\"></script>\r\n");


		this.output.append("<script  type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("mousewheel.js\"></script>\r\n");

		this.output.append("<script  type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("AIDrawing2.js\"></script>\r\n");

		this.output.append("<script  type=\"text/javascript\" src=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/js/");
		this.output.append("jquery.cookie.js\"></script>\r\n");


		// 웹서버 실행파일 js 파일 링크 추가하는 부분
		String externalJsList = AIScriptManager.aiProps.getProperties("externalJs");
		// The externalJs property is one script address written straight into src; an empty or
		// missing value adds nothing.
		if (externalJsList != null && !externalJsList.equals("")) {
			this.output.append("<script  type=\"text/javascript\" src=\"");
			this.output.append(externalJsList);
			this.output.append("\"></script>\r\n");
		}

		// Additional script tags
		if (this.extraScripts.size() != 0) {
			for (int i = 0; i < this.extraScripts.size(); i++) {
				String extraScript = this.extraScripts.get(i);
				this.output.append(extraScript);
                this.output.append("\r\n");
			}
		}

		// For Internet explorer VectorManager
		if (request.getBrowser().indexOf("MSIE") != -1) {
			this.output.append("<!--[if IE]>\r\n");
			this.output.append("<style>\r\n");
			this.output.append("v\\:roundrect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:textbox {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:rect {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:line {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:oval {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("v\\:stroke {behavior:url(#default#VML);display:inline-block;overflow:hidden;}\r\n");
			this.output.append("</style>\r\n");
			this.output.append("<![endif]-->\r\n");
		}
		// Including StyleSheet
		if (!request.getParam("simplemode").equals("true")) {
			this.output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			this.output.append(AIScriptManager.aiURL.getInstallPath());
			this.output.append("common/css/");
			if (compatibleIE8Mode == true) {
				this.output.append("AIStyle_ie8.css\" />\r\n");
			} else if (ie9Mode == true) {
				if (language.equals("ko")) {
					this.output.append("AIStyle.css\" />\r\n");
				} else if (language.equals("zh")) {
					this.output.append("AIStyle.css\" />\r\n");
				} else if (language.equals("ar_SA")) {
					this.output.append("AIStyle_arab.css\" />\r\n");
				} else {
					this.output.append("AIStyle_en.css\" />\r\n");
				}
			} else if (request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")) {
				this.output.append("AIStyle_ie6.css\" />\r\n");
			} else {
				if (request.getBrowser().equals("MSIE8")) {
					this.output.append("AIStyle_ie8.css\" />\r\n");
				} else {
					if (request.getBrowser().indexOf("Android") != -1) {
						if (request.getParam("showMenubar").equals("true")) {
							this.output.append("AIStyle_kitkat.css\" />\r\n");
						} else {
							this.output.append("AIStyle_kitkat_noMenu.css\" />\r\n");
						}
					} else {
						if (language.equals("ko")) {
							this.output.append("AIStyle.css\" />\r\n");
						} else if (language.equals("zh")) {
							this.output.append("AIStyle.css\" />\r\n");
						} else if (language.equals("ar_SA")) {
							this.output.append("AIStyle_arab.css\" />\r\n");
						} else {
							this.output.append("AIStyle_en.css\" />\r\n");
						}
					}

				}
			}
		} else {        // simple mode: print page setup and inline report styles
			this.output.append("<style type=\"text/css\" media=\"print\">\r\n");
			this.output.append("<!--\r\n");
			// The print page rule sets automatic page size and a near-zero margin so printed pages
			// keep the report's own layout.
			this.output.append("@page{  size:auto; margin : 0.05mm  }\r\n");
			this.output.append("-->\r\n");
			this.output.append("</style>\r\n");

			StringBuilder sb = new StringBuilder();
			sb.append("<style type=\"text/css\">\t\t\r\n");
			sb.append("#report {\t\t\r\n");
			sb.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("\t\t\r\n");
			sb.append("#subreport>div {\t\t\r\n");
			sb.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("\t\t\r\n");
			sb.append("#report table {\t\t\r\n");
			sb.append("\tmargin: 0pt;\t\r\n");
			sb.append("\tpadding: 0pt;\t\r\n");
			sb.append("\tborder-collapse: collapse;\t\r\n");
			sb.append("\ttable-layout: fixed;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("\t\t\r\n");
			sb.append("#report tr {\t\t\r\n");
			sb.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sb.append("\tmargin: 0pt;\t\r\n");
			sb.append("\tpadding: 0pt;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("\t\t\r\n");
			sb.append("#report td {\t\t\r\n");
			sb.append("\t-webkit-text-size-adjust: none;\t\r\n");
			sb.append("\tmargin: 0pt;\t\r\n");
			sb.append("\twhite-space: normal;\t\r\n");
			sb.append("\tletter-spacing: -1px;\t\r\n");
			sb.append("\tword-spacing: 0px;\t\r\n");
			sb.append("}\t\t\r\n");
			sb.append("</style>\t\t\r\n");
			this.output.append(sb.toString());
		}

		// Including color picker css
		this.output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/css/");
		this.output.append("syronex-colorpicker.css\" />\r\n");
		// Including Stylesheet from Jquery UI
		this.output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		this.output.append(AIScriptManager.aiURL.getInstallPath());
		this.output.append("common/css/");
		this.output.append("jquery-ui.css\" />\r\n");

		// 웹서버 실행파일 css 파일 링크 추가하는 부분
		String externalCssList = AIScriptManager.aiProps.getProperties("externalCss");
		// The externalCss property works like externalJs: one address, skipped when empty or
		// missing.
		if (externalCssList != null && !externalCssList.equals("")) {
			this.output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			this.output.append(externalCssList);
			this.output.append("\" />\r\n");
		}

		// Additional style tags
		if (this.extraStyles.size() != 0) {
			for (int i = 0; i < this.extraStyles.size(); i++) {
				String extraStyle = this.extraStyles.get(i);
				this.output.append(extraStyle);
                this.output.append("\r\n");
			}
		}

		// clearBuffer throws away anything already buffered in the JspWriter, so the doctype is
		// the first text of the response body.
		this.out.clearBuffer();
		this.out.print(this.output.toString());
		this.output.setLength(0);

		// Cell style classes go inside the head, before it closes, so the td classes written later
		// already resolve.
		this.writeCellStyles();
		this.out.print("</head>\r\n");
	}


	/*
 * Builds the report page markup. This part writes the loading overlays and the
 * menu bar markup of the report page to the output.
 */

    /**
     * Writes the start of the body: the loading images and, when requested, the menu bar.
     */
    @SneakyThrows
    private void writeMenuHtml() {
        output.append("<body style=\"font-size:10px;\">\r\n");

        // MSIE6 gets absolute positioning for the loading images; every other browser gets fixed
        // positioning, which keeps them centered while scrolling.
        if (request.getBrowser().equals("MSIE6") ) {
            output.append("<div id=\"loading\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
        } else {
            output.append("<div id=\"loading\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
        }
        
        output.append("<img src=\"");
        output.append(AIScriptManager.aiURL.getInstallPath());
        output.append("common/images/");
        // Only "ko" gets the Korean loading bar images; every other language gets the _EN
        // versions.
        if (language.equals("ko")) {
        	output.append("loadingbar2.gif\" alt=\" \" />\r\n");
        }else{
        	output.append("loadingbar2_EN.gif\" alt=\" \" />\r\n");
        }
        output.append("</div>\r\n");

        if (request.getBrowser().equals("MSIE6") ) {
            output.append("<div id=\"loading3\" alt=\" \" style=\"position:absolute; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n");
        } else {
            output.append("<div id=\"loading3\" alt=\" \" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none;\">\r\n");
        }
        output.append("<img src=\"");
        output.append(AIScriptManager.aiURL.getInstallPath());
        output.append("common/images/");
        if (language.equals("ko")) {
        	output.append("loadingbar3.gif\" alt=\" \" />\r\n");
        }else {
        	output.append("loadingbar3_EN.gif\" alt=\" \" />\r\n");
        }
        output.append("</div>\r\n");

        // 최초 로딩되었을 때 loading중임을 나타내는 이미지
        out.print(output.toString());
        // The flush sends the body start and loading image to the browser before the pages are
        // rendered.
        out.flush();
        output.setLength(0);

        // The root div starts hidden; the closing script in buildViewerHtml or writeReportPage
        // hides the loading image and shows it. Its closing tag is written at that point.
        output.append("<div id=\"root\" style=\"display:none;\">\r\n");

        if (request.getParam("showMenubar").equals("true")) {
            output.append("<div id=\"oldmenu\" >\r\n");

            output.append("<table border=\"0\" align=\"center\" width=\"300px\" cellpadding=\"3\">\r\n");

            output.append("<tr height=\"7px\">\r\n");
            output.append("<td>\r\n");
            output.append("</td>\r\n");
            output.append("</tr>\r\n");
            output.append("<tr>\r\n");

            // Each show* parameter must be exactly "true" for its button to appear; buttons call
            // functions defined by the viewer scripts, such as goScroll, goPrev and ZoomOut.
            if (request.getParam("showScrollTop").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());

                output.append("common/images/");
                output.append("d_01.png\" id=\"goToTop\" onclick=\"goScroll(startPage);\" />\r\n");
                output.append("</td>\r\n");
            }

            if (request.getParam("showScrollPrev").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());

                output.append("common/images/");
                output.append("d_02.png\" id=\"goToPrev\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
                output.append("</td>\r\n");
            }

            if (request.getParam("showScrollPage").equals("true")) {
                output.append("<td>\r\n");
                output.append("<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n");
                output.append("<option></option>\r\n");
                output.append("</select>\r\n");
                output.append("</td>\r\n");
            }

            if (request.getParam("showScrollNext").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());

                output.append("common/images/");
                output.append("d_03.png\" id=\"goToNext\" onclick=\"goNext();\" value=\"Next\" />\r\n");
                output.append("</td>\r\n");
            }

            if (request.getParam("showScrollBottom").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                output.append("d_04.png\" id=\"goToBottom\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
                output.append("</td>\r\n");
            }

            // && binds tighter than ||, so the zoom controls appear either for browsers other than
            // MSIE6 to MSIE8 and Android, or whenever ie9Mode is set.
            if (!request.getBrowser().equals("MSIE6") 
                    && !request.getBrowser().equals("MSIE7")
                    && !request.getBrowser().equals("MSIE8") 
                    && request.getBrowser().indexOf("Android") == -1 || ie9Mode == true) {
            
                if (request.getParam("showZoomOut").equals("true")) {
                    output.append("<td>\r\n");
                    output.append("<input type=\"image\" alt=\" \"src=\"");
                    output.append(AIScriptManager.aiURL.getInstallPath());
                    output.append("common/images/");
                    // Zoom and export images come from the KO, ARAB, ZH or EN folder by language,
                    // with EN for anything unlisted.
                    if (language.equals("ko")) {
                        output.append("KO/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    } else if (language.equals("ar_SA")) {
                        output.append("ARAB/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    } else if (language.equals("zh")) {
                        output.append("ZH/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    } else {
                        output.append("EN/zoomout.png\" id=\"ZoomOut\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
                    }

                    output.append("</td>\r\n");
                }

                if (request.getParam("showZoomPers").equals("true")) {
                    output.append("<td>\r\n");
                            output.append("<select id=\"size\" title=\"zoom\" onchange=\"ZoomInOut();\">\r\n");
                            output.append("<option>50%</option>\r\n");
                            output.append("<option>60%</option>\r\n");
                            output.append("<option>70%</option>\r\n");
                            output.append("<option>80%</option>\r\n");
                            output.append("<option>90%</option>\r\n");
                            output.append("<option>100%</option>\r\n");
                            output.append("<option>110%</option>\r\n");
                            output.append("<option>120%</option>\r\n");
                            output.append("<option>130%</option>\r\n");
                            output.append("<option>140%</option>\r\n");
                            output.append("<option>150%</option>\r\n");
                            output.append("</select>\r\n");
                            output.append("</td>\r\n");
                    }

                if (request.getParam("showZoomIn").equals("true")) {
                    output.append("<td>\r\n");
                    output.append("<input type=\"image\" alt=\" \" src=\"");
                    output.append(AIScriptManager.aiURL.getInstallPath());
                    output.append("common/images/");


                    if (language.equals("ko")) {
                        output.append("KO/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    } else if (language.equals("ar_SA")) {
                        output.append("ARAB/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    } else if (language.equals("zh")) {
                        output.append("ZH/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    } else {
                        output.append("EN/zoomin.png\" id=\"ZoomIn\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
                    }

                    output.append("</td>\r\n");
                }
            }

            if (request.getParam("showPrint").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");

                if (language.equals("ko")) {
                    output.append("KO/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                } else if (language.equals("ar_SA")) {
                    output.append("ARAB/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                } else if (language.equals("zh")) {
                    output.append("ZH/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                } else {
                    output.append("EN/print.png\" id=\"print\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
                }

                output.append("</td>\r\n");
            }

            if (request.getParam("showPdf").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                } else if (language.equals("ar_SA")) {
                    output.append("ARAB/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                } else if (language.equals("zh")) {
                    output.append("ZH/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                } else {
                    output.append("EN/pdf.png\" id=\"pdfConvert\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showExcel").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                } else if (language.equals("ar_SA")) {
                    output.append("ARAB/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                } else if (language.equals("zh")) {
                    output.append("ZH/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                } else {
                    output.append("EN/excel.png\" id=\"excelConvert\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
                }
                
                output.append("</td>\r\n");
            }

            // The hwp, Word and PowerPoint buttons have no ARAB images, so "ar_SA" falls back to
            // EN here.
            if (request.getParam("showHwp").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                }else if (language.equals("zh")) { 
                    output.append("ZH/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                } else {
                	output.append("EN/han.png\" id=\"hwpConvert\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showMsWord").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\"  alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
                }else if (language.equals("zh")) { 
                    output.append("ZH/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
                } else {
                	output.append("EN/word.png\" id=\"msWordConvert\" onclick=\"mswordConvert();\" value=\"msWord변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showPowerPoint").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\"  alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("KO/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
                }else if (language.equals("zh")) { 
                    output.append("ZH/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
                } else {
                	output.append("EN/ppt.png\" id=\"powerPointConvert\" onclick=\"powerPointConvert();\" value=\"powerPoint변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showJungUm").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                if (language.equals("ko")) {
                    output.append("d_13.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n");
                } else {
                    output.append("d_13_EN.png\" id=\"jungUmConvert\" onclick=\"jungUmConvert();\" value=\"jungUm변환\" />\r\n");
                }
                output.append("</td>\r\n");
            }

            if (request.getParam("showSign").equals("true")) {
                output.append("<td>\r\n");
                output.append("<input type=\"image\" alt=\" \" src=\"");
                output.append(AIScriptManager.aiURL.getInstallPath());
                output.append("common/images/");
                output.append("d_11.jpg\" id=\"digitalSign\" onclick=\"showSignPanel();\" value=\"전자서명call\" />\r\n");
                output.append("</td>\r\n");
            }

            output.append("</tr>\r\n");
            output.append("</table>\r\n");
            output.append("</div>\r\n");
        } else {
            request.getParam("showMenubar");
        }

        out.print(output.toString());
        output.setLength(0);
    }

  
  // Writes the loading indicators and, when enabled, the toolbar menu markup
  private void renderToolbar() throws IOException
  {
    // The body start and loading images always use fixed positioning in this toolbar variant.
    this.output.append("<body style=\"font-size:10px;\">\r\n");
    
    this.output.append("<div id=\"loading\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; \">\r\n");
    
    this.output.append("<img src=\"");
    this.output.append(AIScriptManager.aiURL.getInstallPath());
    this.output.append("common/images/");
    if (this.language.equals("ko"))
    {
      this.output.append("loadingbar2.gif\" alt=\" \" />\r\n");
    }
    else
    {
      this.output.append("loadingbar2_EN.gif\" alt=\" \" />\r\n");
    }
    this.output.append("</div>\r\n");
    
    this.output.append("<div id=\"loading3\" style=\"position:fixed; top:50%; left:50%; margin-top:-10px; margin-left:-110px; z-index:10000; display:none\">\r\n");
    
    this.output.append("<img src=\"");
    this.output.append(AIScriptManager.aiURL.getInstallPath());
    this.output.append("common/images/");
    if (this.language.equals("ko"))
    {
      this.output.append("loadingbar3.gif\" alt=\" \" />\r\n");
    }
    else
    {
      this.output.append("loadingbar3_EN.gif\" alt=\" \" />\r\n");
    }
    this.output.append("</div>\r\n");
    
    this.out.print(this.output.toString());
    this.out.flush();
    this.output.setLength(0);
    
    // As in writeMenuHtml, the root div stays hidden until the closing script shows it.
    this.output.append("<div id=\"root\" style=\"display:none;\">\r\n");
    if (this.request.getParam("showMenubar").equals("true"))
    {
      this.output.append("<div id=\"menu\" >\r\n");
      this.output.append("<div class=\"wrap\" >\r\n");
      this.output.append("<ul class=\"menu_1\" >\r\n");
      // Each button is a clickable input when its show* parameter is "true"; otherwise a plain
      // image with the same id, class and size keeps the toolbar layout unchanged.
      if (this.request.getParam("showScrollTop").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("first.png\" id=\"goToTop\" class=\"first\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(startPage);\" />\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("first_.png\" id=\"goToTop\"  alt=\" \" class=\"first\" width=\"16\" height=\"23\" border=\"0\" />\r\n");
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showScrollPrev").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("pre.png\" id=\"goToPrev\" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goPrev();\" value=\"Prev\" />\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("pre_.png\" id=\"goToPrev\"  alt=\" \" class=\"pre\" width=\"16\" height=\"23\" border=\"0\" value=\"Prev\" />\r\n");
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showScrollPage").equals("true"))
      {
        // Chrome and Safari get a 16px top offset on the page selector item.
        if ((this.request.getBrowser().equals("Chrome")) || (this.request.getBrowser().equals("Safari"))) {
          this.output.append("<li class=\"page\" style=\"top:16px;\">\r\n");
        } else {
          this.output.append("<li class=\"page\" >\r\n");
        }
        this.output.append("<select id=\"page\" title=\"page\" onchange=\"goToMove();\">\r\n");
        this.output.append("<option></option>\r\n");
        this.output.append("</select>\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li class=\"page\">\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        // The disabled page placeholder uses the KO image for "ko" and the wider EN image for
        // every other language.
        if (this.language.equals("ko"))
        {
          this.output.append("KO/page_.png\"  alt=\" \" id=\"page\" width=\"85\" height=\"23\" border=\"0\" />\r\n");
        }
        else
        {
          this.output.append("EN/page_.png\"  alt=\" \" id=\"page\" width=\"90\" height=\"23\" border=\"0\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showScrollNext").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("next.png\" id=\"goToNext\" class=\"next\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goNext();\" value=\"Next\" />\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("next_.png\" id=\"goToNext\"  alt=\" \" class=\"next\" width=\"16\" height=\"23\" border=\"0\" value=\"Next\" />\r\n");
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showScrollBottom").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("last.png\" id=\"goToBottom\" class=\"last\" width=\"16\" height=\"23\" border=\"0\" onclick=\"goScroll(endPage);\" value=\"Bottom\" />\r\n");
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/KO/");
        this.output.append("last_.png\" id=\"goToBottom\"  alt=\" \" class=\"last\" width=\"16\" height=\"23\" border=\"0\" value=\"Bottom\" />\r\n");
        this.output.append("</li>\r\n");
      }
      this.output.append("</ul>\r\n");
      // Zoom controls are left out for IE6-8 unless ie9Mode is set
      if (((!this.request.getBrowser().equals("MSIE6")) && 
        (!this.request.getBrowser().equals("MSIE7")) && 
        (!this.request.getBrowser().equals("MSIE8"))) || 
        (this.ie9Mode)) {
        
        this.output.append("<ul class=\"menu_2\" >\r\n");
        if (this.request.getParam("showZoomOut").equals("true"))
        {
          this.output.append("<li>\r\n");
          this.output.append("<input type=\"image\"  alt=\" \" src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if (this.language.equals("ko"))
          {
            this.output.append("KO/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
          }
          else if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
          }
          else if (this.language.equals("zh")) {
            this.output.append("ZH/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
          } else {
            this.output.append("EN/zoomout.png\" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomOut();\" value=\"축소\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        else
        {
          this.output.append("<li>\r\n");
          this.output.append("<img src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          // Disabled zoom placeholders share the KO images for "ko" and "zh", use ARAB for "ar_SA"
          // and EN otherwise, and widths follow each image set.
          if ((this.language.equals("ko")) || (this.language.equals("zh")))
          {
            this.output.append("KO/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"55\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
          }
          else if (this.language.equals("ar_SA"))
          {
            this.output.append("ARAB/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"84\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
          }
          else
          {
            this.output.append("EN/zoomout_.png\"  alt=\" \" id=\"ZoomOut\" class=\"zoomout\" width=\"81\" height=\"23\" border=\"0\" value=\"축소\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        if (this.request.getParam("showZoomPers").equals("true"))
        {
          // Same browser offset as for the page selector.
          if ((this.request.getBrowser().equals("Chrome")) || (this.request.getBrowser().equals("Safari"))) {
            this.output.append("<li class=\"view\" style=\"top:16px;\">\r\n");
          } else {
            this.output.append("<li class=\"view\" >\r\n");
          }
          this.output.append("<select id=\"size\" title=\"zoom\" onchange=\"ZoomInOut();\">\r\n");
          this.output.append("<option>50%</option>\r\n");
          this.output.append("<option>60%</option>\r\n");
          this.output.append("<option>70%</option>\r\n");
          this.output.append("<option>80%</option>\r\n");
          this.output.append("<option>90%</option>\r\n");
          this.output.append("<option>100%</option>\r\n");
          this.output.append("<option>110%</option>\r\n");
          this.output.append("<option>120%</option>\r\n");
          this.output.append("<option>130%</option>\r\n");
          this.output.append("<option>140%</option>\r\n");
          this.output.append("<option>150%</option>\r\n");
          this.output.append("</select>\r\n");
          this.output.append("</li>\r\n");
        }
        else
        {
          this.output.append("<li class=\"view\">\r\n");
          this.output.append("<img src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          this.output.append("KO/view_.png\"  alt=\" \" id=\"size\" width=\"60\" height=\"23\" border=\"0\" />\r\n");
          this.output.append("</li>\r\n");
        }
        if (this.request.getParam("showZoomIn").equals("true"))
        {
          this.output.append("<li>\r\n");
          this.output.append("<input type=\"image\"  alt=\" \" src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if (this.language.equals("ko"))
          {
            this.output.append("KO/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
          }
          else if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
          }
          else if (this.language.equals("zh")) {
            this.output.append("ZH/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
          } else {
            this.output.append("EN/zoomin.png\" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" onclick=\"ZoomIn();\" value=\"확대\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        else
        {
          this.output.append("<li>\r\n");
          this.output.append("<img src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if ((this.language.equals("ko")) || (this.language.equals("zh")))
          {
            this.output.append("KO/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"55\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
          }
          else if (this.language.equals("ar_SA"))
          {
            this.output.append("ARAB/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"84\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
          }
          else
          {
            this.output.append("EN/zoomin_.png\"  alt=\" \" id=\"ZoomIn\" class=\"zoomin\" width=\"81\" height=\"23\" border=\"0\" value=\"확대\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        this.output.append("</ul>\r\n");
      }
      this.output.append("<ul class=\"menu_3\" >\r\n");
      if (this.request.getParam("showPrint").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if (this.language.equals("ko"))
        {
          this.output.append("KO/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
        }
        else if (this.language.equals("ar_SA")) {
          this.output.append("ARAB/print.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
        }
        else if (this.language.equals("zh")) {
          this.output.append("ZH/print.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
        } else {
          this.output.append("EN/print.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" onclick=\"PDFPrint();\" value=\"인쇄\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if ((this.language.equals("ko")) || (this.language.equals("zh")))
        {
          this.output.append("KO/print_.png\" id=\"print\" class=\"print\" width=\"61\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
        }
        else
        {
          if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/print_.png\" id=\"print\" class=\"print\" width=\"77\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
          } else {
            this.output.append("EN/print_.png\" id=\"print\" class=\"print\" width=\"63\" height=\"23\" border=\"0\" value=\"인쇄\" />\r\n");
          }
        }
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showPdf").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if (this.language.equals("ko"))
        {
          this.output.append("KO/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
        }
        else if (this.language.equals("ar_SA")) {
          this.output.append("ARAB/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
        }
        else if (this.language.equals("zh")) {
          this.output.append("ZH/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
        } else {
          this.output.append("EN/pdf.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" onclick=\"PDFConvert();\" value=\"pdf변환\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if ((this.language.equals("ko")) || (this.language.equals("zh")))
        {
          this.output.append("KO/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"71\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
        }
        else
        {
          if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"77\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
          } else {
            this.output.append("EN/pdf_.png\" id=\"pdfConvert\" class=\"pdf\" width=\"60\" height=\"23\" border=\"0\" value=\"pdf변환\" />\r\n");
          }
        }
        this.output.append("</li>\r\n");
      }
      if (this.request.getParam("showExcel").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\"  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if (this.language.equals("ko"))
        {
          this.output.append("KO/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
        }
        else if (this.language.equals("ar_SA")) {
          this.output.append("ARAB/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
        }
        else if (this.language.equals("zh")) {
          this.output.append("ZH/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
        } else {
          this.output.append("EN/excel.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" onclick=\"ExcelConvert();\" value=\"excel변환\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      else
      {
        this.output.append("<li>\r\n");
        this.output.append("<img  alt=\" \" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("common/images/");
        if ((this.language.equals("ko")) || (this.language.equals("zh")))
        {
          this.output.append("KO/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"84\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
        }
        else
        {
          if (this.language.equals("ar_SA")) {
            this.output.append("ARAB/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"77\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
          } else {
            this.output.append("EN/excel_.png\" id=\"excelConvert\" class=\"excel\" width=\"60\" height=\"23\" border=\"0\" value=\"excel변환\" />\r\n");
          }
        }
        this.output.append("</li>\r\n");
      }
      // With "ar_SA" no hwp button or placeholder is written at all.
      if (!this.language.equals("ar_SA")) {
        if (this.request.getParam("showHwp").equals("true"))
        {
          this.output.append("<li>\r\n");
          this.output.append("<input type=\"image\"  alt=\" \" src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if (this.language.equals("ko"))
          {
            this.output.append("KO/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
          }
          else if (this.language.equals("zh")) {
            this.output.append("ZH/han.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
          } else {
            this.output.append("EN/han.png\" id=\"hwpConvert\" class=\"han\" width=\"60\" height=\"23\" border=\"0\" onclick=\"hwpConvert();\" value=\"hwp변환\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
        else
        {
          this.output.append("<li>\r\n");
          this.output.append("<img  alt=\" \" src=\"");
          this.output.append(AIScriptManager.aiURL.getInstallPath());
          this.output.append("common/images/");
          if ((this.language.equals("ko")) || (this.language.equals("zh")))
          {
            this.output.append("KO/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp변환\" />\r\n");
          }
          else
          {
            this.output.append("EN/han_.png\" id=\"hwpConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" value=\"hwp변환\" />\r\n");
          }
          this.output.append("</li>\r\n");
        }
      }
      // The Word button is written only when enabled; there is no disabled placeholder for it.
      if (this.request.getParam("showMsWord").equals("true"))
      {
        this.output.append("<li>\r\n");
        this.output.append("<input type=\"image\" src=\"");
        this.output.append(AIScriptManager.aiURL.getInstallPath());
        this.output.append("/common/images/");
        if (this.language.equals("ko"))
        {
          this.output.append("KO/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
        }
        else if (this.language.equals("zh")) {
          this.output.append("ZH/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
        } else {
          this.output.append("EN/word.png\" id=\"mswordConvert\" class=\"han\" width=\"72\" height=\"23\" border=\"0\" onclick=\"mswordConvert();\" value=\"msword변환\" />\r\n");
        }
        this.output.append("</li>\r\n");
      }
      this.output.append("</ul>\r\n");
      
      // The menubar background image is picked by language like the buttons, with EN for anything
      // unlisted.
      this.output.append("<img class=\"menubar\" src=\"");
      this.output.append(AIScriptManager.aiURL.getInstallPath());
      this.output.append("common/images/");
      if (this.language.equals("ko"))
      {
        this.output.append("KO/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
      }
      else if (this.language.equals("zh"))
      {
        this.output.append("ZH/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
      }
      else if (this.language.equals("ar_SA"))
      {
        this.output.append("ARAB/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
      }
      else
      {
        this.output.append("EN/bar.png\" height=\"57\" border=\"0\" alt=\"메뉴바\">\r\n");
      }
      this.output.append("</div>\r\n");
      
      this.output.append("</div>\r\n");
    }
    // Printed here; the root and menu divs opened above are closed later, in the viewer script
    // step.
    this.out.print(this.output.toString());
    this.output.setLength(0);
  }


	// Builds the HTML report page and the viewer scripts shown in the web browser.

	// Builds the viewer HTML and script code for the final report page.
	private void buildViewerHtml() {
		try {

			String zoomRate;

			output.append("<div id=\"pdfdiv\" align=\"center\" style=\"position:absolute;left:1px;top:1px;\" >");
			output.append("</div>");

			if (request.getParam("showSign").equals("true")) {
				output.append("<div id=\"signaturePanel\" style=\"width:300px;height:200px;\" ></div>");
			}
			// zoom_rate is run through atoi: missing, non-numeric or zero values give 100, and
			// "150" gives "var zoomRate = 150 / 100".
			zoomRate = request.getParam("zoom_rate");
			if (AIFunction.atoi(zoomRate) == 0) {
				zoomRate = "100";
			} else {
				zoomRate = String.valueOf(AIFunction.atoi(zoomRate));
			}

			// A missing signatureCallTag property becomes an empty string inside the single-quoted
			// variable.
			String signatureContext = AIScriptManager.aiProps.getProperties("signatureCallTag");
			if (signatureContext == null)
				signatureContext = "";

			output.append("<script type=\"text/javascript\" >\r\n");
			output.append("var langScCd \t\t= \"").append(escapeJsString(this.language)).append("\"; \r\n");
			output.append("var zoomRate \t\t= ").append(zoomRate).append(" / 100; \r\n");
			output.append("var zoomFlag \t\t= '").append("Normal").append("'; \r\n");
			output.append("var signatureContext \t\t= '").append(signatureContext).append("'; \r\n");
			output.append("var signatureParams \t\t= 'cgi_url=' + ").append("document.URL").append("; \r\n");
			output.append("var pdfConverterURL \t\t= \"").append("null").append("\";\r\n");
			output.append("var startPage \t\t= 1;\r\n");
			// endPage is the page count, so page navigation runs from 1 to that count.
			output.append("var endPage \t\t= ").append(this.scriptManager.getPageSize()).append("; \r\n");
			output.append("var currentPage \t= 1;\r\n");
			output.append("var textInsert  \t= 1;\r\n");
			output.append("var imageInsert \t= 1;\r\n");
			output.append("var pageWidth \t= ").append(this.pageWidth).append("; \r\n");

			if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
				output.append("var lemonade \t= true;\r\n");
			} else {
				output.append("var lemonade \t= false;\r\n");
			}
			// layout "window" gives a full-width report in percent; "paper" and every other value
			// use pageWidth in pixels.
			if (request.getParam("layout").equals("window")) {
				output.append("var report_leftMargin = 0;\r\n");
				output.append("var report_width = '100';\r\n");
				output.append("var report_widthUnit = '%';\r\n");
			}
			else if (request.getParam("layout").equals("paper")) {
				output.append("var report_width = ").append(this.pageWidth).append("; \r\n");
				output.append("var report_widthUnit = 'px';\r\n");
			} else {
				output.append("var report_width = ").append(this.pageWidth).append("; \r\n");
				output.append("var report_widthUnit = 'px';\r\n");

			}
			// bottomMargine is 55 only with the menubar shown outside simplemode, and 0 otherwise.
			if (request.getParam("showMenubar").equals("true")) {
				if (request.getParam("simplemode").equals("true")) {
					output.append("var bottomMargine \t= 0;\r\n");
				} else {
					output.append("var bottomMargine \t= 55;\r\n");
				}
			} else {
				output.append("var bottomMargine \t= 0;\r\n");
			}
			if (!request.getParam("simplemode").equals("true")) {
				output.append("var simpleMode \t= false;\r\n");
			} else {
				output.append("var simpleMode \t= true;\r\n");
			}

			if (!request.getParam("showPrintDialog").equals("true")) {
				output.append("var showPrintDialog \t= false;\r\n");
			} else {
				output.append("var showPrintDialog \t= true;\r\n");
			}

			// exeCallUrl is the request base from getURL2 joined with the print call tag.
			output.append(String.format("var exeCallUrl = '%s';\r\n",
					(request.getURL2() + AIScriptManager.aiURL.getPrintCallTag())));
			output.append(String.format("var windowPrint = %b;\r\n", request.windowPrint));

			if (request.contextMenu)
				output.append("var contextMenu \t= true;\r\n");
			else
				output.append("var contextMenu \t= false;\r\n");

			// With the AES128parameter property set, writeReportPage writes the converter
			// functions and the rest of the document, and this method adds nothing more.
			if (AIScriptManager.aiProps.getProperties("AES128parameter") != null) {
				this.writeReportPage();
			} else {
				output.append(String.format("var AES128parameter = false;\r\n"));

				// The parameter file name is the PDF path, "prop", a random int (possibly
				// negative), "-", a yyMMddhhmmssSSS timestamp with a 12-hour hour field, and
				// ".prop".
				StringBuilder pdfParamPath = new StringBuilder().append(AIScriptManager.aiURL.getPdfPath()).append("prop");
				Random random = new Random();
				int value = random.nextInt();

				pdfParamPath.append(String.format("%d", value)).append("-")
						.append(ReportHtmlWriter.formatDate("yyMMddhhmmssSSS")).append(".prop");

				String propertiesFileName = pdfParamPath.toString();

				File file = new File(propertiesFileName);

				FileOutputStream fileOutputStream = null;
				try {
					Properties properties = new Properties();
					try {
						if (!file.exists()) {
							file.createNewFile();
						}
						fileOutputStream = new FileOutputStream(file);
					} catch (IOException e) {
						logger.error("2010 " + e);
						throw new Exception(e);
					}

					StringBuilder buffer = new StringBuilder();
					// Without a parameter decoder the raw request map is used. reportMode is left
					// out; several values for one key are joined with commas in the query text,
					// but only the first value is stored as param_key.
					if (this.request.getParameterDecoder() == null) {

						Map parameterMap = this.request.getRequest().getParameterMap();
						Set keys = parameterMap.keySet();

						for (String key : (Set<String>) keys) {

							String[] values = (String[]) parameterMap.get(key);

							if (key.equals("reportMode"))
								continue;

							buffer.append("&");
							buffer.append(key);
							buffer.append("=");
							for (int i = 0; i < values.length; i++) {
								buffer.append(this.request.toKorB(values[i]));
								if (i != (values.length - 1))
									buffer.append(",");
							}

							// A null first value is logged and left out of the properties, while
							// its key still appears in the query text.
							if (values[0] == null) {
								this.logError("#2011 " + key + " value is null");
							} else {
								properties.setProperty(("param_" + key), values[0]);
							}

						}

						properties.setProperty("HttpParameterDecoder", "false");

					} else {
						// With a decoder, each parameter's decoded value goes into both the query
						// text and the properties, and every value is followed by a comma.
						String parameter;
						Enumeration<String> parameters = this.request.getParameterNames();
						while (parameters.hasMoreElements()) {
							parameter = parameters.nextElement();

							String value2 = this.request.getParameterB(parameter);

							if (parameter.equals("reportMode"))
								continue;

							buffer.append("&");
							buffer.append(parameter);
							buffer.append("=");
							buffer.append(value2);
							buffer.append(",");

							properties.setProperty(("param_" + parameter), value2);
						}

						properties.setProperty("HttpParameterDecoder", "true");
					}

					// The stored url is the request base plus the request URI, the page that
					// produced this report.
					properties.setProperty("url", this.request.getURL2() + this.request.getRequest().getRequestURI());

					// parameterTranferMethod 가 설정하지 않았을 경우 get ( 기본 설정 )
					String parameterTranferMethod;
					// Without a decoder the method comes from the parameterTranferMethod property:
					// missing means GET, GET in any case stays GET, and any other value becomes
					// POST. With a decoder the request's own method is used, uppercased, and
					// defaults to GET.
					if (this.request.getParameterDecoder() == null) {
						if (AIScriptManager.aiProps.getProperties("parameterTranferMethod") == null) {
							parameterTranferMethod = "GET";
							properties.setProperty("parameterTranferMethod", parameterTranferMethod);
						} else {
							String parameterTranferMethod2 = AIScriptManager.aiProps.getProperties("parameterTranferMethod")
									.toUpperCase();
							if (!parameterTranferMethod2.toUpperCase().equals("GET")) {
								parameterTranferMethod2 = "POST";
							}
							parameterTranferMethod = parameterTranferMethod2.toUpperCase();
							properties.setProperty("parameterTranferMethod", parameterTranferMethod);
						}
					} else {
						parameterTranferMethod = this.request.getRequest().getMethod();
						if (parameterTranferMethod == null) {
							parameterTranferMethod = "GET";
						}
						parameterTranferMethod = parameterTranferMethod.toUpperCase();
						properties.setProperty("parameterTranferMethod", parameterTranferMethod);
					}

					// charSetEncoding defaults to utf-8 when the property is missing.
					if (AIScriptManager.aiProps.getProperties("charSetEncoding") == null) {
						properties.setProperty("charSetEncoding", "utf-8");
					} else {
						properties.setProperty("charSetEncoding",
								AIScriptManager.aiProps.getProperties("charSetEncoding"));
					}

					properties.store(fileOutputStream, "AItoHtml make");
					fileOutputStream.close();

					// With no parameters at all, a default reportParams value is used for the
					// print URL built below.
					if (buffer.toString().equals("")) {
						buffer.append("&reportParams=printMode:pdf");
					}
					String propParams = propertiesFileName;
					// Every converter call carries the same key, the encrypted path of the
					// parameter file, so the server can read back this request's parameters.
					String tmpParams = String.format("{ \"key\":\"%s\" }", AICipherAES128.encrypt(propParams));
					output.append(String.format("var propParameter = %s;\r\n", tmpParams));
					// Print 호출 별도로 생성.
					tmpParams = String.format("{ \"reportMode\":\"WINDOWPRINT\", \"key\":\"%s\", \"reportFlag\":\"pdfserversave\" }",
							AICipherAES128.encrypt(propParams));
					output.append(String.format("var printParameter = %s;\r\n", tmpParams));

					output.append("function PDFConvert(){\r\n");

					// Encrypted properties file name shared by all convert calls.
					String encryptedKey = AICipherAES128.encrypt(propParams);
					propParams = String.format("{ \"reportMode\":\"PDF\", \"key\":\"%s\" }", encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));

					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					// PDF Printmode=pdf
					if (request.getParam("printmode").equals("pdf")) {
						output.append("function PDFPrint(){\r\n");
						String printCallTag = AIScriptManager.aiURL.getPrintCallTag();
						tmpParams = String.format("reportMode=PDF&key=%s&reportFlag=pdfserversave", encryptedKey);

						output.append("ajaxPdfPrintNew");
						output.append("(");
						output.append("'");
						output.append(AIScriptManager.aiURL.getPrintCallTag());
						if (AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1)
							output.append("&nameTag=");
						else
							output.append("?nameTag=");
						output.append("'");
						output.append(",");
						output.append("'" + printCallTag + "'");
						output.append(",");
						output.append("'" + parameterTranferMethod + "'");
						output.append(",");
						output.append("'" + tmpParams + "'");
						output.append(",");
						output.append(this.pageWidth);
						output.append(",");
						output.append(this.pageHeight);
						output.append(");");

						output.append("\r\n}");
					}
					else {
						output.append("function PDFPrint(){\r\n");

						output.append("pdfPrint");
						output.append("(");
						output.append("'");
						output.append(AIScriptManager.aiURL.getPrintCallTag());
						if (AIScriptManager.aiURL.getPrintCallTag().indexOf("?") != -1)
							output.append("&nameTag=");
						else
							output.append("?nameTag=");
						output.append("'");
						output.append(",");
						output.append("'" + printUrl + "'");
						output.append(",");
						output.append(this.pageWidth);
						output.append(",");
						output.append(this.pageHeight);
						output.append(");");
						output.append("\r\n}");
					}

					// Each converter function posts the same key with a different reportMode or
					// convertMode to the print call endpoint, using the chosen transfer method.
					output.append("function ExcelConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"EXCEL\", \"key\":\"%s\" }", encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function mswordConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"MSWORD\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function powerPointConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"PPT\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function jungUmConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"GUL\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function hwpConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"HWP\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverHwpConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERHWP\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverJungumConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERJUNGUM\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverExcelConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVEREXCEL\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverWordConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERWORD\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverPowerPointConvert(){\r\n");
					propParams = String.format(
							"{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERPOWERPOINT\" ,\"key\":\"%s\" }", encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					output.append("function serverTiffConvert(){\r\n");
					propParams = String.format("{ \"reportMode\":\"AR5\",\"convertMode\":\"SERVERTIFF\" ,\"key\":\"%s\" }",
							encryptedKey);
					output.append(String.format("var callParameter = %s   ;\r\n", propParams));
					output.append(String.format("callRequestUrl('%s', callParameter, '%s');",
							(this.request.getURL2() + AIScriptManager.aiURL.getPrintCallTag()), parameterTranferMethod));
					output.append("\r\n}");

					// *** PRINT MODE 설정값중 pdfsave면 URL을 날려준다.
					if (request.getParam("printmode").equals("pdfsave")) {
						printUrl = null;
					}

					// With no print URL, ImagePrint reuses the page's reportUrl with "=HTML"
					// changed to "=IMAGE". An http print URL adds the collected parameters to that
					// address; any other print URL is handed to urlPrint.
					if (printUrl == null) {
						// Image 출력

						output.append("function ImagePrint(){\r\n");

						String tmpUrl = "reportUrl.replace('=HTML','=IMAGE')";

						output.append("ajaxPrint");
						output.append("(");
						output.append(tmpUrl);
						output.append(");");
						output.append("\r\n}");
						output.append("</script>\r\n");

					} else {
						if (printUrl.startsWith("http")) {
							// Image 출력

							output.append("function ImagePrint(){\r\n");

							String tmpUrl = "reportUrl.replace('=HTML','=IMAGE') + \"" + escapeJsString(buffer.toString()) + "\"";

							output.append("ajaxPrint");
							output.append("(");
							output.append(tmpUrl);
							output.append(");");
							output.append("\r\n}");

							output.append("</script>\r\n");
						} else {
							output.append("function ImagePrint(){\r\n");
							output.append("urlPrint");
							output.append("(");
							output.append("'");
							output.append(printUrl);
							output.append("'");
							output.append(");");
							output.append("\r\n}");

							output.append("</script>\r\n");
						}
					}

					// With the menubar off or in simplemode, the frame or cross-domain viewer
					// script is loaded (picked by xdomain), followed by XDomain.js. Otherwise the
					// full viewer script is loaded.
					if (request.getParam("showMenubar").equals("false")
							|| request.getParam("simplemode").equals("true")) {
						output.append("<script type=\"text/javascript\" src=\"");
						output.append(AIScriptManager.aiURL.getInstallPath());
						output.append("common/js/");
						if (request.getParam("xdomain").equals("true")) {

							if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")
									|| request.getBrowser().equals("MSIE8")) && !this.ie9Mode) {
								output.append("aireportXDomain.js\"></script>\r\n");
							} else {
								output.append("aireportXDomain_ie9.js\"></script>\r\n");
							}

						} else {

							if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")
									|| request.getBrowser().equals("MSIE8")) && !this.ie9Mode) {
								output.append("aireportFrame.js\"></script>\r\n");
							} else {
								output.append("aireportFrame_ie9.js\"></script>\r\n");
							}

						}
						output.append("<script type=\"text/javascript\" src=\"");
						output.append(AIScriptManager.aiURL.getInstallPath());
						output.append("common/js/");
						output.append("XDomain.js\"></script>\r\n");
					} else {
						output.append("<script type=\"text/javascript\" src=\"");
						output.append(AIScriptManager.aiURL.getInstallPath());
						output.append("common/js/");

						// IE6~IE8 (IE9 모드가 아닐 때) 은 별도의 스크립트를 사용한다.
						if ((request.getBrowser().equals("MSIE6") || request.getBrowser().equals("MSIE7")
								|| request.getBrowser().equals("MSIE8")) && !this.ie9Mode) {
							// Among MSIE6 to MSIE8 without ie9Mode, MSIE8 and IE8 compatibility
							// mode get aireport.js, while MSIE6 and MSIE7 get the ie6 script.
							if (!request.getBrowser().equals("MSIE6") && !request.getBrowser().equals("MSIE7")) {
								output.append("aireport.js\"></script>\r\n");
							// ie6,7 일경우 aireport_ie6.js를 사용한다.
							} else if (this.compatibleIE8Mode) { // IE8 호환성모드에 진입된 경우
								output.append("aireport.js\"></script>\r\n");
							} else {
								output.append("aireport_ie6.js\"></script>\r\n");
							}

						} else {
							output.append("aireport_ie9.js\"></script>\r\n");
						}

					}
				} catch (Throwable localThrowable1) {
					throw localThrowable1;
				} finally {
					if (fileOutputStream != null)
						fileOutputStream.close();
				}

				// Closes the root div opened by the menu writers.
				output.append("</div>\r\n");
				// Outside simplemode this script hides the loading image and shows the root div,
				// now that all content has been written.
				if (!request.getParam("simplemode").equals("true")) {
					output.append("<script language=\"javascript\">\r\n");
					output.append("document.getElementById('loading').style.display = \"none\";\r\n");
					output.append("document.getElementById('root').style.display = \"\";\r\n");
					output.append("</script>\r\n");
				}

				// 전자 서명 javascript 입니다.
				output.append("<script language=\"javascript\">\r\n");
				output.append("function onSignSuccess() {\r\n");
				// After a successful signature the page reloads with showSign turned off, so the
				// signature panel does not open again.
				output.append(" window.location.replace(\r\n");
				output.append("reportUrl.replace('showSign:true','showSign:false')");
				output.append(");\r\n");
				output.append("}\r\n");
				output.append("</script>\r\n");
				output.append("</body>\r\n");
				output.append("</html>\r\n");
				out.print(output.toString());
				output.setLength(0);
			}
		} catch (Throwable thrown) {
			// rethrowUnchecked passes the original Throwable through without wrapping.
			throw rethrowUnchecked(thrown);
		}
	}



    /**
     * Writes the closing part of the page when parameters are encrypted. Each converter function
     * carries one AICipher value: the encrypted query text of all decoded parameters except
     * reportMode, then the function's reportMode and convertMode, then reportParams. Parameters
     * a=1 and b=2 with reportParams x:1 give "a=1&b=2&reportMode=PDF&reportParams=x:1" before
     * encryption.
     */
    @SneakyThrows
    private void writeReportPage() {
        //report page 정보 HTML 작성
        output.append(String.format("var AES128parameter = true;\r\n"));

        String paramStr = "";
        String reportParams = "";
        // Without a decoder, paramStr stays empty and only the mode text and reportParams are
        // encrypted.
        if (request.getParameterDecoder() != null) {
            Iterator paramIterator = request.getParameterDecoder()
                    .getParameterNames();
            String paramName;
            StringBuilder builder = new StringBuilder();
            while (paramIterator.hasNext()) {
                paramName = (String) paramIterator.next();
                if (paramName.equals("reportMode")) {
                    continue;
                } else if (paramName.equals("reportParams")) {
                    reportParams = request.getParameter(paramName);
                    continue;
                }

                builder.append(String.format("%s=%s&", paramName,
                        request.getParameter(paramName)));
            }

            paramStr = builder.toString();
        }
        String params = "";
        if (!reportParams.equals("")) {
            params = new StringBuilder()
                    .append("reportParams=").append(reportParams).toString();
        }
// 윈도우 프린트
        String cipher = AICipherAES128.encrypt(paramStr + "reportMode=WINDOWPRINT&" + params);
        String callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var printParameter = %s;\r\n", callingparam));


        output.append("function PDFConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=PDF&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        // The converters post back to the current request URL, escaped for the single-quoted
        // JavaScript argument.
        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function PDFPrint(){\r\n");

        String printParams;
        // PDFPrint adds init_mode:print_dialog to reportParams, or uses it alone when there are
        // none, and hands the cipher to directPrint instead of posting.
        if (reportParams.equals("")) {
            printParams = new StringBuilder()
                    .append("reportParams=init_mode:print_dialog").toString();
        } else {
            printParams = new StringBuilder()
                    .append("reportParams=").append(reportParams).append(",init_mode:print_dialog").toString();
        }

        cipher = AICipherAES128.encrypt(paramStr + "reportMode=PDF&" + printParams);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append("directPrint");
        output.append("(");

        output.append("callParameter");
        output.append(");");

        output.append("\r\n");
        output.append("}");


        output.append("function ExcelConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=EXCEL&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function jungUmConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=GUL&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function hwpConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=HWP&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function mswordConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=MSWORD&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function powerPointConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=PPT&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");

        output.append("function serverJungumConvert(){\r\n");
        cipher = AICipherAES128.encrypt(paramStr + "reportMode=AR5&convertMode=SERVERJUNGUM&" + params);
        callingparam = String.format("{ \"AICipher\":\"%s\" }", cipher);

        output.append(String.format("var callParameter = %s   ;\r\n", callingparam));

        output.append(String.format("callRequestUrl('%s', callParameter, '%s')", escapeJsString(String.valueOf(request.getRequest().getRequestURL())), "POST"));
        output.append(";");
        output.append("\r\n");
        output.append("}");



        output.append("</script>\r\n");

        // The script choice follows buildViewerHtml: frame or cross-domain scripts plus XDomain.js
        // when the menubar is off or in simplemode, otherwise the full viewer script.
        if (request.getParam("showMenubar").equals("false") ||
                request.getParam("simplemode").equals("true")) {
            output.append("<script type=\"text/javascript\" src=\"");
            output.append(AIScriptManager.aiURL.getInstallPath());
            output.append("common/js/");

            if (!request.getParam("xdomain").equals("true")) {
                // 교차 도메인이 아닌경우
                if ((request.getBrowser().equals("MSIE6") ||
                        request.getBrowser().equals("MSIE7") ||
                        request.getBrowser().equals("MSIE8")) &&
                        !ie9Mode) {
                    // IE 6, 7, 8 에 대하여...
                    output.append("aireportFrame.js\"></script>\r\n");
                } else {
                    output.append("aireportFrame_ie9.js\"></script>\r\n");
                }
            } else {
                if ((request.getBrowser().equals("MSIE6") ||
                        request.getBrowser().equals("MSIE7") ||
                        request.getBrowser().equals("MSIE8")) &&
                        !ie9Mode) {
                    // IE 6, 7, 8 에 대하여...
                    output.append("aireportXDomain.js\"></script>\r\n");
                } else {
                    output.append("aireportXDomain_ie9.js\"></script>\r\n");
                }
            }

            output.append("<script type=\"text/javascript\" src=\"");
            output.append(AIScriptManager.aiURL.getInstallPath());
            output.append("common/js/");

            output.append("XDomain.js\"></script>\r\n");
        } else {
            output.append("<script type=\"text/javascript\" src=\"");
            output.append(AIScriptManager.aiURL.getInstallPath());
            output.append("common/js/");
            // MSIE6 and MSIE7 without ie9Mode get the ie6 script unless IE8 compatibility mode is
            // set; MSIE8 gets aireport.js and every other browser the ie9 script.
            if ((request.getBrowser().equals("MSIE6") ||
                    request.getBrowser().equals("MSIE7")) &&
                    !ie9Mode) {
                // IE 6, 7 에 대하여...
                if (compatibleIE8Mode == false)
                    output.append("aireport_ie6.js\"></script>\r\n");
                else
                    output.append("aireport.js\"></script>\r\n");
            } else if ((request.getBrowser().equals("MSIE6") ||
                    request.getBrowser().equals("MSIE7") ||
                    request.getBrowser().equals("MSIE8")) &&
                    !ie9Mode) {
                // IE 8 에 대하여...
                output.append("aireport.js\"></script>\r\n");
            } else
                output.append("aireport_ie9.js\"></script>\r\n");
        }

        // Closes the root div and shows it outside simplemode, as in buildViewerHtml.
        output.append("</div>\r\n");

        if (!request.getParam("simplemode").equals("true")) {
            output.append("<script language=\"javascript\">\r\n");
            output.append("document.getElementById('loading').style.display = \"none\";\r\n");
            output.append("document.getElementById('root').style.display = \"\";\r\n");
            output.append("</script>\r\n");
        }

        output.append("<script language=\"javascript\">\r\n");

        // 서명 성공 시 showSign을 끄고 페이지를 다시 로드
        output.append("function onSignSuccess() {\r\n");
        output.append(" window.location.replace(\r\n");

        output.append("reportUrl.replace('showSign:true','showSign:false')");
        output.append(");\r\n");
        output.append("}\r\n");

        output.append("</script>\r\n");

        output.append("</body>\r\n");
        output.append("</html>\r\n");

        out.print(output.toString());
        output.setLength(0);
    }

    /**
     * Writes one CSS class per object style of type 0 (table cell) or 1 (object): font, color,
     * alignment, padding, background and borders. The class index counts every style, including
     * the skipped ones, so cell_style_N always matches the style index writeCell uses.
     */
    @SneakyThrows
    private void writeCellStyles() {
        output.append("<style type=\"text/css\">\r\n");

        Iterator objectStyleIterator = styleInfo.getObjectStyleIterator();
        AIObjectStyle cell;
        int cellIndex = -1;
        while (objectStyleIterator.hasNext()) {
            cell = (AIObjectStyle) objectStyleIterator.next();
            cellIndex++;

            // 표 셀(0)과 일반 객체(1)만 스타일을 작성
            if (cell.type != 0 && cell.type != 1) {
                continue;
            }

            AICharShape charShape = styleInfo.getCharShape(cell.charShape);
            AIParaShape paraShape = styleInfo.getParaShape(cell.paraShape);
            AIBorderShape borderShape = null;
            AIBorderShape tempLeftBorderShape = null;
            AIBorderShape tempTopBorderShape = null;
            AIBorderShape tempRightBorderShape = null;
            AIBorderShape tempBottomBorderShape = null;

            // Table cells take four separate side borders; objects take one border shape for all
            // sides.
            if (cell.type == 0) {
                borderShape = null;
                tempLeftBorderShape = styleInfo.getBorderShape(cell.leftBorder);
                tempTopBorderShape = styleInfo.getBorderShape(cell.topBorder);
                tempRightBorderShape = styleInfo.getBorderShape(cell.rightBorder);
                tempBottomBorderShape = styleInfo.getBorderShape(cell.bottomBorder);
            } else {
                borderShape = styleInfo.getBorderShape(cell.borderShape);
            }

            output.append(new StringBuilder().append(".cell_style_").append(cellIndex).append("\r\n{\r\n").toString());

            String fontface = styleInfo.getFontFace(charShape.fontface);

            int fontHeigth = charShape.height;
            float fontSize = (float) (charShape.height * 96.0 / 72.0);

            // An 8pt font is written as 11px instead of 10.67px, the same rule as in the drawing
            // code.
            if (fontHeigth == 8) {
                fontSize = 11;
            }

            output.append("   font:");

            if (charShape.italic)
                output.append("italic ");

            if (charShape.bold)
                output.append("bold ");

            // WYSIWYG mode uses whole pixels for size and line height: 10pt at 160% gives 13.33px
            // and floor(21.33) = 21, written "13px/21px". Otherwise it is "10pt/160%".
            if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                output.append(String.format("%.0fpx/%.0fpx ", fontSize, Math.floor((float) fontSize * paraShape.lineSpacing / 100.0f)));    // line spacing은 font의 heigth 기준으로 비율 계산
            } else {
                output.append(String.format("%dpt/%d%% ", fontHeigth, paraShape.lineSpacing));    // line spacing은 font의 heigth 기준으로 비율 계산
            }

            output.append(new StringBuilder().append("\"").append(fontface).append("\";\r\n").toString());

            // Font color 0 is left out, so the browser default color applies.
            if (charShape.fontColor != 0) {
                output.append(new StringBuilder().append("   color:").append(AIFunction.getRGBString(charShape.fontColor)).append(";\r\n").toString());
            }

            if (charShape.underline) {
                output.append("   text-decoration:underline;\r\n");
            }

            // Alignment 0 writes nothing, leaving the default left alignment.
            if (paraShape.align == 1) {
                output.append("   text-align:center;\r\n");
            } else if (paraShape.align == 2) {
                output.append("   text-align:right;\r\n");
            }

            // vertAlign 1 writes nothing, leaving the table cell default of middle.
            if (cell.vertAlign == 0) {
                output.append("   vertical-align:top;\r\n");
            } else if (cell.vertAlign == 2) {
                output.append("   vertical-align:bottom;\r\n");
            }

            // Left and right padding start from the paragraph margins; top and bottom start at 0
            // and are only set in WYSIWYG mode.
            double o_leftMargin = paraShape.leftMargin;
            double o_topMargin = 0;
            double o_rightMargin = paraShape.rightMargin;
            double o_bottomMargin = 0;

            if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
                if (cell.type == 0) {
                    // 표에서는 border 포함한 width가 넘어옴. 따라서 width값에서 1/2를 빼주어야 div에서 보여지는 width값과 동일해짐.

                    if (tempTopBorderShape.type != 0) {
                        // Half the drawn border width (width + 1) is taken from the matching
                        // margin and clamped at 0: a 1pt border takes 1pt from a 3pt margin,
                        // leaving 2pt.
                        double margin = (tempTopBorderShape.width + 1.0) / 2.0;

                        if (paraShape.topMargin >= margin)
                            o_topMargin = paraShape.topMargin - margin;
                        else
                            o_topMargin = 0;
                    }

                    if (tempRightBorderShape.type != 0) {
                        double margin = (tempRightBorderShape.width + 1.0) / 2.0;

                        if (paraShape.rightMargin >= margin)
                            o_rightMargin = paraShape.rightMargin - margin;
                        else
                            o_rightMargin = 0;
                    }

                    if (tempBottomBorderShape.type != 0) {
                        double margin = (tempBottomBorderShape.width + 1.0) / 2.0;

                        if (paraShape.bottomMargin >= margin)
                            o_bottomMargin = paraShape.bottomMargin - margin;
                        else
                            o_bottomMargin = 0;
                    }

                    if (tempLeftBorderShape.type != 0) {
                        double margin = (tempLeftBorderShape.width + 1.0) / 2.0;

                        if (paraShape.leftMargin >= margin)
                            o_leftMargin = paraShape.leftMargin - margin;
                        else
                            o_leftMargin = 0;
                    }
                } else {
                    if (borderShape.type != 0) {
                        double margin = (borderShape.width + 1.0) / 2.0;

                        if (paraShape.topMargin >= margin)
                            o_topMargin = paraShape.topMargin - margin;
                        else
                            o_topMargin = 0;

                        if (paraShape.rightMargin >= margin)
                            o_rightMargin = paraShape.rightMargin - margin;
                        else
                            o_rightMargin = 0;


                        if (paraShape.bottomMargin >= margin)
                            o_bottomMargin = paraShape.bottomMargin - margin;
                        else
                            o_bottomMargin = 0;

                        if (paraShape.leftMargin >= margin)
                            o_leftMargin = paraShape.leftMargin - margin;
                        else
                            o_leftMargin = 0;
                    }
                }

                output.append(new StringBuilder().append("   padding:").append(o_topMargin).append("pt ")
                        .append(o_rightMargin).append("pt ")
                        .append(o_bottomMargin).append("pt ")
                        .append(o_leftMargin).append("pt; \r\n").toString());
            } else {    // 정위치 문서
                // Outside WYSIWYG mode only the left padding changes, by half the left border
                // allowance once that is above 1. A width-1 border gives 2, halved to 1, so the
                // left padding is leftMargin - 1.
                if (tempLeftBorderShape != null && tempLeftBorderShape.type != 0) {
                    o_leftMargin = tempLeftBorderShape.width + 1.0;   // 정위치 문서 경우 표의 길이에 cell padding은 포함되어 있지 않아,
                    // border를 포함한 borderShape.width + 1 margin을 padding 값을 반으로 걸어야 함.

                    if (o_leftMargin > 1)
                        o_leftMargin = o_leftMargin / 2;
                }

                output.append(new StringBuilder().append("   padding:0pt ").append(paraShape.rightMargin).append("pt 0pt ").append((double) paraShape.leftMargin - o_leftMargin).append("pt")
                        .append("; \r\n").toString());
            }

            // fillColor -1 means no fill and writes a transparent background.
            if (cell.fillColor != -1) {
                output.append(new StringBuilder().append("   background-color:").append(AIFunction.getRGBString(cell.fillColor)).append(";\r\n").toString());
            } else {
                output.append("   background-color:transparent;\r\n");
            }

            if (cell.type == 0) {
                // When all four sides are drawn and equal, one border shorthand is written;
                // otherwise each drawn side gets its own rule.
                if (tempTopBorderShape.type != 0 && tempTopBorderShape.equals(tempLeftBorderShape) &&
                        tempTopBorderShape.equals(tempBottomBorderShape) && tempTopBorderShape.equals(tempRightBorderShape)) {
                    // Drawn width is the border width plus 1, or 3 for type 8; type 3 is dotted, 4
                    // and 5 are dashed and everything else solid.
                    double width = tempTopBorderShape.width + 1;

                    if (tempTopBorderShape.type == 8) {
                        width = 3;
                    }

                    output.append(new StringBuilder().append("   border:").append(width).append("pt ").toString());

                    if (tempTopBorderShape.type == 3) {
                        output.append("dotted ");
                    } else if (tempTopBorderShape.type == 4 || tempTopBorderShape.type == 5) {
                        output.append("dashed ");
                    } else {
                        output.append("solid ");
                    }

                    output.append(AIFunction.getRGBString(tempTopBorderShape.lineColor) + ";\r\n");
                } else {
                    if (tempTopBorderShape.type != 0) {
                        double width = tempTopBorderShape.width + 1;

                        if (tempTopBorderShape.type == 8) {
                            width = 3;
                        }

                        output.append(new StringBuilder().append("   border-top:").append(width).append("pt ").toString());

                        if (tempTopBorderShape.type == 3) {
                            output.append("dotted ");
                        } else if (tempTopBorderShape.type == 4 || tempTopBorderShape.type == 5) {
                            output.append("dashed ");
                        } else {
                            output.append("solid ");
                        }

                        output.append(AIFunction.getRGBString(tempTopBorderShape.lineColor) + ";\r\n");
                    }

                    if (tempRightBorderShape.type != 0) {
                        double width = tempRightBorderShape.width + 1;

                        if (tempRightBorderShape.type == 8) {
                            width = 3;
                        }

                        output.append(new StringBuilder().append("   border-right:").append(width).append("pt ").toString());

                        if (tempRightBorderShape.type == 3) {
                            output.append("dotted ");
                        } else if (tempRightBorderShape.type == 4 || tempRightBorderShape.type == 5) {
                            output.append("dashed ");
                        } else {
                            output.append("solid ");
                        }

                        output.append(AIFunction.getRGBString(tempRightBorderShape.lineColor) + ";\r\n");
                    }

                    if (tempBottomBorderShape.type != 0) {
                        double width = tempBottomBorderShape.width + 1;

                        if (tempBottomBorderShape.type == 8) {
                            width = 3;
                        }

                        output.append(new StringBuilder().append("   border-bottom:").append(width).append("pt ").toString());

                        if (tempBottomBorderShape.type == 3) {
                            output.append("dotted ");
                        } else if (tempBottomBorderShape.type == 4 || tempBottomBorderShape.type == 5) {
                            output.append("dashed ");
                        } else {
                            output.append("solid ");
                        }

                        output.append(AIFunction.getRGBString(tempBottomBorderShape.lineColor) + ";\r\n");
                    }

                    if (tempLeftBorderShape.type != 0) {
                        double width = tempLeftBorderShape.width + 1;

                        if (tempLeftBorderShape.type == 8) {
                            width = 3;
                        }

                        output.append(new StringBuilder().append("   border-left:").append(width).append("pt ").toString());

                        if (tempLeftBorderShape.type == 3) {
                            output.append("dotted ");
                        } else if (tempLeftBorderShape.type == 4 || tempLeftBorderShape.type == 5) {
                            output.append("dashed ");
                        } else {
                            output.append("solid ");
                        }

                        output.append(AIFunction.getRGBString(tempLeftBorderShape.lineColor) + ";\r\n");
                    }
                }
            } else {
                // Objects use their single border shape for all four sides, with the same width
                // and style rules as cells.
                if (borderShape.type != 0) {
                    double width = borderShape.width + 1;

                    if (borderShape.type == 8) {
                        width = 3;
                    }

                    output.append(new StringBuilder().append("   border:").append(width).append("pt ").toString());

                    if (borderShape.type == 3) {
                        output.append("dotted ");
                    } else if (borderShape.type == 4 || borderShape.type == 5) {
                        output.append("dashed ");
                    } else {
                        output.append("solid ");
                    }

                    output.append(AIFunction.getRGBString(borderShape.lineColor) + ";\r\n");
                }
            }

            output.append("}\r\n");
        }

        output.append("</style>\r\n");

        out.print(output.toString());
        output.setLength(0);
    }

    /**
     * Formats the current local time with the given SimpleDateFormat pattern.
     */
    private static String formatDate(String pattern) {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(today.getTime());
    }

    /**
     * Builds a name from "image", a random int that may be negative, "-", a timestamp and ".jpg";
     * names are not checked against existing files.
     */
    private String createImageFileName() {
        Random r = new Random();
        int value = r.nextInt();

        StringBuilder sbuff = new StringBuilder();
        sbuff.append("image")
                .append(String.format("%d", value))
                .append("-")
                .append(formatDate("yyMMddhhmmssSSS"))
                .append(".jpg");

        return sbuff.toString();
    }

    /**
     * Every logged error is prefixed with "AItoHtml " so these messages can be found in the shared
     * log.
     */
    private void logError(Object msg) {
        logger.error(new StringBuilder().append("AItoHtml ").append(msg).toString());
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

    /**
     * Throws the given throwable unchanged, checked or not, without declaring it; the return type
     * lets callers write "throw rethrowUnchecked(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
