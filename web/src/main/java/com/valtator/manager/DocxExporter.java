/*
 * Builds a Word .docx from a report the script manager has already paginated, using POI XWPF
 * together with hand-built OOXML and VML fragments. sendDocx streams the result as an HTTP
 * download. saveDocx writes it under the configured output path and returns a JSON or JSONP
 * descriptor of that path. Both size the page and margins from the report's paper info, then pass
 * each page to renderPage, which turns every report table into a floating Word table and sends the
 * other draw objects to renderObject. The fields document, paragraph, leftMargin, topMargin and
 * yOffset carry state between these steps, and renderObject appends to whichever paragraph is
 * current, so a new paragraph follows each page break.
 */
package com.valtator.manager;

import ai2.org.apache.poi.xwpf.usermodel.BreakType;
import ai2.org.apache.poi.xwpf.usermodel.LineSpacingRule;
import ai2.org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import ai2.org.apache.poi.xwpf.usermodel.TextAlignment;
import ai2.org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import ai2.org.apache.poi.xwpf.usermodel.VerticalAlign;
import ai2.org.apache.poi.xwpf.usermodel.XWPFDocument;
import ai2.org.apache.poi.xwpf.usermodel.XWPFParagraph;
import ai2.org.apache.poi.xwpf.usermodel.XWPFRelation;
import ai2.org.apache.poi.xwpf.usermodel.XWPFRun;
import ai2.org.apache.poi.xwpf.usermodel.XWPFTable;
import ai2.org.apache.poi.xwpf.usermodel.XWPFTableCell;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlToken;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumns;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSignedTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblOverlap;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor;

/**
 * Keeps per-export state: sendDocx and saveDocx replace document and paragraph at their start, so
 * the exporter only holds the last document it built.
 */
public final class DocxExporter {
	
	private AIScriptManager scriptManager;
	private AIStyleInfo styleInfo;
	private AIBandInfo bandInfo;
	private AIreqres request;
	private Logger logger;
	private XWPFDocument document;
	private XWPFParagraph paragraph;
	/**
	 * Downloaded image bytes keyed by the final request address, so an image that repeats across
	 * tables or pages is fetched once; renderObject empties it when it grows past 20 entries.
	 */
	private Map<String, byte[]> imageCache;
	
	/**
	 * Page margins in points, read from the paper info by sendDocx or saveDocx; renderPage and
	 * renderObject subtract them to turn report coordinates into margin-relative Word positions,
	 * and multiply by 20 where twips are needed.
	 */
	private int leftMargin;
	private int topMargin;
	
	/**
	 * Set by renderPage when a table with no rows or columns carries the watermark object, and
	 * reset at the start of every page.
	 */
	private boolean hasWatermark = false;
	/**
	 * Vertical shift in points for the current page. renderPage starts it at 30 and lowers it by
	 * the first negative table offset it finds. Tables are placed at their top minus topMargin
	 * minus this value, and renderObject moves objects down by 30 minus this value, so tables and
	 * objects shift together.
	 */
	private int yOffset;
	
	/**
	 * The logger comes from the request, and logError adds the AItoMsWord prefix to everything
	 * written through it.
	 */
	public DocxExporter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres request) {
		this.scriptManager = scriptManager;
		this.styleInfo =  styleInfo;
		this.bandInfo = bandInfo;
		this.request = request;
		this.logger = request.getLogger();
		this.imageCache = new HashMap<String, byte[]>();		
	}
	
	/**
	 * Builds the whole document in memory and writes it to the response output stream as an
	 * attachment; failures, including the wrapped ones logged as #1010 and #1015, propagate
	 * unchecked through sneakyThrow.
	 */
	public final void sendDocx(HttpServletResponse response) {
		try
		{
			// Holds the full Content-Disposition header value, not just the file name.
			String filelName = null;
			try {
				// The literal text null, rather than a Java null, selects the default name taken
				// from the servlet path.
				String saveName = request.getParam("mswordsavename");

				 if(!saveName.equals("null"))
				{
					 // Only the part after the last slash is sent, e.g. out/monthly/sales.docx
					 // gives sales.docx.
					 String[] tmp = saveName.split("/");
					 if (request.getBrowser().indexOf("Firefox") != -1) {
						// For Firefox and Safari the name's bytes in the platform default charset
						// are reinterpreted one byte per character as latin1, so the header
						// carries the raw bytes of the name.
						filelName = "attachment; filename="+ new String(tmp[tmp.length-1].getBytes(),"latin1");
					} else if (request.getBrowser().indexOf("Safari") != -1) {
						filelName = "attachment; filename="+ new String(tmp[tmp.length-1].getBytes(), "latin1");
					} else {
						// Other browsers get a URL-encoded UTF-8 name; URLEncoder turns spaces
						// into plus signs, e.g. my report.docx becomes my+report.docx, which the
						// replacement below turns back into spaces.
						filelName = "attachment; filename=" + URLEncoder.encode(tmp[tmp.length-1], "utf-8");
					}
				}else
				{
					String[] PathSplit = request.getRequest().getServletPath().split("/");
					// The last servlet path segment is used, e.g. /view/sales.jsp gives sales.jsp
					// and then sales.docx; replaceAll changes every occurrence of jsp in the
					// header value, not only the extension.
					filelName = "attachment; filename=" + PathSplit[PathSplit.length -1];
					filelName = filelName.replaceAll("jsp", "docx");
				}
			} catch (Exception e) {
				this.logError("#1010 " + e);
				throw new Exception(e);
			}
			
			
			// Runs for every branch, so a literal plus sign in a Firefox or Safari name also
			// becomes a space.
			filelName = filelName.replaceAll("\\+", " ");
			
			request.getResponse().setHeader("Content-Disposition", filelName);
			request.getResponse().setContentType("application/vnd.ms-word");
			// setHeader replaces any Set-Cookie header already on the response with this fixed
			// fileDownloadToken cookie.
			request.getResponse().setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
			
			// All pages share this one paper setting, because pages are separated by page breaks
			// inside a single section whose sectPr is filled in below.
			int paperIndex = scriptManager.getPaperInfo(1);
			AIPaperInfo paperInfo = styleInfo.getPaperInfo(paperIndex);
			// OOXML page sizes are in twentieths of a point, so the height, first truncated to
			// whole points, is multiplied by 20; e.g. 841.9 becomes 841 and then 16820.
			int h =(int)(20 * (int) paperInfo.getHeight(AIPaperInfo.MM_POINT, true));
			int w = (int)(20 * (int) paperInfo.getWidth(AIPaperInfo.MM_POINT, true));
			document = new XWPFDocument();
			// This first paragraph receives the runs of every object renderObject draws on page
			// one, and the page's Word tables are added to the body after it.
			paragraph = document.createParagraph();
			paragraph.setSpacingAfter(200);
			paragraph.setSpacingLineRule(LineSpacingRule.AUTO);
			
			//default line spacing
			StringBuilder	xml = new StringBuilder();
			xml.append("<w:pPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
			xml.append("<w:spacing w:lineRule=\"auto\" w:line=\"276\" w:after=\"200\"/>");
			xml.append("</w:pPr>");
			// Replaces the paragraph properties with auto line spacing of 276 (in 240ths of a
			// line, so 1.15 lines) and 200 twips (10 pt) after; the setters above make sure a pPr
			// exists to be replaced.
			paragraph.getCTP().getPPr().set(parseXml(xml.toString()));
			
			// A new XWPFDocument may or may not carry a body sectPr, so each section element is
			// reused when present and added otherwise.
			CTSectPr sectionInfo =  document.getDocument().getBody().isSetSectPr() 
					? document.getDocument().getBody().getSectPr() : document.getDocument().getBody().addNewSectPr();
					
			CTPageMar pageMargin = sectionInfo.isSetPgMar() ? sectionInfo.getPgMar() : sectionInfo.addNewPgMar();
			CTPageSz pageSize = sectionInfo.isSetPgSz() ? sectionInfo.getPgSz() : sectionInfo.addNewPgSz();
			CTColumns columns = sectionInfo.isSetCols() ? sectionInfo.getCols() : sectionInfo.addNewCols();
			pageSize.setW(new BigInteger(String.valueOf(w)));
			pageSize.setH(new BigInteger(String.valueOf(h)));
			// Kept in fields because renderPage and renderObject subtract them from report
			// coordinates.
			leftMargin = paperInfo.getLeftMargin();
			topMargin  = paperInfo.getTopMargin();
			
			// All values are points times 20: no gutter, 36 pt (720 twips) for header and footer
			// distance, and the paper margins, e.g. a 20 pt left margin gives 400.
			int gutter = (int)(20 * 0);
			int footer = (int)(20 * 36);
			int header = (int)(20 * 36);
			int left = (int)(20 * leftMargin);
			int top = (int)(20 * topMargin);
			int right = (int)(20 * paperInfo.getRightMargin());
			int bottom = (int)(20 * paperInfo.getBottomMargin());
			
			pageMargin.setGutter(new BigInteger(String.valueOf(gutter)));
			pageMargin.setFooter(new BigInteger(String.valueOf(footer)));
			pageMargin.setHeader(new BigInteger(String.valueOf(header)));
			pageMargin.setLeft(new BigInteger(String.valueOf(left)));
			pageMargin.setTop(new BigInteger(String.valueOf(top)));
			pageMargin.setRight(new BigInteger(String.valueOf(right)));
			pageMargin.setBottom(new BigInteger(String.valueOf(bottom)));
			// Column spacing of 36 pt, that is 720 twips.
			columns.setSpace(new BigInteger(String.valueOf((int)(20 * 36))));

			// getPage is 1-based, hence pIdx + 1 below.
			int pageCount = scriptManager.getPageSize();
			for (int pIdx=0; pIdx < pageCount; pIdx++) {
				AIPage page = scriptManager.getPage(pIdx + 1);
				// With report store type 0, CreateTable is called on a page that holds objects
				// before renderPage reads its tables through getTableIterator.
				if (scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
					page.CreateTable(styleInfo, bandInfo, pageCount, true);
				}
				renderPage(page);
				// A page break goes between pages but not after the last one, and the new
				// paragraph gets the same default spacing so the next page's objects have a fresh
				// paragraph to be appended to.
				if (pIdx != pageCount - 1) {
					document.createParagraph().createRun().addBreak(BreakType.PAGE);
					paragraph = document.createParagraph();
					paragraph.setSpacingAfter(200);
					paragraph.setSpacingLineRule(LineSpacingRule.AUTO);
					//default line spacing					
					paragraph.getCTP().getPPr().set(parseXml(xml.toString()));
				}
				
				// Closed only after renderPage has read all of the page's tables and objects.
				page.close();
						
			}
	
			try {
				// The body goes to the response argument, while the headers above were set through
				// request.getResponse().
				document.write(response.getOutputStream());
				response.getOutputStream().flush();
				response.getOutputStream().close();
				
			} catch (IOException e) {
				this.logError("#1015 " + e);
				throw new Exception(e);
			}
		}catch(Throwable e){
			// Rethrows the original throwable unwrapped, without declaring checked exceptions.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Builds the document the same way as sendDocx, writes it to the file chosen by
	 * getOutputFilePath and returns that path inside a JSON array, wrapped in a JSONP callback for
	 * cross-domain requests.
	 */
	public final String saveDocx() {
		try
		{
			// Page size, default paragraph spacing, margins and column spacing are set up exactly
			// as in sendDocx.
			int paperIndex = scriptManager.getPaperInfo(1);
			AIPaperInfo paperInfo = styleInfo.getPaperInfo(paperIndex);
			int h =(int)(20 * (int) paperInfo.getHeight(AIPaperInfo.MM_POINT, true));
			int w = (int)(20 * (int) paperInfo.getWidth(AIPaperInfo.MM_POINT, true));
			document = new XWPFDocument();
			paragraph = document.createParagraph();
			paragraph.setSpacingAfter(200);
			paragraph.setSpacingLineRule(LineSpacingRule.AUTO);
			
			//default line spacing
			StringBuilder	xml = new StringBuilder();
			xml.append("<w:pPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
			xml.append("<w:spacing w:lineRule=\"auto\" w:line=\"276\" w:after=\"200\"/>");
			xml.append("</w:pPr>");
			paragraph.getCTP().getPPr().set(parseXml(xml.toString()));
			
			CTSectPr sectionInfo =  document.getDocument().getBody().isSetSectPr()
					? document.getDocument().getBody().getSectPr() : document.getDocument().getBody().addNewSectPr();
					
			CTPageMar pageMargin = sectionInfo.isSetPgMar() ? sectionInfo.getPgMar() : sectionInfo.addNewPgMar();
			CTPageSz pageSize = sectionInfo.isSetPgSz() ? sectionInfo.getPgSz() : sectionInfo.addNewPgSz();
			CTColumns columns = sectionInfo.isSetCols() ? sectionInfo.getCols() : sectionInfo.addNewCols();
			pageSize.setW(new BigInteger(String.valueOf(w)));
			pageSize.setH(new BigInteger(String.valueOf(h)));
			leftMargin = paperInfo.getLeftMargin();
			topMargin  = paperInfo.getTopMargin();
			
			int gutter = (int)(20 * 0);
			int footer = (int)(20 * 36);
			int header = (int)(20 * 36);
			int left = (int)(20 * leftMargin);
			int top = (int)(20 * topMargin);
			int right = (int)(20 * paperInfo.getRightMargin());
			int bottom = (int)(20 * paperInfo.getBottomMargin());
			
			pageMargin.setGutter(new BigInteger(String.valueOf(gutter)));
			pageMargin.setFooter(new BigInteger(String.valueOf(footer)));
			pageMargin.setHeader(new BigInteger(String.valueOf(header)));
			pageMargin.setLeft(new BigInteger(String.valueOf(left)));
			pageMargin.setTop(new BigInteger(String.valueOf(top)));
			pageMargin.setRight(new BigInteger(String.valueOf(right)));
			pageMargin.setBottom(new BigInteger(String.valueOf(bottom)));
			columns.setSpace(new BigInteger(String.valueOf((int)(20 * 36))));

			
			int pageCount = scriptManager.getPageSize();
			// Same page loop as sendDocx: tables are created for store type 0, pages are separated
			// by page breaks and closed after rendering.
			for (int pIdx=0; pIdx < pageCount; pIdx++) {
				AIPage page = scriptManager.getPage(pIdx + 1);
				if (scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
					page.CreateTable(styleInfo, bandInfo, pageCount, true);
				}
				renderPage(page);
				if (pIdx != pageCount - 1) {
					document.createParagraph().createRun().addBreak(BreakType.PAGE);
					paragraph = document.createParagraph();
					paragraph.setSpacingAfter(200);
					paragraph.setSpacingLineRule(LineSpacingRule.AUTO);
					
					//default line spacing					
					paragraph.getCTP().getPPr().set(parseXml(xml.toString()));
				}
				
				page.close();
			}
	
			// Chosen so an existing file is not overwritten; see getOutputFilePath.
			String targetURL = getOutputFilePath();
			FileOutputStream docOutput;
			try {
				docOutput = new FileOutputStream(targetURL);
			} catch (Exception e) {
				this.logError("#1010 " + e);
				throw new Exception(e);
			}
			try {
				// On a write failure the stream is closed, the error logged and rethrown; the
				// finally block closes the stream on every path.
				document.write(docOutput);
			} catch (Exception e) {
				try {
					docOutput.close();
					this.logError("#1020 " + e);
					throw new Exception(e);
				} catch (Exception e2) {
					this.logError("#1030 " + e2);
					throw new Exception(e2);
				}
			} finally {
				docOutput.close();
			}
			
			// For cross-domain requests the session cookie header may be rewritten and the JSON
			// may be wrapped in a caller-named function.
			if(request.crossDomain)
			{
				String callback = request.getRequest().getParameter("callback");
				String queryString = request.getRequest().getSession().getId();
				
				// Only when a Set-Cookie header is already present is it replaced by the session
				// id cookie carrying the secure and HttpOnly flags.
				if (request.getResponse().containsHeader("SET-COOKIE")) {
					String sessionCookie = "JSESSIONID=" + queryString + ";secure;" + "HttpOnly";
					request.getResponse().setHeader("SET-COOKIE", sessionCookie);
				}
				// Keeps only letters, digits, underscore, dollar and dot, e.g. cb();x becomes cbx,
				// and a missing callback becomes empty.
				callback = callback == null ? "" : callback.replaceAll("[^A-Za-z0-9_$.]", "");
				// Example: callback cb and path /out/a.docx give cb([{"targetURL":
				// "/out/a.docx"}]); with an empty callback the bare array is returned.
				targetURL = callback.isEmpty() ? "[{\"targetURL\": \"" + targetURL + "\"}]" : String.format("%s([{\"targetURL\": \"%s\"}])", callback, targetURL);
				
			}
			else
			{
				targetURL = "[{\"targetURL\": \"" + targetURL + "\"}]";
			}
			
			return targetURL;
		}catch(Throwable e){
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Converts one page in two passes: the first fixes yOffset from the table positions, the
	 * second emits each table's draw objects and the table itself; the watermark is drawn last,
	 * once, if a table without rows or columns carried it. Objects with negative z-index are
	 * emitted before their table and the rest after it, so document order follows z-index order.
	 */
	private void renderPage(AIPage page) {
		AITable table = null;
		int offset;
		// Reset per page so a watermark seen on an earlier page is not drawn again here.
		hasWatermark = false;
		
		// phase 0 : calculate table offset
		yOffset = 30; 
		// Phase 0 walks the tables in order and stops at the first one lying less than 30 pt below
		// the top margin; e.g. top 40 and topMargin 20 give offset -10, so yOffset becomes 20.
		for (Iterator iter = page.getTableIterator() ; iter.hasNext(); ) {
			table = (AITable)iter.next();
			List data = null;
			List xp = null;
			List yp = null;
			
			// Both table kinds expose cells as a list of rows plus ascending edge lists holding
			// one more entry than there are columns or rows.
			if (table instanceof CrossTable2) {
				data = ((CrossTable2) table).cells;
				xp = ((CrossTable2) table).xBounds;
				yp = ((CrossTable2) table).yBounds;
			} else {
				data = ((AITableGrid) table).cells;
				xp = ((AITableGrid) table).columnEdges;
				yp = ((AITableGrid) table).rowEdges;
			}
			
			int colLength = xp.size() - 1;
			int rowLength = yp.size() - 1;
			
			// A single cell that is null or has no value holds nothing to place, so it does not
			// affect the offset.
			if (rowLength == 1 && colLength == 1) {
				AICellObj cell = (AICellObj) ((List) data.get(0)).get(0);
				if (cell != null) {
					if(cell.value == null) 
						continue;
				} else {
					continue;
				}
			}
			
			// Tables without rows or columns are skipped as well.
			if (rowLength == 0 || colLength == 0) continue;
			
			offset = table.getTop() - topMargin - yOffset; 
			
			
			// Only a negative offset lowers yOffset, and only the first one counts because the
			// loop ends there.
			if (offset < 0) {
				yOffset += offset;
				break;
			}
		}
		
		// phase 1 : render objects
		for (Iterator iter = page.getTableIterator() ; iter.hasNext(); ) {
			table = (AITable)iter.next();
			
			List objects = new ArrayList();
			List data = null;
			List xp = null;
			List yp = null;
			
			if (table instanceof CrossTable2) {
				objects = ((CrossTable2) table).drawObjects;
				data = ((CrossTable2) table).cells;
				xp = ((CrossTable2) table).xBounds;
				yp = ((CrossTable2) table).yBounds;
			} else {
				objects = ((AITableGrid) table).drawObjects;
				data = ((AITableGrid) table).cells;
				xp = ((AITableGrid) table).columnEdges;
				yp = ((AITableGrid) table).rowEdges;
			}
			
			int colLength = xp.size() - 1;
			int rowLength = yp.size() - 1;
			
			
			// Draw objects are split by z-index: negative values go to sortedData1 with 99999
			// added, the rest to sortedData2. Keys are zero-padded so string order matches numeric
			// order, and the running index breaks ties by list position, e.g. z-index -1 at
			// position 3 gives 99998@00003 and z-index 5 at position 1 gives 00005@00001.
			TreeMap sortedData1 = new TreeMap();
			TreeMap sortedData2 = new TreeMap();
			
			int idx = 0;
			for (ListIterator kIter = objects.listIterator(); kIter.hasNext(); ) {
				AIDrawObj drawObj = (AIDrawObj) kIter.next();
				idx++;
				
				int style = drawObj.style;
				AIObjectStyle objectStyle = styleInfo.getObjectStyle(style);
				int imgZIndex = 0;
				
				// Parsed from the style's imageZIndex text with AIFunction.atoi.
				imgZIndex = AIFunction.atoi(objectStyle.imageZIndex); 
				if (imgZIndex < 0) sortedData1.put(String.format("%05d@%05d", imgZIndex + 99999, idx), drawObj);
				else sortedData2.put(String.format("%05d@%05d", imgZIndex, idx), drawObj);
			}
			
			
			// A single empty cell is not built as a Word table: a null cell lets only the negative
			// z-index objects through, while a cell with a null value lets both groups through,
			// all at offset 0.
			if (rowLength == 1 && colLength == 1) {
				AICellObj cell = (AICellObj) ((List) data.get(0)).get(0);
				if (cell == null) {
					// render other drawing objects
					for(Iterator iter1 = sortedData1.keySet().iterator(); iter1.hasNext(); ) {
						AIDrawObj drawObj = (AIDrawObj)sortedData1.get(iter1.next());
						renderObject(drawObj, 0);
					}
					continue;
				}
				else if(cell.value == null) {
					// render other drawing objects
					for(Iterator iter1 = sortedData1.keySet().iterator(); iter1.hasNext(); ) {
						AIDrawObj drawObj = (AIDrawObj)sortedData1.get(iter1.next());
						renderObject(drawObj, 0);
					}
					// render others objects
					for(Iterator iter1 = sortedData2.keySet().iterator(); iter1.hasNext(); ) {
						AIDrawObj drawObj = (AIDrawObj)sortedData2.get(iter1.next());
						renderObject(drawObj, 0);
					}
					continue;
				}
			}
			
			if (rowLength != 0 && colLength != 0) {					
				
				List rowBorderStyle = new ArrayList();
				
				// One entry per horizontal edge, rowLength + 1 in all, each holding a border style
				// found on that edge or 0 for none.
				for (int rowIdx = 0; rowIdx < rowLength + 1; rowIdx++) {
					// set border style for each row
					rowBorderStyle.add(0);
				}
				
				for (int rowIdx = 0; rowIdx < rowLength; rowIdx++) {
					List zRow = (List) data.get(rowIdx);

					for (int colIdx = 0; colIdx < colLength; colIdx++) {

						AICellObj cell = (AICellObj) zRow.get(colIdx);
							
						if (cell == null)
							continue;
						
						AIObjectStyle objectStyle = styleInfo.getObjectStyle(cell.style);
						
						// Type 0 styles have per-side borders and fill an edge only while it is
						// still 0; other types use one borderShape for every side and overwrite
						// both edges of the row.
						if (objectStyle.type == 0) {
							if (objectStyle.topBorder != 0 
									&& ((Integer) rowBorderStyle.get(rowIdx)).intValue() == 0) {
								rowBorderStyle.set(rowIdx, objectStyle.topBorder);
							}
							if (objectStyle.bottomBorder != 0 
									&& ((Integer) rowBorderStyle.get(rowIdx + 1)).intValue() == 0) {
								rowBorderStyle.set(rowIdx + 1, objectStyle.bottomBorder);
							}
						}
						else {
							if (objectStyle.borderShape != 0) {
								rowBorderStyle.set(rowIdx, objectStyle.borderShape);
								rowBorderStyle.set(rowIdx + 1, objectStyle.borderShape);
							}
						}
					}
				}
								
				// render other drawing objects
				for(Iterator iter1 = sortedData1.keySet().iterator(); iter1.hasNext(); ) {
					// Objects behind the table are added before it, shifted by the bordered edges
					// above them; see countBorderRows.
					AIDrawObj drawObj = (AIDrawObj)sortedData1.get(iter1.next());
					
					offset = countBorderRows(yp, rowBorderStyle, drawObj.top);
					renderObject(drawObj, offset);
				}
							
				// yp.size() rows is one more than the report has, and that trailing row gets a
				// fixed 10 pt height below; the column count equals the report's columns.
				XWPFTable tableInfo = document.createTable(yp.size(), xp.size() - 1);
				CTTbl gridTable = tableInfo.getCTTbl();
				CTTblPr tblPr = gridTable.getTblPr();
				// Removing the default table borders leaves only the per-cell borders set by
				// applyCellBorders.
				tblPr.unsetTblBorders();
				tblPr.addNewTblLayout().setType(STTblLayoutType.FIXED);  //auto, fixed
				tblPr.addNewTblOverlap().setVal(STTblOverlap.OVERLAP);  //never, overlap
				// Width from the first to the last column edge in points, times 20 for twips; e.g.
				// edges 50, 150, 250 give 200 pt and 4000.
				int tableSize = ((Integer)xp.get(xp.size() - 1)).intValue() - ((Integer)xp.get(0)).intValue(); 
				int cellSize = 0;
				tblPr.getTblW().setW(BigInteger.valueOf((int)(20 * tableSize)));
				tblPr.getTblW().setType(STTblWidth.DXA);
				
				//set table floating
				CTTblPPr pPr = tblPr.isSetTblpPr() ? tblPr.getTblpPr() : tblPr.addNewTblpPr();
				// 56 twips of distance from surrounding text on the left.
				pPr.setLeftFromText(new BigInteger("56"));
				// Top relative to the top margin and the page's yOffset, e.g. top 40, topMargin 20
				// and yOffset 20 give tblpY 0; X is measured from the left margin (horizontal
				// anchor margin), Y from the anchoring paragraph (vertical anchor text).
				int tableTop = table.getTop() - topMargin - yOffset;
				pPr.setTblpX(new BigInteger(String.valueOf((int)(20 * (table.getLeft() - leftMargin)))));
				pPr.setTblpY(new BigInteger(String.valueOf((int)(20 * tableTop))));
				pPr.setHorzAnchor(STHAnchor.MARGIN);
				pPr.setVertAnchor(STVAnchor.TEXT);
				
				//set grid width					
				CTTblGrid tblGrid = gridTable.addNewTblGrid();
				// The loop variable is named rowIdx but walks the column edges; each gridCol gets
				// the gap between two edges, so edges 50, 150, 250 give two columns of 2000 twips.
				for (int rowIdx = 0; rowIdx < xp.size(); rowIdx++) {
					cellSize = 0;
					if (rowIdx == 0) {}
					else {
						cellSize = ((Integer)xp.get(rowIdx)).intValue() - ((Integer)xp.get(rowIdx - 1)).intValue();
						CTTblGridCol grid = tblGrid.addNewGridCol();
						grid.setW(BigInteger.valueOf((int)(20 * cellSize)));
					}
				}
				
				//set row height
				List trList = gridTable.getTrList();
				// Each report row gets an exact height from the gap between consecutive row edges,
				// so Word keeps the grid rather than sizing rows to their content.
				for (int rowIdx = 0; rowIdx < yp.size(); rowIdx++) {
					cellSize = 0;
					if (rowIdx == 0) {}
					else {
						cellSize = ((Integer)yp.get(rowIdx)).intValue() - ((Integer)yp.get(rowIdx - 1)).intValue();
						CTRow row = (CTRow) trList.get(rowIdx - 1);
						CTTrPr trPr = row.addNewTrPr();
						CTHeight height = trPr.addNewTrHeight();
						height.setVal(BigInteger.valueOf((int)(20 * cellSize)));
						height.setHRule(STHeightRule.EXACT);
					}
				}
				
				// fixed height of 10pt for the trailing row
				CTHeight height = tableInfo.getRow(yp.size() - 1).getCtRow().addNewTrPr().addNewTrHeight();
				height.setVal(BigInteger.valueOf((int)(20 * 10)));
				height.setHRule(STHeightRule.EXACT);
				
				// Maps every grid position covered by a merged cell, origin included, to that
				// origin's row and column; e.g. a cell at row 2, column 1 with rowSpan 2 and
				// colSpan 2 maps keys 00020001, 00020002, 00030001 and 00030002 to the text 2,1.
				Map spanMap = new HashMap();
				
				for (int rowIdx = 0; rowIdx < rowLength; rowIdx++) {
					List zRow = (List) data.get(rowIdx);
					// Counts Word cells already removed from this row by horizontal merges, so
					// report column colIdx sits at Word index colIdx - colCount; e.g. a colSpan 3
					// cell at column 0 removes two cells, and a cell at column 3 lands at Word
					// index 1.
					int colCount = 0;
					
					for (int colIdx = 0; colIdx < colLength; colIdx++) {
						AICellObj cell = (AICellObj) zRow.get(colIdx);
						if (cell != null) {
							if (cell.rowSpan > 1 || cell.colSpan > 1) {
								for (int rIdx = rowIdx; rIdx < rowIdx + cell.rowSpan; rIdx++) {
									for (int cIdx = colIdx; cIdx < colIdx + cell.colSpan; cIdx++) {
										spanMap.put(String.format("%04d%04d", rIdx, cIdx), String.format("%d,%d", rowIdx, colIdx));
									}
								}
							}
							
							// rowSpan and colSpan go along so renderCell can set gridSpan, remove
							// the covered Word cells and start a vertical merge.
							renderCell(rowIdx, colIdx - colCount, cell.rowSpan, cell.colSpan, cell, tableInfo);
						}
						else {
							// cell covered by a merged span
							String spanStr = (String) spanMap.get(String.format("%04d%04d", rowIdx, colIdx));
							if (spanStr != null) {
								int r = Integer.parseInt(spanStr.split(",")[0]);
								int c = Integer.parseInt(spanStr.split(",")[1]);
								AICellObj sCell = (AICellObj) ((List) data.get(r)).get(c);
								// A covered position in the origin column of a vertically merged
								// cell becomes a vMerge continuation spanning the same columns;
								// any other covered position was removed by a gridSpan and only
								// advances colCount.
								if (sCell.rowSpan != 1 && colIdx == c) {
									renderCellContinuation(rowIdx, colIdx - colCount, 0, sCell.colSpan, sCell, tableInfo);
								} else {
									colCount++;
								}
							}
						}
					}
				}
				
				// render others objects
				for(Iterator iter1 = sortedData2.keySet().iterator(); iter1.hasNext(); ) {
					AIDrawObj drawObj = (AIDrawObj)sortedData2.get(iter1.next());
					// Objects at z-index 0 or above follow the table and get the same border-based
					// shift.
					offset = countBorderRows(yp, rowBorderStyle, drawObj.top);
					renderObject(drawObj, offset);
				}
				
			} else {
				// render other drawing objects
				for(Iterator iter1 = sortedData1.keySet().iterator(); iter1.hasNext(); ) {
					// For a table with no rows or columns, negative z-index objects are drawn at
					// offset 0, while the others are only inspected for the watermark and not
					// drawn.
					AIDrawObj drawObj = (AIDrawObj)sortedData1.get(iter1.next());
					renderObject(drawObj, 0);
				}
				
				// only look for the watermark among the other objects
				for(Iterator iter1 = sortedData2.keySet().iterator(); iter1.hasNext(); ) {
					AIDrawObj drawObj = (AIDrawObj)sortedData2.get(iter1.next());
					if(drawObj.getType() == 9) {
						int style = drawObj.style;
						AIObjectStyle objectStyle = styleInfo.getObjectStyle(style);
						
						// The watermark is recognised only as a type 9 object named AI_WATERMARK1
						// whose imageZIndex is exactly 99.
						if(drawObj.getName().equals("AI_WATERMARK1") &&
								objectStyle.imageZIndex.equals("99")) {
							hasWatermark =true;
						}
					}
				}
			}
		}
		
		// render watermark if exists
		if(hasWatermark) {
			boolean rendered = false;
			List objects = new ArrayList();
			AIDrawObj drawObj = null;
			int style;
			AIObjectStyle objectStyle;
			
			// Searches the page's tables again and draws the first matching watermark object once,
			// at offset 0, after all tables.
			for (Iterator iter = page.getTableIterator() ; iter.hasNext() && !rendered; ) {
				table = (AITable)iter.next();
				if (table instanceof CrossTable2) objects = ((CrossTable2) table).drawObjects;
				else objects = ((AITableGrid) table).drawObjects;
				for (ListIterator kIter = objects.listIterator(); kIter.hasNext(); ) {
					drawObj = (AIDrawObj)kIter.next();
					
					if(drawObj.getType() == 9) {
						style = drawObj.style;
						objectStyle = styleInfo.getObjectStyle(style);
						
						if(drawObj.getName().equals("AI_WATERMARK1") &&
								objectStyle.imageZIndex.equals("99")) {
							renderObject(drawObj, 0);
							rendered = true;
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Finds the band of ascending edge positions posArr1 that contains pos and counts the non-zero
	 * entries of posArr2 from edge 0 through the band's first edge. Example with edges 100, 120,
	 * 140 and flags 1, 0, 1: pos 125 lies in band 1 and gives 1, pos 150 is past the last edge and
	 * gives 2, pos 90 is above the first edge and gives 0. renderPage passes lists of equal
	 * length.
	 */
	private static int countBorderRows(List<Integer> posArr1, List<Integer> posArr2, int pos) {
		int result = 0;
		for (int i = 0; i < posArr1.size(); i++) {
			if (i == posArr1.size() - 1) {
				if (pos >= posArr1.get(i)) {
					for (int j = 0; j <= i; j++) {
						if (posArr2.get(j) != 0) result++;
					}
				}				
				break;
			}
			else if (pos >= posArr1.get(i) && pos < posArr1.get(i + 1)) {
				for (int j = 0; j <= i; j++) {
					if (posArr2.get(j) != 0) result++;
				}
				break;
			}
		}
		return result;
	}
	
	/**
	 * Styles one Word cell from the report cell's object style (borders, no-wrap, side margins,
	 * merges, fill, alignment and line height), then writes its text runs, as hyperlinks when the
	 * style has a link. colIdx must already be reduced by the cells earlier merges removed from
	 * this row.
	 */
	private void renderCell(int rowIdx, int colIdx, int rowSpan, int colSpan, AICellObj cellObj, XWPFTable tableInfo) {
		XWPFTableCell cell = tableInfo.getRow(rowIdx).getCell(colIdx);
		CTTc ctc = cell.getCTTc();
		CTTcPr tcPr = ctc.isSetTcPr() ? ctc.getTcPr() : ctc.addNewTcPr();
		XWPFParagraph paragraph = cell.getParagraphs().get(0);
		
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(cellObj.style);
		
		// Type 0 styles give each side and both diagonals their own border; other types put
		// borderShape on all four sides and no diagonals.
		if (objectStyle.type == 0) {
			applyCellBorders(tcPr, objectStyle.leftBorder, objectStyle.topBorder, objectStyle.rightBorder, objectStyle.bottomBorder, objectStyle.slashBorder, objectStyle.bslashBorder);
		}
		else {
			applyCellBorders(tcPr, objectStyle.borderShape, objectStyle.borderShape, objectStyle.borderShape, objectStyle.borderShape, 0, 0);
		}
		
		AIParaShape paraShape = styleInfo.getParaShape(objectStyle.paraShape);
		AICharShape charShape = styleInfo.getCharShape(objectStyle.charShape);
		
		//word wrap setting
		CTOnOff noWrap = tcPr.addNewNoWrap();
		noWrap.setVal(STOnOff.TRUE);
		
		// set margin of each cell
		CTTcMar cellMar = tcPr.addNewTcMar();
		// Side margins are written only when non-zero, in points times 20, so a left margin of 3
		// gives 60 twips.
		if (paraShape.leftMargin != 0) {
			cellMar.addNewLeft().setW(BigInteger.valueOf((int)(20 * paraShape.leftMargin)));
			cellMar.getLeft().setType(STTblWidth.DXA);
		}
		if (paraShape.rightMargin != 0) {
			cellMar.addNewRight().setW(BigInteger.valueOf((int)(20 * paraShape.rightMargin)));
			cellMar.getRight().setType(STTblWidth.DXA);
		}
		
		// set colspan
		if (colSpan != 1) {
			// Deletes the colSpan - 1 cells to the right, always at index colIdx + 1 because each
			// removal shifts the rest left, from both the row wrapper and the row XML; gridSpan
			// then states how many grid columns the cell covers.
			for(int i = colIdx + 1; i < colIdx + colSpan; i++) {
		        tableInfo.getRow(rowIdx).removeCell(colIdx + 1);
		        tableInfo.getRow(rowIdx).getCtRow().removeTc(colIdx + 1);
		    }
			
			CTDecimalNumber intNumber = tcPr.addNewGridSpan();
			intNumber.setVal(BigInteger.valueOf(colSpan));
		}
		
		// set rowspan
		if (rowSpan != 1) {
			// Marks the top of a vertical merge; the rows below get CONTINUE cells from
			// renderCellContinuation.
			CTVMerge vMerge = tcPr.addNewVMerge();
			vMerge.setVal(STMerge.RESTART);
		}
		
		// A fill color of -1 means no fill; other values become RRGGBB hex.
		if(objectStyle.fillColor != -1) {
			cell.setColor(String.format("%02X%02X%02X", 
					AIFunction.getRed(objectStyle.fillColor),
					AIFunction.getGreen(objectStyle.fillColor),
					AIFunction.getBlue(objectStyle.fillColor)));
			
		}
		
		// 0 is top, 2 is bottom, and any other value centers.
		if(objectStyle.vertAlign == 0) cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
		else if(objectStyle.vertAlign == 2) cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
		else cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
		
		// The exact line rule makes Word use the line height computed below as is; 10 twips go
		// before the text.
		paragraph.setSpacingAfter(0);
		paragraph.setSpacingBefore(10);
		paragraph.setSpacingLineRule(LineSpacingRule.EXACT);
		
		// Starts from the style's character height and rises to the tallest run found in any text
		// line of the cell.
		int rowHeight = charShape.getHeight();
		List textInfo = cellObj.getTextLineInfo(styleInfo);
		
		// the tallest run decides the line height
		if(textInfo != null && !textInfo.isEmpty()) {
			int pSize = textInfo.size();
			for(int pIdx = 0; pIdx < pSize; pIdx++) {
				TextParagraph textParagraph = (TextParagraph)textInfo.get(pIdx);
				int runSize = textParagraph.getRunCount();
				TextRun textRun = null;
				AICharShape tmpcharShape = null;
				for(int rIdx = 0; rIdx < runSize; rIdx++) {
					textRun = textParagraph.getRun(rIdx);
					
					int style1 = textRun.getStyle();
					tmpcharShape = styleInfo.getCharShape(style1);
					if(tmpcharShape.height > rowHeight) {
						rowHeight = tmpcharShape.height;
					}
				}
			}
		}
		
		// Line height in twips: height times the lineSpacing percent, divided by 100 with integer
		// truncation, then times 20; e.g. height 11 at 150 percent gives 16 and 320 twips.
		// setSpacingAfter above created the spacing element read here.
		paragraph.getCTP().getPPr().getSpacing().setLine(BigInteger.valueOf((int)(20 * (rowHeight  * paraShape.lineSpacing / 100))));
		paragraph.setVerticalAlignment(TextAlignment.BASELINE);       
		
		// 0 is left, 2 is right, and any other value centers.
		if (paraShape.align == 0) {
			paragraph.setAlignment(ParagraphAlignment.LEFT);
		} else if (paraShape.align == 2) {
			paragraph.setAlignment(ParagraphAlignment.RIGHT);
		} else {
			paragraph.setAlignment(ParagraphAlignment.CENTER);
		}
		
		textInfo = cellObj.getTextLineInfo(styleInfo);
		
		// A cell without text lines keeps its styling and gets no runs.
		if(textInfo == null || textInfo.isEmpty()) return;
		
		StringBuilder tmp = new StringBuilder();
		int pSize = textInfo.size();
		for(int pIdx = 0; pIdx < pSize; pIdx++) {
			tmp.append(((TextParagraph)textInfo.get(pIdx)).getText());
			if(((TextParagraph)textInfo.get(pIdx)).wrapped) {
			}
		}
		
		
		for(int pIdx = 0; pIdx < pSize; pIdx++) {
			TextParagraph textParagraph = (TextParagraph)textInfo.get(pIdx);
			int runSize = textParagraph.getRunCount();
			TextRun textRun = null;
			for(int rIdx = 0; rIdx < runSize; rIdx++) {
				textRun = textParagraph.getRun(rIdx);
				
				int style = textRun.getStyle();
				AICharShape tmpcharShape = styleInfo.getCharShape(style);
				String name = styleInfo.getFontFace(tmpcharShape.fontface);
				XWPFRun xwpfRun = null;
				// With a link, each run becomes its own w:hyperlink element with its own external
				// relationship to the link URL, formatted directly in XML and always
				// single-underlined.
				if(objectStyle.link != 0){
					AILinkInfo linkInfo = styleInfo.getLinkInfo(objectStyle.link);
					String id = document.getPackagePart().addExternalRelationship(linkInfo.getUrl(), XWPFRelation.HYPERLINK.getRelation()).getId();
					CTHyperlink link = paragraph.getCTP().addNewHyperlink();
					link.setId(id);
					link.setHistory(STOnOff.TRUE);
					CTR ctr = link.addNewR();
					CTText ctText = ctr.addNewT();
					ctText.setStringValue(textRun.getText());
					CTRPr ctrPr = ctr.addNewRPr();
					CTFonts font = ctrPr.addNewRFonts();
					font.setAscii(name);
					font.setCs(name);
					font.setHAnsi(name);
					font.setEastAsia(name);
					
					CTColor color = ctrPr.addNewColor();
					color.setVal(String.format("%02X%02X%02X", 
							AIFunction.getRed(tmpcharShape.fontColor),
							AIFunction.getGreen(tmpcharShape.fontColor),
							AIFunction.getBlue(tmpcharShape.fontColor)));
					
					CTSignedTwipsMeasure spacing = ctrPr.addNewSpacing();
					spacing.setVal(BigInteger.valueOf(1));
					CTHpsMeasure sz = ctrPr.addNewSz();
					// w:sz is in half-points, so a 10 pt height becomes 20.
					sz.setVal(BigInteger.valueOf(tmpcharShape.height << 1));
					CTUnderline underline = ctrPr.addNewU();
					underline.setVal(STUnderline.SINGLE);
					
					if (tmpcharShape.bold) {
						CTOnOff on = ctrPr.addNewB();
						on.setVal(STOnOff.TRUE);
					}
					if (tmpcharShape.italic) {
						CTOnOff on = ctrPr.addNewI();
						on.setVal(STOnOff.TRUE);
					}
				}else{
					
					xwpfRun = paragraph.createRun();
					xwpfRun.setText(textRun.getText());
					xwpfRun.setFontFamily(name);
					// setFontSize takes whole points, so no doubling is needed here.
					xwpfRun.setFontSize(tmpcharShape.height);
					// One twentieth of a point of extra character spacing, the same value the
					// hyperlink branch writes.
					xwpfRun.setCharacterSpacing(1);
					
					if (tmpcharShape.underline) xwpfRun.setUnderline(UnderlinePatterns.SINGLE);
					if (tmpcharShape.bold) xwpfRun.setBold(true);
					if (tmpcharShape.italic) xwpfRun.setItalic(true);
					
					xwpfRun.setColor(String.format("%02X%02X%02X", 
							AIFunction.getRed(tmpcharShape.fontColor),
							AIFunction.getGreen(tmpcharShape.fontColor),
							AIFunction.getBlue(tmpcharShape.fontColor)));
					
					// fontScript 1 is subscript, 2 superscript, and other values leave the
					// baseline.
					if (tmpcharShape.fontScript == 1) xwpfRun.setSubscript(VerticalAlign.SUBSCRIPT);
					else if (tmpcharShape.fontScript == 2) xwpfRun.setSubscript(VerticalAlign.SUPERSCRIPT);
				}
				
				
			}
			// A line that wrapped in the report gets a text-wrapping break before the next line;
			// no break follows the last line.
			if(pIdx < pSize - 1 && textParagraph.wrapped) {
				XWPFRun xwpfRun = paragraph.createRun();
				xwpfRun.addBreak(BreakType.TEXT_WRAPPING);
			}	
		}
	}
	
	/**
	 * Fills a Word cell lying below the top of a vertically merged report cell: it takes the
	 * origin cell's column span and borders, marks the cell as a vMerge CONTINUE, uses fixed
	 * spacing of 20 twips before and after with a 240 line, and writes no text.
	 */
	private void renderCellContinuation(int rowIdx, int colIdx, int rowSpan, int colSpan, AICellObj cellObj, XWPFTable tableInfo) {
		XWPFTableCell cell = tableInfo.getRow(rowIdx).getCell(colIdx);		
		CTTc ctc = cell.getCTTc();
		CTTcPr tcPr = ctc.isSetTcPr() ? ctc.getTcPr() : ctc.addNewTcPr();		
		XWPFParagraph paragraph = cell.getParagraphs().get(0);
		
		paragraph.setSpacingAfter(20);
		paragraph.setSpacingBefore(20);
		// setSpacingAfter above created the spacing element whose line value is set here.
		paragraph.getCTP().getPPr().getSpacing().setLine(BigInteger.valueOf((int)(240)));
		paragraph.setVerticalAlignment(TextAlignment.BASELINE);
		
		// set colspan
		if (colSpan != 1) {
			// Same removal of covered cells as in renderCell, so later cells of the row keep their
			// Word index arithmetic.
			for(int i = colIdx + 1; i < colIdx + colSpan; i++) {
		        tableInfo.getRow(rowIdx).removeCell(colIdx + 1);
		        tableInfo.getRow(rowIdx).getCtRow().removeTc(colIdx + 1);
		    }
			
			CTDecimalNumber intNumber = tcPr.addNewGridSpan();
			intNumber.setVal(BigInteger.valueOf(colSpan));
		}
		
		CTVMerge vMerge = tcPr.addNewVMerge();
		vMerge.setVal(STMerge.CONTINUE);
		
		// Borders come from the origin cell's style, so each merged segment repeats them.
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(cellObj.style);
		
		if (objectStyle.type == 0) {
			applyCellBorders(tcPr, objectStyle.leftBorder, objectStyle.topBorder, objectStyle.rightBorder, objectStyle.bottomBorder, objectStyle.slashBorder, objectStyle.bslashBorder);
		}
		else {
			applyCellBorders(tcPr, objectStyle.borderShape, objectStyle.borderShape, objectStyle.borderShape, objectStyle.borderShape, 0, 0);
		}
	}
	
	/**
	 * Draws one draw object into the current paragraph according to its type: 1 rectangle, 2
	 * rounded rectangle, 3 ellipse and 4 line as VML, 5 image and 9 watermark as anchored pictures
	 * with an optional frame, 6 chart and 7 barcode as rendered pictures. Afterwards any object
	 * with text lines gets a text box. offset is the count of bordered row edges above the object
	 * from countBorderRows.
	 */
	private void renderObject(AIDrawObj drawObj, int offset) {
		try {
			int style = drawObj.style;
			AIObjectStyle objectStyle = styleInfo.getObjectStyle(style);				
			
			// Hidden styles produce nothing.
			if(!objectStyle.show) return;
					
			// adjTop moves objects by the same amount the page's tables were moved through
			// yOffset; each bordered edge above adds a quarter point, truncated, so 3 edges add 0
			// and 4 add 1.
			int baseTop = 30;
			int adjTop = baseTop - yOffset;
			int left, top, right, bottom;
			left = drawObj.getLeft();
			top = drawObj.getTop() + (int)(offset * 0.25) + adjTop;
			right = left + drawObj.getWidth();
			bottom = top + drawObj.getHeight();
			
			int type = drawObj.getType();
			
			if (type == 1) {
				// rectangle
				AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
								
				// Border type 0 means no outline, and then the shape itself is not drawn; its text
				// box, if any, is still added below.
				if (borderShape.type != 0) {
					double pen_width;
					
					// Pen width in points: 3 for a zero-width type 8 border, 1 for other zero
					// widths, else width plus 1, e.g. width 2 gives 3.0, written as 3.0pt because
					// it is a double.
					if (borderShape.width == 0) {					
						if (borderShape.type == 8) {
							pen_width = 3;
						} else {
							pen_width = 1;
						}
					} else {
						pen_width = borderShape.width + 1;
						
					}
					StringBuilder xml = new StringBuilder();
					xml.append("<w:pict xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
					xml.append(String.format("<v:rect xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" id=\"%s\" o:spid=\"%s\" ","직사각형 1","1"));
					// VML positions are relative to the margins in whole points: 2 pt left of the
					// report x, and measured from topMargin.
					xml.append(String.format("style=\"position:absolute; left:%dpt; top:%dpt; width:%dpt; height:%dpt; z-index:40;visibility:visible;\"", left - leftMargin - 2, top - topMargin, drawObj.width, drawObj.height));
					if (objectStyle.fillColor == -1) {
						xml.append(" filled=\"f\"");
					}
					else {
						xml.append(" fillcolor=\"" + AIFunction.getRGBString(objectStyle.fillColor) + "\"");
					}
					xml.append(" strokecolor=\"" + AIFunction.getRGBString(borderShape.lineColor) + "\" strokeweight=\"" + pen_width + "pt\">");
					xml.append(dashStyleXml(borderShape));
					xml.append("</v:rect>");
					xml.append("</w:pict>");
					// The parsed XML replaces the new run's contents, so the shape sits inside the
					// current page paragraph.
					XWPFRun run = paragraph.createRun();
					run.getCTR().set(parseXml(xml.toString()));
				}
			} else if (type == 2) {
				// rounded rectangle
				AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
							
				if (borderShape.type != 0) {
					double pen_width;
					
					if (borderShape.width == 0) {					
						if (borderShape.type == 8) {
							pen_width = 3;
						} else {
							pen_width = 1;
						}
					} else {
						pen_width = borderShape.width + 1;					
					}
					
					// VML arcsize is a fraction of the shorter side: arcSize times 100 divided by
					// twice the shorter side, capped at 50; e.g. arcSize 10 on an 80 by 40 box
					// gives 1000 / 80 = 12 and arcsize #0.12. A shorter side of 0 throws
					// ArithmeticException.
					int arcSize = objectStyle.arcSize * 100;
					
					if (drawObj.width < drawObj.height) arcSize /= drawObj.width << 1;
					else arcSize /= drawObj.height << 1;
					
					if (arcSize > 50) arcSize = 50;
					
					StringBuilder xml = new StringBuilder();
					xml.append("<w:pict xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
					xml.append(String.format("<v:roundrect xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" id=\"%s\" o:spid=\"%s\" ","직사각형 1","1"));
					xml.append(String.format("style=\"position:absolute; left:%dpt; top:%dpt; width:%dpt; height:%dpt; z-index:40;visibility:visible;\"", left - leftMargin - 2, top - topMargin, drawObj.width, drawObj.height));
					xml.append(" arcsize=\"#" + arcSize / 100d + "\"");
					if (objectStyle.fillColor == -1) {
						xml.append(" filled=\"f\"");
					}
					else {
						xml.append(" fillcolor=\"" + AIFunction.getRGBString(objectStyle.fillColor) + "\"");
					}
					xml.append(" strokecolor=\"" + AIFunction.getRGBString(borderShape.lineColor) + "\" strokeweight=\"" + pen_width + "pt\">");
					xml.append(dashStyleXml(borderShape));
					xml.append("</v:roundrect>");
					xml.append("</w:pict>");
					XWPFRun run = paragraph.createRun();
					run.getCTR().set(parseXml(xml.toString()));
				}
			} else if (type == 3) {
				// ellipse
				AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
				
				
				if (borderShape.type != 0) {
					double pen_width;
					
					if (borderShape.width == 0) {					
						if (borderShape.type == 8) {
							pen_width = 3;
						} else {
							pen_width = 1;
						}
					} else {
						pen_width = borderShape.width + 1;
						
					}
					StringBuilder xml = new StringBuilder();
					xml.append("<w:pict xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
					xml.append(String.format("<v:oval xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" id=\"%s\" o:spid=\"%s\" ","직사각형 1","1"));
					xml.append(String.format("style=\"position:absolute; left:%dpt; top:%dpt; width:%dpt; height:%dpt; z-index:40;visibility:visible;\"", left - leftMargin - 2, top - topMargin, drawObj.width, drawObj.height));
					if (objectStyle.fillColor == -1) {
						xml.append(" filled=\"f\"");
					}
					else {
						xml.append(" fillcolor=\"" + AIFunction.getRGBString(objectStyle.fillColor) + "\"");
					}
					xml.append(" strokecolor=\"" + AIFunction.getRGBString(borderShape.lineColor) + "\" strokeweight=\"" + pen_width + "pt\">");
					xml.append(dashStyleXml(borderShape));
					xml.append("</v:oval>");
					xml.append("</w:pict>");
					XWPFRun run = paragraph.createRun();
					run.getCTR().set(parseXml(xml.toString()));
				}
			} else if (type == 4) {
				// line
				AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
				
				if (borderShape.type != 0) {
					double pen_width;
					
					if (borderShape.width == 0) {					
						if (borderShape.type == 8) {
							pen_width = 3;
						} else {
							pen_width = 1;
						}
					} else {
						pen_width = borderShape.width + 1;
					}
					
					StringBuilder xml = new StringBuilder();
					xml.append("<w:pict xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
					xml.append(String.format("<v:line xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" id=\"%s\" o:spid=\"%s\" ","직사각형 1","1"));
					// Lines take their geometry from the from and to points, so the style position
					// is 0; a flip adds flip:y.
					if (objectStyle.flip == true) {
						xml.append(String.format("style=\"position:absolute; left:%dpt; top:%dpt; width:%dpt; height:%dpt; flip:y; z-index:40;visibility:visible;\"", 0, 0, drawObj.width, drawObj.height));
					}
					else {
						xml.append(String.format("style=\"position:absolute; left:%dpt; top:%dpt; width:%dpt; height:%dpt; z-index:40;visibility:visible;\"", 0, 0, drawObj.width, drawObj.height));
					}
					// Endpoints are margin-relative like the other shapes, e.g. left 100 with
					// leftMargin 20 gives 78pt.
					xml.append(" from=\"" + (left - leftMargin - 2) + "pt," + (top - topMargin) + "pt" + "\"" + " to=\"" + (right - leftMargin - 2) + "pt," + (bottom - topMargin) + "pt" + "\"");
					xml.append(" strokecolor=\"" + AIFunction.getRGBString(borderShape.lineColor) + "\" strokeweight=\"" + pen_width + "pt\" o:insetmode=\"auto\">");
					xml.append(dashStyleXml(borderShape));
					xml.append("</v:line>");
					xml.append("</w:pict>");
					XWPFRun run = paragraph.createRun();
					run.getCTR().set(parseXml(xml.toString()));
				}
			} else if (type == 5 || type == 9) {
				// image or watermark
				byte[] imageByte = null;
				
				// binData names the image source: url, stream (Base64 text), file, or otherwise
				// the name of an embedded binary entry.
				if (objectStyle.binData.equals("url")) {
					StringBuilder sb = null;
					// URLDecoder.decode without a charset uses the platform default encoding.
					String imageStr = URLDecoder.decode(drawObj.getText());
					 
					if(imageStr.startsWith("file://")) { // Flash Call 처리
						StringBuilder sb2 = new StringBuilder();
						sb2.append(AIScriptManager.aiURL.getFlashCallTag());
						// nameTag is added as the first query parameter or as an extra one,
						// depending on whether the tag already contains a question mark.
						if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
							sb2.append("&nameTag=");
						}
						else {
							sb2.append("?nameTag=");
						}
						
						sb2.append(AICipherAES128.encrypt(imageStr.substring(7)));
		
						imageStr = sb2.toString();
						
					} else {
						String url = null;					
						// A non-empty imageSource overrides the object text as the address.
						if (objectStyle.imageSource.equals("")) url = drawObj.getText();
						else url = objectStyle.imageSource;
											
						if (AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null) {					
							if (objectStyle.absoluteURL == false) {
								String[] urls = url.split("/");
								int start = 1;
								sb = new StringBuilder();
								if(url.toLowerCase().indexOf("http") != -1) {
									start = 3;
								}
								for (int i = start; i < urls.length; i++) {
									sb.append("/");
									sb.append(urls[i]);
								}
								
								imageStr = request.getURL() + sb.toString();
							}
							else {
								imageStr = url;
							}
						} else {
							
							imageStr = url;
						}
					}
					// The address before the proxy replacement is kept so the cookie host check
					// below compares the original host.
					String cookieUrlStr = imageStr;
					String targetUrlStr = AIScriptManager.aiProps.getProperties("domainName");
					String proxyIpStr = AIScriptManager.aiProps.getProperties("ipAddress");
					// With both domainName and ipAddress properties set, every occurrence of the
					// domain text in the address is replaced by the IP text.
					if(targetUrlStr != null && proxyIpStr != null)
					 {
						 imageStr = imageStr.replace(targetUrlStr, proxyIpStr);
					 }				
					
					// 프로퍼티에 urlImageToLocalFileImage가 정의된 경우 REST 대신 로컬의 이미지를 사용하는 모드
					if(AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage") != null
							&& sb != null && sb.length() != 0)
					{
						// Only the last path segment is used, found by a recursive search of the
						// web application's resources from the root; sb is set only by the
						// relative-address branch above.
						String[] tempFileFullPath = sb.toString().split("/");
						String fileNameStr = tempFileFullPath[tempFileFullPath.length - 1];
						String pathStr = "/";
						
						ServletContext context = request.getPageContext().getServletContext();
						InputStream inputStream = findResourceStream(pathStr, fileNameStr, context);
						imageByte = AIFunction.readStreamAll(inputStream);
						
						if (inputStream != null) {
							inputStream.close();
						}
					}
					else if ((imageByte = imageCache.get(imageStr)) == null) {
						// Cache miss: a GET request whose bytes are then cached under the final
						// address.
						HttpURLConnection uc;
						URL urlMpart = null;
						
						try {
							urlMpart = new URL(imageStr);
							uc = (HttpURLConnection)urlMpart.openConnection();
							uc.setRequestMethod("GET");
							uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
							uc.setUseCaches(false);
							uc.setDoOutput(true);
							uc.setDoInput(true);
							
							// Incoming request cookies are forwarded only when the original
							// address host equals the server name, skipping empty-valued ones;
							// e.g. a=1 and b=2 give the header a=1; b=2; with a trailing
							// separator.
							Cookie[] cookies = request.getRequest().getCookies();
							if (cookies != null && new URL(cookieUrlStr).getHost().equalsIgnoreCase(request.getRequest().getServerName())) {
								List<Cookie> cookieList = Arrays.asList(cookies);
								StringBuilder sBuffer = new StringBuilder();
								for (Cookie cookie : cookieList) {
									if(!cookie.getValue().equals("")){
										sBuffer.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ");
									}
								}
								uc.setRequestProperty("Cookie", sBuffer.toString());
							}
				
							// Any status other than 200 logs #1014 and returns, so neither the
							// image, its frame nor its text box is drawn.
							int response = uc.getResponseCode();
							if (response != 200) {
								this.logError("#1014 url image get failed....");
								return;
							}
							
							imageByte = AIFunction.readStreamAll(uc.getInputStream());
							
							// When more than 20 entries exist the whole cache is dropped before
							// adding, so it holds at most 21.
							if (imageCache.size() > 20) imageCache.clear();
							imageCache.put(imageStr, imageByte);
						} catch (Exception e) {
							// Connection failures, including an address that is not a valid URL,
							// log #1015-2 and draw nothing.
							this.logError("#1015-2 " + e);
							return;
						}
					}
				} else if (objectStyle.binData.equals("stream")) {
					String imageStr = drawObj.getText();
					try {
						// Line breaks are removed before decoding; a failure logs #1045 and draws
						// nothing.
						imageStr = imageStr.replaceAll("\r\n", "");
						imageByte = Base64.decode(imageStr.getBytes());
					} catch (Exception e) {
						this.logError("#1045 " + e);
						return;
					}
				} else if (objectStyle.binData.equals("file")) {
					// File images return here, so neither frame nor text box is drawn for them.
					String targetURL = drawObj.getText();
					imageByte = null;
					
					// file images are not loaded
					return;
				} else {
					String imageStr = null;
					// Embedded image data is looked up by the binData name; an unknown name draws
					// nothing.
					AIBinData binData = styleInfo.getBinData(objectStyle.binData);
					if (binData == null) return;
									
					try {
						imageStr = binData.data;
						imageStr = imageStr.replaceAll("\r\n", "");
						imageByte = Base64.decode(imageStr.getBytes());
					} catch (Exception e) {
						this.logError("#1070 " + e);
						return;
					}
				}
				
				int b_width = drawObj.width; 
				int b_height = drawObj.height;
					
				// With imgConstRate the image is fitted inside the box keeping its aspect ratio,
				// pixel sizes being converted to points at 72 per 96; e.g. 200 by 100 pixels is
				// 150 by 75 pt, and in a 100 by 100 box the smaller rate 0.667 gives 100 by 50.
				if (objectStyle.imgConstRate) {
								
					BufferedImage bi;
					bi = ImageIO.read(new ByteArrayInputStream(imageByte));
					
					double imageWidth = (bi.getWidth() * 72d / 96d);
					double imageHeight  = (bi.getHeight() * 72d / 96d);
					
					double w = (bi.getWidth() * 72d / 96d);
					double h = (bi.getHeight() * 72d / 96d);
					double oRateW = (double)drawObj.width / w;
					double oRateH = (double)drawObj.height / h;
					double rate = oRateW < oRateH ? oRateW : oRateH; 
									
					imageWidth *= rate;
					imageHeight *= rate;
					
					b_width = (int) imageWidth;
					b_height = (int) imageHeight;
					
					// "x,y" : 0 = left/top, 1 = center/middle, 2 = right/bottom
					String position;
					// In effect imgAlign / 3 picks the horizontal position and imgAlign % 3 the
					// vertical one, 0 being left or top; e.g. 4 centers both ways and 7 means
					// right and middle, while values outside 0 to 8 center.
					int align = objectStyle.imgAlign;
					
					switch (align) {
					case 0:
						position = "0,0";
						break;
					case 1:
						position = "0,1";
						break;
					case 2:
						position = "0,2";
						break;
					case 3:
						position = "1,0";
						break;
					case 4:
						position = "1,1";
						break;
					case 5:
						position = "1,2";
						break;
					case 6:
						position = "2,0";
						break;
					case 7:
						position = "2,1";
						break;
					case 8:
						position = "2,2";
						break;
					default:
						position = "1,1";
						break;
					}
						
					int x = Integer.parseInt(position.substring(0, 1));
					int y = Integer.parseInt(position.substring(2));
					
					// The spare width or height is split in half for 1 or moved to the far side
					// for 2; e.g. a 50 pt tall image centered in a 100 pt box moves down 25 pt.
					if (x != 0) {
						if (x == 1) {
							left += (drawObj.width - b_width) / 2;
						} else {
							left += drawObj.width - b_width;
						}
					}
					if (y != 0) {
						if (y == 1) {
							top += (drawObj.height - b_height) / 2;
						} else {
							top += drawObj.height - b_height;
						}
					}
				}
				
				// Stores the bytes as a picture part with format code 6 and anchors it at the
				// page-relative position built by createImageAnchor; noProof turns proofing marks
				// off for the run.
				String imageRName = document.addPictureData(imageByte, 6);
				XWPFRun run = paragraph.createRun();
				CTRPr rpr = run.getCTR().addNewRPr();
				rpr.addNewNoProof();
				CTDrawing drawing = run.getCTR().addNewDrawing();
				drawing.set(createImageAnchor(imageRName, document.getNextPicNameNumber(6), left, top, b_width, b_height));
				CTAnchor anchorArray = drawing.getAnchorArray(0);
				
				// Watermarks go behind the text when imageZIndex is empty or negative; plain
				// images only when it is set and negative.
				if (type == 9) {
					if (objectStyle.imageZIndex.equals("")) {
						anchorArray.setBehindDoc(true);
					}
					else {
						int imgZIndex = AIFunction.atoi(objectStyle.imageZIndex); 
						if (imgZIndex < 0) anchorArray.setBehindDoc(true);
					}
				}
				else {
					if (!objectStyle.imageZIndex.equals("")) {
						int imgZIndex = AIFunction.atoi(objectStyle.imageZIndex); 
						if (imgZIndex < 0) anchorArray.setBehindDoc(true);
					}				
				}
				
			} else if (type == 6) {
				// chart
				byte[] imageByte = null;
				// Charts need an embedded binary entry for their definition; without one nothing
				// is drawn.
				AIBinData binData = styleInfo.getBinData(objectStyle.binData);
				String value = drawObj.getText();
				
				if(binData == null) return;
				
				String chartVersion;
				// binData.type 2 or 6 uses JFreeChartImage, 7 uses ChartDirectorImage, and
				// anything else GenericChartImage.
				if (binData.type == 2 || binData.type == 6) {
					chartVersion = "JFreeChart";			
				}
				else if (binData.type == 7) {
					chartVersion = "ChartDirector";
				}
				else {
					chartVersion = "AIChart";
				}
				// When the script manager has a reportFile, drawObj.value already holds a Base64
				// image, which is placed directly, and the method returns without a text box.
				if(scriptManager.reportFile != null) {
					imageByte = Base64.decode(((String)drawObj.value).getBytes("UTF-8"));            
					
					String imageRName = document.addPictureData(imageByte, 6);
					XWPFRun run = paragraph.createRun();
					CTRPr rpr = run.getCTR().addNewRPr();
					rpr.addNewNoProof();
					CTDrawing drawing = run.getCTR().addNewDrawing();
					drawing.set(createImageAnchor(imageRName, document.getNextPicNameNumber(6), left, top, drawObj.width, drawObj.height));
					
					return;
		        }
				
				// render chart to image
				if(chartVersion.indexOf("JFreeChart") != -1)
				{
					// Each renderer returns a Base64 string that is decoded into picture bytes
					// below; a decode failure logs #1080 and draws nothing.
					JFreeChartImage chart = new JFreeChartImage(left, top, drawObj.width, drawObj.height, value, binData.data, request, objectStyle, styleInfo, drawObj.getName());
					value = chart.render("BASE64_STREAM");
				}
				else if(chartVersion.indexOf("ChartDirector") != -1)
				{
					ChartDirectorImage chart = new ChartDirectorImage(left, top, drawObj.width, drawObj.height, value, binData.data, request, objectStyle, styleInfo, drawObj.getName());
					value = chart.render("BASE64_STREAM");
				}
				else
				{
					GenericChartImage chart = new GenericChartImage(left, top, drawObj.width, drawObj.height, value, binData.data, request, objectStyle, styleInfo, drawObj.getName());
					value = chart.render("BASE64_STREAM");
				}
				
				try {
					imageByte = Base64.decode(value.getBytes());
				} catch (Exception e) {
					this.logError("#1080 " + e);
					return;
				}
				
				String imageRName = document.addPictureData(imageByte, 6);
				XWPFRun run = paragraph.createRun();
				CTRPr rpr = run.getCTR().addNewRPr();
				rpr.addNewNoProof();
				CTDrawing drawing = run.getCTR().addNewDrawing();
				drawing.set(createImageAnchor(imageRName, document.getNextPicNameNumber(6), left, top, drawObj.width, drawObj.height));
				
			} else if (type == 7) {
				// barcode
				byte[] imageByte = null;
				AIBinData binData = styleInfo.getBinData(objectStyle.binData);
				String value = drawObj.getText();
				
				// Empty barcode text or a missing binary entry draws nothing.
				if (value.equals("")) return;
				
				if(binData == null) return;
				
				if(scriptManager.reportFile != null) {
					imageByte = Base64.decode(((String)drawObj.value).getBytes("UTF-8"));            
				
					String imageRName = document.addPictureData(imageByte, 6);
					XWPFRun run = paragraph.createRun();
					CTRPr rpr = run.getCTR().addNewRPr();
					rpr.addNewNoProof();
					CTDrawing drawing = run.getCTR().addNewDrawing();
					drawing.set(createImageAnchor(imageRName, document.getNextPicNameNumber(6), left, top, drawObj.width, drawObj.height));
					
					return;
		        }
				
				// render barcode to image
				BarcodeImageBuilder barcode = new BarcodeImageBuilder(left, top, drawObj.width, drawObj.height, value, binData.data, request);
				value = barcode.render("BASE64_STREAM");
				
				try {
					imageByte = Base64.decode(value.getBytes());
				} catch (Exception e) {
					this.logError("#1090 " + e);
					return;
				}
				
				String imageRName = document.addPictureData(imageByte, 6);
				XWPFRun run = paragraph.createRun();
				CTRPr rpr = run.getCTR().addNewRPr();
				rpr.addNewNoProof();
				CTDrawing drawing = run.getCTR().addNewDrawing();
				drawing.set(createImageAnchor(imageRName, document.getNextPicNameNumber(6), left, top, drawObj.width, drawObj.height));
				
			}
			
			// Images and watermarks with a border style get a separate VML rectangle over the same
			// box; unlike the shapes above, a non-zero width is used without adding 1 and no dash
			// style is written.
			if ((type == 5 || type == 9) && objectStyle.borderShape != 0) {
				AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
				double pen_width;
				if (borderShape.width == 0) { 
					if (borderShape.type == 8) {
						pen_width = 3;
					} else {
						pen_width = 1;
					}
				} else {
					pen_width = borderShape.width;
				}
				
				StringBuilder xml = new StringBuilder();
				xml.append("<w:pict xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
				xml.append(String.format("<v:rect xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" id=\"%s\" o:spid=\"%s\" ","직사각형 1","1"));
				xml.append(String.format("style=\"position:absolute; left:%dpt; top:%dpt; width:%dpt; height:%dpt; z-index:40;visibility:visible;\"", left - leftMargin - 2, top - topMargin, drawObj.width, drawObj.height));
				if (objectStyle.fillColor == -1) {
					xml.append(" filled=\"f\"");
				}
				else {
					xml.append(" fillcolor=\"" + AIFunction.getRGBString(objectStyle.fillColor) + "\"");
				}
				xml.append(" strokecolor=\"" + AIFunction.getRGBString(borderShape.lineColor) + "\" strokeweight=\"" + pen_width + "pt\"/>");
				xml.append("</w:pict>");
				XWPFRun run = paragraph.createRun();
				run.getCTR().set(parseXml(xml.toString()));
			}
			// Any object with text lines, shapes and pictures included, gets a VML text box over
			// its box.
			List textInfo = drawObj.getTextLineInfo(styleInfo);
			
			if(textInfo != null && !textInfo.isEmpty()) {
				AIParaShape textPara = styleInfo.getParaShape(objectStyle.paraShape);
				StringBuilder xml = new StringBuilder();
				int pSize = textInfo.size();
				// Sum of getWidth(true) over the text lines, used as the text block height for
				// vertical alignment.
				double height = 0;
				for(int pIdx = 0; pIdx < pSize; pIdx++) {
					
					TextParagraph textParagraph = (TextParagraph)textInfo.get(pIdx);
					height += textParagraph.getWidth(true);
				}
				
				// These locals shadow the margin fields, which is why the box position below reads
				// this.leftMargin and this.topMargin.
				double leftMargin = 0;
				double topMargin = 0;
				double rightMargin = 0;
				
				if (textPara.leftMargin != 0) leftMargin = textPara.leftMargin;
				if (textPara.rightMargin != 0) rightMargin = textPara.rightMargin;
				
				// vertAlign 1 centers with 2 pt less, so a 40 pt box with 20 pt of text gives 8.0;
				// 2 aligns to the bottom with 4 pt less, giving 16.0; any other value keeps 0. The
				// result becomes the text box top inset.
				if (objectStyle.vertAlign == 1) {
					topMargin = (drawObj.height - height) / 2d - 2;
				}
				else if (objectStyle.vertAlign == 2) {
					topMargin = drawObj.height - height - 4;
				}
					
				AIBorderShape borderShape = styleInfo.getBorderShape(objectStyle.borderShape);
				xml.append("<w:pict xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">");
				xml.append(String.format("<v:shape xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" id=\"%s\" o:spid=\"%s\" ","textbox 1","1"));
				xml.append(String.format("style=\"position:absolute; left:%dpt; top:%dpt; width:%dpt; height:%dpt; z-index:40;visibility:visible;\" ", left - this.leftMargin - 2, top - this.topMargin, drawObj.width, drawObj.height));
						    
				xml.append(">");
				
				// inset lists left, top, right and bottom in points, with the bottom always 0.
				xml.append("  <v:textbox inset=\"" + leftMargin +"pt," + topMargin +"pt,"+ rightMargin  + "pt,"+ "0.0" + "pt\">\r\n");
				xml.append("<w:txbxContent>");
				
				// All text lines share one paragraph with 20 twips before and after and a 240
				// line.
				xml.append("   <w:p><w:pPr><w:spacing w:after=\"20\" w:before=\"20\" w:line=\"240\"/>");    
									   
				if (textPara.align == 0) {
					xml.append("<w:jc w:val=\"left\"/>");
				} else if (textPara.align == 2){
					xml.append("<w:jc w:val=\"right\"/>");
				} else {
					xml.append("<w:jc w:val=\"center\"/>");
				}
				xml.append("<w:textAlignment w:val=\"bottom\"/>"); 
				xml.append("</w:pPr>");
				
				
				for(int pIdx = 0; pIdx < pSize; pIdx++) {
		            
					TextParagraph textParagraph = (TextParagraph)textInfo.get(pIdx);
					int runSize = textParagraph.getRunCount();
					
					TextRun textRun = null;
					for(int rIdx = 0; rIdx < runSize; rIdx++) {
						textRun = textParagraph.getRun(rIdx);
						
						AICharShape charShape = styleInfo.getCharShape(textRun.getStyle());
						String name = styleInfo.getFontFace(charShape.fontface);
						xml.append("<w:r>");
						xml.append("<w:rPr>");
						// The font name goes into all four font slots so every script uses the
						// same face.
						xml.append(String.format("<w:rFonts w:ascii=\"%s\" w:hAnsi=\"%s\" w:cs=\"%s\" w:eastAsia=\"%s\"/>", name, name, name, name));
						String fontColor = String.format("%02X%02X%02X", 
								AIFunction.getRed(charShape.fontColor),
								AIFunction.getGreen(charShape.fontColor),
								AIFunction.getBlue(charShape.fontColor));
						xml.append(String.format("<w:color w:val=\"%s\"/>", fontColor));
						xml.append("<w:spacing w:val=\"1\"/>");
						// Half-points again, so height 10 becomes 20.
						xml.append(String.format("<w:sz w:val=\"%d\"/>", charShape.height << 1)); 
						xml.append("</w:rPr>");
						// Run text is escaped because it is placed raw inside the XML string.
						xml.append(String.format("<w:t>%s</w:t>", escapeXml(textRun.getText())));	
						xml.append("</w:r>");
						
					}
					// Every wrapped line gets a break, including the last one.
					if( textParagraph.wrapped) {
						xml.append("<w:r>");
						xml.append("<w:br w:type=\"textWrapping\"/>");
						xml.append("</w:r>");
					}
				}
				xml.append("   </w:p>\r\n");
				xml.append("</w:txbxContent>\n");
				xml.append("</v:textbox></v:shape>\r\n");
				xml.append("</w:pict>");
				XWPFRun run = paragraph.createRun();
				run.getCTR().set(parseXml(xml.toString()));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	// escapes text placed between XML tags
	private static String escapeXml(String text) {
		if (text == null) return null;
		// Ampersands are replaced first so the entities added for the angle brackets are not
		// escaped a second time; quotes need no escaping in element content.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Builds a DrawingML anchor for the picture relationship id at a page-relative position.
	 * Points become EMU through 96-dpi pixels with integer division, e.g. 10 pt gives 960 / 72 =
	 * 13 pixels and 123825 EMU; left moves 2 pt first to match the VML shapes, and neither margin
	 * is subtracted. The anchor starts in front of text with no wrapping; renderObject may later
	 * set behindDoc. A parse failure prints the stack trace and returns null.
	 */
	private XmlToken createImageAnchor(String id, int name, int left, int top, int width, int height) {
		int tmpWidth = width * 96 / 72 * 9525;
		int tmpHeight = height * 96 / 72 * 9525;
		left -= 2;
		int leftEmu = left* 96/72 * 9525;
		int topEmu = top * 96 /72 * 9525;
		StringBuilder xml = new StringBuilder();
		xml.append("<wp:anchor xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\" distT=\"0\" distB=\"0\" distL=\"114300\" distR=\"114300\" simplePos=\"0\" relativeHeight=\"251658240\" behindDoc=\"0\" locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">");
		xml.append("<wp:simplePos x=\"0\" y=\"0\"/>");
		xml.append("<wp:positionH relativeFrom=\"page\"><wp:posOffset>"+leftEmu +"</wp:posOffset></wp:positionH>");
		xml.append("<wp:positionV relativeFrom=\"page\"><wp:posOffset>"+topEmu+"</wp:posOffset></wp:positionV>");
		xml.append("<wp:extent cx=\""+ tmpWidth +"\" cy=\""+ tmpHeight +"\"/>");
		xml.append("<wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>");
		xml.append("<wp:wrapNone/>");
		xml.append("<wp:docPr id=\"1\" name=\"image1.jpeg\"/>");
		xml.append("<wp:cNvGraphicFramePr><a:graphicFrameLocks xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" noChangeAspect=\"1\"/></wp:cNvGraphicFramePr>");
		xml.append("<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
		xml.append("<a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">");
		xml.append("<pic:pic xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">");
		// The name shown is the file name POI gave the stored picture part, looked up by its
		// relationship id.
		xml.append("<pic:nvPicPr><pic:cNvPr id=\""+ name +"\" name=\""+document.getPictureDataByID(id).getFileName()+"\"/><pic:cNvPicPr/>");
		xml.append("</pic:nvPicPr><pic:blipFill>");
		xml.append("<a:blip r:embed=\""+ id +"\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"/><a:stretch>");
		xml.append("<a:fillRect/></a:stretch>");
		xml.append("</pic:blipFill><pic:spPr>");
		xml.append("<a:xfrm><a:off x=\"0\" y=\"0\"/>");
		xml.append("<a:ext cx=\""+ tmpWidth +"\" cy=\""+ tmpHeight +"\"/></a:xfrm>");
		xml.append("<a:prstGeom prst=\"rect\"><a:avLst/>");
		xml.append("</a:prstGeom></pic:spPr>");
		xml.append("</pic:pic></a:graphicData>");
		xml.append("</a:graphic></wp:anchor>");
		
		try {
			return XmlToken.Factory.parse(xml.toString());
		} catch (XmlException e) {
			e.printStackTrace();
		} 
		
		return null;
	}
	
	/**
	 * Parses an XML fragment for the XmlObject set calls above; on malformed XML it prints the
	 * stack trace and returns null.
	 */
	private static XmlToken parseXml(String xml) {
		try {
			return XmlToken.Factory.parse(xml);
		} catch (XmlException e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * Looks for a web application resource whose path ends with fileName, first among the direct
	 * entries of dir, then recursively in each subdirectory (entries ending in a slash) in the
	 * order getResourcePaths returned them. Returns the first stream opened, or null when dir has
	 * no entries or nothing matches; the caller closes it.
	 */
	private InputStream findResourceStream(String dir, String fileName,
			ServletContext context) {
		Set<String> dirs = context.getResourcePaths(dir);
		if (dirs == null) {
			return null;
		}
		List<String> subs = new ArrayList<String>(dirs.size());

		for (Object object : dirs) {
			String path = (String) object;
			if (path.endsWith(fileName)) {
				return context.getResourceAsStream(path);
			}

			if (path.charAt(path.length() - 1) == '/') {
				subs.add(path);
			}
		}

		for (String string : subs) {
			InputStream is = findResourceStream(string, fileName, context);
			if (is != null) {
				return is;
			}
		}

		return null;
	}
	
	/**
	 * Adds a border element for each side, and for the two diagonals, whose border shape has a
	 * non-zero type; type 0 leaves that side without an element. t2bStyle fills tr2bl and b2tStyle
	 * fills tl2br.
	 */
	private void applyCellBorders(CTTcPr tcPr, int leftStyle, int topStyle, int rightStyle, int bottomStyle, int t2bStyle, int b2tStyle) {
		CTTcBorders borders = tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
		AIBorderShape borderShape;
		
		borderShape = styleInfo.getBorderShape(leftStyle);
		
		if (borderShape.type != 0) {
			CTBorder border = borders.addNewLeft();
			border.setSpace(BigInteger.valueOf(0));
			applyBorderStyle(border, borderShape);
		}
		
		borderShape = styleInfo.getBorderShape(topStyle);
		
		if (borderShape.type != 0) {
			CTBorder border = borders.addNewTop();
			border.setSpace(BigInteger.valueOf(0));
			applyBorderStyle(border, borderShape);
		}
		
		borderShape = styleInfo.getBorderShape(rightStyle);
		
		if (borderShape.type != 0) {
			CTBorder border = borders.addNewRight();
			border.setSpace(BigInteger.valueOf(0));
			applyBorderStyle(border, borderShape);
		}
		
		borderShape = styleInfo.getBorderShape(bottomStyle);
		
		if (borderShape.type != 0) {
			CTBorder border = borders.addNewBottom();
			border.setSpace(BigInteger.valueOf(0));
			applyBorderStyle(border, borderShape);
		}
		
		borderShape = styleInfo.getBorderShape(t2bStyle);
		
		if (borderShape.type != 0) {
			CTBorder border = borders.addNewTr2Bl();
			border.setSpace(BigInteger.valueOf(0));
			applyBorderStyle(border, borderShape);
		}
		
		borderShape = styleInfo.getBorderShape(b2tStyle);
		
		if (borderShape.type != 0) {
			CTBorder border = borders.addNewTl2Br();
			border.setSpace(BigInteger.valueOf(0));
			applyBorderStyle(border, borderShape);
		}
	}
	
	/**
	 * VML dash style for a border type: 1 solid, 2, 4 and 5 dash, 3 dot, anything else solid,
	 * mirroring the table border mapping in applyBorderStyle.
	 */
	private static String dashStyleXml(AIBorderShape border) {
		if (border.type == 1) {
			return "<v:stroke dashstyle=\"solid\" />";
		} else if (border.type == 2) {
			return "<v:stroke dashstyle=\"dash\" />";
		} else if (border.type == 3) {
			return "<v:stroke dashstyle=\"dot\" />";
		} else if (border.type == 4) {
			return "<v:stroke dashstyle=\"dash\" />";
		} else if (border.type == 5) {
			return "<v:stroke dashstyle=\"dash\" />";
		} else {
			return "<v:stroke dashstyle=\"solid\" />";
		}
	}
	
	/**
	 * Widths 1 to 4 map to 2 to 5 points, anything else to 1, and type 8 forces 3 whatever the
	 * width. w:sz is in eighths of a point, hence the shift by 3: width 2 gives 3 pt and sz 24.
	 */
	private static void applyBorderStyle(CTBorder border, AIBorderShape style) {
		float borderWidth;
		
		if (style.width != 0)
		{
			if (style.width == 1) {
				borderWidth = 2;
			}
			else if (style.width == 2) {
				borderWidth = 3;
			}
			else if (style.width == 3) {
				borderWidth = 4;
			}
			else if (style.width == 4) {
				borderWidth = 5;
			}
			else {
				borderWidth = 1;
			}
		}
		else
		{
			borderWidth = 1;
		}
		if (style.type == 8) {
			borderWidth = 3;				
		}
		
		border.setSz(BigInteger.valueOf(((int)borderWidth) << 3));
		border.setColor(String.format("%02X%02X%02X", 
				AIFunction.getRed(style.lineColor),
				AIFunction.getGreen(style.lineColor),
				AIFunction.getBlue(style.lineColor)));
		
		// Type 1 is single, 2, 4 and 5 dashed, 3 dotted, anything else single.
		if (style.type == 1) {
			border.setVal(STBorder.SINGLE);
		} else if (style.type == 2) {
			border.setVal(STBorder.DASHED);
		} else if (style.type == 3) {
			border.setVal(STBorder.DOTTED);
		} else if (style.type == 4) {
			border.setVal(STBorder.DASHED);
		} else if (style.type == 5) {
			border.setVal(STBorder.DASHED);
		} else {
			border.setVal(STBorder.SINGLE);	
		}			
	}
	
	/**
	 * Picks the target file under getPdfPath: the save name's last path component, or a generated
	 * name. If that file exists, (1) to (100) is inserted before the first .docx, or appended when
	 * there is none, and the first free name is returned, e.g. report.docx becomes report(1).docx.
	 * If all hundred exist, a generated name is used without checking it.
	 */
	private String getOutputFilePath() {
		String filePath;
		if(!request.getParam("mswordsavename").equals("null"))
		{
			String temp = request.getParam("mswordsavename");
			// new File(temp).getName() keeps only the last path component, so directories in the
			// parameter are dropped.
			filePath = AIScriptManager.aiURL.getPdfPath() + new File(temp).getName();
		}else
		{
			filePath = AIScriptManager.aiURL.getPdfPath() + generateFileName();
		}
		
		File docFile = new File(filePath);
		if (docFile.exists()) {
			int fileExtIdx = filePath.indexOf(".docx");
			if (fileExtIdx == -1) fileExtIdx = filePath.length();

			for (int i = 1; i <= 100; i++) {
				String tempPath = String.format("%s(%s)%s", filePath.substring(0, fileExtIdx), i, filePath
						.substring(fileExtIdx));

				File tempFile = new File(tempPath);
				if (!tempFile.exists()) {
					return tempPath;
				}
			}

			filePath = AIScriptManager.aiURL.getPdfPath() + generateFileName();
		}
		return filePath;
	}
	
	/**
	 * The name is AItoMsword, a random int that may be negative, a dash, a timestamp in the
	 * pattern yyMMddhhmmssSSS, then .docx.
	 */
	private String generateFileName() {
		Random rand = new Random();
		int randNum = rand.nextInt();
		StringBuilder sb = new StringBuilder();
		String datePattern = "yyMMddhhmmssSSS";
		Calendar d = Calendar.getInstance();
		sb.append("AItoMsword").append(String.format("%d", randNum)).append("-");
		FastDateFormat formatter = FastDateFormat.getInstance(datePattern, Locale.getDefault());
		sb.append(formatter.format(d.getTime())).append(".docx");
		return sb.toString();
	}
	
	private void logError(Object msg) {
		// Every message gets the AItoMsWord prefix; callers put a #code in front of the error
		// text.
		logger.error("AItoMsWord " + msg);
	}
	
	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so the unchecked cast passes any
		// throwable through unchanged; the RuntimeException return type only lets callers write
		// throw sneakyThrow(e).
		throw (T) thrown;
	}
}
