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
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

public final class HtmlConverter {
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

    private AIreqres reqres;
    private Logger logger;

    private Vector<ReportCell> blocks = new Vector<ReportCell>();

    private String text;
    private String cellText;

    private AIHtmlBlock block = null;
    private Map<String, Integer> colorTable = new HashMap<String, Integer>();

    private double scale = 96.0 / 72.0;

    private int styleFlags;

    private int baseFontSize;
    private int imageScalePercent;
    private int cellDepth;

    private String tagName;

    private ReportCell currentBlock = null;

    private List<CssStyle> pending = new ArrayList<CssStyle>();

    private int counter = 0;

    public final void setPageWidth(int w) {
        baseFontSize = w;
    }

    public final void setPageHeight(int h) {
        imageScalePercent = h;
    }

    public final void setOffset(int ho) {
        cellDepth = ho;
    }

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

    public final String convert(final String htmlString, AIHtmlBlock reportBlock, int styleFlags) {
        this.styleFlags = styleFlags;
    
        this.block = reportBlock;
        final Document doc = Jsoup.parse(htmlString);
        Elements bElements = doc.getElementsByTag("BODY").select("[style]");
        for (Element elem : bElements) {
            elem.attr("oldstyle", elem.attr("style"));
            elem.removeAttr("style");
        }

        Elements links = doc.select("link");
    
        for (Element link : links) {
            final String linkHref = link.attr("href");

            String fpath = linkHref;
            if (linkHref.toLowerCase().indexOf("http") == -1) {
                String[] tokens = linkHref.split("/");
                StringBuilder cssB = new StringBuilder();
                for (int ci = 1; ci < tokens.length; ci++) {
                    cssB.append("/").append(tokens[ci]);
                }
                fpath = reqres.getURL() + cssB.toString();
            }

            InputSource source = new InputSource(fpath);
            CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
            CSSStyleSheet styleSheet = null;

            try {
                styleSheet = parser.parseStyleSheet(source, null, null);
                collectRules(styleSheet);
            } catch (IOException e1) {
                logError("#1003 " + e1);
            }
        } // end external css

        Elements styles = doc.select("style");
        for (Element style : styles) {
            String stagCon = style.html();
            byte[] ab = null;
            ByteArrayInputStream bais = null;
            try {
                ab = stagCon.getBytes("euc-kr");
                bais = new ByteArrayInputStream(ab);
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            InputStreamReader ir = new InputStreamReader(bais);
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
            if (css.selector.indexOf("|=") != -1) {
                // "|=" selectors are matched as prefix ("^=") selectors
                Elements stylables = doc.select(css.selector.replace("|=", "^="));
                for (Element elem : stylables) {
                    elem.attr("style", elem.attr("style") + sty);
                }
            } else {
                Elements stylables = null;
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
        Elements bodys = doc.getElementsByTag("BODY");
        
        for (Element body : bodys) {
            convertBody(body);
        }
        
        buildRowHeights();
        return cellText;

    }

    private void collectRules(CSSStyleSheet styleSheet) {
        CSSRuleList list = styleSheet.getCssRules();
        for (int i = 0; i < list.getLength(); i++) {
            CSSRule rule = list.item(i);
            if (rule instanceof CSSStyleRule) {
                final CSSStyleRule styleRule = (CSSStyleRule) rule;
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
        currentBlock = null;
        ReportCell blockx = new ReportCell(block.styleIndex);
        blockx.note = "BODY";
        AIObjectStyle astyle = new AIObjectStyle(block.styleInfo.getObjectStyle(blockx.kind));
        if (styleFlags != 0) {
            String stylex = element.attr("OLDSTYLE");
            String bgColor;
            if ((styleFlags & 0x80) == 0x80 && !(bgColor = element.attr("text")).equals("")) {
                AICharShape chs = new AICharShape(block.styleInfo.getCharShape(astyle.getCharShape()));
                final int color = parseColor(chs.getFontColor(), bgColor);
                chs.setFontColor(color);
                astyle.setCharShape(block.styleInfo.addCharShape(chs));
            }
            if (!stylex.equals("")) {
                applyStyle(element, astyle, false);
            }
            blockx.kind = block.styleInfo.addObjectStyle(astyle);
        }
        for (Node node : element.childNodes()) {
            String nodName = node.nodeName();
            if (!node.toString().equals(" ")) {
                if (nodName.toUpperCase().equals(PARAGRAPH)) {
                    currentBlock = null;
                    applyCellStyle(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals("H1") || nodName.toUpperCase().equals("H2") || nodName.toUpperCase().equals("H3") || nodName.toUpperCase().equals("H4") || nodName.toUpperCase().equals("H5")
                        || nodName.toUpperCase().equals("H6")) {
                    convertHeading(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals(TABLE)) {
                    currentBlock = null;
                    applyTextStyle(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals(IMAGE)) {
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
                    int newouts = blockx.children.size();
                    convertListItem(node, blockx, blockx.kind, astyle);
                    if (newouts < blockx.children.size()) {
                        final ReportCell newBlock = blockx.children.get(newouts);
                        if (newBlock.format.equals("\u25cf ")) {
                            newBlock.text = newBlock.format + newBlock.text;
                        }
                    }
                } else if (nodName.toUpperCase().equals("FONT")) {
                    processFont(node, blockx, blockx.kind, astyle);
                } else if (nodName.toUpperCase().equals("SPAN")) {
                    processSpan(node, blockx, blockx.kind, astyle);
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
                    final String nodeVal = node.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ")
                            .replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&amp;","&").replaceAll("&deg;", "\u00b0").replaceAll("&middot;", "\u00b7").replaceAll("\n", "").replaceAll("\r", "");

                    run.appendText(nodeVal);
                } else {
                    convertInline(node, blockx, blockx.kind, astyle);
                }
            }
        }
        applyDefaults(blockx);
    }

    private void convertDivContent(Node parent, ReportCell blockx, int parentStyleIndex, AIObjectStyle parentStyle) {
    	if(isHidden(parent)) {
    		return;
    	}
        AIObjectStyle astyle = new AIObjectStyle(parentStyle);
        int mystyd = parentStyleIndex;
        if (styleFlags != 0) {
            String stylex;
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
            applyStyle(parent, astyle, false);
            mystyd = block.styleInfo.addObjectStyle(astyle);
        }
        // Text of consecutive text nodes, flushed as one run before the next element
        String textContent = "";
        for (Node node : parent.childNodes()) {
            String nodName = node.nodeName();
            if (!node.toString().equals(" ")) {
                if ("title".equals(nodName) || "meta".equals(nodName) || "head".equals(nodName) || "body".equals(nodName) || "style".equals(nodName) || "#comment".equals(nodName)) {
                    continue;
                }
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
                        final String nodeVal = node.toString().replaceAll("&times;", "*").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ")
                                .replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&amp;","&");
                        textContent = (textContent + nodeVal).replaceAll("&deg;", "\u00b0").replaceAll("&middot;", "\u00b7").replaceAll("\n", "").replaceAll("\r", "");
                    } else {
                        convertInline(node, blockx, mystyd, astyle);
                    }
                }

            }
        }
        if (textContent.length() != 0) {
            if (currentBlock == null) {
                currentBlock = new ReportCell(mystyd);
                currentBlock.note = "P";
                blockx.children.add(currentBlock);
            }
            final TextRun newRun = appendCharRun(astyle, currentBlock);
            newRun.appendText(textContent);
        }
        trimTrailingBreak(currentBlock);
        if (currentBlock != null && currentBlock.items.size() == 0) {
            blockx.children.remove(blockx.children.size() - 1);
        }
        currentBlock = null;
    }

}
