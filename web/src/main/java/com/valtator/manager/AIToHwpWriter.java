/*
 * Streams a report, page by page, as an HWPML XML document into the servlet response. convert sets
 * the download headers, then writePage opens sections or page breaks and calls writeTable for each
 * table, which writes the cells and hands floating shapes and images to writeDrawObj and its
 * helpers. While the body is written, char shapes, border fills, paragraph shapes and embedded
 * binary items pile up in styleInfo and in this object's lists, so writeHead and writeTail run
 * only after the body is closed. Most writers share the one buffer field as scratch space, and
 * nextShapeId numbers every shape in write order.
 */
package com.valtator.manager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * When convert finishes or fails, releaseState has set styleInfo, buffer and binItems to null, so
 * a second convert call on the same instance would find styleInfo null.
 */
public final class AIToHwpWriter
{
    private AIScriptManager scriptManager;
    private AIStyleInfo styleInfo;
    private AIBandInfo bandInfo;
    /**
     * Paper index of the section now open; -1 until the first table of the document is written,
     * which is how writePage knows there is no earlier SECTION to close.
     */
    private int lastPaperIndex = -1;
    /**
     * Counts the SECTION elements opened; each new one takes the current value as its Id, and
     * writeHead reports the final count in SecCnt.
     */
    private int sectionCount = 0;
    /**
     * Shared by writeTable, writeShapeObject and the constant-rate image path: each shape takes
     * the value as both InstId and ZOrder and then bumps it, so later shapes stack above earlier
     * ones.
     */
    private int nextShapeId = 1;
    private AIreqres request;
    private Logger logger;
    private OutputStream out;
    /**
     * Scratch builder reused by most writers: each clears it, appends XML and writes it to out.
     * writeShapeObject and writeLineShape only append, so their caller must write the buffer
     * afterwards; writeVerticalGap and writeFontFaces use builders of their own.
     */
    private StringBuilder buffer;
    /**
     * Positions 0 and 1 hold the two fixed sets added in convert; every new distinct set from
     * addBorderFill is appended, and the written BORDERFILL Id is the position + 1.
     */
    private List<BorderSet> borderFills;
    /**
     * Embedded images, barcodes and charts in insertion order; position + 1 is both the BinItem
     * number an IMAGE refers to and the BINDATA Id written in writeTail.
     */
    private List<BinItem> binItems;
    /**
     * Set by writeTable when a watermark image is held back and reset at the start of each page;
     * writePage then writes that image last, and writeDrawObj reads the flag to keep type 9 images
     * out of the behind-text layer.
     */
    private boolean hasWatermark = false;

    /**
     * Fixed paragraph shapes, copied into paraShapes at the start of convert so the array position
     * equals the Id attribute. Body paragraphs use 14 (line spacing 150) for gap lines and 15 or
     * 16 (spacing 100 or 0) to carry tables; cell and shape text uses 11 + align, so align 0, 1
     * and 2 select 11, 12 and 13, the left, center and right shapes at spacing 140.
     */
    private String [] paraShapeTemplates =
    {
        "      <PARASHAPE Id=\"0\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"1\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"-2624\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"130\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"2\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"20\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"3\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"1\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"4\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"2\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"5\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"3\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\"  LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"6\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"4\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"7\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"5\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"8\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"Outline\" Heading=\"0\" Level=\"6\" TabDef=\"1\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"9\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"20\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"3000\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"160\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"10\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"2\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"false\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"150\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"11\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"140\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"12\" Align=\"Center\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"140\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"13\" Align=\"Right\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"140\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"14\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"150\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"15\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"100\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n",
        "      <PARASHAPE Id=\"16\" Align=\"Left\" VerAlign=\"Baseline\" HeadingType=\"None\" Heading=\"0\" Level=\"0\" TabDef=\"0\" BreakLatinWord=\"KeepWord\" BreakNonLatinWord=\"true\" Condense=\"0\" WidowOrphan=\"false\" KeepWithNext=\"false\" KeepLines=\"false\" PageBreakBefore=\"false\" FontLineHeight=\"false\" SnapToGrid=\"true\">\r\n" +
        "        <PARAMARGIN Indent=\"0\" Left=\"0\" Right=\"0\" Prev=\"0\" Next=\"0\" LineSpacingType=\"Percent\" LineSpacing=\"0\"/>\r\n" +
        "        <PARABORDER BorderFill=\"0\" OffsetLeft=\"0\" OffsetRight=\"0\" OffsetTop=\"0\" OffsetBottom=\"0\" Connect=\"false\" IgnoreMargin=\"false\"/>\r\n" +
        "      </PARASHAPE>\r\n"
    };
    /**
     * Starts empty, receives the templates in convert, then grows by one entry whenever text needs
     * a line spacing other than 140; writeHead writes the whole list, so its final size is the
     * PARASHAPELIST count.
     */
    private List<String> paraShapes;

    /**
     * Only stores the collaborators and reads the logger; the output stream, the lists and the
     * paragraph shapes are set up in convert.
     */
    public AIToHwpWriter(AIScriptManager scriptManager, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres request)
    {
        this.scriptManager = scriptManager;
        this.styleInfo = styleInfo;
        this.bandInfo = bandInfo;
        this.request = request;
        logger = request.getLogger();

        // Only the exact string false turns off styleInfo.enabled; any other value leaves the flag
        // as it was.
        if (this.request.getParam("trim_ellipsis").equals("false"))
        {
            this.styleInfo.enabled = false;
        }

        paraShapes = new ArrayList<String>();
    }

    @SneakyThrows
    public final void convert()
    {
        logDebug("started");
        
        // Filled here rather than in the constructor, so Ids 0 to 16 are the fixed templates and
        // shapes appended while the body is written start at 17.
        for (String paraShape : paraShapeTemplates)
        {
            paraShapes.add(paraShape);
        }

        // A parameter value of the literal text null means there is no file name, and then no
        // Content-Disposition header is sent at all.
        String filename = request.getParam("hwpsavename");
        if( !filename.equals("null") )
        {
            // Only the last path segment becomes the file name, e.g. reports/2/sales.hwp gives
            // sales.hwp.
            String [] strSplit = filename.split("/");

            String contentDis = "attachment; filename=";
            // For Firefox and Safari the name's bytes in the platform default charset are reread
            // as Latin-1 and put raw into the header; any other browser gets a URL-encoded UTF-8
            // name with each + turned back into a space.
            if( request.getBrowser().indexOf("Firefox") != -1 )
            {
                contentDis = contentDis + new String(strSplit[strSplit.length-1].getBytes(), "latin1");

            }
            else if( request.getBrowser().indexOf("Safari") != -1 )
            {
                contentDis = contentDis + new String(strSplit[strSplit.length-1].getBytes(), "latin1");

            }
            else
            {
                contentDis = contentDis + URLEncoder.encode(strSplit[strSplit.length-1],"utf-8").replaceAll( "\\+", " " );

            }
            // line breaks in the file name must not reach the response header
            contentDis = contentDis.replaceAll( "[\\r\\n]", "" );
            request.getResponse().setHeader("Content-Disposition", contentDis);
        }


        // Sent as a generic binary download, and the fileDownloadToken cookie is set to success
        // before any body bytes are written.
        request.getResponse().setContentType("application/octet-stream");
        request.getResponse().setHeader("Set-Cookie", "fileDownloadToken=success; Path=/");

        // From here everything goes straight to the response stream: the fixed header bytes, then
        // BODY, then HEAD and TAIL, then the closing root tag.
        out = request.getResponse().getOutputStream();
        buffer = new StringBuilder();
        out.write(HwpXmlUtil.headerXml);

        // 1: default border fill(1st), 2: none border fill(2nd)
        borderFills = new ArrayList<BorderSet>();
        // writeTable's TABLE element uses Id 1 and the filler cell for an empty row uses Id 2, so
        // both rely on this order.
        borderFills.add(BorderSet.DEFAULT);
        borderFills.add(BorderSet.NONE);

        binItems = new ArrayList<BinItem>();

        // Pages are fetched by 1-based number from the script manager.
        int pageCount = scriptManager.getPageSize();
        for (int i = 0; i < pageCount; i++)
        {
            AIPage page = scriptManager.getPage(i + 1);

            // With report store type 0 the page's objects are first laid out into tables by
            // CreateTable; a page with no objects skips this step.
            if (scriptManager.getReportStoreType() == 0 && !page.objects.isEmpty())
            {
                page.CreateTable(styleInfo, bandInfo, pageCount, true);
            }

            // On a failure the message is logged, the shared state is released and the exception
            // rethrown, so the rest of the document is never written.
            try
            {
                writePage(page);
            }
            catch (Exception e)
            {
                logError(e.getMessage());
                releaseState();
                throw e;
            }

            // Each page is closed right after it is written, before the next one is fetched.
            page.close();
        }

        // Closes the last SECTION left open by writePage, and the BODY; only now are the collected
        // mapping tables complete.
        out.write("  </SECTION>\r\n</BODY>\r\n".getBytes("UTF-8"));

        // HEAD follows BODY because the char shapes, border fills, paragraph shapes and bin items
        // it lists were gathered while the body was written.
        writeHead();
        // The TAIL with BINDATASTORAGE is written only when at least one image, chart or barcode
        // was registered.
        if (binItems.size() > 0)
        {
            writeTail();
        }

        out.write("</HWPML>".getBytes("UTF-8"));

        // The finally block makes releaseState run even if flush or close throws.
        try
        {
            out.flush();
            out.close();
        }
        finally
        {
            releaseState();
        }

        logDebug("ended");
    }

    /**
     * Drops the shared builder, the style data and the bin items; any writer that touches them
     * afterwards would fail, so this runs only once conversion has ended.
     */
    private void releaseState()
    {
        buffer = null;
        styleInfo = null;
        binItems = null;
    }

    /**
     * Writes every table of one page in order. The first table decides whether the page opens a
     * new SECTION (paper index changed) or continues the current one after a page break, and
     * writes the spacing from the top margin down to that table; later tables are separated by gap
     * paragraphs unless hwpTableProtect is set. A watermark image held back by writeTable is
     * written after the loop. A page without tables writes nothing.
     */
    private void writePage(AIPage page) throws IOException
    {
        boolean isFirstTable = true;
        int lastTableBottom = 0;
        boolean isFirstInSection = true;

        // Reset per page so a watermark found on an earlier page does not carry over.
        hasWatermark = false;

        for (ListIterator<AITable> tblItr = page.getTableIterator(); tblItr.hasNext();)
        {
            AITable table = tblItr.next();

            if (isFirstInSection)
            {
                AIPaperInfo paperInfo = styleInfo.getPaperInfo(page.getPaperInfo());
                // A change of paper index against the last section starts a new section;
                // isPrevSection is false only for the very first section, which has nothing before
                // it to close.
                boolean isNextSection = lastPaperIndex != page.getPaperInfo();
                boolean isPrevSection = isNextSection && lastPaperIndex != -1;
                if (isNextSection)
                {
                    lastPaperIndex = page.getPaperInfo();
                }

                buffer.setLength(0);

                if (isPrevSection)
                {
                    buffer.append("  </SECTION>\r\n");
                }

                if (isNextSection)
                {
                    buffer.append("  <SECTION Id=\"");
                    buffer.append(sectionCount++);
                    buffer.append("\">\r\n");

                    // Protected mode uses paragraph shape 16 (line spacing 0), otherwise 15 (line
                    // spacing 100), for the paragraph that carries the section definition.
                    if (request.hwpTableProtect)
                    {
                        buffer.append("    <P ParaShape=\"16\">\r\n");
                    }
                    else
                    {
                        buffer.append("    <P ParaShape=\"15\">\r\n");
                    }
                }
                else
                {
                    // Same paper as the previous page: the page continues the section with a
                    // page-break paragraph instead of a new SECTION.
                    if (request.hwpTableProtect)
                    {
                        buffer.append("\r\n    <P ParaShape=\"16\" PageBreak=\"true\">\r\n");
                    }
                    else
                    {
                        buffer.append("\r\n    <P ParaShape=\"15\" PageBreak=\"true\">\r\n");
                    }
                }

                // Distance from the top margin plus header margin down to the first table. The
                // carrier paragraph's own char shape takes space % 15 and the rest goes to
                // writeVerticalGap; e.g. top 140, margins 20 and 10 give space 110, height 5, gap
                // 105, then 10500 makes seven full 1500 paragraphs.
                int space = table.getTop() - paperInfo.getTopMargin() - paperInfo.getHeaderMargin();
                AICharShape yspacecs = new AICharShape();
                yspacecs.height = space % 15;
                // Replacing 0 with 5 keeps the char shape from having zero height; e.g. space 90
                // gives height 5 and gap 85, so 8500 becomes one remainder paragraph of height 10
                // plus five full ones.
                if (yspacecs.height == 0)
                {
                    yspacecs.height = 5;
                }
                space -= yspacecs.height;

                // The returned id is referenced with 4 added, because generated char shapes follow
                // the fixed block that writeCharShapes writes first.
                int csid = styleInfo.addCharShape(yspacecs);

                if (isNextSection)
                {
                    // Paper size in tenths of a millimetre converted to 1/7200 inch by × 100 × 72
                    // / 254, since an inch is 254 tenths of a millimetre; e.g. a width of 2100
                    // gives 59527.
                    long width = paperInfo.getWidth(AIPaperInfo.MM_LOMETRIC, false) * 100L;
                    width = width * 72L / 254L;
                    long height = paperInfo.getHeight(AIPaperInfo.MM_LOMETRIC, false) * 100L;
                    height = height * 72L / 254L;

                    // The section definition sits inside the carrier paragraph's first run, which
                    // uses the spacer char shape.
                    buffer.append("      <TEXT CharShape=\"");
                    buffer.append(csid + 4);
                    buffer.append("\">\r\n");

                    if (request.hwpTableProtect)
                    {
                        buffer.append("        <SECDEF TabStop=\"8000\" OutlineShape=\"1\">\r\n");
                    }
                    else
                    {
                        buffer.append("        <SECDEF SpaceColumns=\"1134\" TabStop=\"8000\" OutlineShape=\"1\">\r\n");
                    }
                    
                    buffer.append("          <STARTNUMBER PageStartsOn=\"Both\" Page=\"0\" Figure=\"0\" Table=\"0\" Equation=\"0\"/>\r\n");

                    buffer.append("          <PAGEDEF Landscape=\"");
                    if (paperInfo.getLandScape())
                    {
                        buffer.append("1\" Width=\"");
                    }
                    else
                    {
                        buffer.append("0\" Width=\"");
                    }

                    buffer.append(width);
                    buffer.append("\" Height=\"");
                    buffer.append(height);

                    // The bottom margin is halved with integer division before scaling, e.g. 25 →
                    // 12 → 1200; the footer margin in the other branch is halved the same way.
                    int top = paperInfo.getTopMargin() * 100;
                    int bottom = paperInfo.getBottomMargin()/2 * 100;

                    // Protected mode writes zero header and footer margins and leaves out the
                    // footnote, endnote and page-border-fill blocks.
                    if (request.hwpTableProtect)
                    {
                        buffer.append("\" GutterType=\"LeftOnly\">\r\n");
                        buffer.append("            <PAGEMARGIN Left=\"");
                        buffer.append(paperInfo.getLeftMargin() * 100);
                        buffer.append("\" Right=\"");
                        buffer.append(paperInfo.getRightMargin() * 100);
                        buffer.append("\" Top=\"");
                        buffer.append(top);
                        buffer.append("\" Bottom=\"");
                        buffer.append(bottom);
                        buffer.append("\" Header=\"0\" Footer=\"0\" Gutter=\"0\"/>\r\n");
                        buffer.append("          </PAGEDEF>\r\n");
                    }
                    else
                    {
                        buffer.append("\" GutterType=\"LeftOnly\">\r\n");
                        buffer.append("            <PAGEMARGIN Left=\"");
                        buffer.append(paperInfo.getLeftMargin() * 100);
                        buffer.append("\" Right=\"");
                        buffer.append(paperInfo.getRightMargin() * 100);
                        buffer.append("\" Top=\"");
                        buffer.append(paperInfo.getTopMargin() * 100);
                        buffer.append("\" Bottom=\"");
                        buffer.append(paperInfo.getBottomMargin()/2 * 100);
                        buffer.append("\" Header=\"");
                        buffer.append(paperInfo.getHeaderMargin() * 100);
                        buffer.append("\" Footer=\"");
                        buffer.append(paperInfo.getFooterMargin()/2 * 100);
                        buffer.append("\" Gutter=\"0\"/>\r\n");

                        buffer.append("          </PAGEDEF>\r\n");

                        buffer.append("         <FOOTNOTESHAPE>\r\n");
                        buffer.append("            <AUTONUMFORMAT Type=\"Digit\" SuffixChar=\")\" Superscript=\"false\"/>\r\n");
                        buffer.append("            <NOTELINE Length=\"5cm\" Type=\"Solid\" Width=\"0.1mm\" Color=\"0\"/>\r\n");
                        buffer.append("            <NOTESPACING AboveLine=\"567\" BelowLine=\"567\" BetweenNotes=\"850\"/>\r\n");
                        buffer.append("            <NOTENUMBERING Type=\"Continuous\"/>\r\n");
                        buffer.append("            <NOTEPLACEMENT Place=\"EachColumn\" BeneathText=\"false\"/>\r\n");
                        buffer.append("          </FOOTNOTESHAPE>\r\n");

                        buffer.append("         <ENDNOTESHAPE>\r\n");
                        buffer.append("            <AUTONUMFORMAT Type=\"Digit\" SuffixChar=\")\" Superscript=\"false\"/>\r\n");
                        buffer.append("            <NOTELINE Length=\"5cm\" Type=\"Solid\" Width=\"0.1mm\" Color=\"0\"/>\r\n");
                        buffer.append("            <NOTESPACING AboveLine=\"567\" BelowLine=\"567\" BetweenNotes=\"850\"/>\r\n");
                        buffer.append("            <NOTENUMBERING Type=\"Continuous\"/>\r\n");
                        buffer.append("            <NOTEPLACEMENT Place=\"EndOfDocument\" BeneathText=\"false\"/>\r\n");
                        buffer.append("          </ENDNOTESHAPE>\r\n");

                        buffer.append("         <PAGEBORDERFILL Type=\"Both\" BorderFill=\"0\" TextBorder=\"true\" HeaderInside=\"false\" FooterInside=\"false\" FillArea=\"Paper\">\r\n");
                        buffer.append("            <PAGEOFFSET Left=\"1417\" Right=\"1417\" Top=\"1417\" Bottom=\"1417\"/>\r\n");
                        buffer.append("          </PAGEBORDERFILL>\r\n");

                        buffer.append("          <PAGEBORDERFILL Type=\"Even\" BorderFill=\"0\" TextBorder=\"true\" HeaderInside=\"false\" FooterInside=\"false\" FillArea=\"Paper\">\r\n");
                        buffer.append("            <PAGEOFFSET Left=\"1417\" Right=\"1417\" Top=\"1417\" Bottom=\"1417\"/>\r\n");
                        buffer.append("          </PAGEBORDERFILL>\r\n");

                        buffer.append("          <PAGEBORDERFILL Type=\"Odd\" BorderFill=\"0\" TextBorder=\"true\" HeaderInside=\"false\" FooterInside=\"false\" FillArea=\"Paper\">\r\n");
                        buffer.append("            <PAGEOFFSET Left=\"1417\" Right=\"1417\" Top=\"1417\" Bottom=\"1417\"/>\r\n");
                        buffer.append("          </PAGEBORDERFILL>\r\n");
                    }

                    // The section header goes out first, then the fixed page-border XML, and then
                    // the buffer is reused to close the carrier paragraph.
                    out.write(buffer.toString().getBytes("UTF-8"));

                    out.write(HwpXmlUtil.pageBorderXml);

                    buffer.setLength(0);
                    buffer.append("        <CHAR></CHAR>\r\n");
                    buffer.append("      </TEXT>\r\n");
                    buffer.append("    </P>\r\n\r\n");
                }
                else
                {
                    // Continuing page: the carrier paragraph holds only an empty run with the
                    // spacer char shape.
                    buffer.append("      <TEXT CharShape=\"");
                    buffer.append(csid + 4);
                    buffer.append("\"><CHAR></CHAR></TEXT>\r\n");

                    buffer.append("    </P>\r\n\r\n");
                }

                out.write(buffer.toString().getBytes("UTF-8"));

                // Gap paragraphs are only needed when tables flow with the text; in protected mode
                // each table is placed by its own offset from the paper top.
                if (!request.hwpTableProtect)
                {
                    if (space != 0)
                    {
                        writeVerticalGap(space * 100);
                    }
                }

                isFirstInSection = false;
            }

            // Spacing between consecutive tables: this table's top minus the previous table's
            // bottom, scaled by 100 like every other length.
            if (!request.hwpTableProtect)
            {
                if (!isFirstTable)
                {
                    writeVerticalGap((table.getTop() - lastTableBottom) * 100);
                }
            }

            // Remembered for the next table's gap.
            lastTableBottom = table.getBottom();
            isFirstTable = false;

            writeTable(table);
        }

        // Watermark images were skipped while the tables were written so they come after all page
        // content; here the first matching one is written. The local flag, which shadows the
        // field, ends the scan after that match, while writeDrawObj still sees the field as true
        // and so keeps the image in front of text.
        if (hasWatermark)
        {
            boolean hasWatermark = false;
            for (ListIterator<AITable> tblItr = page.getTableIterator(); tblItr.hasNext() && !hasWatermark;)
            {
                AITable table = tblItr.next();
                // Both table kinds expose their own drawObjects list; any table that is not a
                // CrossTable2 is cast to AITableGrid.
                List<AIDrawObj> tableDrawObjects = (table instanceof CrossTable2) ? ((CrossTable2)table).drawObjects : ((AITableGrid)table).drawObjects;
                for (ListIterator<AIDrawObj> objItr = tableDrawObjects.listIterator(); objItr.hasNext();)
                {
                    AIDrawObj obj = objItr.next();
                    if (obj.getType() == 9)
                    {
                        AIObjectStyle objStyle = styleInfo.getObjectStyle(obj.style);
                        // A watermark is recognised only by type 9, this exact name and an image
                        // z-index string of exactly 99.
                        if (obj.getName().equals("AI_WATERMARK1") && objStyle.imageZIndex.equals("99"))
                        {
                            writeDrawObj(table, obj);
                            hasWatermark = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one table: draw objects with negative z-order first, then the TABLE with one CELL per
     * non-null cell, then the remaining draw objects, of which a watermark image is only flagged.
     * Column and row edge lists hold N + 1 boundaries for N columns or rows, and each cell's size
     * comes from the edges its span covers.
     */
    private void writeTable(AITable table) throws IOException
    {
        List<AIDrawObj> drawObjects;
        List<List<AICellObj>> cells;
        List<Integer> columnEdges;
        List<Integer> rowEdges;
        if (table instanceof CrossTable2)
        {
            drawObjects = ((CrossTable2)table).drawObjects;
            cells = ((CrossTable2)table).cells;
            columnEdges = ((CrossTable2)table).xBounds;
            rowEdges = ((CrossTable2)table).yBounds;
        }
        else
        {
            drawObjects = ((AITableGrid)table).drawObjects;
            cells = ((AITableGrid)table).cells;
            columnEdges = ((AITableGrid)table).columnEdges;
            rowEdges = ((AITableGrid)table).rowEdges;
        }

        int rowCount = rowEdges.size() - 1;
        int columnCount = columnEdges.size() - 1;

        TreeMap<String, AIDrawObj> topDrawObjs = new TreeMap<String, AIDrawObj>();
        TreeMap<String, AIDrawObj> bottomDrawObjs = new TreeMap<String, AIDrawObj>();

        // Keys pad the z-order and a running counter to five digits, so the TreeMap's string order
        // is z-order first and original order second. Negative z-orders are shifted by 99999, e.g.
        // -5 → 99994 sorts before -1 → 99998. The order holds only while the padded numbers stay
        // within five digits.
        int key = 0;
        AIDrawObj obj = null;
        for (ListIterator<AIDrawObj> itr = drawObjects.listIterator(); itr.hasNext();)
        {
            obj = itr.next();
            ++key;
            int zorder = AIFunction.atoi(styleInfo.getObjectStyle(obj.style).imageZIndex);
            if (zorder < 0)
            {
                bottomDrawObjs.put(String.format("%05d@%05d", zorder + 99999, key), obj);
            }
            else
            {
                topDrawObjs.put(String.format("%05d@%05d", zorder, key), obj);
            }
        }

        AICellObj cell;
        // A 1×1 table whose only cell is null writes nothing but its background objects; objects
        // with z-order 0 or above are neither written nor checked for a watermark.
        if (rowCount == 1 && columnCount == 1 && (cell = cells.get(0).get(0)) == null)
        {
            for (String zorder : bottomDrawObjs.keySet())
            {
                obj = bottomDrawObjs.get(zorder); 
                writeDrawObj(table, obj);
            }

            return;
        }
        else if (rowCount != 0 && columnCount != 0)
        {
            // A normal grid: background objects go out before the table so the table covers them.
            for (String zorder : bottomDrawObjs.keySet())
            {
                obj = bottomDrawObjs.get(zorder); 
                writeDrawObj(table, obj);
            }
        }
        else
        {
            // A grid with zero rows or columns gets no TABLE; background objects are written, and
            // the top ones are only scanned so writePage can write a watermark later.
            for (String zorder : bottomDrawObjs.keySet())
            {
                obj = bottomDrawObjs.get(zorder); 
                writeDrawObj(table, obj);
            }

            for (String zorder : topDrawObjs.keySet())
            {
                obj = topDrawObjs.get(zorder);
                if (obj.getType() == 9)
                {
                    AIObjectStyle objStyle = styleInfo.getObjectStyle(obj.style);
                    if (obj.getName().equals("AI_WATERMARK1") && objStyle.imageZIndex.equals("99"))
                    {
                        hasWatermark = true;
                    }
                }
            }

            return;
        }

        // table
        int width = columnEdges.get(columnCount) - columnEdges.get(0);
        int height = rowEdges.get(rowCount) - rowEdges.get(0);

        buffer.setLength(0);
        if (request.hwpTableProtect)
        {
            buffer.append("\r\n    <P ParaShape=\"16\">\r\n");
            buffer.append("      <TEXT CharShape=\"0\">\r\n");
        }
        else
        {
            buffer.append("\r\n    <P ParaShape=\"15\">\r\n");
            buffer.append("      <TEXT CharShape=\"0\">\r\n");
        }

        // The TABLE itself uses border fill 1, the first fixed set added in convert.
        buffer.append("        <TABLE PageBreak=\"Cell\" RepeatHeader=\"true\" ");
        buffer.append("RowCount=\"").append(rowCount).append("\" ");
        buffer.append("ColCount=\"").append(columnCount).append("\" ");
        buffer.append("CellSpacing=\"0\" BorderFill=\"1\">\r\n");

        buffer.append("          <SHAPEOBJECT InstId=\"").append(nextShapeId);
        buffer.append("\" ZOrder=\"").append(nextShapeId++);

        // Protected tables sit in front of text, locked, with an absolute vertical offset from the
        // paper top; otherwise the table is anchored to its paragraph with offset 0 and the gap
        // paragraphs supply its vertical position.
        if (request.hwpTableProtect)
        {
            buffer.append("\" NumberingType=\"Table\" TextWrap=\"InFrontOfText\" Lock=\"true\">\r\n");
        }
        else
        {
            buffer.append("\" NumberingType=\"Table\" TextWrap=\"TopAndBottom\" Lock=\"false\">\r\n");

        }

        buffer.append("            <SIZE Width=\"");
        buffer.append(width * 100);
        buffer.append("\" Height=\"");
        buffer.append(height * 100);

        if (request.hwpTableProtect)
        {
            buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"true\"/>\r\n");
        }
        else
        {
            buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"false\"/>\r\n");
        }

        out.write(buffer.toString().getBytes("UTF-8"));
        buffer.setLength(0);

        if (request.hwpTableProtect)
        {
            buffer.append(
                    "            <POSITION TreatAsChar=\"false\" VertRelTo=\"Paper\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\""
                            + (table.getTop() * 100) + "\" HorzOffset=\"");
        }
        else
        {
            buffer.append(
                    "            <POSITION TreatAsChar=\"false\" VertRelTo=\"Para\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\"0\" HorzOffset=\"");
        }

        buffer.append(table.getLeft() * 100);

        if (request.hwpTableProtect)
        {
            buffer.append("\" AllowOverlap=\"true\"/>\r\n");
        }
        else
        {
            buffer.append("\" FlowWithText=\"false\" AllowOverlap=\"false\"/>\r\n");
        }

        buffer.append("            <OUTSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
        buffer.append("          </SHAPEOBJECT>\r\n");

        if (request.hwpTableProtect)
        {
            buffer.append("          <INSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
        }
        else
        {
            buffer.append("          <INSIDEMARGIN Left=\"200\" Right=\"200\" Top=\"200\" Bottom=\"200\"/>\r\n");
        }

        out.write(buffer.toString().getBytes("UTF-8"));

        // cell
        for (int r = 0; r < rowCount; ++r)
        {
            List<AICellObj> row = cells.get(r);

            out.write("          <ROW>\r\n".getBytes("UTF-8"));
            int emptyRowSpan = 0;

            for (int c = 0; c < columnCount; ++c)
            {
                cell = row.get(c);

                if (cell != null)
                {
                    // Span width and height come from the edge just past the span, e.g. column 1
                    // with ColSpan 2 uses edges 1 and 3; null positions write no CELL.
                    int sx = columnEdges.get(c);
                    int sy = rowEdges.get(r);
                    int cellWidth = columnEdges.get(c + cell.getColSpan()) - sx;
                    int cellHeight = rowEdges.get(r + cell.getRowSpan()) - sy;

                    AIObjectStyle objStyle = styleInfo.getObjectStyle(cell.style);

                    int borderFillId;
                    // Style type 0 gives each side and both diagonals their own border shape; any
                    // other type uses the one borderShape on all four sides and passes 0 for the
                    // diagonals.
                    if (objStyle.type == 0)
                    {
                        borderFillId = addBorderFill(objStyle.leftBorder, objStyle.topBorder, objStyle.rightBorder,
                                objStyle.bottomBorder, objStyle.slashBorder, objStyle.bslashBorder, objStyle.fillColor);
                    }
                    else
                    {
                        borderFillId = addBorderFill(objStyle.borderShape, objStyle.borderShape, objStyle.borderShape,
                                objStyle.borderShape, 0, 0, objStyle.fillColor);
                    }

                    ++borderFillId; // 1-based

                    AIParaShape paraShape = styleInfo.getParaShape(objStyle.paraShape);
                    String cellString;
                    // Protected mode writes one paragraph per text line, otherwise all lines go
                    // into one paragraph with line breaks; both return null for a hidden cell or
                    // one without lines.
                    if (request.hwpTableProtect)
                    {
                        cellString = buildCellParaList(cell, paraShape, objStyle.charShape, true);
                    }
                    else
                    {
                        cellString = buildParaList(cell, paraShape, objStyle.charShape, true);
                    }

                    int actualCellWidth = cellWidth * 100;
                    int actualCellHeight = cellHeight * 100;

                    buffer.setLength(0);
                    buffer.append("<CELL RowAddr=\"").append(r);
                    buffer.append("\" ColAddr=\"").append(c);
                    buffer.append("\" RowSpan=\"").append(cell.getRowSpan());
                    buffer.append("\" ColSpan=\"").append(cell.getColSpan());
                    buffer.append("\" Width=\"").append(actualCellWidth);
                    buffer.append("\" Height=\"").append(actualCellHeight);
                    buffer.append("\" BorderFill=\"").append(borderFillId).append("\"");

                    // Cells narrower than 700 or lower than 400 in output units get zero inner
                    // margins; larger cells use the paragraph shape's margins scaled by 100.
                    if (actualCellWidth < 700 || actualCellHeight < 400)
                    {
                        buffer.append(" HasMargin=\"true\">\r\n");
                        buffer.append("              <CELLMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
                    }
                    else
                    {
                        buffer.append(" HasMargin=\"true\">\r\n");
                        buffer.append("              <CELLMARGIN Left=\"").append(paraShape.leftMargin * 100);
                        buffer.append("\" Right=\"").append(paraShape.rightMargin * 100);
                        buffer.append("\" Top=\"").append(paraShape.topMargin * 100);
                        buffer.append("\" Bottom=\"").append(paraShape.bottomMargin * 100).append("\"/>\r\n");
                    }

                    out.write(buffer.toString().getBytes("UTF-8"));
                    buffer.setLength(0);

                    // Empty or hidden cell: protected mode writes a bare paragraph, otherwise an
                    // empty run that still carries the cell's paragraph and char shape.
                    if(cellString == null)
                    {
                        if(request.hwpTableProtect)
                        {
                            buffer.append("<PARALIST><P/></PARALIST>\r\n");
                        }
                        else
                        {
                            HwpXmlUtil.appendParaList(objStyle.lineWrap, objStyle.vertAlign, buffer);
                            // Any line spacing other than 140 clones the template at 11 + align
                            // with the new value, appends it and refers to its new index; each
                            // such cell adds a fresh entry even when the value repeats. E.g.
                            // spacing 120 with align 0 copies template 11.
                            if (paraShape.lineSpacing != 140)
                            {
                                String paraString = paraShapes.get(11 + paraShape.align);
                                paraString = paraString.replace("LineSpacing=\"140\"", String.format("LineSpacing=\"%d\"", paraShape.lineSpacing));
                                paraShapes.add(paraString);
                                buffer.append("<P ParaShape=\"").append(paraShapes.size() - 1).append("\">");
                            }
                            else
                            {
                                buffer.append(String.format("<P ParaShape=\"%d\">\r\n", 11 + paraShape.align));
                            }
                            buffer.append(String.format("<TEXT CharShape=\"%d\"><CHAR></CHAR></TEXT>\r\n", 4 + objStyle.charShape));
                            buffer.append("</P>\r\n");
                            buffer.append("</PARALIST>\r\n");
                        }

                    }
                    else
                    {
                        HwpXmlUtil.appendParaList(objStyle.lineWrap, objStyle.vertAlign, buffer);
                        buffer.append(cellString);
                        buffer.append("</PARALIST>\r\n");
                    }
                    buffer.append("</CELL>\r\n");

                    out.write(buffer.toString().getBytes("UTF-8"));

                    // Counts columns covered by cells that start in this row; it stays 0 when
                    // every position in the row is null.
                    emptyRowSpan += cell.getColSpan();
                }
            }

            // a row without any cell gets one empty cell spanning all columns
            if (emptyRowSpan == 0)
            {
                // The filler uses border fill 2, the second fixed set, and height 0, so the ROW
                // still holds one cell.
                buffer.setLength(0);
                buffer.append("<CELL RowAddr=\"").append(r);
                buffer.append("\" ColAddr=\"").append(0);
                buffer.append("\" RowSpan=\"").append(1);
                buffer.append("\" ColSpan=\"").append(columnCount);
                buffer.append("\" Width=\"").append(width * 100);
                buffer.append("\" Height=\"").append(0);
                buffer.append("\" BorderFill=\"").append(2).append("\">");
                buffer.append("<PARALIST><P/></PARALIST>");
                buffer.append("</CELL>\r\n");
                out.write(buffer.toString().getBytes("UTF-8"));
            }

            out.write("          </ROW>\r\n".getBytes("UTF-8"));
        }

        // Closes the table and its carrier paragraph before the front objects, which are
        // positioned on the paper and written as separate paragraphs.
        out.write("        </TABLE>\r\n".getBytes("UTF-8"));
        out.write("      </TEXT>\r\n".getBytes("UTF-8"));
        out.write("    </P>\r\n".getBytes("UTF-8"));

        // 디폴트 z-index는 0 또는 양수
        for (String zorder : topDrawObjs.keySet())
        {
            // A watermark image is skipped here and left for writePage; every other object with
            // z-order 0 or more is written after the table.
            obj = topDrawObjs.get(zorder);
            if (obj.getType() == 9)
            {
                AIObjectStyle objStyle = styleInfo.getObjectStyle(obj.style);
                if (obj.getName().equals("AI_WATERMARK1") && objStyle.imageZIndex.equals("99"))
                {
                    hasWatermark = true;
                    continue;
                }
            }

            writeDrawObj(table, obj);
        }
    }

    /**
     * Fills vertical space with empty paragraphs. gap is in output units; each ParaShape 14
     * paragraph with char shape 0 stands for 1500, and the remainder gets one ParaShape 15
     * paragraph with a new char shape of height remainder / 100, written first. E.g. 4700 gives a
     * height-2 paragraph followed by three full ones.
     */
    private void writeVerticalGap(int gap) throws java.io.IOException
    {
        // Uses its own builder, leaving the shared buffer field untouched.
        StringBuilder buffer = new StringBuilder();

        int _1_5pt = 1500;
        int value = gap % _1_5pt;

        if (value != 0)
        {
            AICharShape csobj = new AICharShape();
            csobj.height = value / 100;

            int csid = styleInfo.addCharShape(csobj);
            buffer.append(String.format("    <P ParaShape=\"15\"><TEXT CharShape=\"%d\"/></P>\r\n", 4 + csid));
        }

        value = gap / _1_5pt;

        for (int i = 0; i < value; i++)
        {
            buffer.append("    <P ParaShape=\"14\"><TEXT CharShape=\"0\"/></P>\r\n");
        }

        out.write(buffer.toString().getBytes("UTF-8"));
    }

    /**
     * Builds paragraph XML for a cell or a shape's text with one P per text line. Each run becomes
     * a TEXT with its own char shape (+4) and escaped text, wrapped in mark-pen tags when the run
     * has a background colour. A link on the style wraps everything in a hyperlink field,
     * FIELDBEGIN before the first line and FIELDEND after the last, both using a blue, underlined
     * copy of the object's char shape.
     */
    private String buildCellParaList(AIObject obj, AIParaShape paraShape, int charShapeId, boolean isCell)
    {
        List<TextParagraph> lines;
        int style;

        if (isCell)
        {
            style = ((AICellObj) obj).style;
            AIObjectStyle objStyle = styleInfo.getObjectStyle(style);
            // Hidden or without lines: a cell returns null so the caller writes its own empty
            // list, while a shape returns a bare paragraph.
            if (!objStyle.show)
            {
                return null;
            }
            lines = ((AICellObj) obj).getTextLineInfo(styleInfo);
        }
        else
        {
            style = ((AIDrawObj) obj).style;
            AIObjectStyle objStyle = styleInfo.getObjectStyle(style);
            if (!objStyle.show)
            {
                return "<P/>\r\n";

            }
            lines = ((AIDrawObj) obj).getTextLineInfo(styleInfo);

        }

        if (lines == null || lines.isEmpty())
        {
            if (isCell)
            {
                return null;
            }
            else
            {
                return "<P/>\r\n";
            }
        }

        AICharShape csobj = styleInfo.getCharShape(charShapeId);


        // A null result means no hyperlink field is written.
        String linkInfo = HwpXmlUtil.escapeLinkUrl(styleInfo.getLinkInfo(styleInfo.getObjectStyle(style).link));

        StringBuilder sb = new StringBuilder();
        for (int i = 0, size = lines.size(); i < size; ++i)
        {
            // Unlike buildParaList, the line-spacing check runs once per line, so a spacing other
            // than 140 appends one new paragraph shape per line.
            if (paraShape.lineSpacing != 140)
            {
                String paraString = paraShapes.get(11 + paraShape.align);
                paraString = paraString.replace("LineSpacing=\"140\"", String.format("LineSpacing=\"%d\"", paraShape.lineSpacing));
                paraShapes.add(paraString);
                sb.append("<P ParaShape=\"").append(paraShapes.size() - 1).append("\">");
            }
            else
            {
                sb.append("<P ParaShape=\"").append(11 + paraShape.align).append("\">");
            }

            if (i == 0 && linkInfo != null)
            {
                AICharShape linkcsobj = new AICharShape(csobj);
                linkcsobj.fontColor = AIFunction.getColorValue("RGB[0,0,255]");
                linkcsobj.underline = true;

                // charShapeId is replaced by the link char shape, so the FIELDEND after the last
                // line reuses it.
                charShapeId = styleInfo.addCharShape(linkcsobj);
                sb.append("<TEXT CharShape=\"").append(charShapeId + 4).append("\">");
                sb.append("<FIELDBEGIN Type=\"Hyperlink\" InstId=\"1273709490\" Editable=\"false\" Dirty=\"true\" Property=\"0\" Command=\"");
                sb.append(linkInfo).append(";1;0;1;\"/></TEXT>");
            }

            TextParagraph para = lines.get(i);
            for (int j = 0, runCount = para.getRunCount(); j < runCount; ++j)
            {
                TextRun run = para.getRun(j);

                String text = run.getText();

                // A null run text becomes an empty run; non-empty text is XML-escaped.
                if (text == null)
                {
                    text = "";
                }
                else
                {
                    if (0 < text.length())
                    {
                        text = HwpXmlUtil.escapeXml(text);
                    }
                }

                // The run's style is a char shape id; a fontBkColor of -1 means no mark pen around
                // the text.
                int runCharShapeId = run.getStyle();
                AICharShape runcsobj = styleInfo.getCharShape(runCharShapeId);
                sb.append("<TEXT CharShape=\"").append(runCharShapeId + 4).append("\"><CHAR>");

                if (runcsobj.fontBkColor != -1)
                {
                    sb.append("<MARKPENBEGIN Color=\"").append(runcsobj.fontBkColor).append("\"/>");
                }

                sb.append(text);

                if (runcsobj.fontBkColor != -1)
                {
                    sb.append("<MARKPENEND/>");
                }

                sb.append("</CHAR></TEXT>");
            }

            if (linkInfo != null && i == size - 1)
            {
                sb.append("<TEXT CharShape=\"").append(charShapeId + 4).append("\">");
                sb.append("<FIELDEND Type=\"Hyperlink\" Editable=\"false\" Property=\"0\"/></TEXT>");
            }

            sb.append("</P>\r\n");
        }

        return sb.toString();
    }

    /**
     * Same inputs and handling of hidden or empty text as buildCellParaList, but all lines go into
     * a single P with one paragraph shape, and a line flagged wrapped ends its last run with a
     * LINEBREAK. Used when hwpTableProtect is off.
     */
    private String buildParaList(AIObject obj, AIParaShape paraShape, int charShapeId, boolean isCell)
    {
        List<TextParagraph> lines;
        int style;

        if (isCell)
        {
            style = ((AICellObj) obj).style;
            AIObjectStyle objStyle = styleInfo.getObjectStyle(style);
            if (!objStyle.show)
            {
                return null;
            }
            lines = ((AICellObj) obj).getTextLineInfo(styleInfo);
        }
        else
        {
            style = ((AIDrawObj) obj).style;
            AIObjectStyle objStyle = styleInfo.getObjectStyle(style);
            if (!objStyle.show)
            {
                return "<P/>\r\n";

            }
            lines = ((AIDrawObj) obj).getTextLineInfo(styleInfo);

        }

        if (lines == null || lines.isEmpty())
        {
            if (isCell)
            {
                return null;
            }
            else
            {
                return "<P/>\r\n";
            }
        }

        AICharShape csobj = styleInfo.getCharShape(charShapeId);


        String linkInfo = HwpXmlUtil.escapeLinkUrl(styleInfo.getLinkInfo(styleInfo.getObjectStyle(style).link));

        StringBuilder sb = new StringBuilder();

        // One paragraph shape per call: a spacing other than 140 appends a single new entry for
        // the whole text.
        if (paraShape.lineSpacing != 140)
        {
            String paraString = paraShapes.get(11 + paraShape.align);
            paraString = paraString.replace("LineSpacing=\"140\"", String.format("LineSpacing=\"%d\"", paraShape.lineSpacing));
            paraShapes.add(paraString);
            sb.append("<P ParaShape=\"").append(paraShapes.size() - 1).append("\">");
        }
        else
        {
            sb.append("<P ParaShape=\"").append(11 + paraShape.align).append("\">");
        }

        for (int i = 0, size = lines.size(); i < size; ++i)
        {


            // The hyperlink field opens before the first line's runs and closes after the last
            // line's runs, all inside the one paragraph.
            if (i == 0 && linkInfo != null)
            {
                AICharShape linkcsobj = new AICharShape(csobj);
                linkcsobj.fontColor = AIFunction.getColorValue("RGB[0,0,255]");
                linkcsobj.underline = true;

                charShapeId = styleInfo.addCharShape(linkcsobj);
                sb.append("<TEXT CharShape=\"").append(charShapeId + 4).append("\">");
                sb.append("<FIELDBEGIN Type=\"Hyperlink\" InstId=\"1273709490\" Editable=\"false\" Dirty=\"true\" Property=\"0\" Command=\"");
                sb.append(linkInfo).append(";1;0;1;\"/></TEXT>");
            }

            TextParagraph para = lines.get(i);
            for (int j = 0, runCount = para.getRunCount(); j < runCount; ++j)
            {
                TextRun run = para.getRun(j);

                String text = run.getText();

                if (text == null)
                {
                    text = "";
                }
                else
                {
                    if (0 < text.length())
                    {
                        text = HwpXmlUtil.escapeXml(text);
                    }
                }

                int runCharShapeId = run.getStyle();
                AICharShape runcsobj = styleInfo.getCharShape(runCharShapeId);
                sb.append("<TEXT CharShape=\"").append(runCharShapeId + 4).append("\"><CHAR>");

                if (runcsobj.fontBkColor != -1)
                {
                    sb.append("<MARKPENBEGIN Color=\"").append(runcsobj.fontBkColor).append("\"/>");
                }

                sb.append(text);

                if (runcsobj.fontBkColor != -1)
                {
                    sb.append("<MARKPENEND/>");
                }

                // The break goes inside the last run of a wrapped line, before its closing tags; a
                // line that is not wrapped runs straight into the next line's runs with no
                // separator.
                if (j == runCount - 1 && para.wrapped)
                {
                    sb.append("<LINEBREAK/>");
                }

                sb.append("</CHAR></TEXT>");
            }

            if (linkInfo != null && i == size - 1)
            {
                sb.append("<TEXT CharShape=\"").append(charShapeId + 4).append("\">");
                sb.append("<FIELDEND Type=\"Hyperlink\" Editable=\"false\" Property=\"0\"/></TEXT>");
            }
        }

        sb.append("</P>\r\n");

        return sb.toString();
    }

    /**
     * Linear search for a bin item of the same type and name, returning its 1-based position,
     * which matches the BinItem numbers, or -1. Only url images and named bin data look items up,
     * so each barcode, chart and stream adds a new item.
     */
    private int findBinItemIndex(String name, int binType)
    {
        for (int i = 0, size = binItems.size(); i < size; ++i)
        {
            BinItem binItem = binItems.get(i);
            if (binType == binItem.type && name.equals(binItem.name))
            {
                return i + 1; // one-based
            }
        }

        return -1;
    }

    /**
     * Writes one floating draw object as its own paragraph, choosing the writer by type. Images,
     * barcodes and charts become a PICTURE that refers to a bin item, registered here unless an
     * equal url or named image already exists. Any exception is logged and the object skipped; XML
     * already written for it stays in the stream.
     */
    private void writeDrawObj(AITable table, AIDrawObj obj)
    {
        // 1, 2: rectangle, 3: ellipse, 4: line, 5, 9: image, 6: chart, 7: barcode
        int type = obj.getType();

        try
        {
            if (type == 1 || type == 2)
            {
                writeRectangle(obj);
            }
            else if (type == 4)
            {
                writeLine(obj);
            }
            else if (type == 3)
            {
                // The ellipse is centred in its box: axis 1 ends at the middle of the right edge
                // and axis 2 at the top middle, e.g. a 40×20 object gives centre 2000,1000, axis 1
                // at 4000,1000 and axis 2 at 2000,0.
                AIObjectStyle objStyle = styleInfo.getObjectStyle(obj.style);

                int width = obj.getWidth() * 100;
                int height = obj.getHeight() * 100;

                String text = obj.getText();
                String cellString = null;
                if (text != null && text.length() > 0)
                {
                    AIParaShape paraShape = styleInfo.getParaShape(objStyle.paraShape);
                    if (request.hwpTableProtect)
                    {
                        cellString = buildCellParaList(obj, paraShape, objStyle.charShape, false);
                    }
                    else
                    {
                        cellString = buildParaList(obj, paraShape, objStyle.charShape, false);
                    }
                }

                buffer.setLength(0);
                buffer.append("    <P><TEXT>\r\n");
                buffer.append("        <ELLIPSE IntervalDirty=\"false\" HasArcProperty=\"false\" ArcType=\"Normal\" CenterX=\"").append(width / 2);
                buffer.append("\" CenterY=\"").append(height / 2);
                buffer.append("\" Axis1X=\"").append(width).append("\" Axis1Y=\"").append(height / 2);
                buffer.append("\" Axis2X=\"").append(width / 2).append("\" Axis2Y=\"0");
                buffer.append("\" Start1X=\"0\" Start1Y=\"0\" End1X=\"0\" End1Y=\"0\" Start2X=\"0\" Start2Y=\"0\" End2X=\"0\" End2Y=\"0\">\r\n");
                out.write(buffer.toString().getBytes("UTF-8"));
                buffer.setLength(0);

                // writeShapeObject only appends, so the buffer is written right after it.
                writeShapeObject(obj, false);
                out.write(buffer.toString().getBytes("UTF-8"));

                buffer.setLength(0);
                buffer.append("          <DRAWINGOBJECT>\r\n");
                // appendShapeComponent and writeLineShape both append to the same buffer before it
                // is written.
                HwpXmlUtil.appendShapeComponent(width, height, null, buffer, false);
                writeLineShape(objStyle);
                out.write(buffer.toString().getBytes("UTF-8"));

                buffer.setLength(0);
                // A fill colour of -1 means no brush is written.
                if (objStyle.fillColor != -1)
                {
                    buffer.append("            <FILLBRUSH><WINDOWBRUSH FaceColor=\"");
                    buffer.append(objStyle.fillColor).append("\" HatchColor=\"0\"/></FILLBRUSH>\r\n");
                }

                // Text, when present, goes into a DRAWTEXT with fixed inner margins.
                if (cellString != null)
                {
                    buffer.append("            <DRAWTEXT LastWidth=\"").append(width);
                    buffer.append("\">\r\n");
                    buffer.append("              <TEXTMARGIN Left=\"200\" Right=\"200\" Top=\"141\" Bottom=\"141\"/>\r\n");

                    HwpXmlUtil.appendParaList(objStyle.lineWrap, objStyle.vertAlign, buffer);
                    buffer.append(cellString);
                    buffer.append("              </PARALIST>\r\n");
                    buffer.append("            </DRAWTEXT>\r\n");
                }

                buffer.append("          </DRAWINGOBJECT>\r\n");
                buffer.append("        </ELLIPSE>\r\n");
                buffer.append("    </TEXT></P>\r\n");

                out.write(buffer.toString().getBytes("UTF-8"));
            }
            else
            {
                int binType = -1;
                int binIndex = -1;

                AIObjectStyle objStyle = styleInfo.getObjectStyle(obj.style);

                int left = obj.getLeft();
                int top = obj.getTop();
                int width = obj.getWidth();
                int height = obj.getHeight();

                // Defaults to jpg and only the url branch changes it, so stream, named, barcode
                // and chart items are all declared jpg.
                String ext = "jpg";
                String data = null;

                // bin item types: 1 chart, 2 barcode, 6 url image, 7 stream, 9 embedded bin data
                if (type == 5 || type == 9)
                {
                    String binData, fname;

                    // The image source, or the object's text when the source is empty, is both the
                    // bin item name and the place the bytes are loaded from.
                    if (objStyle.binData.equals("url"))
                    {
                        if (objStyle.imageSource.equals(""))
                            binData = obj.getText();
                        else
                            binData = objStyle.imageSource;

                        binType = 6;

                        binIndex = findBinItemIndex(binData, binType);

                        // Data is loaded for a new image, and also for an existing one when
                        // imgConstRate is set, because the pixel size is read from the data
                        // further down; the existing item is still reused in that case.
                        if (binIndex == -1 || objStyle.imgConstRate)
                        {
                            String url = null;
                            StringBuilder builder = null;
                            String imagePath;

                            if (objStyle.imageSource.equals(""))
                                imagePath = obj.getText();
                            else
                                imagePath = objStyle.imageSource;

                            // decode the URL to process '+'
                            String decodedPath = URLDecoder.decode(imagePath);

                            if (decodedPath.startsWith("file://"))
                            {
                                // A file path becomes a request to the current URL plus the flash
                                // call tag, with the file name in a nameTag parameter, joined with
                                // & if the tag already has a query string, otherwise with ?.
                                StringBuilder fileUrl = new StringBuilder();
                                String fName = decodedPath.substring(7);

                                fileUrl.append(request.getURL());
                                fileUrl.append(AIScriptManager.aiURL.getFlashCallTag());
                                if(AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
                                    fileUrl.append("&nameTag=");
                                else
                                    fileUrl.append("?nameTag=");
                                fileUrl.append(fName);
                                url = fileUrl.toString();

                            }
                            else
                            {
                                String decodeUrl = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
                                // Without the imageAbsoluteURL property and the style's
                                // absoluteURL flag, the path is re-rooted on the request URL. For
                                // a full address the first three pieces are the scheme, the empty
                                // piece between the two slashes and the host, so joining from
                                // index 3 keeps only the path; a path starting with / has only its
                                // empty first piece dropped.
                                if(decodeUrl == null && !objStyle.absoluteURL)
                                {
                                    builder = new StringBuilder();
                                    String [] arrBinData = imagePath.split("/");
                                    int indexFrom = 1;

                                    if ( imagePath.toLowerCase().indexOf("http")!= -1)
                                    {
                                        indexFrom = 3;
                                    }
                                    for (int binIdx=indexFrom; binIdx<arrBinData.length; binIdx++)
                                    {
                                        builder.append("/");
                                        builder.append(arrBinData[binIdx]);
                                    }


                                    url = request.getURL() + builder.toString();
                                }
                                else
                                {
                                    url = imagePath;
                                }


                            }

                            byte[] buffer = null;

                            // With urlImageToLocalFileImage set and a re-rooted path, the bytes
                            // come from the web application's resources, found by the last path
                            // segment; otherwise they are fetched from the URL.
                            if(AIScriptManager.aiProps.getProperties("urlImageToLocalFileImage")!=null && builder != null && builder.length()!=0)
                            {

                                String[] strSplit =  builder.toString().split("/");
                                ServletContext application = request.getPageContext().getServletContext();
                                InputStream is = findResource("/", strSplit[strSplit.length-1], application);

                                ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
                                byte[] buf = new byte[1024];
                                int n = 0;
                                while ((n = is.read(buf, 0, 1024)) != -1)
                                {
                                    output.write(buf, 0, n);
                                }
                                is.close();
                                buffer = output.toByteArray();
                            }
                            else
                            {
                                buffer = HwpXmlUtil.readUrlBytes(url, request.getRequest());
                            }

                            // No bytes means no picture and no bin item.
                            if (buffer == null)
                            {
                                return;
                            }

                            // The extension is chosen by substring in the lowercased path, in this
                            // order, so a name containing both .png and .jpg counts as jpg.
                            // Anything unmatched is converted to JPEG and keeps the jpg default,
                            // and a failed conversion drops the image.
                            fname = imagePath.toLowerCase();

                            if (fname.indexOf(".jpg") != -1 ||  fname.indexOf(".jpeg") != -1)
                            {
                                ext = "jpg";
                            }
                            else if (fname.indexOf(".gif") != -1)
                            {
                                ext = "gif";
                            }
                            else if (fname.indexOf(".bmp") != -1)
                            {
                                ext = "bmp";
                            }
                            else if (fname.indexOf(".png") != -1)
                            {
                                ext = "png";
                            }
                            else if (fname.indexOf("aiflashprint") != -1)
                            {
                                ext = "png"; // AIFlashPrint image extension is png.
                            }
                            else
                            {
                                buffer = HwpXmlUtil.convertImageFormat(buffer, "jpg");
                                if (buffer == null)
                                {
                                    return;
                                }
                            }

                            // Bin data is kept as Base64 text; writeTail writes its UTF-8 bytes.
                            data = new String(Base64.encode(buffer), "UTF-8");
                        }
                    }
                    else if (objStyle.binData.equals("stream"))
                    {
                        // The object's text is taken as the data as it is, minus CRLF pairs; the
                        // item has no name, so every stream image adds a new item.
                        data = obj.getText().replace("\r\n", "");
                        binData = null;
                        binType = 7;
                    }
                    else if (objStyle.binData.equals("file"))
                    {
                        // Images whose bin data is file are not written at all.
                        return;
                    }
                    else
                    {
                        // Any other value names bin data held in styleInfo; a missing entry drops
                        // the image.
                        binData = objStyle.binData;
                        binType = 9;

                        binIndex = findBinItemIndex(binData, binType);

                        if (binIndex == -1 || objStyle.imgConstRate)
                        {
                            AIBinData binobj = styleInfo.getBinData(objStyle.binData);

                            if (binobj == null)
                            {
                                return;
                            }

                            data = binobj.data;
                        }
                    }

                    // binIndex is still -1 only for a new image, which is appended and referred to
                    // by its 1-based position.
                    if (binIndex == -1)
                    {
                        BinItem binItem = new BinItem(binData, binType, ext, data);
                        binItems.add(binItem);
                        binIndex = binItems.size(); // IndexBased
                    }
                }
                else if (type == 7)
                {
                    // Barcode: empty text or missing bin data drops it. With a report file the
                    // rendered data is taken from obj.value, otherwise the barcode is rendered
                    // here.
                    AIBinData binobj = styleInfo.getBinData(objStyle.binData);

                    String bcData = obj.getText();
                    if (bcData.equals("") || binobj == null)
                    {
                        return;
                    }

                    BarcodeImageBuilder bc;

                    if (scriptManager.reportFile != null)
                    {
                        data = (String)obj.value;
                    }
                    else
                    {
                        bc = new BarcodeImageBuilder(left, top, width, height, bcData, binobj.data, request);
                        data = bc.render("BASE64_STREAM");
                    }

                    binType = 2;

                    BinItem binItem = new BinItem(objStyle.binData, binType, ext, data);
                    binItems.add(binItem);
                    binIndex = binItems.size(); // IndexBased
                }
                else if (type == 6)
                {
                    // Chart: the bin data's type picks the renderer, one for types 2 and 6, one
                    // for 7 and one for every other value. Render failures of the last two are
                    // logged with #4010 and drop the chart.
                    AIBinData binobj = styleInfo.getBinData(objStyle.binData);
                    if (binobj == null)
                    {
                        return;
                    }

                    String type2;

                    if (binobj.type == 2
                      || binobj.type == 6)
                    {
                        type2 = "JFreeChart";
                    }
                    else if (binobj.type == 7)
                    {
                        type2 = "ChartDirector";
                    }
                    else
                    {
                        type2 = "AIChart";
                    }

                    if (scriptManager.reportFile != null)
                    {
                        data = (String)obj.value;
                    }
                    else
                    {
                        String temp = obj.getText();

                        if (type2.startsWith("JFreeChart"))
                        {
                            JFreeChartImage ch = new JFreeChartImage(left, top, width, height,
                                    temp, binobj.data, request, objStyle, styleInfo, obj.getName());

                            data = ch.render("BASE64_STREAM");
                        }
                        else if (type2.startsWith("ChartDirector"))
                        {
                            ChartDirectorImage ch = new ChartDirectorImage(left, top, width, height, temp,
                                    binobj.data, request, objStyle, styleInfo, obj.getName());

                            try
                            {
                                data = ch.render("BASE64_STREAM");
                            }
                            catch (Exception e)
                            {
                                logError("#4010 " + e);
                                return;
                            }
                        }
                        else
                        {
                            GenericChartImage ch = new GenericChartImage(left, top, width, height, temp, binobj.data,
                                    request, objStyle, styleInfo, obj.getName());

                            try
                            {
                                data = ch.render("BASE64_STREAM");
                            }
                            catch (Exception e)
                            {
                                logError("#4010 " + e);
                                return;
                            }
                        }
                    }

                    binType = 1;

                    BinItem binItem = new BinItem(objStyle.binData, binType, ext, data);
                    binItems.add(binItem);
                    binIndex = binItems.size(); // IndexBased
                }

                // orgWidth and orgHeight start as the box size and change only for constant-rate
                // images.
                int orgWidth = obj.width;
                int orgHeight = obj.height;


                // Constant rate: the image is scaled to fit inside the box keeping its aspect,
                // with pixels taken at 96 per inch and turned into 72 per inch. E.g. 200×100 px
                // becomes 150×75; a 300×100 box gives ratios 2 and 1.33, the smaller wins, so
                // 200×100, and centred alignment moves left by 50.
                if (objStyle.imgConstRate)
                {
                    BufferedImage image = decodeImage(data);
                    if (image == null)
                    {
                        return;
                    }

                    double imgWidth = image.getWidth() * 72.0 / 96.0;
                    double imgHeight = image.getHeight() * 72.0 / 96.0;

                    double ratioWidth = (double)obj.width / imgWidth;
                    double ratioHeight = (double)obj.height / imgHeight;

                    double ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;

                    orgWidth = (int)(imgWidth * ratio);
                    orgHeight = (int)(imgHeight * ratio);

                    String strAlign = null;

                    // "horizontal,vertical": 0 left/top, 1 center, 2 right/bottom
                    switch (objStyle.imgAlign)
                    {
                        case 0:
                            strAlign = "0,0";
                            break;
                        case 1:
                            strAlign = "0,1";
                            break;
                        case 2:
                            strAlign = "0,2";
                            break;
                        case 3:
                            strAlign = "1,0";
                            break;
                        case 4:
                            strAlign = "1,1";
                            break;
                        case 5:
                            strAlign = "1,2";
                            break;
                        case 6:
                            strAlign = "2,0";
                            break;
                        case 7:
                            strAlign = "2,1";
                            break;
                        case 8:
                            strAlign = "2,2";
                            break;
                        default:
                            strAlign = "1,1";
                            break;
                    }

                    // The first digit places horizontally and the second vertically; code 4 and
                    // any unknown value centre in both directions.
                    int alignW = Integer.parseInt(strAlign.substring(0, 1));
                    int alignH = Integer.parseInt(strAlign.substring(2));

                    switch (alignW)
                    {
                        case 0:
                            break;
                        case 1:
                            left += (obj.width - orgWidth) / 2;
                            break;
                        case 2:
                            left += obj.width - orgWidth;
                            break;
                    }

                    switch (alignH)
                    {
                        case 0:
                            break;
                        case 1:
                            top += (obj.height - orgHeight) / 2;
                            break;
                        case 2:
                            top += obj.height - orgHeight;
                            break;
                    }
                }

                // IMAGERECT and the shape component use the full box size, while a constant-rate
                // SHAPEOBJECT uses the fitted size and shifted position.
                int actualWidth = width * 100;
                int actualHeight = height * 100;

                buffer.setLength(0);
                buffer.append("    <P><TEXT>\r\n");
                buffer.append("        <PICTURE>\r\n");

                // Only type 9 images go behind text, and not once a watermark is pending on this
                // page, so a watermark itself sits in front.
                boolean isBehindText = type == 9;
                if(hasWatermark)
                {
                    isBehindText = false;
                }

                // adjust drawing area for image with constant rate
                if (objStyle.imgConstRate)
                {
                    // Constant-rate images build their own SHAPEOBJECT, always locked and
                    // protected, instead of calling writeShapeObject.
                    String textWrap = "InFrontOfText";
                    if (isBehindText)
                    {
                        textWrap = "BehindText";
                    }

                    buffer.append("          <SHAPEOBJECT InstId=\"").append(nextShapeId);
                    buffer.append("\" ZOrder=\"").append(nextShapeId++);

                    buffer.append("\" NumberingType=\"Figure\" TextWrap=\"").append(textWrap);
                    buffer.append("\" Lock=\"true\">\r\n");

                    buffer.append("            <SIZE Width=\"").append(orgWidth * 100);
                    buffer.append("\" Height=\"").append(orgHeight * 100);

                    buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"true\"/>\r\n");

                    buffer.append("            <POSITION TreatAsChar=\"false\" VertRelTo=\"Paper\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\"");
                    buffer.append(top * 100).append("\" HorzOffset=\"");
                    buffer.append(left * 100).append("\" AllowOverlap=\"true\"/>\r\n");

                    buffer.append("            <OUTSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
                    buffer.append("          </SHAPEOBJECT>\r\n");
                }
                else
                {
                    writeShapeObject(obj, isBehindText);
                }

                out.write(buffer.toString().getBytes("UTF-8"));

                // A link on the style is passed into the shape component.
                String linkInfo = HwpXmlUtil.escapeLinkUrl(styleInfo.getLinkInfo(objStyle.link));

                buffer.setLength(0);
                HwpXmlUtil.appendShapeComponent(actualWidth, actualHeight, linkInfo, buffer, false);
                out.write(buffer.toString().getBytes("UTF-8"));

                buffer.setLength(0);
                buffer.append("          <IMAGERECT X0=\"0\" Y0=\"0\" X1=\"").append(actualWidth);
                buffer.append("\" Y1=\"0\" X2=\"").append(actualWidth).append("\" Y2=\"");
                buffer.append(actualHeight).append("\" X3=\"0\" Y3=\"").append(actualHeight).append("\"/>\r\n");

                buffer.append("          <IMAGECLIP Left=\"0\" Top=\"0\" Right=\"0\" Bottom=\"0\"/>\r\n");
                buffer.append("          <INSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");

                buffer.append("          <IMAGE Bright=\"0\" Contrast=\"0\" Effect=\"RealPic\" BinItem=\"");
                buffer.append(binIndex).append("\"/>\r\n");

                buffer.append("        </PICTURE>\r\n");
                buffer.append("    </TEXT></P>\r\n");

                out.write(buffer.toString().getBytes("UTF-8"));

                // Image borders: a whole-border shape draws a rectangle over the image with the
                // same style and ends here, so the side borders are then ignored; otherwise each
                // non-zero side becomes a line of zero width or height along that edge.
                if (type == 5 || type == 9)
                {
                    if (objStyle.borderShape != 0)
                    {
                        AIDrawObj rectObj = new AIDrawObj();
                        rectObj.type = 1;

                        rectObj.left = obj.left;
                        rectObj.top = obj.top;
                        rectObj.width = obj.width;
                        rectObj.height = obj.height;

                        rectObj.style = obj.style;

                        writeRectangle(rectObj);
                        return;
                    }

                    if(objStyle.leftBorder!=0)
                    {
                        AIDrawObj rectObj = new AIDrawObj();
                        rectObj.type = 4;

                        rectObj.left = obj.left;
                        rectObj.top = obj.top;
                        rectObj.width = 0;
                        rectObj.height = obj.height;

                        // The line gets a copy of the style whose borderShape is this side's
                        // border, registered in styleInfo so writeLine can look it up by id.
                        AIObjectStyle cSt = new AIObjectStyle(objStyle);
                        cSt.borderShape = objStyle.leftBorder;
                        rectObj.style = styleInfo.addObjectStyle(cSt);

                        writeLine(rectObj);
                    }
                    if(objStyle.rightBorder!=0)
                    {
                        AIDrawObj rectObj = new AIDrawObj();
                        rectObj.type = 4;

                        rectObj.left = obj.left + obj.width;
                        rectObj.top = obj.top;
                        rectObj.width = 0;
                        rectObj.height = obj.height;

                        AIObjectStyle cSt = new AIObjectStyle(objStyle);
                        cSt.borderShape = objStyle.rightBorder;
                        rectObj.style = styleInfo.addObjectStyle(cSt);

                        writeLine(rectObj);
                    }
                    if(objStyle.topBorder!=0)
                    {
                        AIDrawObj rectObj = new AIDrawObj();
                        rectObj.type = 4;

                        rectObj.left = obj.left;
                        rectObj.top = obj.top;
                        rectObj.width = obj.width;
                        rectObj.height = 0;

                        AIObjectStyle cSt = new AIObjectStyle(objStyle);
                        cSt.borderShape = objStyle.topBorder;
                        rectObj.style = styleInfo.addObjectStyle(cSt);

                        writeLine(rectObj);
                    }
                    if(objStyle.bottomBorder!=0)
                    {
                        AIDrawObj rectObj = new AIDrawObj();
                        rectObj.type = 4;

                        rectObj.left = obj.left;
                        rectObj.top = obj.top + obj.height;
                        rectObj.width = obj.width;
                        rectObj.height = 0;

                        AIObjectStyle cSt = new AIObjectStyle(objStyle);
                        cSt.borderShape = objStyle.bottomBorder;
                        rectObj.style = styleInfo.addObjectStyle(cSt);

                        writeLine(rectObj);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Only the message is logged; writing continues with the next object.
            logError(e.getMessage());
        }
    }

    /**
     * Decodes the Base64 text and reads it as an image; an IOException is logged as #2010 and
     * gives null, and ImageIO.read also returns null for data no reader recognises, which the
     * caller treats the same way.
     */
    private BufferedImage decodeImage(String base64String)
    {
        ByteArrayInputStream in = new ByteArrayInputStream(Base64.decode(base64String.getBytes()));
        BufferedImage image = null;

        try
        {
            image = ImageIO.read(in);
        }
        catch (IOException e)
        {
            logError("#2010 " + e);
            return null;
        }
        return image;
    }

    /**
     * A line runs across its bounding box from the top; flip starts it at the right edge instead,
     * e.g. 50×20 flipped runs from 5000,0 to 0,2000. A zero width or height forces the end point
     * to 100,100 and passes isZero to appendShapeComponent.
     */
    private void writeLine(AIDrawObj obj) throws IOException
    {
        int width = obj.getWidth();
        int height = obj.getHeight();

        AIObjectStyle objStyle = styleInfo.getObjectStyle(obj.style);

        int startX = objStyle.flip ? width * 100 : 0;
        int endX = objStyle.flip ? 0 : width * 100;
        int endY = height * 100;

        boolean isZero = false;
        if(width == 0 || height == 0)
        {
            isZero = true;
            endX = 100;
            endY = 100;
        }

        buffer.setLength(0);
        buffer.append("    <P><TEXT>\r\n");

        buffer.append("        <LINE StartX=\"").append(startX);
        buffer.append("\" StartY=\"0\" EndX=\"").append(endX);
        buffer.append("\" EndY=\"").append(endY);
        buffer.append("\" IsReverseHV=\"false\">\r\n");

        writeShapeObject(obj, false);
        out.write(buffer.toString().getBytes("UTF-8"));

        buffer.setLength(0);
        buffer.append("          <DRAWINGOBJECT>\r\n");

        HwpXmlUtil.appendShapeComponent(width * 100, height * 100, null, buffer, isZero);
        writeLineShape(objStyle);

        buffer.append("          </DRAWINGOBJECT>\r\n");
        buffer.append("        </LINE>\r\n");
        buffer.append("    </TEXT></P>\r\n");

        out.write(buffer.toString().getBytes("UTF-8"));
    }

    /**
     * Writes a rectangle with corners at the box size × 100, its line and fill style, and optional
     * text. Type 2 sets a corner Ratio from arcSize: arcSize × 100 divided by twice the width when
     * the box is taller than wide, else by the height, capped at 50. E.g. arcSize 10 on 50×100
     * gives 1000 / 100 = 10. A zero divisor throws ArithmeticException, which writeDrawObj logs.
     */
    private void writeRectangle(AIDrawObj obj) throws IOException
    {
        AIObjectStyle objStyle = styleInfo.getObjectStyle(obj.style);

        int width = obj.getWidth();
        int height = obj.getHeight();
        String text = obj.getText();
        String cellString = null;

        if (text != null && text.length() > 0)
        {
            AIParaShape paraShape = styleInfo.getParaShape(objStyle.paraShape);
            if (request.hwpTableProtect)
            {
                cellString = buildCellParaList(obj, paraShape, objStyle.charShape, false);
            }
            else
            {
                cellString = buildParaList(obj, paraShape, objStyle.charShape, false);
            }
        }

        int ratio = 0;
        // type 2 is the rounded rectangle
        if (obj.getType() == 2)
        {
            int arc = objStyle.arcSize * 100;

            if (width < height)
            {
                ratio = arc / (width << 1);
            }
            else
            {
                ratio = arc / height;
            }

            if (ratio > 50)
            {
                ratio = 50;
            }
        }

        buffer.setLength(0);
        buffer.append("    <P><TEXT>\r\n");
        buffer.append("        <RECTANGLE Ratio=\"").append(ratio);
        buffer.append("\" X0=\"0\" Y0=\"0\" X1=\"").append(width * 100);
        buffer.append("\" Y1=\"0\" X2=\"").append(width * 100);
        buffer.append("\" Y2=\"").append(height * 100);
        buffer.append("\" X3=\"0\" Y3=\"").append(height * 100).append("\">\r\n");

        writeShapeObject(obj, false);
        out.write(buffer.toString().getBytes("UTF-8"));
        buffer.setLength(0);

        buffer.append("          <DRAWINGOBJECT>\r\n");

        HwpXmlUtil.appendShapeComponent(width * 100, height * 100, null, buffer, false);
        writeLineShape(objStyle);

        out.write(buffer.toString().getBytes("UTF-8"));
        buffer.setLength(0);

        if (objStyle.fillColor != -1)
        {
            buffer.append("            <FILLBRUSH><WINDOWBRUSH FaceColor=\"");
            buffer.append(objStyle.fillColor).append("\" HatchColor=\"0\"/></FILLBRUSH>\r\n");
        }

        if (cellString != null)
        {
            buffer.append("            <DRAWTEXT LastWidth=\"").append(width * 100);
            buffer.append("\">\r\n");

            buffer.append("              <TEXTMARGIN Left=\"200\" Right=\"200\" Top=\"141\" Bottom=\"141\"/>\r\n");

            HwpXmlUtil.appendParaList(objStyle.lineWrap, objStyle.vertAlign, buffer);
            buffer.append(cellString);
            buffer.append("              </PARALIST>\r\n");
            buffer.append("            </DRAWTEXT>\r\n");
        }

        buffer.append("          </DRAWINGOBJECT>\r\n");
        buffer.append("        </RECTANGLE>\r\n");
        buffer.append("    </TEXT></P>\r\n");

        out.write(buffer.toString().getBytes("UTF-8"));
    }

    /**
     * Writes HEAD with the section count, a timestamp and the MAPPINGTABLE: bin data list, font
     * faces, border fills, char shapes, the fixed tab and numbering blocks, then every paragraph
     * shape. It runs after the body so every collected shape is included.
     */
    private void writeHead() throws IOException
    {
        buffer.setLength(0);
        buffer.append("<HEAD SecCnt=\"");
        buffer.append(sectionCount);
        buffer.append("\">\r\n");

        String date = HwpXmlUtil.currentTimestamp();

        buffer.append("  <DOCSUMMARY><DATE>").append(date).append("</DATE></DOCSUMMARY>\r\n");
        buffer.append("  <DOCSETTING>\r\n    <BEGINNUMBER Page=\"1\" Footnote=\"1\" Endnote=\"1\" Picture=\"1\" Table=\"1\" Equation=\"1\"/>");
        buffer.append("<CARETPOS List=\"0\" Para=\"0\" Pos=\"0\"/>\r\n  </DOCSETTING>\r\n");
        buffer.append("  <MAPPINGTABLE>\r\n");

        out.write(buffer.toString().getBytes("UTF-8"));

        if (binItems.size() > 0)
        {
            writeBinDataList();
        }

        writeFontFaces();
        writeBorderFills();
        writeCharShapes();

        out.write(HwpXmlUtil.tabDefXml);
        out.write(HwpXmlUtil.numberingXml);

        // The count is the list size after the body, including the shapes appended for other line
        // spacings.
        out.write(String.format("    <PARASHAPELIST Count=\"%d\">\n", paraShapes.size()).getBytes());
        for (String paraShape : paraShapes)
        {
            out.write(paraShape.getBytes());
        }
        out.write("    </PARASHAPELIST>\r\n".getBytes());

        buffer.setLength(0);
        buffer.append("  </MAPPINGTABLE>\r\n");
        buffer.append("</HEAD>\r\n");

        out.write(buffer.toString().getBytes("UTF-8"));
    }

    /**
     * Writes each bin item's data as one BINDATA; Ids run 1, 2, … in list order, matching
     * writeBinDataList and the BinItem numbers in IMAGE elements, and Size is the byte length of
     * the encoded text.
     */
    private void writeTail() throws IOException
    {
        out.write("<TAIL>\r\n".getBytes("UTF-8"));
        out.write("  <BINDATASTORAGE>\r\n".getBytes("UTF-8"));

        int id = 1;
        for (int i = 0, count = binItems.size(); i < count; ++i)
        {
            BinItem entry = binItems.get(i);

            byte[] bytes = entry.data.getBytes("UTF-8");
            int size = bytes.length;
            out.write(("    <BINDATA Size=\"" + size + "\" Encoding=\"Base64\" Compress=\"false\" Id=\"" + id++ + "\">")
                    .getBytes("UTF-8"));
            out.write(bytes);
            out.write("</BINDATA>\r\n".getBytes("UTF-8"));
        }

        out.write("  </BINDATASTORAGE>\r\n</TAIL>\r\n".getBytes("UTF-8"));
    }

    /**
     * Appends, without writing, the SHAPEOBJECT for a draw object: a fresh id as InstId and
     * ZOrder, the box size and an offset from the paper's top-left, all × 100. Protected mode
     * locks and protects it.
     */
    private void writeShapeObject(AIDrawObj obj, boolean isBehindText)
    {
        String text;

        if (isBehindText)
        {
            text = "BehindText";
        }
        else
        {
            text = "InFrontOfText";
        }

        buffer.append("          <SHAPEOBJECT InstId=\"").append(nextShapeId);
        buffer.append("\" ZOrder=\"").append(nextShapeId++);

        if (request.hwpTableProtect)
        {
            buffer.append("\" NumberingType=\"Figure\" TextWrap=\"").append(text).append("\" Lock=\"true\">\r\n");
        }
        else
        {
            buffer.append("\" NumberingType=\"Figure\" TextWrap=\"").append(text).append("\" Lock=\"false\">\r\n");
        }

        buffer.append("            <SIZE Width=\"").append(obj.getWidth() * 100);
        buffer.append("\" Height=\"").append(obj.getHeight() * 100);

        if (request.hwpTableProtect)
        {
            buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"true\"/>\r\n");
        }
        else
        {
            buffer.append("\" WidthRelTo=\"Absolute\" HeightRelTo=\"Absolute\" Protect=\"false\"/>\r\n");
        }

        buffer.append("            <POSITION TreatAsChar=\"false\" VertRelTo=\"Paper\" HorzRelTo=\"Paper\" VertAlign=\"Top\" HorzAlign=\"Left\" VertOffset=\"").append(obj.getTop() * 100).append("\" HorzOffset=\"").append(obj.getLeft() * 100).append("\" AllowOverlap=\"true\"/>\r\n");
        buffer.append("            <OUTSIDEMARGIN Left=\"0\" Right=\"0\" Top=\"0\" Bottom=\"0\"/>\r\n");
        buffer.append("          </SHAPEOBJECT>\r\n");
    }

    /**
     * Appends the outline colour, width and style of the style's borderShape; borderWidthName gets
     * true here and false for border fills.
     */
    private void writeLineShape(AIObjectStyle objStyle)
    {
        AIBorderShape bobj = styleInfo.getBorderShape(objStyle.borderShape);
        buffer.append("            <LINESHAPE Color=\"").append(bobj.lineColor);
        buffer.append("\" Width=\"").append(HwpXmlUtil.borderWidthName(bobj, true));
        buffer.append("\" Style=\"").append(HwpXmlUtil.borderTypeName(bobj.type));
        buffer.append("\" EndCap=\"Flat\"/>\r\n");
    }

    /**
     * Declares each bin item as embedded data with its format; BinData numbers start at 1 in list
     * order, like the Ids in writeTail.
     */
    private void writeBinDataList() throws IOException
    {
        int size = binItems.size();

        out.write(("    <BINDATALIST Count=\"" + size + "\">\r\n").getBytes("UTF-8"));

        for (int i = 0, id = 1; i < size; ++i)
        {
            BinItem entry = binItems.get(i);
            out.write(("      <BINITEM Type=\"Embedding\" BinData=\"" + id++ + "\" Format=\"" +
                    entry.format + "\"/>\r\n").getBytes("UTF-8"));
        }

        out.write("    </BINDATALIST>\r\n".getBytes("UTF-8"));
    }

    /**
     * Builds the FONT list once, with Ids equal to positions in styleInfo.fontFaces, and repeats
     * the same list for each of the seven language groups, so a char shape's single fontface index
     * is valid in all of them.
     */
    private void writeFontFaces() throws IOException
    {
        StringBuilder buffer = new StringBuilder();

        int size = styleInfo.fontFaces.size();
        for (int i = 0; i < size; ++i)
        {
            buffer.append("        <FONT Id=\"").append(i);
            buffer.append("\" Type=\"ttf\" Name=\"").append(styleInfo.fontFaces.get(i));
            buffer.append("\">\r\n");
            buffer.append("          <TYPEINFO FamilyType=\"2\" SerifStyle=\"3\" Weight=\"6\" ");
            buffer.append("Proportion=\"0\" Contrast=\"0\" StrokeVariation=\"1\" ");
            buffer.append("ArmStyle=\"1\" Letterform=\"1\" Midline=\"1\" XHeight=\"1\"/>\r\n");
            buffer.append("        </FONT>\r\n");
        }

        byte[] faceNames = buffer.toString().getBytes("UTF-8");
        String [] languages = { "Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User" };

        out.write("    <FACENAMELIST>\r\n".getBytes("UTF-8"));

        for (String language : languages)
        {
            buffer.setLength(0);
            buffer.append("      <FONTFACE Lang=\"").append(language);
            buffer.append("\" Count=\"").append(size).append("\">\r\n");

            out.write(buffer.toString().getBytes("UTF-8"));
            out.write(faceNames);
            out.write("      </FONTFACE>\r\n".getBytes("UTF-8"));
        }

        out.write("    </FACENAMELIST>\r\n".getBytes("UTF-8"));
    }

    /**
     * Writes every collected border set with Id = list position + 1, matching the ids writeTable
     * puts in cells. diagonalMode 1 sets BackSlash, 2 Slash and 3 both, each with value 2, and
     * only the slash border's style is written for the diagonal. A mergeIndex other than -1 is
     * written as the fill face colour.
     */
    private void writeBorderFills() throws IOException
    {
        int count = borderFills.size();

        buffer.setLength(0);
        buffer.append("    <BORDERFILLLIST Count=\"").append(count);
        buffer.append("\">\r\n");

        out.write(buffer.toString().getBytes("UTF-8"));

        int id = 1;
        for (BorderSet bs : borderFills)
        {
            int slash = 0, bslash = 0;

            if (bs.diagonalMode == 1)
            {
                bslash = 2;
            }
            else if (bs.diagonalMode == 2)
            {
                slash = 2;
            }
            else if (bs.diagonalMode == 3)
            {
                slash = 2;
                bslash = 2;
            }

            buffer.setLength(0);
            buffer.append("      <BORDERFILL Id=\"").append(id++);
            buffer.append("\" ThreeD=\"false\" Shadow=\"false\" Slash=\"").append(slash);
            buffer.append("\" BackSlash=\"").append(bslash);
            buffer.append("\" CrookedSlash=\"0\">\r\n");

            buffer.append("        <LEFTBORDER Type=\"").append(HwpXmlUtil.borderTypeName(bs.leftBorder.type));
            buffer.append("\" Width=\"").append(HwpXmlUtil.borderWidthName(bs.leftBorder, false));
            buffer.append("\" Color=\"").append(bs.leftBorder.lineColor).append("\"/>\r\n");
            buffer.append("        <RIGHTBORDER Type=\"").append(HwpXmlUtil.borderTypeName(bs.rightBorder.type));
            buffer.append("\" Width=\"").append(HwpXmlUtil.borderWidthName(bs.rightBorder, false));
            buffer.append("\" Color=\"").append(bs.rightBorder.lineColor).append("\"/>\r\n");
            buffer.append("        <TOPBORDER Type=\"").append(HwpXmlUtil.borderTypeName(bs.topBorder.type));
            buffer.append("\" Width=\"").append(HwpXmlUtil.borderWidthName(bs.topBorder, false));
            buffer.append("\" Color=\"").append(bs.topBorder.lineColor).append("\"/>\r\n");
            buffer.append("        <BOTTOMBORDER Type=\"").append(HwpXmlUtil.borderTypeName(bs.bottomBorder.type));
            buffer.append("\" Width=\"").append(HwpXmlUtil.borderWidthName(bs.bottomBorder, false));
            buffer.append("\" Color=\"").append(bs.bottomBorder.lineColor).append("\"/>\r\n");

            if (bs.diagonalMode != 0)
            {
                buffer.append("        <DIAGONAL Type=\"").append(HwpXmlUtil.borderTypeName(bs.slashBorder.type));
                buffer.append("\" Width=\"").append(HwpXmlUtil.borderWidthName(bs.slashBorder, false));
                buffer.append("\" Color=\"").append(bs.slashBorder.lineColor).append("\"/>\r\n");
            }
            if (bs.mergeIndex != -1)
            {
                buffer.append("        <FILLBRUSH><WINDOWBRUSH FaceColor=\"");
                buffer.append(bs.mergeIndex).append("\" HatchColor=\"0\"/></FILLBRUSH>\r\n");
            }
            buffer.append("      </BORDERFILL>\r\n");

            out.write(buffer.toString().getBytes("UTF-8"));
        }

        out.write("    </BORDERFILLLIST>\r\n".getBytes("UTF-8"));
    }

    /**
     * Writes the fixed char shape block, then each styleInfo char shape with Ids from 4 up, which
     * is why every reference elsewhere adds 4. Heights are scaled by 100, except that one font
     * face without useHeight is first scaled by 32/43: e.g. 10 → 320 / 43 = 7 → 700. Every
     * language slot gets the same font index.
     */
    private void writeCharShapes() throws IOException
    {
        int count = styleInfo.charShapes.size();

        buffer.setLength(0);
        buffer.append("    <CHARSHAPELIST Count=\"");
        buffer.append(count + 4);
        buffer.append("\">\r\n");

        out.write(buffer.toString().getBytes("UTF-8"));

        out.write(HwpXmlUtil.charShapeXml);

        if (count > 0)
        {
            int id = 4;

            for (AICharShape caobj : styleInfo.charShapes)
            {
                int height;
                if (!caobj.useHeight && styleInfo.getFontFace(caobj.fontface).equals("맑은 고딕"))
                {
                    height = (caobj.height << 5) / 43 * 100;
                }
                else
                {
                    height = caobj.height * 100;
                }

                buffer.setLength(0);
                buffer.append("      <CHARSHAPE Id=\"").append(id++);
                buffer.append("\" Height=\"").append(height);
                buffer.append("\" TextColor=\"").append(caobj.fontColor);
                buffer.append("\" ShadeColor=\"4294967295\" UseFontSpace=\"false\" UseKerning=\"false\" SymMark=\"0\">\r\n");

                buffer.append("        <FONTID Hangul=\"").append(caobj.fontface);
                buffer.append("\" Latin=\"").append(caobj.fontface);
                buffer.append("\" Hanja=\"").append(caobj.fontface);
                buffer.append("\" Japanese=\"").append(caobj.fontface);
                buffer.append("\" Other=\"").append(caobj.fontface);
                buffer.append("\" Symbol=\"").append(caobj.fontface);
                buffer.append("\" User=\"").append(caobj.fontface);

                buffer.append("\"/>\r\n");
                out.write(buffer.toString().getBytes("UTF-8"));

                // relative size and offset by font script
                String s1, s2;
                // fontScript 1 gives relative size 70 and offset 25, 2 gives size 70 and offset
                // -50, and any other value 100 and 0.
                if (caobj.fontScript == 1)
                {
                    s1 = "70";
                    s2 = "25";
                }
                else if (caobj.fontScript == 2)
                {
                    s1 = "70";
                    s2 = "-50";
                }
                else
                {
                    s1 = "100";
                    s2 = "0";
                }

                // Character spacing comes from the request and is the same for all seven scripts.
                String charShapeWidth = String.format("        <RATIO Hangul=\"100\" Latin=\"100\" Hanja=\"100\" Japanese=\"100\" Other=\"100\" Symbol=\"100\" User=\"100\"/>\r\n" +
                        "        <CHARSPACING Hangul=\"%s\" Latin=\"%s\" Hanja=\"%s\" Japanese=\"%s\" Other=\"%s\" Symbol=\"%s\" User=\"%s\"/>\r\n" +
                        "        <RELSIZE Hangul=\"%s\" Latin=\"%s\" Hanja=\"%s\" Japanese=\"%s\" Other=\"%s\" Symbol=\"%s\" User=\"%s\"/>\r\n" +
                        "        <CHAROFFSET Hangul=\"%s\" Latin=\"%s\" Hanja=\"%s\" Japanese=\"%s\" Other=\"%s\" Symbol=\"%s\" User=\"%s\"/>\r\n",
                        request.hwpCharSpacing, request.hwpCharSpacing, request.hwpCharSpacing, request.hwpCharSpacing,
                        request.hwpCharSpacing, request.hwpCharSpacing, request.hwpCharSpacing,
                        s1, s1, s1, s1, s1, s1, s1,
                        s2, s2, s2, s2, s2, s2, s2);
                out.write(charShapeWidth.getBytes("UTF-8"));

                buffer.setLength(0);
                if (caobj.italic)
                {
                    buffer.append("        <ITALIC/>\r\n");
                }
                if (caobj.bold)
                {
                    buffer.append("        <BOLD/>\r\n");
                }
                if (caobj.underline)
                {
                    // The underline takes the text colour.
                    buffer.append("        <UNDERLINE Type=\"Bottom\" Shape=\"Solid\" Color=\"");
                    buffer.append(caobj.fontColor).append("\"/>\r\n");
                }
                buffer.append("      </CHARSHAPE>\r\n");
                out.write(buffer.toString().getBytes("UTF-8"));
            }
        }

        out.write("    </CHARSHAPELIST>\r\n".getBytes("UTF-8"));
    }

    /**
     * Resolves the seven inputs to border shapes and a fill colour, then returns the 0-based index
     * of an equal set already in borderFills or appends the new set and returns its index. The two
     * fixed sets at 0 and 1 can be matched as well. Callers add 1 to get the written Id.
     */
    private int addBorderFill(int left, int top, int right, int bottom, int slash, int bslash, int fillColor)
    {
        BorderSet bs = new BorderSet(
            styleInfo.getBorderShape(left), styleInfo.getBorderShape(top),
            styleInfo.getBorderShape(right), styleInfo.getBorderShape(bottom),
            styleInfo.getBorderShape(slash), styleInfo.getBorderShape(bslash),
            fillColor);

        for (int i = 0, size = borderFills.size(); i < size; ++i)
        {
            if (BorderSet.bordersEqual(bs, borderFills.get(i)))
            {
                return i;
            }
        }

        borderFills.add(bs);
        return borderFills.size() - 1;
    }

    /**
     * Depth-first search of the web application's resource paths: entries directly under rootPath
     * are checked first, then each subfolder in turn. A match is any path ending with the name, so
     * a.png also matches xa.png; null when nothing matches or the folder has no listing.
     */
    private InputStream findResource(String rootPath, String resource, ServletContext application)
    {
        Set paths = application.getResourcePaths(rootPath);
        if (paths == null)
        {
            return null;
        }

        List<String> folders = new ArrayList<String>(paths.size());
        for (Object object : paths)
        {
            String path = (String) object;

            if (path.endsWith(resource))
            {
                return application.getResourceAsStream(path);
            }
            else if (path.charAt(path.length() - 1) == '/')
            {
                folders.add(path);
            }
        }

        InputStream is;

        for (String folder : folders)
        {
            if ((is = findResource(folder, resource, application)) != null)
            {
                return is;
            }
        }

        return null;
    }

    /**
     * The message is built only when debug is enabled; both log helpers prefix it with AItoHwp.
     */
    private void logDebug(Object args)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("AItoHwp " + args);
        }
    }

    private void logError(Object args)
    {
        logger.error("AItoHwp " + args);
    }
}
