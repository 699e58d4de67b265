/*
 * Describes one placed layout object: its kind, its edges as left/top/right/bottom, its cell
 * address and spans, its text, a style index, format settings, optional link data, and optional
 * char-shape indices for each character. setTextLineInfo turns the text into a list of
 * TextParagraph objects. Each paragraph holds TextRun pieces, and each run carries one char-shape
 * index, either the style's single char shape or runs cut from subCharShapes. That list is built
 * at most once per object and is then passed to a TextHandler routine chosen by the style's
 * lineWrap flag or the paragraph shape's wordWrap value. The static overload does the same for a
 * loose string and may first apply the style's display format.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterObject
{
    protected int               objType;
    protected int               objLeft;
    /**
     * Edges are absolute coordinates; width and height are derived as right minus left and bottom
     * minus top.
     */
    protected int               objTop;
    /**
     * The constructors store their width and height arguments here unchanged, so those arguments
     * act as right and bottom coordinates rather than sizes.
     */
    protected int               objRight;
    protected int               objBottom;
    /**
     * Cell address and spans default to 0 and 1 until setAddress is called.
     */
    protected int               colAddr;
    protected int               colSpan;
    protected int               rowAddr;
    protected int               rowSpan;
    protected String            objText;
    protected String            objName;
    protected int               objStyle;
    protected int               formatType;
    protected String            strFormat; 
    /**
     * One char-shape index per character of objText, looked up by character position; null means
     * the whole text uses the style's char shape.
     */
    protected List<Integer>     subCharShapes;
    /**
     * Created on the first setLinkInfo call; getLinkInfo requires it to exist.
     */
    protected Map<String, String>       linkInfo;   
    /**
     * Null until setTextLineInfo builds it; a list passed to the second constructor is kept, and
     * no rebuild happens.
     */
    protected List<TextParagraph> listTextLineInfo;
    /**
     * When true, setTextLineInfo ignores subCharShapes and gives every run the style's char shape.
     */
    public boolean                isFormatChanged;
    /**
     * Package-private; when true, setTextLineInfo returns without touching the text.
     */
    boolean                       isPageVar;
    
    public InterObject(final int type, final int x, final int y, final int width, final int height, final int style, final String objName, final String objText) {
        this.colAddr = 0;
        this.colSpan = 1;
        this.rowAddr = 0;
        this.rowSpan = 1;
        this.subCharShapes = null;
        this.formatType = 0;
        this.strFormat = "";
        this.isPageVar = false;
        this.objType = type;
        this.objLeft = x;
        this.objTop = y;
        this.objRight = width;
        this.objBottom = height;
        this.objText = objText;
        this.objName = objName;
        this.objStyle = style;
        this.listTextLineInfo = null;
        this.isFormatChanged = false;
    }
    
    /**
     * Same as the first constructor, but takes a prebuilt paragraph list.
     */
    public InterObject(final int type, final int x, final int y, final int width, final int height, final int style, final String objName, final String objText, final List<TextParagraph> listTextLineInfo) {
        this.colAddr = 0;
        this.colSpan = 1;
        this.rowAddr = 0;
        this.rowSpan = 1;
        this.subCharShapes = null;
        this.formatType = 0;
        this.strFormat = "";
        this.isPageVar = false;
        this.objType = type;
        this.objLeft = x;
        this.objTop = y;
        this.objRight = width;
        this.objBottom = height;
        this.objText = objText;
        this.objName = objName;
        this.objStyle = style;
        this.listTextLineInfo = listTextLineInfo;
        this.isFormatChanged = false;
    }
    
    public int getType() {
        return this.objType;
    }
    
    public int getFormatType() {
        return this.formatType;
    }
    
    public void setFormatType(final int a_formatType) {
        this.formatType = a_formatType;
    }
    
    public String getStrFormat() {
        return this.strFormat;
    }
    
    public void setStrFormat(final String a_strFormat) {
        this.strFormat = a_strFormat;
    }
    
    public int getLeft() {
        return this.objLeft;
    }
    
    public int getTop() {
        return this.objTop;
    }
    
    public int getRight() {
        return this.objRight;
    }
    
    public int getBottom() {
        return this.objBottom;
    }
    
    public int getWidth() {
        // Negative when the right edge lies left of the left edge, since no order is enforced.
        return this.objRight - this.objLeft;
    }
    
    public int getHeight() {
        return this.objBottom - this.objTop;
    }
    
    /**
     * Moves all four edges, so the size is kept. Example: (10,20)-(60,40) moved by (5,-5) becomes
     * (15,15)-(65,35).
     */
    public void movePosition(final int xPos, final int yPos) {
        this.objLeft += xPos;
        this.objRight += xPos;
        this.objTop += yPos;
        this.objBottom += yPos;
    }
    
    public void setLeft(final int xPos) {
        this.objLeft = xPos;
    }
    
    public void setRight(final int xPos) {
        this.objRight = xPos;
    }
    
    public void setTop(final int yPos) {
        this.objTop = yPos;
    }
    
    public void setBottom(final int yPos) {
        this.objBottom = yPos;
    }
    
    public void setHeight(final int height) {
        // Keeps the top edge fixed and moves only the bottom; setWidth likewise keeps the left
        // edge.
        this.objBottom = this.objTop + height;
    }
    
    public void setWidth(final int width) {
        this.objRight = this.objLeft + width;
    }
    
    public void setAddress(final int colAddr, final int colSpan, final int rowAddr, final int rowSpan) {
        this.colAddr = colAddr;
        this.colSpan = colSpan;
        this.rowAddr = rowAddr;
        this.rowSpan = rowSpan;
    }
    
    public int getColAddr() {
        return this.colAddr;
    }
    
    public int getColSpan() {
        return this.colSpan;
    }
    
    public int getRowAddr() {
        return this.rowAddr;
    }
    
    public int getRowSpan() {
        return this.rowSpan;
    }
    
    public void setType(final int type) {
        this.objType = type;
    }
    
    public String getObjectName() {
        return this.objName;
    }
    
    public void setObjectName(final String objName) {
        this.objName = objName;
    }
    
    public int getStyle() {
        return this.objStyle;
    }
    
    public void setStyle(final int style) {
        this.objStyle = style;
    }
    
    public String getObjectText() {
        return this.objText;
    }
    
    public void setObjectText(final String text) {
        this.objText = text;
    }
    
    /**
     * Unlike the constructors, this takes an origin plus a size and computes the right and bottom
     * edges.
     */
    public void setPosition(final int x, final int y, final int width, final int height) {
        this.objLeft = x;
        this.objTop = y;
        this.objRight = this.objLeft + width;
        this.objBottom = this.objTop + height;
    }
    
    public void setLinkInfo(final Map<String, String> m) {
        // The first call copies m; later calls merge into the existing map, and keys from m
        // overwrite earlier ones.
        if (this.linkInfo == null) {
            this.linkInfo = new HashMap<String, String>(m);
        }
        else {
            this.linkInfo.putAll(m);
        }
        for (final String k : this.linkInfo.keySet()) {
            this.linkInfo.get(k);
        }
    }
    
    public boolean isLinkInfo() {
        if (this.linkInfo == null) {
            return false;
        }
        return true;
    }
    
    public String getLinkInfo(final String key) {
        // Throws NullPointerException if setLinkInfo was never called; check isLinkInfo first.
        return this.linkInfo.get(key);
    }
    
    public List<Integer> getSubCharShapes() {
        // Creates an empty list on first access, so isSubCharShapes returns true after this call
        // even when no shapes were added.
        if (this.subCharShapes == null) {
            this.subCharShapes = new ArrayList<Integer>();
        }
        return this.subCharShapes;
    }
    
    // splits the text into runs of equal char shape; each line break becomes its own run
    public void getSubCharShapes(final List<String> texts, final List<Integer> charShapes) {
        int startPos = 0;
        int endPos = 0;
        final int maxCount = this.objText.length();
        int startFontStyle = 0;
        int fontStyle = 0;
        int lineBreakPos = -999;
        int pos = 0;
        while (pos < maxCount) {
            startPos = pos;
            if ((lineBreakPos = AIFunction.stringBreak(this.objText, "\r\n", pos)) == -1) {
                endPos = maxCount;
            }
            else {
                endPos = lineBreakPos;
            }
            fontStyle = this.subCharShapes.get(pos);
            for (int j = pos + 1; j < endPos; ++j) {
                startFontStyle = this.subCharShapes.get(j);
                if (fontStyle != startFontStyle) {
                    texts.add(this.objText.substring(startPos, j));
                    charShapes.add(fontStyle);
                    startFontStyle = (fontStyle = startFontStyle);
                    startPos = j;
                }
            }
            // Skips an empty run, as when a line begins right at a break.
            if (startPos != endPos) {
                texts.add(this.objText.substring(startPos, endPos));
                charShapes.add(fontStyle);
            }
            if (lineBreakPos == -1) {
                break;
            }
            final int breakPos = lineBreakPos;
            // A "\r\n" pair is emitted as a single break run, and that run takes the shape at its
            // first character.
            if (this.objText.charAt(lineBreakPos) == '\r' && lineBreakPos + 1 < maxCount && this.objText.charAt(lineBreakPos + 1) == '\n') {
                ++lineBreakPos;
            }
            pos = lineBreakPos + 1;
            texts.add(this.objText.substring(breakPos, pos));
            charShapes.add(this.subCharShapes.get(breakPos));
        }
    }
    
    public boolean isSubCharShapes() {
        if (this.subCharShapes != null) {
            return true;
        }
        return false;
    }
    
    public void setTextLineInfo(final AIStyleInfo styleInfo) {
        // The page-variable case leaves text, shapes and paragraphs untouched.
        if (this.isPageVar) {
            return;
        }
        if (this.objText.indexOf("\r") != -1) {
            if (this.subCharShapes != null) {
                // Scanning backwards means each removal leaves the indexes still to be checked
                // unshifted. The size check skips positions past the end of a shorter list.
                // Example: "a\r\nb" with shapes 1,1,1,2 loses index 2 and becomes 1,1,2 for
                // "a\nb".
                for (int i = this.objText.length() - 1; i > 0; --i) {
                    if (this.objText.charAt(i) == '\n' && this.objText.charAt(i - 1) == '\r' && i < this.subCharShapes.size()) {
                        this.subCharShapes.remove(i);
                    }
                }
            }
            // After these two replacements every line break is a single '\n', and objText itself
            // is changed.
            this.objText = this.objText.replaceAll("\r\n", "\n");
            this.objText = this.objText.replaceAll("\r", "\n");
        }
        final int maxCount = this.objText.length();
        // Builds the list only once; text changes made after the first call do not rebuild it.
        // Empty text leaves the list null.
        if (this.listTextLineInfo == null && maxCount != 0) {
            this.listTextLineInfo = new ArrayList<TextParagraph>();
            final AIObjectStyle objStyle = styleInfo.getObjectStyle(this.objStyle);
            // Each paragraph gets at most one run, carrying the style's char shape.
            if (this.subCharShapes == null || this.isFormatChanged) {
                int lineBreakPos = -999;
                int pos = 0;
                while (pos < maxCount) {
                    final TextParagraph para = new TextParagraph();
                    this.listTextLineInfo.add(para);
                    final TextRun run = new TextRun();
                    run.style = objStyle.charShape;
                    if ((lineBreakPos = AIFunction.stringBreak(this.objText, "\r\n", pos)) == -1) {
                        run.text = this.objText.substring(pos);
                        if (run.text.length() != 0) {
                            // An empty line yields a paragraph with no runs.
                            para.addRun(run);
                        }
                        break;
                    }
                    run.text = this.objText.substring(pos, lineBreakPos);
                    if (run.text.length() != 0) {
                        para.addRun(run);
                    }
                    // Advances to the '\n' and starts the next paragraph after it. Every paragraph
                    // that ended at a break is marked wrapped; one that reaches the text end is
                    // not. A trailing "\n" adds no empty final paragraph.
                    for (pos = lineBreakPos; this.objText.charAt(lineBreakPos) != '\n'; ++lineBreakPos) {}
                    pos = lineBreakPos + 1;
                    para.wrapped = true;
                }
            }
            else {
                // Same run splitting as getSubCharShapes, but runs go into paragraphs and the
                // break characters are not emitted.
                int startFontStyle = 0;
                int fontStyle = 0;
                int startPos = 0;
                int lineBreakPos = -999;
                int pos = 0;
                while (pos < maxCount) {
                    final TextParagraph para = new TextParagraph();
                    this.listTextLineInfo.add(para);
                    int lineBreakPos2 = -999;
                    startPos = pos;
                    if ((lineBreakPos = AIFunction.stringBreak(this.objText, "\r\n", pos)) == -1) {
                        lineBreakPos2 = maxCount;
                    }
                    else {
                        lineBreakPos2 = lineBreakPos;
                    }
                    // Shape lookups use positions in the normalized text, which the removals above
                    // keep in line with subCharShapes.
                    fontStyle = this.subCharShapes.get(pos);
                    for (int j = pos + 1; j < lineBreakPos2; ++j) {
                        startFontStyle = this.subCharShapes.get(j);
                        if (fontStyle != startFontStyle) {
                            final TextRun run2 = new TextRun();
                            run2.style = fontStyle;
                            run2.text = this.objText.substring(startPos, j);
                            if (run2.text.length() != 0) {
                                para.addRun(run2);
                            }
                            startFontStyle = (fontStyle = startFontStyle);
                            startPos = j;
                        }
                    }
                    if (startPos != lineBreakPos2) {
                        final TextRun run2 = new TextRun();
                        run2.style = fontStyle;
                        run2.text = this.objText.substring(startPos, lineBreakPos2);
                        if (run2.text.length() != 0) {
                            para.addRun(run2);
                        }
                    }
                    if (lineBreakPos == -1) {
                        break;
                    }
                    while (this.objText.charAt(lineBreakPos) != '\n') {
                        ++lineBreakPos;
                    }
                    pos = lineBreakPos + 1;
                    para.wrapped = true;
                }
            }
            // With lineWrap set, lineWrapTextEx gets the box width. Otherwise the paragraph
            // shape's wordWrap picks the routine: 1 → trunkText, 2 → wordWrapText, anything else →
            // initTextLineInfo, which takes no width.
            if (objStyle.lineWrap) {
                TextHandler.lineWrapTextEx(this.objRight - this.objLeft, this.objStyle, styleInfo, this.listTextLineInfo);
            }
            else {
                final AIParaShape paraInfo = styleInfo.getParaShape(objStyle.paraShape);
                if (paraInfo.wordWrap == 1) {
                    TextHandler.trunkText(this.objRight - this.objLeft, this.objStyle, styleInfo, this.listTextLineInfo);
                }
                else if (paraInfo.wordWrap == 2) {
                    TextHandler.wordWrapText(this.objRight - this.objLeft, this.objStyle, styleInfo, this.listTextLineInfo);
                }
                else {
                    TextHandler.initTextLineInfo(this.objStyle, styleInfo, this.listTextLineInfo);
                }
            }
        }
    }
    
    /**
     * Appends to the caller's list without clearing it, and returns early for empty text. Line
     * breaks are normalized in a local copy only, and subCharShapes is not adjusted, so it must
     * already match the normalized text.
     */
    public static void setTextLineInfo(final int width, int objStyle, String _text, final List<Integer> subCharShapes, final List<TextParagraph> listTextLineInfo, final AIStyleInfo styleInfo) {
        if (_text.indexOf("\r") != -1) {
            final String temp = _text.replaceAll("\r\n", "\n");
            _text = temp.replaceAll("\r", "\n");
        }
        final int maxCount = _text.length();
        if (maxCount == 0) {
            return;
        }
        final AIObjectStyle _objStyle = styleInfo.getObjectStyle(objStyle);
        if (subCharShapes == null) {
            String _decimalRound = styleInfo.request.getParam("decimal_round");
            String _skipDecimalPoint = styleInfo.request.getParam("skip_Decimal_Point");
            // Anything other than exactly "true" or "false" becomes "false" before being parsed to
            // Boolean.
            if (!_decimalRound.equals("true") && !_decimalRound.equals("false")) {
                _decimalRound = "false";
            }
            if (!_skipDecimalPoint.equals("true") && !_skipDecimalPoint.equals("false")) {
                _skipDecimalPoint = "false";
            }
            String _lang = styleInfo.request.getRequest().getHeader("Accept-Language");
            if (_lang == null) {
                // Without an Accept-Language header, "ko-KR" is passed to AIFunction.getLocale.
                _lang = "ko-KR";
            }
            final AITextFormat _format = new AITextFormat(Boolean.valueOf(_decimalRound), Boolean.valueOf(_skipDecimalPoint), AIFunction.getLocale(_lang));
            // The text is reformatted only when defineFormat returns nonzero. With format type 1
            // and enableChangeFormat, a style with the changed displayFormat replaces objStyle,
            // and that new index is what the wrapping call receives. _objStyle was read before
            // this change, so the charShape and lineWrap values still come from the original
            // style.
            if (_format.defineFormat(styleInfo.getDisplayFormat(objStyle)) != 0) {
                _text = _format.getTextFormat(_text);
                if (_format.getFormatType() == 1 && _format.enableChangeFormat) {
                    final Map<String, String> changeStyle = new HashMap<String, String>(1);
                    changeStyle.put("displayFormat", _format.getChangedFormat());
                    objStyle = styleInfo.changeObjectProperty(objStyle, changeStyle);
                }
            }
            int lineBreakPos = -999;
            int pos = 0;
            while (pos < maxCount) {
                final TextParagraph para = new TextParagraph();
                listTextLineInfo.add(para);
                final TextRun run = new TextRun();
                // Each paragraph gets at most one run with the original style's char shape; the
                // split into paragraphs matches the instance method.
                run.style = _objStyle.charShape;
                if ((lineBreakPos = AIFunction.stringBreak(_text, "\r\n", pos)) == -1) {
                    run.text = _text.substring(pos);
                    if (run.text.length() != 0) {
                        para.addRun(run);
                    }
                    break;
                }
                run.text = _text.substring(pos, lineBreakPos);
                if (run.text.length() != 0) {
                    para.addRun(run);
                }
                for (pos = lineBreakPos; _text.charAt(lineBreakPos) != '\n'; ++lineBreakPos) {}
                pos = lineBreakPos + 1;
                para.wrapped = true;
            }
        }
        else {
            int startFontStyle = 0;
            int fontStyle = 0;
            int startPos = 0;
            int lineBreakPos = -999;
            int pos = 0;
            while (pos < maxCount) {
                final TextParagraph para = new TextParagraph();
                listTextLineInfo.add(para);
                int lineBreakPos2 = -999;
                startPos = pos;
                if ((lineBreakPos = AIFunction.stringBreak(_text, "\r\n", pos)) == -1) {
                    lineBreakPos2 = maxCount;
                }
                else {
                    lineBreakPos2 = lineBreakPos;
                }
                // Runs split where consecutive shape indexes differ, as in getSubCharShapes, but
                // break characters are not emitted.
                fontStyle = subCharShapes.get(pos);
                for (int j = pos + 1; j < lineBreakPos2; ++j) {
                    startFontStyle = subCharShapes.get(j);
                    if (fontStyle != startFontStyle) {
                        final TextRun run2 = new TextRun();
                        run2.style = fontStyle;
                        run2.text = _text.substring(startPos, j);
                        if (run2.text.length() != 0) {
                            para.addRun(run2);
                        }
                        startFontStyle = (fontStyle = startFontStyle);
                        startPos = j;
                    }
                }
                if (startPos != lineBreakPos2) {
                    final TextRun run2 = new TextRun();
                    run2.style = fontStyle;
                    run2.text = _text.substring(startPos, lineBreakPos2);
                    if (run2.text.length() != 0) {
                        para.addRun(run2);
                    }
                }
                if (lineBreakPos == -1) {
                    break;
                }
                while (_text.charAt(lineBreakPos) != '\n') {
                    ++lineBreakPos;
                }
                pos = lineBreakPos + 1;
                para.wrapped = true;
            }
        }
        // Same wrapping choice as the instance method, using the width argument and the possibly
        // changed objStyle.
        if (_objStyle.lineWrap) {
            TextHandler.lineWrapTextEx(width, objStyle, styleInfo, listTextLineInfo);
        }
        else {
            final AIParaShape paraInfo = styleInfo.getParaShape(_objStyle.paraShape);
            if (paraInfo.wordWrap == 1) {
                TextHandler.trunkText(width, objStyle, styleInfo, listTextLineInfo);
            }
            else if (paraInfo.wordWrap == 2) {
                TextHandler.wordWrapText(width, objStyle, styleInfo, listTextLineInfo);
            }
            else {
                TextHandler.initTextLineInfo(objStyle, styleInfo, listTextLineInfo);
            }
        }
    }
}
