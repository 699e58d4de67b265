package com.valtator.html;

import com.valtator.manager.AIBorderShape;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIFunction;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Applies a CSS-like inline style string to an AIObjectStyle, registering new paragraph, character
 * and border shapes with the current block's styleInfo.
 */
public final class HtmlConverter {
    private AIreqres reqres;
    private Logger logger;
    private double scale;
    private Vector<ReportCell> blocks;
    private AIHtmlBlock block;
    private Map<String, Integer> styleIndexes;
    /**
     * Bit mask of which style groups are applied: 0x1 vertical align, 0x2 text align, 0x4 font
     * size, 0x8 font family, 0x10 bold, 0x20 italic, 0x40 underline, 0x80 color, 0x200 borders.
     */
    private int styleFlags;

    private int baseFontSize;

/**
 * A null or empty style leaves os untouched. Otherwise a character shape is always rebuilt and
 * registered, even when no recognised attribute is found.
 */
private void applyInlineStyle(String style, AIObjectStyle os, boolean useMappedStyle)
{
    if ((style == null) || (style.length() == 0)) {
        return;
    }
    Map attrs = new HashMap();

    String[] pair;
    // Only a string with exactly one "=" yields an attribute; any other count leaves the map
    // empty.
    if ((pair = style.split("=")).length == 2) {
        attrs.put(pair[0].trim().toLowerCase(), pair[1].trim());
    }

    String tmp;
    // Font shorthand tokens are read left to right, so a later token overrides an earlier one of
    // the same kind.
    if ((tmp = (String)attrs.get("font")) != null) {
        String[] fonts = tmp.split(" ");
        for (int i = 0; i < fonts.length; i++) {
            tmp = fonts[i].trim().toLowerCase();
            if (tmp.equals("")) continue;
            if (tmp.equals("italic")) {
                attrs.put("font-style", tmp);
            }
            else if ((tmp.indexOf("px") != -1) || (tmp.indexOf("pt") != -1) || (tmp.indexOf("em") != -1)) {
                // A size with a line height keeps only the size, e.g. "12px/1.5" gives "12px".
                attrs.put("font-size", tmp.split("/")[0]);
            }
            else if (tmp.equals("bold")) {
                attrs.put("font-weight", tmp);
            }
            else if ((tmp.equals("700")) || (tmp.equals("800")) || (tmp.equals("900"))) {
                attrs.put("font-weight", "700");
            }
            else if ((tmp.equals("small-caps")) || (tmp.equals("normal")) || 
                (tmp.equals("oblique")) || (tmp.equals("xx-small")) || (tmp.equals("x-small")) || (tmp.equals("small")) || (tmp.equals("medium")) || (tmp.equals("large")) || 
                (tmp.equals("x-large")) || (tmp.equals("xx-large")) || (tmp.equals("smaller")) || (tmp.equals("larger")) || (tmp.equals("inherit"))) continue;
            // only a quoted or comma-separated family list is taken as the font family
            else if ((tmp.indexOf(",") != -1) || (tmp.indexOf("\"") != -1) || (tmp.indexOf("'") != -1))
            {
                // The family keeps its original case; only a token holding a comma or quote
                // counts, so a bare unquoted name is ignored.
                attrs.put("font-family", fonts[i].trim());
            }
        }
    }

    if ((this.styleFlags & 0x2) == 2) {
        String align = (String)attrs.get("text-align");
        if ((align != null) && (!align.equalsIgnoreCase("auto")))
        {
            // A value other than left, center or right still registers an unchanged copy of the
            // paragraph shape.
            AIParaShape ai = new AIParaShape(this.block.styleInfo.getParaShape(os.getParaShape()));
            if (align.equalsIgnoreCase("left")) {
                ai.setAlign(0);
            }
            else if (align.equalsIgnoreCase("center")) {
                ai.setAlign(1);
            }
            else if (align.equalsIgnoreCase("right")) {
                ai.setAlign(2);
            }

            os.setParaShape(this.block.styleInfo.addParaShape(ai));
        }
    }
    if ((this.styleFlags & 0x1) == 1) {
        String valign = (String)attrs.get("vertical-align");
        if ((valign != null) && (!valign.equalsIgnoreCase("auto"))) {
            // Any value other than the top or bottom forms, such as "middle" or "baseline", maps
            // to 1.
            if ((valign.equalsIgnoreCase("top")) || (valign.equalsIgnoreCase("text-top")))
            {
                os.setVertAlign(0);
            } else if ((valign.equalsIgnoreCase("bottom")) || (valign.equalsIgnoreCase("text-bottom")))
            {
                os.setVertAlign(2);
            } else
            {
                os.setVertAlign(1);
            }
        }
    }
    AICharShape ai = new AICharShape(this.block.styleInfo.getCharShape(os.getCharShape()));
    if ((this.styleFlags & 0x4) == 4) {
        String fontSize = (String)attrs.get("font-size");
        if (fontSize != null)
        {
            // This is integer arithmetic, so the division truncates: 13pt with baseFontSize 150
            // gives 1950 / 100 = 19.
            ai.setHeight(Math.round(parseLength(fontSize) * this.baseFontSize / 100));
        }
    }if ((this.styleFlags & 0x8) == 8) {
        String fontFace = (String)attrs.get("font-family");
        if (fontFace != null) {
            // Quotes are stripped and only the first family of a list is used, e.g. "'Arial',
            // serif" gives Arial. An empty result is not registered.
            if (fontFace.substring(0, 1).equals("\"")) {
                fontFace = fontFace.replaceAll("\"", "");
            }
            if (fontFace.substring(0, 1).equals("'")) {
                fontFace = fontFace.replaceAll("'", "");
            }
            if (fontFace.indexOf(",") != -1) {
                fontFace = fontFace.substring(0, fontFace.indexOf(","));
            }
            if (!fontFace.equals("")) {
                ai.setFontFace(this.block.styleInfo.addFontFace(fontFace));
            }
        }
    }
    if ((this.styleFlags & 0x80) == 128) {
        String color = (String)attrs.get("color");
        if (color != null) {
            ai.setFontColor(parseColor(ai.getFontColor(), color));
        }
    }
    if ((this.styleFlags & 0x20) == 32) {
        String italic = (String)attrs.get("font-style");
        if (italic != null) {
            if (italic.equalsIgnoreCase("italic")) {
                ai.setItalic(true);
            }
            else if (italic.equalsIgnoreCase("normal")) {
                ai.setItalic(false);
            }
        }
    }
    if ((this.styleFlags & 0x10) == 16) {
        String bold = (String)attrs.get("font-weight");
        if (bold != null) {
            // Only 700 or "bold" set bold; any other weight, including "600", clears it.
            if (bold.equals("700")) {
                ai.setBold(true);
            }
            else if (bold.equalsIgnoreCase("bold")) {
                ai.setBold(true);
            }
            else
            {
                ai.setBold(false);
            }
        }
    }
    if ((this.styleFlags & 0x40) == 64) {
        String underline = (String)attrs.get("text-decoration");
        if (underline != null) {
            // Any text-decoration other than "underline" clears underline.
            if (underline.equalsIgnoreCase("underline")) {
                ai.setUnderline(true);
            }
            else
            {
                ai.setUnderline(false);
            }
        }
    }
    os.setCharShape(this.block.styleInfo.addCharShape(ai));
    String style_attr;
    String width_attr;
    String color_attr;
    if ((this.styleFlags & 0x200) == 512)
    {
        style_attr = (String)attrs.get("border");
        // Border "0" returns here, after the character shape has already been registered, so no
        // side is touched.
        if ("0".equals(style_attr)) {
            return;
        }
        if (style_attr != null) {
            // A numeric border overwrites any border-left, -top, -right or -bottom given in the
            // same style with "Npx solid black".
            attrs.put("border-left", new StringBuilder(String.valueOf(style_attr)).append("px solid").append(" black").toString());
            attrs.put("border-top", new StringBuilder(String.valueOf(style_attr)).append("px solid").append(" black").toString());
            attrs.put("border-right", new StringBuilder(String.valueOf(style_attr)).append("px solid").append(" black").toString());
            attrs.put("border-bottom", new StringBuilder(String.valueOf(style_attr)).append("px solid").append(" black").toString());
        }
        if ((tmp = (String)attrs.get("border-left")) != null) {
            String[] borders = tmp.split(" ");
            for (int i = 0; i < borders.length; i++) {
                tmp = borders[i].trim().toLowerCase();
                // Tokens starting with "#" are colors, tokens with px, pt or em are widths, known
                // keywords are styles, and any other word, such as "red", is taken as a color.
                if (tmp.substring(0, 1).equals("#"))
                    attrs.put("border-left-color", tmp);
                else if ((tmp.indexOf("px") != -1) || (tmp.indexOf("pt") != -1) || (tmp.indexOf("em") != -1))
                    attrs.put("border-left-width", tmp);
                else if ((tmp.equals("none")) || (tmp.equals("hidden")) || 
                    (tmp.equals("dotted")) || (tmp.equals("dashed")) || (tmp.equals("solid")) || 
                    (tmp.equals("double")) || (tmp.equals("groove") | tmp.equals("ridge")) || (tmp.equals("inset")) || 
                    (tmp.equals("outset")) || (tmp.equals("inherit")))
                    attrs.put("border-left-style", tmp);
                else if (tmp.equals("thin"))
                    attrs.put("border-left-width", "0.5pt");
                else if (tmp.equals("medium"))
                    attrs.put("border-left-width", "1.0pt");
                else if (tmp.equals("tick"))
                    attrs.put("border-left-width", "2.0pt");
                else
                    attrs.put("border-left-color", tmp);
            }
        }
        style_attr = (String)attrs.get("border-left-style");
        width_attr = (String)attrs.get("border-left-width");
        color_attr = (String)attrs.get("border-left-color");

        // A side gets a new border shape only when a style keyword was found; a width or color
        // alone is ignored.
        if (style_attr != null) {
            AIBorderShape shape = new AIBorderShape(this.block.styleInfo.getBorderShape(os.getLeftBorderShape()));
            shape.setType(parseBorderType(shape.getType(), style_attr));
            shape.setWidth(parseLength(shape.getWidth(), width_attr));
            shape.setColor(parseColor(shape.getColor(), color_attr));
            os.setLeftBorderShape(this.block.styleInfo.addBorderShape(shape));
        }
        if ((tmp = (String)attrs.get("border-top")) != null) {
            String[] borders = tmp.split(" ");
            for (int i = 0; i < borders.length; i++) {
                tmp = borders[i].trim().toLowerCase();
                if (tmp.substring(0, 1).equals("#"))
                    attrs.put("border-top-color", tmp);
                else if ((tmp.indexOf("px") != -1) || (tmp.indexOf("pt") != -1) || (tmp.indexOf("em") != -1))
                    attrs.put("border-top-width", tmp);
                else if ((tmp.equals("none")) || (tmp.equals("hidden")) || 
                    (tmp.equals("dotted")) || (tmp.equals("dashed")) || (tmp.equals("solid")) || 
                    (tmp.equals("double")) || (tmp.equals("groove") | tmp.equals("ridge")) || (tmp.equals("inset")) || 
                    (tmp.equals("outset")) || (tmp.equals("inherit")))
                    attrs.put("border-top-style", tmp);
                else if (tmp.equals("thin"))
                    attrs.put("border-top-width", "0.5pt");
                else if (tmp.equals("medium"))
                    attrs.put("border-top-width", "1.0pt");
                else if (tmp.equals("tick"))
                    attrs.put("border-top-width", "2.0pt");
                else
                    attrs.put("border-top-color", tmp);
            }
        }
        style_attr = (String)attrs.get("border-top-style");
        width_attr = (String)attrs.get("border-top-width");
        color_attr = (String)attrs.get("border-top-color");

        if (style_attr != null) {
            AIBorderShape shape = new AIBorderShape(this.block.styleInfo.getBorderShape(os.getTopBorderShape()));
            shape.setType(parseBorderType(shape.getType(), style_attr));
            shape.setWidth(parseLength(shape.getWidth(), width_attr));
            shape.setColor(parseColor(shape.getColor(), color_attr));
            os.setTopBorderShape(this.block.styleInfo.addBorderShape(shape));
        }
        if ((tmp = (String)attrs.get("border-right")) != null) {
            String[] borders = tmp.split(" ");
            for (int i = 0; i < borders.length; i++) {
                tmp = borders[i].trim().toLowerCase();
                if (tmp.substring(0, 1).equals("#"))
                    attrs.put("border-right-color", tmp);
                else if ((tmp.indexOf("px") != -1) || (tmp.indexOf("pt") != -1) || (tmp.indexOf("em") != -1))
                    attrs.put("border-right-width", tmp);
                else if ((tmp.equals("none")) || (tmp.equals("hidden")) || 
                    (tmp.equals("dotted")) || (tmp.equals("dashed")) || (tmp.equals("solid")) || 
                    (tmp.equals("double")) || (tmp.equals("groove") | tmp.equals("ridge")) || (tmp.equals("inset")) || 
                    (tmp.equals("outset")) || (tmp.equals("inherit")))
                    attrs.put("border-right-style", tmp);
                else if (tmp.equals("thin"))
                    attrs.put("border-right-width", "0.5pt");
                else if (tmp.equals("medium"))
                    attrs.put("border-right-width", "1.0pt");
                else if (tmp.equals("tick"))
                    attrs.put("border-right-width", "2.0pt");
                else
                    attrs.put("border-right-color", tmp);
            }
        }
        style_attr = (String)attrs.get("border-right-style");
        width_attr = (String)attrs.get("border-right-width");
        color_attr = (String)attrs.get("border-right-color");

        if (style_attr != null) {
            AIBorderShape shape = new AIBorderShape(this.block.styleInfo.getBorderShape(os.getRightBorderShape()));
            shape.setType(parseBorderType(shape.getType(), style_attr));
            shape.setWidth(parseLength(shape.getWidth(), width_attr));
            shape.setColor(parseColor(shape.getColor(), color_attr));
            os.setRightBorderShape(this.block.styleInfo.addBorderShape(shape));
        }
        if ((tmp = (String)attrs.get("border-bottom")) != null) {
            String[] borders = tmp.split(" ");
            for (int i = 0; i < borders.length; i++) {
                tmp = borders[i].trim().toLowerCase();
                if (tmp.substring(0, 1).equals("#"))
                    attrs.put("border-bottom-color", tmp);
                else if ((tmp.indexOf("px") != -1) || (tmp.indexOf("pt") != -1) || (tmp.indexOf("em") != -1))
                    attrs.put("border-bottom-width", tmp);
                else if ((tmp.equals("none")) || (tmp.equals("hidden")) || 
                    (tmp.equals("dotted")) || (tmp.equals("dashed")) || (tmp.equals("solid")) || 
                    (tmp.equals("double")) || (tmp.equals("groove") | tmp.equals("ridge")) || (tmp.equals("inset")) || 
                    (tmp.equals("outset")) || (tmp.equals("inherit")))
                    attrs.put("border-bottom-style", tmp);
                else if (tmp.equals("thin"))
                    attrs.put("border-bottom-width", "0.5pt");
                else if (tmp.equals("medium"))
                    attrs.put("border-bottom-width", "1.0pt");
                else if (tmp.equals("tick"))
                    attrs.put("border-bottom-width", "2.0pt");
                else
                    attrs.put("border-bottom-color", tmp);
            }
        }
        style_attr = (String)attrs.get("border-bottom-style");
        width_attr = (String)attrs.get("border-bottom-width");
        color_attr = (String)attrs.get("border-bottom-color");

        if (style_attr != null) {
            AIBorderShape shape = new AIBorderShape(this.block.styleInfo.getBorderShape(os.getBottomBorderShape()));
            shape.setType(parseBorderType(shape.getType(), style_attr));
            shape.setWidth(parseLength(shape.getWidth(), width_attr));
            shape.setColor(parseColor(shape.getColor(), color_attr));
            os.setBottomBorderShape(this.block.styleInfo.addBorderShape(shape));
        }
    }
}

    /**
     * Trims each comma-separated item and drops the trailing comma, e.g. "a , b" gives "a,b".
     */
    private static String normalizeCommaList(String list) {
        String[] values = list.split(",");
        StringBuffer buffer = new StringBuffer();
        for (String value : values) {
            buffer.append(value.trim());
            buffer.append(",");
        }
        return buffer.toString().substring(0, buffer.length() - 1);
    }

    /**
     * Collapses runs of spaces; splitting on a single space yields empty tokens, which are
     * skipped, e.g. "a  b" gives "a b".
     */
    private static String expandShorthand(String list) {
        String[] values = list.split(" ");
        StringBuffer buffer = new StringBuffer();
        for (String value : values) {
            if (!value.equals("")) {
                buffer.append(value.trim());
                buffer.append(" ");
            }
        }
        return buffer.toString().substring(0, buffer.length() - 1);
    }

    /**
     * Null or empty keeps the current type. Anything other than none, dashed, dotted or double,
     * including hidden or groove, becomes 1.
     */
    private static int parseBorderType(int currentType, String type) {
        int shapeType = currentType;
        if ((type != null) && (!type.equals(""))) {
            if (type.equals("none")) {
                shapeType = 0;
            } else if (type.equals("dashed")) {
                shapeType = 2;
            } else if (type.equals("dotted")) {
                shapeType = 3;
            } else if (type.equals("double")) {
                shapeType = 8;
            } else {
                shapeType = 1;
            }

        }

        return shapeType;
    }

    /**
     * pt is used as is, em is scaled by 720/254, and px or a bare number is divided by scale. Null
     * or empty keeps currentWidth before the final rounding.
     */
    private double parseLength(double currentWidth, String width)
    {
        double lineWidth = currentWidth;
        double effWidth = 0.0D;
        if ((width != null) && (!width.equals(""))) {
            if (width.indexOf("pt") != -1)
                lineWidth = Double.parseDouble(width.replace("pt", ""));
            else if (width.indexOf("em") != -1)
                lineWidth = Double.parseDouble(width.replace("em", "")) * 720.0D / 254.0D;
            else {
                lineWidth = AIFunction.atoi(width) / this.scale;
            }

        }

        // Rounds up and then subtracts one, with a floor of 0: 3.0 gives round(3.49999) - 1 = 2,
        // and 2.3 gives round(2.79999) - 1 = 2.
        if ((effWidth = Math.round(lineWidth + 0.49999D) - 1.0D) < 0.0D) {
            effWidth = 0.0D;
        }
        return effWidth;
    }

    /**
     * Hex, rgb(...) and named colors are handled. Null or empty, or an unknown name, returns
     * currentColor unchanged.
     */
    private int parseColor(int currentColor, String color)
    {
        int fontColor = currentColor;
        if ((color != null) && (!color.equals(""))) {
            if (color.substring(0, 1).equals("#")) {
                int r = 0; int g = 0; int b = 0;

                // "#0a1b2c" gives r 0x0a, g 0x1b and b 0x2c, packed as 0x2C1B0A.
                if (color.length() == 7) {
                    r = Integer.parseInt(color.substring(1, 3), 16);
                    g = Integer.parseInt(color.substring(3, 5), 16);
                    b = Integer.parseInt(color.substring(5), 16);
                }
                else if (color.length() == 5) {
                    g = Integer.parseInt(color.substring(1, 3), 16);
                    b = Integer.parseInt(color.substring(3, 5), 16);
                }
                else if (color.length() == 4) {
                    // Each short-form digit is doubled: "#abc" reads as aa, bb, cc.
                    String rs = color.substring(1, 2).concat(color.substring(1, 2));
                    String gs = color.substring(2, 3).concat(color.substring(2, 3));
                    String bs = color.substring(3).concat(color.substring(3));

                    r = Integer.parseInt(rs, 16);
                    g = Integer.parseInt(gs, 16);
                    b = Integer.parseInt(bs, 16);
                }
                else
                {
                    b = Integer.parseInt(color.substring(1), 16);
                }

                // packed as 0xBBGGRR
                fontColor = r | g << 8 | b << 16;
            }
            else if (color.substring(0, 3).equals("rgb")) {
                // Parentheses are turned into brackets before AIFunction.getColorValue gets the
                // string.
                color = color.replace("(", "[");
                color = color.replace(")", "]");
                fontColor = AIFunction.getColorValue(color);
            }
            else
            {
                // A named color is looked up in styleIndexes, and the stored index becomes the
                // color value itself.
                if(styleIndexes.get(color) == null){
                    return fontColor;
                }
                int colorIndex = styleIndexes.get(color).intValue();

                fontColor = colorIndex;
            }

        }

        return fontColor;
    }

    /**
     * Returns an integer size. Null gives 0, px and bare numbers are divided by scale, and pt is
     * taken as is.
     */
    private int parseLength(String length)
    {
        int result = 0;
        if (length == null) {
            return result;
        }if (length.indexOf("px") != -1)
            return (int)Math.round(AIFunction.atoi(length) / this.scale);
        if (length.indexOf("pt") != -1)
            return AIFunction.atoi(length);
        if (length.indexOf("%") != -1) {
            // Percent is taken of the design width minus 1.4 font sizes on each side: designWidth
            // 600 with fontSize 10 at 50% gives (600 - 28) * 50 / 100 = 286.
            return (int)Math.round((this.block.designWidth - this.block.fontSize * 1.4D * 2.0D) * AIFunction.atoi(length) / 100.0D);
        }

        // HTML <font size="n"> steps mapped to point sizes
        if (length.indexOf("font") != -1) {
            // Steps outside 0 to 7 fall back to 10.
            switch (AIFunction.atoi(length)) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 8;
                break;
            case 2:
                result = 10;
                break;
            case 3:
                result = 12;
                break;
            case 4:
                result = 14;
                break;
            case 5:
                result = 18;
                break;
            case 6:
                result = 24;
                break;
            case 7:
                result = 36;
                break;
            default:
                result = 10;
            }

            return result;
        }

        return (int)Math.round(AIFunction.atoi(length) / this.scale);
    }
}
