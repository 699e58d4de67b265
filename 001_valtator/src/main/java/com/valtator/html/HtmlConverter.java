/*
 * Converts an HTML string into a tree of LayoutElement blocks, registering paragraph, character
 * and object styles in htmlBlock.styleInfo. convertHtml parses the markup with Jsoup, gathers CSS
 * from linked and embedded style sheets into the rules list through readStyleSheet, and appends
 * each rule's declarations to the style attribute of matching elements. It then walks each body
 * with convertBody, which dispatches child nodes by tag name to helpers such as convertNode for
 * DIV containers. These walkers share the currentBlock field: text and line breaks go into it, and
 * block-level tags reset it so that later content starts a new paragraph block.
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
import com.valtator.manager.Paragraph;
import com.valtator.manager.TextRun;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.w3c.dom.css.CSSValue;

/**
 * Conversion state lives in instance fields that convertHtml and the walkers read and change, so
 * all calls made during one conversion share it.
 */
public final class HtmlConverter
{
	private Vector<LayoutElement> blocks;
  /**
   * Set by convertHtml; its styleIndex seeds the page style, and its styleInfo registers each
   * derived style and returns the integer index stored in LayoutElement.type or passed down as
   * index.
   */
  private AIHtmlBlock htmlBlock;
  private String source;
  /**
   * Returned by convertHtml; starts empty in both constructors.
   */
  private String baseText;
  private Map<String, Integer> colorMap;
  /**
   * Holds one CssRule per distinct trimmed selector, in first-seen order; later declarations for
   * the same selector overwrite earlier ones by property name.
   */
  private List<CssRule> rules;
  /**
   * Open paragraph block that text runs and BR breaks are appended to; null means the next text
   * creates a new P block under the current parent.
   */
  private LayoutElement currentBlock;
 
  private String bulletStyle;
  /**
   * Null with the no-argument constructor; relative link hrefs are then skipped in convertHtml.
   */
  private AIreqres request = null;
  private Logger logger = null;
  /**
   * Bit mask from convertHtml: 0x80 enables the body text colour and 2 enables align attributes,
   * and any non-zero value turns on CSS styling in convertBody and convertNode.
   */
  private int flags;
  private double scale;
  private int baseFontHeight;
  private int depth;
  private int indent;
  private int counter = 0;
  /**
   * The setter names do not match the fields they write: setWidth writes baseFontHeight,
   * setHeight2 writes depth and setOffset writes indent.
   */
  public final void setWidth(int value) { baseFontHeight = value; }
  public final void setHeight2(int value) {depth = value;}
  public final void setOffset(int value) { indent = value;}
  
  /** コンストラクター **/
  public HtmlConverter() {
  	
  	HtmlConverter base = this;
  	base.blocks = new Vector();
  	base.htmlBlock = null;
  	base.colorMap = new HashMap<String, Integer>();
  	new Vector<Object>();
  	new Vector<Object>();
  	base.currentBlock = null;
  	base.rules = new ArrayList<CssRule>();
  	new HashMap<Object, Object>();
  	base.request = null;
  	base.logger = null;
  	base.flags = 0;
  	// 4 / 3d is a double division giving about 1.333; without the d suffix, integer division would
  	// give 1.
  	base.scale = 4 / 3d;
  	initColorMap();
  	base.baseFontHeight = 100;
  	base.depth = 100;
  	base.indent = 0;
	base.currentBlock = null;
	base.baseText = "";
	base.source = "";
	base.bulletStyle = "";
    
  }

  /**
   * The logger is read from req, so passing a null req throws NullPointerException here.
   */
  public HtmlConverter(AIreqres req) {
    blocks = new Vector<LayoutElement>();
    
    htmlBlock = null;
    colorMap = new HashMap();
    new Vector<Object>();
    new Vector<Object>();
    currentBlock = null;
    rules = new ArrayList();
    new HashMap<Object, Object>();
    
    request = req;
    logger = request.getLogger();
    flags = 0;
    
    scale = 4 / 3d;
    initColorMap();
    
    baseFontHeight = 100;
    depth = 100;
    indent = 0;
    currentBlock = null;
    baseText = "";
    source = "";
    bulletStyle = "";
    
  }

  /**
   * Keeps flags and htmlBlock in fields for the walkers called later. CSS is fully collected and
   * written into element style attributes before any body is walked, and the method returns
   * baseText.
   */
  public final String convertHtml(String text, AIHtmlBlock htmlBlock, int flags) {
    this.flags = flags;
    this.htmlBlock = htmlBlock;
    Document doc = null;
    doc = Jsoup.parse(text);
    
    Elements eleBody = doc.getElementsByTag("BODY");
    // The select also matches body itself; each inline style moves to oldstyle and is cleared, so
    // style="color:red" becomes oldstyle="color:red" and style later holds only text from style
    // sheet rules.
    Elements bodycss = eleBody.select("[style]");
    for (Element element : bodycss) {
        element.attr("oldstyle", element.attr("style"));
        element.removeAttr("style");
      }
   
    /******** css파싱 */
    Elements links = doc.select("link");
    for (Element link : links) {
      String spath = link.attr("href").trim();
      String lowerPath = spath.toLowerCase();

      if(!(lowerPath.startsWith("http://") || lowerPath.startsWith("https://"))) {
          if(request == null) continue;
          if(spath.startsWith("/")) {
            // Root-relative href: it is prefixed with the request URL.
            spath = request.getURL()+spath;
          } else {
          // Any other relative href: every request URI segment except the last is rebuilt, so the
          // href resolves against the directory of the requested page.
          String[] resources = request.getRequest().getRequestURI().split("/");
      	  StringBuilder fullPath = new StringBuilder();
      	  for(int i=0;i<resources.length-1;i++) {
      		fullPath.append("/"+resources[i]);
      	  }
          spath = request.getURL()+fullPath.toString()+"/"+spath;
          }
      }
      
      CSSStyleSheet ss = null;
      // An InputSource built from a URI lets the CSS parser fetch the sheet itself; a read failure
      // raises IOException and skips only this link.
      InputSource source = new InputSource(spath);
      source.setEncoding("utf-8");
      CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
      try {
        ss = parser.parseStyleSheet(source, null, null);
      } catch(IOException exception) {
        logError("#1003 "+exception);
        continue;
      }
      readStyleSheet(ss);
      
    }

    Elements styles = doc.select("style");
    for (Element element : styles) {
      // element.html() gives the raw CSS text of the style tag, which is then fed to the parser
      // through a UTF-8 reader instead of a URI.
      String csstext = element.html();        
      ByteArrayInputStream is = null;
      try {
        is = new ByteArrayInputStream(csstext.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      }

      @SuppressWarnings("resource")
      InputSource source = new InputSource(new InputStreamReader(is, StandardCharsets.UTF_8));
      CSSStyleSheet ss = null;
      CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
      
      try {
        ss = parser.parseStyleSheet(source, null, null);
      } catch(IOException exception) {
        logError("#1005 "+exception);
        continue;
      }
      readStyleSheet(ss);
    }

    // Rules are applied in list order and their text is appended, so an element matched by two
    // rules carries both declaration strings, the later rule's after the earlier one's.
    for (int i=0; i<rules.size(); i++) {
      CssRule tmpcssrule = rules.get(i);
      String sc = tmpcssrule.properties2();
      Iterator<Element> cssit;
      // Jsoup has no |= operator, so it is replaced with the prefix operator ^=; [lang|=en]
      // becomes [lang^=en], which also matches a value such as english.
      if(tmpcssrule.selector.indexOf("|=") != -1) {
        Elements els = doc.select(tmpcssrule.selector.replace("|=", "^="));
        for(cssit = els.iterator(); cssit.hasNext();)
        {
          Element next = cssit.next();
          next.attr("style", next.attr("style")+sc);
        }
      } else {
        // An html selector is redirected to body, since only body subtrees are converted.
        if(tmpcssrule.selector.toLowerCase().equals("html"))
          tmpcssrule.selector = "body";
        Elements next;
        try{
          // A selector Jsoup cannot parse throws here; the rule is logged with #1001 and skipped.
          next = doc.select(tmpcssrule.selector);
        }
        catch(Exception e)
        {
          logError("#1001 "+e);
          continue;
        }
        for(cssit = next.iterator(); cssit.hasNext();)
        {
          Element el = cssit.next();
          el.attr("style", el.attr("style")+sc);
        }
      }
    }

    // Each body is converted separately, and convertBody resets currentBlock, so text never
    // continues from one body into the next.
    Elements eleBodies = doc.getElementsByTag("BODY");
    Iterator<Element> elements = eleBodies.iterator();
    while (elements.hasNext()) {
      Element htmlBody = elements.next();
      convertBody(htmlBody);
    }

    computeRowHeights();

    return baseText;
  }
  
  /**
   * Merges a parsed sheet into rules, keyed by selector text with double quotes removed and then
   * trimmed; for example a[title="x"] is stored as a[title=x]. A selector already present gets its
   * properties added or overwritten by name. A new selector becomes a new CssRule whose rgb(
   * values lose the space after each comma, so rgb(1, 2, 3) is stored as rgb(1,2,3).
   */
  private void readStyleSheet(CSSStyleSheet ss) {
    CSSRuleList rl = ss.getCssRules();
    
    for(int i=0;i<rl.getLength();i++) {
      CSSRule r = rl.item(i);
      
      // Rule types other than style and media rules, such as @import or @font-face, are ignored.
      if(r instanceof CSSStyleRule){
        CSSStyleRule styleRule = (CSSStyleRule)r;
        String selector = styleRule.getSelectorText();
        selector=selector.replaceAll("\"", "");
        
        boolean isDuplicateSelection = false;
        for(int li=0;li<rules.size();li++)
        {
          CssRule cr = rules.get(li);
          
          // Matching uses exact string equality, so "p, div" and "div, p" become separate rules.
          if(cr.selector.equals(selector.trim())) {
            isDuplicateSelection = true;
            
            CSSStyleDeclaration sd = styleRule.getStyle();
            for(int s=0;s<sd.getLength();s++)
            {
              String propName = sd.item(s);
              CSSValue value = sd.getPropertyCSSValue(propName);
              String propValue = value.getCssText();
              cr.properties.put(propName, propValue);
              
            }
            break;
          }
        }
        
        if(isDuplicateSelection == false)
        {
          CssRule newcR = new CssRule(selector.trim());
          
          CSSStyleDeclaration sd = styleRule.getStyle();
          for(int s=0;s<sd.getLength();s++)
          {
            
            String propName = sd.item(s);
            CSSValue value = sd.getPropertyCSSValue(propName);
            
            String propValue = value.getCssText();
            
            if(propValue.indexOf("rgb(")!=-1) {
              propValue = propValue.replaceAll(", ", ",");
            }
            newcR.properties.put(propName, propValue);
            
          }
          rules.add(newcR);
        }
      } else if(r instanceof CSSMediaRule) {
        CSSMediaRule mediaRule = (CSSMediaRule)r;
        CSSRuleList mrl = mediaRule.getCssRules();
        for(int mi=0;mi<mrl.getLength();mi++) {
          CSSRule mrs = mrl.item(mi);
          if(mrs instanceof CSSStyleRule){
            
            CSSStyleRule styleRule = (CSSStyleRule)mrs;
            String selector = styleRule.getSelectorText();
            
            selector=selector.replaceAll("\"", "");
            CssRule cr = null;
            
            boolean isDuplicateSelection = false;
            for(int li=0;li<rules.size();li++)
            {
              cr = rules.get(li);
              
              if(cr.selector.equals(selector.trim())) {
                isDuplicateSelection = true;
                
                CSSStyleDeclaration sd = styleRule.getStyle();
                for(int s=0;s<sd.getLength();s++)
                {
                  String propName = sd.item(s);
                  CSSValue value = sd.getPropertyCSSValue(propName);
                  
                  String propValue = value.getCssText();
                  cr.properties.put(propName, propValue);
                  
                }
                break;
              }
            }
            
            if(isDuplicateSelection == false)
            {
              CssRule newcR = new CssRule(selector.trim());
              
              CSSStyleDeclaration sd = styleRule.getStyle();
              for(int s=0;s<sd.getLength();s++)
              {
                
                String propName = sd.item(s);
                CSSValue value = sd.getPropertyCSSValue(propName);
                
                String propValue = value.getCssText();
                if(propValue.indexOf("rgb(")!=-1) {
                  propValue = propValue.replaceAll(", ", ",");
                }
                
                newcR.properties.put(propName, propValue);
                
              }
              rules.add(newcR);
            }
          }
        }
      }
      
      
    }
  }
  
  /**
   * Builds a BODY page element and fills its children from the body's direct child nodes,
   * dispatching on the upper-cased node name; tags not listed go to processNode. currentBlock is
   * cleared first, so the first text creates a fresh P block in this page.
   */
  private void convertBody(Element body) {
    currentBlock = null;
    LayoutElement page = new LayoutElement(htmlBlock.styleIndex);

    page.data = "BODY";
    
    // The page style starts as a copy of the object style at htmlBlock.styleIndex. When flags are
    // set, the changed copy is registered and page.type switches to its new index, which every
    // child created below uses.
    AIObjectStyle style = new AIObjectStyle(htmlBlock.styleInfo.getObjectStyle(page.type));
    
    if(flags!=0) { //flag가 있을때만 적용
      String osty = body.attr("OLDSTYLE");
      String colstr;
      //font color
      if(((flags&0x80)==0x80)&&(!(colstr = body.attr("text")).equals(""))) {
    	  AICharShape charShape = new AICharShape(htmlBlock.styleInfo.getCharShape(style.getCharShape()));
          charShape.setFontColor(parseColor(charShape.getFontColor(),colstr));
          style.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));
      }
      applyCssStyle(page,body,style,false);
      page.type = htmlBlock.styleInfo.addObjectStyle(style);
    }
    
    // name of the last image node, used to skip a line break right after it
    String doubleCheck="";
    for(Node node : body.childNodes())
    {
      // Only text nodes whose string form is exactly one space are dropped; longer whitespace
      // passes through as text.
      if(node.toString().equals(" "))continue;
      
      String nodeName = node.nodeName();
      if ("#comment".equals(nodeName)) {
        continue;
      } else if(nodeName.toUpperCase().equals("P")) {
          convertChildren(node, page, page.type,style);
      }else if(nodeName.toUpperCase().equals("H1") ||
              nodeName.toUpperCase().equals("H2") ||
              nodeName.toUpperCase().equals("H3") ||
              nodeName.toUpperCase().equals("H4") ||
              nodeName.toUpperCase().equals("H5") ||
              nodeName.toUpperCase().equals("H6")) {
        processHeading(node,page,page.type,style);
      } else if(nodeName.toUpperCase().equals("TABLE")) {
        convertTable(node, page, page.type,style);
        // A table closes the open paragraph, so text after it starts a new P block.
        currentBlock = null;
      } else if(nodeName.toUpperCase().equals("IMG")) {
        doubleCheck = nodeName;
        LayoutElement imgElement = new LayoutElement(page.type);
        imgElement.data = "IMG";
          // The image element is added only when addImage returns true.
          if(addImage(node,imgElement,null))
            page.children.add(imgElement);
      } else if(nodeName.toUpperCase().equals("DIV")) {
        convertNode(node,page,page.type,style);
      } else if(nodeName.toUpperCase().equals("UL")) {
         processUnorderedList(node, page, page.type,style);
      } else if(nodeName.toUpperCase().equals("OL")) {
          processOrderedList(node,page,page.type,style);
      } else if(nodeName.toUpperCase().equals("DL")) {
          processDefinitionList(node,page,page.type,style);
      } else if(nodeName.toUpperCase().equals("LI")) {
          // A stray LI outside a list starts its own block. If the first block it added has the
          // pattern of a filled circle and a space, that pattern is put in front of its label, so
          // pattern "● " with label "Item" gives "● Item".
          currentBlock = null;
          int bindex = page.children.size();
          convertListItem(node,page,page.type,style);
          if(bindex<page.children.size()) {
            LayoutElement nple = (LayoutElement)page.children.get(bindex);
            
            if(nple.pattern.equals("\u25cf ")){
              nple.label = nple.pattern+nple.label;
              
            }
            
          }
          
      }else if(nodeName.toUpperCase().equals("FONT")) {
        convertFont(node,page,page.type,style);
      }else if(nodeName.toUpperCase().equals("SPAN")) {
        convertSpan(node,page,page.type,style);
        
      } else if(nodeName.toUpperCase().equals("BR")) {
        // A BR right after an IMG is dropped when it is the last child or is followed by BR, DIV,
        // P, TABLE, DL, OL, UL or a text node.
        if(doubleCheck.toUpperCase().equals("IMG")) {
          if(node.nextSibling()==null) {
            doubleCheck="";
            continue;
          }
          String sibName = node.nextSibling().nodeName().toUpperCase();
          if(sibName.equals("BR")||sibName.equals("DIV")||sibName.equals("P")||sibName.equals("TABLE")||sibName.equals("DL")||sibName.equals("OL")||sibName.equals("UL")||sibName.equals("#TEXT")) {
            doubleCheck="";
            continue;
          }
        }
        // A BR marks the last paragraph of currentBlock as enabled and opens a new empty one; an
        // empty block first gets a paragraph so that there is one to mark. For example, text, BR,
        // text gives two paragraphs in one block.
        if(currentBlock==null) {
          currentBlock = new LayoutElement(page.type);
          currentBlock.data = "P";
          page.children.add(currentBlock);
        }
        if(currentBlock.elements.isEmpty()) {
          Paragraph p = new Paragraph();
          currentBlock.elements.add(p);
        }
        Paragraph pl = (Paragraph)currentBlock.elements.get(currentBlock.elements.size()-1);
   
        pl.setEnabled(true);
        Paragraph pn = new Paragraph();
        currentBlock.elements.add(pn);
        
      } else if(nodeName.toUpperCase().equals("SUB")||nodeName.toUpperCase().equals("SUP")) {
          applySubSuperscript(node,page,page.type,style);
        } else if(nodeName.toUpperCase().equals("#TEXT")) {
        if(currentBlock==null) {
          currentBlock = new LayoutElement(page.type);
          currentBlock.data = "P";
          page.children.add(currentBlock);
        }
    
      String text = textOf(node);
      // Text is appended to the run that getOrCreateTextRun returns for the page style and the
      // current block.
      TextRun r = getOrCreateTextRun(style,currentBlock);
      r.appendText(text);
    }else {
        processNode(node,page,page.type,style);
      }
      // Any node other than IMG clears the marker. Comments and single-space nodes leave through
      // continue before this line, so they do not reset it.
      if(!nodeName.toUpperCase().equals("IMG")) doubleCheck="";
      
    }
    
    
    
    // Runs once per body, after all of its children are in place.
    buildTableRows(page);
    
  }
  /**
   * Converts a container element, such as a DIV, into blocks appended to parent, with its own
   * styles layered on pstyle; nested DIVs recurse through this method.
   */
  private void convertNode(Node el,LayoutElement parent,int index,AIObjectStyle pstyle) {
    // The open block goes through trimTrailingEmptyLine and is then closed, so the container's
    // content never continues a paragraph begun outside it.
    trimTrailingEmptyLine(currentBlock);
    currentBlock = null;
    
    // A hidden element produces nothing, and currentBlock has already been cleared when it
    // returns.
    if(isHidden(el)) return;
    
    AIObjectStyle style = new AIObjectStyle(pstyle);
    
    if(flags!=0) { //flag가 있을때만 적용
      String colstr;
     
      //align
      if(((flags&2)==2)&&(!(colstr = el.attr("align")).equals(""))) {
        AIParaShape paraShape = new AIParaShape(htmlBlock.styleInfo.getParaShape(style.getParaShape()));
        if(colstr.equals("left"))
          paraShape.setAlign(0);
        else if(colstr.equals("center"))
          paraShape.setAlign(1);
        else if(colstr.equals("right"))
          paraShape.setAlign(2);
        
        style.setParaShape(htmlBlock.styleInfo.addParaShape(paraShape));
      }
      
      applyCssStyle(null,el,style,false);
      // From here on, index refers to this container's registered style, and every child below
      // uses it instead of the caller's.
      index = htmlBlock.styleInfo.addObjectStyle(style);
    }
    
    String doubleCheck ="";
    // text of consecutive text nodes, flushed before the next element
    String parenttext = "";
    for(Node node:el.childNodes()) {
      String nodeName = node.nodeName();
      
      if(node.toString().equals(" ")) continue;
      // Document-level tags and comments found inside the container are skipped without flushing
      // pending text.
      if("title".equals(nodeName)||"meta".equals(nodeName)||
          "head".equals(nodeName)||"body".equals(nodeName)||"style".equals(nodeName)||
          "#comment".equals(nodeName)) continue;
      
      // Pending text is written before each following node is handled, so text before a SPAN lands
      // in the block ahead of the span's content.
      if(parenttext.length()!=0) {
        if(currentBlock==null) {
            currentBlock = new LayoutElement(index);
            currentBlock.data = "P";
            parent.children.add(currentBlock);
          }
          
          TextRun tr = getOrCreateTextRun(style,currentBlock);
          tr.appendText(parenttext);
          parenttext = "";
      }
      
      if(nodeName.toUpperCase().equals("P")) {
        convertChildren(node, parent, index, style);
          
      } else if(nodeName.toUpperCase().equals("TABLE")) {
        convertTable(node, parent, index,style);
      } else if(nodeName.toUpperCase().equals("IMG")) {
        doubleCheck = nodeName;
        LayoutElement imgElement = new LayoutElement(index);
        imgElement.data = "IMG";
        
        if(addImage(node,imgElement,null))
            parent.children.add(imgElement);
        
      } else if(nodeName.toUpperCase().equals("DIV")) {
        convertNode(node,parent,index,style);
      } else if(nodeName.toUpperCase().equals("DL")) {
          processDefinitionList(node,parent,index,style);
      } else if(nodeName.toUpperCase().equals("OL")) {
            processOrderedList(node,parent,index,style);
      } else if(nodeName.toUpperCase().equals("UL")) {
             processUnorderedList(node, parent, index,style);
      } else if(nodeName.toUpperCase().equals("DT")) {
              // DT, LI and DD found directly in a container each close the open paragraph first.
              currentBlock = null;
              convertDefinitionTerm(node,parent,index,style);
      } else if(nodeName.toUpperCase().equals("LI")) {
              currentBlock = null;
              convertListItem(node,parent,index,style);
      } else if(nodeName.toUpperCase().equals("DD")) {
                currentBlock = null;
                convertDefinitionDesc(node,parent,index,style);
      } else if(nodeName.toUpperCase().equals("H1") ||
              nodeName.toUpperCase().equals("H2") ||
              nodeName.toUpperCase().equals("H3") ||
              nodeName.toUpperCase().equals("H4") ||
              nodeName.toUpperCase().equals("H5") ||
              nodeName.toUpperCase().equals("H6")) {
        processHeading(node, parent, index, style);
      } else if(nodeName.toUpperCase().equals("FONT")) {
        convertFont(node,parent,index,style);
        
      }else if(nodeName.toUpperCase().equals("SPAN")) {
        convertSpan(node,parent,index,style);
      } else if(nodeName.toUpperCase().equals("BR")) {
        if(doubleCheck.toUpperCase().equals("IMG")) {
          if(node.nextSibling()==null) {
            doubleCheck="";
            continue;
          }
          String sibName = node.nextSibling().nodeName().toUpperCase();
          // Unlike convertBody, a following text node does not cause the BR after an image to be
          // dropped.
          if(sibName.equals("BR")||sibName.equals("DIV")||sibName.equals("P")||sibName.equals("TABLE")||sibName.equals("DL")||sibName.equals("OL")||sibName.equals("UL")) {
            doubleCheck="";
            continue;
          }
          
        }
        if(currentBlock==null) {
          currentBlock = new LayoutElement(index);
          currentBlock.data = "P";
          parent.children.add(currentBlock);
        }
        if(currentBlock.elements.isEmpty()) {
          Paragraph p = new Paragraph();
          currentBlock.elements.add(p);
        }
        Paragraph pl = (Paragraph)currentBlock.elements.get(currentBlock.elements.size()-1);
   
        pl.setEnabled(true);
        Paragraph pn = new Paragraph();
        currentBlock.elements.add(pn);
        
        
      } else if(nodeName.toUpperCase().equals("SUB")||nodeName.toUpperCase().equals("SUP")) {
          applySubSuperscript(node,parent,index,style);
        } else if(nodeName.toUpperCase().equals("#TEXT")) {
          // Text is only collected here; it is written out when the next node is reached or the
          // loop ends.
          parenttext = parenttext+textOf(node);
      }else {
        processNode(node, parent, index, style);
      }
      if(!nodeName.toUpperCase().equals("IMG")) doubleCheck="";
        
    }
    // Flushes text left after the last child, using this container's style and index.
    if(parenttext.length()!=0) {
        if(currentBlock==null) {
            currentBlock = new LayoutElement(index);
            currentBlock.data = "P";
            parent.children.add(currentBlock);
          }
          
          TextRun tr = getOrCreateTextRun(style,currentBlock);
          tr.appendText(parenttext);
    }
  }

}
