package com.valtator.manager;

import com.valtator.manager.aiutil.CompressedResponseStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class BinaryReportWriter {

    private List<AIPage> pages;
    private AIStyleInfo styleInfo;
    private AIBandInfo bandInfo;
    private AIreqres reqres;
    private CompressedResponseStream writer;

    //running byte offset of everything written so far, used for the recorded offsets.
    private int position = 0;

    private static String markerOpen = new String(new char[]{'\u0001'});
    private static String markerClose = new String(new char[]{'\u0002'});
    private static String quoteMark = new String(new char[]{'\u0003'});

    public BinaryReportWriter(List<AIPage> pages, AIStyleInfo styleInfo, AIBandInfo bandInfo, AIreqres reqres) {
        this.pages = pages;
        this.styleInfo = styleInfo;
        this.bandInfo = bandInfo;
        this.reqres = reqres;
        reqres.getLogger();
    }

    public void write() throws IOException {
        this.writer = new CompressedResponseStream(false, reqres.getResponse(), null);

        StringBuilder b = new StringBuilder();
        byte[] temp;

        //leading tag denoting the AIBin type.
        b.append(markerOpen + "AIBin" + markerClose);
        temp = b.toString().getBytes("utf-8");
        this.position = temp.length;
        writer.writeBytes(temp);
        b.delete(0, b.length());

        //header giving version and encoding.
        b.append(markerOpen + "H ver=" + quoteMark + "1" + quoteMark + " enc=" + quoteMark + "utf-8" + quoteMark + "/" + markerClose);
        temp = b.toString().getBytes("utf-8");
        this.position += 4 + temp.length;
        writer.writeUInt32(temp.length);
        writer.writeBytes(temp);
        b.delete(0, b.length());

        if (styleInfo.text.length() != 0) {
            //only the report information carrying the stream is written, no pages.
            b.append(markerOpen + "RI n=" + quoteMark + "report" + quoteMark + markerClose);
            b.append(markerOpen + "NoneData stream=" + quoteMark + styleInfo.text + quoteMark + "/" + markerClose);
            b.append(markerOpen + "/RI" + markerClose);

            temp = b.toString().getBytes("utf-8");
            writer.writeUInt32(temp.length);
            writer.writeBytes(temp);
            writer.writeUInt32(this.position);
        }
        else {
            List offsets = new ArrayList();

            //write the pages and keep track of the offsets
            int l = this.pages.size();
            for (int a = 0; a < l; a++) {
                AIPage p = this.pages.get(a);
                p.CreateTable(this.styleInfo, this.bandInfo, l, true);
                offsets.add(writePage(p));
            }

            //write out the sheet information.
            b.append(markerOpen + "SI n=" + quoteMark + "sheet1" + quoteMark + markerClose);
            for (int a = 0; a < offsets.size(); a++) {
                b.append(markerOpen + "PO" + markerClose + offsets.get(a) + markerOpen + "/PO" + markerClose);
            }
            b.append(markerOpen + "/SI" + markerClose);

            int sio = this.position;
            temp = b.toString().getBytes("utf-8");
            this.position += 4 + temp.length;
            writer.writeUInt32(temp.length);
            writer.writeBytes(temp);
            b.delete(0, b.length());

            //write out the stylesheet reference.
            int sto = writeStyles();



            //write out the report information
            b.append(markerOpen + "RI n=" + quoteMark + "report" + quoteMark + markerClose);
            b.append(markerOpen + "SIO" + markerClose + sio + markerOpen + "/SIO" + markerClose);
            b.append(markerOpen + "STO" + markerClose + sto + markerOpen + "/STO" + markerClose);
            b.append(markerOpen + "/RI" + markerClose);

            temp = b.toString().getBytes("utf-8");
            writer.writeUInt32(temp.length);
            writer.writeBytes(temp);
            writer.writeUInt32(this.position);
        }

        writer.finish();
    }

    private int writePage(AIPage page) throws IOException {
        List toffsets = new ArrayList();

        ListIterator litr = page.getTableIterator();
        while (litr.hasNext()) {
            AITable table = (AITable) litr.next();
            toffsets.add(writeTable(table));
        }

        StringBuilder b = new StringBuilder();
        b.append(markerOpen + "PI n=" + quoteMark + page.pageNum + quoteMark + " i=" + quoteMark + page.getPaperInfo() + quoteMark + markerClose);
        for (int a = 0; a < toffsets.size(); a++) {
            b.append(markerOpen + "TO" + markerClose + toffsets.get(a) + markerOpen + "/TO" + markerClose);
        }

        b.append(markerOpen + "/PI" + markerClose);

        int piLoc = this.position;
        byte[] temp = b.toString().getBytes("utf-8");
        int l = temp.length;
        this.writer.writeUInt32(l);
        this.writer.writeBytes(temp);
        this.position += l + 4;
        return piLoc;
    }

    private int writeTable(AITable t) throws IOException {
        List c;
        List cs;
        List rs;

        if (t instanceof CrossTable2) {
            c = ((CrossTable2) t).cells;
            cs = ((CrossTable2) t).xBounds;
            rs = ((CrossTable2) t).yBounds;
        }
        else {
            c = ((AITableGrid) t).cells;
            cs = ((AITableGrid) t).columnEdges;
            rs = ((AITableGrid) t).rowEdges;
        }

        int numCols = cs.size() - 1;
        int numRows = rs.size() - 1;

        //cell offsets (0 where there is no cell) and, for merged cells, each covered position with its parent position.
        List merged = new ArrayList();
        List cells = new ArrayList();
        AICellObj cellobj;
        for (int a = 0; a < numRows; a++) {
            if (a == 0) {
                List cellsRow = new ArrayList();
                cells.add(cellsRow);

                for (int b = 0; b < numCols; b++) {
                    cellsRow.add(0);
                }
                continue;
            }

            cells.add(new ArrayList((List) cells.get(0)));
        }

        //get a list of offsets.
        for (int a = 0; a < numRows; a++) {
            List rr = (List) c.get(a);
            List row = (List) cells.get(a);
            for (int b = 0; b < numCols; b++) {
                if ((cellobj = (AICellObj) rr.get(b)) == null) {
                    continue;
                }

                row.set(b, writeCell(cellobj));

                if (cellobj.rowSpan > 1 || cellobj.colSpan > 1) {
                    for (int c1 = a; c1 < a + cellobj.rowSpan; c1++) {
                        for (int d = b; d < b + cellobj.colSpan; d++) {
                            if (c1 == a && d == b) {
                                continue;
                            }

                            merged.add(d);
                            merged.add(c1);

                            merged.add(b);
                            merged.add(a);
                        }
                    }
                }
            }
        }

        byte[] fcData = null;
        if (this.styleInfo.index != 0 || this.styleInfo.count != 0) {
            StringBuilder b1 = new StringBuilder();
            b1.append(markerOpen + "FC c=" + quoteMark + this.styleInfo.count + quoteMark + " r=" + quoteMark + this.styleInfo.index + quoteMark + markerClose);
            b1.append(markerOpen + "/FC" + markerClose);
            fcData = b1.toString().getBytes("utf-8");
        }

        int tptr = this.position;
        int l = merged.size();
        int totalSize = 20 + ((numCols + 1) << 2) + ((numRows + 1) << 2) + ((numCols * numRows) << 2) + (l << 2);
        if (fcData != null) {
            totalSize += fcData.length;
        }

        this.writer.writeUInt32(totalSize);
        this.writer.writeUInt32((numCols + 1) << 2);
        for (int a = 0; a < numCols + 1; a++) {
            this.writer.writeUInt32((Integer) cs.get(a));
        }

        this.writer.writeUInt32((numRows + 1) << 2);
        for (int a = 0; a < numRows + 1; a++) {
            this.writer.writeUInt32((Integer) rs.get(a));
        }

        this.writer.writeUInt32((numCols * numRows) << 2);
        for (int a = 0; a < numRows; a++) {
            List rr = (List) cells.get(a);
            for (int b = 0; b < numCols; b++) {
                this.writer.writeUInt32((Integer) rr.get(b));
            }
        }
        this.writer.writeUInt32(l << 2);
        for (int a = 0; a < l; a++) {
            this.writer.writeUInt32(((Integer) merged.get(a)));
        }
        this.writer.writeUInt32(0L);

        if (fcData != null) {
            this.writer.writeBytes(fcData);
        }

        this.position += totalSize + 4;
        return tptr;
    }

    private int writeCell(AICellObj c) throws IOException {
        List listOfTextLineInfo = (List) c.getTextLineInfo(styleInfo);
        StringBuilder b = new StringBuilder();
        int cellPosition;

        AIObjectStyle osObj = styleInfo.getObjectStyle(c.style);

        if (listOfTextLineInfo != null && listOfTextLineInfo.isEmpty() == false) {
            TextParagraph lineInfo;
            int size = listOfTextLineInfo.size();
            for (int a = 0; a < size; a++) {
                lineInfo = (TextParagraph) listOfTextLineInfo.get(a);

                if (lineInfo.wrapped) {
                    b.append(markerOpen + "L lft=" + quoteMark + "1" + quoteMark + markerClose);
                }
                else {
                    b.append(markerOpen + "L" + markerClose);
                }

                int l = lineInfo.getRunCount();
                for (int i = 0; i < l; i++) {
                    TextRun run = lineInfo.getRun(i);
                    int csid = run.getStyle();
                    if (osObj.charShape != csid) {
                        b.append(markerOpen + "T cs=" + quoteMark + csid + quoteMark + markerClose + run.getText() + markerOpen + "/T" + markerClose);
                    }
                    else {
                        b.append(markerOpen + "T" + markerClose + run.getText() + markerOpen + "/T" + markerClose);
                    }
                }
                b.append(markerOpen + "/L" + markerClose);
            }
        }

        if (c.value != null) {
            if (c.value instanceof Long || c.value instanceof Double) {
                b.append(markerOpen + "N");

                //t=2 marks a double value
                if (c.value instanceof Double) {
                    b.append(" t=" + quoteMark + "2" + quoteMark);
                }

                b.append(markerClose + c.value.toString() + markerOpen + "/N" + markerClose);
            }
        }

        byte[] temp = null;
        if (b.length() != 0) {
            temp = b.toString().getBytes("utf-8");
        }

        //serialize the cell.
        cellPosition = this.position;
        int caintotal = 12;
        if (temp != null) {
            caintotal = 12 + temp.length;
        }

        this.writer.writeUInt32(caintotal);
        this.writer.writeUInt32(c.style);
        this.writer.writeUInt32(c.colSpan);
        this.writer.writeUInt32(c.rowSpan);

        if (temp != null) {
            this.writer.writeBytes(temp);
        }

        this.position += caintotal + 4;
        return cellPosition;
    }

    private int writeStyles() throws IOException {
        //get all styles and combine them into one stream.
        int caistyle = this.position;

        StringBuffer buffer = new StringBuffer();

        //first gather all the fontfaces
        Iterator fitr = styleInfo.getFontFacesIterator();

        while (fitr.hasNext()) {
            String s = (String) fitr.next();
            buffer.append(markerOpen + "FF n=" + quoteMark + s + quoteMark + "/" + markerClose);
        }

        //get all the character shape description.
        Iterator itr = styleInfo.getCharShapesIterator();
        while (itr.hasNext()) {

            AICharShape cs = (AICharShape) itr.next();
            buffer.append(markerOpen + "CS");
            if (cs.fontface != 0) {
                buffer.append(" ff=" + quoteMark + cs.fontface + quoteMark);
            }
            if (cs.italic) {
                buffer.append(" i=" + quoteMark + "1" + quoteMark);
            }
            if (cs.bold) {
                buffer.append(" b=" + quoteMark + "1" + quoteMark);
            }
            if (cs.underline) {
                buffer.append(" u=" + quoteMark + "1" + quoteMark);
            }
            if (cs.height != 11) {
                buffer.append(" h=" + quoteMark + cs.height + quoteMark);
            }
            if (cs.fontColor != 0) {
                buffer.append(" fc=" + quoteMark + cs.fontColor + quoteMark);
            }
            if (cs.useHeight) {
                buffer.append(" us=" + quoteMark + "1" + quoteMark);
            }
            buffer.append("/" + markerClose);
        }

        itr = styleInfo.getParaShapesIterator();
        while (itr.hasNext()) {
            //get all paraShapes
            AIParaShape os = (AIParaShape) itr.next();
            buffer.append(markerOpen + "PS");
            if (os.align != 0) {
                buffer.append(" a=" + quoteMark + os.align + quoteMark);
            }
            if (os.wordWrap != 0) {
                buffer.append(" w=" + quoteMark + os.wordWrap + quoteMark);
            }
            if (os.lineSpacing != 140) {
                buffer.append(" ls=" + quoteMark + os.lineSpacing + quoteMark);
            }
            if (os.leftMargin != 2) {
                buffer.append(" lm=" + quoteMark + os.leftMargin + quoteMark);
            }
            if (os.rightMargin != 2) {
                buffer.append(" rm=" + quoteMark + os.rightMargin + quoteMark);
            }
            if (os.topMargin != 2) {
                buffer.append(" tm=" + quoteMark + os.topMargin + quoteMark);
            }
            if (os.bottomMargin != 2) {
                buffer.append(" bm=" + quoteMark + os.bottomMargin + quoteMark);
            }
            buffer.append("/" + markerClose);
        }

        //print border shapes
        itr = styleInfo.getBorderShapesIterator();
        while (itr.hasNext()) {
            AIBorderShape bs = (AIBorderShape) itr.next();
            buffer.append(markerOpen + "BS");

            if (bs.type != 0) {
                buffer.append(" t=" + quoteMark + bs.type + quoteMark);
            }
            if (bs.width != 0.0) {
                buffer.append(" w=" + quoteMark + bs.width + quoteMark);
            }
            if (bs.lineColor != 0) {
                buffer.append(" c=" + quoteMark + bs.lineColor + quoteMark);
            }
            buffer.append("/" + markerClose);
        }

        //print the paper information
        ListIterator lItr = styleInfo.getPaperInfoIterator();
        while (lItr.hasNext()) {
            AIPaperInfo pi = (AIPaperInfo) lItr.next();
            buffer.append(markerOpen + "PI");
            buffer.append(" n=" + quoteMark + pi.getPaperName() + quoteMark);
            buffer.append(" dmSize=" + quoteMark + pi.getDmPaperSize() + quoteMark);
            buffer.append(" w=" + quoteMark + pi.getWidth(AIPaperInfo.MM_LOMETRIC, false) + quoteMark);
            buffer.append(" h=" + quoteMark + pi.getHeight(AIPaperInfo.MM_LOMETRIC, false) + quoteMark);
            if (pi.getLandScape()) {
                buffer.append(" ls=" + quoteMark + "1" + quoteMark);
            }
            if (pi.getLeftMargin() != 0) {
                buffer.append(" lm=" + quoteMark + pi.getLeftMargin() + quoteMark);
            }
            if (pi.getRightMargin() != 0) {
                buffer.append(" rm=" + quoteMark + pi.getRightMargin() + quoteMark);
            }
            if (pi.getTopMargin() != 0) {
                buffer.append(" tm=" + quoteMark + pi.getTopMargin() + quoteMark);
            }
            if (pi.getBottomMargin() != 0) {
                buffer.append(" bm=" + quoteMark + pi.getBottomMargin() + quoteMark);
            }
            if (pi.getHeaderMargin() != 0) {
                buffer.append(" hm=" + quoteMark + pi.getHeaderMargin() + quoteMark);
            }
            if (pi.getFooterMargin() != 0) {
                buffer.append(" fm=" + quoteMark + pi.getFooterMargin() + quoteMark);
            }
            buffer.append("/" + markerClose);
        }

        lItr = styleInfo.getLinkInfoIterator();
        while (lItr.hasNext()) {
            AILinkInfo link = (AILinkInfo) lItr.next();
            buffer.append(markerOpen + "Link");

            if (!link.type.equals("")) {
                buffer.append(" t=" + quoteMark + link.type + quoteMark);
            }
            if (!link.url.equals("")) {
                buffer.append(" u=" + quoteMark + link.url + quoteMark);
            }
            if (!link.target.equals("")) {
                buffer.append(" tg=" + quoteMark + link.target + quoteMark);
            }
            if (!link.title.equals("")) {
                buffer.append(" tl=" + quoteMark + link.title + quoteMark);
            }
            if (!link.option.equals("")) {
                buffer.append(" o=" + quoteMark + link.option + quoteMark);
            }
            if (!link.style.equals("")) {
                buffer.append(" s=" + quoteMark + link.style + quoteMark);
            }
            if (!link.stream.equals("")) {
                buffer.append(" sm=" + quoteMark + link.stream + quoteMark);
            }

            buffer.append("/" + markerClose);
        }

        itr = styleInfo.getGradientIterator();
        while (itr.hasNext()) {
            AIGradient gr = (AIGradient) itr.next();
            buffer.append(markerOpen + "G");

            if (gr.type != 0) {
                buffer.append(" t=" + quoteMark + gr.type + quoteMark);
            }
            if (gr.startColor != -1) {
                buffer.append(" sc=" + quoteMark + gr.startColor + quoteMark);
            }
            if (gr.endColor != -1) {
                buffer.append(" ec=" + quoteMark + gr.endColor + quoteMark);
            }
            buffer.append("/" + markerClose);
        }

        itr = styleInfo.getObjectStyleIterator();
        while (itr.hasNext()) {
            AIObjectStyle os = (AIObjectStyle) itr.next();
            buffer.append(markerOpen + "OS");

            if (os.type != 0) {
                buffer.append(" t=" + quoteMark + os.type + quoteMark);
            }
            if (os.charShape != 0) {
                buffer.append(" cs=" + quoteMark + os.charShape + quoteMark);
            }
            if (os.paraShape != 0) {
                buffer.append(" ps=" + quoteMark + os.paraShape + quoteMark);
            }
            if (!os.displayFormat.equals("0/")) {
                buffer.append(" df=" + quoteMark + os.displayFormat + quoteMark);
            }
            if (os.vertAlign != 1) {
                buffer.append(" v=" + quoteMark + os.vertAlign + quoteMark);
            }
            if (os.fillColor != -1) {
                buffer.append(" fc=" + quoteMark + os.fillColor + quoteMark);
            }
            if (os.leftBorder != 0) {
                buffer.append(" lb=" + quoteMark + os.leftBorder + quoteMark);
            }
            if (os.topBorder != 0) {
                buffer.append(" tb=" + quoteMark + os.topBorder + quoteMark);
            }
            if (os.rightBorder != 0) {
                buffer.append(" rb=" + quoteMark + os.rightBorder + quoteMark);
            }
            if (os.bottomBorder != 0) {
                buffer.append(" bb=" + quoteMark + os.bottomBorder + quoteMark);
            }
            if (os.slashBorder != 0) {
                buffer.append(" sb=" + quoteMark + os.slashBorder + quoteMark);
            }
            if (os.bslashBorder != 0) {
                buffer.append(" bsb=" + quoteMark + os.bslashBorder + quoteMark);
            }
            if (os.gradient != 0) {
                buffer.append(" g=" + quoteMark + os.gradient + quoteMark);
            }
            if (os.link != 0) {
                buffer.append(" l=" + quoteMark + os.link + quoteMark);
            }
            if (os.resizingHeaderCell != 0) {
                buffer.append(" rhc=" + quoteMark + os.resizingHeaderCell + quoteMark);
            }
            if (os.highLightPlusColorCell != 1) {
                buffer.append(" hlpcc=" + quoteMark + os.highLightPlusColorCell + quoteMark);
            }
            if (os.textFloat) {
                buffer.append(" tf=" + quoteMark + "1" + quoteMark);
            }
            if (os.lineWrap) {
                buffer.append(" lw=" + quoteMark + "1" + quoteMark);
            }
            if (os.editable) {
                buffer.append(" e=" + quoteMark + "1" + quoteMark);
            }

            buffer.append("/" + markerClose);
        }
        byte[] temp = buffer.toString().getBytes("utf-8");

        this.position += 4 + temp.length;
        this.writer.writeUInt32(temp.length);
        this.writer.writeBytes(temp);

        return caistyle;
    }
}
