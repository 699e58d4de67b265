/*
 * Converts HTML text into rows of layout cells for a named report object and emits them, a page at
 * a time, as cell and drawing objects through AIScriptManager. HtmlDataParsing reads options from
 * the object and style names, adjusts the paragraph shape, finds or creates the AIHtmlBlock kept
 * in m_vtHtmlBlock under that name, and fills its parallel row vectors through HtmlConverter.
 * HtmlDataPrintHeightEx picks the rows from printStartRow that fit the available height, splitting
 * rows and row spans as needed, and sets printEndRow. HtmlDataWrite emits that window and advances
 * it, so the two alternate until both indices become -1.
 */
package com.valtator.html;

import com.valtator.manager.AIFunction;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIScriptManager;
import com.valtator.manager.AIStyleInfo;
import com.valtator.manager.AIreqres;
import com.valtator.manager.Paragraph;
import com.valtator.manager.TextRun;

import java.util.Collections;
import java.util.Vector;

/**
 * Each instance keeps its own list of named blocks, and every public method after HtmlDataParsing
 * finds its block again by name; for a name that was never parsed, the height methods return one
 * of their height arguments unchanged and HtmlDataWrite writes nothing.
 */
public class AIScriptObject {

    /**
     * Passed as the first argument of scriptWrite and htmlScriptWrite: CELL_OBJECT for text,
     * padding and filler cells, DRAW_OBJECT for images placed over them.
     */
    private int CELL_OBJECT = 0;
    private int DRAW_OBJECT = 1;
    /**
     * One bit per HTML style property; HtmlDataParsing starts from HTMLSTYLE_ALLPROP_MASK and
     * flips off, by XOR, each property named in the object-name options, while
     * HTMLSTYLE_UNUSED_MASK has no bits set at all.
     */
    private final int HTMLSTYLE_UNUSED_MASK = 0x0000;
    private final int HTMLSTYLE_VALIGN_MASK = 0x0001;
    private final int HTMLSTYLE_HALIGN_MASK = 0x0002;
    private final int HTMLSTYLE_FONTSIZE_MASK = 0x0004;
    private final int HTMLSTYLE_FONTNAME_MASK = 0x0008;
    private final int HTMLSTYLE_FONTBOLD_MASK = 0x0010;
    private final int HTMLSTYLE_FONTITALIC_MASK = 0x0020;
    private final int HTMLSTYLE_FONTUNDERLINE_MASK = 0x0040;
    private final int HTMLSTYLE_FONTCOLOR_MASK = 0x0080;
    private final int HTMLSTYLE_BGCOLOR_MASK = 0x0100;
    private final int HTMLSTYLE_BORDER_MASK = 0x0200;
    private final int HTMLSTYLE_PADDING_MASK = 0x0400;
    private final int HTMLSTYLE_LINESPACING_MASK = 0x0800;
    /**
     * All twelve property bits, 0x001 through 0x800.
     */
    private final int HTMLSTYLE_ALLPROP_MASK = 0x0FFF;
    /**
     * Shared style table: the style and paragraph-shape indices stored in layout cells refer to
     * it, and splitting registers copied styles in it instead of changing the styles that cells
     * already use.
     */
    protected AIStyleInfo styleInfo = null;
    /**
     * Request settings read here: lineSpacing for the default paragraph spacing, htmlTagMargin for
     * each block's margin, and the logger used on conversion failure.
     */
    public AIreqres reqres = null;

    /**
     * Starts with font and image rates of 100, an image height cap of 200, image cutting turned
     * off and an empty block list.
     */
    public AIScriptObject(AIStyleInfo styleinfo, AIreqres reqres) {

        m_nStepGB = 0;
        m_nStepMB = 0;
        m_allocCnt = 1;
        m_htmlStyle = HTMLSTYLE_UNUSED_MASK;
        m_fontRate = 100;
        m_imgRate = 100;
        m_imgMaxHeight = 200;
        m_imgDevide = false;
        m_vtHtmlBlock = new Vector<AIHtmlBlock>();
        // This later assignment is the one that holds, so by default every style property is
        // enabled for objects whose names carry no options.
        m_htmlStyle = HTMLSTYLE_ALLPROP_MASK;
        styleInfo = styleinfo;
        this.reqres = reqres;
    }

    /**
     * Prepares the named block and converts strHtml into its rows, returning the converter's text
     * or an empty string. strObjectName may carry options after its first '|': an img_max_height=N
     * entry (a plain number is used as is, cm and mm are converted) and either a yes/no switch or
     * property names to disable. strStyle may carry lineSpacing=N after its first '|'. Any
     * exception escaping, including a failing retry after bad HTML, is rethrown unchanged through
     * sneakyThrow.
     */
    public String HtmlDataParsing(int nCellWidth, int nCellHeight, String strStyle, String strHtml, String strObjectName) {
        try {
            AIScriptManager.aiProps.getProperties("installPath");

            String strRet = "";
            int nStyleIndex = 0;
            int nParaIndex = 0;
            String strValue = null;
            int nIndex;
            int nCharShape = 0;
            int nHtmlStyle = m_htmlStyle;
            int nHtmlImgMaxHeight = m_imgMaxHeight;
            AIObjectStyle aioStyle;
            AIParaShape aipShape;

            // Example: "memo|img_max_height=5cm|fontBold" gives the object name "memo" and the
            // option text "img_max_height=5cm|fontBold".
            if ((nIndex = strObjectName.indexOf("|")) != -1) {
                strValue = strObjectName.substring(nIndex + 1);
                strObjectName = strObjectName.substring(0, nIndex);

                int nSubIndex;

                // The img_max_height entry runs to the next '|' or to the end of the options and
                // is cut out of strValue so the rest can be read as style switches. In the
                // example, strSubValue becomes "img_max_height=5cm" and strValue becomes
                // "|fontBold".
                if ((nSubIndex = strValue.indexOf("img_max_height")) != -1) {
                    String strSubValue;

                    if ((nIndex = strValue.indexOf("|", nSubIndex)) == -1) {
                        strSubValue = strValue.substring(nSubIndex);
                        strValue = strValue.substring(0, nSubIndex);
                    } else {
                        strSubValue = strValue.substring(nSubIndex, nSubIndex
                                + nIndex - nSubIndex);
                        strValue = strValue.substring(0, nSubIndex)
                                + strValue.substring(nIndex);
                    }

                    // Keeps only the text after '='; with no '=', indexOf gives -1 and the whole
                    // entry is kept.
                    strSubValue = strSubValue.substring(strSubValue.indexOf("=") + 1);
                    nHtmlImgMaxHeight = AIFunction.atoi(strSubValue);

                    // cm and mm are converted with the factor 72 / 2.54, into 1/72 inch: a value
                    // of 5 with cm gives 5 * 7200 / 254 = 141 and 50 with mm gives 50 * 720 / 254
                    // = 141, integer division dropping the fraction. The result only applies to
                    // this call; m_imgMaxHeight is not changed.
                    if (strSubValue.indexOf("cm") != -1) {
                        nHtmlImgMaxHeight = nHtmlImgMaxHeight * 7200 / 254;
                    } else if (strSubValue.indexOf("mm") != -1) {
                        nHtmlImgMaxHeight = nHtmlImgMaxHeight * 720 / 254;
                    }
                }

                // Empty option text, as when the options held only img_max_height, leaves the
                // instance default m_htmlStyle in place.
                if (strValue.length() != 0) {
                    if (strValue.equals("false") || strValue.equals("n")) {
                        nHtmlStyle = HTMLSTYLE_UNUSED_MASK;
                    } else {
                        nHtmlStyle = HTMLSTYLE_ALLPROP_MASK;

                        // "true" or "y" keeps every property; any other text is read as a '|' list
                        // of property names, each flipping its bit off the full mask, so fontBold
                        // gives 0x0FFF ^ 0x0010 = 0x0FEF. A name given twice flips its bit back
                        // on, unlisted names change nothing, and "unused" clears every bit and
                        // stops reading further names.
                        if (strValue.equals("true") || strValue.equals("y")) {
                        } else {
                            Vector<String> vt = new Vector<String>();

                            AIFunction.tokenizer(strValue, 0, strValue.length(), vt, "|", "", "", "", "", true);

                            for (int n = 0; n < vt.size(); n++) {
                                String strSubstyle = vt.get(n);

                                if (strSubstyle.equals("vAlign")) {
                                    nHtmlStyle ^= HTMLSTYLE_VALIGN_MASK;
                                } else if (strSubstyle.equals("hAlign")) {
                                    nHtmlStyle ^= HTMLSTYLE_HALIGN_MASK;
                                } else if (strSubstyle.equals("fontSize")) {
                                    nHtmlStyle ^= HTMLSTYLE_FONTSIZE_MASK;
                                } else if (strSubstyle.equals("fontName")) {
                                    nHtmlStyle ^= HTMLSTYLE_FONTNAME_MASK;
                                } else if (strSubstyle.equals("fontBold")) {
                                    nHtmlStyle ^= HTMLSTYLE_FONTBOLD_MASK;
                                } else if (strSubstyle.equals("fontItalic")) {
                                    nHtmlStyle ^= HTMLSTYLE_FONTITALIC_MASK;
                                } else if (strSubstyle.equals("fontUnderline")) {
                                    nHtmlStyle ^= HTMLSTYLE_FONTUNDERLINE_MASK;
                                } else if (strSubstyle.equals("fontColor")) {
                                    nHtmlStyle ^= HTMLSTYLE_FONTCOLOR_MASK;
                                } else if (strSubstyle.equals("bgColor")) {
                                    nHtmlStyle ^= HTMLSTYLE_BGCOLOR_MASK;
                                } else if (strSubstyle.equals("border")) {
                                    nHtmlStyle ^= HTMLSTYLE_BORDER_MASK;
                                } else if (strSubstyle.equals("lineSpacing")) {
                                    nHtmlStyle ^= HTMLSTYLE_LINESPACING_MASK;
                                } else if (strSubstyle.equals("unused")) {
                                    nHtmlStyle = HTMLSTYLE_UNUSED_MASK;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // For each style option token containing lineSpacing, the object style's paragraph
            // shape is copied, given the new spacing and registered as a new shape, and the object
            // style is pointed at it, so other styles that share the old shape keep their spacing;
            // with several such tokens the last one wins.
            if ((nIndex = strStyle.indexOf("|")) != -1) {
                strValue = strStyle.substring(nIndex + 1);
                strStyle = strStyle.substring(0, nIndex);

                if (strValue.length() != 0) {
                    Vector<String> vt = new Vector<String>();

                    AIFunction.tokenizer(strValue, 0, strValue.length(), vt, "|", "", "", "", "", true);

                    for (int n = 0; n < vt.size(); n++) {
                        String strSubstyle = vt.get(n);

                        if (strSubstyle.indexOf("lineSpacing") != -1) {
                            // The number is read from offset 12, just past "lineSpacing" and one
                            // separator character, so "lineSpacing=150" gives 150; the token is
                            // expected to start with lineSpacing.
                            nIndex = "lineSpacing".length() + 1;
                            int nLineSpacing = AIFunction.atoi(strSubstyle.substring(nIndex));

                            nStyleIndex = styleInfo.getObjectStyleIndex(strStyle);

                            aioStyle = styleInfo.getObjectStyle(nStyleIndex);

                            aipShape = new AIParaShape(styleInfo.getParaShape(aioStyle.getParaShape()));

                            aipShape.setLineSpacing(nLineSpacing);
                            nParaIndex = styleInfo.addParaShape(aipShape);
                            aioStyle.setParaShape(nParaIndex);
                        }
                    }
                }
            } else {
                // Without style options the line spacing is always replaced: reqres.lineSpacing
                // when non-zero, otherwise 120. With options present but no lineSpacing token, the
                // paragraph shape is left as it was.
                nStyleIndex = styleInfo.getObjectStyleIndex(strStyle);

                aioStyle = styleInfo.getObjectStyle(nStyleIndex);

                aipShape = new AIParaShape(styleInfo.getParaShape(aioStyle.getParaShape()));

                if (reqres.lineSpacing != 0) {
                    aipShape.setLineSpacing(reqres.lineSpacing);
                } else {
                    aipShape.setLineSpacing(120);
                }

                nParaIndex = styleInfo.addParaShape(aipShape);
                aioStyle.setParaShape(nParaIndex);
            }

            String strScript = "";
            if (nHtmlStyle != HTMLSTYLE_UNUSED_MASK) {
                if (nHtmlStyle == HTMLSTYLE_UNUSED_MASK) {
                } else {
                    if ((nHtmlStyle & HTMLSTYLE_VALIGN_MASK) == HTMLSTYLE_VALIGN_MASK) {
                        strScript += "|vAlign|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_HALIGN_MASK) == HTMLSTYLE_HALIGN_MASK) {
                        strScript += "|hAlign|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_FONTSIZE_MASK) == HTMLSTYLE_FONTSIZE_MASK) {
                        strScript += "|fontSize|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_FONTNAME_MASK) == HTMLSTYLE_FONTNAME_MASK) {
                        strScript += "|fontName|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_FONTBOLD_MASK) == HTMLSTYLE_FONTBOLD_MASK) {
                        strScript += "|fontBold|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_FONTITALIC_MASK) == HTMLSTYLE_FONTITALIC_MASK) {
                        strScript += "|fontItalic|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_FONTUNDERLINE_MASK) == HTMLSTYLE_FONTUNDERLINE_MASK) {
                        strScript += "|fontUnderline|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_FONTCOLOR_MASK) == HTMLSTYLE_FONTCOLOR_MASK) {
                        strScript += "|fontColor|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_BGCOLOR_MASK) == HTMLSTYLE_BGCOLOR_MASK) {
                        strScript += "|bgColor|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_BORDER_MASK) == HTMLSTYLE_BORDER_MASK) {
                        strScript += "|border|";
                    }

                    if ((nHtmlStyle & HTMLSTYLE_LINESPACING_MASK) == HTMLSTYLE_LINESPACING_MASK) {
                        strScript += "|lineSpacing|";
                    }
                }
            }

            String strConvertHtml = "";
            AIHtmlBlock ahtmlblock = null;
            // The block is looked up with a probe block built from the name; Vector.indexOf
            // matches through AIHtmlBlock.equals, so when that compares names, parsing the same
            // object again reuses its entry instead of adding a second one.
            if ((nIndex = this.m_vtHtmlBlock.indexOf(new AIHtmlBlock(strObjectName))) != -1) {
                ahtmlblock = this.m_vtHtmlBlock.get(nIndex);

                // An existing block takes the current size, style, font size (the height of the
                // style's character shape) and margin, then is cleared before conversion fills it
                // again; its name and cgiUrl stay as first set.
                ahtmlblock.designHeight = nCellHeight;
                ahtmlblock.designWidth = nCellWidth;
                ahtmlblock.styleIndex = styleInfo.getObjectStyleIndex(strStyle);
                ahtmlblock.styleInfo = styleInfo;

                aioStyle = styleInfo.getObjectStyle(ahtmlblock.styleIndex);

                nCharShape = aioStyle.getCharShape();
                ahtmlblock.fontSize = styleInfo.getCharShape(nCharShape).getHeight();
                ahtmlblock.margin = reqres.htmlTagMargin;

                ahtmlblock.Clear();
            } else {
                // A new block also gets the name that later lookups match on and the instance's
                // m_cgiUrl, then joins the list that the pagination and output methods search.
                ahtmlblock = new AIHtmlBlock();

                ahtmlblock.designHeight = nCellHeight;
                ahtmlblock.designWidth = nCellWidth;
                ahtmlblock.styleIndex = styleInfo.getObjectStyleIndex(strStyle);
                ahtmlblock.styleInfo = styleInfo;
                ahtmlblock.name = strObjectName;
                ahtmlblock.cgiUrl = m_cgiUrl;

                aioStyle = styleInfo.getObjectStyle(ahtmlblock.styleIndex);
                nCharShape = aioStyle.getCharShape();
                ahtmlblock.fontSize = styleInfo.getCharShape(nCharShape).getHeight();
                ahtmlblock.margin = reqres.htmlTagMargin;

                m_vtHtmlBlock.add(ahtmlblock);
            }

            // The converter receives m_fontRate, m_imgRate and the image height cap from the
            // options (or m_imgMaxHeight) through setWidth, setHeight2 and setOffset, plus the
            // style mask, and fills ahtmlblock's rows while returning the converted text.
            if (strHtml.length() > 0) {
                HtmlConverter converter = new HtmlConverter(reqres);
                converter.setWidth(m_fontRate);
                converter.setHeight2(m_imgRate);
                converter.setOffset(nHtmlImgMaxHeight);

                try {
                    strConvertHtml = converter.convertHtml(strHtml, ahtmlblock, nHtmlStyle);
                } catch (Exception e) {
                    // A conversion failure is logged and the HTML is replaced by a small error
                    // table, so the object still gets printable rows; the message is the built-in
                    // default unless the htmlErrorMsg property is set.
                    reqres.getLogger().error("AIScriptObject #1010 " + e.getMessage());

                    String errorMsg = "HTML DATA내 오류가 있습니다";
                    String msg = null;
                    if ((msg = AIScriptManager.aiProps.getProperties("htmlErrorMsg")) != null) {
                        String encoding = null;
                        if ((encoding = System.getProperty("file.encoding")) != null) {
                            // The property text is re-decoded for the platform encoding: under
                            // utf-8 its characters are turned back into bytes with ISO-8859-1 and
                            // read as UTF-8; under ms949 it is encoded as MS949 and read as
                            // EUC-KR. With any other file.encoding the built-in default is kept
                            // even when the property exists.
                            if ("utf-8".equals(encoding.toLowerCase())) {
                                errorMsg = new String(msg.getBytes("ISO-8859-1"), "utf-8");
                            } else if ("ms949".equals(encoding.toLowerCase())) {
                                errorMsg = new String(msg.getBytes("MS949"), "euc-kr");
                            }
                        }
                    }
                    strHtml = "<table><tr><td><span style=\"font-size: 15pt;color: red;font-weight: bold;text-align: center; \">" + errorMsg + "</span></td></tr><table>";
                    // This retry is outside the inner catch, so if the error table also fails to
                    // convert, the exception reaches the outer catch and is rethrown.
                    strConvertHtml = converter.convertHtml(strHtml, ahtmlblock, nHtmlStyle);
                }
            } else {
                // Empty HTML still yields one printable row: a type 0 row with one empty cell of
                // the full design width and the full design height, and a print window covering
                // just that row.
                Vector<LayoutElement> vector = new Vector<LayoutElement>();
                LayoutElement layoutelement = new LayoutElement(ahtmlblock.styleIndex);

                layoutelement.label = "";
                layoutelement.width = ahtmlblock.designWidth;
                vector.add(layoutelement);
                ahtmlblock.vtRowType.add(Integer.valueOf(0));
                ahtmlblock.vtDataRow.add(vector);
                ahtmlblock.vtRowHeight.add(Integer.valueOf(ahtmlblock.designHeight));

                ahtmlblock.printStartRow = 0;
                ahtmlblock.printEndRow = 1;
            }

            // strRet stays empty when there was no HTML or the converter returned an empty string.
            if (strConvertHtml.length() != 0) {
                strRet = strConvertHtml;
            }
            return strRet;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the text run that text in the object's character style should be appended to: the
     * last paragraph of the cell (created when the cell has none), and within it the last run, or
     * a new run when the paragraph is empty or its last run has another style. Consecutive text in
     * one style thus shares a single run.
     */
    private TextRun CreateSpanInfo(AIObjectStyle objectstyle,
            LayoutElement layoutelement) {
        int nStyle = objectstyle.getCharShape();
        Paragraph paragraph;
        if (layoutelement.elements.isEmpty()) {
            paragraph = new Paragraph();
            layoutelement.elements.add(paragraph);
        } else {
            paragraph = layoutelement.elements.get(layoutelement.elements.size() - 1);
        }

        TextRun textrun;
        if (paragraph.size() == 0 || nStyle != paragraph.getRun(paragraph.size() - 1).getStyle()) {
            textrun = new TextRun();
            textrun.setStyle(nStyle);
            paragraph.addRun(textrun);
        }

        return paragraph.getRun(paragraph.size() - 1);
    }

    /**
     * Returns how far the block's rows overrun its design height, but never less than
     * nTotalHeight. Example: rows 30, 40 and 50 against a design height of 100 overrun by 20, so
     * nTotalHeight 15 gives 20 and 25 gives 25. Every row is counted, not only the current print
     * window; an unknown name returns nTotalHeight.
     */
    public int HtmlDataPrintHeight(int nTotalHeight, String strName) {
        int nIndex;
        if ((nIndex = m_vtHtmlBlock.indexOf(new AIHtmlBlock(strName))) != -1) {
            AIHtmlBlock aihtmlblock = m_vtHtmlBlock.get(nIndex);
            int nPrintingHeight = 0;
            int nHeight = 0;
            for (int nRow = 0; nRow < aihtmlblock.vtRowHeight.size(); nRow++) {
                nHeight = aihtmlblock.vtRowHeight.get(nRow).intValue();
                nPrintingHeight += nHeight;
            }
            int nOverHeight;
            if (nPrintingHeight > aihtmlblock.designHeight) {
                nOverHeight = nPrintingHeight - aihtmlblock.designHeight;
            } else {
                nOverHeight = 0;
            }
            if (nOverHeight < nTotalHeight) {
                nOverHeight = nTotalHeight;
            }
            return nOverHeight;
        }
        return nTotalHeight;
    }

    /**
     * Emits rows printStartRow up to printEndRow of the named block at (nLeft, nTop) in an area
     * nHeight high, then moves the window on. Each cell is written with htmlScriptWrite, followed
     * by scriptWrite calls that set border types under the block name. nObjectType, the style
     * named by strObject, is used for padding and filler cells; images use the html_bgimage_style
     * and html_image_style styles.
     */
    public void HtmlDataWrite(int nLeft, int nTop, int nHeight, String strObject, String strName, AIScriptManager scriptManager) {
        int nObjectType = styleInfo.getObjectStyleIndex(strObject);
        int nStyleImg = styleInfo.getObjectStyleIndex("html_bgimage_style");
        int nStyleSpan = styleInfo.getObjectStyleIndex("html_image_style");
        int nIndex = -1;
        if ((nIndex = m_vtHtmlBlock.indexOf(new AIHtmlBlock(strName))) != -1) {
            AIHtmlBlock aihtmlblock = m_vtHtmlBlock.get(nIndex);
            // A window of -1 means nothing of this block belongs here, either because every row
            // was already written or because HtmlDataPrintHeightEx found nothing that fits, so
            // only an empty cell of the design width and nHeight is written.
            if (aihtmlblock.printEndRow == -1) {
                scriptManager.scriptWrite(CELL_OBJECT, nLeft, nTop, aihtmlblock.designWidth, nHeight, "", aihtmlblock.name, strObject);
                return;
            }
            int nCellHeight = 0;
            // nCellHeight is the height of the rows being printed; when it is below nHeight the
            // last row loses its bottom border and a filler cell after the loop covers the rest.
            for (int nRow = aihtmlblock.printStartRow; nRow < aihtmlblock.printEndRow; nRow++) {
                nCellHeight += aihtmlblock.vtRowHeight.get(nRow).intValue();
            }
            int nEndWidth = nLeft;
            int nEndHeight = nTop;
            boolean emptyColumnMatch = false;
            int rightValue = -1;
            // nEndWidth and nEndHeight are the running x and y: x restarts at nLeft for each row
            // and y grows by each row's height. emptyColumnMatch and rightValue carry the left and
            // right padding decision across consecutive span rows.
            for (int nRow = aihtmlblock.printStartRow; nRow < aihtmlblock.printEndRow; nRow++) {
                Vector<LayoutElement> vector = aihtmlblock.vtDataRow.get(nRow);
                int nRowType = aihtmlblock.vtRowType.get(nRow).intValue();
                for (int nColumn = 0; nColumn < vector.size(); nColumn++) {
                    if (vector.get(nColumn).alignment == 0) {
                        // Row types 0 and 3 are laid out as plain columns, each cell as wide as
                        // its element; other types (1 for rows holding row-spanning cells, and 2)
                        // are placed by offset from the left margin in the branch below.
                        if (nRowType == 0 || nRowType == 3) {
                            // A type 3 row, the blank row that HtmlDataInsertRow adds, is rebuilt
                            // at its first column from the adjacent type 1 row, the next one
                            // preferred, so its empty cells line up with the span layout beside
                            // it. The row's vector is cleared and refilled while it is iterated,
                            // and the column loop then runs over the new cells.
                            if (nColumn == 0 && nRowType == 3) {
                                // rebuild the inserted empty row with the column layout of the neighbouring span row
                                int nRefRow = -1;
                                if (nRow < aihtmlblock.vtRowType.size() - 1 && aihtmlblock.vtRowType.get(nRow + 1).intValue() == 1) {
                                    nRefRow = nRow + 1;
                                }
                                if (nRefRow == -1 && nRow != 0 && aihtmlblock.vtRowType.get(nRow - 1).intValue() == 1) {
                                    nRefRow = nRow - 1;
                                }
                                if (nRefRow != -1 && aihtmlblock.vtDataRow.get(nRefRow).size() > 0) {
                                    vector.clear();
                                    int nPadding = 0;
                                    int nRef = aihtmlblock.vtDataRow.get(nRefRow).size();
                                    int nPos = 0;
                                    nPadding = aihtmlblock.margin;
                                    // In a type 1 row the height field of each element holds its x
                                    // offset from the left margin, as the span branch uses it. The
                                    // padding is the block margin unless the last reference cell's
                                    // offset plus width equals the design width.
                                    if (aihtmlblock.designWidth == aihtmlblock.vtDataRow.get(nRefRow).get(nRef - 1).height + aihtmlblock.vtDataRow.get(nRefRow).get(nRef - 1).width) {
                                        nPadding = 0;
                                    }
                                    LayoutElement element = null;
                                    // Builds spacer cells: the leading padding, a gap cell
                                    // wherever the next reference offset is ahead of the running
                                    // position, a cell of each reference width, and a filler up to
                                    // the design width after the last. Example: width 500, margin
                                    // 10, reference cells at offset 0 width 200 and offset 200
                                    // width 250 give 10, 200, 250 and 40, summing to 500.
                                    for (int i = 0; i < nRef; i++) {
                                        if (i == 0 && nPadding != 0) {
                                            element = new LayoutElement(aihtmlblock.styleIndex);
                                            element.label = "";
                                            element.width = nPadding;
                                            nPos += element.width;
                                            vector.add(element);
                                        }
                                        if (nPos != nPadding + aihtmlblock.vtDataRow.get(nRefRow).get(i).height) {
                                            element = new LayoutElement(aihtmlblock.styleIndex);
                                            element.label = "";
                                            element.width = nPadding + aihtmlblock.vtDataRow.get(nRefRow).get(i).height - nPos;
                                            nPos += element.width;
                                            vector.add(element);
                                        }
                                        element = new LayoutElement(aihtmlblock.styleIndex);
                                        element.label = "";
                                        element.width = aihtmlblock.vtDataRow.get(nRefRow).get(i).width;
                                        nPos += element.width;
                                        vector.add(element);
                                        if (i == nRef - 1 && aihtmlblock.designWidth - nPos != 0) {
                                            element = new LayoutElement(aihtmlblock.styleIndex);
                                            element.label = "";
                                            element.width = aihtmlblock.designWidth - nPos;
                                            vector.add(element);
                                        }
                                    }

                                }
                            }
                            // Cells without paragraphs are written with null content. On the last
                            // printed row, when the rows do not fill nHeight, the bottom border is
                            // removed because the filler cell written after the loop continues
                            // below it.
                            if ((vector.get(nColumn)).elements.isEmpty()) {
                                scriptManager.htmlScriptWrite(CELL_OBJECT, nEndWidth, nEndHeight, vector.get(nColumn).width, aihtmlblock.vtRowHeight.get(nRow).intValue(), vector.get(nColumn).type, "", aihtmlblock.name, null);
                                if (nRow == aihtmlblock.printEndRow - 1 && nCellHeight < nHeight) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "bottomBorderType", "none");
                                }
                            } else {
                                scriptManager.htmlScriptWrite(CELL_OBJECT, nEndWidth, nEndHeight, vector.get(nColumn).width, aihtmlblock.vtRowHeight.get(nRow).intValue(), vector.get(nColumn).type, "", aihtmlblock.name, vector.get(nColumn).elements);
                                if (nRow == aihtmlblock.printEndRow - 1 && nCellHeight < nHeight) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "bottomBorderType", "none");
                                }
                            }
                            // Inner vertical borders are removed when a row has several cells, and
                            // inner horizontal borders when several rows are printed, so the cells
                            // of the block join into one box.
                            if (vector.size() > 1) {
                                if (nColumn == 0) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "rightBorderType", "none");
                                } else if (nColumn == vector.size() - 1) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "leftBorderType", "none");
                                } else {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "leftBorderType|rightBorderType", "none|none");
                                }
                            }
                            if (aihtmlblock.printEndRow - aihtmlblock.printStartRow > 1) {
                                if (nRow == aihtmlblock.printStartRow) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "bottomBorderType", "none");
                                } else if (nRow == aihtmlblock.printEndRow - 1) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType", "none");
                                } else {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType|bottomBorderType", "none|none");
                                }
                            }
                            emptyColumnMatch = false;
                        } else {
                            // Span layout: a cell's height is the sum of the rows its bottomIndex
                            // covers. When the span would run past printEndRow, the rows from nRow
                            // up to printEndRow - 1 are summed instead.
                            int nMargin = aihtmlblock.margin;
                            int nElementHeight = 0;

                            if (nRow + vector.get(nColumn).bottomIndex <= aihtmlblock.printEndRow) {
                                for (int nRowCnt = nRow; nRowCnt < nRow + (vector.get(nColumn)).bottomIndex; nRowCnt++) {
                                    nElementHeight += aihtmlblock.vtRowHeight.get(nRowCnt).intValue();
                                }
                            } else {
                                for (int nRowCnt = nRow; nRowCnt < aihtmlblock.printEndRow - 1; nRowCnt++) {
                                    nElementHeight += aihtmlblock.vtRowHeight.get(nRowCnt).intValue();
                                }
                            }

                            // Before the first cell of a span row that starts at grid column 0, a
                            // margin-wide left padding cell is written with its inner borders off.
                            // rightValue records the grid end (leftIndex + rightIndex) of the
                            // row's last cell once per run of span rows; emptyColumnMatch stays
                            // true until a plain or aligned row resets it.
                            if (nColumn == 0 && (vector.get(nColumn)).leftIndex == 0) {
                                scriptManager.htmlScriptWrite(CELL_OBJECT, nEndWidth, nEndHeight, nMargin, nElementHeight, nObjectType, "", aihtmlblock.name, null);
                                scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType|bottomBorderType|rightBorderType", "none|none|none");
                                if (!emptyColumnMatch) {
                                    emptyColumnMatch = true;
                                    rightValue = (vector.lastElement()).leftIndex + (vector.lastElement()).rightIndex;
                                }
                            }

                            // x is taken from the cell's offset stored in its height field,
                            // measured from nLeft plus the margin. A non-null parent adds a
                            // background image, written before the cell and taking its source from
                            // the parent's label.
                            nEndWidth = nLeft + nMargin + (vector.get(nColumn)).height;
                            if ((vector.get(nColumn)).parent != null) {
                                scriptManager.htmlScriptWrite(DRAW_OBJECT, nEndWidth, nEndHeight, (vector.get(nColumn)).width, nElementHeight, nStyleImg, (vector.get(nColumn)).parent.label, aihtmlblock.name, null);
                                scriptManager.scriptWrite(DRAW_OBJECT, aihtmlblock.name, "absoluteURL", "y");
                            }

                            if ((vector.get(nColumn)).elements.isEmpty()) {
                                scriptManager.htmlScriptWrite(CELL_OBJECT, nEndWidth, nEndHeight, (vector.get(nColumn)).width, nElementHeight, (vector.get(nColumn)).type, "", aihtmlblock.name, null);
                                // selected marks a piece that continues from an earlier part and
                                // removes its top border; expanded marks a piece that continues
                                // below and removes its bottom border.
                                if ((vector.get(nColumn)).selected) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType", "none");
                                }
                                if ((vector.get(nColumn)).expanded) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "bottomBorderType", "none");
                                }
                            } else {
                                scriptManager.htmlScriptWrite(CELL_OBJECT, nEndWidth, nEndHeight, (vector.get(nColumn)).width, nElementHeight, (vector.get(nColumn)).type, "", aihtmlblock.name, (vector.get(nColumn)).elements);
                                if ((vector.get(nColumn)).selected) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType", "none");
                                }
                                if ((vector.get(nColumn)).expanded) {
                                    scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "bottomBorderType", "none");
                                }
                            }

                            // Images in the cell are stacked downward from 2 units below its top,
                            // each advanced by its depth plus 4. Whole images (marginLeft 0)
                            // follow the style's vertical alignment, 1 adding half the free depth
                            // and 2 all of it, and the paragraph alignment: with cell width 300
                            // and image width 100, 1 places it at x + 100 and 2 at x + 198. Image
                            // pieces from a cut (marginLeft set) always go at x + 2.
                            if (!(vector.get(nColumn)).subItems.isEmpty()) {
                                int nSubHeight = nEndHeight + 2;
                                for (int nSub = 0; nSub < (vector.get(nColumn)).subItems.size(); nSub++) {
                                    String strLabel = vector.get(nColumn).subItems.get(nSub).label;
                                    if ((vector.get(nColumn)).subItems.get(nSub).marginLeft == 0) {
                                        AIObjectStyle aioSubStyle = aihtmlblock.styleInfo.getObjectStyle(vector.get(nColumn).subItems.get(nSub).type);
                                        if (aioSubStyle.getVertAlign() == 1) {
                                            nSubHeight += (vector.get(nColumn).depth - vector.get(nColumn).subItems.get(nSub).depth) / 2;
                                        } else if (aioSubStyle.getVertAlign() == 2) {
                                            nSubHeight += vector.get(nColumn).depth - vector.get(nColumn).subItems.get(nSub).depth;
                                        }
                                        int nSubStyle = aioSubStyle.getParaShape();
                                        AIParaShape aipParaShape = aihtmlblock.styleInfo.getParaShape(nSubStyle);
                                        int nSubHAlign = aipParaShape.getAlign();
                                        if (nSubHAlign == 1 && vector.get(nColumn).width > vector.get(nColumn).subItems.get(nSub).width) {
                                            scriptManager.htmlScriptWrite(DRAW_OBJECT, nEndWidth + (vector.get(nColumn).width - vector.get(nColumn).subItems.get(nSub).width) / 2, nSubHeight, vector.get(nColumn).subItems.get(nSub).width, vector.get(nColumn).subItems.get(nSub).depth, nStyleSpan, strLabel, aihtmlblock.name, null);
                                        } else if (nSubHAlign == 2 && vector.get(nColumn).width > vector.get(nColumn).subItems.get(nSub).width) {
                                            scriptManager.htmlScriptWrite(DRAW_OBJECT, nEndWidth + (vector.get(nColumn).width - (vector.get(nColumn).subItems.get(nSub).width + 2)), nSubHeight, vector.get(nColumn).subItems.get(nSub).width, vector.get(nColumn).subItems.get(nSub).depth, nStyleSpan, strLabel, aihtmlblock.name, null);
                                        } else {
                                            scriptManager.htmlScriptWrite(DRAW_OBJECT, nEndWidth + 2, nSubHeight, vector.get(nColumn).subItems.get(nSub).width, vector.get(nColumn).subItems.get(nSub).depth, nStyleSpan, strLabel, aihtmlblock.name, null);
                                        }
                                    } else {
                                        scriptManager.htmlScriptWrite(DRAW_OBJECT, nEndWidth + 2, nSubHeight, vector.get(nColumn).subItems.get(nSub).width, vector.get(nColumn).subItems.get(nSub).depth, nStyleSpan, strLabel, aihtmlblock.name, null);
                                    }
                                    scriptManager.scriptWrite(DRAW_OBJECT, aihtmlblock.name, "absoluteURL", "y");
                                    nSubHeight += vector.get(nColumn).subItems.get(nSub).depth + 4;
                                }
                            }
                            // After the last cell of a span row whose grid end matches rightValue,
                            // a right padding cell fills from that cell's right edge to nLeft +
                            // designWidth, with its inner borders off.
                            if (nColumn == vector.size() - 1 && rightValue == vector.get(nColumn).leftIndex + vector.get(nColumn).rightIndex) {
                                scriptManager.htmlScriptWrite(CELL_OBJECT, nEndWidth + (vector.get(nColumn)).width, nEndHeight, aihtmlblock.designWidth + nLeft - (nEndWidth + (vector.get(nColumn)).width), nElementHeight, nObjectType, "", aihtmlblock.name, null);
                                scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType|bottomBorderType|leftBorderType", "none|none|none");
                            }
                        }
                    } else {
                        // A non-zero alignment makes the element an image drawn from its label,
                        // written between a margin cell on the left and a filler cell for the rest
                        // of the design width. An image piece (marginLeft non-zero) is stretched
                        // to the row height; a whole image keeps its own depth.
                        int nMargin = aihtmlblock.margin;
                        scriptManager.htmlScriptWrite(CELL_OBJECT, nEndWidth, nEndHeight, nMargin, aihtmlblock.vtRowHeight.get(nRow).intValue(), nObjectType, "", aihtmlblock.name, null);
                        scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType|bottomBorderType|rightBorderType", "none|none|none");
                        int nImageLeft = nEndWidth + nMargin;
                        String strLabel = vector.get(nColumn).label;
                        if (vector.get(nColumn).marginLeft != 0) {
                            scriptManager.htmlScriptWrite(DRAW_OBJECT, nImageLeft, nEndHeight, vector.get(nColumn).width, aihtmlblock.vtRowHeight.get(nRow).intValue(), nStyleSpan, strLabel, aihtmlblock.name, null);
                            scriptManager.scriptWrite(DRAW_OBJECT, aihtmlblock.name, "absoluteURL", "y");
                        } else {
                            scriptManager.htmlScriptWrite(DRAW_OBJECT, nImageLeft, nEndHeight, vector.get(nColumn).width, vector.get(nColumn).depth, nStyleSpan, strLabel, aihtmlblock.name, null);
                            scriptManager.scriptWrite(DRAW_OBJECT, aihtmlblock.name, "absoluteURL", "y");
                        }
                        nEndWidth = nImageLeft + vector.get(nColumn).width;
                        scriptManager.htmlScriptWrite(CELL_OBJECT, nEndWidth, nEndHeight, aihtmlblock.designWidth - (vector.get(nColumn).width + nMargin), aihtmlblock.vtRowHeight.get(nRow).intValue(), nObjectType, "", aihtmlblock.name, null);
                        scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType|bottomBorderType|leftBorderType", "none|none|none");
                        emptyColumnMatch = false;
                    }
                    nEndWidth += vector.get(nColumn).width;
                }

                nEndWidth = nLeft;
                nEndHeight += aihtmlblock.vtRowHeight.get(nRow).intValue();
            }

            // Filler below the printed rows so the object still occupies nHeight; its top border
            // is removed to join the last row.
            if (nCellHeight < nHeight) {
                scriptManager.htmlScriptWrite(CELL_OBJECT, nLeft, nEndHeight, aihtmlblock.designWidth, nHeight - nCellHeight, nObjectType, "", aihtmlblock.name, null);
                scriptManager.scriptWrite(CELL_OBJECT, aihtmlblock.name, "topBorderType", "none");
            }

            // Advances the window: once the last row has been written both indices become -1;
            // otherwise the next call starts at printEndRow, and printEndRow points at the end
            // until HtmlDataPrintHeightEx narrows it again.
            if (aihtmlblock.printEndRow == aihtmlblock.vtDataRow.size()) {
                aihtmlblock.printStartRow = -1;
                aihtmlblock.printEndRow = -1;
            } else {
                aihtmlblock.printStartRow = aihtmlblock.printEndRow;
                aihtmlblock.printEndRow = aihtmlblock.vtDataRow.size();
            }
        }
    }

    /**
     * Decides how much of the named block from printStartRow fits in nTotalHeight, sets
     * printEndRow and returns the height to reserve, at least nCellHeight. aobjectStr[0] becomes
     * "split data" while rows remain after the window, also when nothing fits and printEndRow is
     * -1, and "" once the window reaches the end. Rows crossing the limit are split in place with
     * HtmlDataDevide and HtmlDataDevideRowSpan, and blank type 3 rows are inserted to fill the
     * page and open the next one, so later row indices shift.
     */
    public int HtmlDataPrintHeightEx(int nTotalHeight, int nCellHeight, String aobjectStr[], String strName) {
        int nIndex = m_vtHtmlBlock.indexOf(new AIHtmlBlock(strName));
        if (nIndex != -1) {
            AIHtmlBlock aihtmlblock = m_vtHtmlBlock.get(nIndex);
            // A finished block reserves only nCellHeight and leaves aobjectStr untouched.
            if (aihtmlblock.printStartRow == -1) {
                return nCellHeight;
            }
            // Sum Real Height
            int nSumHeight = 0;
            for (int nRow = aihtmlblock.printStartRow; nRow < aihtmlblock.vtRowHeight.size(); nRow++) {
                nSumHeight += aihtmlblock.vtRowHeight.get(nRow).intValue();
            }
            // If the remaining rows fit entirely, the window runs to the end and the returned
            // height is their sum.
            if (nSumHeight < nTotalHeight) {
                aihtmlblock.printEndRow = aihtmlblock.vtDataRow.size();
            } else {
                int nTotalHeight2 = 0;
                Vector<Integer> vtIndex = new Vector<Integer>();
                Vector<LayoutElement> vtElement = new Vector<LayoutElement>();
                int nMargin = aihtmlblock.margin;
                // nTotalHeight2 is the height of the rows already accepted; the scan stops at the
                // first row that crosses nTotalHeight and handles it by its row type.
                for (int nRow = aihtmlblock.printStartRow; nRow < aihtmlblock.vtDataRow.size(); nRow++) {
                    int nSubHeight = aihtmlblock.vtRowHeight.get(nRow).intValue();   // SubHeight of this row
                    // Rows other than type 1 are tested against the bare limit; a type 1 row is
                    // tested below with room for a closing margin row added.
                    if (aihtmlblock.vtRowType.get(nRow).intValue() != 1 &&
                            nTotalHeight2 + nSubHeight > nTotalHeight) {
                        // A type 2 row crossing the limit ends the page before it. Right after a
                        // blank row near the window start nothing prints; at row 0 a margin row is
                        // simply inserted ahead of it; otherwise the previous row grows by the
                        // unused height to fill the page, for example limit 500 with 460 accepted
                        // adds 40, and a margin-high blank row is inserted at nRow to open the
                        // next section.
                        if (aihtmlblock.vtRowType.get(nRow).intValue() == 2) {
                            if (nRow - 2 < aihtmlblock.printStartRow && nRow > 0 &&
                                    aihtmlblock.vtRowType.get(nRow - 1).intValue() == 3) {
                                aihtmlblock.printEndRow = -1;
                                nSumHeight = 0;
                                break;
                            }
                            if (nRow == 0) {
                                aihtmlblock.printEndRow = nRow;
                                nSumHeight = nTotalHeight;
                                HtmlDataInsertRow(nRow, nMargin, aihtmlblock);
                            } else {
                                aihtmlblock.printEndRow = nRow;
                                nSumHeight = nTotalHeight;
                                aihtmlblock.vtRowHeight.set(nRow - 1, aihtmlblock.vtRowHeight.get(nRow - 1).intValue() + nTotalHeight - nTotalHeight2);
                                HtmlDataInsertRow(nRow, nMargin, aihtmlblock);
                            }
                            break;
                        }
                        // A type 3 blank row: at the window start nothing is printed; after a type
                        // 0 row the page ends before it; otherwise it is kept and resized to
                        // exactly the unused height, and unless it is the last row or the next row
                        // is type 0, another margin row is inserted after it. nRow - 1 is valid
                        // here because nRow is past printStartRow.
                        if (aihtmlblock.vtRowType.get(nRow).intValue() == 3) {
                            if (nRow == aihtmlblock.printStartRow) {
                                aihtmlblock.printEndRow = -1;
                                nSumHeight = 0;
                                break;
                            }
                            if (aihtmlblock.vtRowType.get(nRow - 1).intValue() == 0) {
                                aihtmlblock.printEndRow = nRow;
                                nSumHeight = nTotalHeight2;
                                break;
                            }
                            if (nRow + 1 == aihtmlblock.vtDataRow.size()) {
                                aihtmlblock.printEndRow = aihtmlblock.vtDataRow.size();
                                aihtmlblock.vtRowHeight.set(nRow, nTotalHeight - nTotalHeight2);
                                nSumHeight = nTotalHeight;
                                break;
                            }
                            if (aihtmlblock.vtRowType.get(nRow + 1).intValue() == 0) {
                                aihtmlblock.printEndRow = nRow + 1;
                                aihtmlblock.vtRowHeight.set(nRow, nTotalHeight - nTotalHeight2);
                                nSumHeight = nTotalHeight;
                            } else {
                                aihtmlblock.printEndRow = nRow + 1;
                                aihtmlblock.vtRowHeight.set(nRow, nTotalHeight - nTotalHeight2);
                                nSumHeight = nTotalHeight;
                                HtmlDataInsertRow(nRow + 1, nMargin, aihtmlblock);
                            }
                            break;
                        }
                        // A type 0 row: if less than one margin of height is left, the page ends
                        // before it; a block of a single empty cell prints nothing; otherwise
                        // HtmlDataDevide splits it so its first part fits the unused height, and
                        // the page ends after that first part.
                        if (aihtmlblock.vtRowType.get(nRow).intValue() == 0) {
                            if (nTotalHeight - nTotalHeight2 < nMargin) {
                                aihtmlblock.printEndRow = nRow;
                                nSumHeight = nTotalHeight2;
                                break;
                            }
                            if (nRow == 0 &&
                                    aihtmlblock.vtDataRow.size() == 1 &&
                                    aihtmlblock.vtDataRow.get(0).get(0).label.length() == 0 &&
                                    aihtmlblock.vtDataRow.get(0).get(0).elements.isEmpty()) {
                                aihtmlblock.printEndRow = -1;
                                nSumHeight = 0;
                                break;
                            }
                            HtmlDataDevide(nRow, nTotalHeight - nTotalHeight2, aihtmlblock);
                            aihtmlblock.printEndRow = nRow + 1;
                            nSumHeight = nTotalHeight2 + aihtmlblock.vtRowHeight.get(nRow).intValue();   // HtmlDataDevide 이후에 읽어야 row높이가 정확해 진다.
                            break;
                        }
                        // Any other row type that crosses the limit stops the scan without
                        // changing printEndRow or the full height summed above.
                        break;
                    }
                    // A type 1 row also needs one margin below it. With less than two margins left
                    // it is not split: near the window start nothing prints; after a blank row the
                    // page ends before that blank row when a type 0 row precedes it, or before
                    // this row with a new margin row; otherwise spans from the previous row are
                    // cut and a filler and a margin row are inserted before this row.
                    if (aihtmlblock.vtRowType.get(nRow).intValue() == 1 &&
                            nTotalHeight2 + nSubHeight + nMargin > nTotalHeight) {
                        if (nTotalHeight - nTotalHeight2 < nMargin + nMargin) {
                            if (nRow - 2 < aihtmlblock.printStartRow) {
                                aihtmlblock.printEndRow = -1;
                                nSumHeight = 0;
                                break;
                            }
                            if (aihtmlblock.vtRowType.get(nRow - 1).intValue() == 3) {
                                if (aihtmlblock.vtRowType.get(nRow - 2).intValue() == 0) {
                                    aihtmlblock.printEndRow = nRow - 1;
                                    nSumHeight = nTotalHeight2 - aihtmlblock.vtRowHeight.get(nRow - 1).intValue();
                                    break;
                                }
                                aihtmlblock.printEndRow = nRow;
                                nSumHeight = nTotalHeight2;
                                HtmlDataInsertRow(nRow, nMargin, aihtmlblock);
                                break;
                            }

                            // bDeep is false because no row was split, so continuation cells go
                            // into row nRow itself with spans one row shorter; the returned kept
                            // cells are marked expanded so they print without a bottom border.
                            Vector<LayoutElement> vtTest = HtmlDataDevideRowSpan(nRow - 1, vtIndex, vtElement, aihtmlblock, false);
                            for (int pp = 0; pp < vtTest.size(); pp++) {
                                (vtTest.get(pp)).expanded = true;
                            }
                            // printEndRow nRow + 1 includes the filler inserted at nRow; after
                            // both insertions the original row sits at nRow + 2 and opens the next
                            // page.
                            aihtmlblock.printEndRow = nRow + 1;
                            HtmlDataInsertRow(nRow, nTotalHeight - nTotalHeight2, aihtmlblock);
                            nSumHeight = nTotalHeight;
                            HtmlDataInsertRow(nRow + 1, nMargin, aihtmlblock);
                        } else {
                            // With enough room the row is split to fit the unused height less a
                            // margin: the first part stays at nRow, the rest moves to nRow + 1 and
                            // receives the continuations of spans cut at nRow. A filler row after
                            // the first part takes up the height it left unused, a margin row
                            // follows, and the window ends after the filler.
                            HtmlDataDevide(nRow, nTotalHeight - (nTotalHeight2 + nMargin), aihtmlblock);
                            Vector<LayoutElement> vtTest = HtmlDataDevideRowSpan(nRow, vtIndex, vtElement, aihtmlblock, true);
                            for (int pp = 0; pp < vtTest.size(); pp++) {
                                (vtTest.get(pp)).expanded = true;
                            }
                            aihtmlblock.printEndRow = nRow + 2;
                            HtmlDataInsertRow(nRow + 1, nTotalHeight - (nTotalHeight2 + aihtmlblock.vtRowHeight.get(nRow).intValue()), aihtmlblock);
                            nSumHeight = nTotalHeight;
                            HtmlDataInsertRow(nRow + 2, nMargin, aihtmlblock);
                        }
                        break;
                    }
                    // Save row Span cell information
                    if (aihtmlblock.vtRowType.get(nRow).intValue() == 1) {
                        Vector<LayoutElement> vt = aihtmlblock.vtDataRow.get(nRow);
                        for (int nCol = 0; nCol < vt.size(); nCol++) {
                            // Cells spanning more than one row are remembered with their starting
                            // row, so a later cut can find the spans that cross it.
                            if (vt.get(nCol).bottomIndex > 1) {
                                vtIndex.add(Integer.valueOf(nRow));
                                vtElement.add(vt.get(nCol));
                            }
                        }
                    }
                    nTotalHeight2 += nSubHeight;
                }
            }
            // The reported height is at least nCellHeight, the object's own height.
            if (nSumHeight < nCellHeight) {
                nSumHeight = nCellHeight;
            }
            if (aihtmlblock.printEndRow == aihtmlblock.vtDataRow.size()) {
                aobjectStr[0] = "";
            } else {
                aobjectStr[0] = "split data";
            }
            return nSumHeight;
        }

        return nCellHeight;
    }

    /**
     * Same pagination as the four-argument form, with differences for overflowing type 1 rows: the
     * row is first shrunk to its measured content when that lets it fit, and it is only split when
     * at least nMergeBoxSize and two margins of height remain; the cut span cells are not marked
     * expanded. A type 2 row prints nothing whenever fewer than two rows precede it in the window.
     */
    public int HtmlDataPrintHeightEx(int nTotalHeight, int nCellHeight, int nMergeBoxSize, String aobjectStr[], String strName) {
        int nIndex = m_vtHtmlBlock.indexOf(new AIHtmlBlock(strName));
        if (nIndex != -1) {
            AIHtmlBlock aihtmlblock = m_vtHtmlBlock.get(nIndex);

            if (aihtmlblock.printStartRow == -1) {
                return nCellHeight;

            }
            int nTotalHeight2 = 0;
            for (int nRow = aihtmlblock.printStartRow; nRow < aihtmlblock.vtRowHeight.size(); nRow++) {
                int nSubHeight = aihtmlblock.vtRowHeight.get(nRow).intValue();
                nTotalHeight2 += nSubHeight;
            }
            // nTotalHeight2 first holds the sum of the remaining rows and later the height to
            // return, while nTotalHeight3 is the height accepted so far.
            if (nTotalHeight2 < nTotalHeight) {
                aihtmlblock.printEndRow = aihtmlblock.vtDataRow.size();
            } else {
                Vector<Integer> vtIndex = new Vector<Integer>();
                Vector<LayoutElement> vtElement = new Vector<LayoutElement>();
                int nMargin = aihtmlblock.margin;
                int nTotalHeight3 = 0;
                for (int nRow = aihtmlblock.printStartRow; nRow < aihtmlblock.vtDataRow.size(); nRow++) {
                    int nSubHeight = aihtmlblock.vtRowHeight.get(nRow).intValue();
                    if (aihtmlblock.vtRowType.get(nRow).intValue() != 1 &&
                            nTotalHeight3 + nSubHeight > nTotalHeight) {
                        if (aihtmlblock.vtRowType.get(nRow).intValue() == 2) {
                            if (nRow - 2 < aihtmlblock.printStartRow) {
                                aihtmlblock.printEndRow = -1;
                                nTotalHeight2 = 0;
                            } else {
                                aihtmlblock.printEndRow = nRow;
                                nTotalHeight2 = nTotalHeight;
                                aihtmlblock.vtRowHeight.set(nRow - 1, aihtmlblock.vtRowHeight.get(nRow - 1).intValue() + nTotalHeight - nTotalHeight3);
                                HtmlDataInsertRow(nRow, nMargin, aihtmlblock);
                            }
                            break;
                        }
                        if (aihtmlblock.vtRowType.get(nRow).intValue() == 3) {
                            if (nRow == aihtmlblock.printStartRow)  // 첫번째 부터 rowspan 걸린 경우에는 없애버린다.
                            {
                                aihtmlblock.printEndRow = -1;
                                nTotalHeight2 = 0;
                            } else if (aihtmlblock.vtRowType.get(nRow - 1).intValue() == 0) {
                                aihtmlblock.printEndRow = nRow;
                                nTotalHeight2 = nTotalHeight3;
                            } else if (nRow + 1 == aihtmlblock.vtDataRow.size()) {
                                aihtmlblock.printEndRow = aihtmlblock.vtDataRow.size();
                                aihtmlblock.vtRowHeight.set(nRow, nTotalHeight - nTotalHeight3);
                                nTotalHeight2 = nTotalHeight;
                            } else if (aihtmlblock.vtRowType.get(nRow + 1).intValue() == 0) {
                                aihtmlblock.printEndRow = nRow + 1;
                                aihtmlblock.vtRowHeight.set(nRow, nTotalHeight - nTotalHeight3);
                                nTotalHeight2 = nTotalHeight;
                            } else {
                                aihtmlblock.printEndRow = nRow + 1;
                                aihtmlblock.vtRowHeight.set(nRow, nTotalHeight - nTotalHeight3);
                                nTotalHeight2 = nTotalHeight;
                                HtmlDataInsertRow(nRow + 1, nMargin, aihtmlblock);
                            }
                            break;
                        }
                        if (aihtmlblock.vtRowType.get(nRow).intValue() == 0) {
                            if (nTotalHeight - nTotalHeight3 < nMargin) {
                                aihtmlblock.printEndRow = nRow;
                                nTotalHeight2 = nTotalHeight3;
                            } else if (nRow == 0 &&
                                    aihtmlblock.vtDataRow.size() == 1 &&
                                    aihtmlblock.vtDataRow.get(0).get(0).label
                                    .length() == 0 &&
                                    aihtmlblock.vtDataRow.get(0).get(0).elements.isEmpty()) {
                                aihtmlblock.printEndRow = -1;
                                nTotalHeight2 = 0;
                            } else {
                                HtmlDataDevide(nRow, nTotalHeight - nTotalHeight3, aihtmlblock);
                                aihtmlblock.printEndRow = nRow + 1;
                                nTotalHeight2 = nTotalHeight3 + aihtmlblock.vtRowHeight.get(nRow).intValue();
                            }
                        }
                        break;
                    }
                    if (aihtmlblock.vtRowType.get(nRow).intValue() == 1 &&
                            nTotalHeight3 + nSubHeight + nMargin > nTotalHeight) {
                        // Shrinking is tried only with at least two rows before this one in the
                        // window and no blank row just above. Each cell needs measure() + 4 and
                        // nTotalWidth2 keeps the largest of these.
                        if (nRow - 2 >= aihtmlblock.printStartRow &&
                                aihtmlblock.vtRowType.get(nRow - 1).intValue() != 3) {
                            // shrink the row to its measured content and examine it again
                            Vector<LayoutElement> vtRow = aihtmlblock.vtDataRow.get(nRow);
                            int nCellHeight2 = 0;
                            int nTotalWidth2 = 0;
                            int nCount = vtRow.size();
                            for (int nCell = 0; nCell < nCount; nCell++) {
                                nCellHeight2 = vtRow.get(nCell).measure() + 4;
                                if (nTotalWidth2 < nCellHeight2) {
                                    nTotalWidth2 = nCellHeight2;
                                }
                            }
                            // If that height plus a margin fits, the row height is reduced and the
                            // same row is tested again: nRow-- cancels the loop's increment, and
                            // since the new sum is strictly below the limit the row now passes the
                            // overflow test and is accepted. Example: limit 500, accepted 380,
                            // margin 10, measured 100 gives 490 < 500, so the row becomes 100
                            // high.
                            if (nTotalHeight3 + nTotalWidth2 + nMargin < nTotalHeight) {
                                aihtmlblock.vtRowHeight.set(nRow, nTotalWidth2);
                                nRow--;
                                continue;
                            }
                        }
                        // The split happens only when the unused height covers both two margins
                        // and nMergeBoxSize; otherwise the fallbacks below apply.
                        if (nTotalHeight - nTotalHeight3 >= nMargin + nMargin &&
                                nTotalHeight - nTotalHeight3 >= nMergeBoxSize) {
                            HtmlDataDevide(nRow, nTotalHeight - (nTotalHeight3 + nMargin), aihtmlblock);
                            HtmlDataDevideRowSpan(nRow, vtIndex, vtElement, aihtmlblock, true);
                            aihtmlblock.printEndRow = nRow + 2;
                            HtmlDataInsertRow(nRow + 1, nTotalHeight - (nTotalHeight3 + aihtmlblock.vtRowHeight.get(nRow).intValue()), aihtmlblock);
                            nTotalHeight2 = nTotalHeight;
                            HtmlDataInsertRow(nRow + 2, nMargin, aihtmlblock);
                        } else if (nRow - 2 < aihtmlblock.printStartRow) {
                            aihtmlblock.printEndRow = -1;
                            nTotalHeight2 = 0;
                        } else if (aihtmlblock.vtRowType.get(nRow - 1).intValue() == 3) {
                            if (aihtmlblock.vtRowType.get(nRow - 2).intValue() == 0) {
                                aihtmlblock.printEndRow = nRow - 1;
                                nTotalHeight2 = nTotalHeight3 - aihtmlblock.vtRowHeight.get(nRow - 1).intValue();
                            } else {
                                aihtmlblock.printEndRow = nRow;
                                nTotalHeight2 = nTotalHeight3;
                                HtmlDataInsertRow(nRow, nMargin, aihtmlblock);
                            }
                        } else {
                            // Last fallback: a filler of the unused height and a margin row go in
                            // before this row, without cutting the spans of earlier rows.
                            aihtmlblock.printEndRow = nRow + 1;
                            HtmlDataInsertRow(nRow, nTotalHeight - nTotalHeight3, aihtmlblock);
                            nTotalHeight2 = nTotalHeight;
                            HtmlDataInsertRow(nRow + 1, nMargin, aihtmlblock);
                        }
                        break;
                    }
                    if (aihtmlblock.vtRowType.get(nRow).intValue() == 1) {
                        Vector<LayoutElement> vt = aihtmlblock.vtDataRow.get(nRow);
                        for (int nCol = 0; nCol < vt.size(); nCol++) {
                            if (vt.get(nCol).bottomIndex > 1) {
                                vtIndex.add(Integer.valueOf(nRow));
                                vtElement.add(vt.get(nCol));
                            }
                        }
                    }
                    nTotalHeight3 = nTotalHeight3 + nSubHeight;
                }
            }
            if (nTotalHeight2 < nCellHeight) {
                nTotalHeight2 = nCellHeight;
            }
            if (aihtmlblock.printEndRow == aihtmlblock.vtDataRow.size()) {
                aobjectStr[0] = "";
            } else {
                aobjectStr[0] = "split data";
            }
            return nTotalHeight2;
        }

        return nCellHeight;
    }

    /**
     * Inserts a blank type 3 row of the given height at nRow, holding one empty cell of the full
     * design width. All three row vectors get the entry at the same index, which keeps them
     * aligned and shifts every later row by one.
     */
    public void HtmlDataInsertRow(int nRow, int nHeight, AIHtmlBlock aihtmlblock) {
        Vector<LayoutElement> v = new Vector<LayoutElement>();
        LayoutElement layoutelement = new LayoutElement(aihtmlblock.styleIndex);
        layoutelement.label = "";
        layoutelement.width = aihtmlblock.designWidth;
        v.add(layoutelement);
        aihtmlblock.vtRowType.add(nRow, Integer.valueOf(3));
        aihtmlblock.vtDataRow.add(nRow, v);
        aihtmlblock.vtRowHeight.add(nRow, Integer.valueOf(nHeight));
    }

    /**
     * Splits row nRowIndex so its first part fits in nCellHeight: a new row with the fitting part
     * of each cell is inserted at nRowIndex with the same row type, and the original row, keeping
     * what did not fit, moves to nRowIndex + 1. The first row gets the largest fitted height (at
     * least nCellHeight when there are empty or image cells), the second the largest remaining
     * height, either falling back to the block margin when zero.
     */
    public void HtmlDataDevide(int nRowIndex, int nCellHeight, AIHtmlBlock aihtmlblock) {
        Vector<LayoutElement> vtDupRow = new Vector<LayoutElement>();
        Vector<LayoutElement> vt = aihtmlblock.vtDataRow.get(nRowIndex);
        int nRowType = aihtmlblock.vtRowType.get(nRowIndex).intValue();
        int nRowMinHeight = 0;
        int nRowMaxHeight = 0;
        int nSpan = 0;
        for (int nCol = 0; nCol < vt.size(); nCol++) {
            LayoutElement layoutElement2 = vt.get(nCol);
            if (nCol == 0 || nSpan == layoutElement2.leftIndex) {
                nSpan = layoutElement2.leftIndex + layoutElement2.rightIndex;
            } else {
                break;
            }
        }

        for (int nCol = 0; nCol < vt.size(); nCol++) {
            if (vt.get(nCol).subItems.isEmpty()) {
                // An empty cell is copied into the first part with a one-row span and a copied
                // style whose bottom border shape is 0; the original is marked selected so it
                // loses its top border.
                if (vt.get(nCol).elements.isEmpty()) {
                    LayoutElement layoutelement1_1 = new LayoutElement(vt.get(nCol));
                    layoutelement1_1.bottomIndex = 1;
                    AIObjectStyle objectstyle1 = new AIObjectStyle(styleInfo.getObjectStyle(layoutelement1_1.type));

                    objectstyle1.setBottomBorderShape(0);
                    layoutelement1_1.type = styleInfo.addObjectStyle(objectstyle1);
                    vtDupRow.add(layoutelement1_1);
                    vt.get(nCol).selected = true;

                    if (nRowMinHeight < nCellHeight) {
                        nRowMinHeight = nCellHeight;
                    }
                } else {
                    LayoutElement layoutElement1 = new LayoutElement(vt.get(nCol));
                    int nRealHeight = 0;
                    AIObjectStyle aioStyle = aihtmlblock.styleInfo.getObjectStyle(layoutElement1.type);
                    AIParaShape pstyle = aihtmlblock.styleInfo.getParaShape(aioStyle.getParaShape());
                    nRealHeight += pstyle.getTopMargin();
                    int nCount = vt.get(nCol).elements.size();
                    int nBottom = 0;
                    // Paragraphs are taken while they fit below the top margin, the last measured
                    // with getWidth(false) and the others with getWidth(true). Example: top margin
                    // 5, paragraphs 20, 20, 20 and nCellHeight 50 give 25, then 45, then 65
                    // exceeds 50, so two paragraphs and a height of 45 go to the first part.
                    while (nBottom < nCount) {
                        int nFontHeight = 0;
                        if (nBottom == nCount - 1) {
                            nFontHeight = (int) vt.get(nCol).elements.get(nBottom).getWidth(false);
                        } else {
                            nFontHeight = (int) vt.get(nCol).elements.get(nBottom).getWidth(true);
                        }

                        if (nCellHeight < nRealHeight + nFontHeight) {
                            break;
                        }

                        nRealHeight += nFontHeight;
                        nBottom++;
                    }
                    for (int nDev = 0; nDev < nBottom; nDev++) {
                        layoutElement1.elements.add(vt.get(nCol).elements.get(nDev));
                    }
                    // The first part spans one row, is marked expanded so it loses its bottom
                    // border, and gets a paragraph shape without bottom margin.
                    layoutElement1.bottomIndex = 1;
                    layoutElement1.expanded = true;
                    AIObjectStyle objectstyle1 = new AIObjectStyle(styleInfo.getObjectStyle(layoutElement1.type));
                    AIParaShape paraShape1 = new AIParaShape(aihtmlblock.styleInfo.getParaShape(objectstyle1.getParaShape()));
                    paraShape1.setBottomMargin(0);
                    objectstyle1.setParaShape(aihtmlblock.styleInfo.addParaShape(paraShape1));
                    layoutElement1.type = styleInfo.addObjectStyle(objectstyle1);
                    vtDupRow.add(layoutElement1);
                    if (nRowMinHeight < nRealHeight) {
                        nRowMinHeight = nRealHeight;
                    }
                    // The moved paragraphs are removed from the original cell, which keeps the
                    // rest and is marked as a continuation.
                    vt.get(nCol).elements.subList(0, nBottom).clear();
                    vt.get(nCol).selected = true;
                    // If text remains and the cell spans one row, the remainder drops its top
                    // margin and its height (bottom margin plus the remaining paragraphs) raises
                    // the second row's height; for a spanning cell the height is left to
                    // HtmlDataDevideRowSpan. When no text remains, or the cell spans rows, both
                    // margins are dropped.
                    if (!(vt.get(nCol)).elements.isEmpty() &&
                            (vt.get(nCol)).bottomIndex < 2) {
                        pstyle = aihtmlblock.styleInfo.getParaShape(aioStyle.getParaShape());
                        nRealHeight = 0;
                        nRealHeight += pstyle.getBottomMargin();
                        AIObjectStyle aiTmp = new AIObjectStyle(aioStyle);
                        AIParaShape aiParaShape = new AIParaShape(aihtmlblock.styleInfo.getParaShape(aiTmp.getParaShape()));
                        aiParaShape.setTopMargin(0);
                        aiTmp.setParaShape(aihtmlblock.styleInfo.addParaShape(aiParaShape));
                        (vt.get(nCol)).type = aihtmlblock.styleInfo.addObjectStyle(aiTmp);

                        nCount = (vt.get(nCol)).elements.size();
                        for (nBottom = 0; nBottom < nCount; nBottom++) {
                            if (nBottom == nCount - 1) {
                                nRealHeight += vt.get(nCol).elements.get(nBottom).getWidth(false);
                            } else {
                                nRealHeight += vt.get(nCol).elements.get(nBottom).getWidth(true);
                            }
                        }
                        if (nRealHeight > nRowMaxHeight) {
                            nRowMaxHeight = nRealHeight;
                        }
                    } else {
                        AIObjectStyle aiTmp = new AIObjectStyle(aioStyle);
                        AIParaShape aiParaShape = new AIParaShape(aihtmlblock.styleInfo.getParaShape(aiTmp.getParaShape()));
                        aiParaShape.setTopMargin(0);
                        aiParaShape.setBottomMargin(0);
                        aiTmp.setParaShape(aihtmlblock.styleInfo.addParaShape(aiParaShape));
                        (vt.get(nCol)).type = aihtmlblock.styleInfo.addObjectStyle(aiTmp);
                    }
                }
            } else {
                // Image cell: the first part gets a one-row copy. An image deeper than nCellHeight
                // is cut only when m_imgDevide is set: the first piece is nCellHeight - 4 deep,
                // the original keeps the rest and moves its top down by that depth, and marginLeft
                // set to the full depth marks both as pieces. Example: depth 300, nCellHeight 120
                // give pieces 116 and 184 and a second row of at least 188. An image that fits
                // moves wholly to the first part.
                int nRealHeight = vt.get(nCol).subItems.firstElement().depth;
                LayoutElement layoutelement1_1 = new LayoutElement(vt.get(nCol));
                layoutelement1_1.bottomIndex = 1;
                vtDupRow.add(layoutelement1_1);

                if (nCellHeight < nRealHeight) {
                    if (m_imgDevide) {
                        LayoutElement layoutelement2 = vt.get(nCol).subItems.firstElement();
                        LayoutElement layoutelement3 = new LayoutElement(layoutelement2);
                        layoutelement1_1.subItems.add(layoutelement3);
                        layoutelement3.depth = nCellHeight - 4;
                        layoutelement2.depth = nRealHeight - layoutelement3.depth;
                        if (layoutelement3.marginLeft == 0) {
                            layoutelement2.marginLeft = nRealHeight;
                            layoutelement3.marginLeft = nRealHeight;
                        }
                        layoutelement2.marginTop += layoutelement3.depth;
                    }
                    if (vt.get(nCol).bottomIndex < 2) {
                        nRealHeight = vt.get(nCol).subItems.firstElement().depth + 4;
                        if (nRealHeight > nRowMaxHeight) {
                            nRowMaxHeight = nRealHeight;
                        }
                    }
                } else {
                    LayoutElement layoutelement2 = vt.get(nCol).subItems.firstElement();
                    LayoutElement layoutelement3 = new LayoutElement(layoutelement2);
                    layoutelement1_1.subItems.add(layoutelement3);
                    vt.get(nCol).subItems.clear();
                }
                if (nRowMinHeight < nCellHeight) {
                    nRowMinHeight = nCellHeight;
                }
            }
        }
        if (nRowMaxHeight == 0) {
            nRowMaxHeight = aihtmlblock.margin;
        }
        if (nRowMinHeight == 0) {
            nRowMinHeight = aihtmlblock.margin;
        }
        // The original row's height must be set before the insertion, since afterwards the same
        // index holds the new first part.
        aihtmlblock.vtRowHeight.set(nRowIndex, nRowMaxHeight);
        aihtmlblock.vtDataRow.add(nRowIndex, vtDupRow);
        aihtmlblock.vtRowHeight.add(nRowIndex, Integer.valueOf(nRowMinHeight));
        aihtmlblock.vtRowType.add(nRowIndex, Integer.valueOf(nRowType));
    }

    /**
     * Cuts the recorded multi-row cells (vtSpanIndex holds their start rows, vtSpanElement the
     * cells) that extend past nRowIndex: each keeps the rows through nRowIndex, and a continuation
     * copy in row nRowIndex + 1 covers the rest; bDeep tells whether a split inserted an extra row
     * below the cut. Row heights after the cut are raised so continuation content fits. Returns
     * the kept cells.
     */
    Vector<LayoutElement> HtmlDataDevideRowSpan(int nRowIndex, Vector<Integer> vtSpanIndex, Vector<LayoutElement> vtSpanElement, AIHtmlBlock aihtmlblock, boolean bDeep) {
        Vector<LayoutElement> vtTest = new Vector<LayoutElement>();
        Vector<LayoutElement> vt = aihtmlblock.vtDataRow.get(nRowIndex + 1);
        Vector<Integer> vtRelate = new Vector<Integer>();
        Vector<Integer> vtRelate2 = new Vector<Integer>();
        Vector<Integer> vtRelate3 = new Vector<Integer>();
        int nGap = 0;
        for (int nSub = 0; nSub < vtSpanIndex.size(); nSub++) {
            int nRow = vtSpanIndex.get(nSub).intValue();
            LayoutElement layoutelement2 = vtSpanElement.get(nSub);
            // Spans that end at or before nRowIndex need no cut.
            if (nRowIndex >= nRow + layoutelement2.bottomIndex) {
                continue;
            }
            vtTest.add(layoutelement2);
            nGap = 0;
            // nGap is the height left to the kept part: the rows from the span's start through
            // nRowIndex.
            for (int nRealRow = nRow; nRealRow < nRowIndex + 1; nRealRow++) {
                nGap += aihtmlblock.vtRowHeight.get(nRealRow).intValue();
            }
            if (!layoutelement2.subItems.isEmpty()) {
                int nRealHeight = layoutelement2.subItems.firstElement().depth;
                // An image span is cut only when its image is deeper than nGap.
                if (nGap < nRealHeight) {
                    LayoutElement layoutelement3 = new LayoutElement(layoutelement2);
                    if (bDeep) {
                        // Example: a span starting at row 3 with bottomIndex 4, cut at row 4,
                        // keeps 4 - 3 + 1 = 2 rows; the continuation gets 3 + 4 - 4 = 3 rows when
                        // bDeep, counting the extra split row, or 2 otherwise. A continuation of 0
                        // rows is dropped.
                        layoutelement3.bottomIndex = (short) Math.round(nRow + layoutelement3.bottomIndex - nRowIndex);
                    } else {
                        layoutelement3.bottomIndex = (short) Math.round(nRow + layoutelement3.bottomIndex - nRowIndex - 1);
                    }
                    layoutelement2.bottomIndex = (short) (nRowIndex - nRow + 1);
                    if (layoutelement3.bottomIndex == 0) {
                        layoutelement3 = null;
                    } else {
                        vt.add(layoutelement3);
                    }
                    if (layoutelement3 != null) {
                        // With m_imgDevide the image is cut at nGap - 4 as in HtmlDataDevide;
                        // otherwise the whole image moves to the continuation and the kept cell
                        // shows none.
                        if (m_imgDevide) {
                            LayoutElement layoutelement1_1 = layoutelement2.subItems.firstElement();
                            LayoutElement layoutelement3_1 = new LayoutElement(layoutelement1_1);
                            layoutelement3.subItems.add(layoutelement3_1);
                            layoutelement1_1.depth = nGap - 4;
                            layoutelement3_1.depth = nRealHeight - (nGap - 4);
                            if (layoutelement1_1.marginLeft == 0) {
                                layoutelement3_1.marginLeft = nRealHeight;
                                layoutelement1_1.marginLeft = nRealHeight;
                            }
                            layoutelement3_1.marginTop += layoutelement1_1.depth;
                        } else {
                            layoutelement3.subItems.add(layoutelement2.subItems.get(0));
                            layoutelement2.subItems.clear();
                        }
                        // The continuation needs its image depth plus 4, capped at m_imgMaxHeight.
                        // A one-row continuation raises the next row directly; longer ones are
                        // queued in vtRelate, vtRelate2 and vtRelate3 (start row, rows spanned,
                        // height needed) and handled after sorting.
                        int nTmp = 4 + layoutelement3.subItems.firstElement().depth;
                        if (nTmp > m_imgMaxHeight) {
                            nTmp = m_imgMaxHeight;
                        }
                        if (layoutelement3.bottomIndex < 2) {
                            if (aihtmlblock.vtRowHeight.get(nRowIndex + 1).intValue() < nTmp) {
                                aihtmlblock.vtRowHeight.setElementAt(nTmp, nRowIndex + 1);
                            }
                        } else {
                            vtRelate.add(Integer.valueOf(nRowIndex + 1));
                            vtRelate2.add(Integer.valueOf(layoutelement3.bottomIndex));
                            vtRelate3.add(Integer.valueOf(nTmp));
                        }
                    }
                }
            } else {
                // Text and empty spans are always cut; the continuation is marked selected so it
                // prints without a top border.
                LayoutElement layoutelement3 = new LayoutElement(layoutelement2);
                if (bDeep) {
                    layoutelement3.bottomIndex = (short) (nRow + layoutelement3.bottomIndex - nRowIndex);
                } else {
                    layoutelement3.bottomIndex = (short) (nRow + layoutelement3.bottomIndex - nRowIndex - 1);
                }
                layoutelement2.bottomIndex = (short) (nRowIndex - nRow + 1);
                if (layoutelement3.bottomIndex == 0) {
                    layoutelement3 = null;
                } else {
                    layoutelement3.selected = true;
                    vt.add(layoutelement3);
                }
                if (layoutelement3 != null) {
                    if (!layoutelement2.elements.isEmpty()) {
                        AIObjectStyle aioStyle = aihtmlblock.styleInfo.getObjectStyle(layoutelement2.type);
                        AIParaShape pstyle = aihtmlblock.styleInfo.getParaShape(aioStyle.getParaShape());

                        // Paragraphs that fit in nGap below the top margin stay, measured as in
                        // HtmlDataDevide; the rest move to the continuation in order.
                        int nSubHeight = pstyle.getTopMargin();
                        int nCount = layoutelement2.elements.size();
                        int nDev;
                        for (nDev = 0; nDev < nCount; nDev++) {
                            int nFontHeight = 0;
                            if (nDev == nCount - 1) {
                                nFontHeight = (int) layoutelement2.elements.get(nDev).getWidth(false);
                            } else {
                                nFontHeight = (int) layoutelement2.elements.get(nDev).getWidth(true);
                            }
                            if (nGap < nSubHeight + nFontHeight) {
                                break;
                            }
                            nSubHeight += nFontHeight;
                        }
                        // the paragraphs that do not fit move to the continuation cell
                        for (int nMove = nDev; nMove < layoutelement2.elements.size(); nMove++) {
                            layoutelement3.elements.add(layoutelement2.elements.get(nMove));
                        }
                        layoutelement2.elements.subList(nDev, layoutelement2.elements.size()).clear();

                        // The continuation gets a style without top margin, and needs its bottom
                        // margin plus the moved paragraphs, or 0 when nothing moved.
                        int nBottomHeight = pstyle.getBottomMargin();
                        AIObjectStyle ainewTmp = new AIObjectStyle(aioStyle);
                        AIParaShape aipaTmp = new AIParaShape(aihtmlblock.styleInfo.getParaShape(ainewTmp.getParaShape()));
                        aipaTmp.setTopMargin(0);
                        ainewTmp.setParaShape(aihtmlblock.styleInfo.addParaShape(aipaTmp));
                        layoutelement3.type = aihtmlblock.styleInfo.addObjectStyle(ainewTmp);

                        if (!layoutelement3.elements.isEmpty()) {
                            int nCount2 = layoutelement3.elements.size();
                            for (int nDev2 = 0; nDev2 < nCount2; nDev2++) {
                                if (nDev2 == nCount2 - 1) {
                                    nBottomHeight += layoutelement3.elements.get(nDev2).getWidth(false);
                                } else {
                                    nBottomHeight += layoutelement3.elements.get(nDev2).getWidth(true);
                                }
                            }
                        } else {
                            nBottomHeight = 0;
                        }

                        if (layoutelement3.bottomIndex < 2) {
                            if (aihtmlblock.vtRowHeight.get(nRowIndex + 1).intValue() < nBottomHeight) {
                                aihtmlblock.vtRowHeight.set(nRowIndex + 1, nBottomHeight);
                            }
                        } else {
                            vtRelate.add(Integer.valueOf(nRowIndex + 1));
                            vtRelate2.add(Integer.valueOf(layoutelement3.bottomIndex));
                            vtRelate3.add(Integer.valueOf(nBottomHeight));
                        }
                    } else {
                        // An empty span's continuation only needs one margin of height.
                        int nTopHeight = aihtmlblock.margin;
                        if (layoutelement3.bottomIndex < 2) {
                            if (aihtmlblock.vtRowHeight.get(nRowIndex + 1).intValue() < nTopHeight) {
                                aihtmlblock.vtRowHeight.set(nRowIndex + 1, nTopHeight);
                            }
                        } else {
                            vtRelate.add(Integer.valueOf(nRowIndex + 1));
                            vtRelate2.add(Integer.valueOf(layoutelement3.bottomIndex));
                            vtRelate3.add(Integer.valueOf(nTopHeight));
                        }
                    }
                }
            }
        }

        // Continuation cells were appended at the end of the row, so the row is re-sorted with
        // RowSpanOrderComparator.
        Collections.sort(vt, new RowSpanOrderComparator(this));
        // For each queued multi-row continuation, any shortfall between its needed height and the
        // rows it covers is spread over those rows, the integer remainder going to the last.
        // Example: rows 20, 20 and 30 against a need of 101 fall 31 short, so the rows grow by 10,
        // 10 and 31 - 20 = 11.
        for (int nSub = 0; nSub < vtRelate.size(); nSub++) {
            nGap = 0;
            for (int nSpanRow = vtRelate.get(nSub); nSpanRow < vtRelate.get(nSub) + vtRelate2.get(nSub); nSpanRow++) {
                nGap += aihtmlblock.vtRowHeight.get(nSpanRow).intValue();
            }
            if (nGap < vtRelate3.get(nSub)) {
                int nMargin = (vtRelate3.get(nSub) - nGap) / vtRelate2.get(nSub);
                for (int nSpanRow = vtRelate.get(nSub); nSpanRow < vtRelate.get(nSub) + vtRelate2.get(nSub); nSpanRow++) {
                    if (nSpanRow == vtRelate.get(nSub) + vtRelate2.get(nSub) - 1) {
                        aihtmlblock.vtRowHeight.set(nSpanRow, aihtmlblock.vtRowHeight.get(nSpanRow) + (vtRelate3.get(nSub) - nGap - (nMargin * (vtRelate2.get(nSub) - 1))));
                    } else {
                        aihtmlblock.vtRowHeight.set(nSpanRow, aihtmlblock.vtRowHeight.get(nSpanRow) + nMargin);
                    }
                }
            }
        }

        return vtTest;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast is unchecked and the original throwable, checked or not,
        // propagates unchanged; the RuntimeException return type is never produced and only lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    int m_nStepGB;
    int m_nStepMB;
    int m_allocCnt;
    String m_strEncrypt;
    /**
     * Blocks prepared by HtmlDataParsing, one per object name, searched again by the pagination
     * and output methods; no method of this class removes entries.
     */
    Vector<AIHtmlBlock> m_vtHtmlBlock;
    /**
     * Copied into each newly created block.
     */
    String m_cgiUrl;
    /**
     * Default style mask for object names without options; HTMLSTYLE_ALLPROP_MASK after
     * construction.
     */
    int m_htmlStyle;
    /**
     * Passed to the converter through setWidth, while m_imgRate goes through setHeight2; both
     * start at 100.
     */
    int m_fontRate;
    int m_imgRate;
    /**
     * Caps the height needed for a cut image's continuation in HtmlDataDevideRowSpan and is the
     * img_max_height default given to the converter.
     */
    int m_imgMaxHeight;
    /**
     * When false, images crossing a cut are not cut into pieces and stay whole in the part after
     * the cut.
     */
    boolean m_imgDevide;
    String m_aiHome;
}
