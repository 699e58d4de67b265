package com.valtator.html;
import ai.org.jsoup.nodes.Node;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.TextParagraph;
import com.valtator.manager.TextRun;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class converts an HTML document to a grid block.
 */
public final class HtmlConverter {
    private AIreqres reqres;
    private Logger logger;
    private Vector<ReportCell> blocks;
    private String source;
    private AIHtmlBlock block;
    private Map<String, Integer> styleIndexes;
    private double scale;
    /**
     * Bit 8 switches on the fixed heading sizes and bit 0x10 bold headings. Any nonzero value also
     * applies per-node style.
     */
    private int styleMask;
    private int fontScalePercent;
    private int widthPercent;
    private int heightPercent;
    private String tagName;
    /**
     * The paragraph cell that inline content is appended to, shared across nested calls. Null
     * means the next inline content opens a new one.
     */
    private ReportCell currentParagraph;
    private List<CssStyle> pending;
    private int index = 0;

    // Assigns row and column positions to the cells of a table, skipping slots taken by spans.
    private static void layoutTableCells(ReportCell table) {
        Vector occupancy = new Vector<>();
        int row = 0;
        int count = 0;
        int columnCount = 0;
        if (!table.children.isEmpty()) {
            ReportCell firstRow;
            // The grid width is the colSpan sum of the first row only. For example, spans 2 and 1
            // give 3 columns, and no later cell may reach past that width.
            for (ReportCell cell : (firstRow = table.children.firstElement()).children) {
                columnCount += cell.colSpan;
            }
            for (int r = 0; r < table.children.size(); r++) {
                Vector rowSlots = new Vector<>();
                for (int c = 0; c < columnCount; c++) {
                    rowSlots.add(Integer.valueOf(0));
                }
                occupancy.add(rowSlots);
            }
        }
        Iterator rows = table.children.iterator();
        while (rows.hasNext()) {
            int nextColumn = 0;
            ReportCell tableRow;
            Iterator cells = (tableRow = (ReportCell) rows.next()).children.iterator();
            while (cells.hasNext()) {
                ReportCell cell;
                (cell = (ReportCell) cells.next()).row = (short) row;
                if (row != 0) {
                    // Below the first row, a cell goes to the first free slot of its row, whatever
                    // columns earlier cells in that row used. If the row has no free slot, indexOf
                    // gives -1 and marking the slot throws.
                    cell.col = (short) ((Vector) occupancy.get(row)).indexOf(Integer.valueOf(0));
                } else {
                    cell.col = (short) nextColumn;
                }
                nextColumn = cell.col + cell.colSpan;
                // Marks every slot the cell covers, so cells in later rows skip columns held by
                // row spans. The grid has one row per table row, so a rowSpan past the last row
                // throws.
                for (int r = cell.row; r < cell.row + cell.rowSpan; r++) {
                    for (int c = cell.col; c < cell.col + cell.colSpan; c++) {
                        ((Vector) occupancy.get(r)).set(c, 1);
                    }
                }
            }
            row++;
        }
    }

    // Converts heading nodes within the specified cell.
    private void convertHeading(Node node, ReportCell cell, int styleIndex, AIObjectStyle style) {
        AIObjectStyle childStyle = new AIObjectStyle(style);
        // With a zero mask the caller's styleIndex is reused and no new object style is
        // registered.
        if (this.styleMask != 0) {
            AICharShape shape = new AICharShape(block.styleInfo.getCharShape(childStyle.getCharShape()));
            if ((this.styleMask & 8) == 8) {
                String tag;
                if ((tag = node.nodeName()).toUpperCase().equals("H1")) {
                    // The product is divided as integers before rounding, so the fraction is
                    // dropped. For example, at 90 percent H1 gets 32 * 90 / 100 = 28, not 29.
                    shape.setHeight(Math.round(32 * fontScalePercent / 100));
                } else if (tag.toUpperCase().equals("H2")) {
                    shape.setHeight(Math.round(24 * fontScalePercent / 100));
                } else if (tag.toUpperCase().equals("H3")) {
                    shape.setHeight(Math.round(18 * fontScalePercent / 100));
                } else if (tag.toUpperCase().equals("H4")) {
                    shape.setHeight(Math.round(16 * fontScalePercent / 100));
                } else if (tag.toUpperCase().equals("H5")) {
                    shape.setHeight(Math.round(14 * fontScalePercent / 100));
                } else {
                    shape.setHeight(Math.round(12 * fontScalePercent / 100));
                }
            }
            if ((this.styleMask & 0x10) == 16) {
                shape.setBold(true);
            }
            childStyle.setCharShape(block.styleInfo.addCharShape(shape));
            applyStyle(node, childStyle, false);
            styleIndex = block.styleInfo.addObjectStyle(childStyle);
        }
        String text = "";
        for (Node child : (List<Node>) (List) node.childNodes()) {
            Node childNode;
            String childName = (childNode = child).nodeName();
            // Children that print as a single space are skipped entirely. They neither flush the
            // pending text nor reset the open paragraph.
            if (!childNode.toString().equals(" ")) {
                if (text.length() != 0) {
                    if (currentParagraph == null) {
                        currentParagraph = new ReportCell(styleIndex);
                        currentParagraph.note = "P";
                        cell.children.add(currentParagraph);
                    }
                    TextRun run;
                    (run = appendCharRun(childStyle, currentParagraph)).setText(text);
                    text = "";
                }
                // Block-level children close the open paragraph, so inline content after them
                // starts a new paragraph cell.
                if (childName.toUpperCase().equals("P")) {
                    currentParagraph = null;
                    convertParagraph(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("TABLE")) {
                    currentParagraph = null;
                    convertTable(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("IMG")) {
                    currentParagraph = null;
                    ReportCell imageCell;
                    (imageCell = new ReportCell(styleIndex)).note = "IMG";
                    loadImage(childNode, imageCell, null);
                    cell.children.add(imageCell);
                    continue;
                }
                if (childName.toUpperCase().equals("DIV")) {
                    currentParagraph = null;
                    convertDivContent(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DL")) {
                    currentParagraph = null;
                    convertDefinitionList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("OL")) {
                    currentParagraph = null;
                    convertOrderedList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("UL")) {
                    currentParagraph = null;
                    convertUnorderedList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DT")) {
                    currentParagraph = null;
                    processDefinitionTerm(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("LI")) {
                    currentParagraph = null;
                    convertListItem(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DD")) {
                    currentParagraph = null;
                    processDefinitionDescription(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (!childName.toUpperCase().equals("H1") && !childName.toUpperCase().equals("H2") && !childName.toUpperCase().equals("H3")
                        && !childName.toUpperCase().equals("H4") && !childName.toUpperCase().equals("H5")
                        && !childName.toUpperCase().equals("H6")) {
                    // FONT, SPAN, SUB/SUP and other inline children keep currentParagraph open, so
                    // their runs join the surrounding paragraph.
                    if (childName.toUpperCase().equals("FONT")) {
                        processFont(childNode, cell, styleIndex, childStyle);
                        continue;
                    }
                    if (childName.toUpperCase().equals("SPAN")) {
                        processSpan(childNode, cell, styleIndex, childStyle);
                        continue;
                    }
                    // A line break marks the last text paragraph and starts a fresh one. Later
                    // runs then go into that new paragraph, because appendCharRun always writes to
                    // the last one.
                    if (childName.toUpperCase().equals("BR")) {
                        if (currentParagraph == null) {
                            currentParagraph = new ReportCell(styleIndex);
                            currentParagraph.note = "P";
                            cell.children.add(currentParagraph);
                        }
                        if (currentParagraph.items.isEmpty()) {
                            TextParagraph paragraph = new TextParagraph();
                            currentParagraph.items.add(paragraph);
                        }
                        TextParagraph paragraph;
                        (paragraph = currentParagraph.items.get(currentParagraph.items.size() - 1)).setLineBreak(true);
                        currentParagraph.items.add(new TextParagraph());
                        continue;
                    }
                    if (!childName.toUpperCase().equals("SUB") && !childName.toUpperCase().equals("SUP")) {
                        if (childName.toUpperCase().equals("#TEXT")) {
                            String joined;
                            // Text from adjacent text nodes is joined and written as one run when
                            // the next non-blank child arrives. Line breaks are dropped rather
                            // than turned into spaces.
                            text = (joined = text + childNode.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'")
                                    .replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ").replaceAll("&lt;", "<")
                                    .replaceAll("&gt;", ">").replaceAll("&amp;", "&")).replaceAll("&deg;", "\u00b0")
                                    .replaceAll("&middot;", "\u00b7").replaceAll("\n", "").replaceAll("\r", "");
                            continue;
                        }
                        convertInline(childNode, cell, styleIndex, childStyle);
                        continue;
                    }
                    convertSubSup(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                currentParagraph = null;
                convertHeading(childNode, cell, styleIndex, childStyle);
            }
        }
        // A run is always added at the end, even with empty text, so every heading leaves at least
        // one paragraph cell.
        if (currentParagraph == null) {
            currentParagraph = new ReportCell(styleIndex);
            currentParagraph.note = "P";
            cell.children.add(currentParagraph);
        }
        TextRun run;
        (run = appendCharRun(childStyle, currentParagraph)).setText(text);
        // Closing the paragraph here keeps text after the heading out of the heading's paragraph.
        currentParagraph = null;
    }

    // Returns the last run of the cell's last paragraph, starting a new run when the char shape changes.
    private static TextRun appendCharRun(AIObjectStyle style, ReportCell cell) {
        int charShape = style.getCharShape();
        TextParagraph paragraph;
        if (cell.items.isEmpty()) {
            paragraph = new TextParagraph();
            cell.items.add(paragraph);
        } else {
            paragraph = cell.items.get(cell.items.size() - 1);
        }
        // A run is reused only while the char shape matches the last run's. A new shape, or an
        // empty paragraph, starts a new run.
        if (paragraph.getRunCount() == 0 || charShape != paragraph.getRun(paragraph.getRunCount() - 1).getCharShape()) {
            TextRun run;
            (run = new TextRun()).setCharShape(charShape);
            paragraph.addRun(run);
        }
        return paragraph.getRun(paragraph.getRunCount() - 1);
    }

    // Adds the converted children of a cell as rows of the block.
    private void addDataRows(ReportCell cell) {
        for (ReportCell child : cell.children) {
            ReportCell item;
            // note is read without a null check. Children with a note other than P, TABLE, IMG or
            // LI produce no row.
            if ((item = child).note.toUpperCase().equals("P")) {
                item.width = block.designWidth;
                Vector row;
                (row = new Vector<>()).add(item);
                block.vtDataRow.add(row);
                block.vtRowType.add(Integer.valueOf(0));
                continue;
            }
            if (item.note.toUpperCase().equals("TABLE")) {
                addTableRows(item);
                continue;
            }
            if (item.note.toUpperCase().equals("IMG")) {
                // Images wider than the design width minus twice the inset are scaled down with
                // their aspect ratio kept. For example, with width 600 and margin 10 the inset is
                // 14 and the limit 572, so an 800x400 image becomes 572x286.
                double inset = block.margin * 1.4;
                if (item.width > block.designWidth - inset * 2.0) {
                    item.height = (int) Math.round(item.height * (block.designWidth - inset * 2.0) / item.width);
                    item.width = (int) Math.round(block.designWidth - inset * 2.0);
                }
                item.imageMode = 1;
                Vector row;
                (row = new Vector<>()).add(item);
                block.vtDataRow.add(row);
                block.vtRowType.add(Integer.valueOf(2));
                continue;
            }
            // A list item becomes two cells in one row: a narrow bullet cell and the item's text.
            // The two widths always add up to designWidth.
            if (item.note.toUpperCase().equals("LI")) {
                AIObjectStyle style = new AIObjectStyle(block.styleInfo.getObjectStyle(item.styleIndex));
                AIParaShape shape = new AIParaShape(block.styleInfo.getParaShape(style.getParaShape()));
                AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(style.getCharShape()));
                shape.setAlign(2);
                shape.setLeftMargin(0);
                charShape.setHeight(9);
                style.setVertAlign(1);
                style.setParaShape(block.styleInfo.addParaShape(shape));
                style.setCharShape(block.styleInfo.addCharShape(charShape));
                ReportCell bulletCell;
                (bulletCell = new ReportCell(block.styleInfo.addObjectStyle(style))).width = block.fontSize;
                item.width = block.designWidth - block.fontSize;
                // A non-empty bullet widens the bullet column from one to three font sizes.
                if (item.bullet.length() != 0) {
                    TextRun run;
                    (run = appendCharRun(style, bulletCell)).setText(item.bullet);
                    bulletCell.width = block.fontSize * 3;
                    item.width = block.designWidth - block.fontSize * 3;
                }
                Vector row;
                (row = new Vector<>()).add(bulletCell);
                row.add(item);
                block.vtDataRow.add(row);
                block.vtRowType.add(Integer.valueOf(0));
            }
        }
    }

    // Computes row heights, spreading the extra height of row-spanning cells over their rows.
    private void computeRowHeights() {
        Iterator rows = this.block.vtDataRow.iterator();
        Vector spanRows = new Vector<>();
        Vector spanCounts = new Vector<>();
        Vector spanHeights = new Vector<>();
        int total = 0;
        int spanned = 0;
        // One zero entry is appended per data row, and rows are then addressed by index.
        // vtRowHeight must therefore be empty on entry, or the heights land on older entries.
        for (int r = 0; r < this.block.vtDataRow.size(); r++) {
            this.block.vtRowHeight.add(Integer.valueOf(0));
        }
        int rowIndex = 0;
        while (rows.hasNext()) {
            Vector row = (Vector) rows.next();
            int current = rowIndex++;
            // Rows of type 3 ignore their cells and take the fixed height margin * 1.4.
            if (this.block.vtRowType.get(current).intValue() != 3) {
                for (int c = 0; c < row.size(); c++) {
                    int height;
                    // A height of zero means not yet known, and the cell is then measured.
                    if (((ReportCell) row.get(c)).height == 0) {
                        height = measureHeight((ReportCell) row.get(c));
                    } else {
                        height = ((ReportCell) row.get(c)).height;
                    }
                    if (((ReportCell) row.get(c)).rowSpan < 2) {
                        if (this.block.vtRowHeight.get(current).intValue() < height) {
                            this.block.vtRowHeight.set(current, height);
                        }
                    } else {
                        spanRows.add(Integer.valueOf(current));
                        spanCounts.add(Integer.valueOf(((ReportCell) row.get(c)).rowSpan));
                        spanHeights.add(Integer.valueOf(height));
                    }
                }
                continue;
            }
            this.block.vtRowHeight.set(current, (int) Math.round(this.block.margin * 1.4));
        }
        // Spanning cells are settled only after every single-row height is known. Spans are
        // applied in order, so a later span sees the rows as an earlier span enlarged them.
        for (int s = 0; s < spanRows.size(); s++) {
            int sum = 0;
            // A span reaching past the last row indexes beyond vtRowHeight and throws.
            for (int r = (Integer) spanRows.get(s); r
                    < ((Integer) spanRows.get(s)).intValue() + ((Integer) spanCounts.get(s)).intValue(); r++) {
                sum += this.block.vtRowHeight.get(r).intValue();
            }
            if (sum < ((Integer) spanHeights.get(s)).intValue()) {
                // A span's missing height is split evenly over its rows, and the last row also
                // takes the division remainder. For example, span height 100 over rows of 20, 30
                // and 10 leaves 40 missing: share is 13, so the rows grow by 13, 13 and 14.
                int share = (((Integer) spanHeights.get(s)).intValue() - sum) / ((Integer) spanCounts.get(s)).intValue();
                for (int r = (Integer) spanRows.get(s); r
                        < ((Integer) spanRows.get(s)).intValue() + ((Integer) spanCounts.get(s)).intValue(); r++) {
                    if (r == ((Integer) spanRows.get(s)).intValue() + ((Integer) spanCounts.get(s)).intValue() - 1) {
                        this.block.vtRowHeight.set(r,
                                this.block.vtRowHeight.get(r).intValue() + (((Integer) spanHeights.get(s)).intValue()
                                - sum - share * (((Integer) spanCounts.get(s)).intValue() - 1)));
                    } else {
                        this.block.vtRowHeight.set(r, this.block.vtRowHeight.get(r).intValue() + share);
                    }
                }
            }
        }
        // An empty block still gets one blank row with the full design width and height, so the
        // print range is never empty.
        if (this.block.vtDataRow.size() == 0) {
            Vector row = new Vector<>();
            ReportCell emptyCell;
            (emptyCell = new ReportCell(this.block.styleIndex)).text = "";
            emptyCell.width = this.block.designWidth;
            row.add(emptyCell);
            this.block.vtRowType.add(Integer.valueOf(0));
            this.block.vtDataRow.add(row);
            this.block.vtRowHeight.add(Integer.valueOf(this.block.designHeight));
            this.block.printStartRow = 0;
            this.block.printEndRow = 1;
            return;
        }
        this.block.printStartRow = 0;
        this.block.printEndRow = this.block.vtDataRow.size();
    }

    // Converts a list item; a bullet is prefixed when the paragraph has a right margin.
    private void convertListItem(Node node, ReportCell cell, int styleIndex, AIObjectStyle style) {
        // Hidden items add nothing, not even an empty paragraph.
        if (isHidden(node)) {
            return;
        }
        AIObjectStyle childStyle = new AIObjectStyle(style);
        if (this.styleMask != 0) {
            applyStyle(node, childStyle, false);
            styleIndex = block.styleInfo.addObjectStyle(childStyle);
        }
        // The child count before conversion identifies the first cell this item added, which is
        // where the bullet goes.
        int size = cell.children.size();
        String text = "";
        for (Node child : (List<Node>) (List) node.childNodes()) {
            Node childNode;
            String childName = (childNode = child).nodeName();
            if (!childNode.toString().equals(" ")) {
                if (text.length() != 0) {
                    if (currentParagraph == null) {
                        currentParagraph = new ReportCell(styleIndex);
                        currentParagraph.note = "P";
                        cell.children.add(currentParagraph);
                    }
                    TextRun run;
                    (run = appendCharRun(childStyle, currentParagraph)).setText(text);
                    text = "";
                }
                if (childName.toUpperCase().equals("P")) {
                    currentParagraph = null;
                    convertParagraph(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("TABLE")) {
                    currentParagraph = null;
                    convertTable(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("IMG")) {
                    currentParagraph = null;
                    ReportCell imageCell;
                    (imageCell = new ReportCell(styleIndex)).note = "IMG";
                    loadImage(childNode, imageCell, null);
                    cell.children.add(imageCell);
                    continue;
                }
                if (childName.toUpperCase().equals("DIV")) {
                    currentParagraph = null;
                    convertDivContent(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DL")) {
                    currentParagraph = null;
                    convertDefinitionList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("OL")) {
                    currentParagraph = null;
                    convertOrderedList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("UL")) {
                    currentParagraph = null;
                    convertUnorderedList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DT")) {
                    currentParagraph = null;
                    processDefinitionTerm(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("LI")) {
                    currentParagraph = null;
                    convertListItem(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DD")) {
                    currentParagraph = null;
                    processDefinitionDescription(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (!childName.toUpperCase().equals("H1") && !childName.toUpperCase().equals("H2") && !childName.toUpperCase().equals("H3")
                        && !childName.toUpperCase().equals("H4") && !childName.toUpperCase().equals("H5")
                        && !childName.toUpperCase().equals("H6")) {
                    if (childName.toUpperCase().equals("FONT")) {
                        processFont(childNode, cell, styleIndex, childStyle);
                        continue;
                    }
                    if (childName.toUpperCase().equals("SPAN")) {
                        processSpan(childNode, cell, styleIndex, childStyle);
                        continue;
                    }
                    if (childName.toUpperCase().equals("BR")) {
                        if (currentParagraph == null) {
                            currentParagraph = new ReportCell(styleIndex);
                            currentParagraph.note = "P";
                            cell.children.add(currentParagraph);
                        }
                        if (currentParagraph.items.isEmpty()) {
                            TextParagraph paragraph = new TextParagraph();
                            currentParagraph.items.add(paragraph);
                        }
                        TextParagraph paragraph;
                        (paragraph = currentParagraph.items.get(currentParagraph.items.size() - 1)).setLineBreak(true);
                        currentParagraph.items.add(new TextParagraph());
                        continue;
                    }
                    if (!childName.toUpperCase().equals("SUB") && !childName.toUpperCase().equals("SUP")) {
                        if (childName.toUpperCase().equals("#TEXT")) {
                            String joined;
                            text = (joined = text + childNode.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'")
                                    .replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ").replaceAll("&lt;", "<")
                                    .replaceAll("&gt;", ">").replaceAll("&amp;", "&")).replaceAll("&deg;", "\u00b0")
                                    .replaceAll("&middot;", "\u00b7").replaceAll("\n", "").replaceAll("\r", "");
                            continue;
                        }
                        convertInline(childNode, cell, styleIndex, childStyle);
                        continue;
                    }
                    convertSubSup(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                currentParagraph = null;
                convertHeading(childNode, cell, styleIndex, childStyle);
            }
        }
        if (currentParagraph == null) {
            currentParagraph = new ReportCell(styleIndex);
            // A trailing paragraph with text is marked P. One without text is marked LI, which
            // addDataRows lays out with a bullet column.
            if (text.length() != 0) {
                currentParagraph.note = "P";
            } else {
                currentParagraph.note = "LI";
            }
            cell.children.add(currentParagraph);
        }
        TextRun run;
        (run = appendCharRun(childStyle, currentParagraph)).setText(text);
        AIParaShape paraShape;
        // The bullet is set on the first cell this item added, whatever its kind. addDataRows only
        // shows bullets for LI cells.
        if (size < cell.children.size() && (paraShape = block.styleInfo.getParaShape(childStyle.getParaShape())).getRightMargin() > 5) {
            cell.children.get(size).bullet = "\u25cf ";
        }
        currentParagraph = null;
    }
}
