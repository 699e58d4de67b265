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

/**
 * Renders a report as HTML on a JspWriter. Page, table and canvas markup is printed directly,
 * while each cell is first built in output and then printed at once.
 */
public final class ReportHtmlWriter {
	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	private JspWriter out = null;
	private boolean vmlMode = false;
	private StringBuilder output;
	private AIreqres request;
	private Logger logger;
	private ArrayList<String> extraScripts = null;
	private ArrayList<String> extraStyles = null;
	private String printUrl = null;
	private int pageHeight = 0;
	private int pageWidth = 0;
	private boolean compatibleIE8Mode = false;
	private boolean ie9Mode = false;
	private String language;
	
	public ReportHtmlWriter(final AIScriptManager scriptManager, final AIStyleInfo styleInfo, final AIBandInfo bandInfo, final AIreqres request, final ArrayList<String> extraScripts, final ArrayList<String> extraStyles)
	{
		this.scriptManager = scriptManager;
		this.styleInfo = styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		this.logger = request.getLogger();
		this.extraScripts = extraScripts;
		this.extraStyles = extraStyles;
		this.printUrl = null;
		boolean loading = true;	
		this.pageHeight = this.pageWidth = 0;
		final Map<String, Object> queries = new HashMap<>();
		// This turns off styleInfo.enabled on the instance passed in, so every later user of that
		// style info sees the change.
		if (this.request.getParam("trim_ellipsis").equals("false")){
			styleInfo.enabled = false;
		}
	}
	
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
		if (this.request.getParam("trim_ellipsis").equals("false")){
			styleInfo.enabled = false;
		}
	}

	/**
	 * Output order is header, then optional menu or toolbar, then the report div holding one div
	 * per page, then the viewer markup. Page size is measured from paper info 1 only while
	 * pageWidth is still 0.
	 */
	public final void write(final JspWriter out) {
		this.compatibleIE8Mode = this.request.isCompatibleIE8Mode();
		this.ie9Mode = this.request.isCompatibleIE9Mode();
		if (this.pageWidth == 0) {
			final AIPaperInfo pi = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));
			// Points are converted to pixels at 96/72. For example, 842pt becomes 842 * 96 / 72 =
			// 1122.67, which rounds to 1123px.
			this.pageHeight = (int)Math.round(pi.getHeight(1,true) * 96.0 / 72.0);
            this.pageWidth = (int)Math.round(pi.getWidth(1,true) * 96.0 / 72.0);
		}
		this.out = out;
		final String browser = this.request.getBrowser().toUpperCase();
		if (this.ie9Mode) {
			this.vmlMode = false;
		}
		else if (browser.indexOf("MSIE") != -1 && (browser.equals("MSIE5") || browser.equals("MSIE6") || browser.equals("MSIE7") || browser.equals("MSIE8"))) {
			this.vmlMode = true;
		}
		if(this.request.getRequest().getHeader("Accept-Language") != null){
			// Only the first Accept-Language entry is used, so "ko-KR,ko;q=0.9" gives "ko-KR". The
			// AIReportLangScCd parameter, or failing that the request attribute, overrides it.
			this.language = this.request.getRequest().getHeader("Accept-Language").split(",")[0];
		}else{
			this.language = "ko-KR";
		}
		String tmp = null;;
		tmp = this.request.getParameter("AIReportLangScCd");
		if(tmp == null) {
			tmp = (String) this.request.getRequest().getAttribute("AIReportLangScCd");
		}
		if(tmp != null) this.language = tmp;
		// "ko-kr" in any letter case becomes "ko". The zh variants below are matched
		// case-sensitively.
		if(this.language.toLowerCase().equals("ko-kr")) this.language = "ko";
		if(this.language.equals("zh-CN") || this.language.equals("zh-TW") || this.language.equals("zh-HK")) this.language = "zh";
		this.output = new StringBuilder();
		this.writeHeader();
		final String repMode = AIScriptManager.aiProps.getProperties("converterServerIp");
		if (!this.request.getParam("simplemode").equals("true")) {
			String menuMode = this.request.getParameter("menu");
			if (menuMode == null) {
				menuMode = "";
			}
			if (menuMode.equals("old")) {
				this.writeMenuHtml();
			}
			else {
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
		this.out.print("<div id=\"report\" name=\"report\" >\r\n");
		this.out.print(String.format("<div id=\"subreport\" pageWidth=\"%s\" pageHeight=\"%s\">\r\n", this.pageWidth, this.pageHeight));
		final int nPageSize = this.scriptManager.getPageSize();
		for (int pg = 0; pg < nPageSize; ++pg) {
			final AIPage page = this.scriptManager.getPage(pg + 1);
			// Tables are built here only for store type 0 pages that have objects. Each page is
			// closed right after it is written.
			if (this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
				page.CreateTable(this.styleInfo, this.bandInfo, nPageSize, true);
			}
			this.writePage(page);
			
			page.close();
		}
		this.out.print("</div>\r\n");
		this.out.print("</div><!--End of Report div-->\r\n");
		this.buildViewerHtml();
	}


	/**
	 * The page div's padding-bottom reserves the space between the last table and the paper
	 * bottom.
	 */
	private void writePage(final AIPage page) {
		final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(page.getPaperInfo());
		ListIterator<AITable> tables = null;
		AITable table = null;
		try {
			int pageFooterHeight = 0;
			try {
				final int tSize = page.getTable().size();
				if (tSize != 0) {
					table = (AITable) page.getTable().get(tSize - 1);
					// For example, with a paper height of 842 and a last table bottom of 700, the
					// padding is 142. A page with no tables gets paper height + 10.
					pageFooterHeight = (int)paperInfo.getHeight(1,true) - table.getBottom();
				}
				else {
					pageFooterHeight = (int)paperInfo.getHeight(1,true) + 10;
				}
			}
			catch (Exception e) {
				logError("#1001 " + e);
				throw new Exception(e);
			}
			int pageIndex = page.getPageNum();
			if (pageIndex == 1) {
				out.print("<div ");
				out.print("id=\"");
				out.print(String.format("p%d", pageIndex));
				out.print("\"");

				// Both branches print the same markup. On page 1 the padding-bottom is left out in
				// simple mode, but later pages always get it.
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
			// Every Throwable, including the one wrapped from the footer calculation, leaves
			// through rethrow.
			throw rethrow(t);
		}
	}

	/**
	 * Tables are laid out as stacked relative divs. Each div's margin-top is measured from the
	 * previous table's bottom, which is 0 for the first table on a page.
	 */
	private void writeTable(final int lastTableBottom, final AITable table) {
		List<AIDrawObj> drawObjects;
		List<List<AICellObj>> cellObjects;
		List<Integer> x;
		List<Integer> y;
		String tabName;
		if (table instanceof AITableView) {
			drawObjects = ((AITableView)table).drawObjects;
			cellObjects = ((AITableView)table).cells;
			x = ((AITableView)table).colPositions;
			y = ((AITableView)table).rowPositions;
			tabName = ((AITableView)table).name;
		}
		else {
			drawObjects = ((AITableGrid)table).drawObjects;
			cellObjects = ((AITableGrid)table).cells;
			x = ((AITableGrid)table).colPositions;
			y = ((AITableGrid)table).rowPositions;
			tabName = ((AITableGrid)table).name;
		}
		// Position lists hold one more boundary than there are columns or rows. For example, x =
		// [0, 50, 120] describes 2 columns.
		final int nCols = x.size() - 1;
		final int nRows = y.size() - 1;
		final int leftAligned = table.getLeft();
		final int rowInfo = table.getTop();
		this.out.print("<div style=\"position:relative;margin-left:");
		this.out.print(leftAligned);
		this.out.print("pt;margin-top:");
		this.out.print(rowInfo - lastTableBottom);
		this.out.print("pt\">\r\n");
		this.out.print("<table style=\"width:");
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
			final List<AICellObj> cells = cellObjects.get(i);
			this.out.print("<tr style=\"height:");
			this.out.print(y.get(i + 1) - y.get(i));
			this.out.print("pt\">\r\n");
			final int height = y.get(i);
			for (int j = 0; j < nCols; ++j) {
				final AICellObj cell = cells.get(j);
				// A null entry is covered by a span from an earlier cell, so no td is written for
				// it.
				if (cell != null) {
					final AIObjectStyle style = this.styleInfo.getObjectStyle(cell.style);
					final AIParaShape para = this.styleInfo.getParaShape(style.paraShape);
					// With x = [0, 50, 120], a colspan of 2 at j = 0 gives a width of 120pt.
					final int sizeX = x.get(j + cell.getColSpan()) - x.get(j);
					final int sizeY = y.get(i + cell.getRowSpan()) - y.get(i);
					final int left = x.get(j);
					final AIBorderShape slashBorderShape = this.styleInfo.getBorderShape(style.slashBorder);
					final AIBorderShape backSlashBorderShape = this.styleInfo.getBorderShape(style.bslashBorder);
					// Cells with a diagonal border need absolute coordinates relative to the table
					// div, so they go through writeCell2.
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
		final List<AIDrawObj> frameDrawObj = new ArrayList<AIDrawObj>();
		if (!drawObjects.isEmpty()) {
			boolean existImage = false;
			for (int i = 0; i < drawObjects.size(); ++i) {
				final AIDrawObj draw = drawObjects.get(i);
				// If any object outside types 5, 6, 7 and 9 is present, the canvas is raised to
				// z-index 40 above the table. Otherwise it stays behind the table at -1.
				if (draw.getType() != 5 && draw.getType() != 9 && draw.getType() != 6 && draw.getType() != 7) {
					existImage = true;
				}
			}
			if (this.vmlMode) {
				this.out.print("<!--[if gte vml 1]>\r\n");
			}
			else {
				final DecimalFormat df = new DecimalFormat("0.00");
				this.out.print("<canvas id=\"");
				this.out.print(tabName);
				this.out.print("\" width=\"");
				// The canvas size in pixels is the table extent in points * 96 / 72 + 10, using
				// integer division. For example, 100pt gives 133 + 10 = 143px.
				this.out.print(String.format("%dpx", (table.getRight() - leftAligned) * 96 / 72 + 10));
				this.out.print("\" height=\"");
				this.out.print(String.format("%dpx", (table.getBottom() - rowInfo) * 96 / 72 + 10));
				if (existImage) {
					this.out.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:40;\">\r\n<script>\r\ninitCanvas(\"");
				}
				else {
					this.out.print("\" style=\"position:absolute;left:0pt;top:0pt;z-index:-1;\">\r\n<script>\r\ninitCanvas(\"");
				}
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
				// Objects of types 5, 6, 7 and 9 are not drawn in the canvas script. They are
				// collected and drawn after the canvas or VML block closes.
				if (drawObj.getType() != 5 && drawObj.getType() != 9 && drawObj.getType() != 6 && drawObj.getType() != 7) {
					++idx;
					final int style2 = drawObj.style;
					final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(style2);
					int zindex = AIFunction.atoi(objStyle.imageZIndex);
					if (zindex < 0) {
						// Keys are zero-padded so that string order matches numeric order. A
						// negative z-index is shifted so that lower values still come first: -5
						// gives "99994@..." and -1 gives "99998@...". The idx part keeps equal
						// z-indexes in document order and keeps their keys distinct. This ordering
						// holds only while the z-index stays between -99999 and 99999.
						objsInBack.put(String.format("%05d@%05d", 99999 + zindex, idx), drawObj);
					}
					else {
						objsInFront.put(String.format("%05d@%05d", zindex, idx), drawObj);
					}
				}
				else {
					frameDrawObj.add(drawObj);
				}
			}
		
			// Back objects are drawn before front ones, so front objects paint over them.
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
		final ListIterator<AIDrawObj> objects = frameDrawObj.listIterator();
		while (objects.hasNext()) {
			final AIDrawObj drawObj = objects.next();
			this.drawObject(leftAligned, rowInfo, drawObj, table);
		}
		frameDrawObj.clear();
		this.out.print("</div>\r\n");
	}

	/**
	 * A cell's text is wrapped in a link only when the style has a nonzero link whose url is not
	 * empty. A target of "new" opens the link in a new window.
	 */
	private void writeCell(final AICellObj cellObj, final int tableSizeX, final int tableSizeY) {
		final AIObjectStyle style = this.styleInfo.getObjectStyle(cellObj.style);
		output.append("<td").append(" class=\"").append("cell_style_").append(cellObj.style).append("\"");

		if(cellObj.colSpan != 1)
			output.append(" colspan=\"").append(cellObj.colSpan).append("\"");
		if(cellObj.rowSpan != 1)
			output.append(" rowspan=\"").append(cellObj.rowSpan).append("\"");


		output.append(">");
		if(style.show == true){

			List<AITextLineInfo> list = cellObj.getTextLineInfo(styleInfo);
			if(list != null && !list.isEmpty()){

				AILinkInfo linkInfo = null;
				boolean isLink = false;
				if(style.link != 0){
					linkInfo = styleInfo.getLinkInfo(style.link);
					if(!linkInfo.url.equals("")){
						if(linkInfo.getTarget().equals("new")){
							output.append("<a href=\"").append(linkInfo.url).append("\"").append(" target=\"_blank\" ").append(">");;
						}
						else{
							output.append("<a href=\"").append(linkInfo.url).append("\"").append(">");;
						}
						isLink = true;
					}
				}
				writeParagraph(style, list, tableSizeX, tableSizeY);

				if(isLink)
					output.append("</a>");

			}
		}
		output.append("</td>\r\n");
		// The shared buffer is flushed and cleared after every cell, so the next cell starts
		// empty.
		out.print(output.toString());
		output.setLength(0);
	}

	// cell with diagonal borders: drawn as VML lines or on a canvas over the cell
	private void writeCell2(final AICellObj cellObj, final int tableSizeX, final int tableSizeY, final int left, final int top) {
		final AIObjectStyle style = this.styleInfo.getObjectStyle(cellObj.style);
		output.append("<td").append(" class=\"").append("cell_style_").append(cellObj.style).append("\"");

		if(cellObj.colSpan != 1)
			output.append(" colspan=\"").append(cellObj.colSpan).append("\"");
		if(cellObj.rowSpan != 1)
			output.append(" rowspan=\"").append(cellObj.rowSpan).append("\"");


		output.append(">");
		if(style.show == true){

			List<AITextLineInfo> list = cellObj.getTextLineInfo(styleInfo);
			if(list != null && !list.isEmpty()){

				AILinkInfo linkInfo = null;
				boolean isLink = false;
				if(style.link != 0){
					linkInfo = styleInfo.getLinkInfo(style.link);
					if(!linkInfo.url.equals("")){
						if(linkInfo.getTarget().equals("new")){
							output.append("<a href=\"").append(linkInfo.url).append("\"").append(" target=\"_blank\" ").append(">");
						}
						else{
							output.append("<a href=\"").append(linkInfo.url).append("\"").append(">");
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
			if(vmlMode){
				if(slashBorderShape.type != 0){
					lines.append("<!--[if gte vml 1]>\r\n");
					lines.append("<v:line style=\"position:absolute;");
					lines.append("left:").append(left).append("pt;top:").append(top).append("pt;width:").append(tableSizeX).append("pt;height:").append(tableSizeY).append("pt;");
					if(slashBorderShape.type != 0)
						lines.append("flip:y;");
					lines.append("z-index:40\"");
					lines.append(" from=\"0pt,0pt\" to=\"").append(tableSizeX).append("pt,").append(tableSizeY).append("pt\"");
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
				// A random number is used as the canvas id, which initCanvas then receives.
				final Random random = new Random();
				final int id = random.nextInt();
				final String canvasId = String.format("cell_%d", id);
				lines.append("\r\n<canvas id=\"");
				lines.append(canvasId);
				lines.append("\" width=\"");
				// For example, a 30pt by 15pt cell gives a canvas of 40px by 20px.
				lines.append(String.format("%dpx", tableSizeX * 96 / 72));
				lines.append("\" height=\"");
				lines.append(String.format("%dpx", tableSizeY * 96 / 72));
				// The canvas is placed at the cell's offset within the table div and shifted down
				// by 1pt.
				lines.append(String.format("\" style=\"position:absolute;left:%dpt;top:%dpt;z-index:40;\">\r\n<script>\r\ninitCanvas(\"", left, top + 1));
				lines.append(canvasId);
				lines.append("\")\r\n");
				final DecimalFormat df = new DecimalFormat("0.00");
				if(slashBorderShape.type != 0){
					// The slash line runs from bottom-left (0, height) to top-right (width, 0), in
					// pixels.
					lines.append("drawLine2(").append(df.format(0L)).append(", ").append(df.format(tableSizeY * 96.0 / 72.0)).append(", ");
					lines.append(df.format(tableSizeX * 96.0 / 72.0) + ", " + df.format(0L) + ", ");
					lines.append(df.format(borderWidth(slashBorderShape) * 96.0 / 72.0) + ", ");
					lines.append("\"").append(AIFunction.getRGBString(slashBorderShape.lineColor)).append("\",1);\r\n");
				}
				if(backSlashBorderShape.type != 0){
					// The backslash line runs from top-left (0, 0) to bottom-right (width,
					// height).
					lines.append("drawLine2(").append(df.format(0L)).append(", ").append(df.format(0L)).append(", ");
					lines.append(df.format(tableSizeX * 96.0 / 72.0) + ", " + df.format(tableSizeY * 96.0 / 72.0) + ", ");
					lines.append(df.format(borderWidth(backSlashBorderShape) * 96.0 / 72.0) + ", ");
					lines.append("\"").append(AIFunction.getRGBString(backSlashBorderShape.lineColor)).append("\",1);\r\n");
				}
				lines.append("</script>\r\n</canvas>\r\n");
			}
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
}
