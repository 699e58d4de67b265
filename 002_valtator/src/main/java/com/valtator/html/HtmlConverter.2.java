package com.valtator.html;
import ai.org.jsoup.nodes.Node;

import com.valtator.manager.AIBorderShape;
import com.valtator.manager.AIFunction;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.TextParagraph;
import com.valtator.manager.TextRun;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Builds a ReportCell tree from a parsed HTML node tree, registering paragraph and object styles
 * in box.styleInfo and using their indexes as the cells' kind.
 */
public final class HtmlConverter {
	private AIreqres pipe;
	private Logger log;
	private Vector<ReportCell> itemVector;
	private String bodyText;
	private String token;
	private AIHtmlBlock box;
	private Map<String, Integer> styleIndexCache;
	private double devicePixels;
	/**
	 * Bit 0x2 enables align attributes, 0x100 background colors and 0x200 the border attribute.
	 * When zero, no style records are added and cells keep the style index they were given.
	 */
	private int cssApplicationFlags;

	private int fontSizeCache;
	private int imageScaleCache;
	private int rowOffset;
	/**
	 * Holds "THEAD", "TFOOT", "TBODY" or "TH" while rows or cells of that element are parsed, and
	 * "" otherwise.
	 */
	private String styleText;
	/**
	 * The open "P" cell that text, fonts, spans and breaks append to. Every block element clears
	 * it so following text starts a new cell.
	 */
	private ReportCell itemPointer;
	private List<CssStyle> styleRuleCache;
	/**
	 * Number of hidden cells seen before the first visible cell of a row. The next visible cell
	 * adds it to its column span and resets it to 0.
	 */
	private int tableIndex = 0;

	/**
	 * Converts the children of a paragraph-like node into cells under parentItem, grouping runs of
	 * inline content into one "P" cell.
	 */
	private void applyCellStyle(Node sourceNode, ReportCell parentItem,
			int styleIndex, AIObjectStyle baseStyle) {
		if (isHidden(sourceNode)) {
			return;
		}
		AIObjectStyle styleRecord = new AIObjectStyle(baseStyle);
		if (this.cssApplicationFlags != 0) {
			if ((this.cssApplicationFlags & 0x2) == 2) {
				String alignmentValue = sourceNode.attr("align");
				if (!alignmentValue.equals("")) {
					// Values other than left, center and right leave the copied alignment
					// unchanged, but a new paragraph shape is still registered.
					AIParaShape paragraphShape = new AIParaShape(this.box.styleInfo
							.getParaShape(styleRecord.getParaShape()));

					if (alignmentValue.equals("left")) {
						paragraphShape.setAlign(0);
					} else if (alignmentValue.equals("center")) {
						paragraphShape.setAlign(1);
					} else if (alignmentValue.equals("right")) {
						paragraphShape.setAlign(2);
					}

					int shapeIndex = this.box.styleInfo
							.addParaShape(paragraphShape);
					styleRecord.setParaShape(shapeIndex);
				}
			}
			applyStyle(sourceNode, styleRecord, false);
			styleIndex = this.box.styleInfo.addObjectStyle(styleRecord);
		}

		List<Node> childList = sourceNode.childNodes();
		String textBuffer = "";

		for (Node childNode : childList) {
			Node child = childNode;
			String nodeText = child.nodeName();

			// Nodes whose text is a single space are dropped, so whitespace between tags produces
			// no run.
			if (child.toString().equals(" ")) {
				continue;
			}

			// Pending text is written before the next node is handled. Runs keep document order,
			// and the buffer never holds more than one text node.
			if (textBuffer.length() != 0) {
				if (this.itemPointer == null) {
					this.itemPointer = new ReportCell(styleIndex);
					this.itemPointer.note = "P";
					parentItem.children.add(this.itemPointer);
				}

				TextRun charDescriptor = appendCharRun(styleRecord,
						this.itemPointer);

				charDescriptor.appendText(textBuffer);
				textBuffer = "";
			}
			if (nodeText.toUpperCase().equals("P")) {
				this.itemPointer = null;
				applyCellStyle(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("TABLE")) {
				this.itemPointer = null;
				applyTextStyle(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("IMG")) {
				this.itemPointer = null;
				ReportCell imageCell = new ReportCell(styleIndex);
				imageCell.note = "IMG";
				loadImage(child, imageCell, null);
				parentItem.children.add(imageCell);
			} else if (nodeText.toUpperCase().equals("DIV")) {
				this.itemPointer = null;
				convertDivContent(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("DL")) {
				this.itemPointer = null;
				renderDefinitionList(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("OL")) {
				this.itemPointer = null;
				renderOrderedList(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("UL")) {
				this.itemPointer = null;
				renderUnorderedList(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("DT")) {
				this.itemPointer = null;
				processDefinitionTerm(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("LI")) {
				this.itemPointer = null;
				convertListItem(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("DD")) {
				this.itemPointer = null;
				processDefinitionDescription(child, parentItem, styleIndex, styleRecord);
			} else if (nodeText.toUpperCase().equals("H1")
					|| nodeText.toUpperCase().equals("H2")
					|| nodeText.toUpperCase().equals("H3")
					|| nodeText.toUpperCase().equals("H4")
					|| nodeText.toUpperCase().equals("H5")
					|| nodeText.toUpperCase().equals("H6")) {
				this.itemPointer = null;
				convertHeading(child, parentItem, styleIndex, styleRecord);
			} else {
				// Inline content needs an open paragraph cell; one is created and appended to
				// parentItem the first time it is needed.
				if (this.itemPointer == null) {
					this.itemPointer = new ReportCell(styleIndex);
					this.itemPointer.note = "P";
					parentItem.children.add(this.itemPointer);
				}

				if (nodeText.toUpperCase().equals("FONT")) {
					processFont(child, parentItem, styleIndex, styleRecord);
				} else if (nodeText.toUpperCase().equals("SPAN")) {
					processSpan(child, parentItem, styleIndex, styleRecord);
				} else if (nodeText.toUpperCase().equals("BR")) {
					// A break marks the last paragraph as wrapped and opens a new one. If the cell
					// has no paragraph yet, an empty one is added first so the break still
					// produces a line.
					if (this.itemPointer.items.isEmpty()) {
						TextParagraph paragraphItem = new TextParagraph();
						this.itemPointer.items.add(paragraphItem);
					}
					TextParagraph paragraphItem = this.itemPointer.items
							.get(this.itemPointer.items.size() - 1);

					paragraphItem.setWrapped(true);
					paragraphItem = new TextParagraph();
					this.itemPointer.items.add(paragraphItem);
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

		if (textBuffer.length() != 0) {
			if (this.itemPointer == null) {
				this.itemPointer = new ReportCell(styleIndex);
				this.itemPointer.note = "P";
				parentItem.children.add(this.itemPointer);
			}

			TextRun textRun = appendCharRun(styleRecord, this.itemPointer);
			textRun.appendText(textBuffer);
		}

		trimTrailingBreak(this.itemPointer);

		// Drops the paragraph cell if it ended up empty. This removes parentItem's last child,
		// which must still be itemPointer.
		if (this.itemPointer != null && this.itemPointer.items.size() == 0) {
			parentItem.children.remove(parentItem.children.size() - 1);
		}

		// Inside a table cell the paragraph cell stays open, so text following this node continues
		// in it.
		if (!parentItem.note.equals("TD"))
			this.itemPointer = null;
	}

	/**
	 * Converts a TABLE node into a "TABLE" cell whose children are "TR" cells. COL widths go into
	 * labels, width into leftOffset and alignment into depth.
	 */
	private void applyTextStyle(Node sourceNode, ReportCell parentItem,
			int styleIndex, AIObjectStyle baseStyle)  {
	  	if (isHidden(sourceNode)) {
			return;
		}
		sourceNode.attr("class");
		boolean isNeedAddP = false;
		ReportCell tableItem = null;
		// A table that opens a cell or directly follows another table gets an empty "P" spacer
		// before it. Its colSpan is half the box margin, rounded: a margin of 7 gives 4.
		if ((parentItem.note.toUpperCase().equals("TD"))
				&& ((parentItem.children.isEmpty())
						|| (parentItem.children.lastElement().note
								.toUpperCase().equals("TABLE")))) {
			isNeedAddP = true;
			tableItem = new ReportCell(parentItem.kind);
			tableItem.note = "P";
			tableItem.colSpan = (int) Math.round(this.box.margin * 0.5D);
			parentItem.children.add(tableItem);
		}

		ReportCell captionItem = new ReportCell(styleIndex);
		captionItem.note = "TABLE";
		parentItem.children.add(captionItem);
		captionItem.labels = new ArrayList<String>();
		String attributeValue = sourceNode.attr("width");
		if (!attributeValue.equals("")) {
			captionItem.leftOffset = parseLength(attributeValue);
		}

		Map<String, String> styleMap = new HashMap<String, String>();
		attributeValue = sourceNode.attr("OLDSTYLE");
		if (!attributeValue.equals("")) {
			// Each entry must split into exactly one name and one value, so an entry whose value
			// contains ':' is skipped. A width here overrides the width attribute.
			String[] styleArray = attributeValue.split(";");
			for (int i = 0; i < styleArray.length; i++) {
				String s = styleArray[i];
				String[] dcfine = s.split(":");
				if (dcfine.length != 2) {
					continue;
				}
				styleMap.put(dcfine[0].trim().toLowerCase(),
						dcfine[1].trim());
			}
			String widthStyle = styleMap.get("width");
			if (widthStyle != null) {
				captionItem.leftOffset = parseLength(widthStyle);
			}
		}
		// rules="all" is turned into border="1" on the node itself, before the border flag reads
		// it.
		attributeValue = sourceNode.attr("rules");
		if ((!attributeValue.equals(""))
				&& (attributeValue.toLowerCase().equals("all"))) {
			sourceNode.attr("border", "1");
		}

		AIObjectStyle styleRecord = new AIObjectStyle(baseStyle);
		if (this.cssApplicationFlags != 0) {
			if ((this.cssApplicationFlags & 0x200) == 512) {
				attributeValue = sourceNode.attr("border");

				if (!attributeValue.equals("")) {
					applyInlineStyle("border=" + attributeValue, styleRecord, true);
				}

			}

			if ((this.cssApplicationFlags & 0x100) == 256) {
				int cachedColor = parseColor(styleRecord.getFillColor(),
						styleMap.get("background-color"));
				styleRecord.setFillColor(cachedColor);
			}

			if ((this.cssApplicationFlags & 0x2) == 2) {
				attributeValue = sourceNode.attr("align");

				if (!attributeValue.equals("")) {
					// depth holds table alignment: 0 left, 1 center, 2 right, and 0 for any other
					// value.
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
			applyStyle(sourceNode, styleRecord, true);
			// Rows and cells receive captionItem.kind. They start from the table's registered
			// style when flags are set and from styleIndex otherwise.
			captionItem.kind = this.box.styleInfo.addObjectStyle(styleRecord);

		}

		List<Node> nodeList = sourceNode.childNodes();
		String textBuffer = "";

		for (Node node : nodeList) {
			Node currentNode = node;
			String nodeTag = currentNode.nodeName();

			if (currentNode.toString().equals(" ")) {
				continue;
			}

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
				// Children of THEAD, TFOOT and TBODY are treated as rows, with styleText naming
				// the section while they are parsed.
				this.styleText = nodeTag.toUpperCase();
				List<Node> tempNodeList = currentNode.childNodes();
				for (Node tempNode : tempNodeList) {
					Node tempCurrentNode = tempNode;
					if (tempCurrentNode.toString().equals(" ")) {
						continue;
					}
					parseTableRow(tempCurrentNode, captionItem,
							captionItem.kind, styleRecord);
				}
				this.styleText = "";
			} else {
				convertInline(currentNode, captionItem, captionItem.kind,
						styleRecord);
			}
		}
		layoutGrid(captionItem);
		// An empty table is removed, and so is the spacer added before it. Both removals take the
		// last child, which is the table and then the spacer.
		if (captionItem.children.size() == 0) {
			parentItem.children.remove(parentItem.children.size() - 1);
			if (isNeedAddP) {
				parentItem.children.remove(parentItem.children.size() - 1);
			}
		}
	}

	/**
	 * Adds a "TR" cell. The row's own style is not registered; it only reaches the cells as their
	 * base style. Children other than TD and TH are ignored.
	 */
	private void parseTableRow(Node sourceNode, ReportCell parentItem,
			int styleIndex, AIObjectStyle baseStyle)  {
		if (isHidden(sourceNode)) {
			return;
		}

		ReportCell rowItem = new ReportCell(styleIndex);
		rowItem.note = "TR";
		parentItem.children.add(rowItem);
		AIObjectStyle styleRecord = new AIObjectStyle(baseStyle);
		if (this.cssApplicationFlags != 0) {
			if ((this.cssApplicationFlags & 0x100) == 256) {
				String colorAttr;
				if ((colorAttr = sourceNode.attr("bgcolor")) != null) {

					int fillColor = parseColor(-1, colorAttr);
					styleRecord.setFillColor(fillColor);
				}
			}
			applyStyle(sourceNode, styleRecord, true);
		}

		List<Node> nodeList = sourceNode.childNodes();
		for (Node childNode : nodeList) {
			Node child = childNode;
			String nodeText = child.nodeName();

			if (child.toString().equals(" ")) {
				continue;
			}

			if (nodeText.toUpperCase().equals("TD")) {
				this.itemPointer = null;
				parseTableCell(child, rowItem, rowItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("TH")) {
				this.itemPointer = null;
				// styleText is "TH" while a header cell is parsed and "" afterwards, replacing any
				// section name.
				this.styleText = nodeText.toUpperCase();
				parseTableCell(child, rowItem, rowItem.kind, styleRecord);
				this.styleText = "";
			}
		}
	}

	/**
	 * Converts a TD or TH node into a "TD" cell with its span, size, fill, background image and
	 * content.
	 */
	private void parseTableCell(Node sourceNode, ReportCell parentItem,
			int styleIndex, AIObjectStyle baseStyle)
			 {
		String attributeValue = sourceNode.attr("OLDSTYLE");
		// The test is a plain substring match on the style text, so "display: none" with a space
		// does not hide the cell.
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

		ReportCell cellItem = new ReportCell(styleIndex);
		cellItem.note = "TD";
		parentItem.children.add(cellItem);
		AIObjectStyle styleRecord = new AIObjectStyle(baseStyle);

		// Borders of the base style that are not marked as inherited are reset to shape 0, so the
		// table's or row's own borders are not copied onto each cell.
		AIBorderShape topBorderShape = this.box.styleInfo
				.getBorderShape(styleRecord.getTopBorderShape());
		if (!topBorderShape.getInheritance()) {
			styleRecord.setTopBorderShape(0);
		}

		AIBorderShape bottomBorderShape = this.box.styleInfo
				.getBorderShape(styleRecord.getBottomBorderShape());
		if (!bottomBorderShape.getInheritance()) {
			styleRecord.setBottomBorderShape(0);
		}

		AIBorderShape leftBorderShape = this.box.styleInfo
				.getBorderShape(styleRecord.getLeftBorderShape());
		if (!leftBorderShape.getInheritance()) {
			styleRecord.setLeftBorderShape(0);
		}

		AIBorderShape rightBorderShape = this.box.styleInfo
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
				String[] dcfine = s.split(":");
				if (dcfine.length != 2) {
					continue;
				}
				styleMap.put(dcfine[0].trim().toLowerCase(),
						dcfine[1].trim());
			}
		}
		// The height attribute is stored in colSpan and the width in leftOffset. A width in the
		// style attribute overrides the width attribute.
		cellItem.colSpan = parseLength(sourceNode.attr("height"));
		cellItem.leftOffset = parseLength(sourceNode.attr("width"));
		if (styleMap.get("width") != null) {
			cellItem.leftOffset = parseLength(styleMap.get("width"));
		}

		if (this.cssApplicationFlags != 0) {
			if (((this.cssApplicationFlags & 0x100) == 256)) {
				// A background-color in the style attribute wins. parseColor returning -1 means
				// there was none, and the bgcolor attribute is used with the inherited fill as
				// default.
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
			if (((this.cssApplicationFlags & 0x2) == 2)
					&& ((attributeValue = sourceNode.attr("align")).equals("") == false)) {
				AIParaShape aiParaShape = new AIParaShape(this.box.styleInfo
						.getParaShape(styleRecord.getParaShape()));

				
				if ( attributeValue.equals("left"))
					aiParaShape.setAlign(0);
				else if ( attributeValue.equals("center"))
					aiParaShape.setAlign(1);
				else if (  attributeValue.equals("right"))
					aiParaShape.setAlign(2);
				int newParaShape = this.box.styleInfo.addParaShape(aiParaShape);
				styleRecord.setParaShape(newParaShape);
			}
			applyStyle(sourceNode, styleRecord, true);
			String backgroundUrl;
				// cellItem.parent holds the background image. It is dropped when loadImage leaves
				// its text empty; otherwise the fill color is set to -1.
				if ((backgroundUrl = styleMap.get("background-image")) != null) {
				cellItem.parent = new ReportCell(styleIndex);
				loadImage(null, cellItem.parent, backgroundUrl);
				if (cellItem.parent.text.length() == 0)
					cellItem.parent = null;
				else
					styleRecord.setFillColor(-1);
			}
		}

		// The background attribute is only read when no style image was loaded. It is checked even
		// when flags are zero, though the cleared fill is then never registered.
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
	

		if (this.cssApplicationFlags != 0) {

			cellItem.kind = this.box.styleInfo.addObjectStyle(styleRecord);

		}

		// A colspan of 0 becomes 1, then hidden cells from the start of the row are added. Two
		// hidden cells followed by colspan="2" give endCol 4.
		cellItem.endCol = ((short) AIFunction.atoi(sourceNode.attr("colspan")));
		if (cellItem.endCol == 0)
			cellItem.endCol = 1;
		cellItem.endCol += this.tableIndex;
		this.tableIndex = 0;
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
				if (this.itemPointer == null) {
					this.itemPointer = new ReportCell(cellItem.kind);
					this.itemPointer.note = "P";
					cellItem.children.add(this.itemPointer);
				}

				TextRun charStyle = appendCharRun(styleRecord, this.itemPointer);

				charStyle.appendText(textBuffer);
				textBuffer = "";
			}
			if (nodeText.toUpperCase().equals("P")) {
				// A P in an open paragraph cell starts on a new line: the last paragraph is
				// wrapped and a new one added before the P is converted.
				if (this.itemPointer != null) {
					if (this.itemPointer.items.isEmpty()) {
						TextParagraph newParagraph = new TextParagraph();
						this.itemPointer.items.add(newParagraph);
					}
					TextParagraph lastParagraph = this.itemPointer.items
							.get(this.itemPointer.items.size() - 1);

					lastParagraph.setWrapped(true);
					TextParagraph newWrappedParagraph = new TextParagraph();
					this.itemPointer.items.add(newWrappedParagraph);
				}

				applyCellStyle(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("TABLE")) {
				this.itemPointer = null;

				String paddingStr = currentNode.attr("OLDSTYLE");
				// The cell's styleMap is cleared and reused for the nested table; the cell's own
				// entries are not read after this point.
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
					// A margin-top of any value on a nested table adds a fresh "P" cell with a
					// wrapped empty paragraph and a new one before the table. Because that cell
					// then comes last, applyTextStyle adds no spacer.
					if ((paddingStr = styleMap.get("margin-top")) != null) {
						if (this.itemPointer == null) {
							this.itemPointer = new ReportCell(cellItem.kind);
							this.itemPointer.note = "P";
							cellItem.children.add(this.itemPointer);
						}
						if (this.itemPointer.items.isEmpty()) {
							TextParagraph newParagraph = new TextParagraph();
							this.itemPointer.items.add(newParagraph);
						}
						TextParagraph lastParagraph = this.itemPointer.items
								.get(this.itemPointer.items.size() - 1);

						lastParagraph.setWrapped(true);
						TextParagraph newWrappedParagraph = new TextParagraph();
						this.itemPointer.items.add(newWrappedParagraph);
					}

				}
				this.itemPointer = null;
				applyTextStyle(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("IMG")) {
				this.itemPointer = null;
				ReportCell imageItem = new ReportCell(cellItem.kind);
				imageItem.note = "IMG";
				loadImage(currentNode, imageItem, null);
				cellItem.children.add(imageItem);
			} else if (nodeText.toUpperCase().equals("DIV")) {
				this.itemPointer = null;
				convertDivContent(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("DL")) {
				this.itemPointer = null;
				renderDefinitionList(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("OL")) {
				this.itemPointer = null;
				renderOrderedList(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("UL")) {
				this.itemPointer = null;
				renderUnorderedList(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("DT")) {
				this.itemPointer = null;
				processDefinitionTerm(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("LI")) {
				this.itemPointer = null;
				convertListItem(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("DD")) {
				this.itemPointer = null;
				processDefinitionDescription(currentNode, cellItem, cellItem.kind, styleRecord);
			} else if (nodeText.toUpperCase().equals("H1")
					|| nodeText.toUpperCase().equals("H2")
					|| nodeText.toUpperCase().equals("H3")
					|| nodeText.toUpperCase().equals("H4")
					|| nodeText.toUpperCase().equals("H5")
					|| nodeText.toUpperCase().equals("H6")) {
				this.itemPointer = null;
				convertHeading(currentNode, cellItem, cellItem.kind, styleRecord);
			} else {
				if (nodeText.toUpperCase().equals("FONT")) {
					processFont(currentNode, cellItem, cellItem.kind, styleRecord);
				} else if (nodeText.toUpperCase().equals("SPAN")) {
					processSpan(currentNode, cellItem, cellItem.kind, styleRecord);
				} else if (nodeText.toUpperCase().equals("BR")) {
					if (this.itemPointer == null) {
						this.itemPointer = new ReportCell(cellItem.kind);
						this.itemPointer.note = "P";
						cellItem.children.add(this.itemPointer);
					}
					if (this.itemPointer.items.isEmpty()) {
						TextParagraph newParagraph = new TextParagraph();
						this.itemPointer.items.add(newParagraph);
					}
					TextParagraph lastParagraph = this.itemPointer.items
							.get(this.itemPointer.items.size() - 1);

					lastParagraph.setWrapped(true);
					TextParagraph newWrappedParagraph = new TextParagraph();
					this.itemPointer.items.add(newWrappedParagraph);
				} else {
					if (nodeText.toUpperCase().equals("SUB")
							|| (nodeText.toUpperCase().equals("SUP"))) {
						convertSubSup(currentNode, parentItem, styleIndex, styleRecord);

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

		if (textBuffer.length() != 0) {
			if (this.itemPointer == null) {
				this.itemPointer = new ReportCell(cellItem.kind);
				this.itemPointer.note = "P";
				cellItem.children.add(this.itemPointer);
			}

			TextRun charStyle = appendCharRun(styleRecord, this.itemPointer);

			charStyle.appendText(textBuffer);
		}

		// A cell that ends with a table gets a trailing "P" spacer, using the same colSpan rule as
		// the leading one.
		if ((!cellItem.children.isEmpty())
				&& 
			  (cellItem.children.lastElement().note.toUpperCase().equals("TABLE"))
			) {
			ReportCell tableItem = new ReportCell(cellItem.kind);
			tableItem.note = "P";
			tableItem.colSpan = (int) Math.round(this.box.margin * 0.5D);
			cellItem.children.add(tableItem);
		}
		// The paragraph cell kept open inside this cell is closed here, so the next cell starts
		// its own.
		this.itemPointer = null;
	}

}
