/*
 * Renders a paginated report into a pptx slide deck with the POI XSLF API, then either streams it
 * to the HTTP response or writes it to a file whose path comes back as JSON. Both entry points
 * size every slide from the first paper definition and walk the script manager's pages in order,
 * one slide per page. Each table on a page becomes a native slide table, where it has rows and
 * columns, plus free-standing shapes, pictures and text boxes drawn in z-index order. Cells and
 * drawing objects look up their borders, fonts, paragraph settings, links and embedded binary data
 * by id in the shared style info. Downloaded URL images are kept in a small per-exporter cache,
 * and a release step clears the slide show and style info after streaming.
 */
package com.valtator.manager;

import ai2.org.apache.poi.sl.usermodel.PictureData;
import ai2.org.apache.poi.sl.usermodel.ShapeType;
import ai2.org.apache.poi.sl.usermodel.StrokeStyle;
import ai2.org.apache.poi.sl.usermodel.TableCell.BorderEdge;
import ai2.org.apache.poi.sl.usermodel.TextParagraph;
import ai2.org.apache.poi.sl.usermodel.VerticalAlignment;
import ai2.org.apache.poi.util.Units;
import ai2.org.apache.poi.xslf.usermodel.XMLSlideShow;
import ai2.org.apache.poi.xslf.usermodel.XSLFAutoShape;
import ai2.org.apache.poi.xslf.usermodel.XSLFPictureShape;
import ai2.org.apache.poi.xslf.usermodel.XSLFSlide;
import ai2.org.apache.poi.xslf.usermodel.XSLFTable;
import ai2.org.apache.poi.xslf.usermodel.XSLFTableCell;
import ai2.org.apache.poi.xslf.usermodel.XSLFTableRow;
import ai2.org.apache.poi.xslf.usermodel.XSLFTextBox;
import ai2.org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import ai2.org.apache.poi.xslf.usermodel.XSLFTextRun;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGeomGuide;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTableCell;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTableCellProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTableRow;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineCap;
import org.openxmlformats.schemas.drawingml.x2006.main.STPresetLineDashVal;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;

/**
 * One exporter serves one export: the constructor captures the report sources and one of the two
 * public entry points builds the deck; writeToResponse drops the style info when done, so that
 * instance cannot render again.
 */
public final class PptExporter
{
    /**
     * Deck under construction; replaced by a fresh one at the start of each entry point and set to
     * null by release.
     */
    private XMLSlideShow slideShow;
    
    /**
     * Source of the paper size, page count, pages, store type and the reportFile flag that decides
     * whether chart and barcode images arrive precomputed.
     */
    private AIScriptManager scriptManager;
    
    /**
     * Id-indexed lookup of object, paragraph, character and border styles plus fonts, links and
     * embedded binary data; every render step reads from it.
     */
    private AIStyleInfo styleInfo;
    
    private AIBandInfo bandInfo;
    
    /**
     * Wraps the current request and response; supplies parameters, browser name, base URL,
     * cookies, the servlet context and the logger.
     */
    private AIreqres requestResponse;
    
    private Logger logger;
    
    /**
     * Set when a watermark picture is held back on a page without a grid; it is never cleared
     * afterwards, so each later slide also searches its page for a watermark to draw last.
     */
    private boolean hasWatermark = false;
    
    /**
     * Downloaded image bytes keyed by the final URL, so a picture repeated across objects or pages
     * is fetched once; cleared whole once it grows past 20 entries.
     */
    private Map<String, byte[]> imageCache;
    
    /**
     * The logger is taken from the request wrapper here, so requestResponse must not be null.
     */
    public PptExporter(final AIScriptManager scriptManager, final AIStyleInfo styleInfo, final AIBandInfo bandInfo,
            final AIreqres requestResponse)
    {
        this.scriptManager = scriptManager;
        this.styleInfo = styleInfo;
        this.bandInfo = bandInfo;
        this.requestResponse = requestResponse;
        this.logger = requestResponse.getLogger();
        
        this.imageCache = new HashMap<String, byte[]>();
    }
    
    @SneakyThrows
    public final void writeToResponse(final HttpServletResponse response)
    {
        this.logDebug("started");
        String fileName = "";
        
        //HTTP Response Header
        try
        {
            // getParam yields the literal text "null" when no save name was sent; only then is the
            // name taken from the servlet path instead.
            if (!(fileName = this.requestResponse.getParam("pptsavename")).equals("null"))
            {
                // Only the last path segment becomes the download name, e.g. "reports/q1.pptx"
                // gives "q1.pptx".
                final String[] allFileName = fileName.split("/");
                // Browsers matched by the first two checks get the name's bytes in the platform
                // charset reread as Latin-1; every other browser gets it percent-encoded as UTF-8.
                if (this.requestResponse.getBrowser().indexOf("Firefox") != -1)
                {
                    fileName = "attachment; filename=" + new String(allFileName[allFileName.length - 1].getBytes(), "latin1");
                }
                else if (this.requestResponse.getBrowser().indexOf("Safari") != -1)
                {
                    fileName = "attachment; filename=" + new String(allFileName[allFileName.length - 1].getBytes(), "latin1");
                }
                else
                {
                	fileName = "attachment; filename=" + URLEncoder.encode(allFileName[allFileName.length - 1], "utf-8");
                }
            }
            else
            {
                // Falls back to the requested page's file name, e.g. servlet path "/rpt/sales.jsp"
                // gives "sales.pptx"; every "jsp" in the name is replaced, so "jspview.jsp"
                // becomes "pptxview.pptx".
                final String[] fileNameTmp = this.requestResponse.getRequest().getServletPath().split("/");
                fileName = "attachment; filename=" + fileNameTmp[fileNameTmp.length - 1];
                fileName = fileName.replaceAll("jsp", "pptx");
            }
        }
        catch (Exception ex) {
            this.logError("#1010 " + ex);
            throw new Exception(ex);
        }
        // URLEncoder writes spaces as '+', so they are turned back into spaces: "my+report.pptx"
        // becomes "my report.pptx"; a literal plus in a Latin-1 name becomes a space as well.
        fileName = fileName.replaceAll("\\+", " ");
        this.requestResponse.getResponse().setHeader("Content-Disposition", fileName);
        this.requestResponse.getResponse().setContentType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        // Sends a fileDownloadToken=success cookie on path / with the file; setHeader replaces any
        // Set-Cookie header set earlier rather than adding one.
        this.requestResponse.getResponse().setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
        // Slide size comes from paper definition 1 only, converted to points, and applies to every
        // slide of the deck.
        final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));
        final int height = (int)paperInfo.getHeight(AIPaperInfo.MM_POINT, true);
        final int width = (int)paperInfo.getWidth(AIPaperInfo.MM_POINT, true);
        final Dimension pageSize = new Dimension(width, height);
        (this.slideShow = new XMLSlideShow()).setPageSize(pageSize);
        // Pages are numbered from 1 in the script manager, hence getPage(i + 1).
        final int pageSize2 = this.scriptManager.getPageSize();
        for (int i = 0; i < pageSize2; ++i) {
            final AIPage page = this.scriptManager.getPage(i + 1);
            // With store type 0 the page's objects are first laid out into tables by CreateTable;
            // pages with no objects skip this step.
            if (this.scriptManager.getReportStoreType() == 0&&!page.objects.isEmpty()) {
                page.CreateTable(this.styleInfo, this.bandInfo, pageSize2, true);
            }
            this.renderPage(page);
            // The page is closed right after its slide is built, so pages are released one at a
            // time.
            page.close();
        }
        try {
            // Writing, flushing and closing the servlet output stream completes the download;
            // release runs even if writing throws.
            this.slideShow.write(response.getOutputStream());
            response.getOutputStream().flush();
            response.getOutputStream().close();
        }
        finally {
            // release nulls slideShow and styleInfo, so this exporter cannot export again after
            // streaming.
            this.release();
        }
        this.logDebug("ended");
    }
    
    @SneakyThrows
    public final String saveToFile()
    {
        String aifilename = "";
        final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(this.scriptManager.getPaperInfo(1));
        final int height = (int)paperInfo.getHeight(AIPaperInfo.MM_POINT, true);
        final int width = (int)paperInfo.getWidth(AIPaperInfo.MM_POINT, true);
        final Dimension pageSize = new Dimension(width, height);
        (this.slideShow = new XMLSlideShow()).setPageSize(pageSize);
        final int pageSize2 = this.scriptManager.getPageSize();
        for (int i = 0; i < pageSize2; ++i) {
            final AIPage page = this.scriptManager.getPage(i + 1);
            if (this.scriptManager.getReportStoreType() == 0&&!page.objects.isEmpty()) {
                page.CreateTable(this.styleInfo, this.bandInfo, pageSize2, true);
            }
            this.renderPage(page);
            page.close();
        }
        FileOutputStream out = null;
        // Picks a name that does not collide with an existing file, see resolveOutputPath; a
        // failure to open it is logged as 1010.
        aifilename = this.resolveOutputPath();
        try {
            out = new FileOutputStream(aifilename);
        }
        catch (Exception fileError) {
            this.logError("#1010 " + fileError);
            throw new Exception(fileError);
        }
        // A write failure closes the stream, logs 1020 and throws; that throw lands in the inner
        // catch, which logs 1030 and throws again, so one write error produces both log lines. The
        // finally block closes the stream once more in every case.
        try {
            this.slideShow.write(out);
        }
        catch (Exception fileError) {
            try {
                out.close();
                this.logError("#1020 " + fileError);
                throw new Exception(fileError);
            }
            catch (Exception finalError) {
                this.logError("#1030 " + finalError);
                throw new Exception(finalError);
            }
        } finally {
			out.close();
        }
        // For cross-domain calls the result can be wrapped as JSONP and the session cookie
        // rewritten.
        if(requestResponse.crossDomain) {
        	final String callback = requestResponse.getRequest().getParameter("callback");
        	final String sessId = requestResponse.getRequest().getSession().getId();
        	
        	// Only an already present Set-Cookie header is replaced, with the session id marked
        	// secure and HttpOnly; nothing is added when none was set.
        	if(requestResponse.getResponse().containsHeader("SET-COOKIE")) {
        		requestResponse.getResponse().setHeader("SET-COOKIE", "JSESSIONID="+sessId+";secure;HttpOnly");
        	}
        	// The callback is used only if it starts with a letter, underscore or dollar and
        	// continues with word characters, dollars or dots, e.g. "cb.done" yields
        	// cb.done([{"targetURL": "..."}]); anything else, or no callback, returns plain JSON.
        	if (callback == null || !callback.matches("[A-Za-z_$][\\w$.]*")) {
        		return "[{\"targetURL\": \"" + aifilename + "\"}]";
        	}
        	return callback + "([{\"targetURL\": \"" + aifilename + "\"}])";
        }
        return "[{\"targetURL\": \"" + aifilename + "\"}]";
    }
    
    /**
     * After this call styleInfo is null, so it must run only once the deck is complete and
     * written.
     */
    private void release()
    {
        this.slideShow = null;
        this.styleInfo = null;
    }
    
    /**
     * Adds one slide for the page and fills it table by table. Each table's draw objects are split
     * by z-index into background and foreground, then one of three layouts applies: a single cell
     * that is null or has a null value draws only objects; a table with no rows or columns draws
     * objects and may defer a watermark; otherwise background objects, a native slide table with
     * its cells, then foreground objects are added in that order, which is their stacking order on
     * the slide.
     */
    private void renderPage(final AIPage page)
    {
        int rowCount = 0;
        int colCount = 0;
        final XSLFSlide slide = this.slideShow.createSlide();
        final ListIterator li = page.getTableIterator();
        while (li.hasNext())
        {
            List drawObjects = null;
            List cells = null;
            List xEdges = null;
            List yEdges = null;
            final AITable table = (AITable)li.next();
            // CrossTable2 and AITableGrid expose the same four lists under different field names;
            // any other table type fails the cast.
            if (table instanceof CrossTable2) {
                drawObjects = ((CrossTable2)table).drawObjects;
                cells = ((CrossTable2)table).cells;
                xEdges = ((CrossTable2)table).xBounds;
                yEdges = ((CrossTable2)table).yBounds;
            }
            else {
                drawObjects = ((AITableGrid)table).drawObjects;
                cells = ((AITableGrid)table).cells;
                xEdges = ((AITableGrid)table).columnEdges;
                yEdges = ((AITableGrid)table).rowEdges;
            }
            // Edge lists hold n+1 coordinates for n columns or rows, e.g. x edges 10, 60, 110 give
            // two columns.
            colCount = xEdges.size() - 1;
            rowCount = yEdges.size() - 1;
            // TreeMaps keyed by formatted strings keep the objects sorted for drawing; both maps
            // are rebuilt for each table.
            final TreeMap<String, AIDrawObj> prnObjectMap = new TreeMap<String, AIDrawObj>();
            final TreeMap<String, AIDrawObj> bgObjectMap = new TreeMap<String, AIDrawObj>();
            int objectIdx = 0;
            AIObjectStyle objectStyle = null;
            AIDrawObj imgObj = null;
            final ListIterator drawObjectsIt = drawObjects.listIterator();
            while (drawObjectsIt.hasNext())
            {
                final AIDrawObj drawObj = (AIDrawObj)drawObjectsIt.next();
                ++objectIdx;
                final int objectStyleID = drawObj.style;
                // Z-index is stored as text on the object style and parsed with atoi; negative
                // values send the object behind the table.
                final int zIndex = AIFunction.atoi((objectStyle = this.styleInfo.getObjectStyle(objectStyleID)).imageZIndex);
                if (zIndex < 0)
                {
                    // Keys are zero-padded to five digits so string order equals numeric order,
                    // and the running objectIdx breaks ties in list order. Negative z-indexes are
                    // shifted by 99999 to fit: -1 becomes 99998 and -99999 becomes 00000, so more
                    // negative values draw first. Example: zIndex 3 on the twelfth object gives
                    // "00003@00012".
                    bgObjectMap.put(String.format("%05d@%05d", zIndex + 99999, objectIdx), drawObj);
                }
                else
                {
                    prnObjectMap.put(String.format("%05d@%05d", zIndex, objectIdx), drawObj);
                }
            }
            // A one-by-one table skips the slide table when its only cell is null (background
            // objects only) or holds a null value (background then foreground); otherwise it falls
            // through to the grid path.
            if (rowCount == 1 && colCount == 1)
            {
                AICellObj cellObj = null;
                cellObj = (AICellObj)((List)cells.get(0)).get(0);
                if (cellObj == null)
                {
                    for (final String key : bgObjectMap.keySet())
                    {
                        this.renderObject(bgObjectMap.get(key), slide);
                    }
                    continue;
                }
                if (cellObj.value == null)
                {
                    for (final String key : bgObjectMap.keySet())
                    {
                        this.renderObject(bgObjectMap.get(key), slide);
                    }
                    for (final String key : prnObjectMap.keySet())
                    {
                        this.renderObject(prnObjectMap.get(key), slide);
                    }
                    continue;
                }
            }
            // No rows or no columns: only the objects are drawn, background first, then
            // foreground.
            if (rowCount == 0 || colCount == 0)
            {
                for (final String key : bgObjectMap.keySet())
                {
                    this.renderObject(bgObjectMap.get(key), slide);
                }
                for (final String key : prnObjectMap.keySet())
                {
                    imgObj = prnObjectMap.get(key);
                    // Type 9 pictures named AI_WATERMARK1 with z-index text "99" are not drawn
                    // here; the flag makes them drawn after every table, on top of the slide.
                    if (imgObj.getType() == 9)
                    {
                        AIObjectStyle objectStyle2 = null;
                        int objectStyleID2 = 0;
                        objectStyleID2 = imgObj.style;
                        objectStyle2 = this.styleInfo.getObjectStyle(objectStyleID2);
                        if (!imgObj.getName().equals("AI_WATERMARK1") || !objectStyle2.imageZIndex.equals("99")) {
                            this.renderObject(imgObj, slide);
                            continue;
                        }
                        this.hasWatermark = true;
                    }
                    else
                    {
                        this.renderObject(imgObj, slide);
                    }
                }
            }
            else
            {
                // Background objects are added first so the table covers them.
                for (final String key : bgObjectMap.keySet())
                {
                    this.renderObject(bgObjectMap.get(key), slide);
                }
                // The slide table is anchored to the source table's bounding box in the page's
                // coordinates.
                final XSLFTable slideTable = slide.createTable();
                slideTable.setAnchor(new Rectangle(table.getLeft(), table.getTop(), table.getRight() - table.getLeft(), table.getBottom() - table.getTop()));
                for (int i = 0; i < rowCount; ++i)
                {
                    // Rows and cells are created first as an empty grid so renderCell can later
                    // address any position and merge spans; each cell gets one paragraph with a
                    // single-space run that renderCell and renderTextLines reuse.
                    final XSLFTableRow row = slideTable.addRow();
                    final CTTableRow ctrow = row.getXmlObject();
                    final int rowHeight = (int)yEdges.get(i + 1) - (int)yEdges.get(i);
                    for (int j = 0; j < colCount; ++j)
                    {
                        final XSLFTableCell dCell = row.addCell();
                        // The j-th tc element is the cell just added, since addCell appends; its
                        // margins are zeroed so the text area spans the whole cell.
                        final CTTableCell dcttc = ctrow.getTcArray(j);
                        final CTTableCellProperties tcPr = dcttc.getTcPr();
                        tcPr.setMarL(0);
                        tcPr.setMarR(0);
                        tcPr.setMarT(0);
                        tcPr.setMarB(0);
                        final XSLFTextParagraph p = dCell.addNewTextParagraph();
                        final XSLFTextRun r = p.addNewTextRun();
                        r.setFontFamily("굴림");
                        // Rows under 10 units tall get a 1-point placeholder so its text line is
                        // no taller than the row; other rows get 8 points.
                        if (rowHeight < 10)
                        {
                            r.setFontSize(1.0);
                        }
                        else
                        {
                            r.setFontSize(8.0);
                        }
                        r.setText(" ");
                    }
                    // Row height is the gap between consecutive y edges, e.g. edges 40 and 58 give
                    // 18.
                    row.setHeight(rowHeight);
                }
                // Column k gets the width between edges k and k+1; the work starts at index 1 so
                // each edge is paired with the one before it.
                for (int colidx = 0; colidx < xEdges.size(); ++colidx)
                {
                    if (colidx != 0)
                    {
                        slideTable.setColumnWidth(colidx - 1, (int)xEdges.get(colidx) - (int)xEdges.get(colidx - 1));
                    }
                }
                // Cells are filled only after the whole grid exists, because merges and neighbour
                // lookups need every row in place.
                for (int rowidx = 0; rowidx < rowCount; ++rowidx)
                {
                    final List line = (List)cells.get(rowidx);
                    for (int colidx2 = 0; colidx2 < colCount; ++colidx2)
                    {
                        final AICellObj cellObj2 = (AICellObj)line.get(colidx2);
                        // Null entries stay as placeholder cells with no borders or fill of their
                        // own.
                        if (cellObj2 != null)
                        {
                            this.renderCell(rowCount, colCount, rowidx, colidx2, cellObj2, slideTable, cells);
                        }
                    }
                }
                // Foreground objects are added after the table, so they sit above it.
                for (final String key : prnObjectMap.keySet())
                {
                    this.renderObject(prnObjectMap.get(key), slide);
                }
            }
        }
        // Deferred watermark: the first matching picture among this page's tables is drawn last so
        // it stays on top of everything else on the slide.
        if (this.hasWatermark)
        {
            boolean wartermarkFinded = false;
            final ListIterator wartermarkLi = page.getTableIterator();
            // The search stops after the first watermark found, so at most one is drawn per slide.
            while (wartermarkLi.hasNext() && !wartermarkFinded)
            {
                final AITableGrid wartermarkTable = (AITableGrid)wartermarkLi.next();
                final List wartermarkIt = wartermarkTable.drawObjects;
                final ListIterator li2 = wartermarkIt.listIterator();
                while (li2.hasNext())
                {
                    final AIDrawObj imgObj2 = (AIDrawObj)li2.next();
                    if (imgObj2.getType() == 9)
                    {
                        AIObjectStyle objectStyle3 = null;
                        int objectStyleID2 = 0;
                        objectStyleID2 = imgObj2.style;
                        objectStyle3 = this.styleInfo.getObjectStyle(objectStyleID2);
                        if (imgObj2.getName().equals("AI_WATERMARK1") && objectStyle3.imageZIndex.equals("99"))
                        {
                            this.renderObject(imgObj2, slide);
                            wartermarkFinded = true;
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Styles one source cell in the prebuilt slide table: resolves its four borders against its
     * neighbours, merges its span, sets margins, fill and alignment, then writes its text.
     * rowCount and colCount bound the grid, displayCells is the source grid in which positions may
     * be null, and the slide table must already hold every row and cell.
     */
    private void renderCell(final int rowCount, final int colCount, final int rowIndex, final int colIndex, final AICellObj cellObj, final XSLFTable slideTable, final List<List<AICellObj>> displayCells)
    {
        int borderLeft = 0;
        int borderRight = 0;
        int borderTop = 0;
        int borderBottom = 0;
        AIObjectStyle objectStyle = null;
        AICellObj checkCellObj = null;
        // The left neighbour is whatever cell covers the position just left of this one; its right
        // border, or its single borderShape for non-zero style types, becomes the default left
        // border.
        if (colIndex > 0)
        {
            checkCellObj = findCoveringCell(rowIndex, colIndex - 1, displayCells);
            if (checkCellObj != null)
            {
                objectStyle = this.styleInfo.getObjectStyle(checkCellObj.style);
                if (objectStyle.type == 0)
                {
                    borderLeft = objectStyle.rightBorder;
                }
                else
                {
                    borderLeft = objectStyle.borderShape;
                }
            }
        }
        // The right neighbour is looked up at the column just past this cell's span in the same
        // row; if that slot is null, the nearest non-null cell above in that same column is used,
        // without checking its span.
        if (rowIndex < rowCount && colIndex + cellObj.colSpan < colCount)
        {
            checkCellObj = displayCells.get(rowIndex).get(colIndex + cellObj.colSpan);
            if (checkCellObj == null)
            {
                for (int i = rowIndex - 1; i >= 0; --i)
                {
                    checkCellObj = displayCells.get(i).get(colIndex + cellObj.colSpan);
                    if (checkCellObj != null)
                    {
                        break;
                    }
                }
            }
            if (checkCellObj != null)
            {
                objectStyle = this.styleInfo.getObjectStyle(checkCellObj.style);
                if (objectStyle.type == 0)
                {
                    borderRight = objectStyle.leftBorder;
                }
                else
                {
                    borderRight = objectStyle.borderShape;
                }
            }
        }
        // The top neighbour is the cell covering the position directly above; its bottom border is
        // the default top border.
        if (rowIndex > 0)
        {
            checkCellObj = findCoveringCell(rowIndex - 1, colIndex, displayCells);
            if (checkCellObj != null)
            {
                objectStyle = this.styleInfo.getObjectStyle(checkCellObj.style);
                if (objectStyle.type == 0)
                {
                    borderTop = objectStyle.bottomBorder;
                }
                else
                {
                    borderTop = objectStyle.borderShape;
                }
            }
        }
        // Only cells that end before the last row have a neighbour below: with rowCount 5, a cell
        // at row 2 spanning 2 rows checks row 4.
        if (rowIndex < rowCount - cellObj.rowSpan)
        {
            checkCellObj = findCoveringCell(rowIndex + cellObj.rowSpan, colIndex, displayCells);
            if (checkCellObj != null)
            {
                objectStyle = this.styleInfo.getObjectStyle(checkCellObj.style);
                if (objectStyle.type == 0)
                {
                    borderBottom = objectStyle.topBorder;
                }
                else
                {
                    borderBottom = objectStyle.borderShape;
                }
            }
        }
        // mergeCells takes inclusive bounds: a cell at row 0, column 1 with rowSpan 2 and colSpan
        // 3 merges rows 0 to 1 and columns 1 to 3.
        if (cellObj.rowSpan != 1 || cellObj.colSpan != 1)
        {
            slideTable.mergeCells(rowIndex, rowIndex + cellObj.rowSpan - 1, colIndex, colIndex + cellObj.colSpan - 1);
        }
        XSLFTableRow row = null;
        XSLFTableCell cell = null;
        List paragraphs = null;
        XSLFTextParagraph paragraph = null;
        // Paragraph 0 is the placeholder created in renderPage; text and alignment go onto it.
        row = slideTable.getRows().get(rowIndex);
        cell = row.getCells().get(colIndex);
        paragraphs = cell.getTextParagraphs();
        paragraph = (XSLFTextParagraph)paragraphs.get(0);
        objectStyle = this.styleInfo.getObjectStyle(cellObj.style);
        // Type 0 styles carry one border id per side plus diagonal ids; other types use one
        // borderShape id for all sides and get no diagonals.
        if (objectStyle.type == 0)
        {
            // The cell's own side wins when non-zero; a zero own side keeps the neighbour's value.
            // Example: neighbour right border 4 and own left 0 gives 4, own left 2 gives 2; if the
            // neighbour gave 0 the own value is taken either way.
            if (borderLeft == 0 || objectStyle.leftBorder != 0)
            {
                borderLeft = objectStyle.leftBorder;
            }
            if (borderTop == 0 || objectStyle.topBorder != 0)
            {
                borderTop = objectStyle.topBorder;
            }
            if (borderRight == 0 || objectStyle.rightBorder != 0)
            {
                borderRight = objectStyle.rightBorder;
            }
            if (borderBottom == 0 || objectStyle.bottomBorder != 0)
            {
                borderBottom = objectStyle.bottomBorder;
            }
            this.setCellBorders(cell, borderLeft, borderTop, borderRight, borderBottom, objectStyle.slashBorder, objectStyle.bslashBorder);
        }
        else
        {
            if (borderLeft == 0 || objectStyle.borderShape != 0)
            {
                borderLeft = objectStyle.borderShape;
            }
            if (borderTop == 0 || objectStyle.borderShape != 0)
            {
                borderTop = objectStyle.borderShape;
            }
            if (borderRight == 0 || objectStyle.borderShape != 0)
            {
                borderRight = objectStyle.borderShape;
            }
            if (borderBottom == 0 || objectStyle.borderShape != 0)
            {
                borderBottom = objectStyle.borderShape;
            }
            this.setCellBorders(cell, borderLeft, borderTop, borderRight, borderBottom, 0, 0);
        }
        AIParaShape paraShape = null;
        // Paragraph margins are applied only when non-zero, leaving the defaults otherwise.
        paraShape = this.styleInfo.getParaShape(objectStyle.paraShape);
        if (paraShape.leftMargin != 0)
        {
            paragraph.setLeftMargin((double)paraShape.leftMargin);
        }
        if (paraShape.rightMargin != 0)
        {
            paragraph.setRightMargin((double)paraShape.rightMargin);
        }
        // Top-aligned cells get a half-point top inset.
        if (objectStyle.vertAlign == 0)
        {
            cell.setTopInset(0.5);
        }
        // A fill color of -1 means no fill; otherwise its red, green and blue parts are split out
        // by AIFunction.
        if (objectStyle.fillColor != -1)
        {
            cell.setFillColor(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
        }
        // vertAlign 0 is top, 2 bottom and any other value middle; paragraph align below follows
        // the same pattern with left, right and center.
        if (objectStyle.vertAlign == 0)
        {
            cell.setVerticalAlignment(VerticalAlignment.TOP);
        }
        else if (objectStyle.vertAlign == 2)
        {
            cell.setVerticalAlignment(VerticalAlignment.BOTTOM);
        }
        else
        {
            cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        }
        if (paraShape.align == 0)
        {
            paragraph.setTextAlign(TextParagraph.TextAlign.LEFT);
        }
        else if (paraShape.align == 2)
        {
            paragraph.setTextAlign(TextParagraph.TextAlign.RIGHT);
        }
        else
        {
            paragraph.setTextAlign(TextParagraph.TextAlign.CENTER);
        }
        paragraph.setFontAlign(TextParagraph.FontAlign.BASELINE);
        List lineInfos = null;
        // A cell without text lines keeps its placeholder run and gets only borders and
        // formatting.
        lineInfos = cellObj.getTextLineInfo(this.styleInfo);
        if (lineInfos == null || lineInfos.isEmpty()) {
            return;
        }
        // lineSpacing comes from the paragraph shape and is applied only to multi-line text.
        renderTextLines(objectStyle, lineInfos, paragraph, paraShape.lineSpacing);
    }
    
    /**
     * Returns the cell whose span covers (rowIndex, colIndex) by scanning upward row by row and
     * leftward within each row, or null if none does; the first match in that order wins. Example:
     * a cell at row 1, column 0 with rowSpan 1 and colSpan 3 is found for position (1, 2) because
     * 1 < 1 + 1 and 2 < 0 + 3.
     */
    private static AICellObj findCoveringCell(final int rowIndex, final int colIndex, final List<List<AICellObj>> displayCells)
    {
        AICellObj checkCellObj = null;
        for (int i = rowIndex; i >= 0; --i)
        {
            final List cellInfos = displayCells.get(i);
            for (int j = colIndex; j >= 0; --j)
            {
                checkCellObj = (AICellObj)cellInfos.get(j);
                if (checkCellObj != null && rowIndex < i + checkCellObj.rowSpan && colIndex < j + checkCellObj.colSpan)
                {
                    return checkCellObj;
                }
            }
        }
        return null;
    }
    
    /**
     * Writes each line's runs into the cell paragraph with their character shape: font, size,
     * underline, bold, italic, color, sub or superscript and the style's link. Wrapped lines are
     * separated by line breaks inside the single paragraph, not by new paragraphs.
     */
    private void renderTextLines(final AIObjectStyle objectStyle, final List<com.valtator.manager.TextParagraph> lineInfos,
            final XSLFTextParagraph paragraph, final int lineSpacing)
    {
        AICharShape fontShape = null;
        int fontShapeID = 0;
        int runCount = 0;
        String text = null;
        String fontFace_ko = null;
        boolean lineChanged = false;
        final int infoCount = lineInfos.size();
        XSLFTextRun run = null;
        for (int i = 0; i < infoCount; ++i)
        {
            com.valtator.manager.TextParagraph lineInfo = null;
            TextRun runInfo = null;
            lineInfo = lineInfos.get(i);
            runCount = lineInfo.getRunCount();
            for (int j = 0; j < runCount; ++j)
            {
                runInfo = lineInfo.getRun(j);
                fontShapeID = runInfo.getStyle();
                fontShape = this.styleInfo.getCharShape(fontShapeID);
                fontFace_ko = this.styleInfo.getFontFace(fontShape.fontface);
                // The first run reuses the placeholder run from renderPage, overwriting its single
                // space; every later run is appended.
                if (i == 0 && j == 0)
                {
                    run = paragraph.getTextRuns().get(0);
                }
                else
                {
                    run = paragraph.addNewTextRun();
                }
                text = runInfo.getText();
                run.setText(text);
                run.setFontFamily(fontFace_ko);
                run.setFontSize((double)fontShape.height);
                // Every run gets character spacing -0.2, a slight tightening.
                run.setCharacterSpacing(-0.2);
                if (fontShape.underline)
                {
                    run.setUnderlined(true);
                }
                if (fontShape.bold)
                {
                    run.setBold(true);
                }
                if (fontShape.italic)
                {
                    run.setItalic(true);
                }
                run.setFontColor(new Color(AIFunction.getRed(fontShape.fontColor), AIFunction.getGreen(fontShape.fontColor), AIFunction.getBlue(fontShape.fontColor)));
                if (fontShape.fontScript == 1)
                {
                    run.setSubscript(true);
                }
                else if (fontShape.fontScript == 2)
                {
                    run.setSuperscript(true);
                }
                // A non-zero link id on the object style puts the same hyperlink on every run of
                // the cell.
                if (objectStyle.link != 0)
                {
                    final AILinkInfo linkInfo = this.styleInfo.getLinkInfo(objectStyle.link);
                    run.createHyperlink().setAddress(linkInfo.getUrl());
                }
            }
            // A break follows a line only if it is marked wrapped and is not the last line.
            if (i < infoCount - 1 && lineInfo.wrapped)
            {
                paragraph.addLineBreak();
                lineChanged = true;
            }
        }
        final int count = infoCount;
        final boolean changed = lineChanged;
        if (count > 1 || changed)
        {
            // Multi-line text gets 85% of the paragraph shape's spacing, e.g. 160 becomes 136.0.
            paragraph.setLineSpacing((double)lineSpacing - lineSpacing * 0.15);
        }
    }
    
    /**
     * Each id is resolved through getBorderShape; a shape of type 0 sets nothing on that side.
     * Side lines get width, color and dash style; diagonals get only a width and an empty solid
     * fill.
     */
    private void setCellBorders(final XSLFTableCell cell, final int left, final int top, final int right, final int bottom, final int slash, final int backslash)
    {
        final CTTableCell ctCell = (CTTableCell)cell.getXmlObject();
        AIBorderShape borderShape = this.styleInfo.getBorderShape(left);
        if (borderShape.type != 0)
        {
            cell.setBorderWidth(BorderEdge.left, getBorderWidth(borderShape));
            cell.setBorderColor(BorderEdge.left, getBorderColor(borderShape));
            // Width and color are set first so the side's line properties exist before getLnL
            // reads them.
            applyLineStyle(ctCell.getTcPr().getLnL(), borderShape);
        }
        borderShape = this.styleInfo.getBorderShape(top);
        if (borderShape.type != 0)
        {
            cell.setBorderWidth(BorderEdge.top, getBorderWidth(borderShape));
            cell.setBorderColor(BorderEdge.top, getBorderColor(borderShape));
            applyLineStyle(ctCell.getTcPr().getLnT(), borderShape);
        }
        borderShape = this.styleInfo.getBorderShape(right);
        if (borderShape.type != 0)
        {
            cell.setBorderWidth(BorderEdge.right, getBorderWidth(borderShape));
            cell.setBorderColor(BorderEdge.right, getBorderColor(borderShape));
            applyLineStyle(ctCell.getTcPr().getLnR(), borderShape);
        }
        borderShape = this.styleInfo.getBorderShape(bottom);
        if (borderShape.type != 0)
        {
            cell.setBorderWidth(BorderEdge.bottom, getBorderWidth(borderShape));
            cell.setBorderColor(BorderEdge.bottom, getBorderColor(borderShape));
            applyLineStyle(ctCell.getTcPr().getLnB(), borderShape);
        }
        borderShape = this.styleInfo.getBorderShape(slash);
        if (borderShape.type != 0)
        {
            // The slash diagonal runs from bottom-left to top-right; width is given in EMU, 12700
            // per point, so a width of 2 becomes 25400.
            final CTLineProperties lineProp = ctCell.getTcPr().addNewLnBlToTr();
            lineProp.setW(Units.toEMU(getBorderWidth(borderShape)));
            lineProp.addNewSolidFill();
        }
        borderShape = this.styleInfo.getBorderShape(backslash);
        if (borderShape.type != 0)
        {
            // The backslash diagonal runs from top-left to bottom-right.
            final CTLineProperties lineProp = ctCell.getTcPr().addNewLnTlToBr();
            lineProp.setW(Units.toEMU(getBorderWidth(borderShape)));
            lineProp.addNewSolidFill();
        }
    }
    
    /**
     * Flat caps on every styled side; border types 2, 4 and 5 become system dashes, type 3 system
     * dots, and any other type keeps the existing dash setting.
     */
    private static void applyLineStyle(final CTLineProperties lineProperties, final AIBorderShape borderShape)
    {
        lineProperties.setCap(STLineCap.FLAT);
        if (borderShape.type == 2)
        {
            lineProperties.getPrstDash().setVal(STPresetLineDashVal.SYS_DASH);
        }
        else if (borderShape.type == 3)
        {
            lineProperties.getPrstDash().setVal(STPresetLineDashVal.SYS_DOT);
        }
        else if (borderShape.type == 4)
        {
            lineProperties.getPrstDash().setVal(STPresetLineDashVal.SYS_DASH);
        }
        else if (borderShape.type == 5)
        {
            lineProperties.getPrstDash().setVal(STPresetLineDashVal.SYS_DASH);
        }
    }
    
    /**
     * Same dash mapping as applyLineStyle, applied to free-standing shapes through the shape API.
     */
    private static void applyShapeLineStyle(final XSLFAutoShape autoShape, final AIBorderShape borderShape)
    {
        autoShape.setLineCap(StrokeStyle.LineCap.FLAT);
        if (borderShape.type == 2)
        {
            autoShape.setLineDash(StrokeStyle.LineDash.SYS_DASH);
        }
        else if (borderShape.type == 3)
        {
            autoShape.setLineDash(StrokeStyle.LineDash.SYS_DOT);
        }
        else if (borderShape.type == 4)
        {
            autoShape.setLineDash(StrokeStyle.LineDash.SYS_DASH);
        }
        else if (borderShape.type == 5)
        {
            autoShape.setLineDash(StrokeStyle.LineDash.SYS_DASH);
        }
    }
    
    /**
     * Maps the border shape's width code to points: 1 to 2, 2 to 3, 3 to 4, 4 to 5, and 0 or
     * anything else to 1. Type 8 yields 3 whatever the width code, e.g. width 4 with type 8 gives
     * 3.
     */
    private static double getBorderWidth(final AIBorderShape borderShape)
    {
        float width = 1.0f;
        if (borderShape.width != 0.0)
        {
            if (borderShape.width == 1.0)
            {
                width = 2.0f;
            }
            else if (borderShape.width == 2.0)
            {
                width = 3.0f;
            }
            else if (borderShape.width == 3.0)
            {
                width = 4.0f;
            }
            else if (borderShape.width == 4.0)
            {
                width = 5.0f;
            }
            else
            {
                width = 1.0f;
            }
        }
        else
        {
            width = 1.0f;
        }
        if (borderShape.type == 8)
        {
            width = 3.0f;
        }
        return width;
    }
    
    /**
     * Splits the packed line color into red, green and blue with AIFunction.
     */
    private static Color getBorderColor(final AIBorderShape borderShape)
    {
        return new Color(AIFunction.getRed(borderShape.lineColor), AIFunction.getGreen(borderShape.lineColor), AIFunction.getBlue(borderShape.lineColor));
    }
    
    /**
     * Draws one drawing object onto the slide by type: 1 rectangle, 2 rounded rectangle, 3
     * ellipse, 4 line, 5 and 9 pictures, 6 chart image, 7 barcode image. Shapes appear only when
     * their border shape type is non-zero. Any text lines of the object are then laid over it in a
     * borderless text box; an early return for hidden objects, missing data or failed downloads
     * skips that text too.
     */
    @SneakyThrows
    private void renderObject(final AIDrawObj drawObject, final XSLFSlide slide)
    {
        final XMLSlideShow localSlideShow = this.slideShow;
        int imgWidth = 0;
        int imgHeight = 0;
        byte[] imageStream = null;
        BufferedImage imgImage = null;
        final AIObjectStyle objectStyle;
        if (!(objectStyle = this.styleInfo.getObjectStyle(drawObject.style)).show)
        {
            return;
        }
        int left = drawObject.getLeft();
        int top = drawObject.getTop();
        // The getter results are discarded; the width and height fields are read directly further
        // down.
        drawObject.getWidth();
        drawObject.getHeight();

        final int type = drawObject.getType();
        if (type == 1)
        {
            final AIBorderShape borderShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
            if (borderShape.type != 0)
            {
                final XSLFAutoShape rectShape = slide.createAutoShape();
                rectShape.setShapeType(ShapeType.RECT);
                rectShape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
                rectShape.setLineWidth(getBorderWidth(borderShape));
                rectShape.setLineColor(new Color(AIFunction.getRed(borderShape.lineColor), AIFunction.getGreen(borderShape.lineColor), AIFunction.getBlue(borderShape.lineColor)));
                if (objectStyle.fillColor != -1)
                {
                    rectShape.setFillColor(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
                }
                applyShapeLineStyle(rectShape, borderShape);
            }
        }
        else if (type == 2)
        {
            final AIBorderShape ellipseShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
            if (ellipseShape.type != 0)
            {
                final XSLFAutoShape roundRectShape = slide.createAutoShape();
                roundRectShape.setShapeType(ShapeType.ROUND_RECT);
                roundRectShape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
                roundRectShape.setLineWidth(getBorderWidth(ellipseShape));
                roundRectShape.setLineColor(new Color(AIFunction.getRed(ellipseShape.lineColor), AIFunction.getGreen(ellipseShape.lineColor), AIFunction.getBlue(ellipseShape.lineColor)));
                if (objectStyle.fillColor != -1)
                {
                    roundRectShape.setFillColor(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
                }
                applyShapeLineStyle(roundRectShape, ellipseShape);
                // The corner adjust is the arc size as a percentage of twice the shorter side,
                // capped at 50: arcSize 20 on an 80 by 40 box gives 2000 / 80 = 25, written as
                // "val 25000" in the shape's adj guide.
                int roundRate = objectStyle.arcSize * 100;
                if (drawObject.width < drawObject.height)
                {
                    roundRate /= drawObject.width << 1;
                }
                else {
                    roundRate /= drawObject.height << 1;
                }
                if (roundRate > 50)
                {
                    roundRate = 50;
                }
                final CTShape ctShape = (CTShape)roundRectShape.getXmlObject();
                final CTGeomGuide adjust = ctShape.getSpPr().getPrstGeom().getAvLst().addNewGd();
                adjust.setName("adj");
                adjust.setFmla(String.format("val %d", roundRate * 1000));
            }
        }
        else if (type == 3)
        {
            final AIBorderShape ellipseShape2 = this.styleInfo.getBorderShape(objectStyle.borderShape);
            if (ellipseShape2.type != 0)
            {
                final XSLFAutoShape ellipseShape3 = slide.createAutoShape();
                ellipseShape3.setShapeType(ShapeType.ELLIPSE);
                ellipseShape3.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
                ellipseShape3.setLineWidth(getBorderWidth(ellipseShape2));
                ellipseShape3.setLineColor(new Color(AIFunction.getRed(ellipseShape2.lineColor), AIFunction.getGreen(ellipseShape2.lineColor), AIFunction.getBlue(ellipseShape2.lineColor)));
                if (objectStyle.fillColor != -1)
                {
                    ellipseShape3.setFillColor(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
                }
                applyShapeLineStyle(ellipseShape3, ellipseShape2);
            }
        }
        else if (type == 4)
        {
            final AIBorderShape lineShape = this.styleInfo.getBorderShape(objectStyle.borderShape);
            if (lineShape.type != 0)
            {
                final XSLFAutoShape lineShape2 = slide.createAutoShape();
                lineShape2.setShapeType(ShapeType.LINE);
                lineShape2.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
                lineShape2.setLineWidth(getBorderWidth(lineShape));
                lineShape2.setLineColor(new Color(AIFunction.getRed(lineShape.lineColor), AIFunction.getGreen(lineShape.lineColor), AIFunction.getBlue(lineShape.lineColor)));
                if (objectStyle.fillColor != -1)
                {
                    lineShape2.setFillColor(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
                }
                // flip mirrors the line vertically, turning a top-left to bottom-right stroke into
                // bottom-left to top-right.
                if (objectStyle.flip)
                {
                    lineShape2.setFlipVertical(true);
                }
                applyShapeLineStyle(lineShape2, lineShape);
            }
        }
        else if (type == 5 || type == 9)
        {
            // Image bytes come from one of four sources chosen by binData: a URL, Base64 in the
            // object text, "file", or the id of an embedded binary entry in the style info.
            if (objectStyle.binData.equals("url"))
            {
                String imagePath = "";
                String finalImagePath = "";
                String oldDomainName = "";
                String newIpAddress = "";
                StringBuilder realFilePath = null;
                // The object text is URL-decoded before it is used as a path.
                imagePath = URLDecoder.decode(drawObject.getText());
                if (imagePath.startsWith("file://"))
                {
                    final StringBuilder path = new StringBuilder();
                    path.append(AIScriptManager.aiURL.getFlashCallTag());
                    if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
                    {
                        path.append("&nameTag=");
                    }
                    else
                    {
                        path.append("?nameTag=");
                    }
                    final String enVaule = AICipherAES128.encrypt(imagePath.substring(7));
                    path.append(enVaule);
                    finalImagePath = path.toString();
                }
                else
                {
                    // A non-empty imageSource on the style overrides the object's text as the
                    // image location.
                    final String target = (objectStyle.imageSource.equals("")) ? drawObject.getText() : objectStyle.imageSource;
                    final String imageAbsoluteURL = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
                    if (imageAbsoluteURL == null)
                    {
                        if (!objectStyle.absoluteURL)
                        {
                            final String[] imagePathName = target.split("/");
                            realFilePath = new StringBuilder();
                            int skipDirectoryNum = 1;
                            if (target.toLowerCase().indexOf("http") != -1)
                            {
                                skipDirectoryNum = 3;
                            }
                            for (int idx = skipDirectoryNum; idx < imagePathName.length; ++idx)
                            {
                                realFilePath.append("/");
                                realFilePath.append(imagePathName[idx]);
                            }
                            finalImagePath = this.requestResponse.getURL() + realFilePath.toString();
                        }
                        else
                        {
                            finalImagePath = target;
                        }
                    }
                    else
                    {
                        finalImagePath = target;
                    }
                }
                // When both domainName and ipAddress are configured, every occurrence of the
                // domain name in the final URL is replaced by the address.
                oldDomainName = AIScriptManager.aiProps.getProperties("domainName");
                newIpAddress = AIScriptManager.aiProps.getProperties("ipAddress");
                if (oldDomainName != null && newIpAddress != null)
                {
                    finalImagePath = finalImagePath.replace(oldDomainName, newIpAddress);
                }
                // With urlImageToLocalFileImage set, a rebuilt path is served from the web
                // application itself: the servlet context is searched for a resource ending in the
                // path's file name, so only the last segment matters. Targets used as given never
                // set realFilePath and go over HTTP.
                if (AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage") != null
                        && realFilePath != null && realFilePath.length() != 0)
                {
                    final String[] imagePathName2 = realFilePath.toString().split("/");
                    final ServletContext context = this.requestResponse.getPageContext().getServletContext();
                    InputStream stream = null;
                    stream = findResourceStream("/", imagePathName2[imagePathName2.length - 1], context);
                    imageStream = AIFunction.readStreamAll(stream);
                    if (stream != null)
                    {
                        stream.close();
                        stream = null;
                    }
                }
                else if ((imageStream = this.imageCache.get(finalImagePath)) == null)
                {
                    // Cache miss: the image is fetched with a GET and stored under its final URL.
                    HttpURLConnection connection = null;
                    try
                    {
                        connection = (HttpURLConnection)new URL(finalImagePath).openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        connection.setUseCaches(false);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        final String imageHost = connection.getURL().getHost();
                        // Request cookies are forwarded only when the image host equals the
                        // request's server name, ignoring case, or the configured ipAddress;
                        // empty-valued cookies are left out, giving a header such as "A=1; B=2; ".
                        if (this.requestResponse.getRequest().getCookies() != null
                                && (imageHost.equalsIgnoreCase(this.requestResponse.getRequest().getServerName()) || imageHost.equals(newIpAddress)))
                        {
                            final Iterator it = Arrays.asList(this.requestResponse.getRequest().getCookies()).iterator();
                            final StringBuilder cookie = new StringBuilder();
                            while (it.hasNext())
                            {
                                final Cookie temp = (Cookie)it.next();
                                if (!temp.getValue().equals(""))
                                {
                                    cookie.append(temp.getName());
                                    cookie.append("=");
                                    cookie.append(temp.getValue());
                                    cookie.append("; ");
                                }
                            }
                            connection.setRequestProperty("Cookie", cookie.toString());
                        }
                        // Any status other than 200, or any exception, logs an error and skips the
                        // object entirely, text included.
                        final int responsedCode = connection.getResponseCode();
                        if (responsedCode == 200)
                        {
                            final InputStream in = connection.getInputStream();
                            try
                            {
                                imageStream = AIFunction.readStreamAll(in);
                            }
                            finally
                            {
                                in.close();
                            }
                            // The cache is emptied whole once it holds more than 20 entries, so it
                            // never exceeds 21.
                            if (this.imageCache.size() > 20)
                            {
                                this.imageCache.clear();
                            }
                            this.imageCache.put(finalImagePath, imageStream);
                        }
                        else
                        {
                            this.logError("#1014 url image get failed....");
                            return;
                        }
                    }
                    catch (Exception ex)
                    {
                        this.logError("#1015-2 " + ex);
                        return;
                    }
                    finally
                    {
                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                    }
                }
            }
            else if (objectStyle.binData.equals("stream"))
            {
                final String temp2 = drawObject.getText();
                try
                {
                    // Line breaks are stripped before Base64 decoding; a decoding failure logs
                    // 1045 and skips the object.
                    final String IMAGE_BUFFER = temp2.replaceAll("\r\n", "");
                    imageStream = Base64.decode(IMAGE_BUFFER.getBytes());
                }
                catch (Exception ex)
                {
                    this.logError("#1045 " + ex);
                    return;
                }
            }
            else if(objectStyle.binData.equals("file")) {
            	drawObject.getText();
            	imageStream = null;
            }
            else
            {
                // Any other binData value is an id into the style info's embedded data; an unknown
                // id skips the object without logging.
                final AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
                if (binData == null)
                {
                    return;
                }
                try
                {
                    final String IMAGE_BUFFER = binData.data.replaceAll("\r\n", "");
                    imageStream = Base64.decode(IMAGE_BUFFER.getBytes());
                }
                catch (Exception ex)
                {
                    this.logError("#1070 " + ex);
                    return;
                }
            }
            // The picture fills the object's box unless imgConstRate asks for its aspect ratio to
            // be kept.
            imgWidth = drawObject.width;
            imgHeight = drawObject.height;
            if (objectStyle.imgConstRate)
            {
                imgImage = ImageIO.read(new ByteArrayInputStream(imageStream));
                // Pixel sizes are turned into points at 96 pixels per inch, i.e. multiplied by
                // 72/96.
                final double originW = imgImage.getWidth() * 72.0 / 96.0;
                final double originH = imgImage.getHeight() * 72.0 / 96.0;
                final double originIW = originW;
                final double originIH = originH;
                final BufferedImage image = imgImage;
                final double finW = image.getWidth() * 72.0 / 96.0;
                final double finH = image.getHeight() * 72.0 / 96.0;
                // The smaller of the two fit ratios keeps the whole image inside the box. Example:
                // a 400 by 200 pixel image is 300 by 150 points; in a 150 by 150 box the ratios
                // are 0.5 and 1.0, so it becomes 150 by 75.
                final double ratio2 = drawObject.width / finW;
                final double ratio3 = drawObject.height / finH;
                double ratio;
                if (ratio2 < ratio3)
                {
                    ratio = ratio2;
                }
                else
                {
                    ratio = ratio3;
                }
                imgWidth = (int)(originIW * ratio);
                imgHeight = (int)(originIH * ratio);
                String s = null;
                final int imgAlign;
                // imgAlign 0 to 8 becomes an "h,v" pair with h = imgAlign / 3 and v = imgAlign %
                // 3, where 0 is start, 1 center and 2 end; other values center both ways. Example:
                // 5 gives "1,2", horizontally centered and bottom-aligned, so the 150 by 75 image
                // above moves down by 75.
                if ((imgAlign = objectStyle.imgAlign) == 0)
                {
                    s = "0,0";
                }
                else if (imgAlign == 1)
                {
                    s = "0,1";
                }
                else if (imgAlign == 2)
                {
                    s = "0,2";
                }
                else if (imgAlign == 3)
                {
                    s = "1,0";
                }
                else if (imgAlign == 4)
                {
                    s = "1,1";
                }
                else if (imgAlign == 5)
                {
                    s = "1,2";
                }
                else if (imgAlign == 6)
                {
                    s = "2,0";
                }
                else if (imgAlign == 7)
                {
                    s = "2,1";
                }
                else if (imgAlign == 8)
                {
                    s = "2,2";
                }
                else
                {
                    s = "1,1";
                }
                final String s2;
                final int left2 = Integer.parseInt((s2 = s).substring(0, 1));
                final int top2 = Integer.parseInt(s2.substring(2));
                // Centering adds half the spare width and end alignment adds all of it; with
                // integer math an odd spare of 5 shifts by 2.
                if (left2 != 0)
                {
                    if (left2 == 1)
                    {
                        left += (drawObject.width - imgWidth) / 2;
                    }
                    else
                    {
                        left += drawObject.width - imgWidth;
                    }
                }
                if (top2 != 0)
                {
                    if (top2 == 1)
                    {
                        top += (drawObject.height - imgHeight) / 2;
                    }
                    else
                    {
                        top += drawObject.height - imgHeight;
                    }
                }
            }
            // The picture format is guessed from the leading bytes, see detectPictureType.
            final XSLFPictureShape shape = slide.createPicture(localSlideShow.addPicture(imageStream, detectPictureType(imageStream)));
            shape.setAnchor(new Rectangle(left, top, imgWidth, imgHeight));
        }
        else if (type == 6)
        {
            // Chart objects need their embedded binary entry; without it nothing is drawn.
            final AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
            final String text = drawObject.getText();
            if (binData == null)
            {
                return;
            }
            String chartType;
            // binData.type picks the renderer: 2 or 6 the first, 7 the second, anything else the
            // generic one.
            if (binData.type == 2 || binData.type == 6)
            {
            	chartType = "JFreeChart";
            }
            else if (binData.type == 7)
            {
            	chartType = "ChartDirector";
            }
            else
            {
            	chartType = "AIChart";
            }
            String chart = "";
            
            // With a report file loaded, the object's value already holds the chart as Base64 and
            // is decoded directly; otherwise the chosen renderer runs and its Base64 output is
            // decoded, a failure logging 1080.
            if(scriptManager.reportFile != null) {
            	
            	chart = (String)drawObject.value;
            	
            	imageStream = Base64.decode(chart.getBytes("UTF-8"));
            }
            else {
        		if (chartType.indexOf("JFreeChart") != -1)
        		{
        			chart = new JFreeChartImage(left, top, drawObject.width, drawObject.height, text, binData.data, this.requestResponse, objectStyle, this.styleInfo, drawObject.getName()).render("BASE64_STREAM");
        		}
        		else if (chartType.indexOf("ChartDirector") != -1)
        		{
        			chart = new ChartDirectorImage(left, top, drawObject.width, drawObject.height, text, binData.data, this.requestResponse, objectStyle, this.styleInfo, drawObject.getName()).render("BASE64_STREAM");
        		}
        		else
        		{
        			chart = new GenericChartImage(left, top, drawObject.width, drawObject.height, text, binData.data, this.requestResponse, objectStyle, this.styleInfo, drawObject.getName()).render("BASE64_STREAM");
        		}

        		imageStream = null;
        		try
        		{
        			imageStream = Base64.decode(chart.getBytes());
        		}
        		catch (Exception ex)
        		{
        			this.logError("#1080 " + ex);
        			return;
        		}
            }

            // Chart and barcode images are always added as PNG.
            final XSLFPictureShape shape = slide.createPicture(localSlideShow.addPicture(imageStream, PictureData.PictureType.PNG));
            shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
            // a stored report image gets no text box
            if (scriptManager.reportFile != null)
            {
                return;
            }
        }
        else if (type == 7)
        {
        	final AIBinData binData = this.styleInfo.getBinData(objectStyle.binData);
        	String barcodeText = "";
        	BarcodeImageBuilder generator2 = null;
        	
        	// Barcodes with empty text or without an embedded binary entry are skipped.
        	if((barcodeText = drawObject.getText()).equals("")) {
        		return;
        	}
        	
        	if (binData == null)
        	{
        		return;
        	}
        	
        	String barcode = "";
        	
        	// As with charts, a loaded report file supplies the barcode as Base64 in the object's
        	// value; otherwise the builder renders it from the text and the binary entry's data.
        	if(scriptManager.reportFile != null) {
        		barcode = (String)drawObject.value;
        		
        		imageStream = Base64.decode(barcode.getBytes("UTF-8")); 
        	}
        	else {
        		generator2 = new BarcodeImageBuilder(left, top, drawObject.width, drawObject.height, barcodeText, binData.data, this.requestResponse);

        		barcode = generator2.render("BASE64_STREAM");

        		imageStream = null;
        		try
        		{
        			imageStream = Base64.decode(barcode.getBytes("UTF-8"));
        		}
        		catch (Exception ex)
        		{
        			this.logError("#1090 " + ex);
        			return;
        		}        		
        	}

        	final XSLFPictureShape shape = slide.createPicture(localSlideShow.addPicture(imageStream, PictureData.PictureType.PNG));
        	shape.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
        	// a stored report image gets no text box
        	if (scriptManager.reportFile != null)
        	{
        		return;
        	}
        }
        // Pictures with a border id get a rectangle added after them at the object's box, using
        // the border shape's width, color and dash and the style's fill, if any.
        if ((type == 5 || type == 9) && objectStyle.borderShape != 0)
        {
            final AIBorderShape rectShape2 = this.styleInfo.getBorderShape(objectStyle.borderShape);
            final XSLFAutoShape rectShape3 = slide.createAutoShape();
            rectShape3.setShapeType(ShapeType.RECT);
            rectShape3.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
            rectShape3.setLineWidth(getBorderWidth(rectShape2));
            rectShape3.setLineColor(new Color(AIFunction.getRed(rectShape2.lineColor), AIFunction.getGreen(rectShape2.lineColor), AIFunction.getBlue(rectShape2.lineColor)));
            if (objectStyle.fillColor != -1)
            {
                rectShape3.setFillColor(new Color(AIFunction.getRed(objectStyle.fillColor), AIFunction.getGreen(objectStyle.fillColor), AIFunction.getBlue(objectStyle.fillColor)));
            }
            applyShapeLineStyle(rectShape3, rectShape2);
        }
        // Any object that reaches this point, shape or picture, gets its text lines in a separate
        // text box at its box.
        List lineInfos = null;
        lineInfos = drawObject.getTextLineInfo(this.styleInfo);
        if (lineInfos == null || lineInfos.isEmpty()) {
            return;
        }
        XSLFTextParagraph paragraph = null;
        final AIParaShape paraShape = this.styleInfo.getParaShape(objectStyle.paraShape);
        final XSLFTextBox textBox = slide.createTextBox();
        textBox.setAnchor(new Rectangle(left, top, drawObject.width, drawObject.height));
        // Zero insets put the text right at the box edges.
        textBox.setLeftInset(0.0);
        textBox.setRightInset(0.0);
        textBox.setTopInset(0.0);
        textBox.setBottomInset(0.0);
        if (objectStyle.vertAlign == 0)
        {
            textBox.setVerticalAlignment(VerticalAlignment.TOP);
        }
        else if (objectStyle.vertAlign == 2)
        {
            textBox.setVerticalAlignment(VerticalAlignment.BOTTOM);
        }
        else
        {
            textBox.setVerticalAlignment(VerticalAlignment.MIDDLE);
        }
        paragraph = textBox.addNewTextParagraph();
        if (paraShape.align == 0)
        {
            paragraph.setTextAlign(TextParagraph.TextAlign.LEFT);
        }
        else if (paraShape.align == 2)
        {
            paragraph.setTextAlign(TextParagraph.TextAlign.RIGHT);
        }
        else
        {
            paragraph.setTextAlign(TextParagraph.TextAlign.CENTER);
        }
        if (paraShape.leftMargin != 0)
        {
            paragraph.setLeftMargin((double)paraShape.leftMargin);
        }
        if (paraShape.rightMargin != 0)
        {
            paragraph.setRightMargin((double)paraShape.rightMargin);
        }
        AICharShape fontShape2 = null;
        int fontShapeID2 = 0;
        int runCount2 = 0;
        String text2 = null;
        String fontFace_ko2 = null;
        boolean lineChanged2 = false;
        final int infoCount2 = lineInfos.size();
        XSLFTextRun run2 = null;
        // Unlike cell text, every run here is appended to a fresh paragraph, sub and superscript
        // are not applied and line spacing is left unchanged.
        for (int k = 0; k < infoCount2; ++k)
        {
            com.valtator.manager.TextParagraph lineInfo2 = null;
            TextRun runInfo2 = null;
            lineInfo2 = (com.valtator.manager.TextParagraph)lineInfos.get(k);
            runCount2 = lineInfo2.getRunCount();
            for (int l = 0; l < runCount2; ++l)
            {
                runInfo2 = lineInfo2.getRun(l);
                fontShapeID2 = runInfo2.getStyle();
                fontShape2 = this.styleInfo.getCharShape(fontShapeID2);
                fontFace_ko2 = this.styleInfo.getFontFace(fontShape2.fontface);
                run2 = paragraph.addNewTextRun();
                text2 = runInfo2.getText();
                run2.setText(text2);
                run2.setFontFamily(fontFace_ko2);
                run2.setFontSize((double)fontShape2.height);
                run2.setCharacterSpacing(-0.2);
                if (fontShape2.underline)
                {
                    run2.setUnderlined(true);
                }
                if (fontShape2.bold)
                {
                    run2.setBold(true);
                }
                if (fontShape2.italic)
                {
                    run2.setItalic(true);
                }
                run2.setFontColor(new Color(AIFunction.getRed(fontShape2.fontColor), AIFunction.getGreen(fontShape2.fontColor), AIFunction.getBlue(fontShape2.fontColor)));
                if (objectStyle.link != 0)
                {
                    final AILinkInfo linkInfo2 = this.styleInfo.getLinkInfo(objectStyle.link);
                    run2.createHyperlink().setAddress(linkInfo2.getUrl());
                }
            }
            // Lines marked wrapped get a line break after them, except the last line.
            lineChanged2 = lineInfo2.wrapped;
            if (k < infoCount2 - 1 && lineChanged2)
            {
                paragraph.addLineBreak();
            }
        }
    }
    
    /**
     * Searches the web application's resources for a path ending in findName: entries of the
     * current directory are checked first, then subdirectories (entries ending in '/') are
     * searched recursively in the set's iteration order. Matching is by suffix of the whole path,
     * so "a.png" also matches "/img/data.png". Returns an open stream for the caller to close, or
     * null when nothing matches or the directory has no listing.
     */
    private InputStream findResourceStream(final String workDirectory, final String findName, final ServletContext context)
    {
        final Set<String> resourcePaths = context.getResourcePaths(workDirectory);
        if (resourcePaths == null)
        {
            return null;
        }
        final List<String> subDirectories = new ArrayList<String>(resourcePaths.size());
        InputStream findStream = null;
        for (final String subDirectory : resourcePaths)
        {
            final String path = subDirectory;
            if (path.endsWith(findName))
            {
                return context.getResourceAsStream(path);
            }
            if (path.charAt(path.length() - 1) != '/')
            {
                continue;
            }
            subDirectories.add(path);
        }
        for (final String subDirectory2 : subDirectories)
        {
            if ((findStream = this.findResourceStream(subDirectory2, findName, context)) != null)
            {
                return findStream;
            }
        }
        return null;
    }
    
    /**
     * Builds the output path in the configured directory from the save-name parameter's file name,
     * or from a generated name. If that file exists, "(1)" to "(100)" is inserted before ".pptx",
     * or appended when there is no ".pptx", e.g. "r.pptx" becomes "r(1).pptx", and the first free
     * name is returned. If all 100 exist, a new generated name is used without checking it.
     */
    private String resolveOutputPath()
    {
        String path = "";
        if (!this.requestResponse.getParam("pptsavename").equals("null"))
        {
            // File.getName keeps only the last segment, so directory parts in the parameter are
            // dropped.
            path = AIScriptManager.aiURL.getPdfPath() + new File(this.requestResponse.getParam("pptsavename")).getName();
        }
        else
        {
            path = AIScriptManager.aiURL.getPdfPath() + this.generateFileName();
        }
        final File pdfFile1 = new File(path);
        if (pdfFile1.exists())
        {
            final int extPos = (path.indexOf(".pptx") != -1) ? path.indexOf(".pptx") : path.length();
            final int maxCnt = 100;
            int i = 1;
            while (i <= maxCnt)
            {
                final String aiFileName = String.format("%s(%s)%s", path.substring(0, extPos), i, path.substring(extPos));
                final File pdfFile2 = new File(aiFileName);
                if (!pdfFile2.exists())
                {
                    return aiFileName;
                }
                ++i;
                continue;
            }
            path = AIScriptManager.aiURL.getPdfPath() + this.generateFileName();
        }
        return path;
    }
    
    /**
     * Names are "AItoPPT", a random int that may be negative and then brings its own minus sign, a
     * dash, a timestamp and ".pptx". The hh pattern is a 12-hour clock with no am/pm marker.
     */
    private String generateFileName()
    {
        final Random random = new Random();
        final int ran = random.nextInt();
        final StringBuilder fileName = new StringBuilder();
        fileName.append("AItoPPT").append(String.format("%d", ran)).append("-");
        final String datePattern = "yyMMddhhmmssSSS";
        final Calendar calendar = Calendar.getInstance();
        FastDateFormat df;
        final String ranid = (df = FastDateFormat.getInstance(datePattern, Locale.getDefault())).format(calendar.getTime());
        fileName.append(ranid).append(".pptx");
        return fileName.toString();
    }
    
    /**
     * Recognises JPEG by the bytes FF D8 and GIF by the ASCII letters GIF at the start; everything
     * else, including null or arrays of two bytes or fewer, is treated as PNG.
     */
    private static PictureData.PictureType detectPictureType(final byte[] data)
    {
        if (data != null && data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)
        {
            return PictureData.PictureType.JPEG;
        }
        if (data != null && data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F')
        {
            return PictureData.PictureType.GIF;
        }
        return PictureData.PictureType.PNG;
    }
    
    /**
     * Debug messages are built only when debug logging is enabled; both helpers prefix "AItoPPT ".
     */
    private void logDebug(final Object msg)
    {
        if (this.logger.isDebugEnabled())
        {
            this.logger.debug("AItoPPT " + msg);
        }
    }
    
    /**
     * Errors are always logged, carrying the numeric codes used above.
     */
    private void logError(final Object msg)
    {
        this.logger.error("AItoPPT " + msg);
    }
}
