package com.valtator.html;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.TextHandler;
import java.util.Map;

import org.apache.log4j.Logger;

// Measures the height of a report cell, fills the table of named colour values
// and logs parser errors.
public final class HtmlConverter
{
    private AIreqres reqres;
    private Logger logger;
    private String text;
    private AIHtmlBlock block;
    private Map<String, Integer> styleIndexes;

    
    /**
     * Returns the pixel height of one cell: vertical paragraph margins plus content. Needs
     * this.block and its styleInfo to be set; the cell's kind picks the object style, and that
     * style picks the paragraph and character shapes.
     */
    private int measureBlockHeight(ReportCell cell)
    {
        int height;
        
        
        AIObjectStyle style = this.block.styleInfo.getObjectStyle(cell.kind);
        AIParaShape paraShape = this.block.styleInfo.getParaShape(style.getParaShape());
        
        // Every branch adds to the margins, so the result is never below top plus bottom margin.
        height = paraShape.getTopMargin() + paraShape.getBottomMargin();
            
        // The check ignores case, so "img" and "Img" count too. A null note throws here before any
        // branch runs.
        if (cell.note.toUpperCase().equals("IMG"))
        {
            // For images, colSpan is added straight to the height, with no scaling.
            height += cell.colSpan;
        }
        else if (paraShape.wordWrap == 1)
        {
            AICharShape charShape = this.block.styleInfo.getCharShape(style.getCharShape());
            // Multiplies before dividing, so integer division loses little. Example: height 12,
            // lineSpacing 160 gives 12*160*96 = 184320, /72 = 2560, /100 = 25. The 96/72 factor is
            // the point-to-pixel ratio at 96 dpi, and lineSpacing is read as a percentage. Large
            // heights times spacing times 96 can overflow int.
            height += ((charShape.getHeight() * paraShape.lineSpacing * 96 / 72 / 100));
            
            // Called for its effect on cell.items. Its return value, if any, does not affect the
            // height, which stays one line. The width passed is leftOffset plus the right margin.
            TextHandler.trunkText(cell.leftOffset + paraShape.getRightMargin(), cell.kind, this.block.styleInfo, cell.items);
        }
        else
        {
            // The wrapped height is cast to int, so any fractional part is dropped, not rounded.
            height += (int)TextHandler.wordWrapText(cell.leftOffset, cell.kind, this.block.styleInfo, cell.items);
        }
        
        return height;
    }
    
    
    // Colour values are stored as 0xBBGGRR.
    private void initColorTable()
    {
        // Fills a map that must already be non-null. Keys are lowercase, so callers must lowercase
        // names before lookup. Each name is put once; a repeated put would silently replace the
        // earlier value. Example of the layout: orange 0x00a5ff is red ff, green a5, blue 00.
        this.styleIndexes.put("aliceblue", 0xfff8f0);
        this.styleIndexes.put("antiquewhite", 0xd7ebfa);
        // Same value as cyan, as fuchsia is the same as magenta. A reverse lookup from value to
        // name cannot tell these pairs apart.
        this.styleIndexes.put("aqua", 0xffff00);
        this.styleIndexes.put("aquamarine", 0xd4ff7f);
        this.styleIndexes.put("azure", 0xfffff0);
        this.styleIndexes.put("beige", 0xdcf5f5);
        this.styleIndexes.put("bisque", 0xc4e4ff);
        // Plain 0 is the same as 0x000000.
        this.styleIndexes.put("black", 0);
        this.styleIndexes.put("blanchedalmond", 0xcdebff);
        this.styleIndexes.put("blue", 0xff0000);

        this.styleIndexes.put("blueviolet", 0xe22b8a);
        this.styleIndexes.put("brown", 0x2a2aa5);
        this.styleIndexes.put("burlywood", 0x87b8de);
        this.styleIndexes.put("cadetblue", 0xa09e5f);
        this.styleIndexes.put("chartreuse", 0x00ff7f);
        this.styleIndexes.put("chocolate", 0x1e69d2);
        this.styleIndexes.put("coral", 0x507fff);
        this.styleIndexes.put("cornflowerblue", 0xed9564);
        this.styleIndexes.put("cornsilk", 0xdcf8ff);
        this.styleIndexes.put("crimson", 0x3c14dc);

        this.styleIndexes.put("cyan", 0xffff00);
        this.styleIndexes.put("darkblue", 0x8b0000);
        this.styleIndexes.put("darkcyan", 0x8b8b00);
        this.styleIndexes.put("darkgoldenrod", 0x0b86b8);
        this.styleIndexes.put("darkgray", 0xa9a9a9);
        this.styleIndexes.put("darkgreen", 0x006400);
        this.styleIndexes.put("darkkhaki", 0x6bb7bd);
        this.styleIndexes.put("darkmagenta", 0x8b008b);
        this.styleIndexes.put("darkolivegreen", 0x2f6b55);
        this.styleIndexes.put("darkorange", 0x008cff);

        this.styleIndexes.put("darkorchid", 0xcc3299);
        this.styleIndexes.put("darkred", 0x00008b);
        this.styleIndexes.put("darksalmon", 0x7a96e9);
        this.styleIndexes.put("darkseagreen", 0x8bbc8f);
        this.styleIndexes.put("darkslateblue", 0x8b3d48);
        this.styleIndexes.put("darkslategray", 0x4f4f2f);
        this.styleIndexes.put("darkturquoise", 0xd1ce00);
        this.styleIndexes.put("darkviolet", 0xd30094);
        this.styleIndexes.put("deeppink", 0x9314ff);
        this.styleIndexes.put("deepskyblue", 0xffbf00);
        
        this.styleIndexes.put("dimgray", 0x696969);
        this.styleIndexes.put("dodgerblue", 0xff901e);
        this.styleIndexes.put("firebrick", 0x2222b2);
        this.styleIndexes.put("floralwhite", 0xf0faff);
        this.styleIndexes.put("forestgreen", 0x228b22);
        this.styleIndexes.put("fuchsia", 0xff00ff);
        this.styleIndexes.put("gainsboro", 0xdcdcdc);
        this.styleIndexes.put("ghostwhite", 0xfff8f8);
        this.styleIndexes.put("gold", 0x00d7ff);
        this.styleIndexes.put("goldenrod", 0x20a5da);
        
        this.styleIndexes.put("gray", 0x808080);
        this.styleIndexes.put("green", 0x008000);
        this.styleIndexes.put("greenyellow", 0x2fffad);
        this.styleIndexes.put("honeydew", 0xf0fff0);
        this.styleIndexes.put("hotpink", 0xb469ff);
        this.styleIndexes.put("indianred", 0x5c5ccd);
        this.styleIndexes.put("indigo", 0x82004b);
        this.styleIndexes.put("ivory", 0xf0ffff);
        this.styleIndexes.put("khaki", 0x8ce6f0);
        this.styleIndexes.put("lavender", 0xfae6e6);
        
        this.styleIndexes.put("lavenderblush", 0xf5f0ff);
        this.styleIndexes.put("lawngreen", 0x00fc7c);
        this.styleIndexes.put("lemonchiffon", 0xcdfaff);
        this.styleIndexes.put("lightblue", 0xe6d8ad);
        this.styleIndexes.put("lightcoral", 0x8080f0);
        this.styleIndexes.put("lightcyan", 0xffffe0);
        this.styleIndexes.put("lightgoldenrodyellow", 0xd2fafa);
        this.styleIndexes.put("lightgreen", 0x90ee90);
        this.styleIndexes.put("lightgrey", 0xd3d3d3);
        this.styleIndexes.put("lightpink", 0xc1b6ff);
        
        this.styleIndexes.put("lightsalmon", 0x7aa0ff);
        this.styleIndexes.put("lightseagreen", 0xaab220);
        this.styleIndexes.put("lightskyblue", 0xface87);
        this.styleIndexes.put("lightslategray", 0x998877);
        this.styleIndexes.put("lightsteelblue", 0xdec4b0);
        this.styleIndexes.put("lightyellow", 0xe0ffff);
        this.styleIndexes.put("lime", 0x00ff00);
        this.styleIndexes.put("limegreen", 0x32cd32);
        this.styleIndexes.put("linen", 0xe6f0fa);
        this.styleIndexes.put("magenta", 0xff00ff);
        
        this.styleIndexes.put("maroon", 0x000080);
        this.styleIndexes.put("mediumaquamarine", 0xaacd66);
        this.styleIndexes.put("mediumblue", 0xcd0000);
        this.styleIndexes.put("mediumorchid", 0xd355ba);
        this.styleIndexes.put("mediumpurple", 0xdb7093);
        this.styleIndexes.put("mediumseagreen", 0x71b33c);
        this.styleIndexes.put("mediumslateblue", 0xee687b);
        this.styleIndexes.put("mediumspringgreen", 0x9afa00);
        this.styleIndexes.put("mediumturquoise", 0xccd148);
        this.styleIndexes.put("mediumvioletred", 0x8515c7);
        
        this.styleIndexes.put("midnightblue", 0x701919);
        this.styleIndexes.put("mintcream", 0xfafff5);
        this.styleIndexes.put("mistyrose", 0xe1e4ff);
        this.styleIndexes.put("moccasin", 0xb5e4ff);
        this.styleIndexes.put("navajowhite", 0xaddeff);
        this.styleIndexes.put("navy", 0x800000);
        this.styleIndexes.put("oldlace", 0xe6f5fd);
        this.styleIndexes.put("olive", 0x008080);
        this.styleIndexes.put("olivedrab", 0x238e6b);
        this.styleIndexes.put("orange", 0x00a5ff);
        
        this.styleIndexes.put("orangered", 0x0045ff);
        this.styleIndexes.put("orchid", 0xd670da);
        this.styleIndexes.put("palegoldenrod", 0xaae8ee);
        this.styleIndexes.put("palegreen", 0x98fb98);
        this.styleIndexes.put("paleturquoise", 0xeeeeaf);
        this.styleIndexes.put("palevioletred", 0x9370db);
        this.styleIndexes.put("papayawhip", 0xd5efff);
        this.styleIndexes.put("peachpuff", 0xb9daff);
        this.styleIndexes.put("peru", 0x3f85cd);
        this.styleIndexes.put("pink", 0xcbc0ff);
        
        this.styleIndexes.put("plum", 0xdda0dd);
        this.styleIndexes.put("powderblue", 0xe6e0b0);
        this.styleIndexes.put("purple", 0x800080);
        this.styleIndexes.put("red", 0x0000ff);
        this.styleIndexes.put("rosybrown", 0x8f8fbc);
        this.styleIndexes.put("royalblue", 0xe16941);
        this.styleIndexes.put("saddlebrown", 0x13458b);
        this.styleIndexes.put("salmon", 0x7280fa);
        this.styleIndexes.put("sandybrown", 0x60a4f4);
        this.styleIndexes.put("seagreen", 0x578b2e);
        
        this.styleIndexes.put("seashell", 0xeef5ff);
        this.styleIndexes.put("sienna", 0x2d52a0);
        this.styleIndexes.put("silver", 0xc0c0c0);
        this.styleIndexes.put("skyblue", 0xebce87);
        this.styleIndexes.put("slateblue", 0xcd5a6a);
        this.styleIndexes.put("slategray", 0x908070);
        this.styleIndexes.put("snow", 0xfafaff);
        this.styleIndexes.put("springgreen", 0x7fff00);
        this.styleIndexes.put("steelblue", 0xb48246);
        this.styleIndexes.put("tan", 0x8cb4d2);
        
        this.styleIndexes.put("teal", 0x808000);
        this.styleIndexes.put("thistle", 0xd8bfd8);
        this.styleIndexes.put("tomato", 0x4763ff);
        this.styleIndexes.put("turquoise", 0xd0e040);
        this.styleIndexes.put("violet", 0xee82ee);
        this.styleIndexes.put("wheat", 0xb3def5);
        this.styleIndexes.put("white", 0xffffff);
        this.styleIndexes.put("whitesmoke", 0xf5f5f5);
        this.styleIndexes.put("yellow", 0x00ffff);
        this.styleIndexes.put("yellowgreen", 0x32cd9a);
        
        // Maps to the same value as white, so after lookup a transparent colour cannot be told
        // from white.
        this.styleIndexes.put("transparent", 0xffffff);
    }
    
    
    /**
     * Logs at error level with a fixed "AIHtmlDataParser " prefix. The message goes through string
     * concatenation, so a null message logs as "null".
     */
    private void logError(Object message)
    {
        this.logger.error("AIHtmlDataParser " + message);
    }
}
