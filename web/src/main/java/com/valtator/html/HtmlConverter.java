/*
 * Converts an HTML string into rows of report cells on an AIHtmlBlock. convert parses the markup
 * with jsoup, collects the rules of linked and embedded stylesheets, appends them to the style
 * attribute of each matching element, and then walks every BODY. The recursive converters for
 * paragraphs, divisions, tables, lists, headings and inline tags build a ReportCell tree. They
 * share currentBlock as the open paragraph that text runs are appended to, and when styleFlags is
 * nonzero they register char, paragraph, border and object styles in block.styleInfo and use the
 * returned indexes as cell kinds. addDataRows turns the top-level cells into block rows, with
 * layoutRow, layoutColumns and layoutRows placing table cells on a grid, and computeRowHeights
 * then sets every row height and the print range. pending, tableIndex, tagName and currentBlock
 * are instance fields, so one instance carries state from one convert call into the next.
 */
package com.valtator.html;

import ai.com.steadystate.css.parser.CSSOMParser;
import ai.com.steadystate.css.parser.SACParserCSS3;
import ai.org.jsoup.Jsoup;
import ai.org.jsoup.nodes.Document;
import ai.org.jsoup.nodes.Element;
import ai.org.jsoup.nodes.Node;
import ai.org.jsoup.select.Elements;
import ai.org.w3c.css.sac.InputSource;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.TextParagraph;
import com.valtator.manager.TextRun;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import com.valtator.manager.AIBorderShape;
import com.valtator.manager.AIFunction;
import java.util.Iterator;
import com.valtator.manager.AICipherAES128;
import com.valtator.manager.AIScriptManager;
import com.valtator.manager.Base64;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import java.util.Collections;
import com.valtator.manager.TextHandler;


public final class HtmlConverter {

    /**
     * Tag names in upper case. The converters compare them with nodeName().toUpperCase(), so tags
     * match in any letter case. Only convertBody and convertDivContent use these constants; the
     * other converters spell the same names as string literals.
     */
    public static final String PARAGRAPH = "P";
   
    public static final String TABLE = "TABLE";
    public static final String IMAGE = "IMG";
    public final static String UNORDER_LST = "UL";
    public final static String ORDERED_LST = "OL";
    public final static String DEFINITION_LST = "DL";
    public final static String ORDERED_ITEM = "LI";
    public final static String DEFINITION_ITEM = "DD";
    public final static String TERM_ITEM = "DT";
    public static final String DIV = "DIV";

    /**
     * Request context. It supplies the logger, the base URL that relative stylesheet links are
     * joined to, the servlet request whose server name and cookies loadImage reads, and the URL
     * prefix saveImageBytes builds on. Only the AIreqres constructor sets it; the other
     * constructor leaves it null.
     */
    private AIreqres reqres;
    /**
     * Taken from reqres in the AIreqres constructor and used only by logError; the no-argument
     * constructor leaves it null.
     */
    private Logger logger;

    /**
     * Scratch list for loadImage when it has no target cell: the new image cell is added, copied
     * into a new data row and then cleared, so the list is empty between calls.
     */
    private Vector<ReportCell> blocks = new Vector<ReportCell>();

    /**
     * Holds the resolved image URL inside loadImage from the moment an image is read until it is
     * stored in a cell, and is reset to "" right after.
     */
    private String text;
    /**
     * Returned by convert. Both constructors set it to "" and no method of this class assigns it
     * afterwards.
     */
    private String cellText;

    /**
     * The block being filled. convert sets it; its styleInfo is the registry every style index
     * refers to, and vtDataRow, vtRowType and vtRowHeight receive the output rows.
     */
    private AIHtmlBlock block = null;
    /**
     * Named CSS colors mapped to packed color values. initColorTable fills it in the constructors
     * and parseColor looks names up in it.
     */
    private Map<String, Integer> colorTable = new HashMap<String, Integer>();

    /**
     * Pixels per point, 96/72 or about 1.333. Pixel lengths are divided by it to get points, so 12
     * px becomes round(12 / 1.333) = 9 points.
     */
    private double scale = 96.0 / 72.0;

    /**
     * Bit mask that enables each property group: 1 vertical-align, 2 text-align, 4 font-size, 8
     * font-family, 0x10 bold, 0x20 italic, 0x40 underline, 0x80 color, 0x100 background, 0x200
     * borders, 0x400 padding, 0x800 line-height. When zero, no style records are added and cells
     * keep the style index they were given.
     */
    private int styleFlags;

    /**
     * Percentage applied to every computed font height, 100 by default and set by setPageWidth.
     * With 150, an H2 heading gets 24 * 150 / 100 = 36.
     */
    private int baseFontSize;
    /**
     * Percentage applied to the width and height of an IMG element placed in a cell; 100 by
     * default and set by setPageHeight.
     */
    private int imageScalePercent;
    /**
     * When nonzero, the largest height an IMG element may take in a cell; loadImage shrinks taller
     * images to this value minus 4 and scales the width with it. Set by setOffset, 0 by default.
     */
    private int cellDepth;

    /**
     * Holds "THEAD", "TFOOT", "TBODY" or "TH" while rows or cells of that element are parsed, and
     * "" otherwise. Compared case-sensitively against upper-case names.
     */
    private String tagName;

    /**
     * The open "P" cell that loose text and inline elements append to, shared across the
     * recursive calls. Null means the next text opens a new paragraph; block elements reset it.
     */
    private ReportCell currentBlock = null;

    /**
     * CSS rules gathered by collectRules, one CssStyle per distinct selector text, in the order
     * the selectors first appeared. convert appends each one's rendered declarations to the
     * matching elements.
     */
    private List<CssStyle> pending = new ArrayList<CssStyle>();

    private int counter = 0;

    /**
     * Stores w in baseFontSize, the percentage that convertHeading, processFont, applyStyle and
     * applyInlineStyle apply to font heights.
     */
    public final void setPageWidth(int w) {
        baseFontSize = w;
    }

    /**
     * Stores h in imageScalePercent, the percentage loadImage applies to the size of IMG elements
     * placed in cells.
     */
    public final void setPageHeight(int h) {
        imageScalePercent = h;
    }

    /**
     * Stores ho in cellDepth, the image height cap loadImage uses for IMG elements in cells; 0
     * turns the cap off.
     */
    public final void setOffset(int ho) {
        cellDepth = ho;
    }

    /**
     * Sets the defaults: no style flags, 100 percent font and image scale, no image height cap, no
     * open paragraph and the named color table. reqres and logger stay null, so logging and the
     * paths that read the request are not available on this instance.
     */
    public HtmlConverter() {
        super();
        new Vector<Object>();
        new Vector<Object>();
        new HashMap<Object, Object>();
        reqres = null;
        logger = null;
        styleFlags = 0;
        initColorTable();

        baseFontSize = 100;
        imageScalePercent = 100;
        cellDepth = 0;
        currentBlock = null;
        cellText = "";
        text = "";
        tagName = "";
    }

    /**
     * Same defaults as the no-argument constructor, with the request context and its logger taken
     * from ar.
     */
    public HtmlConverter(AIreqres ar) {
        super();
        new Vector<Object>();
        new Vector<Object>();
        new HashMap<Object, Object>();
        reqres = ar;
        logger = ar.getLogger();
        styleFlags = 0;
        initColorTable();

        baseFontSize = 100;
        imageScalePercent = 100;
        cellDepth = 0;
        currentBlock = null;
        cellText = "";
        text = "";
        tagName = "";
    }

    /**
     * Fills reportBlock from htmlString and returns cellText. The order matters: inline styles
     * move aside first, stylesheet rules are gathered and appended next, then the BODY elements
     * are converted, and row heights are computed last, once every row exists. styleFlags chooses
     * which property groups become styles; with 0 no style records are registered at all.
     */
    public final String convert(final String htmlString, AIHtmlBlock reportBlock, int styleFlags) {
        this.styleFlags = styleFlags;
    
        this.block = reportBlock;
        // jsoup builds a whole document even from a fragment, adding html, head and body elements,
        // so the BODY lookups below find the body it creates.
        final Document doc = Jsoup.parse(htmlString);
        // Each element with a style attribute, the body included, gets that attribute moved to
        // oldstyle. The style attribute then holds only the stylesheet declarations appended
        // below, and applyStyle reads style first and OLDSTYLE second, so inline declarations
        // override stylesheet ones. jsoup attribute lookups ignore case, so the reads of
        // "OLDSTYLE" find these values.
        Elements bElements = doc.getElementsByTag("BODY").select("[style]");
        for (Element elem : bElements) {
            elem.attr("oldstyle", elem.attr("style"));
            elem.removeAttr("style");
        }

        // Linked stylesheets are fetched and parsed into pending before the embedded style
        // elements, so for the same property a style element's rule overrides a linked one.
        Elements links = doc.select("link");
    
        for (Element link : links) {
            final String linkHref = link.attr("href");

            String fpath = linkHref;
            // An href with no "http" anywhere is joined to the request URL after dropping its
            // first path segment. "css/site.css" splits into css and site.css and becomes the URL
            // plus "/site.css"; "/css/a.css" splits into "", css and a.css and becomes the URL
            // plus "/css/a.css".
            if (linkHref.toLowerCase().indexOf("http") == -1) {
                String[] tokens = linkHref.split("/");
                StringBuilder cssB = new StringBuilder();
                for (int ci = 1; ci < tokens.length; ci++) {
                    cssB.append("/").append(tokens[ci]);
                }
                fpath = reqres.getURL() + cssB.toString();
            }

            // The string is taken as a URI, so the CSS parser itself fetches the stylesheet from
            // that address.
            InputSource source = new InputSource(fpath);
            CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
            CSSStyleSheet styleSheet = null;

            // Only IOException is caught and logged; the stylesheet is then skipped and conversion
            // goes on with the rules gathered so far.
            try {
                styleSheet = parser.parseStyleSheet(source, null, null);
                collectRules(styleSheet);
            } catch (IOException e1) {
                logError("#1003 " + e1);
            }
        } // end external css

        Elements styles = doc.select("style");
        for (Element style : styles) {
            // jsoup keeps the content of a style element as raw data, so html() returns the CSS
            // text without entity escaping.
            String stagCon = style.html();
            byte[] ab = null;
            ByteArrayInputStream bais = null;
            try {
                ab = stagCon.getBytes("UTF-8");
                bais = new ByteArrayInputStream(ab);
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            // The text goes through UTF-8 bytes and back into a reader because the CSS parser
            // takes an InputSource built on a reader.
            InputStreamReader ir = new InputStreamReader(bais, StandardCharsets.UTF_8);
            InputSource source = new InputSource(ir);
            CSSOMParser parser = new CSSOMParser(new SACParserCSS3());

            CSSStyleSheet styleSheet = null;

            try {
                styleSheet = parser.parseStyleSheet(source, null, null);
                collectRules(styleSheet);
            } catch (IOException e1) {
                logError("#1005 " + e1);
            }
        }

        // Append every collected stylesheet rule to the inline style of the matching elements
        for (int ps = 0; ps < pending.size(); ps++) {
            final CssStyle css = pending.get(ps);
            String sty = css.render();
            // An attribute selector with "|=" is rewritten as a prefix match: [lang|=en] becomes
            // [lang^=en], which also matches values such as "english".
            if (css.selector.indexOf("|=") != -1) {
                // "|=" selectors are matched as prefix ("^=") selectors
                Elements stylables = doc.select(css.selector.replace("|=", "^="));
                for (Element elem : stylables) {
                    elem.attr("style", elem.attr("style") + sty);
                }
            } else {
                Elements stylables = null;
                // jsoup throws on selectors it cannot parse, such as pseudo-elements; the rule is
                // logged and skipped and the loop goes on with the next one.
                try {
                    stylables = doc.select(css.selector);
                } catch (Exception ee) {
                    logError("#1001 " + ee);
                    continue;
                }
                for (Element elem : stylables) {
                    elem.attr("style", elem.attr("style") + sty);
                }
            }
        }
        // Every BODY element is converted in document order, and each one's top-level cells are
        // appended to the block's rows.
        Elements bodys = doc.getElementsByTag("BODY");
        
        for (Element body : bodys) {
            convertBody(body);
        }
        
        // Heights can only be set once all rows exist, because a row-spanning cell spreads its
        // height over rows added after its own.
        computeRowHeights();
        return cellText;

    }

    /**
     * Flattens a parsed stylesheet into pending. Style rules are keyed by selector text with
     * double quotes removed and trimmed; a selector already present gets its properties
     * overwritten, a new one becomes a new CssStyle. Style rules inside media rules are merged the
     * same way, whatever the media query, and all other rule types are ignored.
     */
    private void collectRules(CSSStyleSheet styleSheet) {
        CSSRuleList list = styleSheet.getCssRules();
        for (int i = 0; i < list.getLength(); i++) {
            CSSRule rule = list.item(i);
            if (rule instanceof CSSStyleRule) {
                final CSSStyleRule styleRule = (CSSStyleRule) rule;
                // Double quotes are dropped so [type="text"] becomes [type=text], a form jsoup's
                // selector parser also accepts.
                final String selector = styleRule.getSelectorText().replaceAll("\"", "");
                boolean matched = false;
                for (int x = 0; x < pending.size(); x++) {
                    final CssStyle css = pending.get(x);
                    // Selectors are compared as exact strings, so "p.a" and "P.a" are kept as
                    // separate entries.
                    if (css.selector.equals(selector.trim())) {
                        final CSSStyleDeclaration style = styleRule.getStyle();
                        for (int j = 0; j < style.getLength(); j++) {
                            final String name = style.item(j);
                            final String val = style.getPropertyCSSValue(name).getCssText();
                            css.properties.put(name, val);

                        }
                        matched = true;
                        break;
                    }
                }
                // Only the values of a new selector have the spaces after commas in rgb( )
                // removed; values merged into an existing selector are stored as the parser
                // returned them.
                if (matched == false) {
                    final CssStyle css = new CssStyle(selector.trim());
                    final CSSStyleDeclaration style = styleRule.getStyle();
                    for (int j = 0; j < style.getLength(); j++) {
                        final String name = style.item(j);
                        String val = style.getPropertyCSSValue(name).getCssText();
                        // Joins a color such as rgb(1, 2, 3) into rgb(1,2,3), so it stays one
                        // token when border shorthand values are later split on spaces.
                        if (val.indexOf("rgb(") != -1) {
                            val = val.replaceAll(", ", ",");
                        }
                        css.properties.put(name, val);
                    }
                    pending.add(css);
                }
            } else if (rule instanceof CSSMediaRule) {

                CSSMediaRule mediaRule = (CSSMediaRule) rule;
                final CSSRuleList mList = mediaRule.getCssRules();
                for (int m = 0; m < mList.getLength(); m++) {
                    CSSRule mediarule = mList.item(m);
                    if (mediarule instanceof CSSStyleRule) {
                        CSSStyleRule styleRule = (CSSStyleRule) mediarule;
                        final String selector = styleRule.getSelectorText().replaceAll("\"", "");
                        boolean matched = false;
                        for (int x = 0; x < pending.size(); x++) {
                            final CssStyle css = pending.get(x);
                            if (css.selector.equals(selector.trim())) {
                                final CSSStyleDeclaration style = styleRule.getStyle();
                                for (int j = 0; j < style.getLength(); j++) {
                                    final String name = style.item(j);
                                    final String val = style.getPropertyCSSValue(name).getCssText();
                                    css.properties.put(name, val);
                                }
                                matched = true;
                                break;
                            }
                        }
                        if (matched == false) {
                            final CssStyle css = new CssStyle(selector.trim());
                            final CSSStyleDeclaration style = styleRule.getStyle();
                            for (int j = 0; j < style.getLength(); j++) {
                                final String name = style.item(j);
                                String val = style.getPropertyCSSValue(name).getCssText();
                                if (val.indexOf("rgb(") != -1) {
                                    val = val.replaceAll(", ", ",");
                                }
                                css.properties.put(name, val);

                            }
                            pending.add(css);
                        }
                    }
                }
            }
        }
    }

    /**
     *  Converts the children of a BODY element into report cells,
     *  using the body's text color and its former inline style.
     */
    private void convertBody(Element element) {
        // Starts without an open paragraph so the body's first loose text creates a fresh P cell.
        currentBlock = null;
        // Root cell that gathers the body's top-level cells. addDataRows reads only its children,
        // so its own kind is used as the parent style index for them.
        ReportCell blockx = new ReportCell(block.styleIndex);
        blockx.note = "BODY";
        // Starts from a copy of the block's own object style, so each body style change is
        // registered as a new record and the block's record stays unchanged.
        AIObjectStyle astyle = new AIObjectStyle(block.styleInfo.getObjectStyle(blockx.kind));
        if (styleFlags != 0) {
            String stylex = element.attr("OLDSTYLE");
            String bgColor;
            // The body's text attribute sets the font color only when the color flag 0x80 is on;
            // the attribute is read inside the condition and stays unset when empty.
            if ((styleFlags & 0x80) == 0x80 && !(bgColor = element.attr("text")).equals("")) {
                AICharShape chs = new AICharShape(block.styleInfo.getCharShape(astyle.getCharShape()));
                final int color = parseColor(chs.getFontColor(), bgColor);
                chs.setFontColor(color);
                astyle.setCharShape(block.styleInfo.addCharShape(chs));
            }
            // applyStyle runs only when the body had an inline style; stylesheet declarations on
            // the body alone are then not applied here.
            if (!stylex.equals("")) {
                applyStyle(element, astyle, false);
            }
            // Registers the body style and uses its index as the kind for every child cell made
            // below.
            blockx.kind = block.styleInfo.addObjectStyle(astyle);
        }
        for (Node node : element.childNodes()) {
            String nodName = node.nodeName();
            // jsoup text nodes holding a single space, such as the gap between two tags, are
            // skipped; longer whitespace runs still become text.
            if (!node.toString().equals(" ")) {
                if (nodName.toUpperCase().equals(PARAGRAPH)) {
                    currentBlock = null;
                    applyCellStyle(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals("H1") || nodName.toUpperCase().equals("H2") || nodName.toUpperCase().equals("H3") || nodName.toUpperCase().equals("H4") || nodName.toUpperCase().equals("H5")
                        || nodName.toUpperCase().equals("H6")) {
                    // Headings are not preceded by a reset of currentBlock here, so
                    // convertHeading's text joins a paragraph that is still open.
                    convertHeading(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals(TABLE)) {
                    // TABLE elements go to applyTextStyle, which builds the table cell tree for
                    // layout.
                    currentBlock = null;
                    applyTextStyle(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals(IMAGE)) {
                    // Images close the open paragraph and become their own IMG cell, which
                    // addDataRows later places on a row of its own.
                    currentBlock = null;
                    final ReportCell newBlock = new ReportCell(blockx.kind);
                    newBlock.note = "IMG";
                    loadImage(node, newBlock, null);
                    blockx.children.add(newBlock);
                } else if (nodName.toUpperCase().equals(DIV)) {
                    currentBlock = null;
                    convertDivContent(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals(UNORDER_LST)) {
                    currentBlock = null;
                    renderUnorderedList(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals(ORDERED_LST)) {
                    currentBlock = null;
                    renderOrderedList(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals(DEFINITION_LST)) {
                    currentBlock = null;
                    renderDefinitionList(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals(ORDERED_ITEM)) {
                    currentBlock = null;
                    int childCount = blockx.children.size();
                    convertListItem(node, blockx, blockx.kind, astyle);
                    if (childCount < blockx.children.size()) {
                        final ReportCell newBlock = blockx.children.get(childCount);
                        if (newBlock.format.equals("\u25cf ")) {
                            newBlock.text = newBlock.format + newBlock.text;
                        }
                    }
                } else if (nodName.toUpperCase().equals("FONT")) {
                    // FONT, SPAN, SUB and SUP keep currentBlock open, so their runs continue the
                    // current paragraph.
                    processFont(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals("SPAN")) {
                    processSpan(node, blockx, blockx.kind, astyle);
                    // Drops an empty final line left by a BR at the end of the span, such as
                    // "text<br></span>".
                    trimTrailingBreak(currentBlock);
                } else if (nodName.toUpperCase().equals("BR")) {
                    if (currentBlock != null) {
                        if (currentBlock.items.isEmpty()) {
                            final TextParagraph paragraph = new TextParagraph();
                            currentBlock.items.add(paragraph);
                        }
                        final TextParagraph paragraph = currentBlock.items.get(currentBlock.items.size() - 1);
                        paragraph.setWrapped(true);
                        currentBlock.items.add(new TextParagraph());
                    }
                } else if (nodName.toUpperCase().equals("SUB") || nodName.toUpperCase().equals("SUP")) {
                    convertSubSup(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals("#TEXT")) {
                    if (currentBlock == null) {
                        currentBlock = new ReportCell(blockx.kind);
                        currentBlock.note = "P";
                        blockx.children.add(currentBlock);
                    }
                    TextRun run = appendCharRun(astyle, currentBlock);
                    // node.toString() returns jsoup's escaped HTML for the text, so entities are
                    // turned back by hand. "&amp;" is replaced after "&lt;" and "&gt;", so
                    // "&amp;lt;" ends as the literal "&lt;", and line breaks are removed rather
                    // than replaced by spaces.
                    final String nodeVal = node.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ")
                            .replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&amp;","&").replaceAll("&deg;", "\u00b0").replaceAll("&middot;", "\u00b7").replaceAll("\n", "").replaceAll("\r", "");

                    run.appendText(nodeVal);
                } else {
                    // Any other element, such as B, A or EM, is handled as an inline wrapper that
                    // adds character styles and recurses into its children.
                    convertInline(node, blockx, blockx.kind, astyle);
                }
            }
        }
        // Turns the body's top-level cells into data rows of the block in order.
        addDataRows(blockx);
    }

    /**
     * Converts a DIV into cells of blockx. Text is buffered and flushed as one run just before the
     * next element and at the end, block-level children close the paragraph and recurse, and
     * inline children share a paragraph cell that is removed again if it ends up empty.
     * currentBlock is always null on return.
     */
    private void convertDivContent(Node parent, ReportCell blockx, int parentStyleIndex, AIObjectStyle parentStyle) {
    	// A div whose style or oldstyle holds display:none is skipped with all its content.
    	if(isHidden(parent)) {
    		return;
    	}
        // The div works on a copy of the parent style, so its changes reach only its own
        // descendants.
        AIObjectStyle astyle = new AIObjectStyle(parentStyle);
        int mystyd = parentStyleIndex;
        if (styleFlags != 0) {
            String stylex;
            // The HTML align attribute is applied before applyStyle, so a CSS text-align on the
            // div overrides it; values other than left, center and right keep the inherited
            // alignment.
            if ((styleFlags & 2) == 2 && !(stylex = parent.attr("align")).equals("")) {
                final AIParaShape pshape = new AIParaShape(block.styleInfo.getParaShape(astyle.getParaShape()));
                if (stylex.equals("left")) {
                    pshape.setAlign(0);
                } else if (stylex.equals("center")) {
                    pshape.setAlign(1);
                } else if (stylex.equals("right")) {
                    pshape.setAlign(2);
                }
                astyle.setParaShape(block.styleInfo.addParaShape(pshape));
            }
            // Borders are not applied for a div (false), so its border properties have no effect.
            applyStyle(parent, astyle, false);
            mystyd = block.styleInfo.addObjectStyle(astyle);
        }
        // Text of consecutive text nodes, flushed as one run before the next element
        String textContent = "";
        // Each child is examined once; a child that is a single space is skipped without flushing
        // the buffered text.
        for (Node node : parent.childNodes()) {
            String nodName = node.nodeName();
            if (!node.toString().equals(" ")) {
                // Document-level and comment nodes that jsoup may place inside a div are ignored;
                // names here are compared in lower case as jsoup reports them.
                if ("title".equals(nodName) || "meta".equals(nodName) || "head".equals(nodName) || "body".equals(nodName) || "style".equals(nodName) || "#comment".equals(nodName)) {
                    continue;
                }
                // Buffered text is flushed before every child element so text and elements keep
                // their document order within the paragraph.
                if (textContent.length() != 0) {
                    if (currentBlock == null) {
                        currentBlock = new ReportCell(mystyd);
                        currentBlock.note = "P";
                        blockx.children.add(currentBlock);
                    }
                    final TextRun newRun = appendCharRun(astyle, currentBlock);
                    newRun.appendText(textContent);
                    textContent = "";
                }
                if (nodName.toUpperCase().equals(PARAGRAPH)) {
                    currentBlock = null;
                    applyCellStyle(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals(TABLE)) {
                    currentBlock = null;
                    applyTextStyle(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals(IMAGE)) {
                    currentBlock = null;
                    final ReportCell newBlock = new ReportCell(mystyd);
                    newBlock.note = "IMG";
                    loadImage(node, newBlock, null);
                    blockx.children.add(newBlock);
                } else if (nodName.toUpperCase().equals(DIV)) {
                    currentBlock = null;
                    convertDivContent(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals(DEFINITION_LST)) {
                    currentBlock = null;
                    renderDefinitionList(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals(ORDERED_LST)) {
                    currentBlock = null;
                    renderOrderedList(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals(UNORDER_LST)) {
                    currentBlock = null;
                    renderUnorderedList(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals(TERM_ITEM)) {
                    currentBlock = null;
                    processDefinitionTerm(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals(ORDERED_ITEM)) {
                    currentBlock = null;
                    convertListItem(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals(DEFINITION_ITEM)) {
                    currentBlock = null;
                    processDefinitionDescription(node, blockx, mystyd, astyle);
                } else if (nodName.toUpperCase().equals("H1") || nodName.toUpperCase().equals("H2") || nodName.toUpperCase().equals("H3") || nodName.toUpperCase().equals("H4") || nodName.toUpperCase().equals("H5")
                        || nodName.toUpperCase().equals("H6")) {
                    currentBlock = null;
                    convertHeading(node, blockx, mystyd, astyle);
                } else {
                    if (currentBlock == null) {
                        currentBlock = new ReportCell(mystyd);
                        currentBlock.note = "P";
                        blockx.children.add(currentBlock);
                    }

                    if (nodName.toUpperCase().equals("FONT")) {
                        processFont(node, blockx, mystyd, astyle);
                    } else if (nodName.toUpperCase().equals("SPAN")) {
                        processSpan(node, blockx, mystyd, astyle);
                    } else if (nodName.toUpperCase().equals("BR")) {
                        if (currentBlock.items.isEmpty()) {
                            final TextParagraph paragraph = new TextParagraph();
                            currentBlock.items.add(paragraph);
                        }
                        final TextParagraph paragraph = currentBlock.items.get(currentBlock.items.size() - 1);
                        paragraph.setWrapped(true);
                        currentBlock.items.add(new TextParagraph());
                    } else if (nodName.toUpperCase().equals("SUB") || nodName.toUpperCase().equals("SUP")) {
                        convertSubSup(node, blockx, mystyd, astyle);
                    } else if (nodName.toUpperCase().equals("#TEXT")) {
                        // Text is only collected here; it becomes a run when the next element or
                        // the end of the div flushes it.
                        final String nodeVal = node.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ")
                                .replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&amp;","&");
                        textContent = (textContent + nodeVal).replaceAll("&deg;", "\u00b0").replaceAll("&middot;", "\u00b7").replaceAll("\n", "").replaceAll("\r", "");
                    } else {
                        convertInline(node, blockx, mystyd, astyle);
                    }
                }

            }
        }
        // Flushes text that follows the div's last element.
        if (textContent.length() != 0) {
            if (currentBlock == null) {
                currentBlock = new ReportCell(mystyd);
                currentBlock.note = "P";
                blockx.children.add(currentBlock);
            }
            final TextRun newRun = appendCharRun(astyle, currentBlock);
            newRun.appendText(textContent);
        }
        // A trailing BR leaves an empty last line, which is removed here.
        trimTrailingBreak(currentBlock);
        // Removes the paragraph cell if it has no lines at all. This removes the last child of
        // blockx, which must still be currentBlock.
        if (currentBlock != null && currentBlock.items.size() == 0) {
            blockx.children.remove(blockx.children.size() - 1);
        }
        // Closes the paragraph so text after the div starts a new one.
        currentBlock = null;
    }


	// Builds a ReportCell tree from a parsed HTML node tree, registering paragraph and object styles in block.styleInfo and using their indexes as the cells' kind.

	private int tableIndex = 0;

	/**
	 * Converts a P element like a div, with the P's own align and style. The difference is at the
	 * end: inside a TD the paragraph stays open, so parseTableCell can keep adding the cell's
	 * following text to it.
	 */
	private void applyCellStyle(Node sourceNode, ReportCell parentItem,
			int styleIndex, AIObjectStyle baseStyle) {
		// Paragraphs whose style or oldstyle holds display:none are dropped with all their
		// content.
		if (isHidden(sourceNode)) {
			return;
		}
		// Copy of the inherited style, so the paragraph's changes reach only its own content.
		AIObjectStyle styleRecord = new AIObjectStyle(baseStyle);
		if (this.styleFlags != 0) {
			// The align attribute is applied only when the text-align flag 0x2 is on, and before
			// applyStyle so CSS text-align overrides it.
			if ((this.styleFlags & 0x2) == 2) {
				String alignmentValue = sourceNode.attr("align");
				if (!alignmentValue.equals("")) {
					AIParaShape paragraphShape = new AIParaShape(this.block.styleInfo
							.getParaShape(styleRecord.getParaShape()));

					if (alignmentValue.equals("left")) {
						paragraphShape.setAlign(0);
					} else if (alignmentValue.equals("center")) {
						paragraphShape.setAlign(1);
					} else if (alignmentValue.equals("right")) {
						paragraphShape.setAlign(2);
					}

					int shapeIndex = this.block.styleInfo
							.addParaShape(paragraphShape);
					styleRecord.setParaShape(shapeIndex);
				}
			}
			// Borders are not applied to paragraphs (false); the registered index replaces
			// styleIndex for every cell made inside the paragraph.
			applyStyle(sourceNode, styleRecord, false);
			styleIndex = this.block.styleInfo.addObjectStyle(styleRecord);
		}

		List<Node> childList = sourceNode.childNodes();
		String textBuffer = "";

		// Children are visited in order; single-space text nodes are skipped without flushing the
		// buffer.
		for (Node childNode : childList) {
			Node child = childNode;
			String nodeText = child.nodeName();

			if (child.toString().equals(" ")) {
				continue;
			}

			// Text gathered so far is written as one run before the next element, so text and
			// elements keep their order.
			if (textBuffer.length() != 0) {
				if (this.currentBlock == null) {
					this.currentBlock = new ReportCell(styleIndex);
					this.currentBlock.note = "P";
					parentItem.children.add(this.currentBlock);
				}

				TextRun charDescriptor = appendCharRun(styleRecord,
						this.currentBlock);

				charDescriptor.appendText(textBuffer);
				textBuffer = "";
			}
			// Block-level children close the open paragraph first, so their cells follow it as
			// siblings in parentItem.
			if (nodeText.toUpperCase().equals("P")) {
				this.currentBlock = null;
				applyCellStyle(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("TABLE")) {
				this.currentBlock = null;
				applyTextStyle(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("IMG")) {
				this.currentBlock = null;
				ReportCell imageCell = new ReportCell(styleIndex);
				imageCell.note = "IMG";
				loadImage(child, imageCell, null);
				parentItem.children.add(imageCell);
			} else if (nodeText.toUpperCase().equals("DIV")) {
				this.currentBlock = null;
				convertDivContent(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("DL")) {
				this.currentBlock = null;
				renderDefinitionList(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("OL")) {
				this.currentBlock = null;
				renderOrderedList(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("UL")) {
				this.currentBlock = null;
				renderUnorderedList(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("DT")) {
				this.currentBlock = null;
				processDefinitionTerm(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("LI")) {
				this.currentBlock = null;
				convertListItem(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("DD")) {
				this.currentBlock = null;
				processDefinitionDescription(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("H1")
					|| nodeText.toUpperCase().equals("H2")
					|| nodeText.toUpperCase().equals("H3")
					|| nodeText.toUpperCase().equals("H4")
					|| nodeText.toUpperCase().equals("H5")
					|| nodeText.toUpperCase().equals("H6")) {
				this.currentBlock = null;
				convertHeading(child, parentItem, styleIndex, styleRecord);
			} else {
				// Inline children and BR share the paragraph cell opened here, which is removed at
				// the end if nothing is put into it.
				if (this.currentBlock == null) {
					this.currentBlock = new ReportCell(styleIndex);
					this.currentBlock.note = "P";
					parentItem.children.add(this.currentBlock);
				}

				if (nodeText.toUpperCase().equals("FONT")) {
					processFont(child, parentItem, styleIndex, styleRecord);
				} else if (nodeText.toUpperCase().equals("SPAN")) {
					processSpan(child, parentItem, styleIndex, styleRecord);
				} else if (nodeText.toUpperCase().equals("BR")) {
					if (this.currentBlock.items.isEmpty()) {
						TextParagraph paragraphItem = new TextParagraph();
						this.currentBlock.items.add(paragraphItem);
					}
					TextParagraph paragraphItem = this.currentBlock.items
							.get(this.currentBlock.items.size() - 1);

					paragraphItem.setWrapped(true);
					paragraphItem = new TextParagraph();
					this.currentBlock.items.add(paragraphItem);
				} else if (nodeText.toUpperCase().equals("SUB")
						|| nodeText.toUpperCase().equals("SUP")) {
					convertSubSup(child, parentItem, styleIndex, styleRecord);
				} else {
					if (nodeText.toUpperCase().equals("#TEXT")) {
						textBuffer = textBuffer + child.toString();
						// &amp; is decoded after &lt; and &gt;, so "&amp;lt;" comes out as the
						// literal "&lt;". Line breaks in the source text are removed, not turned
						// into spaces.
						textBuffer = textBuffer.replaceAll("&times;", "*");
						textBuffer = textBuffer.replaceAll("&apos;", "'");
						textBuffer = textBuffer.replaceAll("&quot;", "\"");
						textBuffer = textBuffer.replaceAll("&nbsp;", " ");
						textBuffer = textBuffer.replaceAll("&lt;", "<");
						textBuffer = textBuffer.replaceAll("&gt;", ">");
						textBuffer = textBuffer.replaceAll("&amp;", "&");
						textBuffer = textBuffer.replaceAll("&deg;", "\u00b0");
						textBuffer = textBuffer.replaceAll("&middot;", "\u00b7");
						textBuffer = textBuffer.replaceAll("\n", "");
						textBuffer = textBuffer.replaceAll("\r", "");
					} else {
						convertInline(child, parentItem, styleIndex,
								styleRecord);
					}
				}
			}
		}

		// Flushes text after the last child element.
		if (textBuffer.length() != 0) {
			if (this.currentBlock == null) {
				this.currentBlock = new ReportCell(styleIndex);
				this.currentBlock.note = "P";
				parentItem.children.add(this.currentBlock);
			}

			TextRun textRun = appendCharRun(styleRecord, this.currentBlock);
			textRun.appendText(textBuffer);
		}

		// A BR at the very end of the paragraph leaves an empty line, which is removed here.
		trimTrailingBreak(this.currentBlock);

		// Drops the paragraph cell if it ended up empty. This removes parentItem's last child,
		// which must still be currentBlock.
		if (this.currentBlock != null && this.currentBlock.items.size() == 0) {
			parentItem.children.remove(parentItem.children.size() - 1);
		}

		// Inside a table cell the paragraph is left open so the cell's later text joins it;
		// elsewhere it is closed.
		if (!parentItem.note.equals("TD"))
			this.currentBlock = null;
	}

	/**
	 * Converts a TABLE into a cell tree: a TABLE cell with TR children holding TD children, width
	 * and column widths taken from attributes and OLDSTYLE, style from border, background and
	 * align. The cells are then given grid positions by layoutTableCells. An empty table is
	 * removed again.
	 */
	private void applyTextStyle(Node sourceNode, ReportCell parentItem,
			int styleIndex, AIObjectStyle baseStyle)  {
	  	if (isHidden(sourceNode)) {
			return;
		}
		sourceNode.attr("class");
		boolean isNeedAddP = false;
		ReportCell tableItem = null;
		// A table at the start of a TD, or right after another table in it, is preceded by a small
		// empty paragraph so tables are kept apart. Its colSpan, which the height code uses as a
		// fixed height, is half the block margin rounded.
		if ((parentItem.note.toUpperCase().equals("TD"))
				&& ((parentItem.children.isEmpty())
						|| (parentItem.children.lastElement().note
								.toUpperCase().equals("TABLE")))) {
			isNeedAddP = true;
			tableItem = new ReportCell(parentItem.kind);
			tableItem.note = "P";
			tableItem.colSpan = (int) Math.round(this.block.margin * 0.5D);
			parentItem.children.add(tableItem);
		}

		// The TABLE cell is added before its rows are parsed, so it is parentItem's last child
		// until the end of this method.
		ReportCell captionItem = new ReportCell(styleIndex);
		captionItem.note = "TABLE";
		parentItem.children.add(captionItem);
		// Column widths from COL elements, kept as raw strings such as "100", "20%" or "*";
		// layoutRow and layoutColumns prefer these to widths derived from the cells.
		captionItem.labels = new ArrayList<String>();
		// leftOffset holds the table width in points; a width in OLDSTYLE, read next, replaces the
		// attribute.
		String attributeValue = sourceNode.attr("width");
		if (!attributeValue.equals("")) {
			captionItem.leftOffset = parseLength(attributeValue);
		}

		Map<String, String> styleMap = new HashMap<String, String>();
		// Declarations are split on ";" and then on ":", and a pair with more than one colon, such
		// as a URL with a scheme, is dropped.
		attributeValue = sourceNode.attr("OLDSTYLE");
		if (!attributeValue.equals("")) {
			String[] styleArray = attributeValue.split(";");
			for (int i = 0; i < styleArray.length; i++) {
				String s = styleArray[i];
				String[] nameValue = s.split(":");
				if (nameValue.length != 2) {
					continue;
				}
				styleMap.put(nameValue[0].trim().toLowerCase(),
						nameValue[1].trim());
			}
			String widthStyle = styleMap.get("width");
			if (widthStyle != null) {
				captionItem.leftOffset = parseLength(widthStyle);
			}
		}
		// rules="all" is treated as border="1", so such tables get a one-pixel border on all
		// sides.
		attributeValue = sourceNode.attr("rules");
		if ((!attributeValue.equals(""))
				&& (attributeValue.toLowerCase().equals("all"))) {
			sourceNode.attr("border", "1");
		}

		// Copy of the inherited style that becomes the table's style and the base for its rows.
		AIObjectStyle styleRecord = new AIObjectStyle(baseStyle);
		if (this.styleFlags != 0) {
			// The border attribute is passed as "border=N", which applyInlineStyle expands into
			// "Npx solid black" on all four sides; "0" leaves the borders unchanged.
			if ((this.styleFlags & 0x200) == 512) {
				attributeValue = sourceNode.attr("border");

				if (!attributeValue.equals("")) {
					applyInlineStyle("border=" + attributeValue, styleRecord, true);
				}

			}

			// The table fill comes from an OLDSTYLE background-color only; parseColor keeps the
			// inherited fill when it is missing.
			if ((this.styleFlags & 0x100) == 256) {
				int cachedColor = parseColor(styleRecord.getFillColor(),
						styleMap.get("background-color"));
				styleRecord.setFillColor(cachedColor);
			}

			// The align attribute is kept in depth: 0 left, 1 center, 2 right, with any other
			// value taken as left. layoutRow shifts the table's columns by it.
			if ((this.styleFlags & 0x2) == 2) {
				attributeValue = sourceNode.attr("align");

				if (!attributeValue.equals("")) {
					if (attributeValue.equals("left"))
						captionItem.depth = 0;
					else if (attributeValue.equals("center")) {
						captionItem.depth = 1;
					} else if (attributeValue.equals("right")) {
						captionItem.depth = 2;
					} else {
						captionItem.depth = 0;
					}
				}
			}
			// Borders are applied for tables (true), so border properties in style and oldstyle
			// are honored.
			applyStyle(sourceNode, styleRecord, true);
			captionItem.kind = this.block.styleInfo.addObjectStyle(styleRecord);

		}

		// Only rows, column groups, sections and inline wrappers are read; text directly inside
		// the table is collected but never written to a cell.
		List<Node> nodeList = sourceNode.childNodes();
		String textBuffer = "";

		for (Node node : nodeList) {
			Node currentNode = node;
			String nodeTag = currentNode.nodeName();

			if (currentNode.toString().equals(" ")) {
				continue;
			}

			// Rows get the table's style index and style as their base.
			if (nodeTag.toUpperCase().equals("TR")) {
				parseTableRow(currentNode, captionItem, captionItem.kind,
						styleRecord);
			} else if (nodeTag.toUpperCase().equals("COLGROUP")) {
				List<Node> subNodeList = currentNode.childNodes();

				for (Node childNode : subNodeList) {
					Node child = childNode;
					String nodeText = child.nodeName();

					if ((nodeText.toUpperCase().equals("COL"))
							&& (!(attributeValue = child.attr("width"))
									.equals(""))) {
						captionItem.labels.add(attributeValue);
					}
				}
			} else if (nodeTag.toUpperCase().equals("#TEXT")) {
				// Text directly in the table is decoded into the buffer like elsewhere but never
				// flushed into a cell.
				textBuffer = textBuffer + currentNode.toString();
				textBuffer = textBuffer.replaceAll("&times;", "*");
				textBuffer = textBuffer.replaceAll("&apos;", "'");
				textBuffer = textBuffer.replaceAll("&quot;", "\"");
				textBuffer = textBuffer.replaceAll("&nbsp;", " ");
				textBuffer = textBuffer.replaceAll("&lt;", "<");
				textBuffer = textBuffer.replaceAll("&gt;", ">");
				textBuffer = textBuffer.replaceAll("&amp;", "&");
				textBuffer = textBuffer.replaceAll("&deg;", "\u00b0");
				textBuffer = textBuffer.replaceAll("&middot;", "\u00b7");// 0xB7
				textBuffer = textBuffer.replaceAll("\n", "");
				textBuffer = textBuffer.replaceAll("\r", "");
			} else if (nodeTag.toUpperCase().equals("CAPTION")) {
			} else if ((nodeTag.toUpperCase().equals("THEAD"))
					|| (nodeTag.toUpperCase().equals("TFOOT"))
					|| (nodeTag.toUpperCase().equals("TBODY"))) {
				// Children of THEAD, TFOOT and TBODY are treated as rows, with tagName naming
				// the section while they are parsed.
				this.tagName = nodeTag.toUpperCase();
				List<Node> tempNodeList = currentNode.childNodes();
				for (Node tempNode : tempNodeList) {
					Node tempCurrentNode = tempNode;
					if (tempCurrentNode.toString().equals(" ")) {
						continue;
					}
					parseTableRow(tempCurrentNode, captionItem,
							captionItem.kind, styleRecord);
				}
				this.tagName = "";
			} else {
				convertInline(currentNode, captionItem, captionItem.kind,
						styleRecord);
			}
		}
		// Assigns row and column numbers to all cells before layout needs them.
		layoutTableCells(captionItem);
		// A table with no rows is removed, and the spacer paragraph added before it as well,
		// leaving parentItem as it was.
		if (captionItem.children.size() == 0) {
			parentItem.children.remove(parentItem.children.size() - 1);
			if (isNeedAddP) {
				parentItem.children.remove(parentItem.children.size() - 1);
			}
		}
	}

	/**
	 * Converts a TR into a TR cell of the table cell. TD and TH children become TD cells; other
	 * children are ignored. currentBlock is cleared before each cell so cells never share a
	 * paragraph.
	 */
	private void parseTableRow(Node sourceNode, ReportCell parentItem,
			int styleIndex, AIObjectStyle baseStyle)  {
		// Hidden rows are dropped, and the table's grid then has one row fewer.
		if (isHidden(sourceNode)) {
			return;
		}

		// The row is added before its cells so it is in place even when all cells are hidden.
		ReportCell rowItem = new ReportCell(styleIndex);
		rowItem.note = "TR";
		parentItem.children.add(rowItem);
		AIObjectStyle styleRecord = new AIObjectStyle(baseStyle);
		if (this.styleFlags != 0) {
			// The row's bgcolor becomes the fill of its style, passed on to every cell as the
			// base.
			if ((this.styleFlags & 0x100) == 256) {
				String colorAttr;
				if (!(colorAttr = sourceNode.attr("bgcolor")).equals("")) {

					int fillColor = parseColor(-1, colorAttr);
					styleRecord.setFillColor(fillColor);
				}
			}
			// The row style is not registered: it only serves as the base style for the row's
			// cells.
			applyStyle(sourceNode, styleRecord, true);
		}

		List<Node> nodeList = sourceNode.childNodes();
		for (Node childNode : nodeList) {
			Node child = childNode;
			String nodeText = child.nodeName();

			if (child.toString().equals(" ")) {
				continue;
			}

			// TD and TH are converted alike; a TH only differs by the bold and background defaults
			// applyStyle adds while tagName is "TH".
			if (nodeText.toUpperCase().equals("TD")) {
				this.currentBlock = null;
				parseTableCell(child, rowItem, rowItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("TH")) {
				this.currentBlock = null;
				// tagName is "TH" while a header cell is parsed and "" afterwards, replacing any
				// section name.
				this.tagName = nodeText.toUpperCase();
				parseTableCell(child, rowItem, rowItem.kind, styleRecord);
				this.tagName = "";
			}
		}
	}

	/**
	 * Converts one TD or TH into a TD cell: span, size, fill, alignment, borders, background image
	 * and content. Text goes into paragraph cells of the TD, block children recurse, and a TD
	 * ending with a table gets a spacer paragraph. currentBlock is null on return.
	 */
	private void parseTableCell(Node sourceNode, ReportCell parentItem,
			int styleIndex, AIObjectStyle baseStyle)
			 {
		// A hidden cell adds no cell of its own; its column goes to a neighbor. This check looks
		// for the exact text "display:none" in OLDSTYLE, without the space removal isHidden does.
		String attributeValue = sourceNode.attr("OLDSTYLE");
		if (attributeValue.indexOf("display:none") != -1) {
			// a hidden cell widens the previous cell, or the next one when the row has none yet
			if (parentItem.children.size() == 0) {
				this.tableIndex += 1;
			} else {
				ReportCell rowItem = parentItem.children.get(parentItem.children
						.size() - 1);
				rowItem.endCol += 1;
			}
			return;
		}

		// The TD is added to the row before its content is parsed so nested content has a parent
		// in place.
		ReportCell cellItem = new ReportCell(styleIndex);
		cellItem.note = "TD";
		parentItem.children.add(cellItem);
		AIObjectStyle styleRecord = new AIObjectStyle(baseStyle);

		// Each border that does not inherit is reset to border shape 0, so a cell takes the
		// table's borders only when they are marked as inherited.
		AIBorderShape topBorderShape = this.block.styleInfo
				.getBorderShape(styleRecord.getTopBorderShape());
		if (!topBorderShape.getInheritance()) {
			styleRecord.setTopBorderShape(0);
		}

		AIBorderShape bottomBorderShape = this.block.styleInfo
				.getBorderShape(styleRecord.getBottomBorderShape());
		if (!bottomBorderShape.getInheritance()) {
			styleRecord.setBottomBorderShape(0);
		}

		AIBorderShape leftBorderShape = this.block.styleInfo
				.getBorderShape(styleRecord.getLeftBorderShape());
		if (!leftBorderShape.getInheritance()) {
			styleRecord.setLeftBorderShape(0);
		}

		AIBorderShape rightBorderShape = this.block.styleInfo
				.getBorderShape(styleRecord.getRightBorderShape());
		if (!rightBorderShape.getInheritance()) {
			styleRecord.setRightBorderShape(0);
		}

		Map<String, String> styleMap = new HashMap<String, String>();

		attributeValue = sourceNode.attr("OLDSTYLE");
		if (! attributeValue.equals("")){
			String[] styleArray = attributeValue.split(";");
			for (int i = 0; i < styleArray.length; i++) {
				String s = styleArray[i];
				String[] dcfine = s.split(":", 2);
				if (dcfine.length != 2) {
					continue;
				}
				styleMap.put(dcfine[0].trim().toLowerCase(),
						dcfine[1].trim());
			}
		}
		// colSpan holds the height from the height attribute, which the height code then uses as a
		// minimum. leftOffset holds the width, with an OLDSTYLE width taking precedence.
		cellItem.colSpan = parseLength(sourceNode.attr("height"));
		cellItem.leftOffset = parseLength(sourceNode.attr("width"));
		if (styleMap.get("width") != null) {
			cellItem.leftOffset = parseLength(styleMap.get("width"));
		}

		if (this.styleFlags != 0) {
			// A background-color in OLDSTYLE wins; only when it is missing or unparsable does the
			// bgcolor attribute set the fill.
			if (((this.styleFlags & 0x100) == 256)) {
				int nCellColor = parseColor(-1, styleMap.get("background-color"));
				if (nCellColor == -1) {
					String colorAttr = sourceNode.attr("bgcolor");
					int fillColor = parseColor(styleRecord.getFillColor(),
							colorAttr);
					styleRecord.setFillColor(fillColor);
				} else {
					styleRecord.setFillColor(nCellColor);
				}
					}
			// The align attribute is applied before applyStyle, so CSS text-align in the cell's
			// style overrides it.
			if (((this.styleFlags & 0x2) == 2)
					&& ((attributeValue = sourceNode.attr("align")).equals("") == false)) {
				AIParaShape aiParaShape = new AIParaShape(this.block.styleInfo
						.getParaShape(styleRecord.getParaShape()));

				
				if ( attributeValue.equals("left"))
					aiParaShape.setAlign(0);
				else if ( attributeValue.equals("center"))
					aiParaShape.setAlign(1);
				else if (  attributeValue.equals("right"))
					aiParaShape.setAlign(2);
				int newParaShape = this.block.styleInfo.addParaShape(aiParaShape);
				styleRecord.setParaShape(newParaShape);
			}
			applyStyle(sourceNode, styleRecord, true);
			String backgroundUrl;
				// A background image is loaded into a separate cell kept in parent. If no image
				// was read, its text stays empty and the cell is dropped; otherwise the fill
				// becomes -1 so the image shows.
				if ((backgroundUrl = styleMap.get("background-image")) != null) {
				cellItem.parent = new ReportCell(styleIndex);
				loadImage(null, cellItem.parent, backgroundUrl);
				if (cellItem.parent.text.length() == 0)
					cellItem.parent = null;
				else
					styleRecord.setFillColor(-1);
			}
		}

		// The background attribute is used only when no CSS background-image was loaded, and the
		// same text test decides whether the image is kept.
		if ( cellItem.parent == null ){
			String backgroundUrl;
			if ((backgroundUrl = sourceNode.attr("background")).equals("") == false) {
				cellItem.parent = new ReportCell(styleIndex);
				loadImage(null, cellItem.parent, backgroundUrl);
				if (cellItem.parent.text.length() == 0) {
					cellItem.parent = null;
					cellItem.parent = null;
				} else {
					styleRecord.setFillColor(-1);
				}
			}
		}
	

		if (this.styleFlags != 0) {

			cellItem.kind = this.block.styleInfo.addObjectStyle(styleRecord);

		}

		// A colspan of 0 or one missing counts as 1, and hidden cells seen before this one are
		// added. With one hidden cell before it, a cell with colspan 2 gets 3.
		cellItem.endCol = ((short) AIFunction.atoi(sourceNode.attr("colspan")));
		if (cellItem.endCol == 0)
			cellItem.endCol = 1;
		// tableIndex is reset after use so later cells of the row do not take the same hidden
		// cells.
		cellItem.endCol += this.tableIndex;
		this.tableIndex = 0;
		// rowSpan is read the same way, with 0 or missing meaning 1.
		cellItem.endRow = ((short) AIFunction.atoi(sourceNode.attr("rowSpan")));
		if (cellItem.endRow == 0) {
			cellItem.endRow = 1;
		}

		List<Node> nodeList = sourceNode.childNodes();
		String textBuffer = "";
		StringBuffer debugText = new StringBuffer();
		for (Node node : nodeList) {
			Node currentNode = node;
			String nodeText = currentNode.nodeName();

			if (currentNode.toString().equals(" ")) {
				continue;
			}

			if (textBuffer.length() != 0) {
				if (this.currentBlock == null) {
					this.currentBlock = new ReportCell(cellItem.kind);
					this.currentBlock.note = "P";
					cellItem.children.add(this.currentBlock);
				}

				TextRun charStyle = appendCharRun(styleRecord, this.currentBlock);

				charStyle.appendText(textBuffer);
				textBuffer = "";
			}
			// A P after text already in the cell first ends the current line with a wrap, so the
			// paragraph starts on a new line within the same paragraph cell.
			if (nodeText.toUpperCase().equals("P")) {
				if (this.currentBlock != null) {
					if (this.currentBlock.items.isEmpty()) {
						TextParagraph newParagraph = new TextParagraph();
						this.currentBlock.items.add(newParagraph);
					}
					TextParagraph lastParagraph = this.currentBlock.items
							.get(this.currentBlock.items.size() - 1);

					lastParagraph.setWrapped(true);
					TextParagraph newWrappedParagraph = new TextParagraph();
					this.currentBlock.items.add(newWrappedParagraph);
				}

				applyCellStyle(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("TABLE")) {
				// A nested table closes the open paragraph. A margin-top in its OLDSTYLE adds a
				// wrapped line before it, in a paragraph cell that is then closed again.
				this.currentBlock = null;

				String paddingStr = currentNode.attr("OLDSTYLE");
				styleMap.clear();
				if (paddingStr.equals("") == false) {
					String[] styles = paddingStr.split(";");
					for (int i = 0; i < styles.length; i++) {
						String s = styles[i];
						String[] define = s.split(":");
						if (define.length != 2) {
							continue;
						}
						styleMap.put(define[0].trim().toLowerCase(),
								define[1].trim());
					}
					if ((paddingStr = styleMap.get("margin-top")) != null) {
						if (this.currentBlock == null) {
							this.currentBlock = new ReportCell(cellItem.kind);
							this.currentBlock.note = "P";
							cellItem.children.add(this.currentBlock);
						}
						if (this.currentBlock.items.isEmpty()) {
							TextParagraph newParagraph = new TextParagraph();
							this.currentBlock.items.add(newParagraph);
						}
						TextParagraph lastParagraph = this.currentBlock.items
								.get(this.currentBlock.items.size() - 1);

						lastParagraph.setWrapped(true);
						TextParagraph newWrappedParagraph = new TextParagraph();
						this.currentBlock.items.add(newWrappedParagraph);
					}

				}
				this.currentBlock = null;
				applyTextStyle(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("IMG")) {
				this.currentBlock = null;
				ReportCell imageItem = new ReportCell(cellItem.kind);
				imageItem.note = "IMG";
				loadImage(currentNode, imageItem, null);
				cellItem.children.add(imageItem);
			} else if (nodeText.toUpperCase().equals("DIV")) {
				this.currentBlock = null;
				convertDivContent(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("DL")) {
				this.currentBlock = null;
				renderDefinitionList(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("OL")) {
				this.currentBlock = null;
				renderOrderedList(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("UL")) {
				this.currentBlock = null;
				renderUnorderedList(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("DT")) {
				this.currentBlock = null;
				processDefinitionTerm(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("LI")) {
				this.currentBlock = null;
				convertListItem(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("DD")) {
				this.currentBlock = null;
				processDefinitionDescription(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("H1")
					|| nodeText.toUpperCase().equals("H2")
					|| nodeText.toUpperCase().equals("H3")
					|| nodeText.toUpperCase().equals("H4")
					|| nodeText.toUpperCase().equals("H5")
					|| nodeText.toUpperCase().equals("H6")) {
				this.currentBlock = null;
				convertHeading(currentNode, cellItem, cellItem.kind, styleRecord);
			} else {
				// FONT, SPAN, BR and SUB/SUP keep the paragraph open; other unknown elements go
				// through convertInline.
				if (nodeText.toUpperCase().equals("FONT")) {
					processFont(currentNode, cellItem, cellItem.kind, styleRecord);
				} else if (nodeText.toUpperCase().equals("SPAN")) {
					processSpan(currentNode, cellItem, cellItem.kind, styleRecord);
				} else if (nodeText.toUpperCase().equals("BR")) {
					// A BR in a cell always has a paragraph to go to: one is created if needed
					// before its line is wrapped.
					if (this.currentBlock == null) {
						this.currentBlock = new ReportCell(cellItem.kind);
						this.currentBlock.note = "P";
						cellItem.children.add(this.currentBlock);
					}
					if (this.currentBlock.items.isEmpty()) {
						TextParagraph newParagraph = new TextParagraph();
						this.currentBlock.items.add(newParagraph);
					}
					TextParagraph lastParagraph = this.currentBlock.items
							.get(this.currentBlock.items.size() - 1);

					lastParagraph.setWrapped(true);
					TextParagraph newWrappedParagraph = new TextParagraph();
					this.currentBlock.items.add(newWrappedParagraph);
				} else {
					if (nodeText.toUpperCase().equals("SUB")
							|| (nodeText.toUpperCase().equals("SUP"))) {
						convertSubSup(currentNode, cellItem, cellItem.kind, styleRecord);

					} else {
						if (nodeText.toUpperCase().equals("#TEXT")) {
							textBuffer = textBuffer + currentNode.toString();
							textBuffer = textBuffer.replaceAll("&times;", "*");
							textBuffer = textBuffer.replaceAll("&apos;", "'");
							textBuffer = textBuffer.replaceAll("&quot;", "\"");
							textBuffer = textBuffer.replaceAll("&nbsp;", " ");
							textBuffer = textBuffer.replaceAll("&lt;", "<");
							textBuffer = textBuffer.replaceAll("&gt;", ">");
							textBuffer = textBuffer.replaceAll("&amp;", "&");
							textBuffer = textBuffer.replaceAll("&deg;", "\u00b0");
							textBuffer = textBuffer.replaceAll("&middot;", "\u00b7");// 0xB7
							textBuffer = textBuffer.replaceAll("\n", "");
							textBuffer = textBuffer.replaceAll("\r", "");
							debugText.append(textBuffer);
						} else {
							convertInline(currentNode, cellItem, cellItem.kind, styleRecord);
						}
					}
				}
			}
		}

		// Text after the last child element is flushed as one run with the cell style.
		if (textBuffer.length() != 0) {
			if (this.currentBlock == null) {
				this.currentBlock = new ReportCell(cellItem.kind);
				this.currentBlock.note = "P";
				cellItem.children.add(this.currentBlock);
			}

			TextRun charStyle = appendCharRun(styleRecord, this.currentBlock);

			charStyle.appendText(textBuffer);
		}

		// A cell whose last child is a table gets a trailing spacer paragraph of half the block
		// margin, so the nested table does not touch the cell bottom.
		if ((!cellItem.children.isEmpty())
				&& 
			  (cellItem.children.lastElement().note.toUpperCase().equals("TABLE"))
			) {
			ReportCell tableItem = new ReportCell(cellItem.kind);
			tableItem.note = "P";
			tableItem.colSpan = (int) Math.round(this.block.margin * 0.5D);
			cellItem.children.add(tableItem);
		}
		this.currentBlock = null;
	}


	
	/**
	 * Converts a DL by dispatching its children like the other converters; DT and DD get their own
	 * converters. Unlike the list converters it adds no markers, and at the end it always appends
	 * a run, so even a DL with no trailing text leaves an open paragraph cell behind before
	 * closing it.
	 */
	private void renderDefinitionList(Node node, ReportCell cell, int styleIndex, AIObjectStyle parentStyle) {
		if (isHidden(node)) {
			return;
		}

		// The list's style is registered once and its index is passed to every child.
		AIObjectStyle style = new AIObjectStyle(parentStyle);
		if (styleFlags != 0) {
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}
		
		// Text between the list's children is buffered and flushed before the next element.
		String textBuffer = "";
		for (Node child : node.childNodes()) {
			String nodeName = child.nodeName();
			
			if (!child.toString().equals(" ")) {
				if (textBuffer.length() != 0) {
					if (currentBlock == null) {
						currentBlock = new ReportCell(styleIndex);
						currentBlock.note = "P";
						cell.children.add(currentBlock);
					}
					
					TextRun textRun = appendCharRun(style, currentBlock);
					textRun.appendText(textBuffer);
					textBuffer = "";
				}

				// DT and DD children close the open paragraph, so each term and description starts
				// its own cell.
				if (nodeName.toUpperCase().equals("DT")) {
					currentBlock = null;
					processDefinitionTerm(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("DD")) {
					currentBlock = null;
					processDefinitionDescription(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("P")) {
					currentBlock = null;
					applyCellStyle(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("TABLE")) {
					currentBlock = null;
					applyTextStyle(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("IMG")) {
					currentBlock = null;
					ReportCell imgItem = new ReportCell(styleIndex);
					imgItem.note = "IMG";
					
					loadImage(child, imgItem, null);
					cell.children.add(imgItem);
				}
				else if (nodeName.toUpperCase().equals("DIV")) {
					currentBlock = null;
					convertDivContent(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("DL")) {
					currentBlock = null;
					renderDefinitionList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("OL")) {
					currentBlock = null;
					renderOrderedList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("UL")) {
					currentBlock = null;
					renderUnorderedList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("LI")) {
					currentBlock = null;
					convertListItem(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("H1") || nodeName.toUpperCase().equals("H2") || nodeName.toUpperCase().equals("H3") || 
						nodeName.toUpperCase().equals("H4") || nodeName.toUpperCase().equals("H5") || nodeName.toUpperCase().equals("H6")) {
					currentBlock = null;
					convertHeading(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("FONT")) {
					// FONT and SPAN keep the open paragraph, so their text continues it.
					processFont(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("SPAN")) {
					processSpan(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("BR")) {
					if (currentBlock == null) {
						currentBlock = new ReportCell(styleIndex);
						currentBlock.note = "P";
						cell.children.add(currentBlock);
					}
					
					if (currentBlock.items.isEmpty()) {
						TextParagraph textObj = new TextParagraph();	// 빈 문자 처리를 위해 없으면 빈 문자열을 만들어줌
						currentBlock.items.add(textObj);
					}
					
					TextParagraph lastText = currentBlock.items.get(currentBlock.items.size()-1);
					lastText.setWrapped(true);
					currentBlock.items.add(new TextParagraph());
				}
				else if (nodeName.toUpperCase().equals("SUB") || nodeName.toUpperCase().equals("SUP")) {
					convertSubSup(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("#TEXT")) {
					String tmp = child.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ");
					// The &amp; entity is decoded last so that "&amp;lt;" ends as the text "&lt;"
					// and not as "<".
					tmp = tmp.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
					
					textBuffer = (textBuffer + tmp).replaceAll("&deg;", "°").replaceAll("&middot;", "·").replaceAll("\n", "").replaceAll("\r", "");
				}
				else {
					convertInline(child, cell, styleIndex, style);
				}
			}
		}
		
		// Appends the buffered text, which may be empty, so this always leaves at least one P cell
		// after a DL.
		if (currentBlock == null) {
			currentBlock = new ReportCell(styleIndex);
			currentBlock.note = "P";
			cell.children.add(currentBlock);
		}
		
		TextRun textRun = appendCharRun(style, currentBlock);
		textRun.appendText(textBuffer);
		currentBlock = null;
	}

	/**
	 * Converts an OL. Children are converted into cells of cell; afterwards applyListMarkers
	 * numbers the cells added since sourceRow. Loose text between items becomes cells noted "LI",
	 * which get no number.
	 */
	private void renderOrderedList(Node node, ReportCell cell, int styleIndex, AIObjectStyle parentStyle) {
		if (isHidden(node)) {
			return;
		}

		AIObjectStyle style = new AIObjectStyle(parentStyle);
		if (styleFlags != 0) {
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		// First number; a start attribute replaces it. Integer.parseInt throws
		// NumberFormatException when start is not an integer.
		int number = 1;
		// The type attribute picks the marker style: "1" by default, or "A", "a", "I", "i", and
		// the bullet keywords too.
		String type = node.attr("type");
		String keyword;
		if (!type.equals("")) {
			keyword = type;
		}
		else {
			keyword = "1";
		}
		String valueString = node.attr("start");
		if (!valueString.equals("")) {
			number = Integer.parseInt(valueString);
		}
		// Marks the first child index this list adds, so only its own cells get markers.
		int sourceRow = cell.children.size();
		
		String textBuffer = "";
		for (Node child : node.childNodes()) {
			String nodeName = child.nodeName();
			if (!child.toString().equals(" ")) {
				if (textBuffer.length() != 0) {
					if (currentBlock == null) {
						currentBlock = new ReportCell(styleIndex);
						// Loose text in the list is noted "LI", not "P"; applyListMarkers gives
						// markers only to "P" cells, so such text stays unnumbered.
						currentBlock.note = "LI";
						cell.children.add(currentBlock);
					}
					
					TextRun textRun = appendCharRun(style, currentBlock);
					textRun.appendText(textBuffer);
					textBuffer = "";
				}

				if (nodeName.toUpperCase().equals("LI")) {
					currentBlock = null;
					convertListItem(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("P")) {
					currentBlock = null;
					applyCellStyle(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("TABLE")) {
					currentBlock = null;
					applyTextStyle(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("IMG")) {
					currentBlock = null;
					ReportCell imgItem = new ReportCell(styleIndex);
					imgItem.note = "IMG";
					loadImage(child, imgItem, null);
					cell.children.add(imgItem);
				}
				else if (nodeName.toUpperCase().equals("DIV")) {
					currentBlock = null;
					convertDivContent(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("DL")) {
					currentBlock = null;
					renderDefinitionList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("OL")) {
					currentBlock = null;
					renderOrderedList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("UL")) {
					currentBlock = null;
					renderUnorderedList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("DT")) {
					currentBlock = null;
					processDefinitionTerm(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("DD")) {
					currentBlock = null;
					processDefinitionDescription(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("H1") || nodeName.toUpperCase().equals("H2") || nodeName.toUpperCase().equals("H3") || 
						nodeName.toUpperCase().equals("H4") || nodeName.toUpperCase().equals("H5") || nodeName.toUpperCase().equals("H6")) {
					currentBlock = null;
					convertHeading(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("FONT")) {
					processFont(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("SPAN")) {
					processSpan(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("BR")) {
					if (currentBlock == null) {
						currentBlock = new ReportCell(styleIndex);
						currentBlock.note = "LI";
						cell.children.add(currentBlock);
					}
					
					if (currentBlock.items.isEmpty()) {
						TextParagraph textObj = new TextParagraph();	// 빈 문자 처리를 위해 없으면 빈 문자열을 만들어줌
						currentBlock.items.add(textObj);
					}
					
					TextParagraph lastText = currentBlock.items.get(currentBlock.items.size()-1);
					lastText.setWrapped(true);
					currentBlock.items.add(new TextParagraph());
				}
				else if (nodeName.toUpperCase().equals("SUB") || nodeName.toUpperCase().equals("SUP")) {
					convertSubSup(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("#TEXT")) {
					String tmp = child.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ");
					tmp = tmp.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
					
					textBuffer = (textBuffer + tmp).replaceAll("&deg;", "°").replaceAll("&middot;", "·").replaceAll("\n", "").replaceAll("\r", "");
				}
				else {
					convertInline(child, cell, styleIndex, style);
				}
			}
		}
		
		if (textBuffer.length() != 0) {
			if (currentBlock == null) {
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "LI";
				cell.children.add(currentBlock);
			}
			TextRun textRun = appendCharRun(style, currentBlock);
			textRun.appendText(textBuffer);
		}

		// Markers are added only when the list produced cells.
		if (sourceRow < cell.children.size()) {
			applyListMarkers(sourceRow, number, keyword, cell);
		}
		currentBlock = null;
	}

	/**
	 * Gives list markers to the cells of cell.children from sourceRow on. A "P" cell that
	 * convertListItem marked with a two-character bullet format gets its format replaced by the
	 * marker for its position and is renamed "LI". A nested TABLE gets an extra first column of
	 * marker cells. Numbers go up only for marked cells.
	 */
	private void applyListMarkers(int sourceRow, int number, String keyword, ReportCell cell) {
		AIObjectStyle style = new AIObjectStyle(block.styleInfo.getObjectStyle(block.styleIndex));

		AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(style.getCharShape()));
		// Marker cells use a small char height of 5 and no borders, built from the block's own
		// style.
		charShape.setHeight(5);

		AIBorderShape borderShape = new AIBorderShape(block.styleInfo.getBorderShape(style.getLeftBorderShape()));
		// One border shape of type 0 serves all four sides of the marker style.
		borderShape.setType(0);
		
		style.setCharShape(block.styleInfo.addCharShape(charShape));
		int borderIndex = block.styleInfo.addBorderShape(borderShape);
		style.setLeftBorderShape(borderIndex);
		style.setTopBorderShape(borderIndex);
		style.setRightBorderShape(borderIndex);
		style.setBottomBorderShape(borderIndex);

		// Index used for every marker cell inserted into tables below.
		int styleIndex = block.styleInfo.addObjectStyle(style);

		// Walks only the cells this list added; the parent's earlier children keep their state.
		for (int i=sourceRow ; i<cell.children.size() ; i++) {
			ReportCell item = cell.children.get(i);
			// Only paragraph cells get a marker; IMG and other cells pass unchanged.
			if (item.note.toUpperCase().equals("P")) {
				item.note = "LI";

				// A format longer than one character marks a list item; other paragraphs pass
				// unchanged. With the empty keyword that processDefinitionDescription passes, no
				// branch matches, the format becomes "" and the item is indented in addDataRows
				// without a visible marker.
				if (item.format.length() != 0) {
					if (item.format.length() != 1) {
						// Post-increment: the first marked cell gets the start number, the next
						// one that number plus one.
						int ordinal = number++;
						String listMarker = "";
						if (keyword.equals("disc")) {
							listMarker = "● ";
						}
						else if (keyword.equals("square")) {
							listMarker = "■ ";
						}
						else if (keyword.equals("circle")) {
							listMarker = "○ ";
						}
						else if (keyword.equals("1")) {
							// Decimal markers, such as "3. " for the third item when the list
							// starts at 1.
							listMarker = String.format("%d. ", ordinal);
						}
						else if (keyword.equals("A")) {
							// Letters in bijective base 26, where 26 is Z and 27 is AA. For 28:
							// 28/26 = 1 remainder 2 gives B, then 1 gives A, so the marker is "AB.
							// ". A remainder of 0 means Z and borrows one from the next place.
							int residue = 0, digit = ordinal;
							while (true) {
								residue = digit / 26;
								digit %= 26;
								if (digit == 0) {
									digit = 26;
									residue--;
								}
								listMarker = String.format("%c%s", (char)(64 + digit), listMarker);
								if (residue == 0) {
									break;
								}
								digit = residue;
							}
							listMarker += ". ";
						}
						else if (keyword.equals("a")) {
							int residue = 0, digit = ordinal;
							while (true) {
								residue = digit / 26;
								digit %= 26;
								if (digit == 0) {
									digit = 26;
									residue--;
								}
								listMarker = String.format("%c%s", (char)(96 + digit), listMarker);
								if (residue == 0) {
									break;
								}
								digit = residue;
							}
							listMarker += ". ";
						}
						else if (keyword.equals("I")) {
							// Roman numerals via toRomanOrAlpha, upper or lower case.
							listMarker = toRomanOrAlpha(ordinal, true) + ". ";
						}
						else if (keyword.equals("i")) {
							listMarker = toRomanOrAlpha(ordinal, false) + ". ";
						}
						// Replaces the bullet format with the marker; unknown keywords yield "".
						item.format = listMarker;
					}
				}
			}
			else if (item.note.toUpperCase().equals("TABLE")) {
				// shift every row's cells right and insert a marker cell at the front
				int col = 0;
				// A table in a list gets its existing cells moved one column right and a marker
				// cell inserted at the front of every row.
				for (ReportCell tableRow : item.children) {
					for (ReportCell tableItem : tableRow.children) {
						tableItem.sortKey++;
					}

					// Marker cells have no content; startCol is the row index, since here startCol
					// holds the row and sortKey the column.
					ReportCell marker = new ReportCell(styleIndex);
					marker.note = "TD";
					marker.sortKey = 0;
					marker.startCol = (short)col++;
					marker.endRow = 1;
					marker.endCol = 1;
					// The marker column is 1.6 font sizes wide; with a font size of 10 that is 16.
					marker.leftOffset = (int)Math.round(block.fontSize * 1.6);

					tableRow.children.add(0, marker);
				}
			}
		}
	}

	/**
	 * Builds a Roman numeral digit by digit. Each decimal digit uses the one, five and ten letters
	 * of its place; thousands repeat M. For 1994: 1 gives M, 9 hundreds CM, 9 tens XC and 4 ones
	 * IV, making MCMXCIV. A zero digit adds nothing, so 0 yields "".
	 */
	private static String toRomanOrAlpha(int number, boolean uppercase) {
		// roman numerals cover 1 to 3999; larger values are written in decimal, as CSS list markers do
		if (number > 3999) {
			return String.valueOf(number);
		}
		String result = "";
		Vector<String> romanNumbers = new Vector<String>();
		if (uppercase) {
			romanNumbers.add("IVX");
			romanNumbers.add("XLC");
			romanNumbers.add("CDM");
		}
		else {
			romanNumbers.add("ivx");
			romanNumbers.add("xlc");
			romanNumbers.add("cdm");
		}
		
		// The decimal digits are walked from the highest place; floor is the place, 0 for ones.
		String digitStr = String.format("%d", number);
		for (int i=0 ; i<digitStr.length() ; i++) {
			int digit = Integer.parseInt(digitStr.substring(i, i+1));
			int floor = digitStr.length()-i-1;
			
			// For thousands, M is repeated digit times 10 to the power floor minus 3; with the
			// 3999 limit only floor 3 is reached.
			if (floor > 2) {
				for (int j=0 ; j<digit*Math.pow(10, floor-3) ; j++) {
					result += romanNumbers.get(2).substring(2, 3);
				}
			}
			else {
				// Digits 1 to 3 repeat the one-letter, 4 and 9 are the one-letter before the five-
				// or ten-letter, and 5 to 8 are the five-letter followed by ones.
				if (digit == 1) {
					result += romanNumbers.get(floor).substring(0, 1);
				}
				else if (digit == 2) {
					result += romanNumbers.get(floor).substring(0, 1);
					result += romanNumbers.get(floor).substring(0, 1);
				}
				else if (digit == 3) {
					result += romanNumbers.get(floor).substring(0, 1);
					result += romanNumbers.get(floor).substring(0, 1);
					result += romanNumbers.get(floor).substring(0, 1);
				}
				else if (digit == 4) {
					result += romanNumbers.get(floor).substring(0, 1);
					result += romanNumbers.get(floor).substring(1, 2);
				}
				else if (digit == 5) {
					result += romanNumbers.get(floor).substring(1, 2);
				}
				else if (digit == 6) {
					result += romanNumbers.get(floor).substring(1, 2);
					result += romanNumbers.get(floor).substring(0, 1);
				}
				else if (digit == 7) {
					result += romanNumbers.get(floor).substring(1, 2);
					result += romanNumbers.get(floor).substring(0, 1);
					result += romanNumbers.get(floor).substring(0, 1);
				}
				else if (digit == 8) {
					result += romanNumbers.get(floor).substring(1, 2);
					result += romanNumbers.get(floor).substring(0, 1);
					result += romanNumbers.get(floor).substring(0, 1);
					result += romanNumbers.get(floor).substring(0, 1);
				}
				else if (digit == 9) {
					result += romanNumbers.get(floor).substring(0, 1);
					result += romanNumbers.get(floor).substring(2, 3);
				}
			}
		}
		return result;
	}

	/**
	 * Converts a UL like renderOrderedList, but with "disc" as the default type and no numbering;
	 * applyListMarkers turns the type into the bullet character.
	 */
	private void renderUnorderedList(Node node, ReportCell cell, int styleIndex, AIObjectStyle parentStyle) {
		if (isHidden(node)) {
			return;
		}

		AIObjectStyle style = new AIObjectStyle(parentStyle);
		if (styleFlags != 0) {
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		// disc, square and circle choose the marker; any other type gives items an empty marker.
		String type = node.attr("type");
		String keyword;
		if (!type.equals("")) {
			keyword = type;
		}
		else {
			keyword = "disc";
		}
		int sourceRow = cell.children.size();

		String textBuffer = "";
		for (Node child : node.childNodes()) {
			String nodeName = child.nodeName();
			if (!child.toString().equals(" ")) {
				if (textBuffer.length() != 0) {
					if (currentBlock == null) {
						currentBlock = new ReportCell(styleIndex);
						currentBlock.note = "LI";
						cell.children.add(currentBlock);
					}
					
					TextRun textRun = appendCharRun(style, currentBlock);
					textRun.appendText(textBuffer);
					textBuffer = "";
				}

				if (nodeName.toUpperCase().equals("LI")) {
					currentBlock = null;
					convertListItem(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("P")) {
					currentBlock = null;
					applyCellStyle(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("TABLE")) {
					currentBlock = null;
					applyTextStyle(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("IMG")) {
					currentBlock = null;
					ReportCell imgItem = new ReportCell(styleIndex);
					imgItem.note = "IMG";
					loadImage(child, imgItem, null);
					cell.children.add(imgItem);
				}
				else if (nodeName.toUpperCase().equals("DIV")) {
					currentBlock = null;
					convertDivContent(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("DL")) {
					currentBlock = null;
					renderDefinitionList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("OL")) {
					currentBlock = null;
					renderOrderedList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("UL")) {
					currentBlock = null;
					renderUnorderedList(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("DT")) {
					currentBlock = null;
					processDefinitionTerm(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("DD")) {
					currentBlock = null;
					processDefinitionDescription(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("H1") || nodeName.toUpperCase().equals("H2") || nodeName.toUpperCase().equals("H3") || 
						nodeName.toUpperCase().equals("H4") || nodeName.toUpperCase().equals("H5") || nodeName.toUpperCase().equals("H6")) {
					currentBlock = null;
					convertHeading(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("FONT")) {
					processFont(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("SPAN")) {
					processSpan(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("BR")) {
					if (currentBlock == null) {
						currentBlock = new ReportCell(styleIndex);
						currentBlock.note = "LI";
						cell.children.add(currentBlock);
					}
					
					if (currentBlock.items.isEmpty()) {
						TextParagraph textObj = new TextParagraph();	// 빈 문자 처리를 위해 없으면 빈 문자열을 만들어줌
						currentBlock.items.add(textObj);
					}
					
					TextParagraph lastText = currentBlock.items.get(currentBlock.items.size()-1);
					lastText.setWrapped(true);
					currentBlock.items.add(new TextParagraph());
				}
				else if (nodeName.toUpperCase().equals("SUB") || nodeName.toUpperCase().equals("SUP")) {
					convertSubSup(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("#TEXT")) {
					String tmp = child.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ");
					tmp = tmp.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
					
					textBuffer = (textBuffer + tmp).replaceAll("&deg;", "°").replaceAll("&middot;", "·").replaceAll("\n", "").replaceAll("\r", "");
				}
				else {
					convertInline(child, cell, styleIndex, style);
				}
			}
		}
		
		if (textBuffer.length() != 0) {
			if (currentBlock == null) {
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "LI";
				cell.children.add(currentBlock);
			}
			TextRun textRun = appendCharRun(style, currentBlock);
			textRun.appendText(textBuffer);
		}

		// Passes 0 as the start number, which the bullet keywords never show.
		if (sourceRow < cell.children.size()) {
			applyListMarkers(sourceRow, 0, keyword, cell);
		}
		currentBlock = null;
	}
	
	/**
	 * Removes the empty last line a trailing BR leaves. If the paragraph has two or more lines,
	 * the last one is empty and the one before is wrapped, the wrap is cleared and the empty line
	 * dropped; "a<br>" gives lines [a wrapped, ""] and ends as [a]. Null or single-line cells pass
	 * unchanged.
	 */
	private static void trimTrailingBreak(ReportCell cell) {
		if (cell != null) {
			int level = cell.items.size();
			if (level > 1) {
				TextParagraph lastText = cell.items.get(level - 1);
				if (lastText.getText().equals("")) {
					if (cell.items.get(level - 2).isWrapped()) {
						cell.items.get(level - 2).setWrapped(false);
						cell.items.remove(level - 1);
					}
				}
			}
		}
	}

	// Converts an HTML document to a grid block.

    // Assigns row and column positions to the cells of a table, skipping slots taken by spans.
    private static void layoutTableCells(ReportCell table) {
        // One row of slots per table row, one slot per column; a 0 slot is free and a 1 slot is
        // covered by a cell. Rows whose cells span further rows mark slots in the rows below.
        Vector occupancy = new Vector<>();
        int row = 0;
        int count = 0;
        int columnCount = 0;
        if (!table.children.isEmpty()) {
            ReportCell firstRow;
            // The grid width is the endCol (column span) sum of the first row only. For example, spans 2 and 1
            // give 3 columns, and no later cell may reach past that width.
            for (ReportCell cell : (firstRow = table.children.firstElement()).children) {
                columnCount += cell.endCol;
            }
            // All rows get the same width, the column count from the first row.
            for (int r = 0; r < table.children.size(); r++) {
                Vector rowSlots = new Vector<>();
                for (int c = 0; c < columnCount; c++) {
                    rowSlots.add(Integer.valueOf(0));
                }
                occupancy.add(rowSlots);
            }
        }
        // In this pass startCol holds the row index and sortKey the starting column.
        Iterator rows = table.children.iterator();
        while (rows.hasNext()) {
            int nextColumn = 0;
            ReportCell tableRow;
            Iterator cells = (tableRow = (ReportCell) rows.next()).children.iterator();
            while (cells.hasNext()) {
                ReportCell cell;
                (cell = (ReportCell) cells.next()).startCol = (short) row;
                // From the second row on, a cell takes the first free slot in its row, so columns
                // held by row spans above are skipped. With A spanning two rows in column 0, the
                // next row's first cell lands in column 1.
                if (row != 0) {
                    cell.sortKey = (short) ((Vector) occupancy.get(row)).indexOf(Integer.valueOf(0));
                } else {
                    cell.sortKey = (short) nextColumn;
                }
                // In the first row the next cell starts where this one ends; this running column
                // is used only there.
                nextColumn = cell.sortKey + cell.endCol;
                // Marks every slot the cell covers, so cells in later rows skip columns held by
                // row spans. The grid has one row per table row, so an endRow (row span) past the last row
                // throws.
                for (int r = cell.startCol; r < cell.startCol + cell.endRow; r++) {
                    for (int c = cell.sortKey; c < cell.sortKey + cell.endCol; c++) {
                        ((Vector) occupancy.get(r)).set(c, 1);
                    }
                }
            }
            row++;
        }
    }

    // Converts heading nodes within the specified cell.
    private void convertHeading(Node node, ReportCell cell, int styleIndex, AIObjectStyle style) {
        // Copy of the inherited style; size and bold changes stay within the heading.
        AIObjectStyle childStyle = new AIObjectStyle(style);
        if (this.styleFlags != 0) {
            // Heading sizes are fixed point values scaled by baseFontSize: 32, 24, 18, 16 and 14
            // for H1 to H5, and 12 for H6. The product is divided as integers before Math.round,
            // so with baseFontSize 90 an H1 gets 2880 / 100 = 28.
            AICharShape shape = new AICharShape(block.styleInfo.getCharShape(childStyle.getCharShape()));
            if ((this.styleFlags & 4) == 4) {
                String tag;
                if ((tag = node.nodeName()).toUpperCase().equals("H1")) {
                    shape.setHeight(Math.round(32 * baseFontSize / 100));
                } else if (tag.toUpperCase().equals("H2")) {
                    shape.setHeight(Math.round(24 * baseFontSize / 100));
                } else if (tag.toUpperCase().equals("H3")) {
                    shape.setHeight(Math.round(18 * baseFontSize / 100));
                } else if (tag.toUpperCase().equals("H4")) {
                    shape.setHeight(Math.round(16 * baseFontSize / 100));
                } else if (tag.toUpperCase().equals("H5")) {
                    shape.setHeight(Math.round(14 * baseFontSize / 100));
                } else {
                    shape.setHeight(Math.round(12 * baseFontSize / 100));
                }
            }
            // Headings are bold only when the bold flag 0x10 is on.
            if ((this.styleFlags & 0x10) == 16) {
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
            if (!childNode.toString().equals(" ")) {
                // Buffered text is written to the open paragraph before each child element,
                // keeping order.
                if (text.length() != 0) {
                    if (currentBlock == null) {
                        currentBlock = new ReportCell(styleIndex);
                        currentBlock.note = "P";
                        cell.children.add(currentBlock);
                    }
                    TextRun run;
                    (run = appendCharRun(childStyle, currentBlock)).setText(text);
                    text = "";
                }
                if (childName.toUpperCase().equals("P")) {
                    currentBlock = null;
                    applyCellStyle(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("TABLE")) {
                    currentBlock = null;
                    applyTextStyle(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("IMG")) {
                    currentBlock = null;
                    ReportCell imageCell;
                    (imageCell = new ReportCell(styleIndex)).note = "IMG";
                    loadImage(childNode, imageCell, null);
                    cell.children.add(imageCell);
                    continue;
                }
                if (childName.toUpperCase().equals("DIV")) {
                    currentBlock = null;
                    convertDivContent(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DL")) {
                    currentBlock = null;
                    renderDefinitionList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("OL")) {
                    currentBlock = null;
                    renderOrderedList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("UL")) {
                    currentBlock = null;
                    renderUnorderedList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DT")) {
                    currentBlock = null;
                    processDefinitionTerm(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("LI")) {
                    currentBlock = null;
                    convertListItem(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DD")) {
                    currentBlock = null;
                    processDefinitionDescription(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (!childName.toUpperCase().equals("H1") && !childName.toUpperCase().equals("H2") && !childName.toUpperCase().equals("H3")
                        && !childName.toUpperCase().equals("H4") && !childName.toUpperCase().equals("H5")
                        && !childName.toUpperCase().equals("H6")) {
                    // FONT, SPAN, SUB/SUP and other inline children keep currentBlock open, so
                    // their runs join the surrounding paragraph.
                    if (childName.toUpperCase().equals("FONT")) {
                        processFont(childNode, cell, styleIndex, childStyle);
                        continue;
                    }
                    if (childName.toUpperCase().equals("SPAN")) {
                        processSpan(childNode, cell, styleIndex, childStyle);
                        continue;
                    }
                    if (childName.toUpperCase().equals("BR")) {
                        if (currentBlock == null) {
                            currentBlock = new ReportCell(styleIndex);
                            currentBlock.note = "P";
                            cell.children.add(currentBlock);
                        }
                        if (currentBlock.items.isEmpty()) {
                            TextParagraph paragraph = new TextParagraph();
                            currentBlock.items.add(paragraph);
                        }
                        TextParagraph paragraph;
                        (paragraph = currentBlock.items.get(currentBlock.items.size() - 1)).setWrapped(true);
                        currentBlock.items.add(new TextParagraph());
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
                // A nested heading closes the paragraph and is converted with this heading's style
                // as base.
                currentBlock = null;
                convertHeading(childNode, cell, styleIndex, childStyle);
            }
        }
        // The heading always ends with a run, empty when no text is pending, so it leaves at least
        // one paragraph cell.
        if (currentBlock == null) {
            currentBlock = new ReportCell(styleIndex);
            currentBlock.note = "P";
            cell.children.add(currentBlock);
        }
        TextRun run;
        (run = appendCharRun(childStyle, currentBlock)).setText(text);
        // Closes the paragraph so content after the heading starts a new cell.
        currentBlock = null;
    }

    // Returns the last run of the cell's last paragraph, starting a new run when the char shape changes.
    private static TextRun appendCharRun(AIObjectStyle style, ReportCell cell) {
        // The char shape index decides whether text can join the last run: consecutive text with
        // the same char shape goes into one run.
        int charShape = style.getCharShape();
        TextParagraph paragraph;
        if (cell.items.isEmpty()) {
            paragraph = new TextParagraph();
            cell.items.add(paragraph);
        } else {
            paragraph = cell.items.get(cell.items.size() - 1);
        }
        // A new run starts when the paragraph has none or its last run has another char shape;
        // bold text after plain text thus gets a run of its own.
        if (paragraph.getRunCount() == 0 || charShape != paragraph.getRun(paragraph.getRunCount() - 1).getStyle()) {
            TextRun run;
            (run = new TextRun()).setStyle(charShape);
            paragraph.addRun(run);
        }
        return paragraph.getRun(paragraph.getRunCount() - 1);
    }

    // Adds the converted children of a cell as rows of the block.
    private void addDataRows(ReportCell cell) {
        // Top-level cells become rows of the block, in order. P cells fill the whole design width,
        // tables are laid out by layoutRow, images get a row of their own and list items get a
        // bullet column; cells with any other note are not added.
        for (ReportCell child : cell.children) {
            ReportCell item;
            // A paragraph takes the full design width and is added as a one-cell row of type 0.
            if ((item = child).note.toUpperCase().equals("P")) {
                item.leftOffset = block.designWidth;
                Vector row;
                (row = new Vector<>()).add(item);
                block.vtDataRow.add(row);
                block.vtRowType.add(Integer.valueOf(0));
                continue;
            }
            // Tables add their own rows, with a spacer row before and after, through layoutRow.
            if (item.note.toUpperCase().equals("TABLE")) {
                layoutRow(item);
                continue;
            }
            if (item.note.toUpperCase().equals("IMG")) {
                // Images wider than the design width minus an inset of 1.4 margins on each side
                // are scaled down, the height in the same ratio. With width 600, margin 20 and an
                // 800 by 400 image, the inset is 28, the limit 544 and the height becomes 400 *
                // 544 / 800 = 272.
                double inset = block.margin * 1.4;
                if (item.leftOffset > block.designWidth - inset * 2.0) {
                    item.colSpan = (int) Math.round(item.colSpan * (block.designWidth - inset * 2.0) / item.leftOffset);
                    item.leftOffset = (int) Math.round(block.designWidth - inset * 2.0);
                }
                item.rowSpan = 1;
                Vector row;
                (row = new Vector<>()).add(item);
                block.vtDataRow.add(row);
                block.vtRowType.add(Integer.valueOf(2));
                continue;
            }
            // A list item becomes a two-cell row: a bullet cell and the item's text cell, together
            // as wide as the design width.
            if (item.note.toUpperCase().equals("LI")) {
                AIObjectStyle style = new AIObjectStyle(block.styleInfo.getObjectStyle(item.kind));
                AIParaShape shape = new AIParaShape(block.styleInfo.getParaShape(style.getParaShape()));
                AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(style.getCharShape()));
                // The bullet cell is aligned with para align 2, no left margin, char height 9 and
                // vertical align 1, all on copies of the item's style.
                shape.setAlign(2);
                shape.setLeftMargin(0);
                charShape.setHeight(9);
                style.setVertAlign(1);
                style.setParaShape(block.styleInfo.addParaShape(shape));
                style.setCharShape(block.styleInfo.addCharShape(charShape));
                ReportCell bulletCell;
                (bulletCell = new ReportCell(block.styleInfo.addObjectStyle(style))).leftOffset = block.fontSize;
                // Without a marker the bullet cell is one font size wide; with a marker it is
                // three, and the text cell gets the rest of the width.
                item.leftOffset = block.designWidth - block.fontSize;
                // Only items with a marker get it as the bullet cell's text; others keep an empty
                // bullet cell as indentation.
                if (item.format.length() != 0) {
                    TextRun run;
                    (run = appendCharRun(style, bulletCell)).setText(item.format);
                    bulletCell.leftOffset = block.fontSize * 3;
                    item.leftOffset = block.designWidth - block.fontSize * 3;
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
        // Sets one height for each data row. Cells with colSpan 0 are measured, otherwise colSpan
        // is the height. Single-row cells raise their row to their height; spanning cells are
        // spread over their rows afterwards, once all single-row heights are known.
        Iterator rows = this.block.vtDataRow.iterator();
        Vector spanRows = new Vector<>();
        Vector spanCounts = new Vector<>();
        Vector spanHeights = new Vector<>();
        int total = 0;
        int spanned = 0;
        // One zero entry per row, indexed like vtDataRow.
        for (int r = 0; r < this.block.vtDataRow.size(); r++) {
            this.block.vtRowHeight.add(Integer.valueOf(0));
        }
        int rowIndex = 0;
        while (rows.hasNext()) {
            Vector row = (Vector) rows.next();
            int current = rowIndex++;
            // Type 3 rows, the empty spacer rows, take a fixed height of 1.4 margins instead of
            // their content height.
            if (this.block.vtRowType.get(current).intValue() != 3) {
                for (int c = 0; c < row.size(); c++) {
                    int height;
                    // A nonzero colSpan is used as a fixed height; layoutRow sets it for table
                    // cells from their computed bounds.
                    if (((ReportCell) row.get(c)).colSpan == 0) {
                        height = measureBlockHeight((ReportCell) row.get(c));
                    } else {
                        height = ((ReportCell) row.get(c)).colSpan;
                    }
                    // A cell with endRow of 0 or 1 counts for its own row only; larger values are
                    // collected as spans.
                    if (((ReportCell) row.get(c)).endRow < 2) {
                        if (this.block.vtRowHeight.get(current).intValue() < height) {
                            this.block.vtRowHeight.set(current, height);
                        }
                    } else {
                        spanRows.add(Integer.valueOf(current));
                        spanCounts.add(Integer.valueOf(((ReportCell) row.get(c)).endRow));
                        spanHeights.add(Integer.valueOf(height));
                    }
                }
                continue;
            }
            this.block.vtRowHeight.set(current, (int) Math.round(this.block.margin * 1.4));
        }
        // A span whose rows are too low gets the difference spread over its rows, the last one
        // taking the rest. Spanning 3 rows that sum to 70 with a need of 101: each gets 10 and the
        // last 31 - 20 = 11.
        for (int s = 0; s < spanRows.size(); s++) {
            int sum = 0;
            for (int r = (Integer) spanRows.get(s); r
                    < ((Integer) spanRows.get(s)).intValue() + ((Integer) spanCounts.get(s)).intValue(); r++) {
                sum += this.block.vtRowHeight.get(r).intValue();
            }
            if (sum < ((Integer) spanHeights.get(s)).intValue()) {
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
        // A document with no rows still gets one empty full-width row as high as the block, so the
        // block always has something to print.
        if (this.block.vtDataRow.size() == 0) {
            Vector row = new Vector<>();
            ReportCell emptyCell;
            (emptyCell = new ReportCell(this.block.styleIndex)).text = "";
            emptyCell.leftOffset = this.block.designWidth;
            row.add(emptyCell);
            this.block.vtRowType.add(Integer.valueOf(0));
            this.block.vtDataRow.add(row);
            this.block.vtRowHeight.add(Integer.valueOf(this.block.designHeight));
            this.block.printStartRow = 0;
            this.block.printEndRow = 1;
            return;
        }
        // All rows are printed, from the first to the last.
        this.block.printStartRow = 0;
        this.block.printEndRow = this.block.vtDataRow.size();
    }

    // Converts a list item; a bullet is prefixed when the paragraph has a right margin.
    private void convertListItem(Node node, ReportCell cell, int styleIndex, AIObjectStyle style) {
        // Hidden list items are dropped with all content.
        if (isHidden(node)) {
            return;
        }
        AIObjectStyle childStyle = new AIObjectStyle(style);
        if (this.styleFlags != 0) {
            applyStyle(node, childStyle, false);
            styleIndex = block.styleInfo.addObjectStyle(childStyle);
        }
        // Marks where this item's cells begin, so the bullet format goes to the first one.
        int size = cell.children.size();
        String text = "";
        for (Node child : (List<Node>) (List) node.childNodes()) {
            Node childNode;
            String childName = (childNode = child).nodeName();
            if (!childNode.toString().equals(" ")) {
                if (text.length() != 0) {
                    if (currentBlock == null) {
                        currentBlock = new ReportCell(styleIndex);
                        currentBlock.note = "P";
                        cell.children.add(currentBlock);
                    }
                    TextRun run;
                    (run = appendCharRun(childStyle, currentBlock)).setText(text);
                    text = "";
                }
                if (childName.toUpperCase().equals("P")) {
                    currentBlock = null;
                    applyCellStyle(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("TABLE")) {
                    currentBlock = null;
                    applyTextStyle(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("IMG")) {
                    currentBlock = null;
                    ReportCell imageCell;
                    (imageCell = new ReportCell(styleIndex)).note = "IMG";
                    loadImage(childNode, imageCell, null);
                    cell.children.add(imageCell);
                    continue;
                }
                if (childName.toUpperCase().equals("DIV")) {
                    currentBlock = null;
                    convertDivContent(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DL")) {
                    currentBlock = null;
                    renderDefinitionList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("OL")) {
                    currentBlock = null;
                    renderOrderedList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("UL")) {
                    currentBlock = null;
                    renderUnorderedList(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DT")) {
                    currentBlock = null;
                    processDefinitionTerm(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("LI")) {
                    currentBlock = null;
                    convertListItem(childNode, cell, styleIndex, childStyle);
                    continue;
                }
                if (childName.toUpperCase().equals("DD")) {
                    currentBlock = null;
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
                        if (currentBlock == null) {
                            currentBlock = new ReportCell(styleIndex);
                            currentBlock.note = "P";
                            cell.children.add(currentBlock);
                        }
                        if (currentBlock.items.isEmpty()) {
                            TextParagraph paragraph = new TextParagraph();
                            currentBlock.items.add(paragraph);
                        }
                        TextParagraph paragraph;
                        (paragraph = currentBlock.items.get(currentBlock.items.size() - 1)).setWrapped(true);
                        currentBlock.items.add(new TextParagraph());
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
                currentBlock = null;
                convertHeading(childNode, cell, styleIndex, childStyle);
            }
        }
        // When nothing is open, the cell created here is noted "P" if text is pending and "LI" if
        // not; an "LI" cell gets no marker from applyListMarkers.
        if (currentBlock == null) {
            currentBlock = new ReportCell(styleIndex);
            // The final run uses setText rather than appendText like the other converters.
            if (text.length() != 0) {
                currentBlock.note = "P";
            } else {
                currentBlock.note = "LI";
            }
            cell.children.add(currentBlock);
        }
        TextRun run;
        (run = appendCharRun(childStyle, currentBlock)).setText(text);
        AIParaShape paraShape;
        // The first cell of the item gets the bullet format only when the item's paragraph shape
        // has a right margin above 5; applyListMarkers and addDataRows look for this format.
        if (size < cell.children.size() && (paraShape = block.styleInfo.getParaShape(childStyle.getParaShape())).getRightMargin() > 5) {
            cell.children.get(size).format = "\u25cf ";
        }
        currentBlock = null;
    }



	/**
	 * Definition Term 블럭을 처리한다.
	 * @param node Definition Term 태그
	 * @param cell 부모셀
	 * @param styleIndex 스타일 INDEX
	 * @param styleIn 참조할 스타일
	 */

	private void processDefinitionTerm(Node node, ReportCell cell, int styleIndex, AIObjectStyle styleIn)
	{
		// Converts a DT into paragraph cells of cell, with the same dispatch as the other block
		// converters. The term gets its own style and is closed at the end so following content
		// starts a new cell.
		if (isHidden(node))
			return;

		// The term's style is registered once and its index passed to every child.
		AIObjectStyle style = new AIObjectStyle(styleIn);

		if (styleFlags != 0)
		{
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		String textBuffer = "";

		//단락의 자식 Node 처리
		for (Node child : node.childNodes())
		{
			String tagName = child.nodeName();

			if (child.toString().equals(" "))
			{
				continue;
			}

			if (textBuffer.length() != 0)
			{
				if (currentBlock == null)
				{
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					cell.children.add(currentBlock);
				}

				TextRun textRun = appendCharRun(style, currentBlock);
				textRun.appendText(textBuffer);
				textBuffer = "";
			}

			// Block children close the open paragraph and become siblings of the term's text
			// cells.
			if (tagName.toUpperCase().equals("P"))
			{
				currentBlock = null;
				applyCellStyle(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("TABLE"))
			{
				currentBlock = null;
				applyTextStyle(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("IMG"))
			{
				currentBlock = null;

				ReportCell item = new ReportCell(styleIndex);
				item.note = "IMG";
				loadImage(child, item, null);
				cell.children.add(item);
			} else if (tagName.toUpperCase().equals("DIV"))
			{
				currentBlock = null;
				convertDivContent(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DL"))
			{
				currentBlock = null;
				renderDefinitionList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("OL"))
			{
				currentBlock = null;
				renderOrderedList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("UL"))
			{
				currentBlock = null;
				renderUnorderedList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DT"))
			{
				currentBlock = null;
				processDefinitionTerm(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("LI"))
			{
				currentBlock = null;
				convertListItem(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DD"))
			{
				currentBlock = null;
				processDefinitionDescription(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("H1") || tagName.toUpperCase().equals("H2") ||
					tagName.toUpperCase().equals("H3") || tagName.toUpperCase().equals("H4") ||
					tagName.toUpperCase().equals("H5") || tagName.toUpperCase().equals("H6"))
			{
				currentBlock = null;
				convertHeading(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("FONT"))
			{
				// FONT and SPAN keep the paragraph open so their text stays on the term's line.
				processFont(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("SPAN"))
			{
				processSpan(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("BR"))
			{
				if (currentBlock == null)
				{
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					cell.children.add(currentBlock);
				}
				if (currentBlock.items.isEmpty())
				{
					TextParagraph line = new TextParagraph();
					currentBlock.items.add(line);
				}

				TextParagraph lastline = currentBlock.items.get(currentBlock.items.size() - 1);
				lastline.setWrapped(true);
				TextParagraph line = new TextParagraph();
				currentBlock.items.add(line);

			} else if (tagName.toUpperCase().equals("SUB") || tagName.toUpperCase().equals("SUP"))
			{
				convertSubSup(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("#TEXT"))
			{
				// Entities are decoded by plain text replacement. &amp; is handled after &lt; and
				// &gt;, so "&amp;lt;" becomes the literal "&lt;" and not "<". Line breaks are
				// removed, not turned into spaces.
				textBuffer = (textBuffer + child.toString()
						.replaceAll("&times;", "*").replaceAll("&apos;", "'")
						.replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ")
						.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
						.replaceAll("&amp;", "&")).replaceAll("&deg;", "°")
						.replaceAll("&middot;", "·")
						.replaceAll("\n", "").replaceAll("\r", "");
			} else
			{
				convertInline(child, cell, styleIndex, style);
			}
		}

		if (textBuffer.length() != 0)
		{
			if (currentBlock == null)
			{
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "P";
				cell.children.add(currentBlock);
			}

			TextRun textRun = appendCharRun(style, currentBlock);
			textRun.appendText(textBuffer);
		}

		// Closes the paragraph so a following DD starts in a new cell.
		currentBlock = null;
	}

	/**
	 * Definition Description 블럭을 처리한다.
	 * @param node Definition Description 태그
	 * @param cell 부모셀
	 * @param styleIndex 스타일 INDEX
	 * @param styleIn 참조할 스타일
	 */

	private void processDefinitionDescription(Node node, ReportCell cell, int styleIndex, AIObjectStyle styleIn)
	{
		// Converts a DD like processDefinitionTerm, then passes its cells to applyListMarkers,
		// which renames its first paragraph cell "LI" so addDataRows gives it an indent column.
		if (isHidden(node))
			return;

		AIObjectStyle style = new AIObjectStyle(styleIn);

		if (styleFlags != 0)
		{
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		// Remembers where the description's cells begin.
		int startCount = cell.children.size();
		String textBuffer = "";

		//단락의 자식 Node 처리
		for (Node child : node.childNodes())
		{
			String tagName = child.nodeName();

			if (child.toString().equals(" "))
			{
				continue;
			}

			if (textBuffer.length() != 0)
			{
				if (currentBlock == null)
				{
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					cell.children.add(currentBlock);
				}

				TextRun textRun = appendCharRun(style, currentBlock);
				textRun.appendText(textBuffer);
				textBuffer = "";
			}

			if (tagName.toUpperCase().equals("P"))
			{
				currentBlock = null;
				applyCellStyle(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("TABLE"))
			{
				currentBlock = null;
				applyTextStyle(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("IMG"))
			{
				currentBlock = null;

				ReportCell item = new ReportCell(styleIndex);
				item.note = "IMG";
				loadImage(child, item, null);
				cell.children.add(item);
			} else if (tagName.toUpperCase().equals("DIV"))
			{
				currentBlock = null;
				convertDivContent(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DL"))
			{
				currentBlock = null;
				renderDefinitionList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("OL"))
			{
				currentBlock = null;
				renderOrderedList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("UL"))
			{
				currentBlock = null;
				renderUnorderedList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DT"))
			{
				currentBlock = null;
				processDefinitionTerm(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("LI"))
			{
				currentBlock = null;
				convertListItem(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DD"))
			{
				currentBlock = null;
				processDefinitionDescription(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("H1") || tagName.toUpperCase().equals("H2") ||
					tagName.toUpperCase().equals("H3") || tagName.toUpperCase().equals("H4") ||
					tagName.toUpperCase().equals("H5") || tagName.toUpperCase().equals("H6"))
			{
				currentBlock = null;
				convertHeading(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("FONT"))
			{
				processFont(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("SPAN"))
			{
				processSpan(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("BR"))
			{
				if (currentBlock == null)
				{
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					cell.children.add(currentBlock);
				}
				if (currentBlock.items.isEmpty())
				{
					TextParagraph line = new TextParagraph();
					currentBlock.items.add(line);
				}

				TextParagraph lastline = currentBlock.items.get(currentBlock.items.size() - 1);
				lastline.setWrapped(true);
				TextParagraph line = new TextParagraph();
				currentBlock.items.add(line);

			} else if (tagName.toUpperCase().equals("SUB") || tagName.toUpperCase().equals("SUP"))
			{
				convertSubSup(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("#TEXT"))
			{
				textBuffer = (textBuffer + child.toString()
						.replaceAll("&times;", "*").replaceAll("&apos;", "'")
						.replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ")
						.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
						.replaceAll("&amp;", "&")).replaceAll("&deg;", "°")
						.replaceAll("&middot;", "·")
						.replaceAll("\n", "").replaceAll("\r", "");
			} else
			{
				convertInline(child, cell, styleIndex, style);
			}
		}

		if (textBuffer.length() != 0)
		{
			if (currentBlock == null)
			{
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "P";
				cell.children.add(currentBlock);
			}

			TextRun textRun = appendCharRun(style, currentBlock);
			textRun.appendText(textBuffer);
		}

		// 추가된 첫 셀에 글머리 기호를 붙인다
		if (startCount < cell.children.size())
		{
			String marker = "";
			// The bullet format makes applyListMarkers treat the first cell as a list item; the
			// empty marker keyword then sets its format to "", so it is indented without a visible
			// marker.
			cell.children.get(startCount).format = "\u25cf ";
			applyListMarkers(startCount, 0, marker, cell);
		}
		currentBlock = null;
	}

	/**
	 * Font tag를 처리한다.
	 * @param node Font tag
	 * @param cell 부모셀
	 * @param styleIndex 스타일 INDEX
	 * @param styleIn 참조할 스타일
	 */

	private void processFont(Node node, ReportCell cell, int styleIndex, AIObjectStyle styleIn)
	{
		// Converts a FONT element: color, face and size attributes change a copy of the char
		// shape, then the style attribute is applied. Its text is added to the open paragraph,
		// which is left open at the end so text after the FONT continues the same line.
		AIObjectStyle style = new AIObjectStyle(styleIn);

		if (styleFlags != 0)
		{
			AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(style.getCharShape()));

			// 글자 색 변환
			if ((styleFlags & 0x80) == 0x80)
			{
				// The color attribute goes through parseColor, which keeps the inherited color
				// when the attribute is missing or unknown.
				String fontColor = node.attr("Color");
				charShape.setFontColor(parseColor(charShape.getFontColor(), fontColor));
			}

			// 글꼴 변환
			if ((styleFlags & 8) == 8)
			{
				// The face becomes the first family of a comma list, with double quotes removed
				// when it starts with one: "Arial, Helvetica" gives Arial.
				String fontName = node.attr("face");
				if (!fontName.equals(""))
				{
					if (fontName.substring(0, 1).equals("\""))
						fontName = fontName.replace("\"", "");
					if (fontName.indexOf(',') != -1)
						fontName = fontName.substring(0, fontName.indexOf(','));

					if (!fontName.equals(""))
					{
						int faceIndex = block.styleInfo.addFontFace(fontName);
						charShape.setFontFace(faceIndex);
					}
				}
			}

			// 글자 크기 변환
			if ((styleFlags & 4) == 4)
			{

				// HTML sizes 1 to 7 map to 8, 10, 12, 14, 18, 24 and 36 points through
				// parseLength's "font" suffix; size 5 gives 18, scaled by baseFontSize.
				String fontSize = node.attr("Size");
				if (!fontSize.equals(""))
				{
					int fontSizePt = parseLength(fontSize + "font");

					charShape.setHeight(Math.round(fontSizePt * baseFontSize / 100));
				}
			}

			// The char shape is registered before applyStyle, so CSS in the FONT's style overrides
			// its attributes.
			style.setCharShape(block.styleInfo.addCharShape(charShape));

			// Borders are not applied for FONT (false).
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		String textBuffer = "";

		//단락의 자식 Node 처리
		for (Node child : node.childNodes())
		{
			String tagName = child.nodeName();

			if (child.toString().equals(" "))
			{
				continue;
			}

			if (textBuffer.length() != 0)
			{
				if (currentBlock == null)
				{
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					cell.children.add(currentBlock);
				}

				TextRun textRun = appendCharRun(style, currentBlock);
				textRun.appendText(textBuffer);
				textBuffer = "";
			}

			if (tagName.toUpperCase().equals("P"))
			{
				currentBlock = null;
				applyCellStyle(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("TABLE"))
			{
				currentBlock = null;
				applyTextStyle(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("IMG"))
			{
				currentBlock = null;

				ReportCell item = new ReportCell(styleIndex);
				item.note = "IMG";
				loadImage(child, item, null);
				cell.children.add(item);
			} else if (tagName.toUpperCase().equals("DIV"))
			{
				currentBlock = null;
				convertDivContent(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DL"))
			{
				currentBlock = null;
				renderDefinitionList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("OL"))
			{
				currentBlock = null;
				renderOrderedList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("UL"))
			{
				currentBlock = null;
				renderUnorderedList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DT"))
			{
				currentBlock = null;
				processDefinitionTerm(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("LI"))
			{
				currentBlock = null;
				convertListItem(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DD"))
			{
				currentBlock = null;
				processDefinitionDescription(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("H1") || tagName.toUpperCase().equals("H2") ||
					tagName.toUpperCase().equals("H3") || tagName.toUpperCase().equals("H4") ||
					tagName.toUpperCase().equals("H5") || tagName.toUpperCase().equals("H6"))
			{
				currentBlock = null;
				convertHeading(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("FONT"))
			{
				processFont(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("SPAN"))
			{
				processSpan(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("BR"))
			{
				if (currentBlock == null)
				{
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					cell.children.add(currentBlock);
				}
				if (currentBlock.items.isEmpty())
				{
					TextParagraph line = new TextParagraph();
					currentBlock.items.add(line);
				}

				TextParagraph lastline = currentBlock.items.get(currentBlock.items.size() - 1);
				lastline.setWrapped(true);
				TextParagraph line = new TextParagraph();
				currentBlock.items.add(line);

			} else if (tagName.toUpperCase().equals("SUB") || tagName.toUpperCase().equals("SUP"))
			{
				convertSubSup(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("#TEXT"))
			{
				textBuffer = (textBuffer + child.toString()
						.replaceAll("&times;", "*").replaceAll("&apos;", "'")
						.replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ")
						.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
						.replaceAll("&amp;", "&")).replaceAll("&deg;", "°")
						.replaceAll("&middot;", "·")
						.replaceAll("\n", "").replaceAll("\r", "");
			} else
			{
				convertInline(child, cell, styleIndex, style);
			}
		}

		// The last text joins the open paragraph; currentBlock is not cleared, so following
		// siblings continue it.
		if (textBuffer.length() != 0)
		{
			if (currentBlock == null)
			{
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "P";
				cell.children.add(currentBlock);
			}

			TextRun textRun = appendCharRun(style, currentBlock);
			textRun.appendText(textBuffer);
		}
	}

	/**
	 * Span tag를 처리한다.
	 * @param node Span tag
	 * @param cell 부모셀
	 * @param styleIndex 스타일 INDEX
	 * @param styleIn 참조할 스타일
	 */

	private void processSpan(Node node, ReportCell cell, int styleIndex, AIObjectStyle styleIn)
	{
		// Converts a SPAN inline: its style applies to its text, which joins the open paragraph.
		// Whitespace-only text right before an image, and at the end when the span held an image,
		// is dropped.
		if (isHidden(node))
			return;

		AIObjectStyle style = new AIObjectStyle(styleIn);

		if (styleFlags != 0)
		{
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		// Set to IMG once an image child has been seen and never cleared, so the trailing
		// whitespace check looks at whether any image came before.
		String lastTag = "";
		String textBuffer = "";

		//단락의 자식 Node 처리
		for (Node child : node.childNodes())
		{
			String tagName = child.nodeName();

			if (child.toString().equals(" "))
				continue;

			if (textBuffer.length() != 0)
			{
				// 이미지 앞의 공백 텍스트는 버린다
				if (textBuffer.trim().equals("") && tagName.toUpperCase().equals("IMG"))
				{
					textBuffer = "";
				} else
				{
					if (currentBlock == null)
					{
						currentBlock = new ReportCell(styleIndex);
						currentBlock.note = "P";
						cell.children.add(currentBlock);
					}

					TextRun textRun = appendCharRun(style, currentBlock);
					textRun.appendText(textBuffer);
					textBuffer = "";
				}
			}

			// A P inside a span is converted without closing the open paragraph first, so its text
			// may join the span's current line.
			if (tagName.toUpperCase().equals("P"))
			{
				applyCellStyle(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("TABLE"))
			{
				currentBlock = null;
				applyTextStyle(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("IMG"))
			{
				lastTag = tagName;
				currentBlock = null;
				ReportCell item = new ReportCell(styleIndex);
				item.note = "IMG";
				loadImage(child, item, null);
				cell.children.add(item);
			} else if (tagName.toUpperCase().equals("DIV"))
			{
				currentBlock = null;
				convertDivContent(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DL"))
			{
				currentBlock = null;
				renderDefinitionList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("OL"))
			{
				currentBlock = null;
				renderOrderedList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("UL"))
			{
				currentBlock = null;
				renderUnorderedList(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DT"))
			{
				currentBlock = null;
				processDefinitionTerm(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("LI"))
			{
				currentBlock = null;
				convertListItem(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("DD"))
			{
				currentBlock = null;
				processDefinitionDescription(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("H1") || tagName.toUpperCase().equals("H2") ||
					tagName.toUpperCase().equals("H3") || tagName.toUpperCase().equals("H4") ||
					tagName.toUpperCase().equals("H5") || tagName.toUpperCase().equals("H6"))
			{
				currentBlock = null;
				convertHeading(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("FONT"))
			{
				processFont(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("SPAN"))
			{
				processSpan(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("BR"))
			{
				if (currentBlock == null)
				{
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					cell.children.add(currentBlock);
				}
				if (currentBlock.items.isEmpty())
				{
					TextParagraph line = new TextParagraph();
					currentBlock.items.add(line);
				}

				TextParagraph lastline = currentBlock.items.get(currentBlock.items.size() - 1);
				lastline.setWrapped(true);
				TextParagraph line = new TextParagraph();
				currentBlock.items.add(line);

			} else if (tagName.toUpperCase().equals("SUB") || tagName.toUpperCase().equals("SUP"))
			{
				convertSubSup(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("#TEXT"))
			{
				// Tabs are removed too, unlike in the other converters.
				textBuffer = (textBuffer + child.toString()
						.replaceAll("&times;", "*").replaceAll("&apos;", "'")
						.replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ")
						.replaceAll("&lt;", "<").replaceAll("&gt;", ">")
						.replaceAll("&amp;", "&")).replaceAll("&deg;", "°")
						.replaceAll("&middot;", "·")
						.replaceAll("\n", "").replaceAll("\r", "")
						.replaceAll("\t", "");
			} else
			{
				convertInline(child, cell, styleIndex, style);
			}
		}

		if (textBuffer.length() != 0)
		{
			// Trailing text is kept unless it is whitespace only and the span held an image.
			if (!textBuffer.trim().equals("") || !lastTag.toUpperCase().equals("IMG"))
			{
				if (currentBlock == null)
				{
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					cell.children.add(currentBlock);
				}

				TextRun textRun = appendCharRun(style, currentBlock);
				textRun.appendText(textBuffer);
			}
		}
	}



	/**
	 * Converts SUB or SUP by setting the font script, 1 for SUB and 2 for SUP, and appends the
	 * element's text to the open paragraph. Only text children are read; nested elements inside,
	 * such as B in SUP, add nothing.
	 */
	private void convertSubSup(Node node, ReportCell parentCell, int styleIndex, AIObjectStyle parentStyle) {
		// 스타일이 최종 상위 셋팅이다.
		AIObjectStyle objectStyle = new AIObjectStyle(parentStyle);

		if (styleFlags != 0) {
			// 최종적용될 스타일 추출
			AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(objectStyle.getCharShape()));

			// sub, sup 설정
			String name = node.nodeName();

			// The script value is set only when styles are active; with flags 0 the text keeps its
			// inherited shape.
			if (name.toUpperCase().equals("SUB")) {
				charShape.setFontScript(1);
			} else if (name.toUpperCase().equals("SUP")) {
				charShape.setFontScript(2);
			}

			int charShapeId = block.styleInfo.addCharShape(charShape);

			objectStyle.setCharShape(charShapeId);

			styleIndex = block.styleInfo.addObjectStyle(objectStyle);
		}

		String text = "";

		// Text children are joined and flushed before each further child, keeping their order.
		for (Iterator iterator = node.childNodes().iterator(); iterator.hasNext();) {
			Node child = (Node) iterator.next();
			String name = child.nodeName();

			if (child.toString().equals(" ") == true)
				continue;

			// <op></op> 와 text 가 같이 있을경우 텍스트 처리후 현재 object 인 <p></p>
			// 처리시작
			if (text.length() != 0) {
				if (currentBlock == null) {
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					parentCell.children.add(currentBlock);
				}

				TextRun charRun = appendCharRun(objectStyle, currentBlock);
				charRun.appendText(text);
				text = "";
			}

			// 텍스트 추출

			if (name.toUpperCase().equals("#TEXT")) {
				text += child.toString().replaceAll("&times;", "*").replaceAll("&apos;", "\'").replaceAll("&quot;", "\"")
						.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&")
						.replaceAll("&deg;", "°").replaceAll("&middot;", "·").replaceAll("\n", "").replaceAll("\r", "");
			}
		}

		// 모든 자식노드들을 검색하고 난후 존재하는 텍스트가 존재하면 마저 처리한다.
		if (text.length() != 0) {
			// The remaining text is flushed at the end; the paragraph stays open for following
			// siblings.
			if (currentBlock == null) {
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "P";
				parentCell.children.add(currentBlock);
			}

			TextRun charRun = appendCharRun(objectStyle, currentBlock);
			charRun.appendText(text);
			text = "";
		}
	}

	@SuppressWarnings("unchecked")
	private void convertInline(Node node, ReportCell parentCell, int styleIndex, AIObjectStyle parentStyle) {
		String tagName = node.nodeName();

		// title, meta, head, body 태그는 변환하지 않는다.
		if ("title".equals(tagName) || "meta".equals(tagName) || "head".equals(tagName) || "body".equals(tagName))
			return;

		// 스타일이 최종 상위 셋팅이다.
		AIObjectStyle objectStyle = new AIObjectStyle(parentStyle);

		if (styleFlags != 0) {
			// 최종적용될 스타일 추출
			AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(objectStyle.getCharShape()));

			// 굵게 설정
			if (((tagName.toUpperCase().equals("B")) || (tagName.toUpperCase().equals("STRONG")))
					&& ((this.styleFlags & 0x10) == 16)) {
				charShape.setBold(true);
			}
			// 기울임 설정
			else if (((tagName.toUpperCase().equals("I")) || (tagName.toUpperCase().equals("EM")))
					&& ((this.styleFlags & 0x20) == 32)) {
				charShape.setItalic(true);
			}
			// 밑줄 설정
			else if ((tagName.toUpperCase().equals("U")) && ((this.styleFlags & 0x40) == 64)) {
				charShape.setUnderline(true);
			}

			int charShapeId = block.styleInfo.addCharShape(charShape);
			objectStyle.setCharShape(charShapeId);

			styleIndex = block.styleInfo.addObjectStyle(objectStyle);
		}

		String text = "";

		for (Iterator iterator = node.childNodes().iterator(); iterator.hasNext();) {
			Node child = (Node) iterator.next();
			String name = child.nodeName();

			if (child.toString().equals(" ") == true)
				continue;

			// <op></op> 와 text 가 같이 있을경우 텍스트 처리후 현재 object 인 <p></p>
			// 처리시작
			if (text.length() != 0) {
				if (currentBlock == null) {
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					parentCell.children.add(currentBlock);
				}

				TextRun charRun = appendCharRun(objectStyle, currentBlock);
				charRun.appendText(text);
				text = "";
			}

			// p 태그가 나타나면.. line break 된다.
			if (name.toUpperCase().equals("P")) {
				currentBlock = null;
				applyCellStyle(child, parentCell, styleIndex, objectStyle);
			}

			// table 태그가 나타나면.. line break 된다.
			else if (name.toUpperCase().equals("TABLE")) {
				currentBlock = null;
				applyTextStyle(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("TR")) {
				// A TR found here becomes a row directly under parentCell, without a TABLE cell
				// around it.
				parseTableRow(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("IMG")) {
				currentBlock = null;
				ReportCell imgCell = new ReportCell(styleIndex);
				imgCell.note = "IMG";
				loadImage(child, imgCell, null);
				parentCell.children.add(imgCell);
			}

			// 하위레벨이 div 와 div 처리를 한다.
			else if (name.toUpperCase().equals("DIV")) {
				currentBlock = null;
				convertDivContent(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("DL")) {
				currentBlock = null;
				renderDefinitionList(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("OL")) {
				currentBlock = null;
				renderOrderedList(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("UL")) {
				currentBlock = null;
				renderUnorderedList(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("DT")) {

				currentBlock = null;
				processDefinitionTerm(child, parentCell, styleIndex, objectStyle);
			}

			// li 와 li 처리
			else if (name.toUpperCase().equals("LI")) {
				currentBlock = null;
				convertListItem(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("DD")) {
				currentBlock = null;
				processDefinitionDescription(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("H1") || name.toUpperCase().equals("H2")
					|| name.toUpperCase().equals("H3") || name.toUpperCase().equals("H4") || name.toUpperCase().equals("H5")
					|| name.toUpperCase().equals("H6")) {
				currentBlock = null;
				convertHeading(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("FONT")) {
				processFont(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("SPAN")) {
				processSpan(child, parentCell, styleIndex, objectStyle);
			} else if (name.toUpperCase().equals("BR")) {
				if (currentBlock == null) {
					currentBlock = new ReportCell(styleIndex);
					currentBlock.note = "P";
					parentCell.children.add(currentBlock);
				}

				// 빈 문단이 존재하면 새로운 문단을 만들어준다.
				if (currentBlock.items.isEmpty() == true) {
					TextParagraph paragraph = new TextParagraph();
					currentBlock.items.add(paragraph);
				}

				TextParagraph paragraph = currentBlock.items.get(currentBlock.items.size() - 1);

				paragraph.setWrapped(true);

				TextParagraph wrappedParagraph = new TextParagraph();

				currentBlock.items.add(wrappedParagraph);
			}

			else if (name.toUpperCase().equals("SUB") || name.toUpperCase().equals("SUP")) {
				convertSubSup(child, parentCell, styleIndex, objectStyle);
			} else {

				// 텍스트 추출

				if (name.toUpperCase().equals("#TEXT")) {
					// Text is collected and flushed before the next child or at the end, in a run
					// with this element's style.
					text += child.toString().replaceAll("&times;", "*").replaceAll("&apos;", "\'")
							.replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ").replaceAll("&lt;", "<")
							.replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll("&deg;", "°")
							.replaceAll("&middot;", "·").replaceAll("\n", "").replaceAll("\r", "");
				} else {
					// Unknown child elements recurse with this element's style as base.
					convertInline(child, parentCell, styleIndex, objectStyle);
				}
			}
		}

		// 모든 자식노드들을 검색하고 난후 존재하는 텍스트가 존재하면 마저 처리한다.
		if (text.length() != 0) {
			if (currentBlock == null) {
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "P";
				parentCell.children.add(currentBlock);
			}

			TextRun charRun = appendCharRun(objectStyle, currentBlock);
			charRun.appendText(text);
			text = "";
		}
	}

	// node - 현재 아이템 (null 이면 src 를 이미지 주소로 사용)
	// cell - 이미지를 담을 셀 (null 이면 새 행으로 추가)
	// result == false - 지원하지 않는 주소
	private boolean loadImage(Node node, ReportCell cell, String src) {
		// Loads an image and stores its URL and size in cell. The size comes from width and height
		// attributes, replaced by OLDSTYLE values, and any missing dimension comes from the
		// image's pixels. The source is the src attribute of node, or src when node is null.
		// Returns false only for an unsupported URL scheme; an image that could not be read still
		// returns true and leaves the cell's text unchanged.
		String imageUrl = "";
		int cssWidth = 0;
		int cssHeight = 0;

		if (node != null) {
			// Sizes are parsed with parseLength, so "200" or "200px" gives 150 points and a
			// percentage is taken of the usable width.
			cssHeight = parseLength(node.attr("height"));
			cssWidth = parseLength(node.attr("width"));

			// height:7px;border: 0px none;width:63px;background-color:red;text-
			// indent:100px;text-align:center;line-height:110%
			Map<String, String> styleMap = new HashMap<String, String>();
			// All spaces are removed before splitting, so "width : 50px" still matches the width
			// key.
			String style = node.attr("OLDSTYLE").replaceAll(" ", "");
			String[] items = style.split(";");

			for (int i = 0; i < items.length; i++) {
				String[] token = items[i].split(":");

				if (token.length != 2)
					continue;

				styleMap.put(token[0].trim().toLowerCase(), token[1].trim());
			}

			// OLDSTYLE sizes replace the attribute sizes only when present.
			if (!style.equals("")) {
				if (styleMap.get("height") != null)
					cssHeight = parseLength(styleMap.get("height"));

				if (styleMap.get("width") != null)
					cssWidth = parseLength(styleMap.get("width"));
			}

			String imageSrc;

			if (!(imageSrc = node.attr("src")).equals(""))
				imageUrl = imageSrc;
		}

		else {
			imageUrl = src;

			int index = src.indexOf("http:");

			if (index != -1)
				imageUrl = imageUrl.substring(index);

			// 끝의 ')' 를 제거한다.
			if ((imageUrl.length() > 1) && imageUrl.substring(imageUrl.length() - 1).endsWith(")"))
				imageUrl = imageUrl.substring(0, imageUrl.length() - 1);
		}

		// false 이면 data: 주소 (base64 이미지)
		boolean isRemote = true;
		// 서버 자신의 주소일 때만 요청 쿠키를 함께 보낸다.
		boolean sendCookies = false;
		int colonIndex;

		// A URL with no colon is accepted only when it is exactly "about", "http" or "https"; any
		// relative path returns false.
		if ((colonIndex = imageUrl.indexOf(":")) == -1) {
			if (imageUrl.equals("about") && block.cgiUrl.length() != 0) {
				imageUrl = block.cgiUrl + imageUrl;
				sendCookies = true;
			} else if (imageUrl.equals("http") || imageUrl.equals("https")) {
				// 그대로 사용
			} else {
				return false;
			}
		} else {
			// The scheme is the text before the first colon. http and https are fetched as they
			// are, "about" is joined to the block's CGI URL, data is decoded, and any other scheme
			// returns false.
			String scheme = imageUrl.substring(0, colonIndex);

			if (scheme.equals("about") && block.cgiUrl.length() != 0) {
				imageUrl = block.cgiUrl + imageUrl.substring(colonIndex + 1);
				sendCookies = true;
			} else if (scheme.equals("http") || scheme.equals("https")) {
				// 그대로 사용
			} else if (!scheme.toLowerCase().equals("data")) {
				return false;
			} else {
				isRemote = false;
			}
		}

		BufferedImage image = null;

		// Remote images are read with an HTTP GET. A non-200 status is only logged; the response
		// body is still read and decoded if possible.
		if (isRemote) {
			String tmpUrl = imageUrl;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(tmpUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// Request cookies are also sent when the image's host equals the request's server
				// name, ignoring case.
				if (!sendCookies) {
					String serverName = reqres.getRequest().getServerName();
					sendCookies = serverName != null && url.getHost().equalsIgnoreCase(serverName);
				}
				if (sendCookies && reqres.getRequest().getCookies() != null) {
					Iterator<Cookie> eCookies = Arrays.asList(reqres.getRequest().getCookies()).iterator();
					StringBuffer cookies = new StringBuffer();
					while (eCookies.hasNext()) {
						Cookie cooky = eCookies.next();
						// Cookies with an empty value are left out of the Cookie header.
						if (cooky.getValue().equals(""))
							continue;
						cookies.append(cooky.getName()).append("=").append(cooky.getValue()).append("; ");
					}
					connection.setRequestProperty("Cookie", cookies.toString());

				}
				int responseCode = connection.getResponseCode();

				if (responseCode != HttpURLConnection.HTTP_OK) {
					logError("#1010 url image get failed....");
				}

			} catch (Exception e) {
				logError("#1015 " + e);
			}
			// The stream and connection are closed in finally, and failures at each step are
			// logged without stopping conversion.
			InputStream imageStream = null;
			try {
				imageStream = connection.getInputStream();
				image = ImageIO.read(imageStream);
			} catch (Exception e) {
				logError("#1020 " + e);
				logError("#1021 " + tmpUrl);
			} finally {
				if (imageStream != null) {
					try {
						imageStream.close();
					} catch (IOException e) {
						logError("#1022 " + e);
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

		} else {
			ByteArrayInputStream in = null;

			try {
				// A data URL is decoded from the Base64 text after its first comma, written to a
				// file, and the file's display URL replaces the data URL as the image address.
				byte[] data = Base64.decode(imageUrl.split(",")[1].getBytes());

				in = new ByteArrayInputStream(data);

				// 이미지를 파일로 저장하고 표시용 url 을 얻는다.
				imageUrl = saveImageBytes(data);
			} catch (Exception e) {
				logError("#1045 " + e);
			}

			try {
				image = ImageIO.read(in);
			} catch (Exception e) {
				logError("#1050 " + e);
			}
		}

		// Nothing is stored when no image could be decoded.
		if (image != null) {
			if (cssWidth == 0 || cssHeight == 0) {
				int width = image.getWidth();
				int height = image.getHeight();
				image.flush();

				// 픽셀(96dpi) 을 포인트(72dpi) 로 변환
				if (cssWidth == 0) {
					// Missing sizes come from pixels at 96 per inch turned into points at 72 per
					// inch: 200 pixels give 200 * 72 / 96 = 150.
					cssWidth = Math.round(width * 72 / 96);
				}

				if (cssHeight == 0) {
					cssHeight = Math.round(height * 72 / 96);
				}

			}

			// The resolved URL is held in the text field until it is stored in a cell.
			text = imageUrl;

			if (cell == null) {
				// Without a target cell the image becomes its own data row type 2 of the block,
				// scaled to the design width less 1.4 margins per side, with spacer rows of type 3
				// around it.
				final int margin = (int) Math.round(block.margin * 1.4);
				if (cssWidth > (block.designWidth - (margin * 2))) {
					cssHeight = cssHeight * (block.designWidth - (margin * 2)) / cssWidth;
					cssWidth = block.designWidth - (margin * 2);
				}

				// A spacer row goes before the image unless the previous row is already not a type
				// 0 row.
				if (block.vtRowType.isEmpty() || block.vtRowType.lastElement() == 0) {
					Vector vector = new Vector();
					ReportCell item = new ReportCell(block.styleIndex);
					item.text = "";
					item.leftOffset = block.designWidth;
					vector.add(item);
					block.vtRowType.add(3);
					block.vtDataRow.add(vector);
				}

				ReportCell item = new ReportCell(block.styleIndex);
				item.text = text;
				item.leftOffset = cssWidth;
				item.colSpan = cssHeight;
				item.rowSpan = 1;

				// The image cell goes through the blocks list into a new row, and the list is
				// cleared again.
				blocks.add(item);

				block.vtDataRow.add(new Vector<ReportCell>(blocks));
				block.vtRowType.add(2);
				blocks.clear();

				// Just after the image row was added this test always holds, so a spacer row
				// always follows.
				if (block.vtRowType.isEmpty() == false && block.vtRowType.lastElement() == 2) {
					Vector vector = new Vector();
					ReportCell item1 = new ReportCell(block.styleIndex);
					item1.text = "";
					item1.leftOffset = block.designWidth;
					vector.add(item1);

					block.vtRowType.add(3);
					block.vtDataRow.add(vector);
				}
			} else {
				// The cell's text holds the image URL; parseTableCell drops a background cell
				// whose text stayed empty.
				cell.text = text;

				if (src == null) {
					// An IMG element is scaled by imageScalePercent; at 50, a 300 by 200 image
					// becomes 150 by 100. colSpan holds the height.
					cell.leftOffset = cssWidth * imageScalePercent / 100;
					cell.colSpan = cssHeight * imageScalePercent / 100;

					// With a nonzero cellDepth, taller images are shrunk to cellDepth - 4 high
					// keeping the ratio. For cellDepth 104 and 300 by 200: width 300 * 100 / 200 =
					// 150, height 100.
					if (cellDepth != 0 && cell.colSpan > cellDepth) {
						cell.leftOffset = (cell.leftOffset * (cellDepth - 4)) / cell.colSpan;
						cell.colSpan = (cellDepth - 4);
					}
				} else {
					// Background images taken from src are not scaled.
					cell.leftOffset = cssWidth;
					cell.colSpan = cssHeight;
				}
			}

			// Cleared so the next call starts with no URL.
			text = "";
		}

		return true;
	}

	/**
	 * Writes image bytes to a file under the configured image path and returns the URL that shows
	 * it: reqres.getURL2() plus the call tag, with the AES-encrypted file path as the nameTag
	 * parameter. Returns "" when encryption or writing fails.
	 */
	private String saveImageBytes(byte[] data) {
		FileOutputStream out = null;

		// A random number and a time stamp make the file name unique in practice: htmltag, the
		// number, "-", yyMMddhhmmssSSS and ".png". The bytes are written as they are, whatever
		// their format.
		Random generator = new Random();
		int randomNumber = generator.nextInt();
		String name = "htmltag";
		String tmp = String.format("%d", randomNumber);

		StringBuilder sb = new StringBuilder();
		sb.append(name).append(tmp).append("-");

		final String TIME_STRING_FORMAT = "yyMMddhhmmssSSS";
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_STRING_FORMAT);
		String timeName = dateFormat.format(calendar.getTime());

		sb.append(timeName).append(".png");
		name = sb.toString();
		// The full file path is encrypted and only that encrypted text goes into the URL.
		String path = AIScriptManager.aiURL.getImagePath() + name;
		String tn = "";
		try {
			tn = AICipherAES128.encrypt(path);
		} catch (Exception e3) {
			logError("#1055 " + e3);
			return "";
		}

		// Display url
		StringBuffer url = new StringBuffer();
		url.append(reqres.getURL2());
		url.append(AIScriptManager.aiURL.getFlashCallTag());

		// nameTag is added with "&" when the call tag already holds a query string, else with "?".
		if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1)
			url.append("&nameTag=");
		else
			url.append("?nameTag=");

		url.append(tn);

		// The file is written only after the URL is built, and a failed write returns "" rather
		// than a URL to a missing file.
		try {
			out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (IOException e) {
			logError("#1035 " + e);

			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					logError("#1036 " + e);
				}
			}

			return "";
		}

		return url.toString();
	}

	/**
	 * True when the oldstyle or style attribute holds display:none once spaces are removed, so
	 * "display : none" also counts.
	 */
	private static boolean isHidden(Node node) {

		String style = node.attr("oldstyle").replace(" ", "");

		if (style.indexOf("display:none") != -1)
			return true;

		style = node.attr("style").replace(" ", "");

		if (style.indexOf("display:none") != -1)
			return true;

		return false;
	}


	
	
	
	/**
	 * Applies the CSS of a node to obj. Declarations from style and then OLDSTYLE go into one map,
	 * the later ones winning; shorthands are split into single properties, and each property group
	 * runs only when its styleFlags bit is on. Copies of the char and paragraph shapes are changed
	 * and registered at the end; borders change only when applyBorders is true, as for tables,
	 * rows and cells.
	 */
	private void applyStyle(Node node, AIObjectStyle obj, boolean applyBorders) {
		if(node == null) return;
		
		Map<String, String> styleInfo = new HashMap<String, String>();
		String htmlStyle;
		// Inside THEAD, TFOOT or a TH, bold and background-color #F9F9F9 are appended after the
		// style attribute, so they replace those values from the stylesheet, while OLDSTYLE values
		// still override them. TBODY gets no such defaults.
		if(tagName.equals("THEAD") || 
			tagName.equals("TFOOT") || 
			tagName.equals("TH")){
			htmlStyle = node.attr("Style") + "font-weight:bold; background-color:#F9F9F9";
		} else {
			htmlStyle = node.attr("Style");
		}
		
		if (!htmlStyle.equals("")) {
			/* parse html style info */
			String[] arr = htmlStyle.split(";");

			for (int i = 0; i < arr.length; i++) {
				// A pair with more than one colon is dropped, so values holding a URL with a
				// scheme are ignored.
				String[] a = arr[i].split(":");
				if (a.length != 2)
					continue;

				styleInfo.put(a[0].trim().toLowerCase(), a[1].trim());
			}
		}
		
		/* override with styles from the OLDSTYLE attribute */
		htmlStyle = node.attr("OLDSTYLE");
		// OLDSTYLE holds the element's own inline style, read second so it overrides stylesheet
		// rules.
		if (!htmlStyle.equals("")) {
			/* parse html style info */
			String[] arr = htmlStyle.split(";");
			if(arr.length != 0){
				for (int i = 0; i < arr.length; i++) {
					String[] a = arr[i].split(":");
					if (a.length != 2)
						continue;
					styleInfo.put(a[0].trim().toLowerCase(), a[1].trim());
				}
			}
		}
		
		/* font shorthand */
		String f = styleInfo.get("font");
		// Splits the font shorthand. For "italic bold 12px/1.5 Arial, sans-serif": italic sets the
		// style, bold the weight, 12px/1.5 the size 12px, and the first token holding a comma or
		// quote starts the family, "Arial, sans-serif" in its original case. An unquoted single
		// family name is not picked up.
		if(f != null) {
			String[] arrF = f.split(" ");
			
			for(int i = 0; i < arrF.length; i++) {
				String s = arrF[i].trim();
				String lower = s.toLowerCase();
				
				if(lower.equals(""))
					continue;
				
				if(lower.equals("italic")){
					styleInfo.put("font-style", lower);
				}
				else if(lower.indexOf("px") != -1 || 
								lower.indexOf("pt") != -1 || 
								lower.indexOf("em") != -1){
					// The line height after "/" is dropped; only the size before it is kept.
					s = lower.split("/")[0];  // ignore line-height
					styleInfo.put("font-size", s);
				}
				else if(lower.equals("bold")){
					styleInfo.put("font-weight", s);
				}
				else if(lower.equals("700") || lower.equals("800") || lower.equals("900")){
					styleInfo.put("font-weight", "700");
				}
				else if(lower.equals("xx-small") || lower.equals("x-small") || lower.equals("small") ||
								lower.equals("medium") || lower.equals("large") || lower.equals("x-large") ||
								lower.equals("xx-large") || lower.equals("smaller") || lower.equals("larger")){
					styleInfo.put("font-size", lower);
				}
				else if(lower.equals("small-caps") || lower.equals("normal") || lower.equals("oblique") || lower.equals("inherit") ){
					// ignore style, variant, oblique	
				}
				else if(lower.indexOf(",") != -1 || lower.indexOf("\"") != -1 || lower.indexOf("'") != -1){
					// The family is the rest of the original shorthand from this token on, so a
					// family with spaces stays whole.
					styleInfo.put("font-family", f.split(" ", i + 1)[i].trim());
					break;
				}
			}
		}
		
		// Work on copies; the shapes behind obj's current indexes stay unchanged.
		AICharShape copyCharShape = new AICharShape(block.styleInfo.getCharShape(obj.getCharShape()));
		AIParaShape copyParaShape = new AIParaShape(block.styleInfo.getParaShape(obj.getParaShape()));
		
		String key;
		String value;
		
		/* text align property */
		if (((styleFlags & 2) == 2 ) && ((key = styleInfo.get("text-align")) != null) && (key.equalsIgnoreCase("auto") == false)) {
			// Values other than left, center and right, such as justify, keep the current
			// alignment.
			if (key.equalsIgnoreCase("left"))		copyParaShape.setAlign(0);
			else if (key.equalsIgnoreCase("center"))	copyParaShape.setAlign(1);
			else if (key.equalsIgnoreCase("right"))	copyParaShape.setAlign(2);
		}

		/* vertical align property */
		if (((styleFlags & 1) == 1 ) && ((key = styleInfo.get("vertical-align")) != null) && (key.equalsIgnoreCase("auto") == false)) {
			// Any vertical-align other than top, text-top, bottom and text-bottom, such as middle
			// or baseline, sets 1.
			if (key.equalsIgnoreCase("top") || key.equalsIgnoreCase("text-top"))				obj.setVertAlign(0);
			else if (key.equalsIgnoreCase("bottom") || key.equalsIgnoreCase("text-bottom"))	obj.setVertAlign(2);
			else																obj.setVertAlign(1);
		}
		
		/* font size property */
		if (((styleFlags & 4) == 4 ) && ((key = styleInfo.get("font-size")) != null)) {
			// Keyword sizes map to fixed pixel values: medium is 16px, which parseLength turns
			// into 12 points before baseFontSize scaling. smaller and larger are fixed too, not
			// relative to the parent.
			if(key.equals("xx-small")) 	copyCharShape.setHeight(Math.round(parseLength("9px") * baseFontSize / 100));
			else if(key.equals("x-small"))	copyCharShape.setHeight(Math.round(parseLength("10px") * baseFontSize / 100));
			else if(key.equals("small"))	copyCharShape.setHeight(Math.round(parseLength("13px") * baseFontSize / 100));
			else if(key.equals("medium"))	copyCharShape.setHeight(Math.round(parseLength("16px") * baseFontSize / 100));
			else if(key.equals("large"))	copyCharShape.setHeight(Math.round(parseLength("18px") * baseFontSize / 100));
			else if(key.equals("x-large"))	copyCharShape.setHeight(Math.round(parseLength("24px") * baseFontSize / 100));
			else if(key.equals("xx-large"))	copyCharShape.setHeight(Math.round(parseLength("32px") * baseFontSize / 100));
			else if(key.equals("smaller"))	copyCharShape.setHeight(Math.round(parseLength("13px") * baseFontSize / 100));
			else if(key.equals("larger"))	copyCharShape.setHeight(Math.round(parseLength("16px") * baseFontSize / 100));
			else if(key.equals("initial"))	{} // do not change
			else 								copyCharShape.setHeight(Math.round(parseLength(key) * baseFontSize / 100));
		}

		/* font face property */
		if (((styleFlags & 8) == 8 ) && ((key = styleInfo.get("font-family")) != null) && !key.equals("")) {
			// Quotes are stripped and only the first family of a list is used: "'Times New Roman',
			// serif" gives Times New Roman.
			if(key.substring(0, 1).equals("\"")) key = key.replaceAll("\"", "").replaceAll("'", "");
			if(key.startsWith("'")) key = key.replaceAll("'", "");
			if(key.indexOf(",") != -1) key = key.substring(0, key.indexOf(","));

			if(!key.equals("")) copyCharShape.setFontFace(block.styleInfo.addFontFace(key));
		}
		
		/* color property */
		if (((styleFlags & 0x80) == 0x80 ) && ((key = styleInfo.get("color")) != null)) {
			// Unknown color names keep the current color.
			copyCharShape.setFontColor(parseColor(copyCharShape.getFontColor(), key));
		}
		
		/* background color property */
		if (((styleFlags & 0x100) == 0x100 ) && ((key = styleInfo.get("background-color")) != null)) {
			// The background color starts from 0xFFFFFFFF, so an unknown name gives a fill of -1
			// instead of keeping the current fill.
			obj.setFillColor(parseColor(0xFFFFFFFF, key));
		}
		/* background property - may or may not contain a color */
		if (((styleFlags & 0x100) == 0x100 ) && ((key = styleInfo.get("background")) != null)) {
			// background is read after background-color and wins when both are set; a value
			// parseColor cannot use as a color also gives -1.
			obj.setFillColor(parseColor(0xFFFFFFFF, key));
		}

		/* italic property */
		if (((styleFlags & 0x20) == 0x20 ) && ((key = styleInfo.get("font-style")) != null)) {
			if (key.equalsIgnoreCase("italic"))
				copyCharShape.setItalic(true);
			else if (key.equalsIgnoreCase("normal"))
				copyCharShape.setItalic(false);
		}
		

		/* bold property */
		if (((styleFlags & 0x10) == 0x10 ) && ((key = styleInfo.get("font-weight")) != null)) {
			// Only 700 and bold set bold; any other weight, such as 600 or bolder, clears it.
			if (key.equals("700"))
				copyCharShape.setBold(true);
			else if (key.equalsIgnoreCase("bold"))
				copyCharShape.setBold(true);
			else
				copyCharShape.setBold(false);
		}
		
		/* underline property? */
		if (((styleFlags & 0x40) == 0x40 ) && ((key = styleInfo.get("text-decoration")) != null)) {
			// Any text-decoration other than underline, such as line-through, clears underline.
			if (key.equalsIgnoreCase("underline"))
				copyCharShape.setUnderline(true);
			else		
				copyCharShape.setUnderline(false);
		}
		
		/* show property */
		if ((key = styleInfo.get("display")) != null) {
			// display:none marks the style as not shown; other display values leave it as it is.
			if (key.equalsIgnoreCase("none"))
				obj.setShow(false);
		}
		
		//line cutter
		if((("nowrap").equals(styleInfo.get("white-space")) &&
				("hidden").equals(styleInfo.get("overflow")))){
			// Only the combination white-space:nowrap, overflow:hidden and text-overflow ellipsis
			// or clip sets wordWrap 1, which measureBlockHeight measures as one cut-off line.
			value= styleInfo.get("text-overflow");

			if(("ellipsis").equals(value) || 	("clip").equals(value))
				copyParaShape.wordWrap = 1;
		}

		
		/* padding property */
		if (((styleFlags & 0x400) == 0x400 )) {
			
			// Paddings are stored as paragraph margins. A P or DIV adds shorthand left and right
			// paddings to its inherited margins; other elements replace them.
			String elementName = node.nodeName();
			boolean padding = false;
			
			// paddings of 0, 1 or 2 are ignored but still count as given
			if( (key= styleInfo.get("padding-right")) != null && !key.equals("0") && !key.equals("1") && !key.equals("2")) {
				// The values 0, 1 and 2 are ignored but still count as given, so they also keep
				// the padding shorthand from applying.
				copyParaShape.setRightMargin(parseLength(key));
				padding = true;

			} else if (key!=null && (key.equals("0") || key.equals("1") || key.equals("2"))){
				padding = true;
			}
			
			if(  (key= styleInfo.get("padding-left")) != null && !key.equals("0") && !key.equals("1") && !key.equals("2") ) {
				copyParaShape.setLeftMargin(parseLength(key));
				padding = true;

			} else if (key!=null && (key.equals("0") || key.equals("1") || key.equals("2"))){
				padding = true;
			}

			// The shorthand applies only when neither padding-right nor padding-left was given,
			// and padding-top and padding-bottom take effect only inside this branch.
			if( (key = styleInfo.get("padding")) != null && !padding) {
				String flags = expandShorthand(key);
				
				String arr[] = flags.split(" ");
				// One to four values follow CSS order: "4px 8px" gives 4 top and bottom and 8 left
				// and right.
				if(arr.length == 1) {
					styleInfo.put("padding-top", arr[0]);
					styleInfo.put("padding-right", arr[0]);
					styleInfo.put("padding-left", arr[0]);
					styleInfo.put("padding-bottom", arr[0]);
				} else if (arr.length == 2) {
					styleInfo.put("padding-top", arr[0]);
					styleInfo.put("padding-right", arr[1]);
					styleInfo.put("padding-left", arr[1]);
					styleInfo.put("padding-bottom", arr[0]);
				} else if (arr.length == 3) {
					styleInfo.put("padding-top", arr[0]);
					styleInfo.put("padding-right", arr[1]);
					styleInfo.put("padding-left", arr[1]);
					styleInfo.put("padding-bottom", arr[2]);
				} else if (arr.length == 4) {
					styleInfo.put("padding-top", arr[0]);
					styleInfo.put("padding-right", arr[1]);
					styleInfo.put("padding-left", arr[3]);
					styleInfo.put("padding-bottom", arr[2]);
				}

				// Each side is parsed with parseLength, so "8px" gives 6 points.
				if( (key= styleInfo.get("padding-right")) != null) {
					if( elementName.toUpperCase().equals("P") || elementName.toUpperCase().equals("DIV") )
						copyParaShape.setRightMargin(copyParaShape.getRightMargin() + parseLength(key));
					else
						copyParaShape.setRightMargin(parseLength(key));
				}
				if( (key= styleInfo.get("padding-left")) != null) {
					if( elementName.toUpperCase().equals("P") || elementName.toUpperCase().equals("DIV") )
						copyParaShape.setLeftMargin(copyParaShape.getLeftMargin() + parseLength(key));
					else
						copyParaShape.setLeftMargin(parseLength(key));
				}
				if( (key= styleInfo.get("padding-top")) != null)
					copyParaShape.setTopMargin(parseLength(key));
				if( (key= styleInfo.get("padding-bottom")) != null)
					copyParaShape.setBottomMargin(parseLength(key));
			}
		}
		/* border property */
		if (applyBorders && (((styleFlags & 0x200) == 0x200 )) ) {
			/*
			 * BORDER
			 */
			if( (key = styleInfo.get("border")) != null && !key.equals("0")) {
				// border is copied to all four sides unless it is "0"; a side property given on
				// its own replaces this.
				styleInfo.put("border-left", key);
				styleInfo.put("border-top", key);
				styleInfo.put("border-right", key);
				styleInfo.put("border-bottom", key);
			}
			
			/*
			 * BORDER-WIDTH
			 */
			if( (key = styleInfo.get("border-width")) != null ) {
				// border-width, border-style and border-color are split into per-side entries that
				// the side parsing below uses.
				String flags = expandShorthand(key);
				
				String arr[] = flags.split(" ");
				if(arr.length == 1) {
					styleInfo.put("border-top-width", arr[0]);
					styleInfo.put("border-left-width", arr[0]);
					styleInfo.put("border-right-width", arr[0]);
					styleInfo.put("border-bottom-width", arr[0]);
				} else if (arr.length == 2) {
					styleInfo.put("border-top-width", arr[0]);
					styleInfo.put("border-left-width", arr[1]);
					styleInfo.put("border-right-width", arr[1]);
					styleInfo.put("border-bottom-width", arr[0]);
				} else if (arr.length == 3) {
					styleInfo.put("border-top-width", arr[0]);
					styleInfo.put("border-left-width", arr[1]);
					styleInfo.put("border-right-width", arr[1]);
					styleInfo.put("border-bottom-width", arr[2]);
				} else if (arr.length == 4) {
					styleInfo.put("border-top-width", arr[0]);
					styleInfo.put("border-left-width", arr[1]);
					styleInfo.put("border-right-width", arr[2]);
					styleInfo.put("border-bottom-width", arr[3]);
				}
			}
			
			/*
			 * BORDER-STYLE
			 */
			if( (key = styleInfo.get("border-style")) != null ) {
				String flags = expandShorthand(key);
				
				String arr[] = flags.split(" ");
				if(arr.length == 1) {
					styleInfo.put("border-top-style", arr[0]);
					styleInfo.put("border-left-style", arr[0]);
					styleInfo.put("border-right-style", arr[0]);
					styleInfo.put("border-bottom-style", arr[0]);
				} else if (arr.length == 2) {
					styleInfo.put("border-top-style", arr[0]);
					styleInfo.put("border-left-style", arr[1]);
					styleInfo.put("border-right-style", arr[1]);
					styleInfo.put("border-bottom-style", arr[0]);
				} else if (arr.length == 3) {
					styleInfo.put("border-top-style", arr[0]);
					styleInfo.put("border-left-style", arr[1]);
					styleInfo.put("border-right-style", arr[1]);
					styleInfo.put("border-bottom-style", arr[2]);
				} else if (arr.length == 4) {
					styleInfo.put("border-top-style", arr[0]);
					styleInfo.put("border-left-style", arr[1]);
					styleInfo.put("border-right-style", arr[2]);
					styleInfo.put("border-bottom-style", arr[3]);
				}
			}
			
			/*
			 * BORDER-COLOR
			 */
			if( (key = styleInfo.get("border-color")) != null ) {
				String flags = expandShorthand(key);
				// Spaces around commas are removed so a color such as rgb(1, 2, 3) stays one token
				// when split on spaces.
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				if(arr.length == 1) {
					styleInfo.put("border-top-color", arr[0]);
					styleInfo.put("border-left-color", arr[0]);
					styleInfo.put("border-right-color", arr[0]);
					styleInfo.put("border-bottom-color", arr[0]);
				} else if (arr.length == 2) {
					styleInfo.put("border-top-color", arr[0]);
					styleInfo.put("border-left-color", arr[1]);
					styleInfo.put("border-right-color", arr[1]);
					styleInfo.put("border-bottom-color", arr[0]);
				} else if (arr.length == 3) {
					styleInfo.put("border-top-color", arr[0]);
					styleInfo.put("border-left-color", arr[1]);
					styleInfo.put("border-right-color", arr[1]);
					styleInfo.put("border-bottom-color", arr[2]);
				} else if (arr.length == 4) {
					styleInfo.put("border-top-color", arr[0]);
					styleInfo.put("border-left-color", arr[1]);
					styleInfo.put("border-right-color", arr[2]);
					styleInfo.put("border-bottom-color", arr[3]);
				}
			}
			
			/*
			 * BORDER-LEFT
			 */
			//border-left : 1px dotted #A500A5
			if( (key = styleInfo.get("border-left")) != null ) {
				// Splits a side shorthand into color, width and style. For "1px solid rgb(1, 2,
				// 3)" expandShorthand keeps single spaces and normalizeCommaList joins the color,
				// giving width 1px, style solid and color rgb(1,2,3).
				String flags = expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				String s;
				for(int i = 0; i < arr.length; i++) {
					s = arr[i].trim().toLowerCase();
					
					// expandShorthand drops empty tokens, so every token has a first character to
					// test here.
					if(s.substring(0, 1).equals("#")) {
						/* color */
						styleInfo.put("border-left-color", s);	
					} else if(s.indexOf("px") != -1 ||s.indexOf("pt") != -1 || s.indexOf("em") != -1){
						/* width -- numbers px, pt, etc */
						styleInfo.put("border-left-width", s);	
					} else if(s.equals("none") || 
										s.equals("hidden") ||
										s.equals("dotted") ||
										s.equals("dashed") ||
										s.equals("solid") ||
										s.equals("double") ||
										s.equals("groove") |
										s.equals("ridge") ||
										s.equals("inset") ||
										s.equals("outset") ||
										s.equals("inherit")
							){
						styleInfo.put("border-left-style", s);	
					} else if(s.equals("thin")) {
						// Keyword widths map to points: thin 0.5, medium 1.0, thick 2.0.
						styleInfo.put("border-left-width", "0.5pt");
					} else if(s.equals("medium")) {
						styleInfo.put("border-left-width", "1.0pt");
					} else if(s.equals("thick")) {
						styleInfo.put("border-left-width", "2.0pt");
					} else {
						/* border color */
						styleInfo.put("border-left-color", s);	
					}
				}
			}
			
			String borderLeftStyle = styleInfo.get("border-left-style");
			String borderLeftWidth = styleInfo.get("border-left-width");
			String borderLeftColor = styleInfo.get("border-left-color");
			
			// A side is only drawn when a style other than none is set; width or color alone do
			// not change the border.
			if(borderLeftStyle != null && (borderLeftStyle.toLowerCase().equals("none") == false)) {
				AIBorderShape copyBorderShape = new AIBorderShape(block.styleInfo.getBorderShape(obj.getLeftBorderShape()));
				
				// Type, width and color start from the current border shape, so values not given
				// keep their inherited state.
				copyBorderShape.setType(parseBorderType(copyBorderShape.getType(), borderLeftStyle));
				copyBorderShape.setWidth(parseLength(copyBorderShape.getWidth(), borderLeftWidth));
				copyBorderShape.setColor(parseColor(copyBorderShape.getColor(), borderLeftColor));
				
				obj.setLeftBorderShape(block.styleInfo.addBorderShape(copyBorderShape));
			}
			
			/*
			 * BORDER-TOP
			 */
			//border-top : 1px dotted #A500A5
			String borderTopStyle = null;
			String borderTopWidth = null;
			String borderTopColor = null;
			
			if( (key = styleInfo.get("border-top")) != null) {
				String flags = expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				String s;
				for(int i = 0; i < arr.length; i++) {
					s = arr[i].trim().toLowerCase();
					
					if(s.substring(0, 1).equals("#")) {
						/* color */
						styleInfo.put("border-top-color", s);	
					} else if(s.indexOf("px") != -1 ||s.indexOf("pt") != -1 || s.indexOf("em") != -1){
						/* width -- numbers px, pt, etc */
						styleInfo.put("border-top-width", s);	
					} else if(s.equals("none") || 
										s.equals("hidden") ||
										s.equals("dotted") ||
										s.equals("dashed") ||
										s.equals("solid") ||
										s.equals("double") ||
										s.equals("groove") |
										s.equals("ridge") ||
										s.equals("inset") ||
										s.equals("outset") ||
										s.equals("inherit")
							){
						styleInfo.put("border-top-style", s);	
					} else if(s.equals("thin")) {
						styleInfo.put("border-top-width", "0.5pt");
					} else if(s.equals("medium")) {
						styleInfo.put("border-top-width", "1.0pt");
					} else if(s.equals("thick")) {
						styleInfo.put("border-top-width", "2.0pt");
					} else {
						/* border color */
						styleInfo.put("border-top-color", s);	
					}
				}
			}
			
			borderTopStyle = styleInfo.get("border-top-style");
			borderTopWidth = styleInfo.get("border-top-width");
			borderTopColor = styleInfo.get("border-top-color");

			if(borderTopStyle != null && (borderTopStyle.toLowerCase().equals("none") == false)) {
				AIBorderShape copyBorderShape = new AIBorderShape(block.styleInfo.getBorderShape(obj.getTopBorderShape()));
				
				copyBorderShape.setType(parseBorderType(copyBorderShape.getType(), borderTopStyle));
				copyBorderShape.setWidth(parseLength(copyBorderShape.getWidth(), borderTopWidth));
				copyBorderShape.setColor(parseColor(copyBorderShape.getColor(), borderTopColor));
				
				obj.setTopBorderShape(block.styleInfo.addBorderShape(copyBorderShape));
			}

			/*
			 * BORDER-RIGHT
			 */
			//border-right : 1px dotted #A500A5
			String borderRightStyle = null;
			String borderRightWidth = null;
			String borderRightColor = null;
			
			if( (key = styleInfo.get("border-right")) != null) {
				String flags= expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				String s;
				for(int i = 0; i < arr.length; i++) {
					s = arr[i].trim().toLowerCase();
					
					if(s.substring(0, 1).equals("#")) {
						/* color */
						styleInfo.put("border-right-color", s);	
					} else if(s.indexOf("px") != -1 ||s.indexOf("pt") != -1 || s.indexOf("em") != -1){
						/* width -- numbers px, pt, etc */
						styleInfo.put("border-right-width", s);	
					} else if(s.equals("none") || 
										s.equals("hidden") ||
										s.equals("dotted") ||
										s.equals("dashed") ||
										s.equals("solid") ||
										s.equals("double") ||
										s.equals("groove") |
										s.equals("ridge") ||
										s.equals("inset") ||
										s.equals("outset") ||
										s.equals("inherit")
							){
						styleInfo.put("border-right-style", s);	
					} else if(s.equals("thin")) {
						styleInfo.put("border-right-width", "0.5pt");
					} else if(s.equals("medium")) {
						styleInfo.put("border-right-width", "1.0pt");
					} else if(s.equals("thick")) {
						styleInfo.put("border-right-width", "2.0pt");
					} else {
						/* border color */
						styleInfo.put("border-right-color", s);	
					}
				}
			}

			borderRightStyle = styleInfo.get("border-right-style");
			borderRightWidth = styleInfo.get("border-right-width");
			borderRightColor = styleInfo.get("border-right-color");

			if(borderRightStyle != null && (borderRightStyle.toLowerCase().equals("none") == false)) {
				AIBorderShape copyBorderShape = new AIBorderShape(block.styleInfo.getBorderShape(obj.getRightBorderShape()));
				
				copyBorderShape.setType(parseBorderType(copyBorderShape.getType(), borderRightStyle));
				copyBorderShape.setWidth(parseLength(copyBorderShape.getWidth(), borderRightWidth));
				copyBorderShape.setColor(parseColor(copyBorderShape.getColor(), borderRightColor));
				
				obj.setRightBorderShape(block.styleInfo.addBorderShape(copyBorderShape));
			}
			
			/*
			 * BORDER-BOTTOM
			 */
			//border-bottom : 1px dotted #A500A5
			String borderBottomStyle = null;
			String borderBottomWidth = null;
			String borderBottomColor = null;
			
			if( (key = styleInfo.get("border-bottom")) != null) {
				String flags = expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				String s;
				for(int i = 0; i < arr.length; i++) {
					s = arr[i].trim().toLowerCase();
					
					if(s.substring(0, 1).equals("#")) {
						/* color */
						styleInfo.put("border-bottom-color", s);	
					} else if(s.indexOf("px") != -1 ||s.indexOf("pt") != -1 || s.indexOf("em") != -1){
						/* width -- numbers px, pt, etc */
						styleInfo.put("border-bottom-width", s);	
					} else if(s.equals("none") || 
										s.equals("hidden") ||
										s.equals("dotted") ||
										s.equals("dashed") ||
										s.equals("solid") ||
										s.equals("double") ||
										s.equals("groove") |
										s.equals("ridge") ||
										s.equals("inset") ||
										s.equals("outset") ||
										s.equals("inherit")
							){
						styleInfo.put("border-bottom-style", s);	
					} else if(s.equals("thin")) {
						styleInfo.put("border-bottom-width", "0.5pt");
					} else if(s.equals("medium")) {
						styleInfo.put("border-bottom-width", "1.0pt");
					} else if(s.equals("thick")) {
						styleInfo.put("border-bottom-width", "2.0pt");
					} else {
						/* border color */
						styleInfo.put("border-bottom-color", s);	
					}
				}
			}

			borderBottomStyle = styleInfo.get("border-bottom-style");
			borderBottomWidth = styleInfo.get("border-bottom-width");
			borderBottomColor = styleInfo.get("border-bottom-color");
			
			if(borderBottomStyle != null && (borderBottomStyle.toLowerCase().equals("none") == false)) {
				AIBorderShape copyBorderShape = new AIBorderShape(block.styleInfo.getBorderShape(obj.getBottomBorderShape()));
				
				copyBorderShape.setType(parseBorderType(copyBorderShape.getType(), borderBottomStyle));
				copyBorderShape.setWidth(parseLength(copyBorderShape.getWidth(), borderBottomWidth));
				copyBorderShape.setColor(parseColor(copyBorderShape.getColor(), borderBottomColor));
				
				obj.setBottomBorderShape(block.styleInfo.addBorderShape(copyBorderShape));
			}
		}
		
		/* line height */
		if (((styleFlags & 0x800) == 0x800 ) && ((key = styleInfo.get("line-height")) != null)) {
			//line-height : 50px
			//line-height : 120%
			//line-height : normal
			if(key.indexOf("px") !=-1)
			{
				// Pixel line heights become a percentage of the font height: 18px with a 12 point
				// font is 18 / 1.333 = 13.5 points, 112 percent.
				copyParaShape.setLineSpacing((int)(Double.parseDouble(key.replace("px", ""))/scale / copyCharShape.getHeight()*100.0));
			}
			else if(key.indexOf("pt") !=-1)
			{
				// Point values are divided by the font height directly: 18pt with a 12 point font
				// gives 150.
				copyParaShape.setLineSpacing((int)(Double.parseDouble(key.replace("pt", ""))/copyCharShape.getHeight()*100.0));
			
			}
			else if(key.indexOf("em") !=-1)
			{
				// em values are a multiple of the font size, so 1.5em gives 150.
				copyParaShape.setLineSpacing((int)(Double.parseDouble(key.replace("em", ""))*100.0));
			}
			else if(key.indexOf("mm") !=-1)
			{
				// 2.8346 points per millimetre (72 / 25.4): 6mm with a 12 point font gives 141.
				copyParaShape.setLineSpacing((int)(Double.parseDouble(key.replace("mm", ""))*2.83464566929134/copyCharShape.getHeight()*100.0));
			}
			else if(key.indexOf("%") !=-1)
			{
				// Percentages are used as they are, 120% giving 120.
				copyParaShape.setLineSpacing(AIFunction.atoi(key));
			}
			else if(key.indexOf("normal") !=-1 || key.indexOf("initial") !=-1 || key.indexOf("inherit") !=-1)
			{
			}
			else // unitless multiplier, capped at 200%
			{
				// A unitless multiplier becomes a percentage, capped at 200: 1.5 gives 150 and 3
				// gives 200.
				int line_spacing = (int)(Double.parseDouble(key)*100.0);
				
				if(line_spacing > 200)
					line_spacing = 200;
				
				copyParaShape.setLineSpacing(line_spacing);
				
			}
		}
		// Both shapes are registered even when no property changed, and obj then points at the new
		// records.
		obj.setCharShape(block.styleInfo.addCharShape(copyCharShape));
		obj.setParaShape(block.styleInfo.addParaShape(copyParaShape));
	}
	
	



/**
 * Applies one "name=value" pair to os, using the same property rules as applyStyle but with the
 * border value expanded to "Npx solid black" on all four sides. applyTextStyle calls it with
 * "border=N" for a table's border attribute.
 */
private void applyInlineStyle(String style, AIObjectStyle os, boolean useMappedStyle)
{
    // A null or empty text leaves os unchanged.
    if ((style == null) || (style.length() == 0)) {
        return;
    }
    Map attrs = new HashMap();

    String[] pair;
    // Only text with exactly one "=" is read; any other form leaves the map empty and nothing but
    // the unchanged shapes is registered.
    if ((pair = style.split("=")).length == 2) {
        attrs.put(pair[0].trim().toLowerCase(), pair[1].trim());
    }

    String tmp;
    // The font shorthand is read as in applyStyle, except that keyword sizes such as medium are
    // skipped here.
    if ((tmp = (String)attrs.get("font")) != null) {
        String[] fonts = tmp.split(" ");
        for (int i = 0; i < fonts.length; i++) {
            tmp = fonts[i].trim().toLowerCase();
            if (tmp.equals("")) continue;
            if (tmp.equals("italic")) {
                attrs.put("font-style", tmp);
            }
            else if ((tmp.indexOf("px") != -1) || (tmp.indexOf("pt") != -1) || (tmp.indexOf("em") != -1)) {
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
                // The family keeps its original case and runs from the first token holding a comma
                // or quote to the end, so a bare unquoted name is ignored.
                attrs.put("font-family", ((String)attrs.get("font")).split(" ", i + 1)[i].trim());
                break;
            }
        }
    }

    // Only the first pair's name is in the map, so for the border calls made in this class the
    // font, align and color lookups find nothing.
    if ((this.styleFlags & 0x2) == 2) {
        String align = (String)attrs.get("text-align");
        if ((align != null) && (!align.equalsIgnoreCase("auto")))
        {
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
    // The char shape is always registered even if unchanged, so os gets a new char shape index.
    AICharShape ai = new AICharShape(this.block.styleInfo.getCharShape(os.getCharShape()));
    if ((this.styleFlags & 0x4) == 4) {
        String fontSize = (String)attrs.get("font-size");
        if (fontSize != null)
        {
            ai.setHeight(Math.round(parseLength(fontSize) * this.baseFontSize / 100));
        }
    }if ((this.styleFlags & 0x8) == 8) {
        String fontFace = (String)attrs.get("font-family");
        if (fontFace != null) {
            if (fontFace.substring(0, 1).equals("\"")) {
                fontFace = fontFace.replaceAll("\"", "");
            }
            if (fontFace.startsWith("'")) {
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
    // A border of "0" returns here before any side is processed, leaving all borders as they were.
    if ((this.styleFlags & 0x200) == 512)
    {
        style_attr = (String)attrs.get("border");
        if ("0".equals(style_attr)) {
            return;
        }
        if (style_attr != null) {
            // A border of N becomes "Npx solid black" on each side: width N pixels, style solid,
            // color black from the named color table.
            attrs.put("border-left", new StringBuilder(String.valueOf(style_attr)).append("px solid").append(" black").toString());
            attrs.put("border-top", new StringBuilder(String.valueOf(style_attr)).append("px solid").append(" black").toString());
            attrs.put("border-right", new StringBuilder(String.valueOf(style_attr)).append("px solid").append(" black").toString());
            attrs.put("border-bottom", new StringBuilder(String.valueOf(style_attr)).append("px solid").append(" black").toString());
        }
        // Side tokens are sorted like in applyStyle: "#" color, px, pt or em width, style
        // keywords, thin and medium widths, and anything else a color name.
        if ((tmp = (String)attrs.get("border-left")) != null) {
            String[] borders = tmp.split(" ");
            for (int i = 0; i < borders.length; i++) {
                tmp = borders[i].trim().toLowerCase();
                if (tmp.equals("")) continue;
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

        // The side is drawn when a style was found, including none, which parseBorderType turns
        // into type 0.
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
                if (tmp.equals("")) continue;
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
                if (tmp.equals("")) continue;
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
                if (tmp.equals("")) continue;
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
     * Removes spaces around commas: "rgb(1, 2, 3)" becomes "rgb(1,2,3)". An empty input gives "".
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
     * Collapses runs of spaces into one: "1px  solid" becomes "1px solid". The input needs at
     * least one non-space token for the trailing-space cut to work.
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
     * Maps a CSS border style to a border type: none 0, dashed 2, dotted 3, double 8, and any
     * other style 1. Null or empty keeps currentType.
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

    private double parseLength(double currentWidth, String width)
    {
        // Null or empty keeps the current width; the rounding below still applies to it.
        double lineWidth = currentWidth;
        double effWidth = 0.0D;
        if ((width != null) && (!width.equals(""))) {
            if (width.indexOf("pt") != -1)
                lineWidth = Double.parseDouble(width.replace("pt", ""));
            else if (width.indexOf("em") != -1)
                lineWidth = Double.parseDouble(width.replace("em", "")) * 720.0D / 254.0D;
            else {
                // Values without pt or em are taken as pixels and divided by scale.
                lineWidth = AIFunction.atoi(width) / this.scale;
            }

        }

        // The result is close to the ceiling of the value minus one: 2.0 gives round(2.49999) - 1
        // = 1, 2.5 gives 2. Results below zero become 0.
        if ((effWidth = Math.round(lineWidth + 0.49999D) - 1.0D) < 0.0D) {
            effWidth = 0.0D;
        }
        return effWidth;
    }

    /**
     * Parses a CSS color into a packed value, keeping currentColor when color is null, empty or an
     * unknown name. Hex and named colors are packed as 0xBBGGRR; rgb( ) values go to
     * AIFunction.getColorValue.
     */
    private int parseColor(int currentColor, String color)
    {
        int fontColor = currentColor;
        if ((color != null) && (!color.equals(""))) {
            if (color.substring(0, 1).equals("#")) {
                int r = 0; int g = 0; int b = 0;

                // "#102030" gives red 0x10, green 0x20 and blue 0x30, packed as 0x302010.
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
                    // Short hex doubles each digit: "#abc" is read as aa, bb and cc, giving
                    // 0xccbbaa.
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
            else if (color.startsWith("rgb")) {
                // Parentheses become brackets for AIFunction.getColorValue: "rgb(1,2,3)" is passed
                // as "rgb[1,2,3]".
                color = color.replace("(", "[");
                color = color.replace(")", "]");
                fontColor = AIFunction.getColorValue(color);
            }
            else
            {
                // A named color is looked up in colorTable, and the stored index becomes the
                // color value itself.
                if(colorTable.get(color) == null){
                    // Lookups are case-sensitive against the lower-case keys, so "Red" keeps the
                    // current color.
                    return fontColor;
                }
                int colorIndex = colorTable.get(color).intValue();

                fontColor = colorIndex;
            }

        }

        return fontColor;
    }

    /**
     * Converts a CSS length to points: px is divided by scale and rounded, pt is taken as is, a
     * percentage is taken of the usable width, "font" maps HTML font sizes, and anything else
     * counts as pixels. Null gives 0.
     */
    private int parseLength(String length)
    {
        int result = 0;
        if (length == null) {
            return result;
        }if (length.indexOf("px") != -1)
            return (int)Math.round(AIFunction.atoi(length) / this.scale);
        // Tests go in order, so a value holding both, such as "10ptpx", counts as pixels.
        if (length.indexOf("pt") != -1)
            return AIFunction.atoi(length);
        if (length.indexOf("%") != -1) {
            // The usable width is the design width less 1.4 font sizes on each side: with width
            // 600 and font size 10, 572, and 50% gives 286.
            return (int)Math.round((this.block.designWidth - this.block.fontSize * 1.4D * 2.0D) * AIFunction.atoi(length) / 100.0D);
        }

        // HTML <font size="n"> steps mapped to point sizes
        if (length.indexOf("font") != -1) {
            // The number before "font" is an HTML size from 1 to 7; 0 gives 0 and any other number
            // 10.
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

        // A unitless value such as "200" counts as pixels: 200 / 1.333 gives 150.
        return (int)Math.round(AIFunction.atoi(length) / this.scale);
    }



    /*
     * 对新的报表页面的各个元素进行布局
     */
    private void layoutRow(ReportCell tr) {
        /*
         *  添加一空行
         */
        if (block.vtRowType.isEmpty() || block.vtRowType.lastElement().intValue() == 0) {
            // A spacer row of type 3 goes before the table unless the previous row is already an
            // image, table or spacer row.
            Vector vtRow = new Vector();
            ReportCell tdCell = new ReportCell(block.styleIndex);
            tdCell.text = "";
            tdCell.leftOffset = block.designWidth;
            vtRow.add(tdCell);
            block.vtRowType.add(Integer.valueOf(3));
            block.vtDataRow.add(vtRow);
        }
        // Lays out a top-level table into block rows. Column widths come from COL widths or the
        // cells' widths, are fitted to the usable width, and set each cell's x and width. Row
        // heights come from computeHeight. Nested cells are then flattened into one grid whose
        // columns and rows are the distinct x and y boundaries, each grid row added as one block
        // row of type 1.
        List<Integer> vtRight = new Vector<Integer>();
        List<Integer> vtWidth = new Vector<Integer>();
        if (!tr.labels.isEmpty()) {
            int totalWidth = 0;
            // A table with column widths but no width takes the design width less 1.4 margins on
            // each side.
            if (tr.leftOffset == 0) {
                int margin = (int) Math.round(block.margin * 1.4);
                tr.leftOffset = block.designWidth - (margin << 1);
            }

            List<Integer> vtStar = new ArrayList<Integer>();
            int length = tr.labels.size();
            for (int i = 0; i < length; i++) {
                String value = tr.labels.get(i);
                int width = 0;
                // "*" columns share the width left after the fixed ones. With width 600 and labels
                // "100", "*", "*": 100 pixels is 75 points, 525 remain, the first star gets 262
                // and the last 600 - 337 = 263.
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
                int tempWidth = (tr.leftOffset - totalWidth) / length;
                for (int i = 0; i < length; i++) {
                    int index = vtStar.get(i);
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

            // Without COL widths, the column count comes from the last cell of the first row: its
            // column plus its span.
            ReportCell lastCell = tr.children.firstElement().children.lastElement();
            int width = lastCell.sortKey + lastCell.endCol;
            for (int i = 0; i < width; i++) {
                vtWidth.add(new Integer(0));
                bFixed.add(Boolean.FALSE);
            }

            Iterator<ReportCell> ii = tr.children.iterator();
            while (ii.hasNext()) {
                for (Iterator<ReportCell> jj = ii.next().children.iterator(); jj.hasNext();) {
                    ReportCell td = jj.next();
                    if (td.leftOffset != 0) {
                        // A single-column cell with a width sets its column's minimum and marks
                        // the column fixed; a spanning cell's width is kept for after.
                        if (td.endCol == 1) {
                            if (vtWidth.get(td.sortKey) < td.leftOffset) {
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

            // A spanning cell wider than its columns spreads the difference over its unfixed
            // columns; unFixed counts the columns already fixed, and the last unfixed column takes
            // the rounding rest.
            for (int m = 0; m < vtStart.size(); m++) {
                int all_width = 0;
                for (int i = ((Integer) vtStart.get(m)).intValue(); i < ((Integer) vtStart.get(m)).intValue() + ((Integer) vtLen.get(m)).intValue(); i++) {
                    all_width += vtWidth.get(i).intValue();
                }
                if (all_width < ((Integer) vtAllocOffsets.get(m)).intValue()) {
                    int unFixed = 0;
                    for (int i = ((Integer) vtStart.get(m)).intValue(); i < ((Integer) vtStart.get(m)).intValue() + ((Integer) vtLen.get(m)).intValue(); i++) {
                        if (((Boolean) bFixed.get(i)).booleanValue()) unFixed++;
                    }
                    int tempWidth = 0;
                    // When all spanned columns are fixed, the share is computed over the whole
                    // span but no column is widened.
                    if (((Integer) vtLen.get(m)).intValue() - unFixed == 0) {
                        tempWidth = (((Integer) vtAllocOffsets.get(m)).intValue() - all_width) / ((Integer) vtLen.get(m)).intValue();
                    } else {
                        tempWidth = (((Integer) vtAllocOffsets.get(m)).intValue() - all_width) / (((Integer) vtLen.get(m)).intValue() - unFixed);
                    }
                    for (int i = ((Integer) vtStart.get(m)).intValue(); i < ((Integer) vtStart.get(m)).intValue() + ((Integer) vtLen.get(m)).intValue(); i++) {
                        if (!((Boolean) bFixed.get(i)).booleanValue()) {
                            if (i == ((Integer) vtStart.get(m)).intValue() + ((Integer) vtLen.get(m)).intValue() - 1) {
                                vtWidth.set(i, vtWidth.get(i).intValue() + (((Integer) vtAllocOffsets.get(m)).intValue() - all_width - (tempWidth * (((Integer) vtLen.get(m)).intValue() - unFixed - 1))));
                            } else {
                                vtWidth.set(i, vtWidth.get(i).intValue() + tempWidth);
                            }
                        }
                    }
                }
            }

        }

        int length = vtWidth.size();
        int totalWidth = 0;
        for (int i = 0; i < vtWidth.size(); i++) {
            totalWidth += vtWidth.get(i).intValue();
        }

        // With a table width that differs from the column sum, columns without width split what is
        // left, rounded up; when nothing is left they each get 3 * 1.4 font sizes. Without empty
        // columns every column grows by an equal share.
        if (tr.leftOffset != 0 && totalWidth != tr.leftOffset) {
            int nWidth = 0;
            for (int i = 0; i < vtWidth.size(); i++) {
                if (vtWidth.get(i).intValue() == 0) nWidth++;
            }
            if (nWidth != 0) {
                if (totalWidth < tr.leftOffset) {
                    nWidth = (int) Math.round((double) (tr.leftOffset - totalWidth) / nWidth + 0.5);
                } else {
                    nWidth = (int) Math.round(block.fontSize * 1.4 * 3);
                }
                if (nWidth < 0) nWidth = 0;
                for (int i = 0; i < vtWidth.size(); i++) {
                    if (vtWidth.get(i).intValue() == 0) {
                        vtWidth.set(i, nWidth);
                    }
                }
            } else {
                int step = (int) Math.round((double) (tr.leftOffset - totalWidth) / length + 0.5);
                if (step < 0) step = 0;
                for (int i = 0; i < vtWidth.size(); i++) {
                    vtWidth.set(i, vtWidth.get(i).intValue() + step);
                }
            }
        } else if (totalWidth != 0) {
            // Without a table width, columns without width get the average of the columns with
            // one: 100, 0 and 200 give the empty column 150.
            int nWidth = 0;
            for (int i = 0; i < vtWidth.size(); i++) {
                if (vtWidth.get(i).intValue() == 0) nWidth++;
            }
            if (nWidth != 0) {
                int step = totalWidth / (length - nWidth);
                for (int i = 0; i < vtWidth.size(); i++) {
                    if (vtWidth.get(i).intValue() == 0) {
                        vtWidth.set(i, step);
                    }
                }
            }
        }

        int nOldValue = 0;
        for (int i = 0; i < vtWidth.size(); i++) {
            nOldValue += vtWidth.get(i).intValue();
        }

        int margin = (int) Math.round(block.margin * 1.4);
        // The usable width is the design width less 1.4 margins on each side.
        int tempWidth = block.designWidth - (margin << 1);
        if (nOldValue > tempWidth || tr.leftOffset == 0) {
            // A table with no width and no column widths is split evenly, the last column taking
            // the rest: 544 over 3 columns gives 181, 181 and 182.
            if (tr.leftOffset == 0 && nOldValue == 0) {
                int step = (tempWidth - nOldValue) / length;
                for (int i = 0; i < vtWidth.size(); i++) {
                    if (i == vtWidth.size() - 1) {
                        vtWidth.set(i, vtWidth.get(i).intValue() + (tempWidth - nOldValue - (step * (length - 1))));
                    } else {
                        vtWidth.set(i, vtWidth.get(i).intValue() + step);
                    }
                }
            } else {
                // Otherwise columns are scaled to the usable width with a ratio kept in
                // ten-thousandths, the last column taking what remains. Columns 100 and 100 for
                // 544: ratio 27200, giving 272 and 272.
                int step = Math.round(tempWidth * 10000 / nOldValue);
                for (int i = 0; i < vtWidth.size(); i++) {
                    if (i == vtWidth.size() - 1) {
                        int sum = 0;
                        for (int j = 0; j < vtWidth.size() - 1; j++) {
                            sum += vtWidth.get(j).intValue();
                        }
                        vtWidth.set(i, tempWidth - sum);
                    } else {
                        vtWidth.set(i, Math.round(vtWidth.get(i).intValue() * step / 10000));
                    }
                }
                nOldValue = tempWidth;
            }
        }

        // Gives each cell its width in leftOffset and its x in topOffset and bounds.x, from the
        // columns it covers. Every left and right edge is kept in vtRight for the grid.
        Iterator<ReportCell> iit = tr.children.iterator();
        while (iit.hasNext()) {
            for (Iterator<ReportCell> jit = iit.next().children.iterator(); jit.hasNext();) {
                ReportCell td = jit.next();
                int wt = 0;
                for (int i = td.sortKey; i < td.sortKey + td.endCol; i++) {
                    wt += vtWidth.get(i).intValue();
                }

                // A cell spanning columns 1 and 2 with widths 100 and 150 gets width 250 and x
                // equal to the width of column 0.
                td.leftOffset = wt;

                int wts = 0;
                for (int i = 0; i < td.sortKey; i++) {
                    wts += vtWidth.get(i).intValue();
                }

                td.topOffset = wts;

                td.bounds.x = td.topOffset;
                td.bounds.width = td.leftOffset;
                vtRight.add(new Integer(td.bounds.x));
                vtRight.add(new Integer(td.bounds.x + td.bounds.width));

                Iterator<ReportCell> kkit = td.children.iterator();
                while (kkit.hasNext()) {
                    ReportCell innerCell = kkit.next();
                    // Images in a cell are clipped to the cell width minus 4; nested tables are
                    // laid out inside the cell's width; other children take the cell's position
                    // and width.
                    if (innerCell.note.toUpperCase().equals("IMG")) {
                        if (innerCell.leftOffset > (td.leftOffset - 4)) {
                            innerCell.leftOffset = td.leftOffset - 4;
                        }
                        innerCell.topOffset = td.topOffset;
                        innerCell.bounds.x = td.bounds.x;
                        innerCell.bounds.width = td.bounds.width;
                    } else if (innerCell.note.toUpperCase().equals("TABLE")) {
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

        // Row heights: single-row cells raise their row to their height, spanning cells are spread
        // afterwards as in computeRowHeights.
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
                for (Iterator<ReportCell> jt = iterator.next().children.iterator(); jt.hasNext();) {
                    ReportCell td = jt.next();

                    // computeHeight also fills each cell's childIndexes with its children's
                    // heights, which layoutRows reads later.
                    int height = computeHeight(td);
                    if (td.endRow < 2) {
                        if (vtLineHeight.get(nextRowIndex)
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

            // A span whose rows are too low gets the difference spread evenly, the last row taking
            // the rest.
            for (int m = 0; m < vtCellRowIndex.size(); m++) {
                int all_height = 0;
                for (int y = ((Integer) vtCellRowIndex.get(m)).intValue(); y < ((Integer) vtCellRowIndex.get(m)).intValue() + ((Integer) vtCellRowCount.get(m)).intValue(); y++) {
                    all_height += vtLineHeight.get(y).intValue();
                }
                if (all_height < ((Integer) vtCellAllocOffsets.get(m)).intValue()) {
                    int height = (((Integer) vtCellAllocOffsets.get(m)).intValue() - all_height) / ((Integer) vtCellRowCount.get(m)).intValue();
                    for (int y = ((Integer) vtCellRowIndex.get(m)).intValue(); y < ((Integer) vtCellRowIndex.get(m)).intValue() + ((Integer) vtCellRowCount.get(m)).intValue(); y++) {
                        if (y == ((Integer) vtCellRowIndex.get(m)).intValue() + ((Integer) vtCellRowCount.get(m)).intValue() - 1) {
                            vtLineHeight.set(y, vtLineHeight.get(y).intValue() + (((Integer) vtCellAllocOffsets.get(m)).intValue() - all_height - (height * (((Integer) vtCellRowCount.get(m)).intValue() - 1))));
                        } else {
                            vtLineHeight.set(y, vtLineHeight.get(y).intValue() + height);
                        }
                    }
                }
            }
        }

        // Each cell's y and height come from the rows it covers; startCol holds the row index
        // here. colSpan takes the height so computeRowHeights uses it as a fixed height.
        Vector vtCell = new Vector();
        Iterator oit = tr.children.iterator();
        while (oit.hasNext()) {
            for (Iterator kt = ((ReportCell) oit.next()).children.iterator(); kt.hasNext();) {
                ReportCell td = (ReportCell) kt.next();
                int ht = 0;
                for (int i = 0; i < td.startCol; i++) {
                    ht += vtLineHeight.get(i).intValue();
                }
                td.bounds.y = ht;

                int hts = 0;
                for (int i = td.startCol; i < td.startCol + td.endRow; i++) {
                    hts += vtLineHeight.get(i).intValue();
                }
                td.bounds.height = hts;
                td.colSpan = td.bounds.height;

                vtCellRowOff.add(new Integer(td.bounds.y));
                vtCellRowOff.add(new Integer(td.bounds.y + td.bounds.height));

                // Cells with content are split into their leaf cells by layoutRows, which also
                // adds their edges to vtCellRowOff.
                if (td.children.isEmpty()) {
                    vtCell.add(td);
                } else {
                    vtCell.addAll(layoutRows(vtCellRowOff, td));
                }
            }
        }

        Vector verRows = new Vector();
        Collections.sort(vtRight);
        // The x edges are sorted and trimmed after the index AIFunction.unique returns, so each
        // edge is one grid column boundary.
        vtRight.subList(AIFunction.unique(vtRight, 0), vtRight.size()).clear();

        // 按表格对齐方式平移各列的起始位置
        List<Integer> vtAlignedRow = null;
        // The alignment shift applies only when the column total is between 0 and the usable
        // width. Depth 1 centres and depth 2 right-aligns. With 744 usable and 600 used, the shift
        // is 72 or 144.
        if (nOldValue > 0 && nOldValue < tempWidth) {
            if (tr.depth == 1) {
                vtAlignedRow = new Vector<Integer>();
                int diff = (tempWidth - nOldValue) / 2;
                for (int i = 0; i < vtRight.size(); i++) {
                    vtAlignedRow.add(new Integer(vtRight.get(i).intValue() + diff));
                }
            } else if (tr.depth == 2) {
                vtAlignedRow = new Vector<Integer>();
                int diff = tempWidth - nOldValue;
                for (int i = 0; i < vtRight.size(); i++) {
                    vtAlignedRow.add(new Integer(vtRight.get(i).intValue() + diff));
                }
            }

        }
        Collections.sort(vtCellRowOff);
        // The y edges are prepared the same way; each gap between two edges becomes one block row.
        vtCellRowOff.subList(AIFunction.unique(vtCellRowOff, 0), vtCellRowOff.size()).clear();

        for (int i = 0; i < vtCellRowOff.size() - 1; i++) {
            verRows.add(new Vector());
        }

        for (int i = 0; i < vtCell.size(); i++) {
            ReportCell td = (ReportCell) vtCell.get(i);
            int j = 0;
            // Grid column and span come from the positions of the cell's edges: edges 0, 100, 150
            // and 300 with a cell from 100 to 300 give column 1 and span 2.
            td.sortKey = (short) vtRight.indexOf(new Integer(td.bounds.x));
            td.endCol = (short) (vtRight.indexOf(new Integer(td.bounds.x
                    + td.bounds.width)) - td.sortKey);

            // Grid row and row span come from the y edges the same way; each cell is then put into
            // the block row where it starts.
            j = vtCellRowOff.indexOf(new Integer(td.bounds.y));
            td.startCol = (short) j;

            j = vtCellRowOff.indexOf(new Integer(td.bounds.y + td.bounds.height));
            td.endRow = (short) (j - td.startCol);

            // Alignment moves only the cell's x, not its grid column.
            if (vtAlignedRow != null) {
                td.bounds.x = vtAlignedRow.get(td.sortKey).intValue();
                td.topOffset = td.bounds.x;
            }
            ((Vector) verRows.get(td.startCol)).add(td);
        }

        // Cells within each grid row are put in order by CellOrderComparator.
        CellOrderComparator comparator = new CellOrderComparator(this);
        for (int i = 0; i < verRows.size(); i++) {
            Collections.sort((List) verRows.get(i), comparator);
        }

        // 合并上下相邻单元格的边框
        int verRowSize = verRows.size();
        // Merges borders between vertically adjacent cells, so that an edge drawn by one cell is
        // also known to the cell on the other side.
        for (int i = 0; i < verRowSize - 1; i++) {
            Vector vec = (Vector) verRows.get(i);
            int size = vec.size();

            for (int j = 0; j < size; j++) {
                ReportCell td1 = (ReportCell) vec.get(j);
                AIObjectStyle style = new AIObjectStyle(block.styleInfo.getObjectStyle(td1.kind));
                // Cells without any border are skipped.
                if (block.styleInfo.getBorderShape(style.getLeftBorderShape()).getType() == 0
                        && block.styleInfo.getBorderShape(style.getTopBorderShape()).getType() == 0
                        && block.styleInfo.getBorderShape(style.getRightBorderShape()).getType() == 0
                        && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() == 0) {
                    continue;
                }

                // A cell reaching the last grid row has no row below it to merge with.
                if (i + td1.endRow >= verRowSize)
                    continue;

                Vector vecBot = (Vector) verRows.get(i + td1.endRow);
                int szBot = vecBot.size();

                for (int k = 0; k < szBot; k++) {
                    ReportCell td2 = (ReportCell) vecBot.get(k);
                    // Only cells below whose columns overlap this cell's columns are compared.
                    if (!((td2.sortKey <= td1.sortKey && td1.sortKey < td2.sortKey
                            + td2.endCol) || (td1.sortKey <= td2.sortKey && td2.sortKey < td1.sortKey + td1.endCol)))
                        continue;

                    AIObjectStyle nextStyle = new AIObjectStyle(block.styleInfo.getObjectStyle(td2.kind));
                    // When neither side of the shared edge has a border, the visible and printable
                    // flags pass from one cell to the other.
                    if (!td2.visible
                            && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() == 0
                            && block.styleInfo.getBorderShape(nextStyle.getTopBorderShape()).getType() == 0) {
                        td1.printable = false;
                    } else if (!td1.printable
                            && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() == 0
                            && block.styleInfo.getBorderShape(nextStyle.getTopBorderShape()).getType() == 0) {
                        td2.visible = false;
                    }

                    // When only one side of the edge has a border, the other cell takes the same
                    // border shape and a new style index.
                    if (td1.printable
                            && block.styleInfo.getBorderShape(style.getBottomBorderShape()).getType() == 0
                            && block.styleInfo.getBorderShape(nextStyle.getTopBorderShape()).getType() != 0) {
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

        // Each grid row becomes one block row of type 1.
        block.vtDataRow.addAll(verRows);
        for (int i = 0; i < verRows.size(); i++) {
            block.vtRowType.add(Integer.valueOf(1));
        }

        // A spacer row of type 3 follows the table.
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



	// Distributes the width of a table over its columns, adds a margin column on
	// both sides and positions every cell horizontally; nested tables are laid out
	// recursively. Afterwards the row heights of the table are computed.
	private void layoutColumns(int startX, int width, List<Integer> boundaries,
			AIObjectStyle objectStyle, ReportCell table) {
		// Column widths for the nested table, without the margin columns added later.
		Vector<Integer> lengths = new Vector<>();
		if (!table.labels.isEmpty()) {
			// explicit column widths: absolute, percentage or "*" for an equal share of the rest
			if (table.leftOffset == 0) {
				// A table without width fills the cell it is in.
				table.leftOffset = width;
			}
			List<Integer> relativeIndexes = new ArrayList<>();
			int count = table.labels.size();
			int fixedTotal = 0;
			for (int i = 0; i < count; i++) {
				String attr = table.labels.get(i);
				int length = 0;
				// Column widths are read as in layoutRow: "*" shares the rest, a percentage is
				// taken of the table width, and other values go through parseLength.
				if (attr.indexOf("*") != -1) {
					relativeIndexes.add(Integer.valueOf(i));
				} else if (attr.indexOf("%") != -1) {
					length = table.leftOffset * AIFunction.atoi(attr) / 100;
				} else {
					length = parseLength(attr);
				}
				fixedTotal += length;
				lengths.add(Integer.valueOf(length));
			}
			if (!relativeIndexes.isEmpty()) {
				int relativeCount = relativeIndexes.size();
				// Stars share the width left after the fixed columns; the last star takes the
				// rounding rest.
				int share = (table.leftOffset - fixedTotal) / relativeCount;
				for (int i = 0; i < relativeCount; i++) {
					int index = relativeIndexes.get(i);
					if (i < relativeCount - 1) {
						lengths.set(index, share);
						fixedTotal += share;
					} else {
						lengths.set(index, table.leftOffset - fixedTotal);
					}
				}
			}
		} else {
			// no explicit widths: derive the column widths from the widths of the cells
			Vector<Integer> mergedIndexes = new Vector<>();
			Vector<Integer> countIndexes = new Vector<>();
			Vector<Integer> realIndexes = new Vector<>();
			Vector<Boolean> mergedBooleanVector = new Vector<>();
			// Without COL widths the column count is the first row's last cell column plus its
			// span.
			ReportCell lastCell = table.children.firstElement().children.lastElement();
			int columnCount = lastCell.sortKey + lastCell.endCol;
			for (int i = 0; i < columnCount; i++) {
				lengths.add(Integer.valueOf(0));
				mergedBooleanVector.add(Boolean.valueOf(false));
			}
			Iterator<ReportCell> iterator = table.children.iterator();
			while (iterator.hasNext()) {
				ReportCell row = iterator.next();
				for (ReportCell cell : row.children) {
					if (cell.leftOffset != 0) {
						// A single-column width sets its column's minimum and fixes it; spanning
						// cells are kept for the second pass.
						if (cell.endCol == 1) {
							if (lengths.get(cell.sortKey).intValue() < cell.leftOffset) {
								lengths.set(cell.sortKey, cell.leftOffset);
							}
							mergedBooleanVector.set(cell.sortKey, true);
							continue;
						}
						mergedIndexes.add(Integer.valueOf(cell.sortKey));
						countIndexes.add(Integer.valueOf(cell.endCol));
						realIndexes.add(Integer.valueOf(cell.leftOffset));
					}
				}
			}
			// widen the columns under spanning cells that need more room
			for (int i = 0; i < mergedIndexes.size(); i++) {
				int start = mergedIndexes.get(i);
				int span = countIndexes.get(i);
				int required = realIndexes.get(i);
				int current = 0;
				for (int col = start; col < start + span; col++) {
					current += lengths.get(col).intValue();
				}
				if (current < required) {
					int fixedCount = 0;
					for (int col = start; col < start + span; col++) {
						if (mergedBooleanVector.get(col)) {
							fixedCount++;
						}
					}
					int share;
					// When every spanned column is fixed the share uses the whole span but no
					// column is widened.
					if (span - fixedCount == 0) {
						share = (required - current) / span;
					} else {
						share = (required - current) / (span - fixedCount);
					}
					for (int col = start; col < start + span; col++) {
						if (!mergedBooleanVector.get(col)) {
							if (col == start + span - 1) {
								lengths.set(col, lengths.get(col).intValue()
										+ (required - current - share * (span - fixedCount - 1)));
							} else {
								lengths.set(col, lengths.get(col).intValue() + share);
							}
						}
					}
				}
			}
		}
		int size = lengths.size();
		// Total of all columns before fitting to the table width.
		int total = AIFunction.accumulate(lengths, 0, 0, size);
		if (table.leftOffset != 0 && total != table.leftOffset) {
			int zeroCount = 0;
			for (int i = 0; i < lengths.size(); i++) {
				if (lengths.get(i).intValue() == 0) {
					zeroCount++;
				}
			}
			if (zeroCount != 0) {
				int fill;
				// Columns without width share the rest, rounded up; when the fixed columns already
				// exceed the table width they get 3 * 1.4 font sizes each.
				if (total < table.leftOffset) {
					fill = (int) Math.round((double) (table.leftOffset - total) / zeroCount + 0.5);
				} else {
					fill = (int) Math.round(block.fontSize * 1.4 * 3.0);
				}
				if (fill < 0) {
					fill = 0;
				}
				for (int i = 0; i < lengths.size(); i++) {
					if (lengths.get(i).intValue() == 0) {
						lengths.set(i, fill);
					}
				}
			} else {
				// Without empty columns each column grows by an equal share, and never shrinks.
				int extra = (int) Math.round((double) (table.leftOffset - total) / size + 0.5);
				if (extra < 0) {
					extra = 0;
				}
				for (int i = 0; i < lengths.size(); i++) {
					lengths.set(i, lengths.get(i).intValue() + extra);
				}
			}
		} else if (total != 0) {
			int zeroCount = 0;
			for (int i = 0; i < lengths.size(); i++) {
				if (lengths.get(i).intValue() == 0) {
					zeroCount++;
				}
			}
			if (zeroCount != 0) {
				// Without a table width, empty columns get the average of the other columns.
				int fill = total / (size - zeroCount);
				for (int i = 0; i < lengths.size(); i++) {
					if (lengths.get(i).intValue() == 0) {
						lengths.set(i, fill);
					}
				}
			}
		}
		int columnsTotal = AIFunction.accumulate(lengths, 0, 0, size);
		// Width available inside the cell after a margin of 1.4 block margins on each side.
		int available = width - ((int) Math.round(block.margin * 1.4) << 1);
		if (columnsTotal > available || table.leftOffset == 0) {
			if (table.leftOffset == 0) {
				// A table without width is fitted to the available width by an equal change per
				// column; this shrinks the columns when they were wider.
				int share = (available - columnsTotal) / size;
				for (int i = 0; i < lengths.size(); i++) {
					if (i == lengths.size() - 1) {
						lengths.set(i, lengths.get(i).intValue() + (available - columnsTotal - share * (size - 1)));
					} else {
						lengths.set(i, lengths.get(i).intValue() + share);
					}
				}
			} else {
				// scale the columns down to the available width
				int widthRatio = Math.round(available * 10000 / columnsTotal);
				for (int i = 0; i < lengths.size(); i++) {
					if (i == lengths.size() - 1) {
						int sum = 0;
						for (int j = 0; j < lengths.size() - 1; j++) {
							sum += lengths.get(j).intValue();
						}
						lengths.set(i, available - sum);
					} else {
						lengths.set(i, Math.round(lengths.get(i).intValue() * widthRatio / 10000));
					}
				}
			}
		}
		// margin columns on the left and right
		lengths.add(0, Integer.valueOf((int) Math.round(block.margin * 1.4)));
		// The right margin column takes what is left of the cell width: with width 300, margin 20
		// and columns of 244, both margins are 28.
		lengths.add(Integer.valueOf(width - AIFunction.accumulate(lengths, 0, 0, lengths.size())));
		for (ReportCell row : table.children) {
			// Each row gets two hidden cells, copies of its first and last cell, standing for the
			// margin columns.
			ReportCell leftCell = new ReportCell(row.children.firstElement());
			// sortKey -1 becomes 0 after the shift below, the left margin column.
			leftCell.sortKey = -1;
			leftCell.endCol = 1;
			leftCell.leftOffset = lengths.get(0);
			leftCell.visible = false;
			leftCell.printable = false;
			ReportCell rightCell = new ReportCell(row.children.lastElement());
			// The right cell moves to the column after the last cell, one more after the shift
			// below, the right margin column.
			rightCell.sortKey++;
			rightCell.endCol = 1;
			leftCell.leftOffset = lengths.get(lengths.size() - 1);
			rightCell.visible = false;
			rightCell.printable = false;
			row.children.addElement(rightCell);
			row.children.add(0, leftCell);
			// The left margin keeps only the table's left border, the right margin only its right
			// border.
			AIObjectStyle leftStyle = new AIObjectStyle(objectStyle);
			leftStyle.setTopBorderShape(0);
			leftStyle.setRightBorderShape(0);
			leftStyle.setBottomBorderShape(0);
			leftCell.kind = block.styleInfo.addObjectStyle(leftStyle);
			AIObjectStyle rightStyle = new AIObjectStyle(objectStyle);
			rightStyle.setTopBorderShape(0);
			rightStyle.setLeftBorderShape(0);
			rightStyle.setBottomBorderShape(0);
			rightCell.kind = block.styleInfo.addObjectStyle(rightStyle);
			for (ReportCell cell : row.children) {
				// Every cell moves one column right to make room for the left margin column.
				cell.sortKey++;
				int columnWidth = 0;
				for (int col = cell.sortKey; col < cell.sortKey + cell.endCol; col++) {
					columnWidth += lengths.get(col).intValue();
				}
				cell.leftOffset = columnWidth;
				int offset = 0;
				for (int col = 0; col < cell.sortKey; col++) {
					offset += lengths.get(col).intValue();
				}
				// x is the cell start plus the widths of all columns before the cell.
				cell.topOffset = startX + offset;
				cell.bounds.x = cell.topOffset;
				cell.bounds.width = cell.leftOffset;
				// Every cell edge is added to the shared boundaries so the top-level grid gets a
				// column for it.
				boundaries.add(Integer.valueOf(cell.bounds.x));
				boundaries.add(Integer.valueOf(cell.bounds.x + cell.bounds.width));
				for (ReportCell child : cell.children) {
					// Images are clipped to the cell width minus 4 and take the cell's x and
					// width.
					if (child.note.toUpperCase().equals("IMG")) {
						if (child.leftOffset > cell.leftOffset - 4) {
							child.leftOffset = cell.leftOffset - 4;
						}
						child.topOffset = cell.topOffset;
						child.bounds.x = cell.bounds.x;
						child.bounds.width = cell.bounds.width;
						continue;
					}
					// Nested tables are laid out recursively inside this cell's x and width.
					if (child.note.toUpperCase().equals("TABLE")) {
						layoutColumns(cell.bounds.x, cell.leftOffset, boundaries,
								block.styleInfo.getObjectStyle(cell.kind), child);
						continue;
					}
					child.leftOffset = cell.leftOffset;
					child.topOffset = cell.topOffset;
					child.bounds.x = cell.bounds.x;
					child.bounds.width = cell.bounds.width;
				}
			}
		}
		// Row heights are computed only once per table. This runs after the recursive call for
		// nested tables, so their childIndexes (row heights) are already filled when computeHeight sums them.
		// Single-row cells set each row's maximum first, and spanning cells are handled after all
		// of them are known.
		if (table.childIndexes.isEmpty()) {
			Vector<Integer> mergedIndexes = new Vector<>();
			Vector<Integer> countIndexes = new Vector<>();
			Vector<Integer> realIndexes = new Vector<>();
			for (int i = 0; i < table.children.size(); i++) {
				table.childIndexes.add(Integer.valueOf(0));
			}
			int rowIndex = 0;
			for (ReportCell row : table.children) {
				int current = rowIndex++;
				for (ReportCell cell : row.children) {
					int height = computeHeight(cell);
					if (cell.endRow < 2) {
						if (table.childIndexes.get(current).intValue() < height) {
							table.childIndexes.set(current, height);
						}
						continue;
					}
					mergedIndexes.add(Integer.valueOf(current));
					countIndexes.add(Integer.valueOf(cell.endRow));
					realIndexes.add(Integer.valueOf(height));
				}
			}
			// enlarge the rows under cells spanning several rows
			for (int i = 0; i < mergedIndexes.size(); i++) {
				int start = mergedIndexes.get(i);
				int span = countIndexes.get(i);
				int required = realIndexes.get(i);
				int current = 0;
				for (int r = start; r < start + span; r++) {
					current += table.childIndexes.get(r).intValue();
				}
				if (current < required) {
					// Extra height for a spanning cell is split evenly, the last row taking the
					// rest: 31 over 3 rows gives 10, 10 and 11.
					int share = (required - current) / span;
					for (int r = start; r < start + span; r++) {
						if (r == start + span - 1) {
							table.childIndexes.set(r, table.childIndexes.get(r).intValue()
									+ (required - current - share * (span - 1)));
						} else {
							table.childIndexes.set(r, table.childIndexes.get(r).intValue() + share);
						}
					}
				}
			}
		}
	}

	// Positions the children of a cell vertically from its row heights and
	// returns the leaf cells.
	private Vector<ReportCell> layoutRows(List<Integer> boundaries, ReportCell parent) {
		// The parent's y and height, set by the caller, are the frame its children are stacked in.
		int y = parent.bounds.y;
		int height = parent.bounds.height;
		int total = 0;
		for (int i = 0; i < parent.childIndexes.size(); i++) {
			total += parent.childIndexes.get(i).intValue();
		}
		// When the parent is higher than its children, the extra height is split over its child
		// rows, the last taking the rest.
		if (height > total) {
			int share = (height - total) / parent.childIndexes.size();
			for (int i = 0; i < parent.childIndexes.size(); i++) {
				if (i == parent.childIndexes.size() - 1) {
					parent.childIndexes.set(i, parent.childIndexes.get(i).intValue()
							+ (height - total - share * (parent.childIndexes.size() - 1)));
				} else {
					parent.childIndexes.set(i, parent.childIndexes.get(i).intValue() + share);
				}
			}
		}
		Vector<ReportCell> returnVector = new Vector<>();
		Iterator<ReportCell> iterator = parent.children.iterator();
		// A table parent places cells by their row index and span over its row heights.
		if (parent.note.toUpperCase().equals("TABLE")) {
			while (iterator.hasNext()) {
				ReportCell row = iterator.next();
				for (ReportCell cell : row.children) {
					int offset = 0;
					// A cell's y is the sum of the heights of the rows above it; startCol holds
					// the row index.
					for (int r = 0; r < cell.startCol; r++) {
						offset += parent.childIndexes.get(r).intValue();
					}
					cell.bounds.y = y + offset;
					int cellHeight = 0;
					for (int r = cell.startCol; r < cell.startCol + cell.endRow; r++) {
						cellHeight += parent.childIndexes.get(r).intValue();
					}
					cell.bounds.height = cellHeight;
					boundaries.add(Integer.valueOf(cell.bounds.y));
					boundaries.add(Integer.valueOf(cell.bounds.y + cell.bounds.height));
					if (!cell.children.isEmpty()) {
						returnVector.addAll(layoutRows(boundaries, cell));
						continue;
					}
					returnVector.add(cell);
				}
			}
		} else {
			// Other parents stack their children one per childIndexes entry, in the order
			// computeHeight filled them.
			int rowIndex = 0;
			while (iterator.hasNext()) {
				ReportCell cell = iterator.next();
				int offset = 0;
				for (int r = 0; r < rowIndex; r++) {
					offset += parent.childIndexes.get(r).intValue();
				}
				cell.bounds.y = y + offset;
				// Each child takes the full height of its entry; colSpan gets that height too,
				// except for images, whose colSpan stays their own height.
				cell.bounds.height = parent.childIndexes.get(rowIndex).intValue();
				if (!cell.note.toUpperCase().equals("IMG")) {
					cell.colSpan = cell.bounds.height;
				}
				boundaries.add(Integer.valueOf(cell.bounds.y));
				boundaries.add(Integer.valueOf(cell.bounds.y + cell.bounds.height));
				if (!cell.children.isEmpty()) {
					returnVector.addAll(layoutRows(boundaries, cell));
				} else {
					if (cell.note.toUpperCase().equals("IMG")) {
						// wrap the image in a cell carrying the parent's style and width
						ReportCell reportCell = new ReportCell(cell);
						reportCell.kind = parent.kind;
						reportCell.leftOffset = parent.leftOffset;
						reportCell.colSpan = reportCell.bounds.height;
						reportCell.spannedCells.add(cell);
						reportCell.text = "";
						cell = reportCell;
					}
					returnVector.add(cell);
					// With the border flag, stacked children take the parent's left and right
					// borders, the first child its top and the last child its bottom border; the
					// edges between children are cleared.
					if ((styleFlags & 0x200) == 512) {
						// take the outer borders over from the parent, clear the inner ones
						AIObjectStyle objectStyle = block.styleInfo.getObjectStyle(parent.kind);
						AIObjectStyle style = new AIObjectStyle(block.styleInfo.getObjectStyle(cell.kind));
						// Only the first child takes the parent's top border; the others get an
						// empty top border shape.
						if (rowIndex == 0) {
							AIBorderShape borderShape = block.styleInfo.getBorderShape(objectStyle.getTopBorderShape());
							AIBorderShape shape = new AIBorderShape(block.styleInfo.getBorderShape(style.getTopBorderShape()));
							if (borderShape.getType() != shape.getType() || borderShape.getWidth() != shape.getWidth()
									|| borderShape.getColor() != shape.getColor()) {
								shape.setType(borderShape.getType());
								shape.setWidth(borderShape.getWidth());
								shape.setColor(borderShape.getColor());
								style.setTopBorderShape(block.styleInfo.addBorderShape(shape));
							}
						} else {
							AIBorderShape shape = new AIBorderShape(block.styleInfo.getBorderShape(style.getTopBorderShape()));
							shape.setType(0);
							shape.setWidth(0.0);
							shape.setColor(0);
							style.setTopBorderShape(block.styleInfo.addBorderShape(shape));
						}
						// Left and right borders always come from the parent, and are registered
						// only when they differ.
						AIBorderShape borderShape = block.styleInfo.getBorderShape(objectStyle.getLeftBorderShape());
						AIBorderShape shape = new AIBorderShape(block.styleInfo.getBorderShape(style.getLeftBorderShape()));
						if (borderShape.getType() != shape.getType() || borderShape.getWidth() != shape.getWidth()
								|| borderShape.getColor() != shape.getColor()) {
							shape.setType(borderShape.getType());
							shape.setWidth(borderShape.getWidth());
							shape.setColor(borderShape.getColor());
							style.setLeftBorderShape(block.styleInfo.addBorderShape(shape));
						}
						AIBorderShape borderShape1 = block.styleInfo.getBorderShape(objectStyle.getRightBorderShape());
						AIBorderShape shape1 = new AIBorderShape(block.styleInfo.getBorderShape(style.getRightBorderShape()));
						if (borderShape1.getType() != shape1.getType() || borderShape1.getWidth() != shape1.getWidth()
								|| borderShape1.getColor() != shape1.getColor()) {
							shape1.setType(borderShape1.getType());
							shape1.setWidth(borderShape1.getWidth());
							shape1.setColor(borderShape1.getColor());
							style.setRightBorderShape(block.styleInfo.addBorderShape(shape1));
						}
						// Only the last child takes the parent's bottom border; the others get an
						// empty bottom.
						if (rowIndex == parent.children.size() - 1) {
							AIBorderShape borderShape2 = block.styleInfo.getBorderShape(objectStyle.getBottomBorderShape());
							AIBorderShape shape2 = new AIBorderShape(block.styleInfo.getBorderShape(style.getBottomBorderShape()));
							if (borderShape2.getType() != shape2.getType()
									|| borderShape2.getWidth() != shape2.getWidth()
									|| borderShape2.getColor() != shape2.getColor()) {
								shape2.setType(borderShape2.getType());
								shape2.setWidth(borderShape2.getWidth());
								shape2.setColor(borderShape2.getColor());
								style.setBottomBorderShape(block.styleInfo.addBorderShape(shape2));
							}
						} else {
							AIBorderShape shape2 = new AIBorderShape(block.styleInfo.getBorderShape(style.getBottomBorderShape()));
							shape2.setType(0);
							shape2.setWidth(0.0);
							shape2.setColor(0);
							style.setBottomBorderShape(block.styleInfo.addBorderShape(shape2));
						}
						cell.kind = block.styleInfo.addObjectStyle(style);
					}
				}
				rowIndex++;
			}
		}
		return returnVector;
	}

	// Collects the heights of the cell's children and returns the cell's content height.
	private int computeHeight(ReportCell cell) {
		// A leaf contributes its measured block height. Each call appends to childIndexes (its row heights).
		if (cell.children.isEmpty()) {
			// Each call appends, so calling this twice for a cell doubles its entries and its
			// total.
			cell.childIndexes.add(Integer.valueOf(measureBlockHeight(cell)));
		} else {
			// A nested table contributes the sum of its row heights, which layoutColumns has
			// already set.
			for (ReportCell child : cell.children) {
				if (child.note.toUpperCase().equals("TABLE")) {
					int tableHeight = 0;
					for (int i = 0; i < child.childIndexes.size(); i++) {
						tableHeight += child.childIndexes.get(i).intValue();
					}
					cell.childIndexes.add(Integer.valueOf(tableHeight));
					continue;
				}
				if (child.note.toUpperCase().equals("IMG")) {
					// An image contributes its height plus 4.
					cell.childIndexes.add(Integer.valueOf(child.colSpan + 4));
					continue;
				}
				cell.childIndexes.add(Integer.valueOf(measureBlockHeight(child)));
			}
		}
		int total = 0;
		for (int i = 0; i < cell.childIndexes.size(); i++) {
			total += cell.childIndexes.get(i).intValue();
		}
		// colSpan, set from a height attribute or earlier layout, acts as a minimum height:
		// content of 45 in a cell of height 30 gives 45.
		if (cell.colSpan < total) {
			cell.colSpan = total;
		}
		return cell.colSpan;
	}


	// Measures the height of a report cell, fills the table of named colour values and logs parser errors.

    
    private int measureBlockHeight(ReportCell cell)
    {
        int height;
        
        
        // Height is taken from the cell's own style, whose paragraph margins are added first.
        AIObjectStyle style = this.block.styleInfo.getObjectStyle(cell.kind);
        AIParaShape paraShape = this.block.styleInfo.getParaShape(style.getParaShape());
        
        // Top and bottom paragraph margins come from padding.
        height = paraShape.getTopMargin() + paraShape.getBottomMargin();
            
        // Images count their stored height.
        if (cell.note.toUpperCase().equals("IMG"))
        {
            height += cell.colSpan;
        }
        else if (paraShape.wordWrap == 1)
        {
            AICharShape charShape = this.block.styleInfo.getCharShape(style.getCharShape());
            // A single cut-off line is as high as the font times the line spacing, in pixels: font
            // 10 at spacing 160 gives 10 * 160 * 96 / 72 / 100 = 21. The text is then cut to the
            // cell width plus the right margin.
            height += ((charShape.getHeight() * paraShape.lineSpacing * 96 / 72 / 100));
            
            TextHandler.trunkText(cell.leftOffset + paraShape.getRightMargin(), cell.kind, this.block.styleInfo, cell.items);
        }
        else
        {
            // Other text is wrapped to the cell width and its wrapped height is added.
            height += (int)TextHandler.wordWrapText(cell.leftOffset, cell.kind, this.block.styleInfo, cell.items);
        }
        
        return height;
    }
    
    
    // Colour values are stored as 0xBBGGRR.
    private void initColorTable()
    {
        // Keys are lower case and lookups are case-sensitive.
        this.colorTable.put("aliceblue", 0xfff8f0);
        this.colorTable.put("antiquewhite", 0xd7ebfa);
        this.colorTable.put("aqua", 0xffff00);
        this.colorTable.put("aquamarine", 0xd4ff7f);
        this.colorTable.put("azure", 0xfffff0);
        this.colorTable.put("beige", 0xdcf5f5);
        this.colorTable.put("bisque", 0xc4e4ff);
        this.colorTable.put("black", 0);
        this.colorTable.put("blanchedalmond", 0xcdebff);
        this.colorTable.put("blue", 0xff0000);

        this.colorTable.put("blueviolet", 0xe22b8a);
        this.colorTable.put("brown", 0x2a2aa5);
        this.colorTable.put("burlywood", 0x87b8de);
        this.colorTable.put("cadetblue", 0xa09e5f);
        this.colorTable.put("chartreuse", 0x00ff7f);
        this.colorTable.put("chocolate", 0x1e69d2);
        this.colorTable.put("coral", 0x507fff);
        this.colorTable.put("cornflowerblue", 0xed9564);
        this.colorTable.put("cornsilk", 0xdcf8ff);
        this.colorTable.put("crimson", 0x3c14dc);

        this.colorTable.put("cyan", 0xffff00);
        this.colorTable.put("darkblue", 0x8b0000);
        this.colorTable.put("darkcyan", 0x8b8b00);
        this.colorTable.put("darkgoldenrod", 0x0b86b8);
        this.colorTable.put("darkgray", 0xa9a9a9);
        this.colorTable.put("darkgreen", 0x006400);
        this.colorTable.put("darkkhaki", 0x6bb7bd);
        this.colorTable.put("darkmagenta", 0x8b008b);
        this.colorTable.put("darkolivegreen", 0x2f6b55);
        this.colorTable.put("darkorange", 0x008cff);

        this.colorTable.put("darkorchid", 0xcc3299);
        this.colorTable.put("darkred", 0x00008b);
        this.colorTable.put("darksalmon", 0x7a96e9);
        this.colorTable.put("darkseagreen", 0x8bbc8f);
        this.colorTable.put("darkslateblue", 0x8b3d48);
        this.colorTable.put("darkslategray", 0x4f4f2f);
        this.colorTable.put("darkturquoise", 0xd1ce00);
        this.colorTable.put("darkviolet", 0xd30094);
        this.colorTable.put("deeppink", 0x9314ff);
        this.colorTable.put("deepskyblue", 0xffbf00);
        
        this.colorTable.put("dimgray", 0x696969);
        this.colorTable.put("dodgerblue", 0xff901e);
        this.colorTable.put("firebrick", 0x2222b2);
        this.colorTable.put("floralwhite", 0xf0faff);
        this.colorTable.put("forestgreen", 0x228b22);
        this.colorTable.put("fuchsia", 0xff00ff);
        this.colorTable.put("gainsboro", 0xdcdcdc);
        this.colorTable.put("ghostwhite", 0xfff8f8);
        this.colorTable.put("gold", 0x00d7ff);
        this.colorTable.put("goldenrod", 0x20a5da);
        
        this.colorTable.put("gray", 0x808080);
        this.colorTable.put("green", 0x008000);
        this.colorTable.put("greenyellow", 0x2fffad);
        this.colorTable.put("honeydew", 0xf0fff0);
        this.colorTable.put("hotpink", 0xb469ff);
        this.colorTable.put("indianred", 0x5c5ccd);
        this.colorTable.put("indigo", 0x82004b);
        this.colorTable.put("ivory", 0xf0ffff);
        this.colorTable.put("khaki", 0x8ce6f0);
        this.colorTable.put("lavender", 0xfae6e6);
        
        this.colorTable.put("lavenderblush", 0xf5f0ff);
        this.colorTable.put("lawngreen", 0x00fc7c);
        this.colorTable.put("lemonchiffon", 0xcdfaff);
        this.colorTable.put("lightblue", 0xe6d8ad);
        this.colorTable.put("lightcoral", 0x8080f0);
        this.colorTable.put("lightcyan", 0xffffe0);
        this.colorTable.put("lightgoldenrodyellow", 0xd2fafa);
        this.colorTable.put("lightgreen", 0x90ee90);
        this.colorTable.put("lightgrey", 0xd3d3d3);
        this.colorTable.put("lightpink", 0xc1b6ff);
        
        this.colorTable.put("lightsalmon", 0x7aa0ff);
        this.colorTable.put("lightseagreen", 0xaab220);
        this.colorTable.put("lightskyblue", 0xface87);
        this.colorTable.put("lightslategray", 0x998877);
        this.colorTable.put("lightsteelblue", 0xdec4b0);
        this.colorTable.put("lightyellow", 0xe0ffff);
        this.colorTable.put("lime", 0x00ff00);
        this.colorTable.put("limegreen", 0x32cd32);
        this.colorTable.put("linen", 0xe6f0fa);
        this.colorTable.put("magenta", 0xff00ff);
        
        this.colorTable.put("maroon", 0x000080);
        this.colorTable.put("mediumaquamarine", 0xaacd66);
        this.colorTable.put("mediumblue", 0xcd0000);
        this.colorTable.put("mediumorchid", 0xd355ba);
        this.colorTable.put("mediumpurple", 0xdb7093);
        this.colorTable.put("mediumseagreen", 0x71b33c);
        this.colorTable.put("mediumslateblue", 0xee687b);
        this.colorTable.put("mediumspringgreen", 0x9afa00);
        this.colorTable.put("mediumturquoise", 0xccd148);
        this.colorTable.put("mediumvioletred", 0x8515c7);
        
        this.colorTable.put("midnightblue", 0x701919);
        this.colorTable.put("mintcream", 0xfafff5);
        this.colorTable.put("mistyrose", 0xe1e4ff);
        this.colorTable.put("moccasin", 0xb5e4ff);
        this.colorTable.put("navajowhite", 0xaddeff);
        this.colorTable.put("navy", 0x800000);
        this.colorTable.put("oldlace", 0xe6f5fd);
        this.colorTable.put("olive", 0x008080);
        this.colorTable.put("olivedrab", 0x238e6b);
        this.colorTable.put("orange", 0x00a5ff);
        
        this.colorTable.put("orangered", 0x0045ff);
        this.colorTable.put("orchid", 0xd670da);
        this.colorTable.put("palegoldenrod", 0xaae8ee);
        this.colorTable.put("palegreen", 0x98fb98);
        this.colorTable.put("paleturquoise", 0xeeeeaf);
        this.colorTable.put("palevioletred", 0x9370db);
        this.colorTable.put("papayawhip", 0xd5efff);
        this.colorTable.put("peachpuff", 0xb9daff);
        this.colorTable.put("peru", 0x3f85cd);
        this.colorTable.put("pink", 0xcbc0ff);
        
        this.colorTable.put("plum", 0xdda0dd);
        this.colorTable.put("powderblue", 0xe6e0b0);
        this.colorTable.put("purple", 0x800080);
        this.colorTable.put("red", 0x0000ff);
        this.colorTable.put("rosybrown", 0x8f8fbc);
        this.colorTable.put("royalblue", 0xe16941);
        this.colorTable.put("saddlebrown", 0x13458b);
        this.colorTable.put("salmon", 0x7280fa);
        this.colorTable.put("sandybrown", 0x60a4f4);
        this.colorTable.put("seagreen", 0x578b2e);
        
        this.colorTable.put("seashell", 0xeef5ff);
        this.colorTable.put("sienna", 0x2d52a0);
        this.colorTable.put("silver", 0xc0c0c0);
        this.colorTable.put("skyblue", 0xebce87);
        this.colorTable.put("slateblue", 0xcd5a6a);
        this.colorTable.put("slategray", 0x908070);
        this.colorTable.put("snow", 0xfafaff);
        this.colorTable.put("springgreen", 0x7fff00);
        this.colorTable.put("steelblue", 0xb48246);
        this.colorTable.put("tan", 0x8cb4d2);
        
        this.colorTable.put("teal", 0x808000);
        this.colorTable.put("thistle", 0xd8bfd8);
        this.colorTable.put("tomato", 0x4763ff);
        this.colorTable.put("turquoise", 0xd0e040);
        this.colorTable.put("violet", 0xee82ee);
        this.colorTable.put("wheat", 0xb3def5);
        this.colorTable.put("white", 0xffffff);
        this.colorTable.put("whitesmoke", 0xf5f5f5);
        this.colorTable.put("yellow", 0x00ffff);
        this.colorTable.put("yellowgreen", 0x32cd9a);
        
        // transparent is stored with the same value as white.
        this.colorTable.put("transparent", 0xffffff);
    }
    
    
    /**
     * Logs message at error level with a fixed prefix, through the logger that only the AIreqres
     * constructor sets.
     */
    private void logError(Object message)
    {
        this.logger.error("AIHtmlDataParser " + message);
    }
}
