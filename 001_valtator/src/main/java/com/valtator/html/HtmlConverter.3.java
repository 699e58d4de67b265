/*
 * Converts parsed HTML nodes into a tree of LayoutElement blocks, registering each derived style
 * in htmlBlock.styleInfo and storing the returned index on the element. addTableCell,
 * processDefinitionList and processOrderedList each walk a node's children and dispatch on tag
 * name to sibling converters. Runs of text nodes are gathered into a string and flushed into a
 * text run of the current block before the next node is handled, so output order follows document
 * order. The field currentBlock is shared across all of these calls as the open block that
 * receives text and line breaks, and it is set to null wherever a new block must start.
 * processOrderedList remembers where its output begins in the parent and then calls
 * applyListNumbering to turn those blocks into numbered items.
 */
package com.valtator.html;
import ai.org.jsoup.nodes.Element;
import ai.org.jsoup.nodes.Node;

import com.valtator.manager.AIBorderShape;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIFunction;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.Paragraph;
import com.valtator.manager.TextRun;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public final class HtmlConverter
{
	private AIreqres request;
	private Logger logger;
	private Vector<LayoutElement> blocks;

	private String source;
	private String baseText;

	/**
	 * Supplies the style registry (styleInfo), the margin used for spacers and number cells, and
	 * the base style index read by applyListNumbering.
	 */
	private AIHtmlBlock htmlBlock;

	private Map<String, Integer> colorMap;
	private double scale;
	/**
	 * Bit mask read by addTableCell: bit 0x100 gates the cell fill colour and bit 2 gates the
	 * align attribute. A value of zero skips all CSS and style registration in the converters
	 * shown here.
	 */
	private int flags;
	private int baseFontHeight;
	private int depth;
	private int indent;
	private String bulletStyle;
	/**
	 * Open block that receives flushed text and BR line breaks; when it is null, the next text or
	 * break creates a fresh block and appends it to the current parent.
	 */
	private LayoutElement currentBlock;

	private List<CssRule> rules;
	/**
	 * Number of hidden cells seen at the start of a row before any visible cell; addTableCell adds
	 * it to the next visible cell's colspan and then resets it to zero.
	 */
	private int counter = 0;

    /**
     * 테이블 셀을 생성한다.
     * @param child 변환할 셀 노드
     * @param parent 상위 레이아웃 엘리먼트
     * @param depth 스타일 인덱스
     * @param objectStyle 스타일 객체
     */
	private void addTableCell(Node child, LayoutElement parent, int depth, AIObjectStyle objectStyle)
	{
		// A hidden cell produces no element, but its column is folded into a neighbour's span so
		// the row keeps its width. For example, visible, hidden, hidden in one row leaves the
		// first cell's rightIndex raised by 2.
		if(child.attr("OLDSTYLE").indexOf("display:none") != -1)
		{
			//숨겨진 셀은 앞 셀의 colspan에 더한다
			LayoutElement lastCell = null;

			if(parent.children.size() == 0)
			{
				//첫 번째 셀이 숨겨진 경우에는 다음 셀의 colspan에 더한다
				counter++;
			}
			else
			{
				lastCell = parent.children.get(parent.children.size() - 1);
				lastCell.rightIndex++;
			}

			return;
		}

		LayoutElement cell = new LayoutElement(depth);
		cell.data = "TD";
		cell.count = parent.count;

		((Element) child).nextElementSibling();

		if(parent.children.isEmpty())
		{
			((Element) child).nextElementSibling();
		}

		parent.children.add(cell);

		AIObjectStyle cellStyle = new AIObjectStyle(objectStyle);
		// Parses the inline style into a map from lowercased property name to trimmed value. The
		// split is limited to 2 so that values containing colons stay whole; for example "Width:
		// 50%;background-image:url(a:b)" gives {width:"50%", background-image:"url(a:b)"}. Pieces
		// without a colon are dropped.
		Map styles = new HashMap<String, String>();
		String styleAttr = null;

		if(!(styleAttr = child.attr("OLDSTYLE")).equals(""))
		{
			String[] arr = styleAttr.split(";");

			for(int i = 0; i < arr.length; i++)
			{
				String[] arr2 = arr[i].split(":", 2);

				if(arr2.length == 2)
				{
					styles.put(arr2[0].trim().toLowerCase(), arr2[1].trim());
				}
			}
		}

		// depth holds the height attribute; a CSS width replaces the width attribute's value.
		cell.depth = parseLengthValue(child.attr("height"));
		cell.width = parseLengthValue(child.attr("width"));

		if(styles.get("width") != null)
		{
			cell.width = parseLengthValue((String) styles.get("width"));
		}

		if(flags != 0)
		{
			if((flags & 0x100) == 0x100)
			{
				// -1 is passed as the default so a missing or unparsable CSS background-color can
				// be detected; in that case the bgcolor attribute is parsed, with the inherited
				// fill colour as its fallback.
				int fillColor = parseColor(-1, (String) styles.get("background-color"));

				if(fillColor == -1)
				{
					cellStyle.setFillColor(parseColor(cellStyle.getFillColor(), child.attr("bgcolor")));
				}
				else
				{
					cellStyle.setFillColor(fillColor);
				}
			}

			String align = null;

			if((flags & 2) == 2 && !(align = child.attr("align")).equals(""))
			{
				// The current paragraph shape is copied, changed, and registered as a new entry,
				// so the shape other styles point to is not modified. An align value other than
				// left, center or right still registers an unchanged copy.
				AIParaShape paraShape = new AIParaShape(htmlBlock.styleInfo.getParaShape(cellStyle.getParaShape()));

				if(align.equals("left"))
				{
					paraShape.setAlign(0);
				}
				else if(align.equals("center"))
				{
					paraShape.setAlign(1);
				}
				else if(align.equals("right"))
				{
					paraShape.setAlign(2);
				}

				cellStyle.setParaShape(htmlBlock.styleInfo.addParaShape(paraShape));
			}

			// Runs after the align attribute is applied, so anything it sets on cellStyle
			// overrides that attribute.
			applyCssStyle(cell, child, cellStyle, true);

			String bgImage = null;

			if((bgImage = (String) styles.get("background-image")) != null)
			{
				// The background image is loaded into a holder element kept in cell.parent. If
				// addImage leaves its label empty, the holder is dropped; otherwise the fill
				// colour is cleared to -1.
				cell.parent = new LayoutElement(depth);

				addImage(null, cell.parent, bgImage);

				if(cell.parent.label.length() == 0)
					cell.parent = null;
				else
					cellStyle.setFillColor(-1);
			}
		}

		String background = null;

		// The background attribute is used only when CSS did not already supply an image, and it
		// is checked even when flags is zero.
		if(cell.parent == null && !(background = child.attr("background")).equals(""))
		{
			cell.parent = new LayoutElement(depth);

			addImage(null, cell.parent, background);

			if(cell.parent.label.length() == 0)
				cell.parent = null;
			else
				cellStyle.setFillColor(-1);
		}

		// The cell style is registered only when flags is nonzero; otherwise cell.type keeps the
		// value set by the constructor.
		if(flags != 0)
			cell.type = htmlBlock.styleInfo.addObjectStyle(cellStyle);

		// A zero span is raised to 1 before pending hidden cells are added. For example,
		// colspan="2" with counter 1 gives rightIndex 3, and counter returns to 0.
		cell.rightIndex = (short) AIFunction.atoi(child.attr("colspan"));

		if(cell.rightIndex == 0)
			cell.rightIndex = 1;

		cell.rightIndex += counter;
		counter = 0;

		cell.bottomIndex = (short) AIFunction.atoi(child.attr("rowSpan"));

		if(cell.bottomIndex == 0)
			cell.bottomIndex = 1;

		String text = "";
		String prevTag = "";
		// The loop reuses the child variable for the cell's own children, so the cell node itself
		// is no longer reachable after this point.
		Iterator<Node> iter = child.childNodes().iterator();

		while(iter.hasNext())
		{
			child = iter.next();

			String tagName = child.nodeName();

			// Comments and nodes that render as a single space are skipped entirely; this also
			// means they do not clear prevTag.
			if (child.toString().equals(" ") || "#comment".equals(tagName))
				continue;

			// Pending text is flushed before the next node is dispatched, so it lands ahead of
			// that node's output in the same block.
			if(text.length() != 0)
			{
				if(currentBlock == null)
				{
					currentBlock = new LayoutElement(cell.type);
					currentBlock.data = "P";
					cell.children.add(currentBlock);
				}

				TextRun textRun = getOrCreateTextRun(cellStyle, currentBlock);
				textRun.appendText(text);
				text = "";
			}

			if(tagName.toUpperCase().equals("P"))
			{
				// A P closes the current line the same way BR does: the last Paragraph is marked
				// enabled and an empty one is appended. Its content is then converted straight
				// into the cell.
				if(currentBlock != null)
				{
					if(currentBlock.elements.isEmpty())
					{
						Paragraph element = new Paragraph();
						currentBlock.elements.add(element);
					}

					Paragraph element = currentBlock.elements.get(currentBlock.elements.size() - 1);
					element.setEnabled(true);

					element = new Paragraph();
					currentBlock.elements.add(element);
				}

				convertChildren(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("TABLE"))
			{
				// The cell's parsed styles are cleared and reused for the table's OLDSTYLE. This
				// split has no limit, so a declaration whose value contains a colon is dropped.
				// Any margin-top value, whatever it is, forces a line break before the table.
				String style2 = child.attr("OLDSTYLE");
				styles.clear();

				if(!style2.equals(""))
				{
					String[] arr = style2.split(";");

					for(int i = 0; i < arr.length; i++)
					{
						String[] arr2 = arr[i].split(":");

						if(arr2.length == 2)
						{
							styles.put(arr2[0].trim().toLowerCase(), arr2[1].trim());
						}
					}

					String marginTop = null;

					if((marginTop = (String) styles.get("margin-top")) != null)
					{
						if(currentBlock == null)
						{
							currentBlock = new LayoutElement(cell.type);
							currentBlock.data = "P";
							cell.children.add(currentBlock);
						}

						if(currentBlock.elements.isEmpty())
						{
							Paragraph element = new Paragraph();
							currentBlock.elements.add(element);
						}

						Paragraph element = currentBlock.elements.get(currentBlock.elements.size() - 1);
						element.setEnabled(true);

						element = new Paragraph();
						currentBlock.elements.add(element);
					}
				}

				// Cleared so that text after the table starts a new P block instead of joining the
				// one before it.
				currentBlock = null;
				convertTable(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("IMG"))
			{
				// prevTag is set only by IMG and cleared by any other node after it.
				prevTag = tagName;
				LayoutElement element = new LayoutElement(cell.type);
				element.data = "IMG";

				// The image element is attached only when addImage reports success.
				if(addImage(child, element, null))
					cell.children.add(element);
			}
			else if(tagName.toUpperCase().equals("DIV"))
			{
				convertNode(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("DL"))
			{
				processDefinitionList(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("OL"))
			{
				processOrderedList(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("UL"))
			{
				processUnorderedList(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("DT"))
			{
				// DT, LI and DD each start their own block, so currentBlock is dropped first; DIV,
				// FONT, SPAN and headings are passed the open block as it is.
				currentBlock = null;
				convertDefinitionTerm(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("LI"))
			{
				currentBlock = null;
				convertListItem(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("DD"))
			{
				currentBlock = null;
				convertDefinitionDesc(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("H1") || tagName.toUpperCase().equals("H2")
					|| tagName.toUpperCase().equals("H3") || tagName.toUpperCase().equals("H4")
					|| tagName.toUpperCase().equals("H5") || tagName.toUpperCase().equals("H6"))
			{
				processHeading(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("FONT"))
			{
				convertFont(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("SPAN"))
			{
				convertSpan(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("BR"))
			{
				//이미지 바로 뒤의 BR은 다음 노드가 줄을 바꾸는 경우 무시한다
				if(prevTag.toUpperCase().equals("IMG"))
				{
					// A BR that follows an image and is the last child is dropped. nextSibling can
					// return a text node, so any following text (#TEXT) also causes the BR to be
					// skipped. For example, IMG BR P emits no break.
					if(child.nextSibling() == null)
					{
						prevTag = "";
						continue;
					}
					else
					{
						String nextTagName = child.nextSibling().nodeName().toUpperCase();

						if(nextTagName.equals("BR")
								|| nextTagName.equals("DIV")
								|| nextTagName.equals("P")
								|| nextTagName.equals("TABLE")
								|| nextTagName.equals("DL")
								|| nextTagName.equals("OL")
								|| nextTagName.equals("UL")
								|| nextTagName.equals("#TEXT"))
						{
							prevTag = "";
							continue;
						}
					}
				}

				// Records the break: the last Paragraph of the open block is marked enabled and a
				// fresh Paragraph is appended, with the block and first Paragraph created if
				// absent.
				if(currentBlock == null)
				{
					currentBlock = new LayoutElement(cell.type);
					currentBlock.data = "P";
					cell.children.add(currentBlock);
				}

				if(currentBlock.elements.isEmpty())
				{
					Paragraph element = new Paragraph();
					currentBlock.elements.add(element);
				}

				Paragraph element = currentBlock.elements.get(currentBlock.elements.size() - 1);
				element.setEnabled(true);

				element = new Paragraph();
				currentBlock.elements.add(element);
			}
			else if(tagName.toUpperCase().equals("SUB") || tagName.toUpperCase().equals("SUP"))
			{
				applySubSuperscript(child, cell, cell.type, cellStyle);
			}
			else if(tagName.toUpperCase().equals("#TEXT"))
			{
				text += textOf(child);
			}
			else
			{
				processNode(child, cell, cell.type, cellStyle);
			}
			// Every dispatched non-IMG node clears the marker. Whitespace and comment nodes
			// skipped earlier leave it set, so IMG, space, BR still counts as a break directly
			// after the image.
			if(!tagName.toUpperCase().equals("IMG")) prevTag = "";
		}

		// Flushes text left over after the last child node.
		if(text.length() != 0)
		{
			if(currentBlock == null)
			{
				currentBlock = new LayoutElement(cell.type);
				currentBlock.data = "P";
				cell.children.add(currentBlock);
			}

			TextRun textRun = getOrCreateTextRun(cellStyle, currentBlock);
			textRun.appendText(text);
		}

		//셀이 표로 끝나면 여백 높이의 빈 단락을 덧붙인다
		if(!cell.children.isEmpty() && cell.children.lastElement().data.toUpperCase().equals("TABLE"))
		{
			// The spacer style is derived from the objectStyle argument, not cellStyle. Its
			// character height and its depth both equal htmlBlock.margin, and its paragraph
			// margins are zero.
			AIObjectStyle style2 = new AIObjectStyle(objectStyle);

			AICharShape charShape = new AICharShape(htmlBlock.styleInfo.getCharShape(style2.getCharShape()));
			charShape.setHeight(htmlBlock.margin);
			AIParaShape paraShape = new AIParaShape(htmlBlock.styleInfo.getParaShape(style2.getParaShape()));
			paraShape.setTopMargin(0);
			paraShape.setBottomMargin(0);
			style2.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));
			style2.setParaShape(htmlBlock.styleInfo.addParaShape(paraShape));

			LayoutElement spacer = new LayoutElement(htmlBlock.styleInfo.addObjectStyle(style2));
			spacer.depth = htmlBlock.margin;
			cell.children.add(spacer);
		}
	}

    /**
     * 정의 목록을 처리한다
     * @param child 변환할 노드
     * @param parent 상위 레이아웃 엘리먼트
     * @param depth 스타일 인덱스
     * @param objectStyle 스타일 객체
     */
	private void processDefinitionList(Node child, LayoutElement parent, int depth, AIObjectStyle objectStyle)
	{
		// The open block is trimmed and closed before the hidden check, so even a hidden list ends
		// the preceding block.
		trimTrailingEmptyLine(currentBlock);
		currentBlock = null;

		if(isHidden(child))
			return;

		String text = "";
		AIObjectStyle style2 = new AIObjectStyle(objectStyle);

		// With flags set, the list's CSS is registered and its index replaces depth, so every item
		// converted below uses the list's style.
		if(flags != 0)
		{
			applyCssStyle(null, child, style2, false);
			depth = htmlBlock.styleInfo.addObjectStyle(style2);
		}

		// Items are added directly to parent, not to a wrapper element, using the same tag
		// dispatch as table cells.
		Iterator<Node> iter = child.childNodes().iterator();

		while(iter.hasNext())
		{
			child = iter.next();

			String tagName = child.nodeName();

			if (child.toString().equals(" ") || "#comment".equals(tagName))
				continue;

			if(text.length() != 0)
			{
				if(currentBlock == null)
				{
					currentBlock = new LayoutElement(depth);
					currentBlock.data = "P";
					parent.children.add(currentBlock);
				}

				TextRun textRun = getOrCreateTextRun(style2, currentBlock);
				textRun.appendText(text);
				text = "";
			}

			if(tagName.toUpperCase().equals("DT"))
			{
				currentBlock = null;
				convertDefinitionTerm(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("DD"))
			{
				currentBlock = null;
				convertDefinitionDesc(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("P"))
			{
				convertChildren(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("TABLE"))
			{
				convertTable(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("IMG"))
			{
				LayoutElement element = new LayoutElement(depth);
				element.data = "IMG";

				if(addImage(child, element, null))
					parent.children.add(element);
			}
			else if(tagName.toUpperCase().equals("DIV"))
			{
				convertNode(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("DL"))
			{
				// A nested list reuses currentBlock and closes it on entry, so text after the
				// inner list starts a new block.
				processDefinitionList(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("OL"))
			{
				processOrderedList(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("UL"))
			{
				processUnorderedList(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("LI"))
			{
				currentBlock = null;
				convertListItem(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("H1") || tagName.toUpperCase().equals("H2")
					|| tagName.toUpperCase().equals("H3") || tagName.toUpperCase().equals("H4")
					|| tagName.toUpperCase().equals("H5") || tagName.toUpperCase().equals("H6"))
			{
				processHeading(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("FONT"))
			{
				convertFont(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("SPAN"))
			{
				convertSpan(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("BR"))
			{
				if(currentBlock == null)
				{
					currentBlock = new LayoutElement(depth);
					currentBlock.data = "P";
					parent.children.add(currentBlock);
				}

				if(currentBlock.elements.isEmpty())
				{
					Paragraph element = new Paragraph();
					currentBlock.elements.add(element);
				}

				Paragraph element = currentBlock.elements.get(currentBlock.elements.size() - 1);
				element.setEnabled(true);

				element = new Paragraph();
				currentBlock.elements.add(element);
			}
			else if(tagName.toUpperCase().equals("SUB") || tagName.toUpperCase().equals("SUP"))
			{
				applySubSuperscript(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("#TEXT"))
			{
				text += textOf(child);
			}
			else
			{
				processNode(child, parent, depth, style2);
			}
		}

		// Unlike the cell and ordered-list variants, this final flush also runs when no text
		// remains, so it can create an empty P block with an empty run.
		if(currentBlock == null)
		{
			currentBlock = new LayoutElement(depth);
			currentBlock.data = "P";
			parent.children.add(currentBlock);
		}

		TextRun textRun = getOrCreateTextRun(style2, currentBlock);
		textRun.appendText(text);
	}

    /**
     * 번호붙은 목록을 처리한다
     * @param child 변환할 노드
     * @param parent 상위 레이아웃 엘리먼트
     * @param depth 스타일 인덱스
     * @param objectStyle 스타일 객체
     */
	private void processOrderedList(Node child, LayoutElement parent, int depth, AIObjectStyle objectStyle)
	{
		// Closes the preceding block before the hidden check, as processDefinitionList does.
		trimTrailingEmptyLine(currentBlock);
		currentBlock = null;

		if(isHidden(child))
			return;

		AIObjectStyle style2 = new AIObjectStyle(objectStyle);

		if(flags != 0)
		{
			applyCssStyle(null, child, style2, false);
			depth = htmlBlock.styleInfo.addObjectStyle(style2);
		}

		// Numbering starts at 1 unless the start attribute is set; Integer.parseInt throws
		// NumberFormatException for a non-numeric start value. The type defaults to "1" (decimal).
		int index = 1;
		String typeAttr = null;
		String type = null;

		if(!(typeAttr = child.attr("type")).equals(""))
		{
			type = typeAttr;
		}
		else
		{
			type = "1";
		}

		String start = null;

		if(!(start = child.attr("start")).equals(""))
		{
			index = Integer.parseInt(start);
		}

		// Marks where this list's output begins in parent.children, so applyListNumbering touches
		// only elements added during this call.
		int startPos = parent.children.size();
		String text = "";
		Iterator<Node> iter = child.childNodes().iterator();

		while(iter.hasNext())
		{
			child = iter.next();

			String tagName = child.nodeName();

			if (child.toString().equals(" ") || "#comment".equals(tagName))
				continue;

			if(text.length() != 0)
			{
				if(currentBlock == null)
				{
					// Loose text between items is put in an "LI" block; applyListNumbering numbers
					// only "P" blocks, so such text gets no number.
					currentBlock = new LayoutElement(depth);
					currentBlock.data = "LI";
					parent.children.add(currentBlock);
				}

				TextRun textRun = getOrCreateTextRun(style2, currentBlock);
				textRun.appendText(text);
				text = "";
			}

			if(tagName.toUpperCase().equals("LI"))
			{
				currentBlock = null;
				convertListItem(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("P"))
			{
				convertChildren(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("TABLE"))
			{
				convertTable(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("IMG"))
			{
				LayoutElement element = new LayoutElement(depth);
				element.data = "IMG";

				if(addImage(child, element, null))
					parent.children.add(element);
			}
			else if(tagName.toUpperCase().equals("DIV"))
			{
				convertNode(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("DL"))
			{
				processDefinitionList(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("OL"))
			{
				// A nested ordered list numbers its own blocks first and renames them "LI", so the
				// outer pass here skips them and does not advance its counter for them.
				processOrderedList(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("UL"))
			{
				processUnorderedList(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("DT"))
			{
				currentBlock = null;
				convertDefinitionTerm(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("DD"))
			{
				currentBlock = null;
				convertDefinitionDesc(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("H1") || tagName.toUpperCase().equals("H2")
					|| tagName.toUpperCase().equals("H3") || tagName.toUpperCase().equals("H4")
					|| tagName.toUpperCase().equals("H5") || tagName.toUpperCase().equals("H6"))
			{
				processHeading(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("FONT"))
			{
				convertFont(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("SPAN"))
			{
				convertSpan(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("BR"))
			{
				if(currentBlock == null)
				{
					currentBlock = new LayoutElement(depth);
					currentBlock.data = "LI";
					parent.children.add(currentBlock);
				}

				if(currentBlock.elements.isEmpty())
				{
					Paragraph element = new Paragraph();
					currentBlock.elements.add(element);
				}

				Paragraph element = currentBlock.elements.get(currentBlock.elements.size() - 1);
				element.setEnabled(true);

				element = new Paragraph();
				currentBlock.elements.add(element);
			}
			else if(tagName.toUpperCase().equals("SUB") || tagName.toUpperCase().equals("SUP"))
			{
				applySubSuperscript(child, parent, depth, style2);
			}
			else if(tagName.toUpperCase().equals("#TEXT"))
			{
				text += textOf(child);
			}
			else
			{
				processNode(child, parent, depth, style2);
			}
		}

		if(text.length() != 0)
		{
			if(currentBlock == null)
			{
				currentBlock = new LayoutElement(depth);
				currentBlock.data = "LI";
				parent.children.add(currentBlock);
			}

			TextRun textRun = getOrCreateTextRun(style2, currentBlock);
			textRun.appendText(text);
		}

		// Numbering runs only when the list added at least one element.
		if(startPos < parent.children.size())
			applyListNumbering(startPos, index, type, parent);
	}

	/**
	 * 번호붙은 목록에 번호를 셋팅한다
	 * @param startPos 시작 포지션
	 * @param index 시작 번호
	 * @param type 번호형식
	 * @param parent 상위 레이아웃 엘리먼트
	 */
	private void applyListNumbering(int startPos, int index, String type, LayoutElement parent)
	{
		// Builds one style for the number cells inserted into tables. It copies the base object
		// style, sets a character height of 5, and uses a single border shape of type 0 on all
		// four sides.
		AIObjectStyle objectStyle = new AIObjectStyle(htmlBlock.styleInfo.getObjectStyle(htmlBlock.styleIndex));
		AICharShape charShape = new AICharShape(htmlBlock.styleInfo.getCharShape(objectStyle.getCharShape()));
		charShape.setHeight(5);

		AIBorderShape borderShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(objectStyle.getLeftBorderShape()));
		borderShape.setType(0);

		objectStyle.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));
		int border = htmlBlock.styleInfo.addBorderShape(borderShape);
		objectStyle.setLeftBorderShape(border);
		objectStyle.setTopBorderShape(border);
		objectStyle.setRightBorderShape(border);
		objectStyle.setBottomBorderShape(border);
		int newOryginStyle = htmlBlock.styleInfo.addObjectStyle(objectStyle);

		for(int i = startPos; i < parent.children.size(); i++)
		{
			LayoutElement element = parent.children.get(i);

			// Each P block becomes an LI. A number is assigned and the counter advanced only when
			// the block's existing pattern has two or more characters. For example, with start 3,
			// three such blocks get "3. ", "4. " and "5. ", while blocks with an empty or
			// one-character pattern keep theirs and use no number.
			if(element.data.toUpperCase().equals("P"))
			{
				element.data = "LI";

				if(element.pattern.length() != 0 && element.pattern.length() != 1)
				{
					String pattern = "";
					int val = index++;

					// An unrecognised type still consumes a number and replaces the pattern with
					// an empty string.
					if(type.equals("disc"))
					{
						pattern = "\u25CF "; //검은색 동그라미
					}
					else if(type.equals("square"))
					{
						pattern = "\u25A0 "; //검은색 사각형
					}
					else if(type.equals("circle"))
					{
						pattern = "\u25CB "; //하얀색 동그라미
					}
					else if(type.equals("1"))
					{
						pattern = String.format("%d. ", val);
					}
					else if(type.equals("A"))
					{
						// Writes val in base 26 with digits A to Z and no zero digit, prepending
						// one letter per step. A remainder of 0 becomes Z and borrows 1 from the
						// quotient. For example, 1 gives "A", 26 gives "Z", and 28 gives "AB" (28
						// becomes B with quotient 1, and 1 becomes A).
						while(true)
						{
							int num = val / 26;
							int n = val % 26;

							if(n == 0)
							{
								num--;
								n = 26;
							}

							pattern = String.format("%c%s", n + 'A' - 1, pattern);

							if(num == 0)
								break;

							val = num;
						}

						pattern += ". ";
					}
					else if(type.equals("a"))
					{
						// Same base-26 lettering in lower case; for example, 27 gives "aa".
						while(true)
						{
							int num = val / 26;
							int n = val % 26;

							if(n == 0)
							{
								num--;
								n = 26;
							}

							pattern = String.format("%c%s", n + 'a' - 1, pattern);

							if(num == 0)
								break;

							val = num;
						}

						pattern += ". ";
					}
					else if(type.equals("I"))
					{
						// toRoman's second argument is the only difference between the "I" and "i"
						// types.
						pattern = toRoman(val, true) + ". ";
					}
					else if(type.equals("i"))
					{
						pattern = toRoman(val, false) + ". ";
					}

					element.pattern = pattern;
				}
			}
			else if(element.data.toUpperCase().equals("TABLE"))
			{
				//표의 각 행 앞에 번호용 셀을 하나씩 끼워 넣는다
				int rowIndex = 0;
				Iterator<LayoutElement> iter = element.children.iterator();

				// Each child of the table is treated as a row. Its existing cells move one column
				// right and a number cell is inserted at column 0. That cell spans one row and one
				// column, has topIndex set to the row's ordinal and width htmlBlock.margin, and
				// receives no number text here.
				while(iter.hasNext())
				{
					LayoutElement child = iter.next();

					for(LayoutElement cell : child.children)
						cell.leftIndex++;

					LayoutElement newRow = new LayoutElement(newOryginStyle);
					newRow.data = "TD";
					newRow.leftIndex = 0;
					newRow.topIndex = (short) rowIndex++;
					newRow.bottomIndex = 1;
					newRow.rightIndex = 1;
					newRow.width = htmlBlock.margin;

					child.children.add(0, newRow);
				}
			}
		}
	}
}
