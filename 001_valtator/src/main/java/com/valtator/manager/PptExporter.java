/*
 * Builds a PowerPoint deck from the pages held by the script manager. It then either streams the
 * deck to the HTTP response or writes it to a server folder and returns its location as JSON. Both
 * entry points size every slide from paper setting 1 and call addPageSlides once per page.
 * addPageSlides turns each grid table into a native slide table, styled through formatMergedCell,
 * findCoveringCell, applyCellBorders and addTextLines, and passes shapes, images, charts and
 * barcodes to drawObject, ordered by z-index around the table. The instance shares the deck, an
 * image byte cache and the current page across these calls, and downloadPpt clears the deck and
 * style info when it ends, so the exporter can't run again after that.
 */
package com.valtator.manager;

import ai2.org.apache.poi.common.usermodel.fonts.FontGroup;
import ai2.org.apache.poi.sl.usermodel.PictureData.PictureType;
import ai2.org.apache.poi.sl.usermodel.ShapeType;
import ai2.org.apache.poi.sl.usermodel.StrokeStyle.LineCap;
import ai2.org.apache.poi.sl.usermodel.StrokeStyle.LineDash;
import ai2.org.apache.poi.sl.usermodel.TableCell;
import ai2.org.apache.poi.sl.usermodel.TextParagraph.FontAlign;
import ai2.org.apache.poi.sl.usermodel.TextParagraph.TextAlign;
import ai2.org.apache.poi.sl.usermodel.TextShape;
import ai2.org.apache.poi.sl.usermodel.VerticalAlignment;
import ai2.org.apache.poi.util.Units;
import ai2.org.apache.poi.xslf.usermodel.XMLSlideShow;
import ai2.org.apache.poi.xslf.usermodel.XSLFAutoShape;
import ai2.org.apache.poi.xslf.usermodel.XSLFHyperlink;
import ai2.org.apache.poi.xslf.usermodel.XSLFPictureData;
import ai2.org.apache.poi.xslf.usermodel.XSLFPictureShape;
import ai2.org.apache.poi.xslf.usermodel.XSLFSlide;
import ai2.org.apache.poi.xslf.usermodel.XSLFTable;
import ai2.org.apache.poi.xslf.usermodel.XSLFTableCell;
import ai2.org.apache.poi.xslf.usermodel.XSLFTableRow;
import ai2.org.apache.poi.xslf.usermodel.XSLFTextBox;
import ai2.org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import ai2.org.apache.poi.xslf.usermodel.XSLFTextRun;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGeomGuide;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTableCell;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTableCellProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTableRow;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineCap;
import org.openxmlformats.schemas.drawingml.x2006.main.STPresetLineDashVal;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;

import sun.net.www.protocol.https.Handler;

public final class PptExporter
{
    /**
     * The deck under construction; each entry point replaces it with a fresh one, and
     * releaseResources sets it to null.
     */
    private XMLSlideShow slideShow;
    /**
     * Supplies the paper setting, the page count, the pages, the report store type and reportFile
     * used throughout the export.
     */
    private AIScriptManager scriptManager;
    /**
     * Lookup for object, paragraph, character, border, link and binary-data styles; every cell and
     * drawing step reads it, so it must stay set until the export ends.
     */
    private AIStyleInfo styleInfo;
    private AIBandInfo bandInfo;
    private AIreqres reqres;
    private Logger logger;
    /**
     * Set when addPageSlides holds back a watermark from a table with no grid; nothing in this
     * class resets it, so once true it stays true for the later pages of this exporter.
     */
    private boolean watermarkFound;
    /**
     * Image bytes from servlet resources or HTTP, keyed by resolved URL, so an image repeated
     * across objects or pages is read once; it is emptied whenever it holds more than 20 entries
     * before an insert.
     */
    private Map<String, byte[]> imageCache;
    /**
     * Page currently being turned into a slide, set by addPageSlides and passed to one of the
     * chart renderers.
     */
    private AIPage currentPage;

    /**
     * Takes the logger from reqres, so reqres must not be null; no deck exists until downloadPpt
     * or saveAndLocate builds one.
     */
    public PptExporter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres reqres)
    {
        this.watermarkFound = false;
        this.scriptManager = scriptManager;
        this.styleInfo = styleInfo;
        this.bandInfo = bandInfo;
        this.reqres = reqres;
        this.logger = reqres.getLogger();
        this.imageCache = new HashMap<>();
    }

    /**
     * Chooses the attachment header, builds the deck, then writes it either straight to the
     * response or through a file on disk so Content-Length can be set. An IOException while
     * writing closes whichever streams were opened, releases resources, logs #1010 and is rethrown
     * wrapped in Exception.
     */
    public final void downloadPpt(final HttpServletResponse response)
    throws Exception
    {
        String downloadFileName;

        try
        {
            // The parameter is compared with the text "null", so a missing save name is expected
            // to arrive as that string, not as a Java null.
            final String temp = this.reqres.getParam("pptsavename");

            if (!temp.equals("null"))
            {
                // Only the last path segment becomes the file name, e.g. "out/2/report.pptx" gives
                // "report.pptx".
                final String[] segments = temp.split("/");
                // The two browser branches re-read the name's default-charset bytes as latin1,
                // while other browsers get a URL-encoded UTF-8 name.
                if (this.reqres.getBrowser().indexOf("Firefox") != -1) {
                	downloadFileName = "attachment; filename=" + new String(segments[(segments.length - 1)].getBytes(), "latin1");
                }
                else if (this.reqres.getBrowser().indexOf("Safari") != -1) {
                	downloadFileName = "attachment; filename=" + new String(segments[(segments.length - 1)].getBytes(), "latin1");
                }
                else {
                	// URLEncoder turns spaces into "+", and the replaceAll after this try turns
                	// them back: "my report.pptx" becomes "my+report.pptx" and then "my
                	// report.pptx".
                	downloadFileName = "attachment; filename=" + URLEncoder.encode(segments[(segments.length - 1)], "utf-8");
                }
            }
            else
            {
                // With no save name the attachment is named after the requesting page: servlet
                // path "/view/sales.jsp" gives "sales.jsp" and then "sales.pptx".
                final String[] segment = this.reqres.getRequest().getServletPath().split("/");
                downloadFileName = "attachment; filename=" + (segment[(segment.length - 1)]);
                // replaceAll swaps every "jsp" in the header text, not only the one in the
                // extension.
                downloadFileName = downloadFileName.replaceAll("jsp", "pptx");
            }
        }
        catch (final Exception e)
        {
            this.logError(new StringBuilder("#1010 ").append(e).toString());
            throw new Exception(e);
        }

        // This runs for all three branches, so a literal "+" in a latin1 name also becomes a
        // space.
        downloadFileName = downloadFileName.replaceAll("\\+", " ");
        this.reqres.getResponse().setHeader("Content-Disposition", downloadFileName);
        this.reqres.getResponse().setContentType("application/vnd.ms-powerpoint");
        // Reports the finished download to the client through a fileDownloadToken cookie on the
        // root path.
        this.reqres.getResponse().setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");

        // Create the slide that represents the Paper
        final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));
        // Every slide takes the size of paper setting 1 in points, whatever paper setting a later
        // page has.
        final int papersizeHeight = (int)paperInfo.getHeight(AIPaperInfo.MM_POINT, true);
        final int papersizeWidth = (int)paperInfo.getWidth(AIPaperInfo.MM_POINT, true);
        final Dimension pageSize = new Dimension(papersizeWidth, papersizeHeight);

        // A new deck is started on each call, so nothing from an earlier call carries over.
        this.slideShow = new XMLSlideShow();
        this.slideShow.setPageSize(pageSize);

        final int pageSize2 = this.scriptManager.getPageSize();

        // The script manager numbers pages from 1, so page pageNo+1 is fetched; each page is
        // closed as soon as its slide is built.
        for (int pageNo = 0; pageNo < pageSize2; ++pageNo)
        {
            final AIPage page = this.scriptManager.getPage(pageNo + 1);

            // For store type 0 the page's table layout is built from its objects before its slide
            // is made; a page with no objects goes to addPageSlides as it is.
            if ((this.scriptManager.getReportStoreType() == 0 /* LoopType */) && (!page.objects.isEmpty()))
            {
                page.CreateTable(this.styleInfo, this.bandInfo, pageSize2, true);
            }

            // addPageSlides adds exactly one slide per page.
            this.addPageSlides(page);
            page.close();
        }

        FileOutputStream outputFileStream = null;
        BufferedInputStream inputFileStream = null;

        try
        {
            // Only the exact property value "true" selects the file route; any other value, or no
            // property, streams the deck without a length.
            if ("true".equals(AIScriptManager.aiProps.getProperties("response.context.length.set"))) {
                final String filePath = resolveOutputPath();

                // The deck is written to disk and closed first because its byte size is known only
                // after writing, and that size is sent as Content-Length.
                outputFileStream = new FileOutputStream(filePath);
                this.slideShow.write(outputFileStream);

                this.slideShow.close();
                outputFileStream.close();

                final BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());

                // The saved file is copied to the response in 1024-byte chunks and is left in the
                // output folder afterwards.
                inputFileStream = openFileStream(filePath);
                final long filesize = (new File(filePath)).length();
                response.setContentLength((int)filesize);

                final byte[] buf = new byte[1024];
                int len = 0;

                while ((len = inputFileStream.read(buf)) != -1)
                {
                    bos.write(buf, 0, len);
                }

                bos.flush();
                bos.close();
                inputFileStream.close();
            }
            else {
            	// Streaming route: no Content-Length is set, and the deck is closed before the
            	// response stream is flushed and closed.
            	this.slideShow.write(response.getOutputStream());

                this.slideShow.close();
                response.getOutputStream().flush();
                response.getOutputStream().close();
            }
        }
        catch (final IOException e)
        {
            // Each stream is closed only if it was opened, since the failure can happen before
            // either exists.
            if (outputFileStream != null) {
            	outputFileStream.close();
            }
            if (inputFileStream != null) {
            	inputFileStream.close();
            }
            // Runs on both the failure path and the normal end, so after downloadPpt the exporter
            // has neither deck nor style info.
            this.releaseResources();

            this.logError(new StringBuilder("#1010 ").append(e).toString());
            throw new Exception(e);
        }

        this.releaseResources();
    }

    /**
     * Opens the file behind a buffer; both catch blocks rethrow the same exception unchanged, so
     * the caller sees the original FileNotFoundException or IOException.
     */
    private static BufferedInputStream openFileStream(final String filePath)
    throws Exception
    {
        try
        {
            return new BufferedInputStream(new FileInputStream(filePath));
        }
        catch (final FileNotFoundException e)
        {
            throw e;
        }
        catch (final IOException e)
        {
            throw e;
        }
    }

    /**
     * Builds the same deck as downloadPpt, keeps it on the server and returns where it was written
     * as JSON, or as a JSONP call for cross-domain requests. Failures to open or write the file
     * are logged and rethrown wrapped in Exception; unlike downloadPpt it leaves the deck and
     * style info in place.
     */
    public final String saveAndLocate() throws Exception
    {
        final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));
        final int papersizeHeight = (int) paperInfo.getHeight(AIPaperInfo.MM_POINT, true);
        final int papersizeWidth = (int) paperInfo.getWidth(AIPaperInfo.MM_POINT, true);
        final Dimension pageSize = new Dimension(papersizeWidth, papersizeHeight);

        this.slideShow = new XMLSlideShow();
        this.slideShow.setPageSize(pageSize);

        final int pageSize2 = this.scriptManager.getPageSize();
        for (int pageNo = 0; pageNo < pageSize2; ++pageNo) {
            final AIPage page = this.scriptManager.getPage(pageNo + 1);
            if (this.scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty()) {
				page.CreateTable(this.styleInfo, this.bandInfo, pageSize2, true);
            }
            this.addPageSlides(page);
            page.close();
        }

        // Uses the requested name or a generated one in the output folder, adding a number when a
        // file of that name already exists.
        final String filePath = resolveOutputPath();
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(filePath);
        } catch (final Exception e) {
            this.logError(new StringBuilder("#1010 ").append(e).toString());
            throw new Exception(e);
        }

        // A write failure closes the stream and throws inside the inner try, where the inner catch
        // logs it again as #1030 after #1020 and rethrows; the finally closes the stream once
        // more.
        try {
            this.slideShow.write(out);
        } catch (final Exception e) {
            try {
                out.close();
                this.logError(new StringBuilder("#1020 ").append(e).toString());
                throw new Exception(e);
            } catch (final Exception e2) {
                this.logError(new StringBuilder("#1030 ").append(e2).toString());
                throw new Exception(e2);
            }
        } finally {
            out.close();
        }

        final StringBuilder sb = new StringBuilder();

        // Cross-domain calls get the JSON wrapped in the callback, giving e.g. cb([{"targetURL":
        // "..."}]).
        if (this.reqres.crossDomain) {
        	final String methodName = this.reqres.getParameterB("callback");

            final String jsessionId = this.reqres.getRequest().getSession().getId();

        	// The session cookie header is rewritten with the secure and HttpOnly flags only when
        	// a cookie header is already set on this response.
        	if(this.reqres.getResponse().containsHeader("SET-COOKIE")) {
        		this.reqres.getResponse().setHeader("SET-COOKIE", "JSESSIONID=" + jsessionId + ";secure;HttpOnly");
        	}

			// The callback name keeps only letters, digits, "_", "$" and ".": "cb<x>" becomes
			// "cbx", and a null parameter becomes the text "null".
			sb.append(String.valueOf(methodName).replaceAll("[^A-Za-z0-9_$.]", "")).append("(").append("[{\"targetURL\": \"").append(filePath).append("\"}]").append(")");
        }
        else {
			// Same-origin callers get the bare JSON array, with the server file path as targetURL.
			sb.append("[{\"targetURL\": \"").append(filePath).append("\"}]");
        }

		return sb.toString();
    }

    /**
     * After this, any call that reads styleInfo fails with a NullPointerException, so the exporter
     * is finished.
     */
    private void releaseResources() {
        this.slideShow = null;
        this.styleInfo = null;
    }

    /**
     * Builds one slide for the page. For each table, draw objects with a negative z-index go below
     * the table, the table is built cell by cell, and objects with a z-index of zero or more go on
     * top. A 1x1 grid whose cell is missing or empty, or a grid with no rows or columns, gets no
     * slide table, and in the no-grid case a watermark is held back until every table of the page
     * is done.
     */
    private void addPageSlides(final AIPage page) throws Exception {
        this.currentPage = page;
        final XSLFSlide slide = this.slideShow.createSlide();
        // Each entry is expected to be a GridTable or a GridTable2; anything else fails the cast
        // in the else branch.
        final ListIterator iter = page.getTableIterator();

        while (iter.hasNext()) {
            final AITable table = (AITable)iter.next();

            AITable aitable = null;
            List<AIDrawObj> drawObjects = null;
            List<List<AICellObj>> cells = null;
            List<Integer> colEdges = null, rowEdges = null;

            if (table instanceof GridTable) {
                aitable = (GridTable)table;
                drawObjects = ((GridTable)aitable).drawObjects;
                cells = ((GridTable)aitable).cells;
                colEdges = ((GridTable)aitable).colEdges;
                rowEdges = ((GridTable)aitable).rowEdges;
            }
            else {
                aitable = (GridTable2)table;
                drawObjects = ((GridTable2)aitable).drawObjects;
                cells = ((GridTable2)aitable).cells;
                colEdges = ((GridTable2)aitable).colEdges;
                rowEdges = ((GridTable2)aitable).rowEdges;
            }

            // Edge lists hold one more entry than there are columns or rows: column edges [0, 40,
            // 100] give 2 columns, 40 and 60 wide.
            final int cols = colEdges.size() - 1;
            final int rows = rowEdges.size() - 1;

            // z_order holds objects with z-index 0 or more and z_order2 those below 0; TreeMap key
            // order is the drawing order, so later objects sit above earlier ones.
            final TreeMap<String, AIDrawObj> z_order = new TreeMap<String, AIDrawObj>();
            final TreeMap<String, AIDrawObj> z_order2 = new TreeMap<String, AIDrawObj>();

            int num = 0;
            final ListIterator iter2 = drawObjects.listIterator();

            while (iter2.hasNext()) {
                AIDrawObj drawObject = (AIDrawObj)iter2.next();
                ++num;

                AIObjectStyle obj_prop = this.styleInfo.getObjectStyle(drawObject.style);
                final int zindex = AIFunction.atoi(obj_prop.imageZIndex);

                // Keys are zero-padded "zindex@sequence", so text order matches number order and
                // the sequence keeps list order for equal z-indexes. The 7th object with z-index 3
                // gets "00003@00007". A z-index of -1 becomes 99998 and -5 becomes 99994, so the
                // more negative one sorts and draws first.
                if (zindex < 0) {
                    z_order2.put(String.format("%05d@%05d", zindex + 99999, num), drawObject);
                }
                else {
                    z_order.put(String.format("%05d@%05d", zindex, num), drawObject);
                }
            }

            // A 1x1 grid is a single cell; no slide table is made for it when the cell is missing
            // or has no value.
            if (rows == 1 && cols == 1) {
                final AICellObj cell = cells.get(0).get(0);

                // Missing cell: only the negative z-index objects are drawn, and the rest of this
                // table's objects are skipped.
                if (cell == null)
                {
                    for (final String key : z_order2.keySet())
                    {
                        this.drawObject(z_order2.get(key), slide);
                    }
                    continue;
                }

                // The cell exists but is empty: all objects are drawn in z order with no table
                // between them.
                if (cell.value == null)
                {
                    for (final String key : z_order2.keySet())
                    {
                        this.drawObject(z_order2.get(key), slide);
                    }

                    for (final String key : z_order.keySet())
                    {
                        this.drawObject(z_order.get(key), slide);
                    }
                    continue;
                }
            }

            // Normal grid path; a grid with zero rows or columns falls through to the object-only
            // branch below.
            if (rows != 0 && cols != 0) {
                for (final String key : z_order2.keySet()) {
                    final AIDrawObj drawObject = z_order2.get(key);
                    this.drawObject(drawObject, slide);
                }

                // The table is anchored to the grid's rectangle: left 50, top 20, right 550 and
                // bottom 120 give a 500 by 100 box at (50, 20).
                final XSLFTable xtable = slide.createTable();
                xtable.setAnchor(new Rectangle(table.getLeft(), table.getTop(), table.getRight() - table.getLeft(), table.getBottom() - table.getTop()));

                // Row
                for (int rowNo = 0; rowNo < rows; ++rowNo) {
                    // Every row gets one real cell per grid column before any merging, so later
                    // merges and index lookups line up with the grid.
                    final XSLFTableRow row = xtable.addRow();
                    final CTTableRow tr = row.getXmlObject();
                    final int realHeight = rowEdges.get(rowNo + 1) - rowEdges.get(rowNo);
                    for (int colNo = 0; colNo < cols; ++colNo) {
                        final XSLFTableCell cell = row.addCell();

                        // Cell Margin 처리
                        final CTTableCell ct = tr.getTcArray(colNo);
                        // The XML cell at colNo is the one addCell just appended; zeroing its four
                        // margins lets content use the full grid size.
                        final CTTableCellProperties ctcp = ct.getTcPr();

                        ctcp.setMarL(0);
                        ctcp.setMarR(0);
                        ctcp.setMarT(0);
                        ctcp.setMarB(0);

                        // Each cell starts with a single-space run, and addTextLines later reuses
                        // this run for the first piece of real text, so it must exist before
                        // formatMergedCell runs.
                        final XSLFTextParagraph para = cell.addNewTextParagraph();
                        final XSLFTextRun run = para.addNewTextRun();
                        run.setFontFamily("굴림");

                        // Rows less than 10 units tall get a 1-point placeholder font instead of 8
                        // points, keeping the blank run small in thin rows.
                        if (realHeight < 10)
                        {
                            run.setFontSize(1.0);
                        }
                        else
                        {
                            run.setFontSize(8.0);
                        }

                        run.setText(" ");
                    }

                    int height = realHeight;

                    // A 1-unit row is widened to 2, as are 1-unit columns below; any other height,
                    // 0 included, is used as it is.
                    if (height == 1) {
                        height = 2;
                    }

                    row.setHeight(height);
                }

                // Widths come from consecutive column edges, so index 0 is skipped and edge colNo
                // sets column colNo-1.
                for (int colNo = 0; colNo < colEdges.size(); ++colNo) {
                    if (colNo != 0) {
                        int width = colEdges.get(colNo) - colEdges.get(colNo - 1);
                        if (width == 1) {
                            width = 2;
                        }

                        xtable.setColumnWidth(colNo - 1, width);
                    }
                }

                // Cells are styled only after every row and width exists, since formatMergedCell
                // merges across rows and reads neighbours; a null entry is a position covered by a
                // merged cell and is skipped.
                for (int rowNo = 0; rowNo < rows; ++rowNo) {
                    final List<AICellObj> row = cells.get(rowNo);
                    for (int colNo = 0; colNo < cols; ++colNo) {
                        final AICellObj cellObj = row.get(colNo);
                        if (cellObj != null) {
                            this.formatMergedCell(rows, cols, rowNo, colNo, cellObj, xtable, cells);
                        }
                    }
                }

                // Objects with a z-index of 0 or more, watermarks included on this path, are drawn
                // after the table so they sit on top of it.
                for (final String key : z_order.keySet()) {
                    final AIDrawObj drawObject = z_order.get(key);
                    this.drawObject(drawObject, slide);
                }
                continue;
            }

            // No-grid path: negative z-index objects first, then the rest except a held-back
            // watermark.
            for (final String key : z_order2.keySet()) {
                final AIDrawObj drawObject = z_order2.get(key);
                this.drawObject(drawObject, slide);
            }

            // 워터마크는 모든 테이블 처리 후 마지막에 출력한다.
            for (final String key : z_order.keySet()) {
                final AIDrawObj drawObject = z_order.get(key);

                // A type 9 object named AI_WATERMARK1 whose z-index text is exactly "99" is not
                // drawn here; it only sets watermarkFound so it can be drawn after every table of
                // the page.
                if (drawObject.getType() == 9) {
                	final AIObjectStyle obj_prop = this.styleInfo.getObjectStyle(drawObject.style);
                	if (drawObject.getName().equals("AI_WATERMARK1") && obj_prop.imageZIndex.equals("99")) {
                		this.watermarkFound = true;
                		continue;
                	}
                }
                this.drawObject(drawObject, slide);
            }
        }

        // Second pass over the page's tables draws the first matching watermark once, on top of
        // everything drawn so far; the outer loop stops as soon as one is drawn.
        if (this.watermarkFound) {
            boolean watermark = false;

            final ListIterator iter3 = page.getTableIterator();
            while (iter3.hasNext() && watermark == false) {
                final AITable table = (AITable)iter3.next();
                final List<AIDrawObj> drawObjects = (table instanceof GridTable) ? ((GridTable)table).drawObjects : ((GridTable2)table).drawObjects;

                final ListIterator iter4 = drawObjects.listIterator();

                while (iter4.hasNext()) {
                    final AIDrawObj drawObject = (AIDrawObj)iter4.next();
                    if(drawObject.getType() == 9) {
                    	AIObjectStyle obj_prop = this.styleInfo.getObjectStyle(drawObject.style);
                    	if(drawObject.getName().equals("AI_WATERMARK1") && obj_prop.imageZIndex.equals("99")) {
                    		this.drawObject(drawObject, slide);
                    		watermark = true;
                    		break;
                    	}
                    }
                }
            }
        }
    }

    /**
     * Styles one grid cell of the slide table. It works out each border from the cell's own style
     * or, where that side is 0, from the touching neighbour's opposite side, then merges the cell
     * over its span and sets fill, margins, alignment, text direction and text. rows and cols are
     * the grid size, and cells holds an object only at the top-left of each merged area.
     */
    private void formatMergedCell(final int rows, final int cols, final int rowNo, final int colNo, final AICellObj cellObj, final XSLFTable xtable, final List<List<AICellObj>> cells) {
        int alLineStyle = 0;
        int arLineStyle = 0;
        int atLineStyle = 0;
        int abLineStyle = 0;

        // Left neighbour: the cell covering the column just left of this one in the same row
        // supplies its right border, or its single border shape for styles other than type 0.
        if (colNo > 0) {
            final AICellObj acobj = this.findCoveringCell(rowNo, colNo - 1, cells);

            if (acobj != null) {
                final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(acobj.style);

                if (objStyle.type == 0) {
                    alLineStyle = objStyle.rightBorder;
                }
                else {
                    alLineStyle = objStyle.borderShape;
                }
            }
        }

        // The right neighbour is looked up only when the span stops short of the last column; the
        // first column past the span is checked in this row and then upward until an anchor cell
        // is found.
        if ((rowNo < rows) && (colNo + cellObj.colSpan < cols)) {
            AICellObj rcobj = cells.get(rowNo).get(colNo + cellObj.colSpan);
            if (rcobj == null)
            {
                for (int rno = rowNo - 1; rno >= 0; --rno)
                {
                    rcobj = cells.get(rno).get(colNo + cellObj.colSpan);

                    if (rcobj != null)
                    {
                        break;
                    }
                }
            }

            if (rcobj != null) {
                final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(rcobj.style);

                if (objStyle.type == 0) {
                    arLineStyle = objStyle.leftBorder;
                }
                else {
                    arLineStyle = objStyle.borderShape;
                }
            }
        }

        // Top neighbour: the cell covering the row above supplies its bottom border.
        if (rowNo > 0) {
            final AICellObj acobj = this.findCoveringCell(rowNo - 1, colNo, cells);

            if (acobj != null) {
                final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(acobj.style);

                if (objStyle.type == 0) {
                    atLineStyle = objStyle.bottomBorder;
                }
                else {
                    atLineStyle = objStyle.borderShape;
                }
            }
        }

        // The bottom neighbour is looked up only when the span stops above the last row: with rows
        // 5, rowNo 2 and rowSpan 3, 2 < 2 is false, so none is read.
        if (rowNo < (rows - cellObj.rowSpan)) {
            final AICellObj acobj = this.findCoveringCell(rowNo + cellObj.rowSpan, colNo, cells);

            if (acobj != null) {
                final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(acobj.style);

                if (objStyle.type == 0) {
                    abLineStyle = objStyle.topBorder;
                }
                else {
                    abLineStyle = objStyle.borderShape;
                }
            }
        }

        // The merge runs after all neighbour lookups and covers rows rowNo to rowNo+rowSpan-1 and
        // columns colNo to colNo+colSpan-1, both inclusive; a 1x1 cell is not merged.
        if ((cellObj.rowSpan != 1) || (cellObj.colSpan != 1)) {
        	xtable.mergeCells(rowNo, rowNo + cellObj.rowSpan - 1, colNo, colNo + cellObj.colSpan - 1);
        }

        // The top-left cell of a merged area carries its formatting and text, and its first
        // paragraph is the placeholder made in addPageSlides.
        final XSLFTableCell cell = xtable.getRows().get(rowNo).getCells().get(colNo);
        final XSLFTextParagraph para = cell.getTextParagraphs().get(0);
        final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(cellObj.style);

        // Style type 0 has a border for each side; the cell's own side wins when non-zero,
        // otherwise the neighbour's side is used. leftBorder 0 beside a cell with rightBorder 3
        // gives left 3, while leftBorder 2 keeps 2 whatever the neighbour has.
        if (objStyle.type == 0) {
        	int left, top, right, bottom=0;

            if ((alLineStyle == 0) || (objStyle.leftBorder != 0)) {
                left = objStyle.leftBorder;
            }
            else {
            	left = alLineStyle;
            }

            if ((atLineStyle == 0) || (objStyle.topBorder != 0)) {
            	top = objStyle.topBorder;
            }
            else {
            	top = atLineStyle;
            }

            if ((arLineStyle == 0) || (objStyle.rightBorder != 0)) {
            	right = objStyle.rightBorder;
            }
            else {
            	right = arLineStyle;
            }

            if ((abLineStyle == 0) || (objStyle.bottomBorder != 0)) {
            	bottom = objStyle.bottomBorder;
            }
            else {
            	bottom = abLineStyle;
            }

            this.applyCellBorders(cell, left, top, right, bottom, objStyle.slashBorder, objStyle.bslashBorder);
        }
        else {
        	// Other style types carry one border shape for all four sides; it wins when non-zero,
        	// each side otherwise falls back to its neighbour, and no diagonal borders are drawn.
        	int left, top, right, bottom=0;

            // Border Shape Style에 우선적으로 적용한다.
            if ( (alLineStyle == 0 || objStyle.borderShape != 0) ) {
                left = objStyle.borderShape;
            }
            else {
            	left = alLineStyle;
            }

            if ( (atLineStyle == 0 || objStyle.borderShape != 0) ) {
            	top = objStyle.borderShape;
            }
            else {
            	top = atLineStyle;
            }

            if ( (arLineStyle == 0 || objStyle.borderShape != 0) ) {
            	right = objStyle.borderShape;
            }
            else {
            	right = arLineStyle;
            }

            if ( (abLineStyle == 0 || objStyle.borderShape != 0) ) {
            	bottom = objStyle.borderShape;
            }
            else {
            	bottom = abLineStyle;
            }

            this.applyCellBorders(cell, left, top, right, bottom, 0, 0);
        }



        // Paragraph margins are set only when non-zero, leaving the library default otherwise.
        final AIParaShape objPara = this.styleInfo.getParaShape(objStyle.paraShape);

        if (objPara.leftMargin != 0) {
        	para.setLeftMargin((double)objPara.leftMargin);
        }

        if (objPara.rightMargin != 0) {
        	para.setRightMargin((double)objPara.rightMargin);
        }

        // Top-aligned cells get a 0.5-point top inset.
        if (objStyle.vertAlign == 0) {
        	cell.setTopInset(0.5);
        }

        // 배경색 적용
        if (objStyle.fillColor != -1) {
            // A fillColor of -1 means no fill; any other value is split into red, green and blue
            // by AIFunction.
            cell.setFillColor(new java.awt.Color(AIFunction.getRed(objStyle.fillColor), AIFunction.getGreen(objStyle.fillColor), AIFunction.getBlue(objStyle.fillColor)));
        }

        // 수직방향 텍스트 및 정렬 혼용 처리
        if (objPara.rotation == 90) {
            // Rotated text swaps the axes, so the style's vertical alignment becomes the
            // paragraph's horizontal alignment: for rotation 90, top maps to RIGHT and bottom to
            // LEFT, for -90 the other way round, and any value but 0 or 2 centres.
            if (objStyle.vertAlign == 0) {
            	para.setTextAlign(TextAlign.RIGHT);
            }
            else if (objStyle.vertAlign == 2) {
            	para.setTextAlign(TextAlign.LEFT);
            }
            else {
            	para.setTextAlign(TextAlign.CENTER);
            }
        }
        else if (objPara.rotation == -90) {
            if (objStyle.vertAlign == 0) {
            	para.setTextAlign(TextAlign.LEFT);
            }
            else if (objStyle.vertAlign == 2) {
            	para.setTextAlign(TextAlign.RIGHT);
            }
            else {
            	para.setTextAlign(TextAlign.CENTER);
            }
        }
        else {
            if (objStyle.vertAlign == 0) {
            	cell.setVerticalAlignment(VerticalAlignment.TOP);
            }
            else if (objStyle.vertAlign == 2) {
            	cell.setVerticalAlignment(VerticalAlignment.BOTTOM);
            }
            else {
            	cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
            }
        }

        // 수직방향 텍스트 및 정렬 혼용 처리
        if (objPara.rotation == 90) {
        	// Likewise the horizontal alignment becomes the cell's vertical anchor: for rotation
        	// 90, align 0 gives TOP and 2 gives BOTTOM, for -90 they swap, and unrotated text uses
        	// it as the paragraph alignment.
        	if (objPara.align == 0) {
        		cell.setVerticalAlignment(VerticalAlignment.TOP);
        	 }
        	 else if (objPara.align == 2) {
        		 cell.setVerticalAlignment(VerticalAlignment.BOTTOM);
        	 }
        	 else {
        		 cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        	 }
        }
        else if (objPara.rotation == -90) {
            if (objPara.align == 0) {
            	cell.setVerticalAlignment(VerticalAlignment.BOTTOM);
            }
            else if (objPara.align == 2) {
            	cell.setVerticalAlignment(VerticalAlignment.TOP);
            }
            else {
            	cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
            }
        }
        else {
        	if (objPara.align == 0) {
        		para.setTextAlign(TextAlign.LEFT);
        	}
        	else if (objPara.align == 2) {
        		para.setTextAlign(TextAlign.RIGHT);
        	}
            else {
            	para.setTextAlign(TextAlign.CENTER);
            }
        }

        para.setFontAlign(FontAlign.BASELINE);

		// Rotation 90 gives VERTICAL_270 and -90 gives VERTICAL; any other rotation keeps
		// horizontal text.
		if (objPara.rotation == 90) {
			cell.setTextDirection(TextShape.TextDirection.VERTICAL_270);
		}
		else if (objPara.rotation == -90) {
			cell.setTextDirection(TextShape.TextDirection.VERTICAL);
		}

        // A cell with no text lines keeps only its single-space placeholder.
        final List<Paragraph> lines = cellObj.getTextLineInfo(this.styleInfo);

        if (lines != null && !lines.isEmpty()) {
        	this.addTextLines(objStyle, lines, para, objPara.lineSpacing);
        }
    }

	/**
	 * Finds the anchor whose span covers grid position (rowNo, colNo) by scanning from that
	 * position up through earlier rows and left through earlier columns; it returns the first
	 * non-null cell whose span reaches the position, or null. An anchor at (0, 0) with rowSpan 2
	 * and colSpan 3 covers (1, 2), since 1 < 0+2 and 2 < 0+3.
	 */
	private static AICellObj findCoveringCell(final int rowNo, final int colNo, final List<List<AICellObj>> cells) {
		for (int i_rowNo = rowNo; i_rowNo >= 0; --i_rowNo) {
			final List<AICellObj> row = cells.get(i_rowNo);
			for (int i_colNo = colNo; i_colNo >= 0; --i_colNo) {
				final AICellObj cobj = row.get(i_colNo);
                if (cobj != null) {
					if (rowNo < i_rowNo + cobj.rowSpan && colNo < i_colNo + cobj.colSpan) {
						return cobj;
                    }
                }
            }
        }

		return null;
    }

    /**
     * Writes the cell's text into para, one text run per run with a line break between lines, then
     * tightens the line spacing when more than one line was written. para must already hold the
     * placeholder run, which is overwritten by the first piece of text.
     */
    private void addTextLines(final AIObjectStyle objStyle, final List<Paragraph> lines, final XSLFTextParagraph para, final int lineSpacing)
    {
        boolean lineBreaked = false;
        final int lineCnt = lines.size();

        for (int lidx = 0; lidx < lineCnt; ++lidx)
        {
            final Paragraph line = lines.get(lidx);
            final int runCnt = line.size();

            for (int ridx = 0; ridx < runCnt; ++ridx)
            {
                final TextRun run = line.getRun(ridx);
                final int styleNo = run.getStyle();
                final AICharShape cobj = this.styleInfo.getCharShape(styleNo);
                final String fontFace = this.styleInfo.getFontFace(cobj.fontface);

                XSLFTextRun text = null;

                // The first run of the first line reuses the placeholder, so no leading space run
                // is left in the cell; every later run is appended.
                if ((lidx == 0) && (ridx == 0))
                {
                    text = para.getTextRuns().get(0);
                }
                else
                {
                    text = para.addNewTextRun();
                }

                text.setText(run.getText());
                // The font family is set for the Latin font group only.
                text.setFontFamily(fontFace, FontGroup.LATIN);

                final double fontHeight = cobj.height;
                text.setFontSize(fontHeight);
                // Every run gets a fixed -0.2 point character spacing.
                text.setCharacterSpacing(-0.2);

                if (cobj.underline == true)
                {
                    text.setUnderlined(true);
                }

                if (cobj.bold == true)
                {
                    text.setBold(true);
                }

                if (cobj.italic == true)
                {
                    text.setItalic(true);
                }

                text.setFontColor(new java.awt.Color(AIFunction.getRed(cobj.fontColor), AIFunction.getGreen(cobj.fontColor),
                    AIFunction.getBlue(cobj.fontColor)));

                if (cobj.fontScript == 1)
                {
                    text.setSubscript(true);
                }
                else if (cobj.fontScript == 2)
                {
                    text.setSuperscript(true);
                }

                // 흰색 글자색이면 Run 에 지정된 색상을 사용한다.
                if ((cobj.fontColor == 16777215) && (run.lineIndex != -1))
                {
                    // A run whose character colour is white (16777215) and whose lineIndex isn't
                    // -1 takes its colour from lineIndex, overriding the colour set above.
                    text.setFontColor(new java.awt.Color(AIFunction.getRed(run.lineIndex), AIFunction.getGreen(run.lineIndex),
                        AIFunction.getBlue(run.lineIndex)));
                }

                // A linked style puts the same hyperlink on every run, with params added after
                // "?": url "/r.jsp" and params "id=5" give "/r.jsp?id=5".
                if (objStyle.link != 0)
                {
                    final AILinkInfo link = this.styleInfo.getLinkInfo(objStyle.link);

                    String url = link.url;

                    if (!"".equals(link.params))
                    {
                        url = new StringBuilder(String.valueOf(url)).append("?").append(link.params).toString();
                    }

                    final XSLFHyperlink hlink = text.createHyperlink();
                    hlink.setAddress(url);
                }
            }

            // Breaks go between lines, never after the last one, so two lines get exactly one
            // break.
            if (lidx != (lineCnt - 1))
            {
                para.addLineBreak();
                lineBreaked = true;
            }
        }

        if ((lineCnt > 1) || (lineBreaked == true))
        {
            // Line spacing is cut by 15 percent, e.g. 100 becomes 85 and 160 becomes 136; the
            // library reads a positive value as a percentage.
            final double lineSpace = lineSpacing - (lineSpacing * 0.15);
            para.setLineSpacing(lineSpace);
        }
    }

	/**
	 * Applies one border style number to each side and to the two diagonals; a border whose type
	 * is 0 means no line, and that side is left untouched.
	 */
	private void applyCellBorders(final XSLFTableCell cell, final int left, final int top, final int right, final int bottom, final int slash, final int backslash)
    {
        // The raw XML cell is used for dash styles and diagonals, which are set directly in the
        // cell's line properties.
        final CTTableCell ct = (CTTableCell)cell.getXmlObject();

        AIBorderShape borderShape = this.styleInfo.getBorderShape(left);

        if (borderShape.type != 0) {
            // Width and colour are set before the dash so the line element that getLnL and the
            // other getters read is already present for that edge.
            cell.setBorderWidth(TableCell.BorderEdge.left, borderWidth(borderShape));
            cell.setBorderColor(TableCell.BorderEdge.left, borderColor(borderShape));
            setTableLineDash(ct.getTcPr().getLnL(), borderShape);
        }

        borderShape = this.styleInfo.getBorderShape(top);

        if (borderShape.type != 0) {
            cell.setBorderWidth(TableCell.BorderEdge.top, borderWidth(borderShape));
            cell.setBorderColor(TableCell.BorderEdge.top, borderColor(borderShape));
            setTableLineDash(ct.getTcPr().getLnT(), borderShape);
        }

        borderShape = this.styleInfo.getBorderShape(right);

        if (borderShape.type != 0) {
            cell.setBorderWidth(TableCell.BorderEdge.right, borderWidth(borderShape));
            cell.setBorderColor(TableCell.BorderEdge.right, borderColor(borderShape));
            setTableLineDash(ct.getTcPr().getLnR(), borderShape);
        }

        borderShape = this.styleInfo.getBorderShape(bottom);

        if (borderShape.type != 0) {
            cell.setBorderWidth(TableCell.BorderEdge.bottom, borderWidth(borderShape));
            cell.setBorderColor(TableCell.BorderEdge.bottom, borderColor(borderShape));
            setTableLineDash(ct.getTcPr().getLnB(), borderShape);
        }

        borderShape = this.styleInfo.getBorderShape(slash);

        if (borderShape.type != 0) {
            // Slash runs from bottom-left to top-right and backslash from top-left to
            // bottom-right; both get a solid fill with no explicit colour, and their width goes
            // from points to EMU, so 2 points becomes 25400.
            final CTLineProperties pr = ct.getTcPr().addNewLnBlToTr();
            pr.setW(Units.toEMU(borderWidth(borderShape)));
            pr.addNewSolidFill();
        }

        borderShape = this.styleInfo.getBorderShape(backslash);

        if (borderShape.type != 0) {
            final CTLineProperties pr = ct.getTcPr().addNewLnTlToBr();
            pr.setW(Units.toEMU(borderWidth(borderShape)));
            pr.addNewSolidFill();
        }
    }

    /**
     * Maps border types onto preset dashes in the cell's line XML: 2, 4 and 5 become system dash,
     * 3 system dot and every other type solid; the line cap is always flat.
     */
    private static void setTableLineDash(final CTLineProperties lp, final AIBorderShape bshape) {
        lp.setCap(STLineCap.FLAT);

        if (bshape.type == 2) {
            lp.getPrstDash().setVal(STPresetLineDashVal.SYS_DASH);
        }
        else if (bshape.type == 3) {
            lp.getPrstDash().setVal(STPresetLineDashVal.SYS_DOT);
        }
        else if (bshape.type == 4) {
            lp.getPrstDash().setVal(STPresetLineDashVal.SYS_DASH);
        }
        else if (bshape.type == 5) {
            lp.getPrstDash().setVal(STPresetLineDashVal.SYS_DASH);
        }
        else {
            lp.getPrstDash().setVal(STPresetLineDashVal.SOLID);
        }
    }

    /**
     * Same mapping for shapes, except that types outside 2 to 5 leave the shape's dash as it is
     * instead of forcing solid.
     */
    private static void setShapeLineDash(final XSLFAutoShape as, final AIBorderShape bshape) {
        as.setLineCap(LineCap.FLAT);

        if (bshape.type == 2) {
        	as.setLineDash(LineDash.SYS_DASH);
        }
        else if (bshape.type == 3) {
        	as.setLineDash(LineDash.SYS_DOT);
        }
        else if (bshape.type == 4) {
        	as.setLineDash(LineDash.SYS_DASH);
        }
        else if (bshape.type == 5) {
        	as.setLineDash(LineDash.SYS_DASH);
        }
    }

    /**
     * Turns a border width code into points: 0 gives 1, codes 1 to 4 give 2 to 5, any other code
     * gives 1, and type 8 forces 3 whatever the width code.
     */
    private static double borderWidth(final AIBorderShape shape)
    {
        double lineWidth = 1;

        if (shape.width != 0)
        {
            if (shape.width == 1)
            {
                lineWidth = 2;
            }
            else if (shape.width == 2)
            {
                lineWidth = 3;
            }
            else if (shape.width == 3)
            {
                lineWidth = 4;
            }
            else if (shape.width == 4)
            {
                lineWidth = 5;
            }
            else
            {
                lineWidth = 1;
            }
        }

        if (shape.type == 8)
        {
            lineWidth = 3;
        }

        return lineWidth;
    }

    /**
     * Builds an opaque colour from the border's packed line colour with AIFunction's channel
     * getters.
     */
    private static java.awt.Color borderColor(final AIBorderShape shape)
    {
        return new java.awt.Color(AIFunction.getRed(shape.lineColor), AIFunction.getGreen(shape.lineColor),
            AIFunction.getBlue(shape.lineColor));
    }

    /**
     * Draws one object on the slide: an outline shape for types 1 to 4, a picture for images (5
     * and 9), charts (6) and barcodes (7), a frame over images that have a border, and last a text
     * box with the object's text. A failure while getting image, chart or barcode bytes logs an
     * error and returns, which also skips the frame and the text box.
     */
    private void drawObject(final AIDrawObj drawObject, final XSLFSlide slide)
    throws Exception
    {
        final AIObjectStyle obj_prop = this.styleInfo.getObjectStyle(drawObject.style);

        // An object whose style has show off draws nothing, not even its text.
        if (!obj_prop.show) {
        	return;
        }

        // left and top may move below when an image is fitted inside its box; width and height are
        // read from the fields directly.
        int left = drawObject.getLeft();
        int top = drawObject.getTop();
        drawObject.getWidth();
        drawObject.getHeight();

        // 도형타입 : 1 Rectangle, 2 RoundRect, 3 Oval, 4 Line
        // 이미지 타입 : 5, 9 이미지, 6 차트, 7 바코드
        final int objType = drawObject.getType();

        // Types 1 to 4 are drawn only when their border type isn't 0, so a shape without a border
        // is not drawn even if it has a fill colour.
        if (objType == 1)
        {
            final AIBorderShape bshape = this.styleInfo.getBorderShape(obj_prop.borderShape);

            // RECT
            if (bshape.type != 0)
            {
                final XSLFAutoShape shape = slide.createAutoShape();
                shape.setShapeType(ShapeType.RECT);
                shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));

                shape.setLineWidth(borderWidth(bshape));
                shape.setLineColor(new java.awt.Color(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor),
                    AIFunction.getBlue(bshape.lineColor)));

                if (obj_prop.fillColor != -1)
                {
                    shape.setFillColor(new java.awt.Color(AIFunction.getRed(obj_prop.fillColor),
                        AIFunction.getGreen(obj_prop.fillColor), AIFunction.getBlue(obj_prop.fillColor)));
                }

                setShapeLineDash(shape, bshape);
            }
        }
        else if (objType == 2)
        {
            final AIBorderShape bshape = this.styleInfo.getBorderShape(obj_prop.borderShape);

            // RoundRect
            if (bshape.type != 0)
            {
                final XSLFAutoShape shape = slide.createAutoShape();
                shape.setShapeType(ShapeType.ROUND_RECT);
                shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));

                shape.setLineWidth(borderWidth(bshape));
                shape.setLineColor(new java.awt.Color(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor),
                    AIFunction.getBlue(bshape.lineColor)));

                if (obj_prop.fillColor != -1)
                {
                    shape.setFillColor(new java.awt.Color(AIFunction.getRed(obj_prop.fillColor),
                        AIFunction.getGreen(obj_prop.fillColor), AIFunction.getBlue(obj_prop.fillColor)));
                }

                setShapeLineDash(shape, bshape);

                // The corner radius becomes the rounded-rectangle adjust value, as a percentage of
                // the shorter side capped at 50 and scaled by 1000, with integer division. arcSize
                // 10 on a 100 by 50 shape gives 1000 / 100 = 10, written as "val 10000"; a radius
                // of at least half the shorter side gives 50000.
                int arc = obj_prop.arcSize * 100;

                if (drawObject.width < drawObject.height)
                {
                    arc = arc / (drawObject.width * 2);
                }
                else
                {
                    arc = arc / (drawObject.height * 2);
                }

                if (arc > 50)
                {
                    arc = 50;
                }

                // The adjust guide named adj is added to the preset geometry's list in the shape's
                // XML.
                final CTShape ctShape = (CTShape)shape.getXmlObject();
                final CTGeomGuide gd = ctShape.getSpPr().getPrstGeom().getAvLst().addNewGd();
                gd.setName("adj");
                gd.setFmla(String.format("val %d", arc * 1000));
            }
        }
        else if (objType == 3)
        {
            final AIBorderShape bshape = this.styleInfo.getBorderShape(obj_prop.borderShape);

            // Oval
            if (bshape.type != 0)
            {
                final XSLFAutoShape shape = slide.createAutoShape();
                shape.setShapeType(ShapeType.ELLIPSE);
                shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
                shape.setLineWidth(borderWidth(bshape));
                shape.setLineColor(new java.awt.Color(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor),
                    AIFunction.getBlue(bshape.lineColor)));

                if (obj_prop.fillColor != -1)
                {
                    shape.setFillColor(new java.awt.Color(AIFunction.getRed(obj_prop.fillColor),
                        AIFunction.getGreen(obj_prop.fillColor), AIFunction.getBlue(obj_prop.fillColor)));
                }

                setShapeLineDash(shape, bshape);
            }
        }
        else if (objType == 4)
        {
            final AIBorderShape bshape = this.styleInfo.getBorderShape(obj_prop.borderShape);

            // Line
            if (bshape.type != 0)
            {
                final XSLFAutoShape shape = slide.createAutoShape();
                shape.setShapeType(ShapeType.LINE);
                shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
                shape.setLineWidth(borderWidth(bshape));
                shape.setLineColor(new java.awt.Color(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor),
                    AIFunction.getBlue(bshape.lineColor)));

                if (obj_prop.fillColor != -1)
                {
                    shape.setFillColor(new java.awt.Color(AIFunction.getRed(obj_prop.fillColor),
                        AIFunction.getGreen(obj_prop.fillColor), AIFunction.getBlue(obj_prop.fillColor)));
                }

                // flip mirrors the line vertically within its box, so it runs between the other
                // pair of corners.
                if (obj_prop.flip)
                {
                    shape.setFlipVertical(true);
                }

                setShapeLineDash(shape, bshape);
            }
        }
        else if ((objType == 5) || (objType == 9))
        {
            String imgURL = null;
            byte[] binImage = null;

            // binData selects where image bytes come from: "url", "stream" for Base64 text in the
            // object, "file", or else the key of a stored binary-data entry.
            if (obj_prop.binData.equals("url"))
            {
                StringBuilder pathBuilder = null;
                final String decodedText = URLDecoder.decode(drawObject.getText());

                if (decodedText.startsWith("file://"))
                {
                    imgURL = decodedText;
                }
                else
                {
                    // A non-empty imageSource in the style takes precedence over the object's own
                    // text.
                    if (obj_prop.imageSource.equals(""))
                    {
                        imgURL = drawObject.getText();
                    }
                    else
                    {
                        imgURL = obj_prop.imageSource;
                    }

                    final String imageURL = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");

                    if (imageURL == null && !obj_prop.absoluteURL)
                    {
                        final String[] splitURL = imgURL.split("/");
                        pathBuilder = new StringBuilder();

                        int start = 1;

                        // "http" found anywhere in the address, in any case, counts as a scheme
                        // and host to drop.
                        if (imgURL.toLowerCase().indexOf("http") != -1)
                        {
                            start = 3;
                        }

                        for (int sstart = start; sstart < splitURL.length; ++sstart)
                        {
                            pathBuilder.append("/").append(splitURL[sstart]);
                        }
                        imgURL = new StringBuilder(String.valueOf(this.reqres.getURL())).append(pathBuilder.toString()).toString();
                    }
                }

            	final String domainName = AIScriptManager.aiProps.getProperties("domainName");
            	final String hostName = AIScriptManager.aiProps.getProperties("ipAddress");

            	// When both properties are set, every occurrence of the domain name in the address
            	// is replaced by the configured IP address.
            	if (domainName != null && hostName != null) {
            		imgURL = imgURL.replace(domainName, hostName);
                }

                final String localImage = AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage");

                // The servlet-resource route is used only when urlImageToLocalFileImage is set and
                // the address was rebased above, since only then does pathBuilder hold a path
                // inside this application.
                if ((localImage != null) && (AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null) && (!obj_prop.absoluteURL) && (pathBuilder != null))
                {
                    binImage = this.imageCache.get(imgURL);

                    if (binImage == null)
                    {
                        final ServletContext ctx = this.reqres.getPageContext().getServletContext();
                        final String contextPath = ctx.getContextPath();
                        // The context path is stripped so the resource path is relative to the
                        // application: context "/app" and path "/app/img/a.png" give "/img/a.png".
                        final String file = pathBuilder.toString().replaceFirst(contextPath, "");
                        final InputStream in = ctx.getResourceAsStream(file);

                        // A resource that can't be found logs #1016 and drops the object.
                        if (in == null)
                        {
                            this.logError("#1016 local file image get failed....");
                            return;
                        }

                        binImage = AIFunction.readStreamAll(in);

                        if (in != null)
                        {
                            in.close();
                        }

                        // The cache is emptied once it holds more than 20 entries, so it peaks at
                        // 21 and the next insert starts it again at one.
                        if (this.imageCache.size() > 20) {
                        	this.imageCache.clear();
                        }

                        this.imageCache.put(imgURL, binImage);
                    }
                }
                else if (decodedText.startsWith("file://"))
                {
                    final InputStream in = new FileInputStream(decodedText.substring(7));
                    binImage = AIFunction.readStreamAll(in);
                    in.close();
                }
                else
                {
                    // Remote images are fetched over HTTP only on a cache miss; any exception logs
                    // #1015-2 and drops the object.
                    binImage = this.imageCache.get(imgURL);

                    if (binImage == null)
                    {
                        try
                        {
                            HttpURLConnection conn = null;

                            final String webApplicationServer = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
                            // When the server-kind property contains the server name tested here
                            // and has a second comma field, the request goes over https to that
                            // host and to the optional port in the third field; with no third
                            // field the port is -1, which means the scheme's default.
                            if ((webApplicationServer != null)&& (webApplicationServer.indexOf("weblogic") != -1)) {
                            	final String[] args = webApplicationServer.split(",");

                            	int len = args.length;

                            	if (len > 1) {
                            		final String serviceName = args[1];
                            		final int servicePort = (len > 2) ? AIFunction.atoi(args[2]) : -1;

                            		final URL weblogicUrl = new URL("https", serviceName, servicePort, imgURL, new Handler());
                            		conn = (HttpURLConnection) weblogicUrl.openConnection();
                            	}
                            	else {
                            		conn = (HttpURLConnection)(new URL(imgURL)).openConnection();
                            	}
                            }
                            else {
                            	conn = (HttpURLConnection)(new URL(imgURL)).openConnection();
                            }

                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            conn.setUseCaches(false);
                            conn.setDoOutput(true);
                            conn.setDoInput(true);

                            // The user's cookies are forwarded only when isOwnHost accepts the
                            // target host; cookies with empty values are left out and the rest are
                            // joined as "name=value; ".
                            if ((this.reqres.getRequest().getCookies() != null) && this.isOwnHost(conn.getURL()))
                            {
                                final Iterator itCookies = Arrays.asList(this.reqres.getRequest().getCookies()).iterator();
                                final StringBuilder sb = new StringBuilder();

                                while (itCookies.hasNext())
                                {
                                    final Cookie tempCookie = (Cookie)itCookies.next();

                                    if (!tempCookie.getValue().equals(""))
                                    {
                                        sb.append(tempCookie.getName()).append("=").append(tempCookie.getValue()).append("; ");
                                    }
                                }

                                conn.setRequestProperty("Cookie", sb.toString());
                            }

                            // getResponseCode sends the request; only status 200 is accepted, so a
                            // redirect or any other code logs #1014 and drops the object.
                            final int statusCode = conn.getResponseCode();

                            if (statusCode != 200)
                            {
                                this.logError("#1014 url image get failed....");
                                return;
                            }

                            binImage = AIFunction.readStreamAll(conn.getInputStream());

                            if (this.imageCache.size() > 20) {
                            	this.imageCache.clear();
                            }
                            this.imageCache.put(imgURL, binImage);
                        }
                        catch (final Exception e)
                        {
                            this.logError(new StringBuilder("#1015-2 ").append(e).toString());
                            return;
                        }
                    }
                }
            }
            else if (obj_prop.binData.equals("stream"))
            {
                binImage = null;
                String imageData = drawObject.getText();

                try
                {
                    // CRLF pairs are removed before decoding; a decode failure logs #1045 and
                    // drops the object.
                    imageData = imageData.replaceAll("\r\n", "");
                    binImage = Base64.decode(imageData.getBytes());
                }
                catch (final Exception e)
                {
                    this.logError(new StringBuilder("#1045 ").append(e).toString());
                    return;
                }
            }
            else if (obj_prop.binData.equals("file"))
            {
                drawObject.getText();
            }
            else
            {
                // Any other binData value names a stored binary-data entry; an unknown key drops
                // the object without logging.
                final AIBinData bdata = this.styleInfo.getBinData(obj_prop.binData);

                if (bdata == null)
                {
                    return;
                }

                try
                {
                    final String imageData = bdata.data.replaceAll("\r\n", "");
                    binImage = Base64.decode(imageData.getBytes());
                }
                catch (final Exception e)
                {
                    this.logError(new StringBuilder("#1070 ").append(e).toString());
                    return;
                }
            }

            // Contant Rate Start
            int imgWidth = drawObject.width;
            int imgHeight = drawObject.height;

            // With imgConstRate the image is scaled to fit its box without distortion and placed
            // by imgAlign; otherwise it is stretched to fill the box.
            if (obj_prop.imgConstRate)
            {
                // 이미지의 해당크기를 가져온다.
                final BufferedImage srcImage = ImageIO.read(new ByteArrayInputStream(binImage));
                // Pixel sizes are turned into points at 96 pixels per inch, so 200 by 100 pixels
                // becomes 150 by 75 points.
                double realWidth = srcImage.getWidth() * 72.0 / 96;
                double realHeight = srcImage.getHeight() * 72.0 / 96;

                // 일정한 영역을 기준으로 중앙에 이미지가 정위치할 수 있도록 조정한다.
                double percentWidth = drawObject.width / realWidth;
                double percentHeight = drawObject.height / realHeight;
                // The smaller scale factor keeps the whole image inside the box: a 300 by 100 box
                // gives 2.0 and 1.33, so 1.33 scales 150 by 75 up to 200 by 100.
                double percentNumber = (percentWidth < percentHeight) ? percentWidth : percentHeight;

                realWidth = realWidth * percentNumber;
                realHeight = realHeight * percentNumber;

                imgWidth = (int)realWidth;
                imgHeight = (int)realHeight;

                // 좌 상단의 위치를 증감한다.
                int xCo, yCo;
                String imgRate = null;

                // imgAlign 0 to 8 becomes a "horizontal,vertical" pair where 0 is start, 1 centre
                // and 2 end; 5 gives "1,2", centred across and at the bottom, and any other value
                // centres both ways.
                switch (obj_prop.imgAlign)
                {
                    case 0:
                        imgRate = "0,0";
                        break;
                    case 1:
                        imgRate = "0,1";
                        break;
                    case 2:
                        imgRate = "0,2";
                        break;
                    case 3:
                        imgRate = "1,0";
                        break;
                    case 4:
                        imgRate = "1,1";
                        break;
                    case 5:
                        imgRate = "1,2";
                        break;
                    case 6:
                        imgRate = "2,0";
                        break;
                    case 7:
                        imgRate = "2,1";
                        break;
                    case 8:
                        imgRate = "2,2";
                        break;
                    default:
                        imgRate = "1,1";
                        break;
                }

                // Continuing the example with imgAlign 4, left moves by (300 - 200) / 2 = 50 and
                // top by (100 - 100) / 2 = 0.
                xCo = Integer.parseInt(imgRate.substring(0, 1));
                yCo = Integer.parseInt(imgRate.substring(2));

                // 높이또는 너비가 남을때만 처리
                if (xCo != 0)
                {
                    if (xCo == 2)
                    {
                        left += drawObject.width - imgWidth;
                    }
                    else
                    {
                        // 가운데 정렬
                        left += (drawObject.width - imgWidth) / 2;
                    }
                }

                if (yCo != 0)
                {
                    if (yCo == 2)
                    {
                        top += (drawObject.height - imgHeight);
                    }
                    else
                    {
                        // 가운데 정렬
                        top += (drawObject.height - imgHeight) / 2;
                    }
                }
            }
            // Content Rate End

            final XSLFPictureData idx = this.slideShow.addPicture(binImage, PictureType.PNG);
            // Every picture is registered as PNG whatever bytes it holds and anchored at the
            // fitted size and position.
            final XSLFPictureShape shape = slide.createPicture(idx);
            shape.setAnchor(new Rectangle(left, top, imgWidth, imgHeight));
        }
        else if (objType == 6)
        {
            final AIBinData bdata = this.styleInfo.getBinData(obj_prop.binData);
            final String text = drawObject.getText();

            if (bdata == null)
            {
                return;
            }

            String charsource = null;
            byte[] binImage = null;

            // The binary-data type picks the chart renderer: 2 or 6 one renderer, 7 another and
            // anything else the built-in chart image; each returns the image as Base64 text.
            if ((bdata.type == 2) || (bdata.type == 6))
            {
                charsource = "JFreeChart";
            }
            else if (bdata.type == 7)
            {
                charsource = "ChartDirector";
            }
            else
            {
                charsource = "AIChart";
            }

            // When the script manager has a reportFile, the object's value already holds a Base64
            // PNG, which is placed as it is, skipping rendering and the text box.
            if (this.scriptManager.reportFile != null)
            {
                final byte[] imageByte = Base64.decode(((String)drawObject.value).getBytes("UTF-8"));

                final XSLFPictureData id = this.slideShow.addPicture(imageByte, PictureType.PNG);
                final XSLFPictureShape shape = slide.createPicture(id);
                shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
                return;
            }

            String image;

            if (charsource.indexOf("JFreeChart") != -1)
            {
            	// Only this renderer receives the current page.
            	final JFreeChartRenderer render = new JFreeChartRenderer(left, top, drawObject.width, drawObject.height, text, bdata.data, this.reqres,
                    obj_prop, this.styleInfo, drawObject.getName(), this.currentPage);

                image = render.createImage("BASE64_STREAM");
            }
            else if (charsource.indexOf("ChartDirector") != -1)
            {
            	final ChartDirectorRenderer render = new ChartDirectorRenderer(left, top, drawObject.width, drawObject.height, text, bdata.data, this.reqres,
                    obj_prop, this.styleInfo, drawObject.getName());

                image = render.createImage("BASE64_STREAM");
            }
            else
            {
                final AIChartImage chartImage = new AIChartImage(left, top, drawObject.width, drawObject.height, text, bdata.data, this.reqres, obj_prop,
                    this.styleInfo, drawObject.getName());
                image = chartImage.createImage("BASE64_STREAM");
            }

            // A Base64 decode failure logs #1080 and drops the chart.
            try
            {
                binImage = Base64.decode(image.getBytes());
            }
            catch (final Exception e)
            {
                this.logError(new StringBuilder("#1080 ").append(e).toString());
                return;
            }

            final XSLFPictureData id = this.slideShow.addPicture(binImage, PictureType.PNG);
            final XSLFPictureShape shape = slide.createPicture(id);
            shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
        }
        else if (objType == 7)
        {
            final AIBinData bdata = this.styleInfo.getBinData(obj_prop.binData);
            final String value = drawObject.getText();

            // A barcode with empty text or no binary-data entry draws nothing.
            if (value.equals(""))
            {
                return;
            }

            if (bdata == null)
            {
                return;
            }

            // As with charts, a stored report supplies the rendered barcode in the object's value,
            // and the text box is skipped.
            if (this.scriptManager.reportFile != null)
            {
                final byte[] imageByte = Base64.decode(((String)drawObject.value).getBytes("UTF-8"));

                final XSLFPictureData id = this.slideShow.addPicture(imageByte, PictureType.PNG);
                final XSLFPictureShape shape = slide.createPicture(id);
                shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));

                return;
            }

            // The builder renders the barcode from the object's text and the binary-data settings
            // and returns Base64 text; a decode failure below logs #1090 and drops it.
            final BarcodeImageBuilder barRenderer = new BarcodeImageBuilder(left, top, drawObject.width, drawObject.height, value, bdata.data, this.reqres);
            final String image = barRenderer.createImage("BASE64_STREAM");

            byte[] binImage = null;

            try
            {
                binImage = Base64.decode(image.getBytes("UTF-8"));
            }
            catch (final Exception e)
            {
                this.logError(new StringBuilder("#1090 ").append(e).toString());
                return;
            }

            final XSLFPictureData id = this.slideShow.addPicture(binImage, PictureType.PNG);
            final XSLFPictureShape shape = slide.createPicture(id);
            shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
        }

        // 이미지 테두리 출력
        if ((objType == 5) || (objType == 9)) {
        	// The frame is created after the picture, so it sits above it, and it uses the
        	// object's original position and full box rather than the fitted image position.
        	if (obj_prop.borderShape != 0) {
            	left = drawObject.getLeft();
                top = drawObject.getTop();
                final AIBorderShape bshape = this.styleInfo.getBorderShape(obj_prop.borderShape);

                final XSLFAutoShape shape = slide.createAutoShape();
                shape.setShapeType(ShapeType.RECT);
                shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
                shape.setLineWidth(borderWidth(bshape));
                shape.setLineColor(new java.awt.Color(AIFunction.getRed(bshape.lineColor), AIFunction.getGreen(bshape.lineColor),
                    AIFunction.getBlue(bshape.lineColor)));

                if (obj_prop.fillColor != -1)
                {
                    shape.setFillColor(new java.awt.Color(AIFunction.getRed(obj_prop.fillColor),
                        AIFunction.getGreen(obj_prop.fillColor), AIFunction.getBlue(obj_prop.fillColor)));
                }

                setShapeLineDash(shape, bshape);
            }
        }

        // Text of any object type, shapes included, goes into a separate text box over the
        // object's box; a fitted image without a frame keeps its shifted left and top here.
        final List<Paragraph> lines = drawObject.getTextLineInfo(this.styleInfo);

        if (lines != null && !lines.isEmpty())
        {
            final AIParaShape objPara = this.styleInfo.getParaShape(obj_prop.paraShape);

            final XSLFTextBox textBox = slide.createTextBox();
            textBox.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
		    // Zero insets let the text use the whole object box.
		    textBox.setLeftInset(0.0);
		    textBox.setRightInset(0.0);
		    textBox.setTopInset(0.0);
		    textBox.setBottomInset(0.0);

			if (objPara.rotation == 90) {
				textBox.setTextDirection(TextShape.TextDirection.VERTICAL_270);
			}
			else if (objPara.rotation == -90) {
				textBox.setTextDirection(TextShape.TextDirection.VERTICAL);
			}

            final Iterator it = textBox.iterator();
            XSLFTextParagraph para = null;

            // A new text box may already contain an empty paragraph, which is reused so no blank
            // paragraph stays above the text.
            if (it.hasNext())
            {
                para = (XSLFTextParagraph)it.next();
            }
            else
            {
                para = textBox.addNewTextParagraph();
            }

            // 수직방향 텍스트 및 정렬 혼용 처리
			if (objPara.rotation == 90) {
				// Same axis swap as in formatMergedCell: rotated text takes its horizontal
				// alignment from vertAlign and its vertical anchor from align.
				if (obj_prop.vertAlign == 0) {
					para.setTextAlign(TextAlign.RIGHT);
				}
				else if (obj_prop.vertAlign == 2) {
					para.setTextAlign(TextAlign.LEFT);
				}
				else {
					para.setTextAlign(TextAlign.CENTER);
				}
			}
			else if (objPara.rotation == -90) {
				if (obj_prop.vertAlign == 0) {
					para.setTextAlign(TextAlign.LEFT);
				}
				else if (obj_prop.vertAlign == 2) {
					para.setTextAlign(TextAlign.RIGHT);
				}
				else {
					para.setTextAlign(TextAlign.CENTER);
				}
			}
			else {
				if (obj_prop.vertAlign == 0) {
					textBox.setVerticalAlignment(VerticalAlignment.TOP);
				}
				else if (obj_prop.vertAlign == 2) {
					textBox.setVerticalAlignment(VerticalAlignment.BOTTOM);
				}
				else {
					textBox.setVerticalAlignment(VerticalAlignment.MIDDLE);
				}
			}

            // 수직방향 텍스트 및 정렬 혼용 처리
			if (objPara.rotation == 90) {
				if (objPara.align == 0) {
					textBox.setVerticalAlignment(VerticalAlignment.TOP);
				}
				else if (objPara.align == 2) {
					textBox.setVerticalAlignment(VerticalAlignment.BOTTOM);
				}
				else {
					textBox.setVerticalAlignment(VerticalAlignment.MIDDLE);
				}
			}
			else if (objPara.rotation == -90) {
				if (objPara.align == 0) {
					textBox.setVerticalAlignment(VerticalAlignment.BOTTOM);
				}
				else if (objPara.align == 2) {
					textBox.setVerticalAlignment(VerticalAlignment.TOP);
				}
				else {
					textBox.setVerticalAlignment(VerticalAlignment.MIDDLE);
				}
			}
			else {
				if (objPara.align == 0) {
					para.setTextAlign(TextAlign.LEFT);
				}
				else if (objPara.align == 2) {
					para.setTextAlign(TextAlign.RIGHT);
				}
				else {
					para.setTextAlign(TextAlign.CENTER);
				}
			}

            if (objPara.leftMargin != 0)
            {
                para.setLeftMargin((double)objPara.leftMargin);
            }

            if (objPara.rightMargin != 0)
            {
                para.setRightMargin((double)objPara.rightMargin);
            }

            final int lineCnt = lines.size();

            for (int lidx = 0; lidx < lineCnt; ++lidx)
            {
                final Paragraph line = lines.get(lidx);
                final int runCnt = line.size();

                for (int ridx = 0; ridx < runCnt; ++ridx)
                {
                    final TextRun run = line.getRun(ridx);
                    final int styleNo = run.getStyle();
                    final AICharShape cobj = this.styleInfo.getCharShape(styleNo);
                    final String fontFace = this.styleInfo.getFontFace(cobj.fontface);

                    // Every run is appended here, since there is no placeholder to reuse, and
                    // unlike table cells there is no white-colour override and no line spacing
                    // change.
                    final XSLFTextRun text = para.addNewTextRun();
                    text.setText(run.getText());
                    text.setFontFamily(fontFace, FontGroup.LATIN);
                    text.setFontSize((double)cobj.height);
                    text.setCharacterSpacing(-0.2);

                    if (cobj.underline == true)
                    {
                        text.setUnderlined(true);
                    }

                    if (cobj.bold == true)
                    {
                        text.setBold(true);
                    }

                    if (cobj.italic == true)
                    {
                        text.setItalic(true);
                    }

                    text.setFontColor(new java.awt.Color(AIFunction.getRed(cobj.fontColor), AIFunction.getGreen(cobj.fontColor),
                        AIFunction.getBlue(cobj.fontColor)));

                    if (obj_prop.link != 0)
                    {
                        final AILinkInfo link = this.styleInfo.getLinkInfo(obj_prop.link);

                        String url = link.url;

                        if (!"".equals(link.params))
                        {
                            url = new StringBuilder(String.valueOf(url)).append("?").append(link.params).toString();
                        }

                        final XSLFHyperlink hlink = text.createHyperlink();
                        hlink.setAddress(url);
                    }
                }

                // A break follows a line only when it is not the last and its enabled flag is set,
                // so a line without the flag runs on into the next.
                if ((lidx < (lineCnt - 1)) && (line.enabled))
                {
                    para.addLineBreak();
                }
            }
        }
    }

    /**
     * Chooses the server path for a saved deck: the last name part of pptsavename or a generated
     * name in the output folder, with "(n)" inserted before ".pptx" while that file exists, for n
     * from 1 to 100.
     */
    private String resolveOutputPath() {
        final String filePath;
        if (!this.reqres.getParam("pptsavename").equals("null")) {
            final String tmp = this.reqres.getParam("pptsavename");

            if (tmp.indexOf("/") != -1) {
            	// new File(tmp).getName() keeps only the last name part, so "a/b/report.pptx"
            	// gives "report.pptx" in the output folder.
            	filePath = AIScriptManager.aiURL.getPdfPath() + new File(tmp).getName();
            }
            else {
            	filePath = AIScriptManager.aiURL.getPdfPath() + new File(tmp).getName();
            }
        }
        else {
        	filePath = AIScriptManager.aiURL.getPdfPath() + this.generateFileName();
        }

        if (!(new File(filePath)).exists()) {
            return filePath;
        }

        // If "report.pptx" is taken, "report(1).pptx" and then "report(2).pptx" are tried; a name
        // with no ".pptx" gets the number at its end, as in "report(1)"; indexOf finds the first
        // ".pptx" in the path.
        int pos = filePath.indexOf(".pptx");

        // 확장자가 없으면 이름 끝에 번호를 붙인다.
        if (pos == -1) {
            pos = filePath.length();
        }

        for (int i = 1; i <= 100; ++i) {
            final String alternate = String.format("%s(%s)%s", filePath.substring(0, pos), i, filePath.substring(pos));

            if (!(new File(alternate)).exists()) {
                return alternate;
            }
        }

        // When all 100 numbered names exist, a generated name is returned without checking whether
        // it exists.
        return AIScriptManager.aiURL.getPdfPath() + this.generateFileName();
    }

    /**
     * Builds "AItoPPT", a random int that can be negative, "-", a 15-digit timestamp and ".pptx",
     * e.g. "AItoPPT123-" followed by the stamp and the extension.
     */
    private String generateFileName() {
        final Random randomObj = new Random();
        final int randomValue = randomObj.nextInt();

        final StringBuilder sb = new StringBuilder();

        sb.append("AItoPPT").append(String.format("%d", randomValue)).append("-");

        // yy is a two-digit year, hh the 12-hour clock and SSS milliseconds.
        final String format = "yyMMddhhmmssSSS";
        final Calendar calendar = Calendar.getInstance();
        final FastDateFormat sdf = FastDateFormat.getInstance(format, Locale.getDefault());

        sb.append(sdf.format(calendar.getTime())).append(".pptx");

        return sb.toString();
    }

    /**
     * Decides whether a URL points at this server: its host is compared, ignoring case, with the
     * host of the request's base URL, the request's server name, the ipAddress and domainName
     * properties, and the second field of the server-kind property when that property selects the
     * https route; any exception gives false.
     */
    private boolean isOwnHost(final URL target) {
        try {
            final String host = target.getHost();
            final String kind = AIScriptManager.aiProps.getProperties("WebApplicationServer.Kind");
            final String[] kindArgs = (kind != null) ? kind.split(",") : new String[0];
            return host.equalsIgnoreCase(new URL(String.valueOf(this.reqres.getURL())).getHost())
                || host.equalsIgnoreCase(this.reqres.getRequest().getServerName())
                || host.equalsIgnoreCase(AIScriptManager.aiProps.getProperties("ipAddress"))
                || host.equalsIgnoreCase(AIScriptManager.aiProps.getProperties("domainName"))
                || (kindArgs.length > 1 && kind.indexOf("weblogic") != -1 && host.equalsIgnoreCase(kindArgs[1]));
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Every error line is prefixed with "AItoPPT " and logged at error level.
     */
    private void logError(final Object message) {
        this.logger.error(new StringBuilder("AItoPPT ").append(message).toString());
    }
}
