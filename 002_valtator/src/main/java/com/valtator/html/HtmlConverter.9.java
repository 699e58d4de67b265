package com.valtator.html;
import com.valtator.manager.AIFunction;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIreqres;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Converts a report layout into rows of cells. The finished rows are appended to the current
 * AIHtmlBlock.
 */
public final class HtmlConverter {
    private AIreqres reqres;
    private Logger logger;
    private Vector<ReportCell> blocks;

    private String text;
    private String cellText;

    private AIHtmlBlock block;

    private int styleFlags;

    /*
     * 对新的报表页面的各个元素进行布局
     */
    private void layoutRow(ReportCell tr) {
        /*
         *  添加一空行
         */
        if (block.vtRowType.isEmpty() || block.vtRowType.lastElement().intValue() == 0) {
            Vector vtRow = new Vector();
            ReportCell tdCell = new ReportCell(block.styleIndex);
            tdCell.text = "";
            tdCell.leftOffset = block.designWidth;
            vtRow.add(tdCell);
            block.vtRowType.add(Integer.valueOf(3));
            block.vtDataRow.add(vtRow);
        }
        List<Integer> vtRight = new Vector<Integer>();
        List<Integer> vtWidth = new Vector<Integer>();
        if (!tr.labels.isEmpty()) {
            int totalWidth = 0;
            if (tr.leftOffset == 0) {
                // The usable width is designWidth minus twice the scaled margin. With margin 20
                // and designWidth 800, the margin becomes 28 and the width 744.
                int margin = (int) Math.round(block.margin * 1.4);
                tr.leftOffset = block.designWidth - (margin << 1);
            }

            List<Integer> vtStar = new ArrayList<Integer>();
            int length = tr.labels.size();
            for (int i = 0; i < length; i++) {
                String value = (String) tr.labels.get(i);
                int width = 0;
                // Labels may be "*" (share the remainder), "n%" (of tr.leftOffset) or a plain
                // length. "25%" of 600 gives 150.
                if (value.indexOf("*") != -1) {
                    vtStar.add(new Integer(i));
                } else if (value.indexOf("%") != -1) {
                    width = tr.leftOffset * AIFunction.atoi(value) / 100;
                } else {
                    width = parseLength(value);
                }
                totalWidth += width;
                vtWidth.add(new Integer(width));
            }

            if (!vtStar.isEmpty()) {
                length = vtStar.size();
                // Star columns split what is left over. The last star column takes the rounding
                // remainder, so the sum equals tr.leftOffset exactly. For 600 wide, 400 used and 3
                // stars, the widths are 66, 66 and 68.
                int tempWidth = (tr.leftOffset - totalWidth) / length;
                for (int i = 0; i < length; i++) {
                    int index = (Integer) vtStar.get(i);
                    if (i < length - 1) {
                        vtWidth.set(index, tempWidth);
                        totalWidth += tempWidth;
                    } else {
                        vtWidth.set(index, tr.leftOffset - totalWidth);
                    }
                }
            }
        } else {
            Vector vtStart = new Vector();
            Vector vtLen = new Vector();
            Vector vtAllocOffsets = new Vector();
            Vector bFixed = new Vector();

            // Without labels, the column count comes from the last cell of the first row. The
            // first row must therefore be non-empty, and its last cell must reach the right edge
            // of the grid.
            ReportCell lastCell = (ReportCell) tr.children.firstElement().children.lastElement();
            int width = lastCell.sortKey + lastCell.endCol;
            for (int i = 0; i < width; i++) {
                vtWidth.add(new Integer(0));
                bFixed.add(Boolean.FALSE);
            }

            Iterator<ReportCell> ii = tr.children.iterator();
            while (ii.hasNext()) {
                for (Iterator<ReportCell> jj = ((ReportCell) ii.next()).children.iterator(); jj.hasNext();) {
                    ReportCell td = (ReportCell) jj.next();
                    // A cell with width 0 imposes no width. A single-column cell sets a minimum
                    // for its column and flags it in bFixed. Spanning cells are queued and handled
                    // after all single-column minimums are known.
                    if (td.leftOffset != 0) {
                        if (td.endCol == 1) {
                            if (((Integer) vtWidth.get(td.sortKey)) < td.leftOffset) {
                                vtWidth.set(td.sortKey, td.leftOffset);
                            }
                            bFixed.set(td.sortKey, true);
                        } else {
                            vtStart.add(new Integer(td.sortKey));
                            vtLen.add(new Integer(td.endCol));
                            vtAllocOffsets.add(new Integer(td.leftOffset));
                        }
                    }
                }
            }

            for (int m = 0; m < vtStart.size(); m++) {
                int all_width = 0;
                for (int i = ((Integer) vtStart.get(m)).intValue(); i < ((Integer) vtStart.get(m)).intValue() + ((Integer) vtLen.get(m)).intValue(); i++) {
                    all_width += ((Integer) vtWidth.get(i)).intValue();
                }
                // If the spanned columns are narrower than the cell, the shortfall is added to the
                // unflagged columns. unFixed counts the flagged ones. When every column is
                // flagged, the divisor is the whole span. The last column in the span takes the
                // remainder.
                if (all_width < ((Integer) vtAllocOffsets.get(m)).intValue()) {
                    int unFixed = 0;
                    for (int i = ((Integer) vtStart.get(m)).intValue(); i < ((Integer) vtStart.get(m)).intValue() + ((Integer) vtLen.get(m)).intValue(); i++) {
                        if (((Boolean) bFixed.get(i)).booleanValue()) unFixed++;
                    }
                    int tempWidth = 0;
                    if (((Integer) vtLen.get(m)).intValue() - unFixed == 0) {
                        tempWidth = (((Integer) vtAllocOffsets.get(m)).intValue() - all_width) / ((Integer) vtLen.get(m)).intValue();
                    } else {
                        tempWidth = (((Integer) vtAllocOffsets.get(m)).intValue() - all_width) / (((Integer) vtLen.get(m)).intValue() - unFixed);
                    }
                    for (int i = ((Integer) vtStart.get(m)).intValue(); i < ((Integer) vtStart.get(m)).intValue() + ((Integer) vtLen.get(m)).intValue(); i++) {
                        if (!((Boolean) bFixed.get(i)).booleanValue()) {
                            if (i == ((Integer) vtStart.get(m)).intValue() + ((Integer) vtLen.get(m)).intValue() - 1) {
                                vtWidth.set(i, ((Integer) vtWidth.get(i)).intValue() + (((Integer) vtAllocOffsets.get(m)).intValue() - all_width - (tempWidth * (((Integer) vtLen.get(m)).intValue() - unFixed - 1))));
                            } else {
                                vtWidth.set(i, ((Integer) vtWidth.get(i)).intValue() + tempWidth);
                            }
                        }
                    }
                }
            }

        }

        int length = vtWidth.size();
        int totalWidth = 0;
        for (int i = 0; i < vtWidth.size(); i++) {
            totalWidth += ((Integer) vtWidth.get(i)).intValue();
        }

        // A fixed target width is set and not met. Zero-width columns absorb the gap, rounded up.
        // For a 100 gap over 3 columns that is 34 each. If the sum already exceeds the target,
        // zero-width columns get fontSize × 4.2 instead.
        if (tr.leftOffset != 0 && totalWidth != tr.leftOffset) {
            int nWidth = 0;
            for (int i = 0; i < vtWidth.size(); i++) {
                if (((Integer) vtWidth.get(i)).intValue() == 0) nWidth++;
            }
            if (nWidth != 0) {
                if (totalWidth < tr.leftOffset) {
                    nWidth = (int) Math.round((double) (tr.leftOffset - totalWidth) / nWidth + 0.5);
                } else {
                    nWidth = (int) Math.round(block.fontSize * 1.4 * 3);
                }
                if (nWidth < 0) nWidth = 0;
                for (int i = 0; i < vtWidth.size(); i++) {
                    if (((Integer) vtWidth.get(i)).intValue() == 0) {
                        vtWidth.set(i, nWidth);
                    }
                }
            } else {
                // With no zero-width columns, every column grows by the same step. The step is
                // clamped at 0, so columns never shrink here; an oversized sum is handled further
                // down.
                int step = (int) Math.round((double) (tr.leftOffset - totalWidth) / length + 0.5);
                if (step < 0) step = 0;
                for (int i = 0; i < vtWidth.size(); i++) {
                    vtWidth.set(i, ((Integer) vtWidth.get(i)).intValue() + step);
                }
            }
        } else if (totalWidth != 0) {
            int nWidth = 0;
            for (int i = 0; i < vtWidth.size(); i++) {
                if (((Integer) vtWidth.get(i)).intValue() == 0) nWidth++;
            }
            if (nWidth != 0) {
                // Without a target, zero-width columns get the average of the non-zero ones. This
                // branch needs totalWidth != 0, so at least one column is non-zero and the divisor
                // cannot be 0.
                int step = totalWidth / (length - nWidth);
                for (int i = 0; i < vtWidth.size(); i++) {
                    if (((Integer) vtWidth.get(i)).intValue() == 0) {
                        vtWidth.set(i, step);
                    }
                }
            }
        }

        int nOldValue = 0;
        for (int i = 0; i < vtWidth.size(); i++) {
            nOldValue += ((Integer) vtWidth.get(i)).intValue();
        }

        int margin = (int) Math.round(block.margin * 1.4);
        int tempWidth = block.designWidth - (margin << 1);
        if (nOldValue > tempWidth || tr.leftOffset == 0) {
            // When nothing has a width, the usable width is split evenly and the last column takes
            // the remainder. 744 over 5 columns gives four of 148 and one of 152.
            if (tr.leftOffset == 0 && nOldValue == 0) {
                int step = (tempWidth - nOldValue) / length;
                for (int i = 0; i < vtWidth.size(); i++) {
                    if (i == vtWidth.size() - 1) {
                        vtWidth.set(i, ((Integer) vtWidth.get(i)).intValue() + (tempWidth - nOldValue - (step * (length - 1))));
                    } else {
                        vtWidth.set(i, ((Integer) vtWidth.get(i)).intValue() + step);
                    }
                }
            } else {
                // The scale factor is kept in ten-thousandths to stay in integers. 744/930 gives
                // 8000, so a column of 100 becomes 80. The last column is set to tempWidth minus
                // the others, so the total is exact.
                int step = Math.round(tempWidth * 10000 / nOldValue);
                for (int i = 0; i < vtWidth.size(); i++) {
                    if (i == vtWidth.size() - 1) {
                        int sum = 0;
                        for (int j = 0; j < vtWidth.size() - 1; j++) {
                            sum += ((Integer) vtWidth.get(j)).intValue();
                        }
                        vtWidth.set(i, tempWidth - sum);
                    } else {
                        vtWidth.set(i, Math.round(((Integer) vtWidth.get(i)).intValue() * step / 10000));
                    }
                }
            }
        }

        Iterator<ReportCell> iit = tr.children.iterator();
        while (iit.hasNext()) {
            for (Iterator<ReportCell> jit = ((ReportCell) iit.next()).children.iterator(); jit.hasNext();) {
                ReportCell td = (ReportCell) jit.next();
                int wt = 0;
                for (int i = td.sortKey; i < td.sortKey + td.endCol; i++) {
                    wt += ((Integer) vtWidth.get(i)).intValue();
                }

                // From here on, a cell's leftOffset is its width and its topOffset its x. Both
                // edges go into vtRight to build the merged column grid.
                td.leftOffset = wt;

                int wts = 0;
                for (int i = 0; i < td.sortKey; i++) {
                    wts += ((Integer) vtWidth.get(i)).intValue();
                }

                td.topOffset = wts;

                td.bounds.x = td.topOffset;
                td.bounds.width = td.leftOffset;
                vtRight.add(new Integer(td.bounds.x));
                vtRight.add(new Integer(td.bounds.x + td.bounds.width));

                Iterator<ReportCell> kkit = td.children.iterator();
                while (kkit.hasNext()) {
                    ReportCell innerCell = (ReportCell) kkit.next();
                    if (innerCell.note.toUpperCase().equals("IMG")) {
                        // Images are kept 4 narrower than their cell.
                        if (innerCell.leftOffset > (td.leftOffset - 4)) {
                            innerCell.leftOffset = td.leftOffset - 4;
                        }
                        innerCell.topOffset = td.topOffset;
                        innerCell.bounds.x = td.bounds.x;
                        innerCell.bounds.width = td.bounds.width;
                    } else if (innerCell.note.toUpperCase().equals("TABLE")) {
                        // Nested tables lay out their own columns and add their edges to vtRight.
                        layoutColumns(td.bounds.x, td.leftOffset, vtRight,
                                block.styleInfo.getObjectStyle(td.kind), innerCell);
                    } else {
                        innerCell.leftOffset = td.leftOffset;
                        innerCell.topOffset = td.topOffset;
                        innerCell.bounds.x = td.bounds.x;
                        innerCell.bounds.width = td.bounds.width;
                    }
                }
            }
        }

        List<Integer> vtCellRowOff = new Vector<Integer>();
        List<Integer> vtLineHeight = new Vector<Integer>();
        if (vtLineHeight.isEmpty()) {
            Vector vtCellRowIndex = new Vector();
            Vector vtCellRowCount = new Vector();
            Vector vtCellAllocOffsets = new Vector();
            int curHeight = 0;
            int z = 0;
            for (int i = 0; i < tr.children.size(); i++) {
                vtLineHeight.add(new Integer(0));
            }
            int i = 0;
            for (Iterator<ReportCell> iterator = tr.children.iterator(); iterator.hasNext();) {
                int nextRowIndex = i;
                for (Iterator<ReportCell> jt = ((ReportCell) iterator.next()).children.iterator(); jt.hasNext();) {
                    ReportCell td = (ReportCell) jt.next();

                    int height = computeHeight(td);
                    // endRow below 2 means a single-row cell. It raises its row's height directly.
                    // Taller spanning cells are queued.
                    if (td.endRow < 2) {
                        if (((Integer) vtLineHeight.get(nextRowIndex))
                                .intValue() < height) {
                            vtLineHeight.set(nextRowIndex, height);
                        }
                    } else {
                        vtCellRowIndex.add(new Integer(nextRowIndex));
                        vtCellRowCount.add(new Integer(td.endRow));
                        vtCellAllocOffsets.add(new Integer(height));
                    }
                }

                i++;
            }

            for (int m = 0; m < vtCellRowIndex.size(); m++) {
                int all_height = 0;
                for (int y = ((Integer) vtCellRowIndex.get(m)).intValue(); y < ((Integer) vtCellRowIndex.get(m)).intValue() + ((Integer) vtCellRowCount.get(m)).intValue(); y++) {
                    all_height += ((Integer) vtLineHeight.get(y)).intValue();
                }
                if (all_height < ((Integer) vtCellAllocOffsets.get(m)).intValue()) {
                    // The spare height of a spanning cell is spread over its rows, and the last
                    // row takes the remainder. For 50 over 3 rows that is 16, 16 and 18.
                    int height = (((Integer) vtCellAllocOffsets.get(m)).intValue() - all_height) / ((Integer) vtCellRowCount.get(m)).intValue();
                    for (int y = ((Integer) vtCellRowIndex.get(m)).intValue(); y < ((Integer) vtCellRowIndex.get(m)).intValue() + ((Integer) vtCellRowCount.get(m)).intValue(); y++) {
                        if (y == ((Integer) vtCellRowIndex.get(m)).intValue() + ((Integer) vtCellRowCount.get(m)).intValue() - 1) {
                            vtLineHeight.set(y, ((Integer) vtLineHeight.get(y)).intValue() + (((Integer) vtCellAllocOffsets.get(m)).intValue() - all_height - (height * (((Integer) vtCellRowCount.get(m)).intValue() - 1))));
                        } else {
                            vtLineHeight.set(y, ((Integer) vtLineHeight.get(y)).intValue() + height);
                        }
                    }
                }
            }
        }

        Vector vtCell = new Vector();
        Iterator oit = tr.children.iterator();
        while (oit.hasNext()) {
            for (Iterator kt = ((ReportCell) oit.next()).children.iterator(); kt.hasNext();) {
                ReportCell td = (ReportCell) kt.next();
                int ht = 0;
                for (int i = 0; i < td.startCol; i++) {
                    ht += ((Integer) vtLineHeight.get(i)).intValue();
                }
                td.bounds.y = ht;

                int hts = 0;
                for (int i = td.startCol; i < td.startCol + td.endRow; i++) {
                    hts += ((Integer) vtLineHeight.get(i)).intValue();
                }
                td.bounds.height = hts;
                // colSpan is set to the pixel height here.
                td.colSpan = td.bounds.height;

                vtCellRowOff.add(new Integer(td.bounds.y));
                vtCellRowOff.add(new Integer(td.bounds.y + td.bounds.height));

                if (td.children.isEmpty()) {
                    vtCell.add(td);
                } else {
                    // Cells with children are laid out by layoutRows, which also adds row edges to
                    // vtCellRowOff.
                    vtCell.addAll(layoutRows(vtCellRowOff, td));
                }
            }
        }

        Vector verRows = new Vector();
        Collections.sort(vtRight);
        // Keeps only the entries before the index returned by AIFunction.unique on the sorted
        // list. The indexOf lookups below depend on every cell edge being present in this list.
        vtRight.subList(AIFunction.unique(vtRight, 0), vtRight.size()).clear();

        // 按表格对齐方式平移各列的起始位置
        List<Integer> vtAlignedRow = null;
        // The alignment shift applies only when the pre-scaling total was between 0 and the usable
        // width. Depth 1 centres and depth 2 right-aligns. With 744 usable and 600 used, the shift
        // is 72 or 144.
        if (nOldValue > 0 && nOldValue < tempWidth) {
            if (tr.depth == 1) {
                vtAlignedRow = new Vector<Integer>();
                int diff = (tempWidth - nOldValue) / 2;
                for (int i = 0; i < vtRight.size(); i++) {
                    vtAlignedRow.add(new Integer(((Integer) vtRight.get(i)).intValue() + diff));
                }
            } else if (tr.depth == 2) {
                vtAlignedRow = new Vector<Integer>();
                int diff = tempWidth - nOldValue;
                for (int i = 0; i < vtRight.size(); i++) {
                    vtAlignedRow.add(new Integer(((Integer) vtRight.get(i)).intValue() + diff));
                }
            }

        }
        Collections.sort(vtCellRowOff);
        vtCellRowOff.subList(AIFunction.unique(vtCellRowOff, 0), vtCellRowOff.size()).clear();

        // n distinct row edges make n-1 row buckets.
        for (int i = 0; i < vtCellRowOff.size() - 1; i++) {
            verRows.add(new Vector());
        }

        for (int i = 0; i < vtCell.size(); i++) {
            ReportCell td = (ReportCell) vtCell.get(i);
            int j = 0;
            // Pixel positions are turned into grid indices. sortKey and endCol become a column
            // index and a span over vtRight, and startCol and endRow do the same over
            // vtCellRowOff.
            td.sortKey = (short) vtRight.indexOf(new Integer(td.bounds.x));
            td.endCol = (short) (vtRight.indexOf(new Integer(td.bounds.x
                    + td.bounds.width)) - td.sortKey);

            j = vtCellRowOff.indexOf(new Integer(td.bounds.y));
            td.startCol = (short) j;

            j = vtCellRowOff.indexOf(new Integer(td.bounds.y + td.bounds.height));
            td.endRow = (short) (j - td.startCol);

            if (vtAlignedRow != null) {
                td.bounds.x = ((Integer) vtAlignedRow.get(td.sortKey)).intValue();
                td.topOffset = td.bounds.x;
            }
            ((Vector) verRows.get(td.startCol)).add(td);
        }

        CellOrderComparator comparator = new CellOrderComparator(this);
        for (int i = 0; i < verRows.size(); i++) {
            Collections.sort((List) verRows.get(i), comparator);
        }

        // 合并上下相邻单元格的边框
        int verRowSize = verRows.size();
        // Merges borders between a cell and the row directly below its span. Cells with no border
        // on any side are skipped.
        for (int i = 0; i < verRowSize - 1; i++) {
            Vector vec = (Vector) verRows.get(i);
            int size = vec.size();

            for (int j = 0; j < size; j++) {
                ReportCell td1 = (ReportCell) vec.get(j);
                AIObjectStyle style = new AIObjectStyle(block.styleInfo.getObjectStyle(td1.kind));
                if (block.styleInfo.getBorderShape(style.getLeftBorderShape()).getType() == 0
                        && block.styleInfo.getBorderShape(style.getTopBorderShape()).getType() == 0
                        && block.styleInfo.getBorderShape(style.getRightBorderShape()).getType() == 0
                        && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() == 0) {
                    continue;
                }

                // A cell reaching the last bucket has no row below it.
                if (i + td1.endRow >= verRowSize)
                    continue;

                Vector vecBot = (Vector) verRows.get(i + td1.endRow);
                int szBot = vecBot.size();

                for (int k = 0; k < szBot; k++) {
                    ReportCell td2 = (ReportCell) vecBot.get(k);
                    // Only cells below whose column range overlaps this cell's are considered.
                    if (!((td2.sortKey <= td1.sortKey && td1.sortKey < td2.sortKey
                            + td2.endCol) || (td1.sortKey <= td2.sortKey && td2.sortKey < td1.sortKey + td1.endCol)))
                        continue;

                    AIObjectStyle nextStyle = new AIObjectStyle(block.styleInfo.getObjectStyle(td2.kind));
                    // Where neither side draws the shared edge, a hidden lower cell makes the
                    // upper one non-printable, and a non-printable upper cell hides the lower one.
                    if (!td2.visible
                            && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() == 0
                            && block.styleInfo.getBorderShape(nextStyle.getTopBorderShape()).getType() == 0) {
                        td1.printable = false;
                    } else if (!td1.printable
                            && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() == 0
                            && block.styleInfo.getBorderShape(nextStyle.getTopBorderShape()).getType() == 0) {
                        td2.visible = false;
                    }

                    if (td1.printable
                            && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() == 0
                            && block.styleInfo.getBorderShape(nextStyle.getTopBorderShape()).getType() != 0) {
                        // The border one side has is copied to the other. The edited style is
                        // registered with addObjectStyle, and the cell takes the new style index.
                        style.setBottomBorderShape(nextStyle.getTopBorderShape());
                        td1.kind = block.styleInfo.addObjectStyle(style);
                    } else if (td2.visible
                            && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() != 0
                            && block.styleInfo.getBorderShape(nextStyle.getTopBorderShape()).getType() == 0) {
                        nextStyle.setTopBorderShape(style.getBottomBorderShape());
                        td2.kind = block.styleInfo.addObjectStyle(nextStyle);
                    }
                }
            }
        }

        // Every bucket becomes a data row of type 1.
        block.vtDataRow.addAll(verRows);
        for (int i = 0; i < verRows.size(); i++) {
            block.vtRowType.add(Integer.valueOf(1));
        }

        // Closes the table with a full-width empty row of type 3.
        if (!block.vtRowType.isEmpty()
                && block.vtRowType.lastElement().intValue() == 1) {
            Vector vtRow = new Vector();
            ReportCell tdCell = new ReportCell(block.styleIndex);
            tdCell.text = "";
            tdCell.leftOffset = block.designWidth;
            vtRow.add(tdCell);
            block.vtRowType.add(Integer.valueOf(3));
            block.vtDataRow.add(vtRow);
        }
    }
}
