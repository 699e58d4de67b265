/*
 * Keeps named HTML blocks laid out as rows of report cells and pages them into a fixed-height
 * area. HtmlDataParsing reads the block and style options, converts the HTML into a block's rows
 * and stores the block in m_vtHtmlBlock. HtmlDataPrintHeight, HtmlDataPrintHeightEx and
 * HtmlDataWrite later find the block again by name. HtmlDataPrintHeightEx chooses how much fits
 * the current page by setting printEndRow, splitting rows and inserting spacer rows. HtmlDataWrite
 * then emits the window printStartRow..printEndRow through an AIScriptManager and moves the window
 * on. Every step relies on the row height, row type and row cell vectors staying index-aligned.
 */
package com.valtator.html;

import com.valtator.manager.AIBorderShape;
import com.valtator.manager.AIFunction;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIScriptManager;
import com.valtator.manager.AIStyleInfo;
import com.valtator.manager.AIreqres;

import java.util.Collections;
import java.util.Vector;

/**
 * A block's print window (printStartRow, printEndRow) is state shared between the height and write
 * calls, so each page needs HtmlDataPrintHeightEx before HtmlDataWrite. After the last row has
 * been written, both fields hold -1, and both then mean the block is finished.
 */
public class AIScriptObject {
    int m_nStepGB;
    int m_nStepMB;
    int m_allocCnt;
    String m_strEncrypt;
    /**
     * Blocks are kept in parse order. Lookups use indexOf with a probe AIHtmlBlock built from the
     * name, so matching follows AIHtmlBlock's equals. Parsing the same name again reuses and
     * clears the stored block instead of adding a second one.
     */
    Vector<AIHtmlBlock> m_vtHtmlBlock;
    /**
     * Copied into each newly created block's cgiUrl. A block that already exists keeps the value
     * it got when it was first created.
     */
    String m_cgiUrl;
    /**
     * Default property mask, set to 4095 by the constructor. HtmlDataParsing starts from it when
     * the block name carries no property list. The page-split code tests this field's border bit
     * 512, not the mask parsed for the block, before it closes borders at a split.
     */
    int m_htmlStyle;
    /**
     * m_fontRate and m_imgRate (both 100) and m_imgMaxHeight (200) are handed to HtmlConverter in
     * HtmlDataParsing. An img_max_height block option overrides the height limit for that one call
     * only.
     */
    int m_fontRate;
    int m_imgRate;
    int m_imgMaxHeight;
    /**
     * When true, an image taller than the space left is cut: the first part keeps what fits and
     * the continuation gets the rest. When false, the whole image moves to the continuation. The
     * constructor sets it to false.
     */
    boolean m_imgDevide;
    String m_aiHome;
    /**
     * Object kinds passed as the first argument of the AIScriptManager calls: 0 for a cell, 1 for
     * a drawn object such as an image or a background.
     */
    private int CELL_OBJECT = 0;
    private int DRAW_OBJECT = 1;
    /**
     * Bit values of the property mask; the methods use the same numbers as literals. 4095 sets all
     * twelve bits. No option word in HtmlDataParsing toggles the padding bit 1024.
     */
    private final int HTMLSTYLE_UNUSED_MASK = 0;
    private final int HTMLSTYLE_VALIGN_MASK = 1;
    private final int HTMLSTYLE_HALIGN_MASK = 2;
    private final int HTMLSTYLE_FONTSIZE_MASK = 4;
    private final int HTMLSTYLE_FONTNAME_MASK = 8;
    private final int HTMLSTYLE_FONTBOLD_MASK = 16;
    private final int HTMLSTYLE_FONTITALIC_MASK = 32;
    private final int HTMLSTYLE_FONTUNDERLINE_MASK = 64;
    private final int HTMLSTYLE_FONTCOLOR_MASK = 128;
    private final int HTMLSTYLE_BGCOLOR_MASK = 256;
    private final int HTMLSTYLE_BORDER_MASK = 512;
    private final int HTMLSTYLE_PADDING_MASK = 1024;
    private final int HTMLSTYLE_LINESPACING_MASK = 2048;
    private final int HTMLSTYLE_ALLPROP_MASK = 4095;

    /**
     * Shared style tables. Object, paragraph, character and border shapes are looked up by index
     * here, and new variants are added through it. Each block parsed by this object points at this
     * same instance.
     */
    protected AIStyleInfo styleInfo = null;
    /**
     * Request settings. htmlTagMargin decides whether a block's margin is set to its font size,
     * and the object is passed on to each HtmlConverter.
     */
    public AIreqres reqres = null;

    /**
     * Only stores the two references and the defaults. No block exists until HtmlDataParsing runs.
     */
    public AIScriptObject(AIStyleInfo style, AIreqres reqres) {
        this.m_nStepGB = 0;
        this.m_nStepMB = 0;
        this.m_allocCnt = 1;
        this.m_htmlStyle = 0;
        this.m_fontRate = 100;
        this.m_imgRate = 100;
        this.m_imgMaxHeight = 200;
        this.m_imgDevide = false;

        this.m_vtHtmlBlock = new Vector();

        // All twelve property bits are set, replacing the 0 stored a few lines above.
        this.m_htmlStyle = 4095;

        this.styleInfo = style;
        this.reqres = reqres;
    }

    /**
     * Sets up the block named by blockName at width by height with object style style, and
     * converts html into its rows. Returns the converter's output, or an empty string when html is
     * empty. Both blockName and style may carry options after a '|': the block part may give
     * img_max_height and a property list, and the style part may give lineSpacing. Parsing a name
     * again clears and refills that block.
     */
    public String HtmlDataParsing(int width, int height, String style, String html, String blockName) {
        // Per-call copies. The options below change only these, so m_htmlStyle and m_imgMaxHeight
        // stay at their defaults for later calls.
        int htmlStyle = this.m_htmlStyle;
        int imgHeight = this.m_imgMaxHeight;

        int pos = 0;
        String name = blockName;

        // options follow the block name after the first '|'
        if((pos = blockName.indexOf("|")) != -1) {
            // Example: 'news|fontBold|img_max_height=300' gives name 'news' and buf
            // 'fontBold|img_max_height=300'.
            String buf = name.substring(pos + 1);
            name = name.substring(0, pos);

            int optPos;
            // The option runs from its name to the next '|' or to the end of buf, and it is cut
            // out of buf so the rest can be read as a property list. For
            // 'fontBold|img_max_height=300|fontColor', heightOpt becomes 'img_max_height=300' and
            // buf becomes 'fontBold|fontColor'.
            if((optPos = buf.indexOf("img_max_height")) != -1) {
                int nValuePos;
                String heightOpt;
                if((nValuePos = buf.indexOf("|", optPos)) == -1) {
                    heightOpt = buf.substring(optPos);
                    buf = buf.substring(0, optPos);
                } else {
                    // The end index reduces to nValuePos, so this is substring(optPos, nValuePos).
                    heightOpt = buf.substring(optPos, optPos + nValuePos - optPos);
                    buf = buf.substring(0, optPos) + buf.substring(nValuePos + 1);
                }

                // The value is everything after '='. With no '=', indexOf gives -1 and the whole
                // option text is passed to atoi.
                String value = heightOpt.substring(heightOpt.indexOf("=") + 1);
                imgHeight = AIFunction.atoi(value);
                // Values in cm or mm are scaled by 7200/254 and 720/254 in integer arithmetic. If
                // atoi reads 5 from '5cm' and 50 from '50mm', both give 36000/254 = 141. A value
                // with neither unit is used as it is.
                if(value.indexOf("cm") != -1) imgHeight = imgHeight * 7200 / 254;
                else if(value.indexOf("mm") != -1) imgHeight = imgHeight * 720 / 254;
            }

            // An empty rest keeps the default mask. 'false' or 'n' clears every bit, 'true' or 'y'
            // sets all of them, and any other text is read as a list of property names.
            if(buf.length() != 0) {
                if(!buf.equals("false") && !buf.equals("n")) {
                    // The list switches properties off. Each listed name flips its bit in the full
                    // mask, so 'fontBold|fontColor' gives 4095 ^ 16 ^ 128 = 3951. A name given
                    // twice flips its bit back on.
                    htmlStyle = 4095;

                    if(!buf.equals("true") && !buf.equals("y")) {
                        Vector tokList = new Vector();
                        AIFunction.tokenizer(buf, 0, buf.length(), tokList, "|", "", "", "", "", true);
                        for(int i = 0; i < tokList.size(); ++i) {
                            // Names not matched below leave the mask unchanged, including
                            // 'padding' and any leftover empty token.
                            String opt = (String)tokList.get(i);
                            if(opt.equals("vAlign")) {
                                htmlStyle ^= 1;
                            } else if(opt.equals("hAlign")) {
                                htmlStyle ^= 2;
                            } else if(opt.equals("fontSize")) {
                                htmlStyle ^= 4;
                            } else if(opt.equals("fontName")) {
                                htmlStyle ^= 8;
                            } else if(opt.equals("fontBold")) {
                                htmlStyle ^= 16;
                            } else if(opt.equals("fontItalic")) {
                                htmlStyle ^= 32;
                            } else if(opt.equals("fontUnderline")) {
                                htmlStyle ^= 64;
                            } else if(opt.equals("fontColor")) {
                                htmlStyle ^= 128;
                            } else if(opt.equals("bgColor")) {
                                htmlStyle ^= 256;
                            } else if(opt.equals("border")) {
                                htmlStyle ^= 512;
                            } else if(opt.equals("lineSpacing")) {
                                htmlStyle ^= 2048;
                            } else if(opt.equals("unused")) {
                                // 'unused' clears the whole mask and ends the scan, whatever names
                                // came before it.
                                htmlStyle = 0;
                                break;
                            }
                        }
                    }
                } else {
                    htmlStyle = 0;
                }
            }
        }

        // A '|' in style separates the style name from its parameters. Only tokens containing
        // lineSpacing take effect. Each must read 'lineSpacing=<n>', because the value is read
        // from one character past the name.
        if((pos = style.indexOf("|")) != -1) {
            String param = style.substring(pos + 1);
            style = style.substring(0, pos);

            if(param.length() != 0) {
                Vector tokList = new Vector();
                AIFunction.tokenizer(param, 0, param.length(), tokList, "|", "", "", "", "", true);
                for(int i = 0; i < tokList.size(); ++i) {
                    String opt = (String)tokList.get(i);
                    if(opt.indexOf("lineSpacing") != -1) {
                        // value follows "lineSpacing="
                        int lineSpacing = AIFunction.atoi(opt.substring("lineSpacing".length() + 1));
                        // The spacing is changed on a new copy of the style's paragraph shape. The
                        // copy is registered with addParaShape, and the returned index is stored
                        // in the object style, so the old paragraph shape object itself is not
                        // modified.
                        int styleIndex = this.styleInfo.getObjectStyleIndex(style);
                        AIObjectStyle styleObj = this.styleInfo.getObjectStyle(styleIndex);
                        AIParaShape paraShape = new AIParaShape(this.styleInfo.getParaShape(styleObj.getParaShape()));
                        paraShape.setLineSpacing(lineSpacing);
                        styleObj.setParaShape(this.styleInfo.addParaShape(paraShape));
                    }
                }
            }
        } else {
            // With no parameters, the style's line spacing is set to 120 in the same way. A bare
            // style name therefore gets 120 instead of whatever spacing it had.
            int styleIndex = this.styleInfo.getObjectStyleIndex(style);
            AIObjectStyle styleObj = this.styleInfo.getObjectStyle(styleIndex);
            AIParaShape paraShape = new AIParaShape(this.styleInfo.getParaShape(styleObj.getParaShape()));
            paraShape.setLineSpacing(120);
            styleObj.setParaShape(this.styleInfo.addParaShape(paraShape));
        }

        String nStyle = "";
        if(htmlStyle != 0) {
            if((htmlStyle & 1) == 1) {
                nStyle = nStyle + "|vAlign|";
            }

            if((htmlStyle & 2) == 2) {
                nStyle = nStyle + "|hAlign|";
            }

            if((htmlStyle & 4) == 4) {
                nStyle = nStyle + "|fontSize|";
            }

            if((htmlStyle & 8) == 8) {
                nStyle = nStyle + "|fontName|";
            }

            if((htmlStyle & 16) == 16) {
                nStyle = nStyle + "|fontBold|";
            }

            if((htmlStyle & 32) == 32) {
                nStyle = nStyle + "|fontItalic|";
            }

            if((htmlStyle & 64) == 64) {
                nStyle = nStyle + "|fontUnderline|";
            }

            if((htmlStyle & 128) == 128) {
                nStyle = nStyle + "|fontColor|";
            }

            if((htmlStyle & 256) == 256) {
                nStyle = nStyle + "|bgColor|";
            }

            if((htmlStyle & 512) == 512) {
                nStyle = nStyle + "|border|";
            }

            if((htmlStyle & 2048) == 2048) {
                nStyle = nStyle + "|lineSpacing|";
            }
        }

        String buf = "";
        AIHtmlBlock htmlBlock = null;
        // The lookup is by name. A found block is refreshed with the new size, style and font
        // size, then emptied with Clear(), and it keeps its original name and cgiUrl.
        if((pos = this.m_vtHtmlBlock.indexOf(new AIHtmlBlock(name))) != -1) {
            htmlBlock = this.m_vtHtmlBlock.get(pos);
            htmlBlock.designHeight = height;
            htmlBlock.designWidth = width;
            htmlBlock.styleIndex = this.styleInfo.getObjectStyleIndex(style);
            htmlBlock.styleInfo = this.styleInfo;
            AIObjectStyle styleObj = this.styleInfo.getObjectStyle(htmlBlock.styleIndex);
            // The font size is the height of the style's character shape. It is the base for the
            // 1.4 line factors used later and, with htmlTagMargin, for the margin.
            htmlBlock.fontSize = this.styleInfo.getCharShape(styleObj.getCharShape()).getHeight();
            // Without htmlTagMargin the margin is not touched, so a reused block keeps the margin
            // it already had.
            if(this.reqres.htmlTagMargin) {
                htmlBlock.margin = htmlBlock.fontSize;
            }

            htmlBlock.Clear();
        } else {
            // A new block also takes its name and the current m_cgiUrl, and it is appended to the
            // list.
            htmlBlock = new AIHtmlBlock();
            htmlBlock.designHeight = height;
            htmlBlock.designWidth = width;
            htmlBlock.styleIndex = this.styleInfo.getObjectStyleIndex(style);
            htmlBlock.styleInfo = this.styleInfo;
            htmlBlock.name = name;
            htmlBlock.cgiUrl = this.m_cgiUrl;
            AIObjectStyle styleObj = this.styleInfo.getObjectStyle(htmlBlock.styleIndex);
            htmlBlock.fontSize = this.styleInfo.getCharShape(styleObj.getCharShape()).getHeight();
            if(this.reqres.htmlTagMargin) {
                htmlBlock.margin = htmlBlock.fontSize;
            }

            this.m_vtHtmlBlock.add(htmlBlock);
        }

        if(html.length() > 0) {
            // The converter receives m_fontRate, m_imgRate and the per-call image height through
            // these setters. It then fills the block's rows from the HTML under the parsed
            // property mask.
            HtmlConverter converter = new HtmlConverter(this.reqres);
            converter.setPageWidth(this.m_fontRate);
            converter.setPageHeight(this.m_imgRate);
            converter.setOffset(imgHeight);
            buf = converter.convert(html, htmlBlock, htmlStyle);
        } else {
            // Empty html still yields one printable row: a type 0 row holding one empty cell as
            // wide as the block, as tall as the design height, with the print window covering just
            // that row.
            Vector parentLine = new Vector();
            ReportCell cell = new ReportCell(htmlBlock.styleIndex);
            cell.text = "";
            cell.leftOffset = htmlBlock.designWidth;
            parentLine.add(cell);
            htmlBlock.vtRowType.add(Integer.valueOf(0));
            htmlBlock.vtDataRow.add(parentLine);
            htmlBlock.vtRowHeight.add(Integer.valueOf(htmlBlock.designHeight));
            htmlBlock.printStartRow = 0;
            htmlBlock.printEndRow = 1;
        }

        return buf.length() == 0?"":buf;
    }

    /**
     * Returns the height to reserve for the block: how far its rows reach past the design height,
     * but never less than height. Rows of 30, 40 and 50 in a 100-high design overflow by 20, so
     * height 25 returns 25 and height 10 returns 20. An unknown name returns height.
     */
    public int HtmlDataPrintHeight(int height, String p_sName) {
        int pos = 0;
        if((pos = this.m_vtHtmlBlock.indexOf(new AIHtmlBlock(p_sName))) != -1) {
            AIHtmlBlock htmlBlock = this.m_vtHtmlBlock.get(pos);
            int htmlHeight = 0;

            for(int i = 0; i < htmlBlock.vtRowHeight.size(); ++i) {
                htmlHeight += htmlBlock.vtRowHeight.get(i).intValue();
            }

            int overflow;
            if(htmlHeight > htmlBlock.designHeight) {
                overflow = htmlHeight - htmlBlock.designHeight;
            } else {
                overflow = 0;
            }

            if(overflow < height) {
                overflow = height;
            }

            return overflow;
        } else {
            return height;
        }
    }

    /**
     * Emits the current print window of the block named bgstyle at x, y through mgr, then moves
     * the window on. height is the space the caller gives the window. style is the object style
     * used for the margin and filler cells around table rows and images.
     */
    public void HtmlDataWrite(int x, int y, int height, String style, String bgstyle, AIScriptManager mgr) {
        int styleIndex = this.styleInfo.getObjectStyleIndex(style);
        // Fixed style names for a cell's background image and for images.
        int bgStyleIndex = this.styleInfo.getObjectStyleIndex("html_bgimage_style");
        int imageStyleIndex = this.styleInfo.getObjectStyleIndex("html_image_style");
        int pos = 0;
        if((pos = this.m_vtHtmlBlock.indexOf(new AIHtmlBlock(bgstyle))) != -1) {
            AIHtmlBlock htmlBlock = this.m_vtHtmlBlock.get(pos);
            // printEndRow -1 means HtmlDataPrintHeightEx found nothing that fits this page. Only
            // an empty cell of the block's width fills the space, and the window is left as it is
            // for the next page.
            if(htmlBlock.printEndRow == -1) {
                mgr.scriptWrite(this.CELL_OBJECT, x, y, htmlBlock.designWidth, height, "", htmlBlock.name, style);
                return;
            }

            int printHeight = 0;
            for(int i = htmlBlock.printStartRow; i < htmlBlock.printEndRow; ++i) {
                printHeight += htmlBlock.vtRowHeight.get(i).intValue();
            }

            // spread the missing height over the printed rows, the last row takes the remainder
            if(printHeight < height) {
                int rowCount = 0;
                int lastRow = 0;

                for(int k = htmlBlock.printStartRow; k < htmlBlock.printEndRow; ++k) {
                    ++rowCount;
                    lastRow = k;
                }

                // Example: with 3 rows and 10 units missing, share is 3, so the first two rows
                // grow by 3 and the last by 10 - 3*2 = 4. The new heights are written back into
                // the block.
                int remain = height - printHeight;
                int share = remain / rowCount;

                for(int k = htmlBlock.printStartRow; k < htmlBlock.printEndRow; ++k) {
                    if(k != lastRow) {
                        htmlBlock.vtRowHeight.set(k, htmlBlock.vtRowHeight.get(k).intValue() + share);
                    } else {
                        htmlBlock.vtRowHeight.set(k, htmlBlock.vtRowHeight.get(k).intValue() + (remain - share * (rowCount - 1)));
                    }
                }
            }

            // nX and nY track the drawing position. bDrawBorder and nEndCols remember, for a run
            // of table rows, the column where the first row's last cell ends. The right filler is
            // drawn only for rows whose last cell ends at that column.
            int nX = x;
            int nY = y;
            boolean bDrawBorder = false;
            int nEndCols = -1;

            for(int j = htmlBlock.printStartRow; j < htmlBlock.printEndRow; ++j) {
                Vector<ReportCell> objInfoArr = htmlBlock.vtDataRow.get(j);
                int rowType = htmlBlock.vtRowType.get(j).intValue();

                for(int k = 0; k < objInfoArr.size(); ++k) {
                    ReportCell objInfo = objInfoArr.get(k);
                    // rowSpan 0 is a cell. Any other rowSpan is drawn as a margin cell, an image
                    // and a filler cell across the full width.
                    if(objInfo.rowSpan == 0) {
                        // Rows of types 1 and 2 are drawn as table rows, with each cell placed by
                        // its own offsets inside a left margin. Type 0 and type 3 rows are drawn
                        // as full-width rows in the branch below.
                        if(rowType != 0 && rowType != 3) {
                            // The left margin width is the block margin times 1.4, rounded; a
                            // margin of 10 gives 14.
                            int nLen = (int)Math.round((double)htmlBlock.margin * 1.4D);
                            int cellHeight = 0;
                            // A cell spanning endRow rows is drawn once, using the rows' summed
                            // height. If the span runs past the window, the sum runs from this row
                            // up to, but not including, the window's last row.
                            if(j + objInfo.endRow <= htmlBlock.printEndRow) {
                                for(int l = j; l < j + objInfo.endRow; ++l) {
                                    cellHeight += htmlBlock.vtRowHeight.get(l).intValue();
                                }
                            } else {
                                for(int l = j; l < htmlBlock.printEndRow - 1; ++l) {
                                    cellHeight += htmlBlock.vtRowHeight.get(l).intValue();
                                }
                            }

                            // Only the row's first cell at column 0 draws the margin cell, and it
                            // removes every border of that cell except the left one. The first
                            // such row of a run fixes nEndCols as the last cell's sortKey plus
                            // endCol.
                            if(k == 0 && objInfo.sortKey == 0) {
                                mgr.htmlScriptWrite(this.CELL_OBJECT, nX, nY, nLen, cellHeight, styleIndex, "", htmlBlock.name, null);
                                mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "topBorderType|bottomBorderType|rightBorderType", "none|none|none");
                                if(!bDrawBorder) {
                                    bDrawBorder = true;
                                    nEndCols = objInfoArr.lastElement().sortKey + objInfoArr.lastElement().endCol;
                                }
                            }

                            // The cell's x is the block's x, plus the margin, plus the cell's
                            // topOffset used as its horizontal start.
                            nX = x + nLen + objInfo.topOffset;

                            // A cell with a parent gets a drawn object of parent.text beneath it
                            // in the html_bgimage_style style, marked absoluteURL.
                            if(objInfo.parent != null) {
                                mgr.htmlScriptWrite(this.DRAW_OBJECT, nX, nY, objInfo.leftOffset, cellHeight, bgStyleIndex, objInfo.parent.text, htmlBlock.name, null);
                                mgr.scriptWrite(this.DRAW_OBJECT, htmlBlock.name, "absoluteURL", "y");
                            }

                            // The cell is drawn in the style index held in kind. Its lines are
                            // passed only when it has any.
                            if(objInfo.items.isEmpty()) {
                                mgr.htmlScriptWrite(this.CELL_OBJECT, nX, nY, objInfo.leftOffset, cellHeight, objInfo.kind, "", htmlBlock.name, null);
                            } else {
                                mgr.htmlScriptWrite(this.CELL_OBJECT, nX, nY, objInfo.leftOffset, cellHeight, objInfo.kind, "", htmlBlock.name, objInfo.items);
                            }

                            if(!objInfo.spannedCells.isEmpty()) {
                                // Images in the cell are stacked downward from 2 units below its
                                // top. Each next image starts 4 units below the previous image's
                                // colSpan height.
                                int imageY = nY + 2;

                                for(int m = 0; m < objInfo.spannedCells.size(); ++m) {
                                    ReportCell image = objInfo.spannedCells.get(m);
                                    String fileName = image.text;
                                    // printIndex 0 marks an image that neither split method has
                                    // cut, since both set it to the full height when cutting. Such
                                    // an image follows its paragraph alignment: 1 centres it in
                                    // the cell width, 2 places it 2 units in from the right, and
                                    // anything else places it 2 units from the left. A cut part is
                                    // always placed 2 units from the left.
                                    if(image.printIndex == 0) {
                                        int align = htmlBlock.styleInfo.getParaShape(image.kind).getAlign();
                                        if(align == 1) {
                                            mgr.htmlScriptWrite(this.DRAW_OBJECT, nX + (objInfo.leftOffset - image.leftOffset) / 2, imageY, image.leftOffset, image.colSpan, imageStyleIndex, fileName, htmlBlock.name, null);
                                        } else if(align == 2) {
                                            mgr.htmlScriptWrite(this.DRAW_OBJECT, nX + (objInfo.leftOffset - (image.leftOffset + 2)), imageY, image.leftOffset, image.colSpan, imageStyleIndex, fileName, htmlBlock.name, null);
                                        } else {
                                            mgr.htmlScriptWrite(this.DRAW_OBJECT, nX + 2, imageY, image.leftOffset, image.colSpan, imageStyleIndex, fileName, htmlBlock.name, null);
                                        }
                                    } else {
                                        mgr.htmlScriptWrite(this.DRAW_OBJECT, nX + 2, imageY, image.leftOffset, image.colSpan, imageStyleIndex, fileName, htmlBlock.name, null);
                                    }

                                    mgr.scriptWrite(this.DRAW_OBJECT, htmlBlock.name, "absoluteURL", "y");
                                    imageY += image.colSpan + 4;
                                }
                            }

                            // When the row's last cell ends at nEndCols, a filler follows from
                            // that cell's right edge to the block's right edge. The filler keeps
                            // only its right border.
                            if(k == objInfoArr.size() - 1 && nEndCols == objInfo.sortKey + objInfo.endCol) {
                                mgr.htmlScriptWrite(this.CELL_OBJECT, nX + objInfo.leftOffset, nY, htmlBlock.designWidth + x - (nX + objInfo.leftOffset), cellHeight, styleIndex, "", htmlBlock.name, null);
                                mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "topBorderType|bottomBorderType|leftBorderType", "none|none|none");
                            }
                        } else {
                            // a spacer row takes the column layout of the neighbouring table row
                            if(k == 0 && rowType == 3) {
                                Vector<ReportCell> refLine = null;
                                // The next row is preferred as the reference. The previous row is
                                // used only when the next row is missing or is not a table row.
                                if(j < htmlBlock.vtRowType.size() - 1 && htmlBlock.vtRowType.get(j + 1).intValue() == 1) {
                                    refLine = htmlBlock.vtDataRow.get(j + 1);
                                }

                                if(refLine == null && j != 0 && htmlBlock.vtRowType.get(j - 1).intValue() == 1) {
                                    refLine = htmlBlock.vtDataRow.get(j - 1);
                                }

                                if(refLine != null && refLine.size() > 0) {
                                    // The spacer's cells are replaced by a copy of the reference
                                    // row's column layout, so the spacer is drawn in the same
                                    // columns. Example: width 500, font size 10, and reference
                                    // cells starting at 0 and 200 with widths 200 and 250 give
                                    // cells of 14, 200 and 250, plus a filler of 36.
                                    objInfoArr.clear();
                                    int refCount = refLine.size();
                                    int curWidth = 0;
                                    // Here the margin column is the font size times 1.4, rounded.
                                    // It is left out when the reference row's last cell ends
                                    // exactly at the design width.
                                    int nLen = (int)Math.round((double)htmlBlock.fontSize * 1.4D);
                                    if(htmlBlock.designWidth == refLine.get(refCount - 1).topOffset + refLine.get(refCount - 1).leftOffset) {
                                        nLen = 0;
                                    }

                                    for(int k2 = 0; k2 < refCount; ++k2) {
                                        ReportCell objInfo2;
                                        if(k2 == 0 && nLen != 0) {
                                            objInfo2 = new ReportCell(htmlBlock.styleIndex);
                                            objInfo2.text = "";
                                            objInfo2.leftOffset = nLen;
                                            curWidth += objInfo2.leftOffset;
                                            objInfoArr.add(objInfo2);
                                        }

                                        // A gap cell covers any space between the width built so
                                        // far and where the reference cell starts after the
                                        // margin.
                                        if(curWidth != nLen + refLine.get(k2).topOffset) {
                                            objInfo2 = new ReportCell(htmlBlock.styleIndex);
                                            objInfo2.text = "";
                                            objInfo2.leftOffset = nLen + refLine.get(k2).topOffset - curWidth;
                                            curWidth += objInfo2.leftOffset;
                                            objInfoArr.add(objInfo2);
                                        }

                                        objInfo2 = new ReportCell(htmlBlock.styleIndex);
                                        objInfo2.text = "";
                                        objInfo2.leftOffset = refLine.get(k2).leftOffset;
                                        curWidth += objInfo2.leftOffset;
                                        objInfoArr.add(objInfo2);
                                        // After the last reference cell, a filler brings the total
                                        // width up to designWidth, unless it already matches.
                                        if(k2 == refCount - 1 && htmlBlock.designWidth - curWidth != 0) {
                                            ReportCell filler = new ReportCell(htmlBlock.styleIndex);
                                            filler.text = "";
                                            filler.leftOffset = htmlBlock.designWidth - curWidth;
                                            objInfoArr.add(filler);
                                        }
                                    }

                                    // k is 0 here, so the current cell becomes the rebuilt first
                                    // cell, and the loop goes on over the new list.
                                    objInfo = objInfoArr.get(k);
                                }
                            }

                            // Full-width rows are drawn at their own row height, without summing
                            // spans.
                            if(objInfo.items.isEmpty()) {
                                mgr.htmlScriptWrite(this.CELL_OBJECT, nX, nY, objInfo.leftOffset, htmlBlock.vtRowHeight.get(j).intValue(), objInfo.kind, "", htmlBlock.name, null);
                            } else {
                                mgr.htmlScriptWrite(this.CELL_OBJECT, nX, nY, objInfo.leftOffset, htmlBlock.vtRowHeight.get(j).intValue(), objInfo.kind, "", htmlBlock.name, objInfo.items);
                            }

                            // Vertical borders between the cells of the row are removed, so only
                            // the outer left and right borders remain.
                            if(objInfoArr.size() > 1) {
                                if(k == 0) {
                                    mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "rightBorderType", "none");
                                } else if(k == objInfoArr.size() - 1) {
                                    mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "leftBorderType", "none");
                                } else {
                                    mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "leftBorderType|rightBorderType", "none|none");
                                }
                            }

                            // Horizontal borders between rows of a multi-row window are removed as
                            // well. Only the first row's top and the last row's bottom remain.
                            if(htmlBlock.printEndRow - htmlBlock.printStartRow > 1) {
                                if(j == htmlBlock.printStartRow) {
                                    mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "bottomBorderType", "none");
                                } else if(j == htmlBlock.printEndRow - 1) {
                                    mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "topBorderType", "none");
                                } else {
                                    mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "topBorderType|bottomBorderType", "none|none");
                                }
                            }

                            // A type 0 or type 3 row ends a run of table rows, so the next table
                            // row sets nEndCols again.
                            bDrawBorder = false;
                        }
                    } else {
                        // An image row has three parts: the margin cell, the image as a drawn
                        // object of the cell's width at row height, and a filler. Their widths add
                        // up to designWidth.
                        int nLen = (int)Math.round((double)htmlBlock.margin * 1.4D);
                        mgr.htmlScriptWrite(this.CELL_OBJECT, nX, nY, nLen, htmlBlock.vtRowHeight.get(j).intValue(), styleIndex, "", htmlBlock.name, null);
                        mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "topBorderType|bottomBorderType|rightBorderType", "none|none|none");
                        int imageX = nX + nLen;
                        String fileName = objInfo.text;
                        mgr.htmlScriptWrite(this.DRAW_OBJECT, imageX, nY, objInfo.leftOffset, htmlBlock.vtRowHeight.get(j).intValue(), imageStyleIndex, fileName, htmlBlock.name, null);
                        mgr.scriptWrite(this.DRAW_OBJECT, htmlBlock.name, "absoluteURL", "y");
                        nX = imageX + objInfo.leftOffset;
                        mgr.htmlScriptWrite(this.CELL_OBJECT, nX, nY, htmlBlock.designWidth - (objInfo.leftOffset + nLen), htmlBlock.vtRowHeight.get(j).intValue(), styleIndex, "", htmlBlock.name, null);
                        mgr.scriptWrite(this.CELL_OBJECT, htmlBlock.name, "topBorderType|bottomBorderType|leftBorderType", "none|none|none");
                        bDrawBorder = false;
                    }

                    // Moves the position on by the cell's width. Table cells set nX from their own
                    // offsets instead, so for them this value is replaced at the next cell.
                    nX += objInfo.leftOffset;
                }

                // Returns to the left edge, one row lower.
                nX = x;
                nY += htmlBlock.vtRowHeight.get(j).intValue();
            }

            // Once the window has reached the last row, both ends become -1, and later calls read
            // that as nothing left to print. Otherwise the next window starts where this one ended
            // and takes all remaining rows, until the next HtmlDataPrintHeightEx call narrows it.
            if(htmlBlock.printEndRow == htmlBlock.vtDataRow.size()) {
                htmlBlock.printStartRow = -1;
                htmlBlock.printEndRow = -1;
                return;
            }

            htmlBlock.printStartRow = htmlBlock.printEndRow;
            htmlBlock.printEndRow = htmlBlock.vtDataRow.size();
        }
    }

    /**
     * Decides how much of the block named p_sName goes on a page with nhHeight free. It sets
     * printEndRow and reshapes rows so the page ends at a clean break. Returns the height to
     * reserve, never less than originalHeight. pOption[0] becomes 'split data' when rows remain
     * after the window and '' otherwise. A block with no rows left, or an unknown name, returns
     * originalHeight.
     */
    public int HtmlDataPrintHeightEx(int nhHeight, int originalHeight, String[] pOption, String p_sName) {
        int pos = 0;
        if((pos = this.m_vtHtmlBlock.indexOf(new AIHtmlBlock(p_sName))) != -1) {
            AIHtmlBlock htmlBlock = this.m_vtHtmlBlock.get(pos);
            // printStartRow -1 means HtmlDataWrite has already emitted the last row.
            if(htmlBlock.printStartRow == -1) {
                return originalHeight;
            }

            // This starts as the height of all remaining rows. If that is below nhHeight
            // everything fits, and the window runs to the last row.
            int overflowHeight = 0;

            for(pos = htmlBlock.printStartRow; pos < htmlBlock.vtRowHeight.size(); ++pos) {
                overflowHeight += htmlBlock.vtRowHeight.get(pos).intValue();
            }

            if(overflowHeight >= nhHeight) {
                Vector<Integer> spanRows = new Vector<>();
                Vector<ReportCell> spanCells = new Vector<>();
                // nLineSpace, the margin times 1.4 rounded, is the gap kept between a table row
                // and the page end, and also the height of the spacer rows inserted at a split.
                // nCurrPos is the height used so far on this page.
                int nLineSpace = (int)Math.round((double)htmlBlock.margin * 1.4D);
                int nCurrPos = 0;

                for(int i = htmlBlock.printStartRow; i < htmlBlock.vtDataRow.size(); ++i) {
                    int rowHeight = htmlBlock.vtRowHeight.get(i).intValue();
                    // A non-table row that crosses the page end decides the split, and the loop
                    // stops after handling it.
                    if(htmlBlock.vtRowType.get(i).intValue() != 1 && nCurrPos + rowHeight > nhHeight) {
                        if(htmlBlock.vtRowType.get(i).intValue() == 2) {
                            // Type 2 row: with fewer than two rows before it on the page, nothing
                            // is printed (printEndRow -1, height 0). Otherwise the page ends
                            // before it, the row above grows by the unused space so the page is
                            // filled, and a spacer of nLineSpace goes in at i, ahead of the type 2
                            // row, for the next page.
                            if(i - 2 < htmlBlock.printStartRow) {
                                htmlBlock.printEndRow = -1;
                                overflowHeight = 0;
                                break;
                            }

                            htmlBlock.printEndRow = i;
                            overflowHeight = nhHeight;
                            htmlBlock.vtRowHeight.set(i - 1, htmlBlock.vtRowHeight.get(i - 1).intValue() + nhHeight - nCurrPos);
                            this.HtmlDataInsertRow(i, nLineSpace, htmlBlock);
                            break;
                        }

                        // A spacer at the page end is handled in one of four ways. It is skipped
                        // as an empty page when it is the first row. The page ends before it when
                        // a type 0 row precedes it. Otherwise it is kept, shrunk to the space
                        // left. A new spacer is added after it only when the row that follows is
                        // neither missing nor of type 0.
                        if(htmlBlock.vtRowType.get(i).intValue() == 3) {
                            if(i == htmlBlock.printStartRow) {
                                htmlBlock.printEndRow = -1;
                                overflowHeight = 0;
                                break;
                            }

                            if(htmlBlock.vtRowType.get(i - 1).intValue() == 0) {
                                htmlBlock.printEndRow = i;
                                overflowHeight = nCurrPos;
                                break;
                            }

                            if(i + 1 == htmlBlock.vtDataRow.size()) {
                                htmlBlock.printEndRow = htmlBlock.vtDataRow.size();
                                htmlBlock.vtRowHeight.set(i, nhHeight - nCurrPos);
                                overflowHeight = nhHeight;
                                break;
                            }

                            if(htmlBlock.vtRowType.get(i + 1).intValue() == 0) {
                                htmlBlock.printEndRow = i + 1;
                                htmlBlock.vtRowHeight.set(i, nhHeight - nCurrPos);
                                overflowHeight = nhHeight;
                                break;
                            }

                            htmlBlock.printEndRow = i + 1;
                            htmlBlock.vtRowHeight.set(i, nhHeight - nCurrPos);
                            overflowHeight = nhHeight;
                            this.HtmlDataInsertRow(i + 1, nLineSpace, htmlBlock);
                            break;
                        }

                        // Type 0 row: if less than nLineSpace is left, the page ends before it. A
                        // block of one empty row is not split. Otherwise HtmlDataDevide splits the
                        // row's lines at the space left, and the upper part, now at i, ends the
                        // page. The reserved height includes that part.
                        if(htmlBlock.vtRowType.get(i).intValue() == 0) {
                            if(nhHeight - nCurrPos < nLineSpace) {
                                htmlBlock.printEndRow = i;
                                overflowHeight = nCurrPos;
                                break;
                            }

                            // This matches a block holding a single row whose first cell has no
                            // text and no lines, such as the one built for empty html. That block
                            // prints nothing on this page.
                            if(i == 0 && htmlBlock.vtDataRow.size() == 1
                                    && htmlBlock.vtDataRow.get(0).get(0).text.length() == 0
                                    && htmlBlock.vtDataRow.get(0).get(0).items.isEmpty()) {
                                htmlBlock.printEndRow = -1;
                                overflowHeight = 0;
                                break;
                            }

                            this.HtmlDataDevide(i, nhHeight - nCurrPos, htmlBlock);
                            htmlBlock.printEndRow = i + 1;
                            overflowHeight = nCurrPos + htmlBlock.vtRowHeight.get(i).intValue();
                        }

                        break;
                    }

                    // A table row that, together with the nLineSpace gap below it, crosses the
                    // page end.
                    if(htmlBlock.vtRowType.get(i).intValue() == 1 && nCurrPos + rowHeight + nLineSpace > nhHeight) {
                        // shrink the row to its content height if that lets it fit
                        if(i - 2 >= htmlBlock.printStartRow && htmlBlock.vtRowType.get(i - 1).intValue() != 3) {
                            Vector<ReportCell> rowCells = htmlBlock.vtDataRow.get(i);
                            // This is tried only when at least two rows precede the table row on
                            // this page and the row above is not a spacer. A cell's content height
                            // is its colSpan when its note is IMG, and measure() plus 4 otherwise.
                            // After the row is shrunk, --i repeats the same row, which now passes
                            // the check.
                            int nMaxHeight = 0;
                            int cellCount = rowCells.size();

                            for(int r = 0; r < cellCount; ++r) {
                                ReportCell cell = rowCells.get(r);
                                int cellHeight;
                                if("IMG".equals(cell.note)) {
                                    cellHeight = cell.colSpan;
                                } else {
                                    cellHeight = cell.measure() + 4;
                                }

                                if(nMaxHeight < cellHeight) {
                                    nMaxHeight = cellHeight;
                                }
                            }

                            if(nCurrPos + nMaxHeight + nLineSpace < nhHeight) {
                                htmlBlock.vtRowHeight.set(i, nMaxHeight);
                                --i;
                                continue;
                            }
                        }

                        // With less than two nLineSpace left, the row is not split but moves whole
                        // to the next page. Too few rows before it gives an empty page instead.
                        if(nhHeight - nCurrPos < nLineSpace + nLineSpace) {
                            if(i - 2 < htmlBlock.printStartRow) {
                                htmlBlock.printEndRow = -1;
                                overflowHeight = 0;
                                break;
                            }

                            // If a spacer sits above the row, the page ends before that spacer
                            // when a type 0 row precedes it, and the reserved height drops by the
                            // spacer's height. Otherwise the spacer stays as the last printed row,
                            // and a new spacer of nLineSpace is put before the table row.
                            if(htmlBlock.vtRowType.get(i - 1).intValue() == 3) {
                                if(htmlBlock.vtRowType.get(i - 2).intValue() == 0) {
                                    htmlBlock.printEndRow = i - 1;
                                    overflowHeight = nCurrPos - htmlBlock.vtRowHeight.get(i - 1).intValue();
                                    break;
                                }

                                htmlBlock.printEndRow = i;
                                overflowHeight = nCurrPos;
                                this.HtmlDataInsertRow(i, nLineSpace, htmlBlock);
                                break;
                            }

                            // Span cells still running into row i are cut at i-1, and their
                            // continuations are added to row i. p_op is false because no row was
                            // inserted. The returned cells are the cut ones, whose bottom borders
                            // are closed next.
                            Vector<ReportCell> spanLine = this.HtmlDataDevideRowSpan(i - 1, spanRows, spanCells, htmlBlock, false);
                            // With the border bit set, the split should not leave an edge open.
                            // Three passes run: the row above the split, the row below it, and the
                            // cut span cells. Each cell gets a copied style in which an empty
                            // bottom border (passes 0 and 2) or an empty top border (pass 1) takes
                            // the left border of the first cell of the row above, or its right
                            // border if the left is empty.
                            if((this.m_htmlStyle & 512) == 512) {
                                int leftType = 0;
                                int rightType = 0;
                                double leftWidth = 0.0D;
                                double rightWidth = 0.0D;
                                int leftColor = 0;
                                int rightColor = 0;

                                for(int pass = 0; pass < 3; ++pass) {
                                    Vector<ReportCell> objInfoArr;
                                    if(pass == 0) {
                                        objInfoArr = htmlBlock.vtDataRow.get(i - 1);
                                    } else if(pass == 1) {
                                        objInfoArr = htmlBlock.vtDataRow.get(i);
                                    } else {
                                        objInfoArr = spanLine;
                                    }

                                    for(int c = 0; c < objInfoArr.size(); ++c) {
                                        ReportCell objInfo = objInfoArr.get(c);
                                        // The style and its border shapes are copied and
                                        // registered again, and kind takes the new index, so other
                                        // cells sharing the old style keep their borders.
                                        AIObjectStyle objStyle = new AIObjectStyle(htmlBlock.styleInfo.getObjectStyle(objInfo.kind));
                                        if(pass == 0 && c == 0) {
                                            AIBorderShape leftShape = htmlBlock.styleInfo.getBorderShape(objStyle.getLeftBorderShape());
                                            if(leftShape.getType() != 0) {
                                                leftType = leftShape.getType();
                                                leftWidth = leftShape.getWidth();
                                                leftColor = leftShape.getColor();
                                            }

                                            AIBorderShape rightShape = htmlBlock.styleInfo.getBorderShape(objStyle.getRightBorderShape());
                                            if(rightShape.getType() != 0) {
                                                rightType = rightShape.getType();
                                                rightWidth = rightShape.getWidth();
                                                rightColor = rightShape.getColor();
                                            }
                                        }

                                        AIBorderShape topShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objStyle.getTopBorderShape()));
                                        AIBorderShape bottomShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objStyle.getBottomBorderShape()));
                                        // close the rows at the split with the side border style
                                        if((pass == 0 || pass == 2) && bottomShape.getType() == 0) {
                                            if(leftType != 0) {
                                                bottomShape.setType(leftType);
                                                bottomShape.setWidth(leftWidth);
                                                bottomShape.setColor(leftColor);
                                            } else if(rightType != 0) {
                                                bottomShape.setType(rightType);
                                                bottomShape.setWidth(rightWidth);
                                                bottomShape.setColor(rightColor);
                                            }
                                        } else if(pass == 1 && topShape.getType() == 0) {
                                            if(leftType != 0) {
                                                topShape.setType(leftType);
                                                topShape.setWidth(leftWidth);
                                                topShape.setColor(leftColor);
                                            } else if(rightType != 0) {
                                                topShape.setType(rightType);
                                                topShape.setWidth(rightWidth);
                                                topShape.setColor(rightColor);
                                            }
                                        }

                                        objStyle.setTopBorderShape(htmlBlock.styleInfo.addBorderShape(topShape));
                                        objStyle.setBottomBorderShape(htmlBlock.styleInfo.addBorderShape(bottomShape));
                                        objInfo.kind = htmlBlock.styleInfo.addObjectStyle(objStyle);
                                    }
                                }
                            }

                            // The table row moves to the next page. A spacer at i fills the rest
                            // of this page and ends the window. A spacer of nLineSpace at i+1
                            // opens the next page above the row, which is now at i+2.
                            htmlBlock.printEndRow = i + 1;
                            this.HtmlDataInsertRow(i, nhHeight - nCurrPos, htmlBlock);
                            overflowHeight = nhHeight;
                            this.HtmlDataInsertRow(i + 1, nLineSpace, htmlBlock);
                            break;
                        }

                        // There is enough room, so the row's lines are split at the space left
                        // minus the gap: the upper half goes to i and the lower half to i+1. Span
                        // cells are cut at i with p_op true, which counts the inserted row.
                        this.HtmlDataDevide(i, nhHeight - (nCurrPos + nLineSpace), htmlBlock);
                        Vector<ReportCell> spanLine = this.HtmlDataDevideRowSpan(i, spanRows, spanCells, htmlBlock, true);
                        if((this.m_htmlStyle & 512) == 512) {
                            int leftType = 0;
                            int rightType = 0;
                            double leftWidth = 0.0D;
                            double rightWidth = 0.0D;
                            int leftColor = 0;
                            int rightColor = 0;

                            for(int pass = 0; pass < 3; ++pass) {
                                Vector<ReportCell> objInfoArr;
                                if(pass == 0) {
                                    objInfoArr = htmlBlock.vtDataRow.get(i);
                                } else if(pass == 1) {
                                    objInfoArr = htmlBlock.vtDataRow.get(i + 1);
                                } else {
                                    objInfoArr = spanLine;
                                }

                                for(int c = 0; c < objInfoArr.size(); ++c) {
                                    ReportCell objInfo = objInfoArr.get(c);
                                    AIObjectStyle objStyle = new AIObjectStyle(htmlBlock.styleInfo.getObjectStyle(objInfo.kind));
                                    if(pass == 0 && c == 0) {
                                        AIBorderShape leftShape = htmlBlock.styleInfo.getBorderShape(objStyle.getLeftBorderShape());
                                        if(leftShape.getType() != 0) {
                                            leftType = leftShape.getType();
                                            leftWidth = leftShape.getWidth();
                                            leftColor = leftShape.getColor();
                                        }

                                        AIBorderShape rightShape = htmlBlock.styleInfo.getBorderShape(objStyle.getRightBorderShape());
                                        if(rightShape.getType() != 0) {
                                            rightType = rightShape.getType();
                                            rightWidth = rightShape.getWidth();
                                            rightColor = rightShape.getColor();
                                        }
                                    }

                                    AIBorderShape topShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objStyle.getTopBorderShape()));
                                    AIBorderShape bottomShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objStyle.getBottomBorderShape()));
                                    if((pass == 0 || pass == 2) && bottomShape.getType() == 0) {
                                        if(leftType != 0) {
                                            bottomShape.setType(leftType);
                                            bottomShape.setWidth(leftWidth);
                                            bottomShape.setColor(leftColor);
                                        } else if(rightType != 0) {
                                            bottomShape.setType(rightType);
                                            bottomShape.setWidth(rightWidth);
                                            bottomShape.setColor(rightColor);
                                        }
                                    } else if(pass == 1 && topShape.getType() == 0) {
                                        if(leftType != 0) {
                                            topShape.setType(leftType);
                                            topShape.setWidth(leftWidth);
                                            topShape.setColor(leftColor);
                                        } else if(rightType != 0) {
                                            topShape.setType(rightType);
                                            topShape.setWidth(rightWidth);
                                            topShape.setColor(rightColor);
                                        }
                                    }

                                    objStyle.setTopBorderShape(htmlBlock.styleInfo.addBorderShape(topShape));
                                    objStyle.setBottomBorderShape(htmlBlock.styleInfo.addBorderShape(bottomShape));
                                    objInfo.kind = htmlBlock.styleInfo.addObjectStyle(objStyle);
                                }
                            }
                        }

                        // The window ends after a spacer at i+1 that fills the page below the
                        // upper half. A spacer of nLineSpace at i+2 leads the next page, ahead of
                        // the lower half. Example: nhHeight 500, nCurrPos 400 and an upper half of
                        // 70 give a filler of 30.
                        htmlBlock.printEndRow = i + 2;
                        this.HtmlDataInsertRow(i + 1, nhHeight - (nCurrPos + htmlBlock.vtRowHeight.get(i).intValue()), htmlBlock);
                        overflowHeight = nhHeight;
                        this.HtmlDataInsertRow(i + 2, nLineSpace, htmlBlock);
                        break;
                    }

                    // remember cells spanning several rows
                    if(htmlBlock.vtRowType.get(i).intValue() == 1) {
                        Vector<ReportCell> rowCells = htmlBlock.vtDataRow.get(i);

                        for(int c = 0; c < rowCells.size(); ++c) {
                            // endRow above 1 means the cell covers several rows. Only rows that
                            // fitted are recorded, together with their index, so a later split on
                            // this page can cut those cells.
                            if(rowCells.get(c).endRow > 1) {
                                spanRows.add(Integer.valueOf(i));
                                spanCells.add(rowCells.get(c));
                            }
                        }
                    }

                    nCurrPos += rowHeight;
                }
            } else {
                htmlBlock.printEndRow = htmlBlock.vtDataRow.size();
            }

            // The reserved height never drops below the caller's original height.
            if(overflowHeight < originalHeight) {
                overflowHeight = originalHeight;
            }

            // Tells the caller whether rows remain for a later page. A printEndRow of -1 also
            // counts as rows remaining.
            if(htmlBlock.printEndRow == htmlBlock.vtDataRow.size()) {
                pOption[0] = "";
            } else {
                pOption[0] = "split data";
            }

            return overflowHeight;
        } else {
            return originalHeight;
        }
    }

    /**
     * Same page split as the overload without nOption, with two differences. A table row is split
     * only when at least nOption of height is left, in addition to two nLineSpace; otherwise it
     * moves whole to the next page. The shrink check measures every cell as measure() plus 4,
     * images included.
     */
    public int HtmlDataPrintHeightEx(int nhHeight, int originalHeight, int nOption, String[] pOption, String p_sName) {
        int pos = 0;
        if((pos = this.m_vtHtmlBlock.indexOf(new AIHtmlBlock(p_sName))) != -1) {
            AIHtmlBlock htmlBlock = this.m_vtHtmlBlock.get(pos);
            // printStartRow -1 means the block has already been fully written.
            if(htmlBlock.printStartRow == -1) {
                return originalHeight;
            }

            int overflowHeight = 0;

            for(pos = htmlBlock.printStartRow; pos < htmlBlock.vtRowHeight.size(); ++pos) {
                overflowHeight += htmlBlock.vtRowHeight.get(pos).intValue();
            }

            if(overflowHeight >= nhHeight) {
                Vector<Integer> spanRows = new Vector<>();
                Vector<ReportCell> spanCells = new Vector<>();
                // nLineSpace is the margin times 1.4, rounded, as in the other overload. It serves
                // as both the gap kept above the page end and the height of the inserted spacers.
                int nLineSpace = (int)Math.round((double)htmlBlock.margin * 1.4D);
                int nCurrPos = 0;

                for(int i = htmlBlock.printStartRow; i < htmlBlock.vtDataRow.size(); ++i) {
                    int rowHeight = htmlBlock.vtRowHeight.get(i).intValue();
                    // A non-table row that crosses the page end is handled exactly as in the other
                    // overload, and the loop stops after it.
                    if(htmlBlock.vtRowType.get(i).intValue() != 1 && nCurrPos + rowHeight > nhHeight) {
                        if(htmlBlock.vtRowType.get(i).intValue() == 2) {
                            if(i - 2 < htmlBlock.printStartRow) {
                                htmlBlock.printEndRow = -1;
                                overflowHeight = 0;
                                break;
                            }

                            htmlBlock.printEndRow = i;
                            overflowHeight = nhHeight;
                            htmlBlock.vtRowHeight.set(i - 1, htmlBlock.vtRowHeight.get(i - 1).intValue() + nhHeight - nCurrPos);
                            this.HtmlDataInsertRow(i, nLineSpace, htmlBlock);
                            break;
                        }

                        if(htmlBlock.vtRowType.get(i).intValue() == 3) {
                            if(i == htmlBlock.printStartRow) {
                                htmlBlock.printEndRow = -1;
                                overflowHeight = 0;
                                break;
                            }

                            if(htmlBlock.vtRowType.get(i - 1).intValue() == 0) {
                                htmlBlock.printEndRow = i;
                                overflowHeight = nCurrPos;
                                break;
                            }

                            if(i + 1 == htmlBlock.vtDataRow.size()) {
                                htmlBlock.printEndRow = htmlBlock.vtDataRow.size();
                                htmlBlock.vtRowHeight.set(i, nhHeight - nCurrPos);
                                overflowHeight = nhHeight;
                                break;
                            }

                            if(htmlBlock.vtRowType.get(i + 1).intValue() == 0) {
                                htmlBlock.printEndRow = i + 1;
                                htmlBlock.vtRowHeight.set(i, nhHeight - nCurrPos);
                                overflowHeight = nhHeight;
                                break;
                            }

                            htmlBlock.printEndRow = i + 1;
                            htmlBlock.vtRowHeight.set(i, nhHeight - nCurrPos);
                            overflowHeight = nhHeight;
                            this.HtmlDataInsertRow(i + 1, nLineSpace, htmlBlock);
                            break;
                        }

                        if(htmlBlock.vtRowType.get(i).intValue() == 0) {
                            if(nhHeight - nCurrPos < nLineSpace) {
                                htmlBlock.printEndRow = i;
                                overflowHeight = nCurrPos;
                                break;
                            }

                            if(i == 0 && htmlBlock.vtDataRow.size() == 1
                                    && htmlBlock.vtDataRow.get(0).get(0).text.length() == 0
                                    && htmlBlock.vtDataRow.get(0).get(0).items.isEmpty()) {
                                htmlBlock.printEndRow = -1;
                                overflowHeight = 0;
                                break;
                            }

                            this.HtmlDataDevide(i, nhHeight - nCurrPos, htmlBlock);
                            htmlBlock.printEndRow = i + 1;
                            overflowHeight = nCurrPos + htmlBlock.vtRowHeight.get(i).intValue();
                        }

                        break;
                    }

                    // Table row crossing the page end with its gap. In this overload the split
                    // test comes before the move-to-next-page cases.
                    if(htmlBlock.vtRowType.get(i).intValue() == 1 && nCurrPos + rowHeight + nLineSpace > nhHeight) {
                        // shrink the row to its content height if that lets it fit
                        if(i - 2 >= htmlBlock.printStartRow && htmlBlock.vtRowType.get(i - 1).intValue() != 3) {
                            Vector<ReportCell> rowCells = htmlBlock.vtDataRow.get(i);
                            int nMaxHeight = 0;
                            int cellCount = rowCells.size();

                            for(int r = 0; r < cellCount; ++r) {
                                int cellHeight = rowCells.get(r).measure() + 4;
                                if(nMaxHeight < cellHeight) {
                                    nMaxHeight = cellHeight;
                                }
                            }

                            if(nCurrPos + nMaxHeight + nLineSpace < nhHeight) {
                                htmlBlock.vtRowHeight.set(i, nMaxHeight);
                                --i;
                                continue;
                            }
                        }

                        // The row is split only when both limits hold; otherwise the code falls
                        // through to moving it. Example: with 60 left, nLineSpace 14 and nOption
                        // 80, the row moves even though 60 is at least 28.
                        if(nhHeight - nCurrPos >= nLineSpace + nLineSpace && nhHeight - nCurrPos >= nOption) {
                            this.HtmlDataDevide(i, nhHeight - (nCurrPos + nLineSpace), htmlBlock);
                            Vector<ReportCell> spanLine = this.HtmlDataDevideRowSpan(i, spanRows, spanCells, htmlBlock, true);
                            if((this.m_htmlStyle & 512) == 512) {
                                int leftType = 0;
                                int rightType = 0;
                                double leftWidth = 0.0D;
                                double rightWidth = 0.0D;
                                int leftColor = 0;
                                int rightColor = 0;

                                for(int pass = 0; pass < 3; ++pass) {
                                    Vector<ReportCell> objInfoArr;
                                    if(pass == 0) {
                                        objInfoArr = htmlBlock.vtDataRow.get(i);
                                    } else if(pass == 1) {
                                        objInfoArr = htmlBlock.vtDataRow.get(i + 1);
                                    } else {
                                        objInfoArr = spanLine;
                                    }

                                    for(int c = 0; c < objInfoArr.size(); ++c) {
                                        ReportCell objInfo = objInfoArr.get(c);
                                        AIObjectStyle objStyle = new AIObjectStyle(htmlBlock.styleInfo.getObjectStyle(objInfo.kind));
                                        if(pass == 0 && c == 0) {
                                            AIBorderShape leftShape = htmlBlock.styleInfo.getBorderShape(objStyle.getLeftBorderShape());
                                            if(leftShape.getType() != 0) {
                                                leftType = leftShape.getType();
                                                leftWidth = leftShape.getWidth();
                                                leftColor = leftShape.getColor();
                                            }

                                            AIBorderShape rightShape = htmlBlock.styleInfo.getBorderShape(objStyle.getRightBorderShape());
                                            if(rightShape.getType() != 0) {
                                                rightType = rightShape.getType();
                                                rightWidth = rightShape.getWidth();
                                                rightColor = rightShape.getColor();
                                            }
                                        }

                                        AIBorderShape topShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objStyle.getTopBorderShape()));
                                        AIBorderShape bottomShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objStyle.getBottomBorderShape()));
                                        if((pass == 0 || pass == 2) && bottomShape.getType() == 0) {
                                            if(leftType != 0) {
                                                bottomShape.setType(leftType);
                                                bottomShape.setWidth(leftWidth);
                                                bottomShape.setColor(leftColor);
                                            } else if(rightType != 0) {
                                                bottomShape.setType(rightType);
                                                bottomShape.setWidth(rightWidth);
                                                bottomShape.setColor(rightColor);
                                            }
                                        } else if(pass == 1 && topShape.getType() == 0) {
                                            if(leftType != 0) {
                                                topShape.setType(leftType);
                                                topShape.setWidth(leftWidth);
                                                topShape.setColor(leftColor);
                                            } else if(rightType != 0) {
                                                topShape.setType(rightType);
                                                topShape.setWidth(rightWidth);
                                                topShape.setColor(rightColor);
                                            }
                                        }

                                        objStyle.setTopBorderShape(htmlBlock.styleInfo.addBorderShape(topShape));
                                        objStyle.setBottomBorderShape(htmlBlock.styleInfo.addBorderShape(bottomShape));
                                        objInfo.kind = htmlBlock.styleInfo.addObjectStyle(objStyle);
                                    }
                                }
                            }

                            // As in the other overload, the window ends after the filler spacer at
                            // i+1, and the next page starts with a spacer of nLineSpace before the
                            // lower half.
                            htmlBlock.printEndRow = i + 2;
                            this.HtmlDataInsertRow(i + 1, nhHeight - (nCurrPos + htmlBlock.vtRowHeight.get(i).intValue()), htmlBlock);
                            overflowHeight = nhHeight;
                            this.HtmlDataInsertRow(i + 2, nLineSpace, htmlBlock);
                            break;
                        }

                        // The row moves to the next page. With fewer than two rows before it on
                        // the page, nothing is printed.
                        if(i - 2 < htmlBlock.printStartRow) {
                            htmlBlock.printEndRow = -1;
                            overflowHeight = 0;
                            break;
                        }

                        if(htmlBlock.vtRowType.get(i - 1).intValue() == 3) {
                            if(htmlBlock.vtRowType.get(i - 2).intValue() == 0) {
                                htmlBlock.printEndRow = i - 1;
                                overflowHeight = nCurrPos - htmlBlock.vtRowHeight.get(i - 1).intValue();
                                break;
                            }

                            htmlBlock.printEndRow = i;
                            overflowHeight = nCurrPos;
                            this.HtmlDataInsertRow(i, nLineSpace, htmlBlock);
                            break;
                        }

                        // Span cells are cut above the moving row, with continuations placed in
                        // it, before the spacers are inserted at i and i+1.
                        Vector<ReportCell> spanLine = this.HtmlDataDevideRowSpan(i - 1, spanRows, spanCells, htmlBlock, false);
                        if((this.m_htmlStyle & 512) == 512) {
                            int leftType = 0;
                            int rightType = 0;
                            double leftWidth = 0.0D;
                            double rightWidth = 0.0D;
                            int leftColor = 0;
                            int rightColor = 0;

                            for(int pass = 0; pass < 3; ++pass) {
                                Vector<ReportCell> objInfoArr;
                                if(pass == 0) {
                                    objInfoArr = htmlBlock.vtDataRow.get(i - 1);
                                } else if(pass == 1) {
                                    objInfoArr = htmlBlock.vtDataRow.get(i);
                                } else {
                                    objInfoArr = spanLine;
                                }

                                for(int c = 0; c < objInfoArr.size(); ++c) {
                                    ReportCell objInfo = objInfoArr.get(c);
                                    AIObjectStyle objStyle = new AIObjectStyle(htmlBlock.styleInfo.getObjectStyle(objInfo.kind));
                                    if(pass == 0 && c == 0) {
                                        AIBorderShape leftShape = htmlBlock.styleInfo.getBorderShape(objStyle.getLeftBorderShape());
                                        if(leftShape.getType() != 0) {
                                            leftType = leftShape.getType();
                                            leftWidth = leftShape.getWidth();
                                            leftColor = leftShape.getColor();
                                        }

                                        AIBorderShape rightShape = htmlBlock.styleInfo.getBorderShape(objStyle.getRightBorderShape());
                                        if(rightShape.getType() != 0) {
                                            rightType = rightShape.getType();
                                            rightWidth = rightShape.getWidth();
                                            rightColor = rightShape.getColor();
                                        }
                                    }

                                    AIBorderShape topShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objStyle.getTopBorderShape()));
                                    AIBorderShape bottomShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objStyle.getBottomBorderShape()));
                                    if((pass == 0 || pass == 2) && bottomShape.getType() == 0) {
                                        if(leftType != 0) {
                                            bottomShape.setType(leftType);
                                            bottomShape.setWidth(leftWidth);
                                            bottomShape.setColor(leftColor);
                                        } else if(rightType != 0) {
                                            bottomShape.setType(rightType);
                                            bottomShape.setWidth(rightWidth);
                                            bottomShape.setColor(rightColor);
                                        }
                                    } else if(pass == 1 && topShape.getType() == 0) {
                                        if(leftType != 0) {
                                            topShape.setType(leftType);
                                            topShape.setWidth(leftWidth);
                                            topShape.setColor(leftColor);
                                        } else if(rightType != 0) {
                                            topShape.setType(rightType);
                                            topShape.setWidth(rightWidth);
                                            topShape.setColor(rightColor);
                                        }
                                    }

                                    objStyle.setTopBorderShape(htmlBlock.styleInfo.addBorderShape(topShape));
                                    objStyle.setBottomBorderShape(htmlBlock.styleInfo.addBorderShape(bottomShape));
                                    objInfo.kind = htmlBlock.styleInfo.addObjectStyle(objStyle);
                                }
                            }
                        }

                        // A spacer at i fills this page below row i-1 and ends the window. A
                        // spacer of nLineSpace at i+1 leads the next page before the table row.
                        htmlBlock.printEndRow = i + 1;
                        this.HtmlDataInsertRow(i, nhHeight - nCurrPos, htmlBlock);
                        overflowHeight = nhHeight;
                        this.HtmlDataInsertRow(i + 1, nLineSpace, htmlBlock);
                        break;
                    }

                    // remember cells spanning several rows
                    if(htmlBlock.vtRowType.get(i).intValue() == 1) {
                        Vector<ReportCell> rowCells = htmlBlock.vtDataRow.get(i);

                        for(int c = 0; c < rowCells.size(); ++c) {
                            if(rowCells.get(c).endRow > 1) {
                                spanRows.add(Integer.valueOf(i));
                                spanCells.add(rowCells.get(c));
                            }
                        }
                    }

                    nCurrPos += rowHeight;
                }
            } else {
                htmlBlock.printEndRow = htmlBlock.vtDataRow.size();
            }

            // The reserved height is at least the caller's original height.
            if(overflowHeight < originalHeight) {
                overflowHeight = originalHeight;
            }

            if(htmlBlock.printEndRow == htmlBlock.vtDataRow.size()) {
                pOption[0] = "";
            } else {
                pOption[0] = "split data";
            }

            return overflowHeight;
        } else {
            return originalHeight;
        }
    }

    /**
     * Inserts a type 3 spacer row of the given height at index row: one empty cell in the block's
     * style, as wide as the design width. The three row vectors get their entries at the same
     * index, which keeps them aligned. Each later row moves down by one, so a caller inserting two
     * spacers inserts the second at the next index.
     */
    public void HtmlDataInsertRow(int row, int height, AIHtmlBlock p_htmlBlock) {
        Vector list = new Vector();
        ReportCell cell = new ReportCell(p_htmlBlock.styleIndex);
        cell.text = "";
        cell.leftOffset = p_htmlBlock.designWidth;
        list.add(cell);
        p_htmlBlock.vtRowType.add(row, Integer.valueOf(3));
        p_htmlBlock.vtDataRow.add(row, list);
        p_htmlBlock.vtRowHeight.add(row, Integer.valueOf(height));
    }

    /**
     * Splits row into two rows of the same type. A new upper row is inserted at row, filled with
     * what fits in maxHeight. The original row, now at row+1, keeps what did not fit. Cells with
     * lines give up their leading lines, image cells give up their image or its top part, and
     * other cells are copied up while also staying below.
     */
    public void HtmlDataDevide(int row, int maxHeight, AIHtmlBlock htmlBlock) {
        Vector<ReportCell> parentLine = new Vector<>();
        Vector<ReportCell> partLine = htmlBlock.vtDataRow.get(row);
        int rowType = htmlBlock.vtRowType.get(row).intValue();
        int oldHeight = 0;
        int newHeight = 0;

        for(int i = 0; i < partLine.size(); ++i) {
            ReportCell cell = partLine.get(i);
            if(cell.spannedCells.isEmpty()) {
                if(!cell.items.isEmpty()) {
                    // move the lines that fit into the new upper row
                    int height = 4;
                    int t = cell.items.size();

                    int k;
                    for(k = 0; k < t; ++k) {
                        int itemHeight;
                        if(k == t - 1) {
                            itemHeight = (int)cell.items.get(k).getWidth(false);
                        } else {
                            itemHeight = (int)cell.items.get(k).getWidth(true);
                        }

                        if(maxHeight < height + itemHeight) {
                            break;
                        }

                        height += itemHeight;
                    }

                    // The upper copy gets only the lines that fit and covers a single row. Those
                    // lines are then removed from the original cell.
                    ReportCell outLine = new ReportCell(cell);

                    for(int m = 0; m < k; ++m) {
                        outLine.items.add(cell.items.get(m));
                    }

                    outLine.endRow = 1;
                    parentLine.add(outLine);
                    if(oldHeight < height) {
                        oldHeight = height;
                    }

                    cell.items.subList(0, k).clear();
                    // The lower row's height is 4 plus the remaining lines. Only cells covering a
                    // single row count here; cells spanning two or more rows do not raise it.
                    if(!cell.items.isEmpty() && cell.endRow < 2) {
                        int restHeight = 4;
                        int count = cell.items.size();

                        for(int m = 0; m < count; ++m) {
                            if(m == count - 1) {
                                restHeight = (int)((double)restHeight + cell.items.get(m).getWidth(false));
                            } else {
                                restHeight = (int)((double)restHeight + cell.items.get(m).getWidth(true));
                            }
                        }

                        if(restHeight > newHeight) {
                            newHeight = restHeight;
                        }
                    }

                    continue;
                }

                // A cell with neither lines nor images is copied up and also stays below. It makes
                // the upper row at least maxHeight high.
                ReportCell outLine = new ReportCell(cell);
                outLine.endRow = 1;
                parentLine.add(outLine);
                if(oldHeight < maxHeight) {
                    oldHeight = maxHeight;
                }
            } else {
                // For an image cell, the image height is the first spanned cell's colSpan.
                int imgHeight = cell.spannedCells.firstElement().colSpan;
                ReportCell outLine = new ReportCell(cell);
                outLine.endRow = 1;
                parentLine.add(outLine);
                if(maxHeight < imgHeight) {
                    // With m_imgDevide, the upper part gets maxHeight less 4 and the original
                    // keeps the rest. An image of 100 with maxHeight 40 gives 36 above and 64
                    // below. On the first cut, printIndex stores the full 100 on both parts, and
                    // the lower part's printCount grows by the 36 already shown.
                    if(this.m_imgDevide) {
                        ReportCell image = new ReportCell(cell.spannedCells.firstElement());
                        outLine.spannedCells.add(image);
                        image.colSpan = maxHeight - 4;
                        cell.spannedCells.firstElement().colSpan = imgHeight - image.colSpan;
                        if(image.printIndex == 0) {
                            cell.spannedCells.firstElement().printIndex = imgHeight;
                            image.printIndex = imgHeight;
                        }

                        cell.spannedCells.firstElement().printCount += image.colSpan;
                    }

                    int height;
                    // The lower row needs the remaining image part plus 4, counted only for cells
                    // covering a single row.
                    if(cell.endRow < 2 && (height = cell.spannedCells.firstElement().colSpan + 4) > newHeight) {
                        newHeight = height;
                    }
                } else {
                    // An image that fits moves entirely into the upper row, and the original cell
                    // keeps no image.
                    ReportCell image = new ReportCell(cell.spannedCells.firstElement());
                    outLine.spannedCells.add(image);
                    cell.spannedCells.firstElement();
                    cell.spannedCells.clear();
                }

                if(oldHeight < maxHeight) {
                    oldHeight = maxHeight;
                }
            }
        }

        // A side with no measured content falls back to the font size times 1.4, rounded; 14 for a
        // size of 10.
        if(newHeight == 0) {
            newHeight = (int)Math.round((double)htmlBlock.fontSize * 1.4D);
        }

        if(oldHeight == 0) {
            oldHeight = (int)Math.round((double)htmlBlock.fontSize * 1.4D);
        }

        // The order matters. The set comes first, giving the original row its lower height. The
        // inserts at the same index then push that row to row+1, with the upper row's cells,
        // height and type in front of it.
        htmlBlock.vtRowHeight.set(row, Integer.valueOf(newHeight));
        htmlBlock.vtDataRow.add(row, parentLine);
        htmlBlock.vtRowHeight.add(row, Integer.valueOf(oldHeight));
        htmlBlock.vtRowType.add(row, Integer.valueOf(rowType));
    }

    /**
     * Cuts the recorded span cells that run past row pos so they end at pos. rowArr holds their
     * start rows and cellArr the cells. A continuation of each cut cell is added to row pos+1, and
     * row heights are raised so the moved content fits. Returns the cut cells. p_op true means
     * HtmlDataDevide has just inserted a row inside the span, so the continuation covers one more
     * row than it would without that insert.
     */
    Vector<ReportCell> HtmlDataDevideRowSpan(int pos, Vector<Integer> rowArr, Vector<ReportCell> cellArr, AIHtmlBlock p_htmlBlock, boolean p_op) {
        Vector<ReportCell> spanHeightLine = new Vector<>();
        Vector<ReportCell> partLine = p_htmlBlock.vtDataRow.get(pos + 1);
        Vector<Integer> rowArr2 = new Vector<>();
        Vector<Integer> lenArr = new Vector<>();
        Vector<Integer> heightArr = new Vector<>();

        for(int i = 0; i < rowArr.size(); ++i) {
            int row2 = rowArr.get(i).intValue();
            ReportCell cell = cellArr.get(i);
            // The cell covers rows row2 through row2+endRow-1, so it crosses the cut only when
            // that range goes beyond pos. sumHeight is the height the cell keeps, summed over rows
            // row2 to pos.
            if(pos < row2 + cell.endRow) {
                spanHeightLine.add(cell);
                int sumHeight = 0;

                for(int k = row2; k < pos + 1; ++k) {
                    sumHeight += p_htmlBlock.vtRowHeight.get(k).intValue();
                }

                if(cell.spannedCells.isEmpty()) {
                    ReportCell nextCell = new ReportCell(cell);
                    // Example: a cell at row 3 with endRow 4, cut at pos 5 with p_op true, keeps 3
                    // rows (3 to 5), and its continuation covers 3+4-5 = 2 rows. Cut at pos 4 with
                    // p_op false, it keeps 2 rows and the continuation covers 3+4-4-1 = 2.
                    if(p_op) {
                        nextCell.endRow = (short)(row2 + nextCell.endRow - pos);
                    } else {
                        nextCell.endRow = (short)(row2 + nextCell.endRow - pos - 1);
                    }

                    cell.endRow = (short)(pos - row2 + 1);
                    // A continuation covering zero rows is dropped, but the cell is still
                    // shortened.
                    if(nextCell.endRow == 0) {
                        nextCell = null;
                    } else {
                        partLine.add(nextCell);
                    }

                    if(nextCell != null) {
                        if(!cell.items.isEmpty()) {
                            // lines that do not fit above the split move to the continuation cell
                            int height = 4;
                            int count = cell.items.size();

                            int k;
                            for(k = 0; k < count; ++k) {
                                int itemHeight;
                                if(k == count - 1) {
                                    itemHeight = (int)cell.items.get(k).getWidth(false);
                                } else {
                                    itemHeight = (int)cell.items.get(k).getWidth(true);
                                }

                                // Lines are kept while 4 plus their heights fits within the kept
                                // height sumHeight, the same measure HtmlDataDevide uses.
                                if(sumHeight < height + itemHeight) {
                                    break;
                                }

                                height += itemHeight;
                            }

                            // Every line from the first that did not fit onward moves to the
                            // continuation, and those lines are then removed from the cut cell.
                            for(int m = k; m < cell.items.size(); ++m) {
                                nextCell.items.add(cell.items.get(m));
                            }

                            cell.items.subList(k, cell.items.size()).clear();
                            int restHeight = 4;
                            if(!nextCell.items.isEmpty()) {
                                int restCount = nextCell.items.size();

                                for(int m = 0; m < restCount; ++m) {
                                    if(m == restCount - 1) {
                                        restHeight = (int)((double)restHeight + nextCell.items.get(m).getWidth(false));
                                    } else {
                                        restHeight = (int)((double)restHeight + nextCell.items.get(m).getWidth(true));
                                    }
                                }
                            } else {
                                restHeight = 0;
                            }

                            // A continuation covering a single row raises row pos + 1 directly; a
                            // longer one is queued to grow the rows it covers. The new height is 4
                            // plus its lines, or 0 when none moved.
                            if(nextCell.endRow < 2) {
                                if(p_htmlBlock.vtRowHeight.get(pos + 1).intValue() < restHeight) {
                                    p_htmlBlock.vtRowHeight.set(pos + 1, Integer.valueOf(restHeight));
                                    continue;
                                }
                            } else {
                                rowArr2.add(Integer.valueOf(pos + 1));
                                lenArr.add(Integer.valueOf(nextCell.endRow));
                                heightArr.add(Integer.valueOf(restHeight));
                            }

                            continue;
                        }

                        // A continuation without lines needs one text line: the font size times
                        // 1.4, truncated here instead of rounded.
                        int textHeight = (int)((double)p_htmlBlock.fontSize * 1.4D);
                        if(nextCell.endRow < 2) {
                            if(p_htmlBlock.vtRowHeight.get(pos + 1).intValue() < textHeight) {
                                p_htmlBlock.vtRowHeight.set(pos + 1, Integer.valueOf(textHeight));
                            }
                        } else {
                            rowArr2.add(Integer.valueOf(pos + 1));
                            lenArr.add(Integer.valueOf(nextCell.endRow));
                            heightArr.add(Integer.valueOf(textHeight));
                        }
                    }
                } else {
                    // Image span cell: it is cut only when the image is taller than the kept
                    // height. Otherwise the image stays whole in the cut cell and no continuation
                    // is made.
                    int imgHeight = cell.spannedCells.firstElement().colSpan;
                    if(sumHeight < imgHeight) {
                        ReportCell nextCell = new ReportCell(cell);
                        if(p_op) {
                            nextCell.endRow = (short)Math.round((double)(row2 + nextCell.endRow - pos));
                        } else {
                            nextCell.endRow = (short)Math.round((double)(row2 + nextCell.endRow - pos - 1));
                        }

                        cell.endRow = (short)(pos - row2 + 1);
                        if(nextCell.endRow == 0) {
                            nextCell = null;
                        } else {
                            partLine.add(nextCell);
                        }

                        if(nextCell != null) {
                            // With m_imgDevide, the kept part is sumHeight less 4 and the
                            // continuation gets the rest, so an image of 120 with sumHeight 50
                            // splits into 46 and 74. Without it, the whole image list moves to the
                            // continuation.
                            if(this.m_imgDevide) {
                                ReportCell image = cell.spannedCells.firstElement();
                                ReportCell nextImage = new ReportCell(image);
                                nextCell.spannedCells.add(nextImage);
                                image.colSpan = sumHeight - 4;
                                nextImage.colSpan = imgHeight - (sumHeight - 4);
                                if(image.printIndex == 0) {
                                    nextImage.printIndex = imgHeight;
                                    image.printIndex = imgHeight;
                                }

                                nextImage.printCount += image.colSpan;
                            } else {
                                nextCell.spannedCells = new Vector<>(cell.spannedCells);
                                cell.spannedCells.clear();
                            }

                            // The continuation needs its image part plus 4.
                            int nextHeight = nextCell.spannedCells.firstElement().colSpan + 4;
                            if(nextCell.endRow < 2) {
                                if(p_htmlBlock.vtRowHeight.get(pos + 1).intValue() < nextHeight) {
                                    p_htmlBlock.vtRowHeight.set(pos + 1, Integer.valueOf(nextHeight));
                                }
                            } else {
                                rowArr2.add(Integer.valueOf(pos + 1));
                                lenArr.add(Integer.valueOf(nextCell.endRow));
                                heightArr.add(Integer.valueOf(nextHeight));
                            }
                        }
                    }
                }
            }
        }

        // The appended continuations are placed among row pos+1's cells in the order given by
        // CellSortComparator.
        Collections.sort(partLine, new CellSortComparator(this));

        // grow the rows covered by a continued span cell so its content fits
        for(int i = 0; i < rowArr2.size(); ++i) {
            int sumHeight = 0;

            for(int r = rowArr2.get(i).intValue(); r < rowArr2.get(i).intValue() + lenArr.get(i).intValue(); ++r) {
                sumHeight += p_htmlBlock.vtRowHeight.get(r).intValue();
            }

            if(sumHeight < heightArr.get(i).intValue()) {
                // The shortfall is shared evenly, and the last covered row takes the remainder.
                // Two rows summing 30 that need 45 grow by 7 and 8.
                int share = (heightArr.get(i).intValue() - sumHeight) / lenArr.get(i).intValue();

                for(int r = rowArr2.get(i).intValue(); r < rowArr2.get(i).intValue() + lenArr.get(i).intValue(); ++r) {
                    if(r == rowArr2.get(i).intValue() + lenArr.get(i).intValue() - 1) {
                        p_htmlBlock.vtRowHeight.set(r, Integer.valueOf(p_htmlBlock.vtRowHeight.get(r).intValue() + (heightArr.get(i).intValue() - sumHeight - share * (lenArr.get(i).intValue() - 1))));
                    } else {
                        p_htmlBlock.vtRowHeight.set(r, Integer.valueOf(p_htmlBlock.vtRowHeight.get(r).intValue() + share));
                    }
                }
            }
        }

        // The cut cells are returned so the caller can close their bottom borders.
        return spanHeightLine;
    }
}
