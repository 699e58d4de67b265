/*
 * Lays out one HTML table element into rows of positioned cells and appends them to the row lists
 * held by htmlBlock. layoutRow first sets a width for every column, either from the table's
 * per-column width specs in names or from the widths of its cells, and then fits those widths to
 * the declared table width and the screen width. It turns column and row sizes into pixel bounds
 * for each cell and its content, passing nested tables to layoutColumns and measuring heights with
 * measureCellHeight. It then rebuilds the grid from the distinct edges of all placed elements and
 * merges borders between vertically adjacent cells. Finally it brackets the new rows with type 3
 * spacer rows.
 */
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

public final class HtmlConverter {

    private Logger logger;
    /**
     * Shared layout state: designWidth and margin bound the usable width, styleInfo resolves cell
     * styles, and vtDataRow and vtRowType receive each laid-out row and its row type, with every
     * add in layoutRow pairing the two lists.
     */
    private AIHtmlBlock htmlBlock;

    private Vector<LayoutElement> blocks;
    private AIreqres request;
    private String source;
    private String baseText;

    /**
     * Expects layout to be a table whose children are rows, whose rows' children are cells. A
     * cell's leftIndex and rightIndex are its first column and column span, and topIndex and
     * bottomIndex are its first row and row span. By the end, those four fields on every placed
     * element are rewritten as indexes into the edge grid built below.
     */
    private void layoutRow(LayoutElement layout) {
        // A spacer row of type 3 goes in front of the table when there are no rows yet or the
        // previous row has type 0; it holds one empty element as wide as the design.
        if (htmlBlock.vtRowType.isEmpty() || htmlBlock.vtRowType.lastElement().intValue() == 0) {
            Vector v = new Vector();
            LayoutElement le = new LayoutElement(htmlBlock.styleIndex);
            le.label = "";
            le.width = htmlBlock.designWidth;
            v.add(le);
            htmlBlock.vtRowType.add(3);
            htmlBlock.vtDataRow.add(v);
        }
        List screenEdges = new Vector();
        List cellWidths = new Vector();

        // The column count is read from the last cell of the first row, as its start column plus
        // its span: a last cell starting at column 3 with span 2 gives 5 columns.
        LayoutElement ele = layout.children.firstElement();
        LayoutElement ele1 = ele.children.lastElement();
        int columnCount = ele1.leftIndex + ele1.rightIndex;

        // Per-column width specs are used only when there is exactly one per column; otherwise the
        // widths are derived from the cells.
        if (!layout.names.isEmpty() && layout.names.size() == columnCount) {
            // Without a declared table width, the specs resolve against the design width less one
            // margin on each side.
            if (layout.width == 0) layout.width = htmlBlock.designWidth - ((htmlBlock.margin << 1));

            List nArrayStarWidth = new ArrayList();
            int nFixWidth = 0;
            String sWidthTemp;
            int i, size = layout.names.size(), nTempWidth;

            // column widths given as "*", percentage or absolute length
            for (i = 0; i < size; ++i) {
                // Star columns get 0 for now and are filled in after the loop; percent specs take
                // that share of layout.width, and any other spec goes through parseLengthValue.
                sWidthTemp = layout.names.get(i);
                nTempWidth = 0;
                if (sWidthTemp.indexOf("*") != -1) {
                    nArrayStarWidth.add(i);
                } else if (sWidthTemp.indexOf("%") != -1) {
                    nTempWidth = layout.width * AIFunction.atoi(sWidthTemp) / 100;
                } else {
                    nTempWidth = parseLengthValue(sWidthTemp);
                }
                nFixWidth += nTempWidth;
                cellWidths.add(nTempWidth);
            }

            // Star columns split what the fixed columns leave: each gets the integer average and
            // the last one gets the rest, so the columns add up to layout.width. For width 600 and
            // specs 100, 50%, *, *: fixed 100 + 300 = 400, average 100, first star 100, last star
            // 600 - 500 = 100.
            if (!nArrayStarWidth.isEmpty()) {
                int starSize = nArrayStarWidth.size();
                int nTempScreenAveWidth1 = (layout.width - nFixWidth) / starSize;
                for (int s = 0; s < starSize; ++s) {
                    int star = (Integer) nArrayStarWidth.get(s);
                    if (s < starSize - 1) {
                        cellWidths.set(star, nTempScreenAveWidth1);
                        nFixWidth += nTempScreenAveWidth1;
                    } else {
                        cellWidths.set(star, layout.width - nFixWidth);
                    }
                }
            }
        } else {

            // vtbigindex marks columns sized by a single-column cell; vtspano, vtspann and
            // vtspantmpwidth hold the start column, span and width of each spanning cell for a
            // second pass.
            Vector vtbigindex = new Vector();
            Vector vtspano = new Vector();
            Vector vtspann = new Vector();
            Vector vtspantmpwidth = new Vector();

            LayoutElement ele0to = layout.children.firstElement();
            LayoutElement ele1to = ele0to.children.lastElement();
            int totalColumns = ele1to.leftIndex + ele1to.rightIndex;

            for (int i = 0; i < totalColumns; i++) {
                cellWidths.add(0);
                vtbigindex.add(false);
            }

            for (Iterator orit = layout.children.iterator(); orit.hasNext(); ) {
                LayoutElement tr = (LayoutElement) orit.next();
                for (Iterator itrtd = tr.children.iterator(); itrtd.hasNext(); ) {
                    LayoutElement td = (LayoutElement) itrtd.next();
                    LayoutElement vcTemp = td;
                    // A cell without a width does not constrain any column.
                    if (vcTemp.width == 0)
                        continue;
                    else if (vcTemp.rightIndex == 1) {
                        // A single-column cell raises its column to its own width, so the widest
                        // such cell wins, and it marks the column as fixed.
                        if (((Integer) cellWidths.get(vcTemp.leftIndex)).intValue() < vcTemp.width)
                            cellWidths.set(vcTemp.leftIndex, vcTemp.width);
                        vtbigindex.set(vcTemp.leftIndex, true);
                    } else {
                        vtspano.add((int) vcTemp.leftIndex);
                        vtspann.add((int) vcTemp.rightIndex);
                        vtspantmpwidth.add(vcTemp.width);
                    }
                }
            }

            // spread the width of spanning cells over the columns they cover
            for (int i = 0; i < vtspano.size(); i++) {
                int temptwidth = 0;
                for (int j = (Integer) vtspano.get(i); j < (Integer) vtspano.get(i)
                        + (Integer) vtspann.get(i); j++) {
                    temptwidth += (Integer) cellWidths.get(j);
                }
                // Only a spanning cell wider than its columns together changes anything. The
                // deficit goes to the covered columns that are not fixed, each getting an equal
                // share, and the last covered column, when not fixed, takes the rounding
                // remainder. Example: span 3 from column 0, widths 100, 0, 0 with column 0 fixed,
                // cell width 400: the deficit is 300 and the share is 300 / 2 = 150, so column 1
                // becomes 150 and column 2 gets 300 - 150 = 150.
                if (temptwidth < (Integer) vtspantmpwidth.get(i)) {
                    int nWidth = 0;
                    for (int j = (Integer) vtspano.get(i); j < (Integer) vtspano.get(i)
                            + (Integer) vtspann.get(i); j++) {
                        // nWidth counts the fixed columns under the span.
                        if ((Boolean) vtbigindex.get(j)) nWidth++;
                    }
                    int tmpwidth = 0;
                    if ((Integer) vtspann.get(i) - nWidth == 0)
                        tmpwidth = ((Integer) vtspantmpwidth.get(i)
                                - temptwidth)
                                / (Integer) vtspann.get(i);
                    else
                        tmpwidth = ((Integer) vtspantmpwidth.get(i)
                                - temptwidth)
                                / ((Integer) vtspann.get(i) - nWidth);
                    for (int j = (Integer) vtspano.get(i); j < ((Integer) vtspano
                            .get(i) + (Integer) vtspann.get(i)); j++) {
                        if (!(Boolean) vtbigindex.get(j)) {
                            if (j == (Integer) vtspano.get(i)
                                    + (Integer) vtspann.get(i) - 1) {
                                cellWidths
                                        .set(
                                                j,
                                                (Integer) cellWidths.get(j)
                                                        + (Integer) vtspantmpwidth
                                                        .get(i)
                                                        - temptwidth
                                                        - (tmpwidth * ((Integer) vtspann
                                                        .get(i) - nWidth - 1)));
                            } else {
                                cellWidths
                                        .set(
                                                j,
                                                (Integer) cellWidths.get(j)
                                                        + tmpwidth);
                            }
                        }
                    }
                }
            }
        }

        // The column sum is now reconciled with the declared table width.
        int totalWidth = 0;
        int nSize = cellWidths.size();
        int i;
        for (i = 0; i < cellWidths.size(); ++i) totalWidth += ((Integer) cellWidths.get(i)).intValue();
        // With a declared width that differs from the sum, empty columns absorb the difference;
        // when no column is empty, the difference is spread over all columns.
        if (layout.width != 0 && totalWidth != layout.width) {
            int n0WidthCount = 0;
            for (i = 0; i < cellWidths.size(); ++i) {
                if (((Integer) cellWidths.get(i)).intValue() == 0)
                    ++n0WidthCount;
            }
            if (n0WidthCount != 0) {
                int nAveWidth;
                // The share is rounded up by adding 0.5 before rounding: width 600, sum 350 and
                // two empty columns give 125 + 0.5, which rounds to 126. When the columns already
                // exceed the width, empty columns get three margins instead.
                if (totalWidth < layout.width)
                    nAveWidth = (int) Math
                            .round((double) (layout.width - totalWidth)
                                    / n0WidthCount + 0.5);
                else
                    nAveWidth = htmlBlock.margin * 3;

                if (nAveWidth < 0) nAveWidth = 0;

                for (i = 0; i < cellWidths.size(); ++i) {
                    if (((Integer) cellWidths.get(i)).intValue() == 0)
                        cellWidths.set(i, nAveWidth);
                }
            } else {
                // Every column gets an equal extra share, also rounded up. A negative share is
                // clamped to 0, so columns never shrink here. Width 600 and sum 590 over 3 columns
                // give 4 each.
                int nAsiWidth = (int) Math.round(
                        (double) (layout.width - totalWidth) / nSize + 0.5);
                if (nAsiWidth < 0) nAsiWidth = 0;
                for (i = 0; i < cellWidths.size(); ++i)
                    cellWidths.set(i, ((Integer) cellWidths.get(i)).intValue() + nAsiWidth);
            }
        } else {
            // Without a declared width, or when the sum already matches it, empty columns take the
            // average of the non-empty ones: widths 200, 0, 100 give the empty column 300 / 2 =
            // 150.
            if (totalWidth != 0) {
                int n0WidthCount = 0;
                for (i = 0; i < cellWidths.size(); ++i) {
                    if (((Integer) cellWidths.get(i)).intValue() == 0) {
                        ++n0WidthCount;
                    }
                }
                if (n0WidthCount != 0) {
                    int nAsiWidth = totalWidth / (nSize - n0WidthCount);
                    for (i = 0; i < cellWidths.size(); ++i) {
                        if (((Integer) cellWidths.get(i)).intValue() == 0)
                            cellWidths.set(i, nAsiWidth);
                    }
                }
            }
        }

        totalWidth = 0;
        for (i = 0; i < cellWidths.size(); ++i)
            totalWidth += ((Integer) cellWidths.get(i)).intValue();

        // The usable screen width is the design width less one margin on each side.
        int nScreenWidth = htmlBlock.designWidth - (htmlBlock.margin << 1);

        // Columns are refit to the screen width when they are too wide. This also always happens
        // when the table has no declared width, so an undeclared table fills the screen.
        if (totalWidth > nScreenWidth || layout.width == 0) {
            // With no widths at all, the screen width is split evenly and the last column takes
            // the remainder: 580 over 3 columns gives 193, 193 and 194.
            if (layout.width == 0 && totalWidth == 0) {
                int nAsiWidth = (nScreenWidth - totalWidth) / nSize;
                for (i = 0; i < cellWidths.size(); ++i) {
                    if (i == cellWidths.size() - 1)
                        cellWidths.set(i, ((Integer) cellWidths.get(i)).intValue() +
                                (nScreenWidth - totalWidth - nAsiWidth * (nSize - 1)));
                    else
                        cellWidths.set(i, ((Integer) cellWidths.get(i)).intValue() + nAsiWidth);
                }
            } else {
                // scale the columns to fit the available width
                int nRate = Math.round(nScreenWidth * 10000 / totalWidth);
                // nRate is the scale factor times 10000 in integer math. Every column but the last
                // is scaled by it, and the last takes whatever makes the sum exactly the screen
                // width. Screen 580 and widths 200, 300 give nRate 11600, then 232 and 580 - 232 =
                // 348.
                for (i = 0; i < cellWidths.size(); ++i) {
                    if (i == cellWidths.size() - 1) {
                        int nTmpTotal = 0;
                        for (int j = 0; j < cellWidths.size() - 1; ++j)
                            nTmpTotal += ((Integer) cellWidths.get(j)).intValue();
                        cellWidths.set(i, nScreenWidth - nTmpTotal);
                    } else
                        cellWidths.set(i, Math.round(((Integer) cellWidths.get(i)).intValue() * nRate / 10000));
                }
                // After scaling, totalWidth equals the screen width, which rules out the alignment
                // shift below.
                totalWidth = nScreenWidth;
            }
        }

        Iterator orit, itrtd;

        // In horizontal placement, a cell's width is the sum of its columns and its x is the sum
        // of the columns to its left. The height field holds that x offset here, both on the cell
        // and on its content elements.
        for (orit = layout.children.iterator(); orit.hasNext(); ) {
            LayoutElement vcTr = (LayoutElement) orit.next();
            for (itrtd = vcTr.children.iterator(); itrtd.hasNext(); ) {
                int nWidthTemp = 0, j;
                LayoutElement vcTd = (LayoutElement) itrtd.next();
                for (j = vcTd.leftIndex; j < vcTd.leftIndex + vcTd.rightIndex; j++)
                    nWidthTemp += ((Integer) cellWidths.get(j)).intValue();
                vcTd.width = nWidthTemp;

                nWidthTemp = 0;
                for (j = 0; j < vcTd.leftIndex; j++)
                    nWidthTemp += ((Integer) cellWidths.get(j)).intValue();
                vcTd.height = nWidthTemp;

                vcTd.bounds.x = vcTd.height;
                vcTd.bounds.width = vcTd.width;
                // Both edges of every cell go into screenEdges, which becomes the column grid of
                // the output rows.
                screenEdges.add(vcTd.bounds.x);
                screenEdges.add(vcTd.bounds.x + vcTd.bounds.width);

                Iterator children = vcTd.children.iterator();
                while (children.hasNext()) {
                    ele = (LayoutElement) children.next();
                    // An image keeps its own width, cut to the design width less 4, but takes the
                    // cell's x and width in its bounds.
                    if (ele.data.toUpperCase().equals("IMG")) {
                        if (ele.width > htmlBlock.designWidth - 4) {
                            ele.width = htmlBlock.designWidth - 4;
                        }
                        ele.height = vcTd.height;
                        ele.bounds.x = vcTd.bounds.x;
                        ele.bounds.width = vcTd.bounds.width;
                    } else if (ele.data.toUpperCase().equals("TABLE")) {
                        // A nested table is laid out with layoutColumns using the cell's x, width
                        // and style, and it is passed the shared screenEdges list.
                        AIObjectStyle nestedStyleInfo = htmlBlock.styleInfo.getObjectStyle(vcTd.type);
                        layoutColumns(vcTd.bounds.x, vcTd.width, screenEdges,
                                nestedStyleInfo, ele);
                    } else {
                        // Any other content takes the cell's width, x offset and horizontal
                        // bounds.
                        ele.width = vcTd.width;
                        ele.height = vcTd.height;
                        ele.bounds.x = vcTd.bounds.x;
                        ele.bounds.width = vcTd.bounds.width;
                    }
                }
            }
        }

        List tableCollection = new Vector();
        int i0 = 0;
        // vcHeight holds one height per row, indexed by the row's position in layout.children
        // rather than by topIndex.
        List vcHeight = new Vector();

        if (vcHeight.isEmpty()) {
            Vector vcTdIndexO = new Vector();
            Vector vcTdIndexN = new Vector();
            Vector vcTdIndexH = new Vector();
            LayoutElement vcTd = null;
            int nTdTempHeight = 0;

            for (i = 0; i < layout.children.size(); i++)
                vcHeight.add(0);

            i0 = 0;
            for (Iterator it = layout.children.iterator(); it.hasNext(); ) {
                LayoutElement vcTr = (LayoutElement) it.next();
                ++i0;
                for (itrtd = vcTr.children.iterator(); itrtd.hasNext(); ) {
                    vcTd = (LayoutElement) itrtd.next();
                    // Each row takes the height of its tallest cell with a row span below 2. A
                    // cell spanning 2 or more rows is recorded with the index of the row it sits
                    // in, its span and its height for the pass below.
                    nTdTempHeight = measureCellHeight(vcTd);
                    if (vcTd.bottomIndex < 2) {
                        if ((Integer) vcHeight.get(i0 - 1) < nTdTempHeight)
                            vcHeight.set(i0 - 1, nTdTempHeight);
                    } else {
                        vcTdIndexO.add(i0 - 1);
                        vcTdIndexN.add((int) vcTd.bottomIndex);
                        vcTdIndexH.add(nTdTempHeight);
                    }
                }
            }
            // spread the height of spanning cells over the rows they cover
            for (i = 0; i < vcTdIndexO.size(); i++) {
                int temptwidth = 0;
                for (int j = (Integer) vcTdIndexO.get(i); j < (Integer) vcTdIndexO
                        .get(i) + (Integer) vcTdIndexN.get(i); j++) {
                    temptwidth += (Integer) vcHeight.get(j);
                }
                // A spanning cell taller than its rows adds the deficit in equal shares, with the
                // remainder on the last row, so the rows sum to exactly its height. Rows 20 and 30
                // under a cell of height 75: the deficit is 25 and the share is 12, so the rows
                // become 32 and 30 + 75 - 50 - 12 = 43.
                if (temptwidth < (Integer) vcTdIndexH.get(i)) {
                    int tmpwidth = ((Integer) vcTdIndexH.get(i) - temptwidth)
                            / (Integer) vcTdIndexN.get(i);
                    for (int j = (Integer) vcTdIndexO.get(i); j < ((Integer) vcTdIndexO
                            .get(i) + (Integer) vcTdIndexN.get(i)); j++) {
                        if (j == (Integer) vcTdIndexO.get(i)
                                + (Integer) vcTdIndexN.get(i) - 1) {
                            vcHeight
                                    .set(
                                            j,
                                            (Integer) vcHeight.get(j)
                                                    + (Integer) vcTdIndexH
                                                    .get(i)
                                                    - temptwidth
                                                    - (tmpwidth * ((Integer) vcTdIndexN
                                                    .get(i) - 1)));
                        } else {
                            vcHeight.set(j, (Integer) vcHeight.get(j)
                                    + tmpwidth);
                        }
                    }
                }
            }
        }

        int nTempHeight = 0;
        List vcTdArray = new Vector();
        int j, k;
        // In vertical placement, y is the sum of the rows above topIndex and the height is the sum
        // of the rows the cell spans; depth keeps a copy of that height.
        for (orit = layout.children.iterator(); orit.hasNext(); ) {
            LayoutElement vcTr = (LayoutElement) orit.next();
            for (itrtd = vcTr.children.iterator(); itrtd.hasNext(); ) {
                LayoutElement vcTd = (LayoutElement) itrtd.next();
                nTempHeight = 0;
                for (j = 0; j < vcTd.topIndex; j++)
                    nTempHeight += (Integer) vcHeight.get(j);
                vcTd.bounds.y = nTempHeight;
                nTempHeight = 0;
                for (j = vcTd.topIndex; j < vcTd.topIndex + vcTd.bottomIndex; j++)
                    nTempHeight += (Integer) vcHeight.get(j);
                vcTd.bounds.height = nTempHeight;
                vcTd.depth = vcTd.bounds.height;
                // The top and bottom edges of cells form the row grid in tableCollection, which
                // collectCells also receives.
                tableCollection.add(vcTd.bounds.y);
                tableCollection.add(vcTd.bounds.y + vcTd.bounds.height);

                // A cell with children is replaced in the placement list by what collectCells
                // returns. An empty cell is placed itself.
                if (!vcTd.children.isEmpty()) {
                    vcTdArray.addAll(collectCells(tableCollection,
                            vcTd));
                } else {
                    vcTdArray.add(vcTd);
                }

            }
        }

        Vector tableContainer = new Vector();
        // Sorting and then cutting the list at the index returned by AIFunction.unique leaves each
        // x edge once, in ascending order.
        Collections.sort(screenEdges);
        screenEdges.subList(AIFunction.unique(screenEdges, 0), screenEdges.size()).clear();

        // shift the columns for centered (1) or right (2) aligned tables
        Vector vcAddEdge = null;
        // Only a table narrower than the screen is shifted, so this never applies after the
        // scaling above. vcAddEdge holds each sorted x edge plus the shift, index for index.
        // Screen 580, table 400 and offset 1 give a shift of 90.
        if (totalWidth > 0 && totalWidth < nScreenWidth) {
            if (layout.offset == 1) {
                vcAddEdge = new Vector();
                int nAddWidth = (nScreenWidth - totalWidth) / 2;
                for (i = 0; i < screenEdges.size(); ++i) {
                    vcAddEdge.add(((Integer) screenEdges.get(i)).intValue() + nAddWidth);
                }
            } else if (layout.offset == 2) {
                vcAddEdge = new Vector();
                int nAddWidth = nScreenWidth - totalWidth;
                for (i = 0; i < screenEdges.size(); ++i) {
                    vcAddEdge.add(((Integer) screenEdges.get(i)).intValue() + nAddWidth);
                }
            }
        }

        // The y edges are deduplicated the same way: n distinct edges bound n - 1 output rows, and
        // each row is a bucket in tableContainer.
        Collections.sort(tableCollection);
        tableCollection.subList(AIFunction.unique(tableCollection, 0), tableCollection.size()).clear();
        for (i = 0; i < tableCollection.size() - 1; ++i)
            tableContainer.add(new Vector());

        for (i = 0; i < vcTdArray.size(); ++i) {
            ele = (LayoutElement) vcTdArray.get(i);
            // Each element's indexes are rewritten against the merged grid. Left and top become
            // the positions of its edges in the sorted lists, and right and bottom become the
            // number of grid steps it covers. With edges 0, 100, 250, an element from 100 to 250
            // gets leftIndex 1 and rightIndex 1.
            ele.leftIndex = (short) screenEdges.indexOf(ele.bounds.x);
            ele.rightIndex = (short) (screenEdges.indexOf(ele.bounds.x + ele.bounds.width) - ele.leftIndex);
            ele.topIndex = (short) tableCollection.indexOf(ele.bounds.y);
            ele.bottomIndex = (short) (tableCollection.indexOf(ele.bounds.y + ele.bounds.height) - ele.topIndex);

            // When the table is shifted, x is taken from the shifted edge, and height again
            // mirrors x.
            if (vcAddEdge != null) {
                ele.bounds.x = (Integer) vcAddEdge.get(ele.leftIndex);
                ele.height = ele.bounds.x;
            }

            ((Vector) tableContainer.get(ele.topIndex)).add(ele);
        }

        // Within each output row, elements are put in the order defined by ComparatorLE.
        ComparatorLE elementComparator = new ComparatorLE(this);
        for (j = 0; j < tableContainer.size(); j++) {
            Collections.sort((Vector) tableContainer.get(j), elementComparator);
        }

        nSize = tableContainer.size();
        LayoutElement vcAdjTd = null;

        // reconcile borders between vertically adjacent cells
        for (i = 0; i < nSize - 1; i++) {
            Vector vcTdSpLine = (Vector) tableContainer.get(i);
            int tdsize = vcTdSpLine.size();
            for (j = 0; j < tdsize; ++j) {
                LayoutElement vcTd = (LayoutElement) vcTdSpLine.get(j);
                AIObjectStyle vcLObjectStyle = 
                	new AIObjectStyle(htmlBlock.styleInfo.getObjectStyle(vcTd.type));

                // Only a cell with a border of nonzero type on some side is matched against the
                // row directly below its span, at i + bottomIndex. A cell whose span reaches the
                // last row has no such row and is skipped.
                if (!(htmlBlock.styleInfo.getBorderShape(vcLObjectStyle.getLeftBorderShape()).getType() == 0
                        && htmlBlock.styleInfo.getBorderShape(vcLObjectStyle.getTopBorderShape()).getType() == 0
                        && htmlBlock.styleInfo.getBorderShape(vcLObjectStyle.getRightBorderShape()).getType() == 0
                        && htmlBlock.styleInfo.getBorderShape(vcLObjectStyle.getBottomBorderShape()).getType() == 0)) {
                    if (i + vcTd.bottomIndex < nSize) {
                        Vector vcAdjTdArray = (Vector) tableContainer.get(i + vcTd.bottomIndex);
                        for (k = 0; k < vcAdjTdArray.size(); ++k) {
                            vcAdjTd = (LayoutElement) vcAdjTdArray.get(k);
                            // Two cells touch when the start column of either one lies inside the
                            // other's column range: a cell starting at 2 with span 2 and a
                            // neighbour starting at 3 match on the second test.
                            if ((vcAdjTd.leftIndex <= vcTd.leftIndex && vcTd.leftIndex < vcAdjTd.leftIndex + vcAdjTd.rightIndex)
                                    || (vcTd.leftIndex <= vcAdjTd.leftIndex && vcAdjTd.leftIndex < vcTd.leftIndex + vcTd.rightIndex)) {
                                AIObjectStyle vcAObjectStyle =
                                        new AIObjectStyle(htmlBlock.styleInfo.getObjectStyle(vcAdjTd.type));
                                // Where neither side draws a border between them, the hidden or
                                // disabled state carries across. A hidden cell below disables this
                                // one, and a disabled cell here hides the one below.
                                if (vcAdjTd.visible == false
                                        && htmlBlock.styleInfo.getBorderShape(vcLObjectStyle
                                        .getBottomBorderShape()).getType() == 0
                                        && htmlBlock.styleInfo.getBorderShape(vcAObjectStyle
                                        .getTopBorderShape()).getType() == 0) {
                                    vcTd.enabled = false;
                                } else if (vcTd.enabled == false
                                        && htmlBlock.styleInfo.getBorderShape(vcLObjectStyle
                                        .getBottomBorderShape()).getType() == 0
                                        && htmlBlock.styleInfo.getBorderShape(vcAObjectStyle
                                        .getTopBorderShape()).getType() == 0) {
                                    vcAdjTd.visible = false;
                                }

                                // An enabled cell without a bottom border takes the top border of
                                // the cell below. Because vcLObjectStyle is reused across
                                // neighbours, that change is seen when the next neighbour is
                                // checked. The cell's type becomes whatever addObjectStyle returns
                                // for the changed style.
                                if (vcTd.enabled
                                        && htmlBlock.styleInfo.getBorderShape(vcLObjectStyle
                                        .getBottomBorderShape()).getType() == 0
                                        && htmlBlock.styleInfo.getBorderShape(vcAObjectStyle
                                        .getTopBorderShape()).getType() != 0) {
                                    vcLObjectStyle
                                            .setBottomBorderShape(vcAObjectStyle
                                                    .getTopBorderShape());
                                    vcTd.type = htmlBlock.styleInfo
                                            .addObjectStyle(vcLObjectStyle);
                                } else if (vcAdjTd.visible
                                        && htmlBlock.styleInfo.getBorderShape(vcLObjectStyle
                                        .getBottomBorderShape()).getType() != 0) {
                                    htmlBlock.styleInfo.getBorderShape(
                                            vcAObjectStyle.getTopBorderShape()).getType();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each bucket becomes one data row of type 1, added in the same order to both lists.
        htmlBlock.vtDataRow.addAll(tableContainer);
        for (i = 0; i < tableContainer.size(); ++i)
            htmlBlock.vtRowType.add(1);
        // A closing spacer row of type 3 follows whenever the last row now has type 1, so a table
        // that produced any rows is always followed by one.
        if (!htmlBlock.vtRowType.isEmpty() && htmlBlock.vtRowType.lastElement().intValue() == 1) {
            Vector v = new Vector();
            LayoutElement le = new LayoutElement(htmlBlock.styleIndex);
            le.label = "";
            le.width = htmlBlock.designWidth;
            v.add(le);
            htmlBlock.vtRowType.add(3);
            htmlBlock.vtDataRow.add(v);
        }
    }
}
