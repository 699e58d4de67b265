/*
 * Walks a jsoup node tree and builds a tree of LayoutElement blocks: paragraphs ("P"), images
 * ("IMG"), tables ("TABLE") and rows ("TR"). Along the way it registers derived paragraph,
 * character and object styles in htmlBlock.styleInfo. convertChildren dispatches each child by tag
 * name, buffering text and flushing it into the block in progress before handling the next
 * element. convertTable and convertRow build table structure and hand each cell to addTableCell.
 * The shared field currentBlock holds the paragraph being filled, and converters reset it to null
 * so later text opens a new paragraph; bulletStyle carries the enclosing section or TH name while
 * rows and cells are converted.
 */
package com.valtator.html;
import ai.org.jsoup.nodes.Element;
import ai.org.jsoup.nodes.Node;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.Paragraph;
import com.valtator.manager.TextRun;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public final class HtmlConverter {

    // =========================================================
    // InstanceVariable
    // =========================================================
    private AIreqres request;
    private Logger logger;
    private Vector<LayoutElement> blocks;
    private String source;
    private String baseText;
    /**
     * Style registry: styleInfo's add methods return the integer ids stored in AIObjectStyle and
     * passed around as objectStyle, and its get methods fetch a shape by id so it can be copied
     * before changing.
     */
    private AIHtmlBlock htmlBlock;
    private Map<String, Integer> colorMap;
    private double scale;
    /**
     * Bit set of options: 2 enables align attributes, 0x100 enables background colors, 0x200
     * enables table border attributes. When it is 0, no attribute or CSS styling is read and the
     * caller's style id is used unchanged.
     */
    private int flags;
    private int baseFontHeight;
    private int depth;
    private int indent;
    /**
     * Holds the upper-cased name of the enclosing THEAD, TFOOT or TBODY section, or "TH" while a
     * header cell is converted, and an empty string otherwise.
     */
    private String bulletStyle;
    private LayoutElement currentBlock; // 현재 작성 중인 블록
    private List<CssRule> rules;
    private int counter = 0;
    
    // [Parsing] HTML 및 HTML 부가정보 등 파싱

    /**
     * Jsoup 노드 자식들을 순회하며 LayoutElement 트리를 구축하는 핵심 파서
     */
    private void convertChildren(Node node, LayoutElement parent, int objectStyle, AIObjectStyle style) {
        // 이전 블록의 마지막 빈 줄을 정리한다
        trimTrailingEmptyLine(currentBlock);
        // Clearing the block here keeps text inside this node from merging into a paragraph opened
        // by a previous sibling or by the parent.
        currentBlock = null;

        // A hidden node is skipped with all of its descendants, and no block is created for it.
        if (isHidden(node)) {
            return;
        }

        // Working on a copy keeps the changes made for this node from leaking into the caller's
        // style or into sibling nodes.
        AIObjectStyle newStyle = new AIObjectStyle(style);

        // 부가 스타일 레이아웃 정렬 사항 반영
        if (flags != 0) {
            // Mapping is left->0, center->1, right->2; any other non-empty value still registers
            // an unchanged copy of the current paragraph shape.
            if ((flags & 2) == 2) {
                String align = node.attr("align");
                if (!align.equals("")) {
                    AIParaShape parashape = new AIParaShape(htmlBlock.styleInfo.getParaShape(newStyle.getParaShape()));
                    if (align.equals("left")) {
                        parashape.setAlign(0);
                    } else if (align.equals("center")) {
                        parashape.setAlign(1);
                    } else if (align.equals("right")) {
                        parashape.setAlign(2);
                    }
                    newStyle.setParaShape(htmlBlock.styleInfo.addParaShape(parashape));
                }
            }

            // CSS Rule 및 inline 인라인 클래스 어트리뷰트를 적용한다
            applyCssStyle(null, node, newStyle, false);
            // The object style id is replaced only when flags is set; otherwise blocks created
            // here keep the id handed in by the caller.
            objectStyle = htmlBlock.styleInfo.addObjectStyle(newStyle);
        }

        String text = "";
        String prevName = "";
        
        for (Node sibNode : node.childNodes()) {
            String tagName = sibNode.nodeName();
            // Single-space text nodes and comments produce nothing, but the prevName reset at the
            // bottom of the loop still runs for them.
            if (!sibNode.toString().equals(" ") && !"#comment".equals(tagName)) {
            	// 재귀 호출 전 지금까지 모았던 텍스트를 앞서 만든 구조체에 쓴다.
                if (text.length() != 0) {
                    // Buffered text is flushed before the next element is handled, so run order
                    // follows document order; for "ab<span>c</span>", "ab" is written before
                    // convertSpan runs.
                    if (currentBlock == null) {
                        currentBlock = new LayoutElement(objectStyle);
                        currentBlock.data = "P";
                        parent.children.add(currentBlock);
                    }
                    TextRun trun = getOrCreateTextRun(newStyle, currentBlock);
                    trun.appendText(text);
                    text = "";
                }

                if (tagName.toUpperCase().equals("P")) {
                    // The paragraph's children go into the same parent, so nested P elements
                    // become sibling blocks, not nested ones.
                    convertChildren(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("TABLE")) {
                    convertTable(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("IMG")) {
                    // prevName is set here and cleared by any other node after it.
                    prevName = tagName;
                	// The image block is attached only when addImage reports success, so a failed
                	// image leaves no empty element behind.
                	LayoutElement layout = new LayoutElement(objectStyle);
                    layout.data = "IMG";
                    if (addImage(sibNode, layout, null)) {
                        parent.children.add(layout);
                    }
                } else if (tagName.toUpperCase().equals("DIV")) {
                	convertNode(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("DL")) {
                	processDefinitionList(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("OL")) {
                	processOrderedList(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("UL")) {
                	processUnorderedList(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("DT")) {
                	// DT, LI and DD each start from no open paragraph, so an item's text never
                	// continues the previous item's block.
                	currentBlock = null;
                	convertDefinitionTerm(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("LI")) {
                	currentBlock = null;
                	convertListItem(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("DD")) {
                	currentBlock = null;
                	convertDefinitionDesc(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("H1") || 
                           tagName.toUpperCase().equals("H2") ||
                           tagName.toUpperCase().equals("H3") ||
                           tagName.toUpperCase().equals("H4") ||
                           tagName.toUpperCase().equals("H5") ||
                           tagName.toUpperCase().equals("H6")) {
                	processHeading(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("FONT")) {
                	convertFont(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("SPAN")) {
                	convertSpan(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("BR")) {
                    // [1] 이미지 뒤의 <BR>은 마지막 노드이거나 다음 노드가 블록 태그면 무시
                    if (prevName.toUpperCase().equals("IMG")) {
                        if (sibNode.nextSibling() == null) {
                            prevName = "";
                            continue;
                        }

                        String nextNodeName = sibNode.nextSibling().nodeName().toUpperCase();
                        if (nextNodeName.equals("BR") ||
                            nextNodeName.equals("DIV") ||
                            nextNodeName.equals("P") ||
                            nextNodeName.equals("TABLE") ||
                            nextNodeName.equals("DL") ||
                            nextNodeName.equals("OL") ||
                            nextNodeName.equals("UL")) {
                        	prevName = "";
                            continue;
                        }
                    }

                    // [2] 작성 중인 블록이 없으면 새 단락 블록을 만든다
                    if (currentBlock == null) {
                    	currentBlock = new LayoutElement(objectStyle);
                        currentBlock.data = "P";
                        parent.children.add(currentBlock);
                    }

                    // [3] 기존 줄을 완성시키고(enabled=true) 새 줄(Paragraph) 생성
                    if (currentBlock.elements.isEmpty()) {
                    	currentBlock.elements.add(new Paragraph());
                    }
                    Paragraph lastLine = currentBlock.elements.get(currentBlock.elements.size() - 1);
                    // The current line is marked complete, and a fresh empty Paragraph becomes the
                    // target for text that follows the break.
                    lastLine.setEnabled(true);
                    currentBlock.elements.add(new Paragraph());
                } else if (tagName.toUpperCase().equals("SUB") || 
                           tagName.toUpperCase().equals("SUP")) {
                	applySubSuperscript(sibNode, parent, objectStyle, newStyle);
                } else if (tagName.toUpperCase().equals("#TEXT")) {
                    // 텍스트 추출 및 공백 정제
                    text = text + textOf(sibNode);
                } else {
                	// Any tag not listed above goes to the general node handler with the same
                	// parent and styles.
                	processNode(sibNode, parent, objectStyle, newStyle);
                }
            }
            // This runs for every child, skipped ones included, so IMG, " ", BR clears prevName
            // and the BR is kept.
            if (!tagName.toUpperCase().equals("IMG")) prevName = "";
        }

        // 자식 노드 순회가 다 끝나고, 마지막에 남은 text가 있다면 마무리한다
        if (text.length() != 0) {
            if (currentBlock == null) {
            	currentBlock = new LayoutElement(objectStyle);
                currentBlock.data = "P";
                parent.children.add(currentBlock);
            }
            TextRun trun = getOrCreateTextRun(newStyle, currentBlock);
            trun.appendText(text);
        }
    }
    
    private void convertTable(Node node, LayoutElement parent, int objectStyle, AIObjectStyle style) {
        // 1. 테이블 시작 전 빈 줄 정리
    	trimTrailingEmptyLine(currentBlock);
    	currentBlock = null;
        
        if (isHidden(node)) {
            return;
        }

        node.attr("class");
        boolean createdLayout = false;

        // Inside a cell that is empty or whose last block is a table, a spacer paragraph is
        // inserted first. Its character height is htmlBlock.margin and its top and bottom margins
        // are 0.
        if (parent.data.toUpperCase().equals("TD")) {
            if (parent.children.isEmpty() || 
                parent.children.lastElement().data.toUpperCase().equals("TABLE")) {
                
                AIObjectStyle newStyle = new AIObjectStyle(style);
                AICharShape charshape = new AICharShape(htmlBlock.styleInfo.getCharShape(newStyle.getCharShape()));
                charshape.setHeight(htmlBlock.margin);
                AIParaShape parashape = new AIParaShape(htmlBlock.styleInfo.getParaShape(newStyle.getParaShape()));
                parashape.setTopMargin(0);
                parashape.setBottomMargin(0);
                newStyle.setCharShape(htmlBlock.styleInfo.addCharShape(charshape));
                newStyle.setParaShape(htmlBlock.styleInfo.addParaShape(parashape));
                
                // 테이블 셀 안의 중첩(테이블) 전용 단락 생성
                LayoutElement layout = new LayoutElement(htmlBlock.styleInfo.addObjectStyle(newStyle));
                layout.data = "P";
                layout.depth = htmlBlock.margin;
                parent.children.add(layout);
                // Remembered so the spacer can be removed together with the table if no rows are
                // produced.
                createdLayout = true;
            }
        }

        // 3. 새로운 테이블 구조체(LayoutElement) 생성
        LayoutElement table = new LayoutElement(objectStyle);
        table.data = "TABLE";
        parent.children.add(table);
        // Collects column width strings from COL elements, one entry per column.
        table.names = new ArrayList<>(); // 컬럼 폭(width) 정의 보관소

        // 4. 고정 폭 및 기본 스타일 속성 파싱
        String attr = node.attr("width");
        if (!attr.equals("")) {
            table.width = parseLengthValue(attr);
        }

        Map<String, String> dictionary = new HashMap<>();
        // OLDSTYLE is read as "key: value" pairs split on ";"; for "width: 500; color: red" the
        // map gets width=500 and color=red. Pieces with no colon or more than one colon, such as
        // "a:b:c", are dropped.
        attr = node.attr("OLDSTYLE");
        if (!attr.equals("")) {
            String[] templates = attr.split(";");
            for (String item : templates) {
                String[] tokens = item.split(":");
                if (tokens.length == 2) {
                	dictionary.put(tokens[0].trim().toLowerCase(), tokens[1].trim());
                }
            }

            String value = dictionary.get("width");
            if (value != null) {
                // A width in OLDSTYLE takes precedence over the width attribute.
                table.width = parseLengthValue(value);
            }
        }

        String rules = node.attr("rules");
        if (!rules.equals("")) {
            rules = rules.toLowerCase();
            if (rules.equals("all")) {
            	// The node itself is changed so that the border branch below applies border 1 when
            	// bit 0x200 is set.
            	node.attr("border", "1");
            }
        }

        // 5. 테이블 전용 오브젝트 스타일 생성 및 테두리 처리
        AIObjectStyle newStyle = new AIObjectStyle(style);
        // Borders start at zero, so the table's own border comes only from the border attribute or
        // from CSS.
        newStyle.leftBorder = 0;
        newStyle.topBorder = 0;
        newStyle.rightBorder = 0;
        newStyle.bottomBorder = 0;
        newStyle.slashBorder = 0;
        newStyle.leftBorder = 0;

        if (flags != 0) {
            if ((flags & 0x200) == 512) {
                attr = node.attr("border");
                if (!attr.equals("")) {
                	applyStyleString("border=" + attr, newStyle, true);
                }
            }

            if ((flags & 0x100) == 256) {
            	// The background color is taken only from OLDSTYLE; without that attribute the map
            	// is empty and the lookup yields null.
            	newStyle.setFillColor(parseColor(newStyle.getFillColor(), dictionary.get("background-color")));
            }

            if ((flags & 2) == 2) {
                attr = node.attr("align");
                if (!attr.equals("")) {
                    if (attr.equals("left")) {
                    	// Offset 0, 1 or 2 mirrors left, center and right; an unknown non-empty
                    	// value falls back to 0, and a missing attribute leaves offset as it was.
                    	table.offset = 0;
                    } else if (attr.equals("center")) {
                    	table.offset = 1;
                    } else if (attr.equals("right")) {
                    	table.offset = 2;
                    } else {
                    	table.offset = 0;
                    }
                }
            }

            // CSS runs after the attribute handling, with the table block passed in as the target.
            applyCssStyle(table, node, newStyle, true);
            table.type = htmlBlock.styleInfo.addObjectStyle(newStyle);
        }

        // 6. 테이블 자식 노드(TR, THEAD, TBODY 등) 순회
        String text = "";
        for (Node child : node.childNodes()) {
            String tagName = child.nodeName();
            // `Jsoup`에서 "공백" 및 "#comment" 필터링
            if (child.toString().equals(" ") || "#comment".equals(tagName)) {
                continue;
            }

            if (tagName.toUpperCase().equals("TR")) {
                // Rows receive the table's object style id and the table's style copy.
                convertRow(child, table, table.type, newStyle);
            } else if (tagName.toUpperCase().equals("COLGROUP")) {
                // colgroup 안의 col 태그들을 순회하며 폭(width) 추출
                List<Node> collist = child.childNodes();
                for (Node grand : collist) {
                    tagName = grand.nodeName();
                    if (tagName.toUpperCase().equals("COL")) {
                        String width = grand.attr("width");
                        String span = grand.attr("span");
                        if (span == null) {
                            if (!width.equals("")) {
                                table.names.add(width);
                            }
                        } else {
                            // For width 300 and span 3, three entries of "100" are added; width
                            // 100 and span 3 gives three "33" from integer division. An empty or
                            // non-numeric span or width, or span 0, throws and falls back to
                            // adding the width once if it is non-empty.
                            try {
                                int count = Integer.parseInt(span); 
                                int l = Integer.parseInt(width) / count;
                                for (int index = 0; index < count; index++) {
                                    width = Integer.toString(l);
                                    table.names.add(width);
                                }
                            } catch (Exception e) {
                                if (!width.equals("")) {
                                    table.names.add(width);
                                }
                            }
                        }
                    }
                }
            } else if (tagName.toUpperCase().equals("#TEXT")) {
                // 테이블 안에 직접 들어온 텍스트 버퍼링
                text = text + textOf(child);
            } else if (tagName.toUpperCase().equals("CAPTION")) {
                // CAPTION은 무시한다
            } else if (tagName.toUpperCase().equals("THEAD") ||
                       tagName.toUpperCase().equals("TFOOT") ||
                       tagName.toUpperCase().equals("TBODY")) {
                // THEAD, TFOOT, TBODY 내부의 TR들을 다시 행으로 변환 (Flattening)
            	bulletStyle = tagName.toUpperCase();
                for (Node grand : child.childNodes()) {
                    // Every non-space, non-comment child of the section is handed to convertRow,
                    // whatever its tag.
                    if (grand.toString().equals(" ") || "#comment".equals(grand.nodeName())) {
                        continue;
                    }
                    convertRow(grand, table, table.type, newStyle);
                }
                bulletStyle = "";
            } else {
                // 그 밖의 태그는 일반 파서로 넘김
                processNode(child, table, table.type, newStyle);
            }
        }

        // 7. 열 속성 확정 및 무의미한 빈 테이블 제거
        computeColumnLayout(table);

        // 행이 없으면 테이블(과 앞서 만든 단락)을 제거한다
        if (table.children.size() == 0) {
        	// The table is still the parent's last child here, so removing the last entry removes
        	// it, and then the spacer paragraph if one was added.
        	parent.children.remove(parent.children.size() - 1);
            if (createdLayout) {
            	parent.children.remove(parent.children.size() - 1);
            }
        }

        // 8. 폭이 명시되지 않았을 경우 0번째 행(Row)의 열들을 더해서 억지로 폭을 구성한다.
        if (table.width == 0 && !table.children.isEmpty()) {
            // With no declared width, the first row's cell widths are summed; cells of 100 and 200
            // give a table width of 300.
            Vector<LayoutElement> row0 = table.children.get(0).children;
            for (LayoutElement cell : row0) {
                table.width = table.width + cell.width;
            }
        }
    }
    
    // table 내의 tr을 변환한다
    private void convertRow(Node node, LayoutElement parent, int objectStyle, AIObjectStyle style) {
        if (isHidden(node)) {
            return;
        }

        LayoutElement layout = new LayoutElement(objectStyle);
        layout.data = "TR";
        
        // 첫 행(1), 마지막 행(2), 유일한 행(3) 여부를 기록한다-------------------------------
        if (parent.children.isEmpty()) {
            // Count marks the position of the row: 1 is first, 2 is last, 3 is the only row, and a
            // middle row keeps the constructor's value. "Last" means no later element sibling in
            // the same section, so the final THEAD row gets 2 even when TBODY follows.
            layout.count = 1;
        }
        if (((Element) node).nextElementSibling() == null) {
            layout.count = 2;
        }
        if (parent.children.isEmpty() && ((Element) node).nextElementSibling() == null) {
        	layout.count = 3;
        }
        // ---------------------------------------------------------------------
        
        parent.children.add(layout);

        String attr;
        // The copy keeps row-level colors and CSS out of the table's style and out of other rows.
        AIObjectStyle newStyle = new AIObjectStyle(style);

        if (flags != 0) {
            if ((flags & 0x100) == 256) {
                attr = node.attr("bgcolor");
                if (!attr.equals("")) {
                	// The bgcolor is parsed with -1 as the base value, not the table's fill color.
                	newStyle.setFillColor(parseColor(-1, attr));
                }
            }

            applyCssStyle(layout, node, newStyle, true);
        }

        // <tr> 안의 셀(<td>, <th>)을 변환한다
        for (Node child : node.childNodes()) {
        	String tagName = child.nodeName();
            // `Jsoup`에서 "공백" 및 "#comment" 필터링
            if (child.toString().equals(" ") || "#comment".equals(tagName)) {
                continue;
            }

            // Only TD and TH children become cells; any other tag inside a row is ignored.
            if (tagName.toUpperCase().equals("TD")) {
            	// Each cell starts with no open paragraph, so its text cannot continue the
            	// previous cell's block.
            	currentBlock = null;
            	addTableCell(child, layout, layout.type, newStyle);
            } else if (tagName.toUpperCase().equals("TH")) {
            	currentBlock = null;
            	// After a TH, bulletStyle is empty rather than the section name for the rest of
            	// that section's cells and rows.
            	bulletStyle = tagName.toUpperCase();
                addTableCell(child, layout, layout.type, newStyle);
                bulletStyle = "";
            }
        }
    }
}
