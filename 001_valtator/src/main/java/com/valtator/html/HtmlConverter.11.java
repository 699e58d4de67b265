/*
 * Keeps a table from color names to packed integer color values, and computes how much vertical
 * space a layout element needs. For the height, it resolves the element's object style to a
 * paragraph shape through the held block's style information, then takes one of three paths.
 * Images report their own height. No-wrap text takes one styled line scaled by line spacing. Other
 * text is measured by the text handler's word wrapping. The color table, block and logger live in
 * instance fields that these methods read directly, so they must be set before the methods run,
 * and errors go to the logger under a fixed prefix.
 */
package com.valtator.html;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.TextHandler;
import java.util.Map;

import org.apache.log4j.Logger;

public final class HtmlConverter {

    private Logger logger;
    /**
     * Lookup from lowercase color name to packed color integer; several names share one value,
     * such as aqua and cyan, or fuchsia and magenta.
     */
    private Map<String, Integer> colorMap;
    /**
     * Its styleInfo is where measurement gets every object, paragraph and character shape.
     */
    private AIHtmlBlock htmlBlock;
    private String source;
    private AIreqres request;

    // Color values are stored in BGR order (red in the low byte)
    private void initColorMap() {
        // Fills the table with put calls only, so colorMap must already hold a map instance;
        // running this again replaces each entry with the same value rather than adding
        // duplicates.
        colorMap.put("aliceblue", 16775408);
        colorMap.put("antiquewhite", 14150650);
        colorMap.put("aqua", 16776960);
        colorMap.put("aquamarine", 13959039);
        colorMap.put("azure", 16777200);
        colorMap.put("beige", 14480885);
        colorMap.put("bisque", 12903679);
        colorMap.put("black", 0);
        colorMap.put("blanchedalmond", 13495295);
        colorMap.put("blue", 16711680);
        colorMap.put("blueviolet", 14822282);
        colorMap.put("brown", 2763429);
        colorMap.put("burlywood", 8894686);
        colorMap.put("cadetblue", 10526303);
        colorMap.put("chartreuse", 65407);
        colorMap.put("chocolate", 1993170);
        colorMap.put("coral", 5275647);
        colorMap.put("cornflowerblue", 15570276);
        colorMap.put("cornsilk", 14481663);
        colorMap.put("crimson", 3937500);
        colorMap.put("cyan", 16776960);
        colorMap.put("darkblue", 9109504);
        colorMap.put("darkcyan", 9145088);
        colorMap.put("darkgoldenrod", 755384);
        colorMap.put("darkgray", 11119017);
        colorMap.put("darkgreen", 25600);
        colorMap.put("darkkhaki", 7059389);
        colorMap.put("darkmagenta", 9109643);
        colorMap.put("darkolivegreen", 3107669);
        colorMap.put("darkorange", 36095);
        colorMap.put("darkorchid", 13382297);
        colorMap.put("darkred", 139);
        colorMap.put("darksalmon", 8034025);
        colorMap.put("darkseagreen", 9157775);
        colorMap.put("darkslateblue", 9125192);
        colorMap.put("darkslategray", 5197615);
        colorMap.put("darkturquoise", 13749760);
        colorMap.put("darkviolet", 13828244);
        colorMap.put("deeppink", 9639167);
        colorMap.put("deepskyblue", 16760576);
        colorMap.put("dimgray", 6908265);
        colorMap.put("dodgerblue", 16748574);
        colorMap.put("firebrick", 2237106);
        colorMap.put("floralwhite", 15792895);
        colorMap.put("forestgreen", 2263842);
        colorMap.put("fuchsia", 16711935);
        colorMap.put("gainsboro", 14474460);
        colorMap.put("ghostwhite", 16775416);
        colorMap.put("gold", 55295);
        colorMap.put("goldenrod", 2139610);
        colorMap.put("gray", 8421504);
        colorMap.put("green", 32768);
        colorMap.put("greenyellow", 3145645);
        colorMap.put("honeydew", 15794160);
        colorMap.put("hotpink", 11823615);
        colorMap.put("indianred", 6053069);
        colorMap.put("indigo", 8519755);
        colorMap.put("ivory", 15794175);
        colorMap.put("khaki", 9234160);
        colorMap.put("lavender", 16443110);
        colorMap.put("lavenderblush", 16118015);
        colorMap.put("lawngreen", 64636);
        colorMap.put("lemonchiffon", 13499135);
        colorMap.put("lightblue", 15128749);
        colorMap.put("lightcoral", 8421616);
        colorMap.put("lightcyan", 16777184);
        colorMap.put("lightgoldenrodyellow", 13826810);
        colorMap.put("lightgreen", 9498256);
        colorMap.put("lightgrey", 13882323);
        colorMap.put("lightpink", 12695295);
        colorMap.put("lightsalmon", 8036607);
        colorMap.put("lightseagreen", 11186720);
        colorMap.put("lightskyblue", 16436871);
        colorMap.put("lightslategray", 10061943);
        colorMap.put("lightsteelblue", 14599344);
        colorMap.put("lightyellow", 14745599);
        colorMap.put("lime", 65280);
        colorMap.put("limegreen", 3329330);
        colorMap.put("linen", 15134970);
        colorMap.put("magenta", 16711935);
        colorMap.put("maroon", 128);
        colorMap.put("mediumaquamarine", 11193702);
        colorMap.put("mediumblue", 13434880);
        colorMap.put("mediumorchid", 13850042);
        colorMap.put("mediumpurple", 14381203);
        colorMap.put("mediumseagreen", 7451452);
        colorMap.put("mediumslateblue", 15624315);
        colorMap.put("mediumspringgreen", 10156544);
        colorMap.put("mediumturquoise", 13422920);
        colorMap.put("mediumvioletred", 8721863);
        colorMap.put("midnightblue", 7346457);
        colorMap.put("mintcream", 16449525);
        colorMap.put("mistyrose", 14804223);
        colorMap.put("moccasin", 11920639);
        colorMap.put("navajowhite", 11394815);
        colorMap.put("navy", 8388608);
        colorMap.put("oldlace", 15136253);
        colorMap.put("olive", 32896);
        colorMap.put("olivedrab", 2330219);
        colorMap.put("orange", 42495);
        colorMap.put("orangered", 17919);
        colorMap.put("orchid", 14053594);
        colorMap.put("palegoldenrod", 11200750);
        colorMap.put("palegreen", 10025880);
        colorMap.put("paleturquoise", 15658671);
        colorMap.put("palevioletred", 9662683);
        colorMap.put("papayawhip", 14020607);
        colorMap.put("peachpuff", 12180223);
        colorMap.put("peru", 4163021);
        colorMap.put("pink", 13353215);
        colorMap.put("plum", 14524637);
        colorMap.put("powderblue", 15130800);
        colorMap.put("purple", 8388736);
        colorMap.put("red", 255);
        colorMap.put("rosybrown", 9408444);
        colorMap.put("royalblue", 14772545);
        colorMap.put("saddlebrown", 1262987);
        colorMap.put("salmon", 7504122);
        colorMap.put("sandybrown", 6333684);
        colorMap.put("seagreen", 5737262);
        colorMap.put("seashell", 15660543);
        colorMap.put("sienna", 2970272);
        colorMap.put("silver", 12632256);
        colorMap.put("skyblue", 15453831);
        colorMap.put("slateblue", 13458026);
        colorMap.put("slategray", 9470064);
        colorMap.put("snow", 16448255);
        colorMap.put("springgreen", 8388352);
        colorMap.put("steelblue", 11829830);
        colorMap.put("tan", 9221330);
        colorMap.put("teal", 8421376);
        colorMap.put("thistle", 14204888);
        colorMap.put("tomato", 4678655);
        colorMap.put("turquoise", 13688896);
        colorMap.put("violet", 15631086);
        colorMap.put("wheat", 11788021);
        colorMap.put("white", 16777215);
        colorMap.put("whitesmoke", 16119285);
        colorMap.put("yellow", 65535);
        colorMap.put("yellowgreen", 3329434);
        // transparent has no color of its own in this table and is stored with the same value as
        // white.
        colorMap.put("transparent", 16777215);
    }

    /**
     * Returns the height an element occupies in the same units as the style margins and character
     * heights, choosing between image, single-line and wrapped-text measurement.
     */
    private int measureElementHeight(LayoutElement elem) {
        int h = 0;
        AICharShape cs = null;
        // The style lookups run before the image check, so every element, images included, must
        // carry a style that resolves to an object style and a paragraph shape.
        AIObjectStyle os = htmlBlock.styleInfo.getObjectStyle(elem.style);
        AIParaShape ps = htmlBlock.styleInfo.getParaShape(os.getParaShape());
        ps.getTopMargin();
        ps.getBottomMargin();

        // The upper-casing makes the tag match ignore case; images return their stored height with
        // no margins added.
        if (elem.tagName.toUpperCase().equals("IMG")) {
            h = elem.height;
            return h;
        }
        // A wordWrap of 1 marks no-wrap; any other value falls through to the wrapping branch.
        if (ps.wordWrap == 1) { // no-wrap
            cs = htmlBlock.styleInfo.getCharShape(os.getCharShape());
            h = cs.getHeight() + ps.getTopMargin() + ps.getBottomMargin();
            // The margins are added before scaling, so they are multiplied by lineSpacing too:
            // with character height 12, top margin 2, bottom margin 4 and lineSpacing 2, h becomes
            // (12+2+4)*2 = 36.
            h = h * ps.lineSpacing;
            // The width given for the single line is the element width widened by the paragraph's
            // right margin.
            TextHandler.trunkText(elem.width + ps.getRightMargin(), elem.style, htmlBlock.styleInfo,
                    elem.text);
        } else {
            // The cast drops any fractional part of the wrapped height.
            h = (int) TextHandler.wordWrapText(elem.width, elem.style, htmlBlock.styleInfo, elem.text);
            // Here the margins are added once and not scaled: a wrapped height of 40 with margins
            // 2 and 4 gives 46.
            h = h + ps.getTopMargin() + ps.getBottomMargin();
        }
        return h;
    }

    /**
     * Every message is logged at error level behind the AIHtmlDataParser prefix; msg becomes text
     * through string concatenation, so a null msg logs as the word null.
     */
    private void logError(Object msg) {
        logger.error("AIHtmlDataParser " + msg);
    }
}
