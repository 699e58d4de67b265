/*
 * Converts a report held by the script manager into an HWPML XML document and streams it straight
 * to the HTTP response. writeDocument walks every page. writePage opens sections and page breaks,
 * and writeTable emits each table with its cells and sends floating draw objects to writeObject,
 * which writes rectangles, lines, ellipses and pictures for images, charts and barcodes. While the
 * body is written, border fills, character shapes, paragraph shapes and embedded binary items pile
 * up in shared lists; the HEAD mapping table and TAIL binary storage are written afterwards from
 * those lists, so every id placed in the body is a list position that must not shift. Nearly every
 * writer appends to one shared StringBuilder and flushes it to the stream before the next writer
 * clears it, and after writeDocument the stream is closed and several fields are nulled, so an
 * instance serves one call.
 */
package com.valtator.manager;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public final class HwpmlWriter {
    private AIScriptManager scriptManager;
    private AIStyleInfo styleInfo;
    private AIBandInfo bandInfo;

    /**
     * Border fill sets used by table cells. A set's position in this list plus one is its
     * BORDERFILL Id. writeDocument seeds positions 0 and 1 with BorderSet.NONE and
     * BorderSet.DEFAULT, so the first cell-specific set lands at index 2.
     */
    private List<BorderSet> borderFills;
    /**
     * Embedded images, charts and barcodes in the order they were registered. Position i is
     * written as Id i+1 in both BINDATALIST and BINDATA, which is the number findBinItem returns
     * and IMAGE BinItem refers to.
     */
    private List<BinItem> binItems;
    /**
     * Paper index of the open section. The value -1 means no section is open yet, which lets
     * writePage tell the first section (open only) from a later paper change (close, then open).
     */
    private int currentPaperIndex = -1;
    /**
     * Id for the next section. After all pages it equals the number of sections and is written as
     * HEAD SecCnt.
     */
    private int sectionCount = 0;
    /**
     * Counter shared by tables and drawn shapes for SHAPEOBJECT InstId and ZOrder. Each written
     * shape takes the current value and increments it, so later shapes get a higher z-order across
     * the whole document.
     */
    private int shapeId = 1;
    private AIreqres request;
    private Logger logger;
    private OutputStream out;
    /**
     * Scratch builder shared by writePage, writeTable, writeObject, imageXml and the shape
     * helpers. Each user clears it with setLength(0) and writes its content out, or returns it as
     * a String, before another user clears it again.
     */
    private StringBuilder buffer;
    /**
     * Set when a table defers the "AI_WATERMARK1" image with z-index "99". It is reset for each
     * page. It tells writePage to draw that image after the page's tables, and it makes
     * writeObject and imageXml place pictures in front of text instead of behind it.
     */
    private boolean watermarkDrawn = false;
    /**
     * Fixed PARASHAPE elements with Ids 0 to 16, copied into paraShapes when writeDocument starts.
     * Cell text picks entry align+11: align 0, 1 and 2 select 11 (Left), 12 (Center) and 13
     * (Right), all with LineSpacing 140, and new entries are derived from them. Entry 15
     * (LineSpacing 100) and entry 16 (LineSpacing 0) head the anchor paragraphs of sections and
     * tables.
     */
    private String[] paraShapeTemplates = new String[] {
    		"      <PARASHAPE Id=\"0\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"1\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"-2624\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"130\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"2\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"20\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"3\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"1\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"4\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"2\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"5\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"3\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\"  LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"6\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"4\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"7\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"5\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"8\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"6\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"9\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"20\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"3000\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"10\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"2\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"false\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"150\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"11\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"140\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"12\" Align=\"Center\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"140\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"13\" Align=\"Right\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"140\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"14\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"150\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"15\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"100\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n",
    		"      <PARASHAPE Id=\"16\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"0\"/>\r\n        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n      </PARASHAPE>\r\n"
    		};
    /**
     * Paragraph shapes written to PARASHAPELIST; a shape's list position is its ParaShape Id. The
     * list starts with the templates and gains one derived entry each time a paragraph needs a
     * line spacing other than 140, even when that spacing repeats.
     */
    private List<String> paraShapes;
    private AIPage currentPage;
    
    public HwpmlWriter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres request) {
        this.scriptManager = scriptManager;
        this.styleInfo = styleInfo;
        this.bandInfo = bandInfo;
        this.request = request;
        this.logger = request.getLogger();
        // Setting the trim_ellipsis parameter to "false" turns off styleInfo.enabled. getParam
        // must return a non-null value here, or the equals call throws.
        if (this.request.getParam("trim_ellipsis").equals("false")) {
            this.styleInfo.enabled = false;
        }
        // paraShapes starts empty; writeDocument fills it with the templates.
        this.paraShapes = new ArrayList<String>();
    }
    
    /**
     * Sets the download headers, then writes the header bytes and the body page by page. It then
     * writes the HEAD, which needs the final counts gathered while writing the body, an optional
     * TAIL, and the closing HWPML tag. Any throwable, checked or not, leaves through sneakyThrow
     * unchanged, so callers see the exception that was raised without a throws clause.
     */
    public final void writeDocument() {
        try {
        	// The templates are added first, so ParaShape Ids 0 to 16 always refer to them and
        	// derived shapes start at 17.
        	for (String parsShapeTemplate : paraShapeTemplates) {
				this.paraShapes.add(parsShapeTemplate);
			}
        	
            String saveName = this.request.getParam("hwpsavename");
            // When the hwpsavename parameter is the text "null", no Content-Disposition header is
            // set. Otherwise its last '/'-separated segment becomes the file name.
            if (!saveName.equals("null")) {
                String[] str = saveName.split("/");
                String filename;
                // For two browser families, the name's bytes in the platform default charset are
                // re-read as Latin-1. Every other browser gets a UTF-8 URL-encoded name.
                if (this.request.getBrowser().indexOf("Firefox") != -1) {
                    filename = "attachment; filename=" + new String(str[str.length - 1].getBytes(), "latin1");
                }
                else if (this.request.getBrowser().indexOf("Safari") != -1) {
                    filename = "attachment; filename=" + new String(str[str.length - 1].getBytes(), "latin1");
                }
                else {
                    filename = "attachment; filename=" + URLEncoder.encode(str[str.length - 1], "utf-8");
                }
                // URLEncoder turns spaces into '+', so "report 1.hwp" becomes "report+1.hwp" and
                // this replacement restores "report 1.hwp". It also turns any literal '+' left by
                // the other two branches into a space.
                filename = filename.replaceAll("\\+", " ");
                this.request.getResponse().setHeader("Content-Disposition", filename);
            }
            this.request.getResponse().setContentType("application/octet-stream");
            // Sets a fileDownloadToken cookie with the value success on the root path, while
            // headers can still be changed, before the output stream is obtained.
            this.request.getResponse().setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");
            this.out = this.request.getResponse().getOutputStream();
            this.buffer = new StringBuilder();
            // The body follows the bytes of HwpmlWriter2.xmlHeader. HEAD and TAIL come after BODY
            // in this stream because they can only be written once all pages have registered their
            // resources.
            this.out.write(HwpmlWriter2.xmlHeader);
            // Seeding order matters: NONE becomes BORDERFILL Id 1 and DEFAULT Id 2, and
            // writeTable's filler cell refers to Id 2 directly.
            this.borderFills = new ArrayList<BorderSet>();
            this.borderFills.add(BorderSet.NONE);
            this.borderFills.add(BorderSet.DEFAULT);
            this.binItems = new ArrayList<BinItem>();
            final int pageSize = this.scriptManager.getPageSize();
            // The script manager numbers pages from 1, so loop index 0 fetches page 1.
            for (int page = 0; page < pageSize; ++page) {
                final AIPage p = this.scriptManager.getPage(page + 1);
                // With store type 0, the page's tables are built from its objects here, but only
                // when it has objects. Other pages are written with whatever table list they
                // already hold.
                if (this.scriptManager.getReportStoreType() == 0 && !p.objects.isEmpty()) {
                    p.CreateTable(this.styleInfo, this.bandInfo, pageSize, true);
                }
                // A failure while writing a page is logged, state is cleared and the exception is
                // rethrown to the outer handler, so later pages are not written.
                try {
                    this.writePage(p);
                }
                catch (Exception t) {
                    this.logError(t.getMessage());
                    this.resetState();
                    throw t;
                }
                // Closes the page once its XML has been written; the page is not used again.
                p.close();
            }
            // Closes the section left open by the last writePage call, together with the body.
            this.out.write("  </SECTION>\r\n</BODY>\r\n".getBytes("UTF-8"));
            // writeHead must run after all pages, because sectionCount, the char shapes,
            // borderFills, paraShapes and binItems are only final at this point.
            this.writeHead();
            // TAIL is written only when at least one binary item was registered, matching the
            // BINDATALIST that writeHead writes under the same condition.
            if (this.binItems.size() > 0) {
                this.writeTail();
            }
            this.out.write("</HWPML>".getBytes("UTF-8"));
            // resetState runs in the finally block, so it still runs when flushing or closing the
            // stream throws.
            try {
                this.out.flush();
                this.out.close();
            }
            finally {
                this.resetState();
            }
        }
        catch (Throwable throwable) {
        	// The explicit type argument makes the compiler treat this as throwing a
        	// RuntimeException, so checked exceptions such as IOException escape without being
        	// declared or wrapped.
        	throw HwpmlWriter.<RuntimeException>sneakyThrow(throwable);
        }
    }
    
    /**
     * Drops the buffer, the style info and the binary items. Counters and the other lists keep
     * their values.
     */
    private void resetState() {
        this.buffer = null;
        this.styleInfo = null;
        this.binItems = null;
    }
    
    /**
     * Writes one page. Before the first table it emits the paragraph that either opens a new
     * section (when the paper changes) or breaks the page, then it writes each table in iterator
     * order. A page with no tables emits nothing. After the tables, if any table flagged the
     * watermark, that image is drawn once so it lands on top of the page.
     */
    private void writePage(final AIPage p) throws IOException {
        this.currentPage = p;
        boolean firstTable = true;
        // Cleared for each page so a watermark flagged on an earlier page does not affect this
        // one.
        this.watermarkDrawn = false;
        ListIterator listIterator = p.getTableIterator();
        while (listIterator.hasNext()) {
            final AITable t = (AITable) listIterator.next();
            if (firstTable) {
                firstTable = false;
                // Only the first table drives section handling, through the page's paper index and
                // that table's top edge.
                final int paperIndex = p.getPaperInfo();
                final int graphicsViewOffset = t.getTop();
                final AIPaperInfo paperInfo = this.styleInfo.getPaperInfo(paperIndex);
                boolean sectionChanged = false;
                boolean sectionClosed = false;
                // Example: paper indices 0, 0, 1 over three pages give a section opened on page 1,
                // a page break on page 2, and on page 3 the close of section 0 followed by the
                // opening of section 1.
                if (this.currentPaperIndex != paperIndex) {
                    sectionChanged = true;
                    if (this.currentPaperIndex != -1) {
                        sectionClosed = true;
                    }
                    this.currentPaperIndex = paperIndex;
                }
                this.buffer.setLength(0);
                if (sectionClosed) {
                    this.buffer.append("  </SECTION>\r\n");
                }
                if (sectionChanged) {
                    this.buffer.append("  <SECTION Id=\"");
                    this.buffer.append(this.sectionCount++);
                    this.buffer.append("\">\r\n");
                    // The anchor paragraph uses shape 16 (LineSpacing 0) when tables are
                    // protected, and 15 (LineSpacing 100) otherwise.
                    if (request.hwpTableProtect) this.buffer.append("    <P ParaShape=\"16\">\r\n");
                    else this.buffer.append("    <P ParaShape=\"15\">\r\n");
                }
                else {
                	// Same paper as the previous page: stay in the current section and start a new
                	// page with a PageBreak paragraph.
                	if (request.hwpTableProtect) this.buffer.append("\r\n    <P ParaShape=\"16\" PageBreak=\"true\">\r\n");
                	else this.buffer.append("\r\n    <P ParaShape=\"15\" PageBreak=\"true\">\r\n");
                }
                // A fresh char shape for each page sets the size of the anchor paragraph's empty
                // text. Its height is diff mod 15, or 5 when diff is an exact multiple of 15.
                // Example: table top 120, top margin 50 and header margin 23 give diff 47 and
                // height 2; a diff of 45 gives 5.
                final AICharShape cs = new AICharShape();
                final int diff = graphicsViewOffset - paperInfo.getTopMargin() - paperInfo.getHeaderMargin();
                final int width = cs.height = ((diff % 15 == 0) ? 5 : (diff % 15));
                // addCharShape returns the style-info index, and the Id written is index+4 because
                // writeCharShapes emits four fixed shapes first. Each page adds one such shape.
                final int charShape = this.styleInfo.addCharShape(cs);
                if (sectionChanged) {
                    // Paper sizes come in MM_LOMETRIC units and are multiplied by 100, then by
                    // 72/254. Example: a width of 2100 gives 210000, then 15120000/254 = 59527
                    // after integer division.
                    final long paperWidth = paperInfo.getWidth(AIPaperInfo.MM_LOMETRIC, false) * 100L;
                    final long paperWidthTwips = paperWidth * 72L / 254L;
                    final long paperHeight = paperInfo.getHeight(AIPaperInfo.MM_LOMETRIC, false) * 100L;
                    final long paperHeightTwips = paperHeight * 72L / 254L;
                    this.buffer.append("      <TEXT CharShape=\"");
                    this.buffer.append(charShape + 4);
                    this.buffer.append("\">\r\n");
                    // Under table protection, SECDEF leaves out SpaceColumns.
                    if (request.hwpTableProtect) this.buffer.append("        <SECDEF TabStop=\"8000\" OutlineShape=\"1\">\r\n");
                    else this.buffer.append("        <SECDEF SpaceColumns=\"1134\" TabStop=\"8000\" OutlineShape=\"1\">\r\n");
                    this.buffer.append("          <STARTNUMBER PageStartsOn=\"Both\" Page=\"0\" Figure=\"0\" Table=\"0\" Equation=\"0\"/>\r\n");
                    this.buffer.append("          <PAGEDEF Landscape=\"");
                    if (paperInfo.getLandScape()) {
                        this.buffer.append("1\" Width=\"");
                    }
                    else {
                        this.buffer.append("0\" Width=\"");
                    }
                    this.buffer.append(paperWidthTwips);
                    this.buffer.append("\" Height=\"");
                    this.buffer.append(paperHeightTwips);
                    // Margins are multiplied by 100. The bottom margin alone is first halved with
                    // integer division, so 25 becomes 12 and then 1200.
                    final int topMargin = paperInfo.getTopMargin() * 100;
                    final int bottomMargin = paperInfo.getBottomMargin() / 2 * 100;
                    this.buffer.append("\" GutterType=\"LeftOnly\">\r\n");
                    this.buffer.append("            <PAGEMARGIN Left=\"");
                    this.buffer.append(paperInfo.getLeftMargin() * 100);
                    this.buffer.append("\" Right=\"");
                    this.buffer.append(paperInfo.getRightMargin() * 100);
                    this.buffer.append("\" Top=\"");
                    this.buffer.append(topMargin);
                    this.buffer.append("\" Bottom=\"");
                    this.buffer.append(bottomMargin);
                    this.buffer.append("\" Header=\"0\" Footer=\"0\" Gutter=\"0\"/>\r\n");
                    this.buffer.append("          </PAGEDEF>\r\n");
                    // The section definition is flushed before the sectionTail bytes so the tail
                    // follows PAGEDEF. The buffer is then cleared and refilled with the close of
                    // the anchor paragraph.
                    this.out.write(this.buffer.toString().getBytes("UTF-8"));
                    this.out.write(HwpmlWriter2.sectionTail);
                    this.buffer.setLength(0);
                    this.buffer.append("        <CHAR></CHAR>\r\n      </TEXT>\r\n    </P>\r\n\r\n");
                }
                else {
                    this.buffer.append("      <TEXT CharShape=\"" + (charShape + 4));
                    this.buffer.append("\"><CHAR></CHAR></TEXT>\r\n    </P>\r\n\r\n");
                }
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
            }
            final int bottomBound = t.getBottom();
            // writeTable writes straight to the stream and reuses the shared buffer, which was
            // flushed just above.
            this.writeTable(t);
        }
        // Second pass over the page: the first table holding the flagged watermark (type 9, named
        // "AI_WATERMARK1", z-index "99") has it written through writeObject after all tables, at
        // most once per page.
        if (this.watermarkDrawn) {
            boolean found = false;
            listIterator = p.getTableIterator();
            while (listIterator.hasNext() && !found) {
                final AITable t2 = (AITable) listIterator.next();
                // Tables here are either CrossTable2 or AITableGrid; any other type fails the
                // cast.
                for (ListIterator<AIDrawObj> it = (t2 instanceof CrossTable2 ? ((CrossTable2) t2).drawObjects : ((AITableGrid) t2).drawObjects).listIterator(); it.hasNext(); ) {
                    final AIDrawObj obj = it.next();
                    if (obj.getType() == 9) {
                        final int styleIndex = obj.style;
                        final AIObjectStyle style = this.styleInfo.getObjectStyle(styleIndex);
                        if (obj.getName().equals("AI_WATERMARK1") && style.imageZIndex.equals("99")) {
                            this.writeObject(t2, obj);
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Writes one table as a TABLE anchored to the paper, inside its own paragraph. Draw objects
     * are first sorted by z-index into a below-table set and an above-table set. Below-table
     * objects are written before the table and above-table ones after it, except the deferred
     * watermark. Images that exactly fill a matching "_Dummy" cell move into that cell instead of
     * floating.
     */
    private void writeTable(final AITable t) throws IOException {
        // The two table types carry the same data under different field names: columnEdges/xBounds
        // and rowEdges/yBounds.
        final boolean isNewTable = t instanceof AITableGrid;
        final List<AIDrawObj> drawObjects = isNewTable ? ((AITableGrid) t).drawObjects : ((CrossTable2) t).drawObjects;
        final List<List<AICellObj>> cells = isNewTable ? ((AITableGrid) t).cells : ((CrossTable2) t).cells;
        final List<Integer> colEdges = isNewTable ? ((AITableGrid) t).columnEdges : ((CrossTable2) t).xBounds;
        final List<Integer> rowEdges = isNewTable ? ((AITableGrid) t).rowEdges : ((CrossTable2) t).yBounds;
        // Each edge list holds one more entry than there are tracks: edges [0, 100, 250] mean 2
        // columns, the second running from 100 to 250.
        final int rows = rowEdges.size() - 1;
        final int columns = colEdges.size() - 1;
        // TreeMaps keyed by padded strings, so iteration follows z-order first and then the order
        // of the object list.
        final TreeMap<String, AIDrawObj> aboveObjects = new TreeMap<String, AIDrawObj>();
        final TreeMap<String, AIDrawObj> underObjects = new TreeMap<String, AIDrawObj>();
        int objectIndex = 0;
        for (ListIterator<AIDrawObj> li = drawObjects.listIterator(); li.hasNext(); ) {
            final AIDrawObj obj = li.next();
            ++objectIndex;
            final int objStyleIndex = obj.style;
            final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(objStyleIndex);
            // Only type 5 objects with text can be placed inside a cell. A merged object is
            // skipped here, and imageXml later writes it as the cell's value.
            if (obj.getType() == 5 && !obj.getText().equals("")) {
                boolean merged = this.tryMergeText(colEdges, rowEdges, cells, obj);
                if (merged) continue;
            }
            // Negative z-indices go below the table and are shifted by 99999 so that string order
            // matches numeric order: -5 gives "99994@..." before -1 gives "99998@...".
            // Non-negative values keep their number, so z-index 3 on the second object gives
            // "00003@00002". The part after '@' keeps equal z-indices in list order.
            final int zOrder = AIFunction.atoi(objStyle.imageZIndex);
            if (zOrder < 0) {
                underObjects.put(String.format("%05d@%05d", zOrder + 99999, objectIndex), obj);
            }
            else {
                aboveObjects.put(String.format("%05d@%05d", zOrder, objectIndex), obj);
            }
        }
        // A 1x1 table whose only cell is null writes no table at all. Only below-table objects are
        // written; above-table ones are not written and the watermark flag is not set.
        if (rows == 1 && columns == 1) {
            final AICellObj cell = cells.get(0).get(0);
            if (cell == null) {
                for (final String key : underObjects.keySet()) {
                    this.writeObject(t, underObjects.get(key));
                }
                return;
            }
        }
        // A table with no rows or no columns also writes only below-table objects. Above-table
        // ones are not written, but the watermark is still flagged so writePage draws it.
        if (rows == 0 || columns == 0) {
            for (final String key2 : underObjects.keySet()) {
                this.writeObject(t, underObjects.get(key2));
            }
            for (final String key3 : aboveObjects.keySet()) {
                final AIDrawObj obj2 = aboveObjects.get(key3);
                if (obj2.getType() == 9) {
                    final int styleIndex = obj2.style;
                    final AIObjectStyle style = this.styleInfo.getObjectStyle(styleIndex);
                    if (obj2.getName().equals("AI_WATERMARK1") && style.imageZIndex.equals("99")) {
                        this.watermarkDrawn = true;
                    }
                }
            }
            return;
        }
        // For a normal table, below-table objects come first so they appear under it.
        for (final String key : underObjects.keySet()) {
            this.writeObject(t, underObjects.get(key));
        }
        // Table size comes from the outer edges and, like every other coordinate, is multiplied by
        // 100.
        final int tableWidth = colEdges.get(columns) - colEdges.get(0);
        final int tableHeight = rowEdges.get(rows) - rowEdges.get(0);
        this.buffer.setLength(0);
        if (request.hwpTableProtect) this.buffer.append("\r\n    <P ParaShape=\"16\">\r\n      <TEXT CharShape=\"0\">\r\n");
        else this.buffer.append("\r\n    <P ParaShape=\"15\">\r\n      <TEXT CharShape=\"0\">\r\n");
        
        // Each table takes one shapeId for InstId and ZOrder, like any other shape.
        this.buffer.append("        <TABLE PageBreak=\"Cell\" RepeatHeader=\"true\" ");
        this.buffer.append("RowCount=\"").append(rows).append("\" ");
        this.buffer.append("ColCount=\"").append(columns).append("\" ");
        this.buffer.append("CellSpacing=\"0\" BorderFill=\"1\">\r\n");
        this.buffer.append("          <SHAPEOBJECT InstId=\"").append(this.shapeId);
        this.buffer.append("\" ZOrder=\"").append(this.shapeId++);
        if (request.hwpTableProtect) this.buffer.append("\" NumberingType=\"Table\" TextWrap=\"InFrontOfText\" Lock=\"true\">\r\n");
        else this.buffer.append("\" NumberingType=\"Table\" TextWrap=\"InFrontOfText\" Lock=\"false\">\r\n");
        
        this.buffer.append("            <SIZE Width=\"").append(tableWidth * 100);
        this.buffer.append("\" Height=\"").append(tableHeight * 100);
        if (request.hwpTableProtect) this.buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"true\"/>\r\n");
        else this.buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"false\"/>\r\n");
        
        // The header is flushed before POSITION is built, because both are built in the same
        // shared buffer.
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
        this.buffer.setLength(0);
        // The table is placed on the paper by its own top and left edges; FlowWithText is only
        // written when tables are not protected.
        this.buffer.append("            <POSITION TreatAsChar=\"false\" VertRelTo=\"Paper\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\"" + t.getTop() * 100 + "\" HorzOffset=\"");
        this.buffer.append(t.getLeft() * 100);
        if (request.hwpTableProtect) this.buffer.append("\" AllowOverlap=\"true\"/>\r\n");
        else this.buffer.append("\" FlowWithText=\"false\" AllowOverlap=\"false\"/>\r\n");
        
        this.buffer.append("            <OUTSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
        this.buffer.append("          </SHAPEOBJECT>\r\n");
        if (request.hwpTableProtect) this.buffer.append("          <INSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
        else this.buffer.append("          <INSIDEMARGIN Left=\"200\" Right=\"200\" Top=\"200\" Bottom=\"200\"/>\r\n");
        
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
        // Null entries in a row are skipped. widthSum adds up the column spans of the cells
        // actually written.
        for (int row = 0; row < rows; ++row) {
            final List<AICellObj> currentRow = cells.get(row);
            this.out.write("          <ROW>\r\n".getBytes("UTF-8"));
            int widthSum = 0;
            for (int col = 0; col < columns; ++col) {
                final AICellObj cell2 = currentRow.get(col);
                if (cell2 != null) {
                    final int horizontalOffset = colEdges.get(col);
                    final int verticalOffset = rowEdges.get(row);
                    // Span extents come from the edge lists: a cell at column 1 with colSpan 2
                    // over edges [0, 100, 250, 300] is 300 - 100 = 200 wide.
                    final int cellWidth = colEdges.get(col + cell2.getColSpan()) - horizontalOffset;
                    final int cellHeight = rowEdges.get(row + cell2.getRowSpan()) - verticalOffset;
                    final AIObjectStyle cellStyle = this.styleInfo.getObjectStyle(cell2.style);
                    // Style type 0 uses the four side borders plus both diagonals. Any other type
                    // uses borderShape on all four sides and no diagonals. borderFillId returns
                    // the list position, registering the set first if it is new.
                    final int fillId = (cellStyle.type == 0) ? this.borderFillId(cellStyle.leftBorder, cellStyle.topBorder, cellStyle.rightBorder, cellStyle.bottomBorder, cellStyle.slashBorder, cellStyle.bslashBorder, cellStyle.fillColor) : this.borderFillId(cellStyle.borderShape, cellStyle.borderShape, cellStyle.borderShape, cellStyle.borderShape, 0, 0, cellStyle.fillColor);
                    // border fill ids in the document start at 1
                    final int zIndex = fillId + 1;
                    final AIParaShape ps = this.styleInfo.getParaShape(cellStyle.paraShape);
                    String bufferCell;
                    // Cell content is built before the shared buffer is cleared below, because
                    // imageXml builds its result in that same buffer. Under protection, text goes
                    // through cellText (one paragraph per line); otherwise it goes through
                    // plainText (one paragraph with line breaks). Images use imageXml either way.
                    if (request.hwpTableProtect) {
                    	if (cell2.value instanceof AIDrawObj) bufferCell = imageXml((AIDrawObj) cell2.value);
                    	else bufferCell = this.cellText(cell2, ps, cellStyle.charShape, true, cellStyle.vertAlign);
                    } else {
                    	if (cell2.value instanceof AIDrawObj) bufferCell = imageXml((AIDrawObj) cell2.value);
                    	else bufferCell = this.plainText(cell2, ps, cellStyle.charShape, true, cellStyle.vertAlign);
                    }
                    // Despite their names, bufferFill holds the cell width and borderFillId the
                    // cell height, both times 100.
                    final int bufferFill = cellWidth * 100;
                    final int borderFillId = cellHeight * 100;
                    this.buffer.setLength(0);
                    this.buffer.append("<CELL RowAddr=\"").append(row);
                    this.buffer.append("\" ColAddr=\"").append(col);
                    this.buffer.append("\" RowSpan=\"").append(cell2.getRowSpan());
                    this.buffer.append("\" ColSpan=\"").append(cell2.getColSpan());
                    this.buffer.append("\" Width=\"").append(bufferFill);
                    this.buffer.append("\" Height=\"").append(borderFillId);
                    this.buffer.append("\" BorderFill=\"").append(zIndex).append("\"");
                    // Cells at least 700 by 400 (7 by 4 before scaling) get the paragraph shape's
                    // margins; smaller cells get zero margins. Both branches declare HasMargin
                    // true.
                    if (bufferFill >= 700 && borderFillId >= 400) {
                        this.buffer.append(" HasMargin=\"true\">\r\n");
                        this.buffer.append("              <CELLMARGIN Left=\"").append(ps.leftMargin * 100);
                        this.buffer.append("\" Right=\"").append(ps.rightMargin * 100);
                        this.buffer.append("\" Top=\"").append(ps.topMargin * 100);
                        this.buffer.append("\" Bottom=\"").append(ps.bottomMargin * 100).append("\"/>\r\n");
                    }
                    else {
                        this.buffer.append(" HasMargin=\"true\">\r\n");
                        this.buffer.append("              <CELLMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
                    }
                    this.out.write(this.buffer.toString().getBytes("UTF-8"));
                    this.buffer.setLength(0);
                    // Null content (a hidden cell, a cell with no text lines, or an image that
                    // could not be loaded) still needs a PARALIST with one paragraph.
                    if (bufferCell == null) {
                    	if (request.hwpTableProtect) this.buffer.append("<PARALIST><P/></PARALIST>\r\n");
                    	else {
                            HwpmlWriter2.appendParaListStart(cellStyle.lineWrap, cellStyle.vertAlign, this.buffer, ps);
                            
                            // A spacing other than 140 creates a new para shape from template
                            // align+11 with the spacing replaced, appended at the end of
                            // paraShapes; its Id is the new last index. Example: a centered cell
                            // (align 1) with spacing 160 copies template 12 and writes
                            // LineSpacing="160", and if paraShapes held 17 entries the paragraph
                            // gets ParaShape 17.
                            if(ps.lineSpacing != 140){
                            	String cellParaShape = this.paraShapes.get(ps.align + 11).replace("LineSpacing=\"140\"", String.format("LineSpacing=\"%d\"", ps.lineSpacing));
                            	this.paraShapes.add(cellParaShape);
                            	this.buffer.append("<P ParaShape=\"").append(paraShapes.size() - 1).append("\">");
                            } else {
                            	this.buffer.append(String.format("<P ParaShape=\"%d\">\r\n",ps.align + 11));
                            }
                    		this.buffer.append(String.format("<TEXT CharShape=\"%d\"><CHAR></CHAR></TEXT>\r\n", cellStyle.charShape + 4));
                    		this.buffer.append("</P>\r\n");
                            this.buffer.append("</PARALIST>\r\n");
                    	}
                    }
                    else {
                        // For a merged image that keeps its ratio, the vertical part of the "h,v"
                        // code from imgAlign sets the paragraph list's vertical alignment; code 5
                        // gives "1,2" and so vertical 2.
                        if (cell2.value instanceof AIDrawObj) {
                            final AIDrawObj value = (AIDrawObj)cell2.value;
                            final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(value.style);
                            if (objStyle.imgConstRate) {
                                final String align = imageAlignCode(objStyle.imgAlign);
                                final int vertAlign = Integer.parseInt(align.substring(2));
                                HwpmlWriter2.appendParaListStart(cellStyle.lineWrap, vertAlign, this.buffer, ps);
                            }
                            else {
                                HwpmlWriter2.appendParaListStart(cellStyle.lineWrap, cellStyle.vertAlign, this.buffer, ps);
                            }
                        }
                        else {
                            HwpmlWriter2.appendParaListStart(cellStyle.lineWrap, cellStyle.vertAlign, this.buffer, ps);
                        }
                        this.buffer.append(bufferCell);
                        this.buffer.append("</PARALIST>\r\n");
                    }
                    this.buffer.append("</CELL>\r\n");
                    this.out.write(this.buffer.toString().getBytes("UTF-8"));
                    widthSum += cell2.getColSpan();
                }
            }
            // A row where no cell was written gets one placeholder cell spanning all columns, with
            // zero height and BorderFill 2 (the seeded DEFAULT set), so every ROW holds at least
            // one CELL.
            if (widthSum == 0) {
                this.buffer.setLength(0);
                this.buffer.append("<CELL RowAddr=\"").append(row);
                this.buffer.append("\" ColAddr=\"0");
                this.buffer.append("\" RowSpan=\"1");
                this.buffer.append("\" ColSpan=\"").append(columns);
                this.buffer.append("\" Width=\"").append(tableWidth * 100);
                this.buffer.append("\" Height=\"0");
                this.buffer.append("\" BorderFill=\"2").append("\">");
                this.buffer.append("<PARALIST><P/></PARALIST></CELL>\r\n");
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
            }
            this.out.write("          </ROW>\r\n".getBytes("UTF-8"));
        }
        this.out.write("        </TABLE>\r\n      </TEXT>\r\n    </P>\r\n".getBytes("UTF-8"));
        // Above-table objects are written after the table in key order. The watermark is only
        // flagged here, not written; writePage draws it last.
        for (final String key : aboveObjects.keySet()) {
            final AIDrawObj obj_1 = aboveObjects.get(key);
            if (obj_1.getType() == 9) {
                final int styleIndex2 = obj_1.style;
                final AIObjectStyle style2 = this.styleInfo.getObjectStyle(styleIndex2);
                if (obj_1.getName().equals("AI_WATERMARK1") && style2.imageZIndex.equals("99")) {
                    this.watermarkDrawn = true;
                    continue;
                }
            }
            this.writeObject(t, obj_1);
        }
    }
    
    // Moves an image that exactly fills an empty "<name>_Dummy" cell into that cell.
    private boolean tryMergeText(final List<Integer> colEdges, final List<Integer> rowEdges, final List<List<AICellObj>> cells, final AIDrawObj obj) {
        // An object whose table has no cells to hold it is never merged.
        final int rowCount = rowEdges.size() - 1;
        final int colCount = colEdges.size() - 1;
        if (rowCount == 1 && colCount == 1) {
            final AICellObj cell = cells.get(0).get(0);
            if (cell == null) {
                return false;
            }
        }
        if (rowCount == 0 || colCount == 0) {
            return false;
        }
        // binarySearch returns the index of an exact match, or -(insertion point)-1; -(r+2) turns
        // a miss into the last edge below the value. Example: with edges [0, 100, 250], left 120
        // gives -3 and then column 1, while left 100 gives 1 directly. A coordinate before the
        // first edge gives -1, and findCellAt then finds nothing.
        final Point topLeft = new Point();
        topLeft.x = Collections.binarySearch(colEdges, obj.left);
        if (topLeft.x < 0) {
            topLeft.x = -(topLeft.x + 2);
        }
        topLeft.y = Collections.binarySearch(rowEdges, obj.top);
        if (topLeft.y < 0) {
            topLeft.y = -(topLeft.y + 2);
        }
        // findCellAt also moves topLeft to the origin of the cell that covers the point, so the
        // edge lookups below start from the cell's own edges.
        final AICellObj target = findCellAt(cells, topLeft);
        // Only an empty cell can receive the image: its value must be null or render as an empty
        // string.
        if (target != null && (target.value == null || target.value.toString().equals(""))) {
            final AIObjectStyle cellStyle = new AIObjectStyle(this.styleInfo.getObjectStyle(target.style));
            final AIParaShape cellParaShape = new AIParaShape(this.styleInfo.getParaShape(cellStyle.paraShape));
            final int leftOffset = colEdges.get(topLeft.x);
            final int topOffset = rowEdges.get(topLeft.y);
            final int right = colEdges.get(topLeft.x + target.colSpan);
            final int bottom = rowEdges.get(topLeft.y + target.rowSpan);
            // The image must match the cell's rectangle shrunk by the paragraph margins, exactly,
            // on all four sides. Example: a cell from (100,40) to (200,80) with a margin of 2 on
            // every side needs an image at (102,42) sized 96 by 36.
            final int nominalLeft = leftOffset + cellParaShape.leftMargin;
            final int nominalTop = topOffset + cellParaShape.topMargin;
            final int nominalRight = right - cellParaShape.rightMargin;
            final int nominalBottom = bottom - cellParaShape.bottomMargin;
            if (nominalLeft == obj.left && nominalTop == obj.top && nominalRight == obj.left + obj.width && nominalBottom == obj.top + obj.height) {
                // The cell must also carry the image's name with "_Dummy" appended, so an image
                // named "logo" needs a cell named "logo_Dummy".
                final String linePart = obj.getName() + "_Dummy";
                if (target.name.equals(linePart)) {
                    // Storing the image as the cell's value is what makes writeTable send it to
                    // imageXml.
                    target.value = obj;
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Builds the paragraphs for a cell's or a shape's text, one P per text line. It returns null
     * for a hidden or empty cell and "<P/>" for a hidden or empty shape. A link on the style wraps
     * all lines in a hyperlink field that opens in the first paragraph and closes in the last.
     */
    private String cellText(final AIObject obj, final AIParaShape paraShapeInfo, int charShape, final boolean isCell, final int vertAlign) {
        // For rotated text, the vertical alignment replaces the horizontal one when choosing the
        // template (vertAlign+11).
        final int paraShape = (paraShapeInfo.rotation != 0) ? vertAlign : paraShapeInfo.align;
        final List<TextParagraph> lines;
        AIObjectStyle style;
        if (isCell) {
            final AICellObj cell = (AICellObj)obj;
            final int styleIndex = cell.style;
            style = this.styleInfo.getObjectStyle(styleIndex);
            if (!style.show) {
                return null;
            }
            lines = cell.getTextLineInfo(this.styleInfo);
        }
        else {
            final AIDrawObj drawObj = (AIDrawObj)obj;
            final int styleIndex = drawObj.style;
            style = this.styleInfo.getObjectStyle(styleIndex);
            if (!style.show) {
                return "<P/>\r\n";
            }
            lines = drawObj.getTextLineInfo(this.styleInfo);
        }
        if (lines != null && !lines.isEmpty()) {
            final AICharShape cs = this.styleInfo.getCharShape(charShape);
            final AILinkInfo linkInfo = this.styleInfo.getLinkInfo(style.link);
            final String linkURL = HwpmlWriter2.buildLinkUrl(linkInfo);
            final StringBuilder buffer = new StringBuilder();
            int size = lines.size();
            for (int i = 0; i < size; ++i) {
                // Every line with a spacing other than 140 registers its own new para shape, so a
                // three-line cell adds three entries.
                if(paraShapeInfo.lineSpacing != 140){
                    final String cellParaShape = this.paraShapes.get(paraShape + 11).replace("LineSpacing=\"140\"", String.format("LineSpacing=\"%d\"", paraShapeInfo.lineSpacing));
                    this.paraShapes.add(cellParaShape);
                    buffer.append("<P ParaShape=\"").append(paraShapes.size() - 1).append("\">");
                } else {
                    buffer.append("<P ParaShape=\"").append(paraShape + 11).append("\">");
                }
                // The link char shape is a copy of the base char shape set to blue (RGB 0,0,255)
                // and underlined, then registered as a new char shape.
                if (i == 0 && linkURL != null) {
                    final AICharShape cs2 = new AICharShape(cs);
                    cs2.fontColor = AIFunction.getColorValue("RGB[0,0,255]");
                    cs2.underline = true;
                    // the hyperlink char shape is also used for the closing field tag
                    charShape = this.styleInfo.addCharShape(cs2);
                    buffer.append("<TEXT CharShape=\"").append(charShape + 4).append("\">");
                    buffer.append("<FIELDBEGIN Type=\"Hyperlink\" InstId=\"1273709490\" ");
                    buffer.append("Editable=\"false\" Dirty=\"true\" Property=\"0\" ");
                    buffer.append("Command=\"").append(linkURL).append(";1;0;0;\"");
                    buffer.append("/></TEXT>");
                }
                final TextParagraph line = lines.get(i);
                final int runCount = line.getRunCount();
                for (int j = 0; j < runCount; ++j) {
                    final TextRun run = line.getRun(j);
                    // Null run text becomes empty; non-empty text is XML-escaped before it goes
                    // between the CHAR tags.
                    String text = run.getText();
                    if (text == null) {
                        text = "";
                    }
                    else if (text.length() > 0) {
                        text = HwpmlWriter2.escapeXml(text);
                    }
                    final int style2 = run.getStyle();
                    final AICharShape runCS = this.styleInfo.getCharShape(style2);
                    // Run char shapes are style indices too, so they are offset by 4 like every
                    // other CharShape reference.
                    buffer.append("<TEXT CharShape=\"").append(style2 + 4).append("\">");
                    buffer.append("<CHAR>");
                    // A background color other than -1 is written as a mark-pen span around the
                    // run's text.
                    if (runCS.fontBkColor != -1) {
                        buffer.append("<MARKPENBEGIN Color=\"").append(runCS.fontBkColor).append("\"/>");
                    }
                    buffer.append(text);
                    if (runCS.fontBkColor != -1) {
                        buffer.append("<MARKPENEND/>");
                    }
                    buffer.append("</CHAR>");
                    buffer.append("</TEXT>");
                }
                // FIELDEND goes into the last paragraph, so the field brackets all lines; with a
                // single line, begin and end sit in the same paragraph.
                if (linkURL != null && i == size - 1) {
                    buffer.append("<TEXT CharShape=\"").append(charShape + 4).append("\">");
                    buffer.append("<FIELDEND Type=\"Hyperlink\" ");
                    buffer.append("Editable=\"false\" Property=\"0\"");
                    buffer.append("/></TEXT>");
                }
                buffer.append("</P>\r\n");
            }
            return buffer.toString();
        }
        // With no lines, a cell gets null so writeTable writes an empty paragraph list, and a
        // shape gets one empty paragraph.
        if (isCell) {
            return null;
        }
        return "<P/>\r\n";
    }
    
    /**
     * Works like cellText, except that all lines share one P and one para shape, and each wrapped
     * line ends its last run with LINEBREAK. Its hyperlink command ends in ";1;0;1;" where
     * cellText writes ";1;0;0;".
     */
    private String plainText(final AIObject obj, final AIParaShape paraShapeInfo, int charShape, final boolean isCell, final int vertAlign) {
        final int paraShape = (paraShapeInfo.rotation != 0) ? vertAlign : paraShapeInfo.align;
        final List<TextParagraph> lines;
        AIObjectStyle style;
        if (isCell) {
            final AICellObj cell = (AICellObj)obj;
            final int styleIndex = cell.style;
            style = this.styleInfo.getObjectStyle(styleIndex);
            if (!style.show) {
                return null;
            }
            lines = cell.getTextLineInfo(this.styleInfo);
        }
        else {
            final AIDrawObj drawObj = (AIDrawObj)obj;
            final int styleIndex = drawObj.style;
            style = this.styleInfo.getObjectStyle(styleIndex);
            if (!style.show) {
                return "<P/>\r\n";
            }
            lines = drawObj.getTextLineInfo(this.styleInfo);
        }
        if (lines != null && !lines.isEmpty()) {
            final AICharShape cs = this.styleInfo.getCharShape(charShape);
            final AILinkInfo linkInfo = this.styleInfo.getLinkInfo(style.link);
            final String linkURL = HwpmlWriter2.buildLinkUrl(linkInfo);
            final StringBuilder buffer = new StringBuilder();
            // The paragraph is opened once, so at most one para shape is registered per call here.
            if(paraShapeInfo.lineSpacing != 140){
                final String cellParaShape = this.paraShapes.get(paraShape + 11).replace("LineSpacing=\"140\"", String.format("LineSpacing=\"%d\"", paraShapeInfo.lineSpacing));
                this.paraShapes.add(cellParaShape);
            	buffer.append("<P ParaShape=\"").append(paraShapes.size() - 1).append("\">");
            } else {
            	buffer.append("<P ParaShape=\"").append(paraShape + 11).append("\">");
            }
            final int numLine = lines.size();
            for (int l = 0; l < numLine; ++l) {
                if (l == 0 && linkURL != null) {
                    final AICharShape cs2 = new AICharShape(cs);
                    cs2.fontColor = AIFunction.getColorValue("RGB[0,0,255]");
                    cs2.underline = true;
                    // the hyperlink char shape is also used for the closing field tag
                    charShape = this.styleInfo.addCharShape(cs2);
                    buffer.append("<TEXT CharShape=\"").append(charShape + 4).append("\">");
                    buffer.append("<FIELDBEGIN Type=\"Hyperlink\" InstId=\"1273709490\" ");
                    buffer.append("Editable=\"false\" Dirty=\"true\" Property=\"0\" ");
                    buffer.append("Command=\"").append(linkURL).append(";1;0;1;\"");
                    buffer.append("/></TEXT>");
                }
                final TextParagraph line = lines.get(l);
                final int runCount = line.getRunCount();
                for (int j = 0; j < runCount; ++j) {
                    final TextRun run = line.getRun(j);
                    String text = run.getText();
                    if (text == null) {
                        text = "";
                    }
                    else if (text.length() > 0) {
                        text = HwpmlWriter2.escapeXml(text);
                    }
                    final int style2 = run.getStyle();
                    final AICharShape runCS = this.styleInfo.getCharShape(style2);
                    buffer.append("<TEXT CharShape=\"").append(style2 + 4).append("\">");
                    buffer.append("<CHAR>");
                    if (runCS.fontBkColor != -1) {
                        buffer.append("<MARKPENBEGIN Color=\"").append(runCS.fontBkColor).append("\"/>");
                    }
                    buffer.append(text);
                    if (runCS.fontBkColor != -1) {
                        buffer.append("<MARKPENEND/>");
                    }
                    // A line marked wrapped gets LINEBREAK inside its last run's CHAR, so the next
                    // line starts a new visual line within the same paragraph. A wrapped line with
                    // no runs gets no break.
                    if (j == runCount - 1 && line.wrapped) {
                        buffer.append("<LINEBREAK/>");
                    }
                    buffer.append("</CHAR>");
                    buffer.append("</TEXT>");
                }
                if (linkURL != null && l == numLine - 1) {
                    buffer.append("<TEXT CharShape=\"").append(charShape + 4).append("\">");
                    buffer.append("<FIELDEND Type=\"Hyperlink\" ");
                    buffer.append("Editable=\"false\" Property=\"0\"");
                    buffer.append("/></TEXT>");
                }
            }
            buffer.append("</P>\r\n");
            return buffer.toString();
        }
        if (isCell) {
            return null;
        }
        return "<P/>\r\n";
    }
    
    /**
     * Linear search by type and name. It returns the 1-based Id used by BINDATALIST, BINDATA and
     * IMAGE, or -1 when no such item is registered.
     */
    private int findBinItem(final String name, final int type) {
        for (int size = this.binItems.size(), i = 0; i < size; ++i) {
            final BinItem binItem = this.binItems.get(i);
            if (type == binItem.type && name.equals(binItem.name)) {
                return i + 1;
            }
        }
        return -1;
    }
    
    /**
     * Writes one floating draw object, chosen by type: 1 and 2 are rectangles (2 is rounded), 4 is
     * a line, 3 is an ellipse, and every other type is a picture, where 5 and 9 are images, 6
     * charts and 7 barcodes. Any exception is logged and swallowed, so one broken object does not
     * stop the page. Hidden objects and data that cannot be loaded end in an early return that
     * writes nothing.
     */
    private void writeObject(final AITable t, final AIDrawObj obj) {
        try {
            final int type = obj.getType();
            if (type == 1 || type == 2) {
                this.writeRectangle(obj);
            }
            else if (type == 4) {
                this.writeLine(obj);
            }
            else if (type == 3) {
            	AIObjectStyle objStyle = this.styleInfo.getObjectStyle(obj.style);
                if (!objStyle.show) {
                    return;
                }
                final int width = obj.getWidth();
                final int height = obj.getHeight();
                final int hwpWidth = width * 100;
                final int hwpHeight = height * 100;
                final String text = obj.getText();
                String bufferImage = null;
                if (text != null && text.length() > 0) {
                    final AIParaShape ps = this.styleInfo.getParaShape(objStyle.paraShape);
                    if (request.hwpTableProtect) bufferImage = this.cellText(obj, ps, objStyle.charShape, false, objStyle.vertAlign);
                    else bufferImage = this.plainText(obj, ps, objStyle.charShape, false, objStyle.vertAlign);
                }
                this.buffer.setLength(0);
                this.buffer.append("    <P><TEXT>\r\n");
                // Ellipse geometry in shape-local units. For a 40 by 20 object (4000 by 2000 after
                // scaling), the center is (2000,1000), the first axis ends at (4000,1000) and the
                // second at (2000,0).
                this.buffer.append("        <ELLIPSE IntervalDirty=\"false\" HasArcProperty=\"false\" ArcType=\"Normal\" CenterX=\"").append(hwpWidth / 2);
                this.buffer.append("\" CenterY=\"").append(hwpHeight / 2).append("\" Axis1X=\"").append(hwpWidth);
                this.buffer.append("\" Axis1Y=\"").append(hwpHeight / 2).append("\" Axis2X=\"").append(hwpWidth / 2);
                this.buffer.append("\" Axis2Y=\"0\" Start1X=\"0\" Start1Y=\"0\" End1X=\"0\" End1Y=\"0\" Start2X=\"0\" Start2Y=\"0\" End2X=\"0\" End2Y=\"0\">\r\n");
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
                this.buffer.setLength(0);
                // The ellipse's text was already built into its own string, so reusing the shared
                // buffer here is harmless.
                this.writeShapeObject(obj, false, false);
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
                this.buffer.setLength(0);
                this.buffer.append("          <DRAWINGOBJECT>\r\n");
                HwpmlWriter2.appendShapeComponent(hwpWidth, hwpHeight, null, this.buffer, false);
                this.writeLineShape(objStyle);
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
                this.buffer.setLength(0);
                // A fill color of -1 means no fill brush.
                if (objStyle.fillColor != -1) {
                    this.buffer.append("            <FILLBRUSH><WINDOWBRUSH FaceColor=\"");
                    this.buffer.append(objStyle.fillColor).append("\" HatchColor=\"0\"/></FILLBRUSH>\r\n");
                }
                // Shape text goes into a DRAWTEXT with fixed text margins. appendParaListStart
                // opens its PARALIST using the style's wrap and vertical alignment.
                if (bufferImage != null) {
                    this.buffer.append("            <DRAWTEXT LastWidth=\"").append(hwpWidth);
                    this.buffer.append("\">\r\n              <TEXTMARGIN Left=\"200\" Right=\"200\" Top=\"141\" Bottom=\"141\"/>\r\n");
                    final AIParaShape ps = this.styleInfo.getParaShape(objStyle.paraShape);
                    HwpmlWriter2.appendParaListStart(objStyle.lineWrap, objStyle.vertAlign, this.buffer, ps);
                    this.buffer.append(bufferImage);
                    this.buffer.append("              </PARALIST>\r\n");
                    this.buffer.append("            </DRAWTEXT>\r\n");
                }
                this.buffer.append("          </DRAWINGOBJECT>\r\n");
                this.buffer.append("        </ELLIPSE>\r\n");
                this.buffer.append("    </TEXT></P>\r\n");
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
            }
            else {
                AIObjectStyle objStyle = this.styleInfo.getObjectStyle(obj.style);
                if (!objStyle.show) {
                    return;
                }
                int imageLeft = obj.getLeft();
                int imageTop = obj.getTop();
                final int width = obj.getWidth();
                final int height = obj.getHeight();
                // Holds the BinItem Id for the picture; it stays -1 until an item is found or
                // registered.
                int bufferImage = -1;
                String imageData = null;
                String imgType = "jpg";
                if (type == 5 || type == 9) {
                    String binItemName = null;
                    int binDataType;
                    // For "url" images, the name is the style's imageSource, or the object text
                    // when imageSource is empty. An already registered image is reused unless
                    // keep-ratio is on; in that case the data is fetched again because decodeImage
                    // below needs the bytes.
                    if (objStyle.binData.equals("url")) {
                        if (objStyle.imageSource.equals("")) {
                            binItemName = obj.getText();
                        }
                        else {
                            binItemName = objStyle.imageSource;
                        }
                        binDataType = 6;
                        bufferImage = this.findBinItem(binItemName, 6);
                        if (bufferImage == -1 || objStyle.imgConstRate) {
                            StringBuilder filename = null;
                            String imageSource;
                            if (objStyle.imageSource.equals("")) {
                                imageSource = obj.getText();
                            }
                            else {
                                imageSource = objStyle.imageSource;
                            }
                            final String decodedSource = URLDecoder.decode(imageSource);
                            String picturelUrl;
                            if (!decodedSource.startsWith("file://")) {
                                String name = null;
                                if ((name = AIScriptManager.aiProps.getProperties("imageAbsoluteURL")) == null && !objStyle.absoluteURL) {
                                    final String[] str = imageSource.split("/");
                                    filename = new StringBuilder();
                                    int i = 1;
                                    if (imageSource.toLowerCase().indexOf("http") != -1) {
                                        i = 3;
                                    }
                                    for (int k = i; k < str.length; ++k) {
                                        filename.append("/");
                                        filename.append(str[k]);
                                    }
                                    picturelUrl = this.request.getURL() + filename.toString();
                                }
                                else {
                                    picturelUrl = imageSource;
                                }
                            }
                            else {
                                final StringBuilder path = new StringBuilder();
                                path.append(this.request.getURL());
                                path.append(AIScriptManager.aiURL.getFlashCallTag());
                                if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
                                    path.append("&nameTag=");
                                }
                                else {
                                    path.append("?nameTag=");
                                }
                                path.append(decodedSource.substring(7));
                                picturelUrl = path.toString();
                            }
                            InputStream is = null;
                            byte[] imageBin = null;
                            ByteArrayOutputStream bout = null;
                            // When urlImageToLocalFileImage is set and no absolute URL mode
                            // applies, the bytes are read from the web application's resources
                            // instead of over HTTP. The rebuilt path is used with the first
                            // occurrence of the context path removed. A missing resource logs
                            // #1016 and skips the object.
                            if (AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage") != null && AIScriptManager.aiProps.getProperties("imageAbsoluteURL") == null && !objStyle.absoluteURL) {
                                final ServletContext context = this.request.getPageContext().getServletContext();
                                final String contextPath = context.getContextPath();
                                is = context.getResourceAsStream(filename.toString().replaceFirst(contextPath, ""));
                                if (is == null) {
                                    this.logError("#1016 local file image get failed....");
                                    return;
                                }
                                bout = new ByteArrayOutputStream(2048);
                                final byte[] buf = new byte[1024];
                                int len;
                                while ((len = is.read(buf, 0, 1024)) != -1) {
                                    bout.write(buf, 0, len);
                                }
                                is.close();
                                imageBin = bout.toByteArray();
                            }
                            else {
                                imageBin = HwpmlWriter2.downloadImage(picturelUrl, request.getRequest());
                            }
                            if (imageBin == null) {
                                return;
                            }
                            // The format is taken from the lower-cased source text, not from the
                            // bytes: ".jpg"/".jpeg", ".gif", ".bmp", ".png", or "aiflashprint"
                            // (png). Anything else is transcoded to jpg, and a failed transcode
                            // skips the object.
                            final String extension = imageSource.toLowerCase();
                            if (extension.indexOf(".jpg") != -1 || extension.indexOf(".jpeg") != -1) {
                                imgType = "jpg";
                            }
                            else if (extension.indexOf(".gif") != -1) {
                                imgType = "gif";
                            }
                            else if (extension.indexOf(".bmp") != -1) {
                                imgType = "bmp";
                            }
                            else if (extension.indexOf(".png") != -1) {
                                imgType = "png";
                            }
                            else if (extension.indexOf("aiflashprint") != -1) {
                                imgType = "png";
                            }
                            else {
                                imageBin = HwpmlWriter2.transcodeImage(imageBin, "jpg");
                                if (imageBin == null) {
                                    return;
                                }
                            }
                            // Binary items hold Base64 text, which writeTail writes as is.
                            imageData = new String(Base64.encode(imageBin), "UTF-8");
                        }
                    }
                    else if (objStyle.binData.equals("stream")) {
                        // "stream" images carry Base64 data in the object text. Line breaks are
                        // removed, and empty data skips the object. These images are never looked
                        // up, so each one registers a new item.
                        binDataType = 7;
                        imageData = obj.getText().replace("\r\n", "");
                        if ("".equals(imageData)) {
                            return;
                        }
                    }
                    else {
                        // Any other binData value names stored binary data in the style info,
                        // reused by that name with type 9. The value "file" is skipped.
                        if (objStyle.binData.equals("file")) {
                            return;
                        }
                        binDataType = 9;
                        binItemName = objStyle.binData;
                        bufferImage = this.findBinItem(binItemName, 9);
                        if (bufferImage == -1) {
                            final AIBinData binData = this.styleInfo.getBinData(objStyle.binData);
                            if (binData == null) {
                                return;
                            }
                            imageData = binData.data;
                        }
                    }
                    // Registers a new item when nothing reusable was found; its Id is the new list
                    // size. Example: with two items already present, the new one gets Id 3.
                    if (bufferImage == -1) {
                        final BinItem item = new BinItem(binItemName, binDataType, imgType, imageData);
                        this.binItems.add(item);
                        bufferImage = this.binItems.size();
                    }
                }
                else if (type == 6) {
                    // Charts: the renderer depends on the stored data's type. Types 2 and 6 use
                    // JFreeChartImage, 7 uses ChartDirectorImage, and anything else uses
                    // GenericChartImage.
                    final AIBinData binData = this.styleInfo.getBinData(objStyle.binData);
                    if (binData == null) {
                        return;
                    }
                    String chartEngine;
                    if (binData.type != 2 && binData.type != 6) {
                        if (binData.type == 7) {
                            chartEngine = "ChartDirector";
                        }
                        else {
                            chartEngine = "AIChart";
                        }
                    }
                    else {
                        chartEngine = "JFreeChart";
                    }
                    // When a report file is present, the chart image was already produced and is
                    // read from obj.value as a string.
                    if (this.scriptManager.reportFile != null) {
                        imageData = (String) obj.value;
                    }
                    else {
                        final String text = obj.getText();
                        if (chartEngine.startsWith("JFreeChart")) {
                            final JFreeChartImage renderer = new JFreeChartImage(imageLeft, imageTop, width, height, text, binData.data, this.request, objStyle, this.styleInfo, obj.getName());
                            imageData = renderer.render("BASE64_STREAM");
                        }
                        else if (chartEngine.startsWith("ChartDirector")) {
                            final ChartDirectorImage renderer = new ChartDirectorImage(imageLeft, imageTop, width, height, text, binData.data, this.request, objStyle, this.styleInfo, obj.getName());
                            try {
                                imageData = renderer.render("BASE64_STREAM");
                            }
                            catch (Exception ex) {
                                this.logError("#4010 " + ex);
                                return;
                            }
                        }
                        else {
                            final GenericChartImage renderer = new GenericChartImage(imageLeft, imageTop, width, height, text, binData.data, this.request, objStyle, this.styleInfo, obj.getName());
                            try {
                                imageData = renderer.render("BASE64_STREAM");
                            }
                            catch (Exception ex) {
                                this.logError("#4010 " + ex);
                                return;
                            }
                        }
                    }
                    if ("".equals(imageData)) {
                        return;
                    }
                    // Chart and barcode items are never looked up, so each object adds a new item:
                    // type 1 for charts, type 2 for barcodes.
                    final BinItem item = new BinItem(objStyle.binData, 1, imgType, imageData);
                    this.binItems.add(item);
                    bufferImage = this.binItems.size();
                }
                else if (type == 7) {
                    final AIBinData binData = this.styleInfo.getBinData(objStyle.binData);
                    final String text = obj.getText();
                    // A barcode needs both non-empty text and stored data.
                    if (text.equals("") || binData == null) {
                        return;
                    }
                    if (this.scriptManager.reportFile != null) {
                        imageData = (String) obj.value;
                    }
                    else {
                        final BarcodeImageBuilder renderer = new BarcodeImageBuilder(imageLeft, imageTop, width, height, text, binData.data, this.request);
                        imageData = renderer.render("BASE64_STREAM");
                    }
                    if ("".equals(imageData)) {
                        return;
                    }
                    final BinItem item = new BinItem(objStyle.binData, 2, imgType, imageData);
                    this.binItems.add(item);
                    bufferImage = this.binItems.size();
                }
                int imageDrawWidth = obj.width;
                int imageDrawHeight = obj.height;
                // With keep-ratio on, the image is scaled to fit inside the object and then placed
                // by imgAlign. Example: a 96 by 48 pixel image is 72 by 36 units; in a 100 by 100
                // object the scale is min(1.389, 2.778) = 1.389, giving 100 by 50. With code 4
                // ("1,1") the top then moves down by (100-50)/2 = 25.
                if (objStyle.imgConstRate) {
                    final BufferedImage image = this.decodeImage(imageData);
                    if (image == null) {
                        return;
                    }
                    final double imageWidth = image.getWidth() * 72.0 / 96.0;
                    final double imageHeight = image.getHeight() * 72.0 / 96.0;
                    final double scale = imageScale(obj, image);
                    imageDrawWidth = (int)(imageWidth * scale);
                    imageDrawHeight = (int)(imageHeight * scale);
                    final String imageString = imageAlignCode(objStyle.imgAlign);
                    final int imageAlignHorz = Integer.parseInt(imageString.substring(0, 1));
                    final int imageAlignVert = Integer.parseInt(imageString.substring(2));
                    // A horizontal value of 0 keeps the left edge, 1 centers and 2 aligns to the
                    // right. The vertical value does the same for top, middle and bottom.
                    if (imageAlignHorz != 0) {
                        if (imageAlignHorz == 1) {
                            imageLeft += (obj.width - imageDrawWidth) / 2;
                        }
                        else {
                            imageLeft += obj.width - imageDrawWidth;
                        }
                    }
                    if (imageAlignVert != 0) {
                        if (imageAlignVert == 1) {
                            imageTop += (obj.height - imageDrawHeight) / 2;
                        }
                        else {
                            imageTop += obj.height - imageDrawHeight;
                        }
                    }
                }
                final int hwpWidth = width * 100;
                final int hwpHeight = height * 100;
                this.buffer.setLength(0);
                this.buffer.append("    <P><TEXT>\r\n");
                this.buffer.append("        <PICTURE>\r\n");
                // Type 9 images go behind text. Once the page's watermark has been flagged, every
                // later picture goes in front, including the watermark itself when writePage draws
                // it.
                boolean behindText = type == 9;
                if (this.watermarkDrawn) {
                    behindText = false;
                }
                // Keep-ratio pictures get a SHAPEOBJECT at the adjusted position and drawn size;
                // all others use the object's own bounds.
                if (objStyle.imgConstRate) {
                    this.writeShapeAt(imageLeft, imageTop, imageDrawWidth, imageDrawHeight, behindText, false);
                }
                else {
                    this.writeShapeObject(obj, behindText, false);
                }
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
                final AILinkInfo linkInfo = this.styleInfo.getLinkInfo(objStyle.link);
                final String linkURL = HwpmlWriter2.buildLinkUrl(linkInfo);
                this.buffer.setLength(0);
                // The picture's link, if it has one, is passed to appendShapeComponent.
                HwpmlWriter2.appendShapeComponent(hwpWidth, hwpHeight, linkURL, this.buffer, false);
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
                this.buffer.setLength(0);
                // The image rectangle's corners are the full object size times 100, listed
                // clockwise from the top-left.
                this.buffer.append("          <IMAGERECT X0=\"0\" Y0=\"0\" X1=\"").append(hwpWidth);
                this.buffer.append("\" Y1=\"0\" X2=\"").append(hwpWidth).append("\" Y2=\"");
                this.buffer.append(hwpHeight).append("\" X3=\"0\" Y3=\"").append(hwpHeight).append("\"/>\r\n");
                this.buffer.append("          <IMAGECLIP Left=\"0\" Top=\"0\" Right=\"0\" Bottom=\"0\"/>\r\n");
                this.buffer.append("          <INSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
                this.buffer.append("          <IMAGE Bright=\"0\" Contrast=\"0\" Effect=\"RealPic\" BinItem=\"");
                this.buffer.append(bufferImage).append("\"/>\r\n");
                this.buffer.append("        </PICTURE>\r\n");
                this.buffer.append("    </TEXT></P>\r\n");
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
                if (type == 5 || type == 9) {
                    // Image borders: a non-zero borderShape draws a type 1 rectangle over the same
                    // bounds with the same style. Otherwise each non-zero side becomes its own
                    // line of zero width or zero height; its derived style carries that side's
                    // border as borderShape and is registered through addObjectStyle.
                    if (objStyle.borderShape != 0) {
                        final AIDrawObj bObj = new AIDrawObj();
                        bObj.type = 1;
                        bObj.left = obj.left;
                        bObj.top = obj.top;
                        bObj.width = obj.width;
                        bObj.height = obj.height;
                        bObj.style = obj.style;
                        this.writeRectangle(bObj);
                    }
                    else {
                        if (objStyle.leftBorder != 0) {
                            final AIDrawObj bObj = new AIDrawObj();
                            bObj.type = 4;
                            bObj.left = obj.left;
                            bObj.top = obj.top;
                            bObj.width = 0;
                            bObj.height = obj.height;
                            final AIObjectStyle newStyle = new AIObjectStyle(objStyle);
                            newStyle.borderShape = objStyle.leftBorder;
                            bObj.style = this.styleInfo.addObjectStyle(newStyle);
                            this.writeLine(bObj);
                        }
                        if (objStyle.rightBorder != 0) {
                            final AIDrawObj bObj = new AIDrawObj();
                            bObj.type = 4;
                            bObj.left = obj.left + obj.width;
                            bObj.top = obj.top;
                            bObj.width = 0;
                            bObj.height = obj.height;
                            final AIObjectStyle newStyle = new AIObjectStyle(objStyle);
                            newStyle.borderShape = objStyle.rightBorder;
                            bObj.style = this.styleInfo.addObjectStyle(newStyle);
                            this.writeLine(bObj);
                        }
                        if (objStyle.topBorder != 0) {
                            final AIDrawObj bObj = new AIDrawObj();
                            bObj.type = 4;
                            bObj.left = obj.left;
                            bObj.top = obj.top;
                            bObj.width = obj.width;
                            bObj.height = 0;
                            final AIObjectStyle newStyle = new AIObjectStyle(objStyle);
                            newStyle.borderShape = objStyle.topBorder;
                            bObj.style = this.styleInfo.addObjectStyle(newStyle);
                            this.writeLine(bObj);
                        }
                        if (objStyle.bottomBorder != 0) {
                            final AIDrawObj bObj = new AIDrawObj();
                            bObj.type = 4;
                            bObj.left = obj.left;
                            bObj.top = obj.top + obj.height;
                            bObj.width = obj.width;
                            bObj.height = 0;
                            final AIObjectStyle newStyle = new AIObjectStyle(objStyle);
                            newStyle.borderShape = objStyle.bottomBorder;
                            bObj.style = this.styleInfo.addObjectStyle(newStyle);
                            this.writeLine(bObj);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Only the exception's message is logged.
            this.logError(ex.getMessage());
        }
    }
    
    /**
     * Builds the PICTURE XML for an image stored as a cell's value, and returns it as a string for
     * writeTable, or null when the data cannot be loaded. It resolves and registers image data the
     * same way writeObject does. The picture is anchored as a character inside a paragraph aligned
     * by the image's horizontal alignment. The result is built in the shared buffer.
     */
    private String imageXml(AIDrawObj obj) throws IOException {
        int binItem = -1;
        final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(obj.style);
        final int 	width = obj.getWidth(),
         height = obj.getHeight(),
         type = obj.type;
        String binItemName = null;
        		int binDataType;
    	String imageData = null;
        String imgType = "jpg";
        
        if (type == 5 || type == 9) {
            if (objStyle.binData.equals("url")) {
                if (objStyle.imageSource.equals("")) {
                    binItemName = obj.getText();
                }
                else {
                    binItemName = objStyle.imageSource;
                }
                binDataType = 6;
                binItem = this.findBinItem(binItemName, 6);
                if (binItem == -1 || objStyle.imgConstRate) {
                    StringBuilder filename = null;
                    String imageSource;
                    if (objStyle.imageSource.equals("")) {
                        imageSource = obj.getText();
                    }
                    else {
                        imageSource = objStyle.imageSource;
                    }
                    final String decodedSource = URLDecoder.decode(imageSource);
                    String picturelUrl;
                    if (!decodedSource.startsWith("file://")) {
                        String name = null;
                        if ((name = AIScriptManager.aiProps.getProperties("imageAbsoluteURL")) == null && !objStyle.absoluteURL) {
                            final String[] str = imageSource.split("/");
                            filename = new StringBuilder();
                            int i = 1;
                            if (imageSource.toLowerCase().indexOf("http") != -1) {
                                i = 3;
                            }
                            for (int k = i; k < str.length; ++k) {
                                filename.append("/");
                                filename.append(str[k]);
                            }
                            picturelUrl = this.request.getURL() + filename.toString();
                        }
                        else {
                            picturelUrl = imageSource;
                        }
                    }
                    else {
                        final StringBuilder path = new StringBuilder();
                        path.append(this.request.getURL());
                        path.append(AIScriptManager.aiURL.getFlashCallTag());
                        if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
                            path.append("&nameTag=");
                        }
                        else {
                            path.append("?nameTag=");
                        }
                        path.append(decodedSource.substring(7));
                        picturelUrl = path.toString();
                    }
                    InputStream is = null;
                    byte[] imageBin = null;
                    ByteArrayOutputStream bout = null;
                    
                    // Local-resource mode here searches all web application resources, starting at
                    // "/", for a path ending in the last segment of the rebuilt path, rather than
                    // opening that path directly.
                    if (AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage") != null
                    		&& filename.length() != 0) {
                    	final String[] pathInfo = filename.toString().split("/"),
                    		fileName = pathInfo[pathInfo.length-1].split("/")
                    	;
                        final String filePath = "/",
                        endFileName = fileName[fileName.length - 1];
                        final ServletContext context = this.request.getPageContext().getServletContext();
                        is = this.findResourceStream(filePath, endFileName, context);
                        bout = new ByteArrayOutputStream(2048);
                        final byte[] buf = new byte[1024];
                        int len;
                        while ((len = is.read(buf, 0, 1024)) != -1) {
                            bout.write(buf, 0, len);
                        }
                        is.close();
                        imageBin = bout.toByteArray();
                    } else {
                        imageBin = HwpmlWriter2.downloadImage(picturelUrl, request.getRequest());
                    }
                    
                    if (imageBin == null) {
                        return null;
                    }
                    final String extension = imageSource.toLowerCase();
                    if (extension.indexOf(".jpg") != -1 || extension.indexOf(".jpeg") != -1) {
                        imgType = "jpg";
                    }
                    else if (extension.indexOf(".gif") != -1) {
                        imgType = "gif";
                    }
                    else if (extension.indexOf(".bmp") != -1) {
                        imgType = "bmp";
                    }
                    else if (extension.indexOf(".png") != -1) {
                        imgType = "png";
                    }
                    else if (extension.indexOf("aiflashprint") != -1) {
                        imgType = "png";
                    }
                    else {
                        imageBin = HwpmlWriter2.transcodeImage(imageBin, "jpg");
                        if (imageBin == null) {
                            return null;
                        }
                    }
                    imageData = new String(Base64.encode(imageBin), "UTF-8");
                }
            }
            else if (objStyle.binData.equals("stream")) {
                binDataType = 7;
                imageData = obj.getText().replace("\r\n", "");
                if ("".equals(imageData)) {
                    return null;
                }
            }
            else {
                if (objStyle.binData.equals("file")) {
                    return null;
                }
                binDataType = 9;
                binItemName = objStyle.binData;
                binItem = this.findBinItem(binItemName, 9);
                if (binItem == -1) {
                    final AIBinData binData = this.styleInfo.getBinData(objStyle.binData);
                    if (binData == null) {
                        return null;
                    }
                    imageData = binData.data;
                }
            }
            if (binItem == -1) {
                final BinItem item = new BinItem(binItemName, binDataType, imgType, imageData);
                this.binItems.add(item);
                binItem = this.binItems.size();
            }
        }
        int imageDrawWidth = obj.width;
        int imageDrawHeight = obj.height;
        // Only the horizontal alignment is used here. Vertical alignment is applied by writeTable
        // through the paragraph list.
        int imageAlignHorz = 0;
        if (objStyle.imgConstRate) {
            final BufferedImage image = this.decodeImage(imageData);
            if (image == null) {
                return null;
            }
            final double imageWidth = image.getWidth() * 72.0 / 96.0;
            final double imageHeight = image.getHeight() * 72.0 / 96.0;
            final double scale = imageScale(obj, image);
            imageDrawWidth = (int)(imageWidth * scale);
            imageDrawHeight = (int)(imageHeight * scale);
            final String imageString = imageAlignCode(objStyle.imgAlign);
            imageAlignHorz = Integer.parseInt(imageString.substring(0, 1));
        }
        
        final int 	hwpWidth = width * 100,
        hwpHeight = height * 100;
        this.buffer.setLength(0);
        // imageAlignHorz 0, 1 and 2 select templates 11 (Left), 12 (Center) and 13 (Right);
        // without keep-ratio it stays 0.
        this.buffer.append("<P ParaShape=\"").append(imageAlignHorz + 11).append("\">");
        this.buffer.append("<TEXT>\r\n");
        this.buffer.append("        <PICTURE>\r\n");
        // Here the style's type, not the object's type, decides whether the picture goes behind
        // text.
        boolean behindText = objStyle.type == 9;
        if (this.watermarkDrawn) {
            behindText = false;
        }
        if (objStyle.imgConstRate) {
            // As a character-anchored shape, the keep-ratio picture sits at offset 0,0 with its
            // scaled size.
            this.writeShapeAt(0, 0, imageDrawWidth, imageDrawHeight, behindText, true);
        }
        else {
            this.writeShapeObject(obj, behindText, true);
        }
        final AILinkInfo linkInfo = this.styleInfo.getLinkInfo(objStyle.link);
        final String linkURL = HwpmlWriter2.buildLinkUrl(linkInfo);
        HwpmlWriter2.appendShapeComponent(hwpWidth, hwpHeight, linkURL, this.buffer, false);
        this.buffer.append("          <IMAGERECT X0=\"0\" Y0=\"0\" X1=\"").append(hwpWidth);
        this.buffer.append("\" Y1=\"0\" X2=\"").append(hwpWidth).append("\" Y2=\"");
        this.buffer.append(hwpHeight).append("\" X3=\"0\" Y3=\"").append(hwpHeight).append("\"/>\r\n");
        this.buffer.append("          <IMAGECLIP Left=\"0\" Top=\"0\" Right=\"0\" Bottom=\"0\"/>\r\n");
        this.buffer.append("          <INSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
        this.buffer.append("          <IMAGE Bright=\"0\" Contrast=\"0\" Effect=\"RealPic\" BinItem=\"");
        this.buffer.append(binItem).append("\"/>\r\n");
        this.buffer.append("        </PICTURE>\r\n");
        this.buffer.append("    </TEXT></P>\r\n");
        // toString yields an independent String, so the caller can clear the shared buffer
        // afterwards.
        return this.buffer.toString();
    }
    
    /**
     * Decodes the Base64 text and reads it with ImageIO. Read errors log #2010 and give null.
     * ImageIO.read also returns null when no reader accepts the bytes, and callers treat both
     * cases alike by skipping the picture.
     */
    private BufferedImage decodeImage(final String imageData) {
        BufferedImage image = null;
        byte[] imageBin = Base64.decode(imageData.getBytes());
        InputStream is = new ByteArrayInputStream(imageBin);
        try {
            image = ImageIO.read(is);
        }
        catch (IOException ex) {
            this.logError("#2010 " + ex);
            return null;
        }
        return image;
    }
    
    /**
     * Converts the image's pixel size to object units at 72 per 96 and returns the smaller of the
     * two fit ratios, so the whole image fits inside the object. Example: 200 by 100 pixels is 150
     * by 75; in a 300 by 100 object the ratios are 2 and 1.333, so the result is 1.333.
     */
    private static double imageScale(final AIDrawObj obj, final BufferedImage image) {
        final double imageWidth = image.getWidth() * 72.0 / 96.0;
        final double imageHeight = image.getHeight() * 72.0 / 96.0;
        final double scaleWidth = obj.width / imageWidth;
        final double scaleHeight = obj.height / imageHeight;
        return (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
    }
    
    // Returns "horizontal,vertical" alignment; unknown codes fall back to centered.
    private static String imageAlignCode(final int alignCode) {
        // Codes 0 to 8 map to a horizontal value of code/3 and a vertical value of code%3, so 7
        // gives "2,1". Callers parse the first character and the part after the comma.
        String align;
        if (alignCode == 0) {
            align = "0,0";
        }
        else if (alignCode == 1) {
            align = "0,1";
        }
        else if (alignCode == 2) {
            align = "0,2";
        }
        else if (alignCode == 3) {
            align = "1,0";
        }
        else if (alignCode == 4) {
            align = "1,1";
        }
        else if (alignCode == 5) {
            align = "1,2";
        }
        else if (alignCode == 6) {
            align = "2,0";
        }
        else if (alignCode == 7) {
            align = "2,1";
        }
        else if (alignCode == 8) {
            align = "2,2";
        }
        else {
            align = "1,1";
        }
        return align;
    }
    
    /**
     * Writes a line from the object's top-left corner to its bottom-right, or from top-right to
     * bottom-left when the style is flipped. Example: a flipped 30 by 20 line runs from (3000,0)
     * to (0,2000). A hidden style writes nothing.
     */
    private void writeLine(final AIDrawObj obj) throws IOException {
        final int width = obj.getWidth();
        final int height = obj.getHeight();
        final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(obj.style);
        if (!objStyle.show) {
            return;
        }
        int startX = objStyle.flip ? (width * 100) : 0;
        int endX = objStyle.flip ? 0 : (width * 100);
        int endY = height * 100;
        boolean fadeIn = false;
        // When either width or height is zero, the end point is set to (100,100) and
        // appendShapeComponent receives its last flag as true.
        if (width == 0 || height == 0) {
            fadeIn = true;
            endX = (endY = 100);
        }
        this.buffer.setLength(0);
        this.buffer.append("    <P><TEXT>\r\n");
        this.buffer.append("        <LINE StartX=\"").append(startX);
        this.buffer.append("\" StartY=\"0\" EndX=\"").append(endX);
        this.buffer.append("\" EndY=\"").append(endY);
        this.buffer.append("\" IsReverseHV=\"false\">\r\n");
        // The SHAPEOBJECT is appended before the first flush, so the LINE opening and its
        // placement go out together.
        this.writeShapeObject(obj, false, false);
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
        this.buffer.setLength(0);
        this.buffer.append("          <DRAWINGOBJECT>\r\n");
        HwpmlWriter2.appendShapeComponent(width * 100, height * 100, null, this.buffer, fadeIn);
        this.writeLineShape(objStyle);
        this.buffer.append("          </DRAWINGOBJECT>\r\n");
        this.buffer.append("        </LINE>\r\n");
        this.buffer.append("    </TEXT></P>\r\n");
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
    }
    
    /**
     * Writes a rectangle, rounded for type 2, with an optional fill and text. The text is built
     * first into its own string. A hidden style writes nothing.
     */
    private void writeRectangle(final AIDrawObj obj) throws IOException {
        final AIObjectStyle objStyle = this.styleInfo.getObjectStyle(obj.style);
        if (!objStyle.show) {
            return;
        }
        final int width = obj.getWidth();
        final int height = obj.getHeight();
        final String text = obj.getText();
        String bufferRectangle = null;
        if (text != null && text.length() > 0) {
            final AIParaShape ps = this.styleInfo.getParaShape(objStyle.paraShape);
            if (request.hwpTableProtect) bufferRectangle = this.cellText(obj, ps, objStyle.charShape, false, objStyle.vertAlign);
            else bufferRectangle = this.plainText(obj, ps, objStyle.charShape, false, objStyle.vertAlign);
        }
        int roundRatio = 0;
        // The rounding ratio is arcSize*100 divided by twice the width when the width is the
        // smaller side, and by the height otherwise, capped at 50. Example: arcSize 10 on a 40 by
        // 60 box gives 1000/80 = 12; on an 80 by 40 box it gives 1000/40 = 25. A zero divisor
        // throws ArithmeticException, which writeObject logs.
        if (obj.getType() == 2) {
            final int arcSize = objStyle.arcSize * 100;
            if (width < height) {
                roundRatio = arcSize / (width << 1);
            }
            else {
                roundRatio = arcSize / height;
            }
            if (roundRatio > 50) {
                roundRatio = 50;
            }
        }
        this.buffer.setLength(0);
        this.buffer.append("    <P><TEXT>\r\n");
        this.buffer.append("        <RECTANGLE Ratio=\"").append(roundRatio);
        this.buffer.append("\" X0=\"0\" Y0=\"0\" X1=\"").append(width * 100);
        this.buffer.append("\" Y1=\"0\" X2=\"").append(width * 100);
        this.buffer.append("\" Y2=\"").append(height * 100);
        this.buffer.append("\" X3=\"0\" Y3=\"").append(height * 100).append("\">\r\n");
        this.writeShapeObject(obj, false, false);
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
        this.buffer.setLength(0);
        this.buffer.append("          <DRAWINGOBJECT>\r\n");
        HwpmlWriter2.appendShapeComponent(width * 100, height * 100, null, this.buffer, false);
        this.writeLineShape(objStyle);
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
        this.buffer.setLength(0);
        // A fill color of -1 means no FILLBRUSH.
        if (objStyle.fillColor != -1) {
            this.buffer.append("            <FILLBRUSH><WINDOWBRUSH FaceColor=\"");
            this.buffer.append(objStyle.fillColor).append("\" HatchColor=\"0\"/></FILLBRUSH>\r\n");
        }
        // Text goes into a DRAWTEXT with fixed margins, inside a PARALIST opened by
        // appendParaListStart.
        if (bufferRectangle != null) {
            this.buffer.append("            <DRAWTEXT LastWidth=\"").append(width * 100);
            this.buffer.append("\">\r\n              <TEXTMARGIN Left=\"200\" Right=\"200\" Top=\"141\" Bottom=\"141\"/>\r\n");
            final AIParaShape ps = this.styleInfo.getParaShape(objStyle.paraShape);
            HwpmlWriter2.appendParaListStart(objStyle.lineWrap, objStyle.vertAlign, this.buffer, ps);
            this.buffer.append(bufferRectangle);
            this.buffer.append("              </PARALIST>\r\n");
            this.buffer.append("            </DRAWTEXT>\r\n");
        }
        this.buffer.append("          </DRAWINGOBJECT>\r\n");
        this.buffer.append("        </RECTANGLE>\r\n");
        this.buffer.append("    </TEXT></P>\r\n");
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
    }
    
    /**
     * Writes HEAD once all resources are known: the section count, the document date and settings,
     * then the MAPPINGTABLE lists in a fixed order. That order is binary items (only if any), font
     * faces, border fills, char shapes, the fixed tab and numbering lists, and paragraph shapes.
     */
    private void writeHead() throws IOException {
        this.buffer.setLength(0);
        this.buffer.append("<HEAD SecCnt=\"");
        this.buffer.append(this.sectionCount);
        this.buffer.append("\">\r\n");
        this.buffer.append("  <DOCSUMMARY><DATE>" + HwpmlWriter2.currentTimestamp() + "</DATE></DOCSUMMARY>\r\n");
        this.buffer.append("  <DOCSETTING>\r\n    <BEGINNUMBER Page=\"1\" Footnote=\"1\" Endnote=\"1\" Picture=\"1\" Table=\"1\" Equation=\"1\"/><CARETPOS List=\"0\" Para=\"0\" Pos=\"0\"/>\r\n  </DOCSETTING>\r\n");
        this.buffer.append("  <MAPPINGTABLE>\r\n");
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
        if (this.binItems.size() > 0) {
            this.writeBinDataList();
        }
        this.writeFontFaces();
        this.writeBorderFills();
        this.writeCharShapes();
        this.out.write(HwpmlWriter2.tabDefList);
        this.out.write(HwpmlWriter2.numberingList);
        // PARASHAPELIST Count is the final size of paraShapes, which includes every shape derived
        // while writing cells. These lines encode with the platform default charset; the shape
        // text they write is ASCII.
        out.write(String.format("    <PARASHAPELIST Count=\"%d\">\n", this.paraShapes.size()).getBytes());
        for (String ps : this.paraShapes) {
			out.write(ps.getBytes());
		}
        out.write("    </PARASHAPELIST>\r\n".getBytes());
        this.buffer.setLength(0);
        this.buffer.append("  </MAPPINGTABLE>\r\n");
        this.buffer.append("</HEAD>\r\n");
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
    }
    
    /**
     * Writes each binary item's Base64 text as a BINDATA element. Ids run from 1 in list order,
     * matching findBinItem and BINDATALIST. Size is the byte length of the Base64 text, not of the
     * decoded image.
     */
    private void writeTail() throws IOException {
        this.out.write("<TAIL>\r\n  <BINDATASTORAGE>\r\n".getBytes("UTF-8"));
        int id = 1;
        for (int size = this.binItems.size(), i = 0; i < size; ++i) {
            final BinItem item = this.binItems.get(i);
            final byte[] data = item.data.getBytes("UTF-8");
            this.out.write(("    <BINDATA Size=\"" + data.length + "\" Encoding=\"Base64\" Compress=\"false\" Id=\"" + id++ + "\">").getBytes("UTF-8"));
            this.out.write(data);
            this.out.write("</BINDATA>\r\n".getBytes("UTF-8"));
        }
        this.out.write("  </BINDATASTORAGE>\r\n</TAIL>\r\n".getBytes("UTF-8"));
    }
    
    /**
     * Appends a SHAPEOBJECT to the buffer without flushing, sized by the object and placed on the
     * paper at its top-left corner, both times 100, and uses up one shapeId. treatAsChar anchors
     * the shape like a character, which is how cell pictures are placed. behindText chooses
     * BehindText over InFrontOfText.
     */
    private void writeShapeObject(final AIDrawObj obj, final boolean behindText, final boolean treatAsChar) {
        final String textWrap = behindText ? "BehindText" : "InFrontOfText";
        this.buffer.append("          <SHAPEOBJECT InstId=\"").append(this.shapeId);
        this.buffer.append("\" ZOrder=\"").append(this.shapeId++);
        if (request.hwpTableProtect) this.buffer.append("\" NumberingType=\"Figure\" TextWrap=\"" + textWrap + "\" Lock=\"true\">\r\n");
        else this.buffer.append("\" NumberingType=\"Figure\" TextWrap=\"" + textWrap + "\" Lock=\"false\">\r\n");
        this.buffer.append("            <SIZE Width=\"").append(obj.getWidth() * 100);
        this.buffer.append("\" Height=\"").append(obj.getHeight() * 100);
        if (request.hwpTableProtect) this.buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"true\"/>\r\n");
        else this.buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"false\"/>\r\n");
        if (treatAsChar) this.buffer.append("            <POSITION TreatAsChar=\"true\" VertRelTo=\"Paper\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\"");
        else this.buffer.append("            <POSITION TreatAsChar=\"false\" VertRelTo=\"Paper\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\"");
        this.buffer.append(obj.getTop() * 100);
        this.buffer.append("\" HorzOffset=\"").append(obj.getLeft() * 100);
        this.buffer.append("\" AllowOverlap=\"true\"/>\r\n");
        this.buffer.append("            <OUTSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
        this.buffer.append("          </SHAPEOBJECT>\r\n");
    }
    
	/**
	 * Writes the same element as writeShapeObject but with an explicit position and size.
	 * Keep-ratio pictures use it because their drawn box differs from the object's bounds.
	 */
	private void writeShapeAt(final int x, final int y, final int width, final int height, final boolean behindText, final boolean treatAsChar) {
		final String textWrap = behindText ? "BehindText" : "InFrontOfText";
		this.buffer.append("          <SHAPEOBJECT InstId=\"").append(
				this.shapeId);
		this.buffer.append("\" ZOrder=\"").append(this.shapeId++);
		if (this.request.hwpTableProtect)
			this.buffer
			.append("\" NumberingType=\"Figure\" TextWrap=\"" + textWrap + "\" Lock=\"true\">\r\n");
		else
			this.buffer
			.append("\" NumberingType=\"Figure\" TextWrap=\"" + textWrap + "\" Lock=\"false\">\r\n");

		this.buffer.append("            <SIZE Width=\"").append(width * 100);
		this.buffer.append("\" Height=\"").append(height * 100);
		if (this.request.hwpTableProtect)
			this.buffer
			.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"true\"/>\r\n");
		else
			this.buffer
			.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"false\"/>\r\n");

		if (treatAsChar)
			this.buffer
			.append("            <POSITION TreatAsChar=\"true\" VertRelTo=\"Paper\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\"");
		else
			this.buffer
			.append("            <POSITION TreatAsChar=\"false\" VertRelTo=\"Paper\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\"");

		this.buffer.append(y * 100);
		this.buffer.append("\" HorzOffset=\"").append(x * 100);
		this.buffer.append("\" AllowOverlap=\"true\"/>\r\n");
		this.buffer
		.append("            <OUTSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
		this.buffer.append("          </SHAPEOBJECT>\r\n");
	}

    /**
     * Appends the LINESHAPE for the style's borderShape: the color, plus the width and style names
     * from HwpmlWriter2, with a flat end cap.
     */
    private void writeLineShape(final AIObjectStyle objStyle) {
        final AIBorderShape lineShape = this.styleInfo.getBorderShape(objStyle.borderShape);
        this.buffer.append("            <LINESHAPE Color=\"").append(lineShape.lineColor);
        this.buffer.append("\" Width=\"").append(HwpmlWriter2.borderWidthName(lineShape, true));
        this.buffer.append("\" Style=\"").append(HwpmlWriter2.lineStyleName(lineShape.type));
        this.buffer.append("\" EndCap=\"Flat\"/>\r\n");
    }
    
    /**
     * Lists each binary item as an embedded BINITEM with its format. BinData numbering starts at 1
     * and matches writeTail.
     */
    private void writeBinDataList() throws IOException {
        final int total = this.binItems.size();
        int i = 1;
        this.out.write(("    <BINDATALIST Count=\"" + total + "\">\r\n").getBytes("UTF-8"));
        for (int j = 0; j < total; ++j) {
            final BinItem obj = this.binItems.get(j);
            this.out.write(("      <BINITEM Type=\"Embedding\" BinData=\"" + i++ + "\" Format=\"" + obj.format + "\"/>\r\n").getBytes("UTF-8"));
        }
        this.out.write("    </BINDATALIST>\r\n".getBytes("UTF-8"));
    }
    
    /**
     * Writes the same font list once for each of the seven language groups, so a font's list
     * position is its Id in every group. This lets a char shape use one fontface index for all
     * seven groups. TYPEINFO is fixed.
     */
    private void writeFontFaces() throws IOException {
        final StringBuilder buf = new StringBuilder();
        final int numFont = this.styleInfo.fontFaces.size();
        for (int i = 0; i < numFont; ++i) {
            buf.append("        <FONT Id=\"").append(i);
            buf.append("\" Type=\"ttf\" Name=\"").append(this.styleInfo.fontFaces.get(i));
            buf.append("\">\r\n");
            buf.append("          <TYPEINFO FamilyType=\"2\" SerifStyle=\"3\" Weight=\"6\" Proportion=\"0\" Contrast=\"0\" StrokeVariation=\"1\" ArmStyle=\"1\" Letterform=\"1\" Midline=\"1\" XHeight=\"1\"/>\r\n        </FONT>\r\n");
        }
        final byte[] fontFaces = buf.toString().getBytes("UTF-8");
        this.out.write("    <FACENAMELIST>\r\n".getBytes("UTF-8"));
        final String[] tags = { "Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User" };
        final String[] array = tags;
        for (int length = array.length, j = 0; j < length; ++j) {
            final String tag = array[j];
            this.buffer.setLength(0);
            this.buffer.append("      <FONTFACE Lang=\"").append(tag);
            this.buffer.append("\" Count=\"").append(numFont).append("\">\r\n");
            this.out.write(this.buffer.toString().getBytes("UTF-8"));
            this.out.write(fontFaces);
            this.out.write("      </FONTFACE>\r\n".getBytes("UTF-8"));
        }
        this.out.write("    </FACENAMELIST>\r\n".getBytes("UTF-8"));
    }
    
    /**
     * Writes each border fill set; Ids start at 1 in list order, matching the +1 used for cells.
     */
    private void writeBorderFills() throws IOException {
        final int count = this.borderFills.size();
        this.buffer.setLength(0);
        this.buffer.append("    <BORDERFILLLIST Count=\"").append(count);
        this.buffer.append("\">\r\n");
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
        int id = 1;
        for (final BorderSet info : this.borderFills) {
            int slash = 0;
            int bslash = 0;
            // Diagonal mode 1 sets BackSlash to 2, mode 2 sets Slash to 2, and mode 3 sets both.
            if (info.diagonalMode == 1) {
                bslash = 2;
            }
            else if (info.diagonalMode == 2) {
                slash = 2;
            }
            else if (info.diagonalMode == 3) {
                bslash = 2;
                slash = 2;
            }
            this.buffer.setLength(0);
            this.buffer.append("      <BORDERFILL Id=\"").append(id++);
            this.buffer.append("\" ThreeD=\"false\" Shadow=\"false\" Slash=\"").append(slash);
            this.buffer.append("\" BackSlash=\"").append(bslash);
            this.buffer.append("\" CrookedSlash=\"0\">\r\n");
            this.buffer.append("        <LEFTBORDER Type=\"").append(HwpmlWriter2.lineStyleName(info.leftBorder.type));
            this.buffer.append("\" Width=\"").append(HwpmlWriter2.borderWidthName(info.leftBorder, false));
            this.buffer.append("\" Color=\"").append(info.leftBorder.lineColor).append("\"/>\r\n");
            this.buffer.append("        <RIGHTBORDER Type=\"").append(HwpmlWriter2.lineStyleName(info.rightBorder.type));
            this.buffer.append("\" Width=\"").append(HwpmlWriter2.borderWidthName(info.rightBorder, false));
            this.buffer.append("\" Color=\"").append(info.rightBorder.lineColor).append("\"/>\r\n");
            this.buffer.append("        <TOPBORDER Type=\"").append(HwpmlWriter2.lineStyleName(info.topBorder.type));
            this.buffer.append("\" Width=\"").append(HwpmlWriter2.borderWidthName(info.topBorder, false));
            this.buffer.append("\" Color=\"").append(info.topBorder.lineColor).append("\"/>\r\n");
            this.buffer.append("        <BOTTOMBORDER Type=\"").append(HwpmlWriter2.lineStyleName(info.bottomBorder.type));
            this.buffer.append("\" Width=\"").append(HwpmlWriter2.borderWidthName(info.bottomBorder, false));
            this.buffer.append("\" Color=\"").append(info.bottomBorder.lineColor).append("\"/>\r\n");
            // Any mode other than 0 adds a DIAGONAL, always drawn with the slash border's type,
            // width and color.
            if (info.diagonalMode != 0) {
                this.buffer.append("        <DIAGONAL Type=\"").append(HwpmlWriter2.lineStyleName(info.slashBorder.type));
                this.buffer.append("\" Width=\"").append(HwpmlWriter2.borderWidthName(info.slashBorder, false));
                this.buffer.append("\" Color=\"").append(info.slashBorder.lineColor).append("\"/>\r\n");
            }
            // The value stored as mergeIndex is written as the fill's face color; -1 means no
            // FILLBRUSH.
            if (info.mergeIndex != -1) {
                this.buffer.append("        <FILLBRUSH><WINDOWBRUSH FaceColor=\"");
                this.buffer.append(info.mergeIndex).append("\" HatchColor=\"0\"/></FILLBRUSH>\r\n");
            }
            this.buffer.append("      </BORDERFILL>\r\n");
            this.out.write(this.buffer.toString().getBytes("UTF-8"));
        }
        this.out.write("    </BORDERFILLLIST>\r\n".getBytes("UTF-8"));
    }
    
    /**
     * Count is the style info's char shapes plus four fixed shapes from
     * HwpmlWriter2.charShapeList, which take Ids 0 to 3. Style char shape i gets Id i+4, the
     * offset used wherever a CharShape is referenced.
     */
    private void writeCharShapes() throws IOException {
        final int csCount = this.styleInfo.charShapes.size();
        this.buffer.setLength(0);
        this.buffer.append("    <CHARSHAPELIST Count=\"");
        this.buffer.append(csCount + 4);
        this.buffer.append("\">\r\n");
        this.out.write(this.buffer.toString().getBytes("UTF-8"));
        this.out.write(HwpmlWriter2.charShapeList);
        if (csCount > 0) {
            int id = 4;
            for (final AICharShape cs : this.styleInfo.charShapes) {
                int hwpCharHeight;
                // For one particular font face name, given as Unicode escapes, and without
                // useHeight, the height is scaled by 32/43 with integer division before the times
                // 100. Height 10 then gives 320/43 = 7 and 700; in every other case height 10
                // gives 1000.
                if (!cs.useHeight && this.styleInfo.getFontFace(cs.fontface).equals("\ub9d1\uc740 \uace0\ub515")) {
                    hwpCharHeight = (cs.height << 5) / 43 * 100;
                }
                else {
                    hwpCharHeight = cs.height * 100;
                }
                this.buffer.setLength(0);
                this.buffer.append("      <CHARSHAPE Id=\"").append(id++);
                this.buffer.append("\" Height=\"").append(hwpCharHeight);
                this.buffer.append("\" TextColor=\"").append(cs.fontColor);
                this.buffer.append("\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n");
                this.buffer.append("        <FONTID Hangul=\"").append(cs.fontface);
                this.buffer.append("\" Latin=\"").append(cs.fontface);
                this.buffer.append("\" Hanja=\"").append(cs.fontface);
                this.buffer.append("\" Japanese=\"").append(cs.fontface);
                this.buffer.append("\" Other=\"").append(cs.fontface);
                this.buffer.append("\" Symbol=\"").append(cs.fontface);
                this.buffer.append("\" User=\"").append(cs.fontface);
                this.buffer.append("\"/>\r\n");
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
                String relSize = "100";
                String offset = "0";
                // fontScript 1 writes relative size 70 and offset 25, fontScript 2 writes 70 and
                // -50, and anything else writes 100 and 0, for all seven language groups.
                if (cs.fontScript == 1) {
                    relSize = "70";
                    offset = "25";
                }
                else if (cs.fontScript == 2) {
                    relSize = "70";
                    offset = "-50";
                }
                // Character spacing for every group comes from the request's hwpCharSpacing.
                final String offsetScale = String.format("        <RATIO Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n        <CHARSPACING Hangul=\"%s\" Latin=\"%s\" Hanja=\"%s\" Japanese=\"%s\" Other=\"%s\" Symbol=\"%s\" User=\"%s\"/>\r\n        <RELSIZE Hangul=\"%s\" Latin=\"%s\" Hanja=\"%s\" Japanese=\"%s\" Other=\"%s\" Symbol=\"%s\" User=\"%s\"/>\r\n        <CHAROFFSET Hangul=\"%s\" Latin=\"%s\" Hanja=\"%s\" Japanese=\"%s\" Other=\"%s\" Symbol=\"%s\" User=\"%s\"/>\r\n", new Object[] { this.request.hwpCharSpacing, this.request.hwpCharSpacing, this.request.hwpCharSpacing, this.request.hwpCharSpacing, this.request.hwpCharSpacing, this.request.hwpCharSpacing, this.request.hwpCharSpacing, relSize, relSize, relSize, relSize, relSize, relSize, relSize, offset, offset, offset, offset, offset, offset, offset });
                this.out.write(offsetScale.getBytes("UTF-8"));
                this.buffer.setLength(0);
                if (cs.italic) {
                    this.buffer.append("        <ITALIC/>\r\n");
                }
                if (cs.bold) {
                    this.buffer.append("        <BOLD/>\r\n");
                }
                // The underline is drawn in the text color.
                if (cs.underline) {
                    this.buffer.append("        <UNDERLINE Type=\"Bottom\" Shape=\"Solid\" Color=\"");
                    this.buffer.append(cs.fontColor).append("\"/>\r\n");
                }
                this.buffer.append("      </CHARSHAPE>\r\n");
                this.out.write(this.buffer.toString().getBytes("UTF-8"));
            }
        }
        this.out.write("    </CHARSHAPELIST>\r\n".getBytes("UTF-8"));
    }
    
    /**
     * Builds a BorderSet from the border shape indices and the fill color. It returns the index of
     * the first set in borderFills that bordersEqual matches, or appends the new set and returns
     * the new last index. Callers add one to get the BORDERFILL Id, so a set matching the seeded
     * DEFAULT returns 1 and is written as BorderFill 2.
     */
    private int borderFillId(final int left, final int top, final int right, final int bottom, final int slash, final int bslash, final int fillColor) {
        final BorderSet input = new BorderSet(this.styleInfo.getBorderShape(left), this.styleInfo.getBorderShape(top), this.styleInfo.getBorderShape(right), this.styleInfo.getBorderShape(bottom), this.styleInfo.getBorderShape(slash), this.styleInfo.getBorderShape(bslash), fillColor);
        for (int i = 0, size = this.borderFills.size(); i < size; ++i) {
            if (BorderSet.bordersEqual(input, this.borderFills.get(i))) {
                return i;
            }
        }
        this.borderFills.add(input);
        return this.borderFills.size() - 1;
    }
    
    // Depth-first search of the web application resources for a path ending with fileName.
    private InputStream findResourceStream(final String filePath, final String fileName, final ServletContext context) {
        // Each directory's own entries are checked before any subdirectory is searched. The first
        // path ending with fileName wins; because endsWith also matches longer names, "logo.png"
        // matches "/img/mylogo.png". Returns null when getResourcePaths lists nothing.
        final Set paths = context.getResourcePaths(filePath);
        if (paths == null) {
            return null;
        }
        final List<String> toVisit = new ArrayList<String>(paths.size());
        for (Object entry : paths) {
            final String sub = (String) entry;
            if (sub.endsWith(fileName)) {
                return context.getResourceAsStream(sub);
            }
            // Only entries ending in '/' are directories to descend into; non-matching files are
            // skipped.
            if (sub.charAt(sub.length() - 1) != '/') {
                continue;
            }
            toVisit.add(sub);
        }
        for (final String sub : toVisit) {
            final InputStream strm = this.findResourceStream(sub, fileName, context);
            if (strm != null) {
                return strm;
            }
        }
        return null;
    }
    
    /**
     * Prefixes every message with "AItoHwp " and logs it at error level through the request's
     * logger.
     */
    private void logError(final Object msg) {
        this.logger.error("AItoHwp " + msg);
    }
    
    /**
     * Searches from the given row and column, upward and leftward, for the first non-null cell
     * whose span covers the point, then moves topLeft to that cell's origin. Example: a cell at
     * (0,0) spanning 2 rows and 2 columns covers point (1,1), so topLeft becomes (0,0). Returns
     * null when no cell covers the point or either index is negative.
     */
    private static AICellObj findCellAt(final List<List<AICellObj>> cells, final Point topLeft) {
        for (int row = topLeft.y; row >= 0; --row) {
            final List<AICellObj> rowList = cells.get(row);
            for (int col = topLeft.x; col >= 0; --col) {
                final AICellObj cell = rowList.get(col);
                if (cell != null && topLeft.y < row + cell.getRowSpan() && topLeft.x < col + cell.getColSpan()) {
                    topLeft.x = col;
                    topLeft.y = row;
                    return cell;
                }
            }
        }
        return null;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the same throwable object is thrown unchanged.
        // The declared RuntimeException return type only lets callers write "throw" in front of
        // the call.
        throw (T) thrown;
    }
}
