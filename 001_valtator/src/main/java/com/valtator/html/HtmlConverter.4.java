/*
 * Turns a parsed HTML node tree into layout blocks and then into rows of cells with sizes. The
 * list and heading converters walk a node's children and gather inline text into the shared
 * currentBlock field. Block-level children are handed to other converters. Styles are copied,
 * changed and registered in htmlBlock.styleInfo, and elements refer to them by the returned index.
 * buildTableRows turns top-level elements into rows in htmlBlock.vtDataRow, with a parallel type
 * in vtRowType. computeRowHeights then reads those rows to fill vtRowHeight and set the print
 * range. computeColumnLayout places table cells on a row and column grid from their spans.
 */
package com.valtator.html;
import ai.org.jsoup.nodes.Node;
import ai.org.jsoup.nodes.TextNode;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import com.valtator.manager.Paragraph;
import com.valtator.manager.TextRun;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public final class HtmlConverter {
	
	private AIreqres request;

	private Logger logger;

	private String documentScope;

	private AIHtmlBlock htmlBlock;

	private String data;

	private double scale;

	/**
	 * Bit flags. Any nonzero value makes the converters apply CSS and register a derived object
	 * style; in processHeading, bit 4 scales heading sizes and bit 16 makes headings bold.
	 */
	private int flags; // 변환 플래그 값

	/**
	 * Percentage applied to the base heading sizes in processHeading; 100 keeps them unchanged.
	 */
	private int deltaHeight;

	private int indentLevel;

	private int indentWidth;

	private String bulletStyle;

	/**
	 * Block that receives inline text and line breaks. It is shared by the converters, and setting
	 * it to null makes the next text open a new block.
	 */
	private LayoutElement currentBlock;

	private Map<String, Integer> cssColors;

	private Vector<LayoutElement> rootBlocks;

	private List<CssRule> cssRules;

	private int counter = 0;

	// converts a number to roman numerals, in upper or lower case
	private static String toRoman(int number, boolean upperCase) {
		// Builds the numeral one decimal digit at a time, from the most significant digit. Each
		// place uses its one, five and ten symbols. For example, 1994 gives M, then CM from "CDM",
		// XC from "XLC" and IV from "IVX", so the result is MCMXCIV. A zero digit adds nothing.
		String result = "";
		Vector<String> symbols = new Vector<String>();
		if (upperCase) {
			symbols.add("IVX");
			symbols.add("XLC");
			symbols.add("CDM");
		} else {
			symbols.add("ivx");
			symbols.add("xlc");
			symbols.add("cdm");
		}
		String digits = String.format("%d", Integer.valueOf(number));
		for (int pos = 0; pos < digits.length(); pos++) {
			int digit = Integer.parseInt(digits.substring(pos, pos + 1));
			int place = digits.length() - pos - 1;
			// Digits above the hundreds place repeat M digit times 10^(place-3). A four-digit 3000
			// therefore gives MMM.
			if (place > 2) {
				// thousands and above are written as repeated M
				for (int count = 0; count < digit * Math.pow(10.0, place - 3); count++) {
					result = result + symbols.get(2).substring(2, 3);
				}
			} else if (digit == 1) {
				result = result + symbols.get(place).substring(0, 1);
			} else if (digit == 2) {
				result = result + symbols.get(place).substring(0, 1);
				result = result + symbols.get(place).substring(0, 1);
			} else if (digit == 3) {
				result = result + symbols.get(place).substring(0, 1);
				result = result + symbols.get(place).substring(0, 1);
				result = result + symbols.get(place).substring(0, 1);
			} else if (digit == 4) {
				result = result + symbols.get(place).substring(0, 1);
				result = result + symbols.get(place).substring(1, 2);
			} else if (digit == 5) {
				result = result + symbols.get(place).substring(1, 2);
			} else if (digit == 6) {
				result = result + symbols.get(place).substring(1, 2);
				result = result + symbols.get(place).substring(0, 1);
			} else if (digit == 7) {
				result = result + symbols.get(place).substring(1, 2);
				result = result + symbols.get(place).substring(0, 1);
				result = result + symbols.get(place).substring(0, 1);
			} else if (digit == 8) {
				result = result + symbols.get(place).substring(1, 2);
				result = result + symbols.get(place).substring(0, 1);
				result = result + symbols.get(place).substring(0, 1);
				result = result + symbols.get(place).substring(0, 1);
			} else if (digit == 9) {
				result = result + symbols.get(place).substring(0, 1);
				result = result + symbols.get(place).substring(2, 3);
			}
		}
		return result;
	}

	private static String textOf(Node node) {
		// The cast requires a text node, and callers reach this only for children named "#text".
		return ((TextNode) node).text();
	}

	private void processUnorderedList(Node node, LayoutElement parentLayout, int styleIndex,
			AIObjectStyle parentAIObjectStyle) {
		// Removes a trailing break left in the previous block before the list starts, so the list
		// does not begin after an empty line.
		trimTrailingEmptyLine(currentBlock);

		currentBlock = null;

		if (isHidden(node))
			return;

		AIObjectStyle objectStyle = new AIObjectStyle(parentAIObjectStyle);

		if (flags != 0) {
			applyCssStyle(null, node, objectStyle, false);
			int styleIndex2 = htmlBlock.styleInfo.addObjectStyle(objectStyle);
			styleIndex = styleIndex2;
		}

		// This local default of "disc" hides the field of the same name and is replaced by a
		// non-empty type attribute.
		String bulletStyle = "disc";
		String type = node.attr("type");
		if (!type.equals("")) {
			bulletStyle = type;
		}

		String accumulatedText = "";

		// Remembers how many children the parent had, so numbering later touches only the blocks
		// this list adds.
		int indexLF = parentLayout.children.size();
		List<Node> children = node.childNodes();
		for (Node child : children) {
			Node listItem = child;
			String itemLabel = listItem.nodeName();
			
			String sbText = listItem.toString();
			// Whitespace-only nodes and comments are skipped, so they neither flush text nor split
			// blocks.
			if (sbText.equals(" ") || ("#comment".equals(itemLabel)))
				continue;
			// Text gathered from earlier "#text" children is written out before the next child is
			// handled. This keeps it in document order, ahead of whatever that child adds.
			if (accumulatedText.length() != 0) {
				if (currentBlock == null) {
					currentBlock = new LayoutElement(styleIndex);
					currentBlock.data = "LI";

					parentLayout.children.add(currentBlock);
				}

				TextRun run = getOrCreateTextRun(objectStyle, currentBlock);

				run.appendText(accumulatedText);
				accumulatedText = "";
			}
			// Block-level children clear currentBlock before their converter runs, so text after
			// them opens a new LI block. FONT, SPAN, SUB and SUP leave it unchanged, so inline
			// markup stays in the same block.
			if (itemLabel.toUpperCase().equals("LI")) {
				currentBlock = null;

				convertListItem(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("P")) {
				currentBlock = null;

				convertChildren(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("TABLE")) {
				currentBlock = null;

				convertTable(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("IMG")) {
				currentBlock = null;

				LayoutElement imageElement = new LayoutElement(styleIndex);
				imageElement.data = "IMG";
				boolean bOk = addImage(listItem, imageElement, null);
				if (bOk)
					parentLayout.children.add(imageElement);
			} else if (itemLabel.toUpperCase().equals("DIV")) {
				currentBlock = null;

				convertNode(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("DL")) {
				currentBlock = null;

				processDefinitionList(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("OL")) {
				currentBlock = null;

				processOrderedList(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("UL")) {
				currentBlock = null;

				processUnorderedList(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("DT")) {
				currentBlock = null;

				convertDefinitionTerm(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("DD")) {
				currentBlock = null;

				convertDefinitionDesc(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("H1") || itemLabel.toUpperCase().equals("H2")
					|| itemLabel.toUpperCase().equals("H3") || itemLabel.toUpperCase().equals("H4")
					|| itemLabel.toUpperCase().equals("H5") || itemLabel.toUpperCase().equals("H6")) {
				currentBlock = null;

				processHeading(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("FONT")) {
				convertFont(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("SPAN")) {
				convertSpan(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("BR")) {				
				// A break makes sure a block and a paragraph exist. It then marks the last
				// paragraph as ended by a line feed and opens an empty paragraph for the text that
				// follows.
				if(currentBlock == null) {
					currentBlock = new LayoutElement(styleIndex);
					currentBlock.data = "LI";
					parentLayout.children.add(currentBlock);
				}
				if(currentBlock.elements.isEmpty()) {
					Paragraph paragraph = new Paragraph();
					currentBlock.elements.add(paragraph);
				}
				Paragraph paragraph = currentBlock.elements
				   		.get(currentBlock.elements.size() - 1);
				paragraph.setEnabled(true);
				currentBlock.elements.add(new Paragraph());
			} else if (itemLabel.toUpperCase().equals("SUB") || itemLabel.toUpperCase().equals("SUP")) {
				applySubSuperscript(listItem, parentLayout, styleIndex, objectStyle);
			} else if (itemLabel.toUpperCase().equals("#TEXT")) {
				String value = textOf(listItem);
				accumulatedText = accumulatedText + value;
			} else {
				processNode(listItem, parentLayout, styleIndex, objectStyle);
			}
		}

		// Text after the last non-text child has no later child to trigger the flush, so it is
		// written out here.
		if (accumulatedText.length() != 0) {
			if (currentBlock == null) {
				currentBlock = new LayoutElement(styleIndex);
				currentBlock.data = "LI";

				parentLayout.children.add(currentBlock);
			}

			TextRun run = getOrCreateTextRun(objectStyle, currentBlock);

			run.appendText(accumulatedText);
		}

		if (indexLF < parentLayout.children.size()) {
			applyListNumbering(indexLF, 0, bulletStyle, parentLayout);
		}
		// The list's last block is not carried over into whatever the caller converts next.
		currentBlock = null;
	}

	/**
	 * Undoes one trailing break. When the last paragraph is empty and the one before it was ended
	 * by a break, the break flag is cleared and the empty paragraph is removed. Blocks with zero
	 * or one paragraph are left as they are.
	 */
	private static void trimTrailingEmptyLine(LayoutElement element) {
		if (element != null) {
			int size = element.elements.size();

			if (size > 1) {
				Paragraph paragraph = element.elements.get(size - 1);

				if (paragraph.getText().equals("")) {
					Paragraph previous = element.elements.get(size - 2);

					if (previous.isEnabled()) {
						Paragraph previousLF = previous;
						previousLF.setEnabled(false);

						element.elements.remove(size - 1);
					}
				}
			}
		}
	}

	// assigns row and column positions to the table cells, taking row and column spans into account
	private static void computeColumnLayout(LayoutElement tableElement) {
		// Cells use rightIndex as their column span and bottomIndex as their row span. This method
		// writes topIndex and leftIndex. cellMap is a rows by max grid in which 1 marks an
		// occupied slot.
		Vector<Vector<Integer>> cellMap = new Vector<Vector<Integer>>();
		int r = 0;
		int c = 0;
		int max = 0;

		int count = 0;
		if (!(tableElement.children.isEmpty())) {
			for (LayoutElement row : tableElement.children) {
				int length = 0;

				for (LayoutElement element : row.children) {
					length = length + element.rightIndex;
				}

				// max ends as the largest sum of column spans in any row. count reaches 2 only
				// when rows have different sums, and that enables the widening pass at the end.
				if (length > max) {
					max = length;
					count++;
				} else if (length < max)
					count++;
			}

			for (int i = 0; i < tableElement.children.size(); i++) {
				Vector<Integer> cellIntMap = new Vector<Integer>();
				for (int j = 0; j < max; j++)
					cellIntMap.add(new Integer(0));
				cellMap.add(cellIntMap);
			}
		}

		Iterator<LayoutElement> rowIterator = tableElement.children.iterator();
		while (rowIterator.hasNext()) {
			c = 0;
			LayoutElement tableData = rowIterator.next();

			Iterator<LayoutElement> colIterator = tableData.children.iterator();

			while (colIterator.hasNext()) {
				LayoutElement cell = colIterator.next();
				cell.topIndex = (short) r;
				// The first row places cells left to right by running position. Later rows put
				// each cell in the first free slot, which skips columns already covered by
				// row-spanning cells from above.
				if (r != 0)
					cell.leftIndex = (short) (cellMap.get(r).indexOf(new Integer(0)));
				else
					cell.leftIndex = (short) c;

				c = cell.leftIndex + cell.rightIndex;
				// Marks every slot the cell covers. If a row span runs past the last row, the
				// failed set is caught, bottomIndex is cut to the rows that remain, and the inner
				// loop ends. For example, a span of 3 starting on the last of 2 rows becomes 1.
				for (int j = cell.topIndex; j < cell.topIndex + cell.bottomIndex; j++)
					for (int i = cell.leftIndex; i < cell.leftIndex + cell.rightIndex; i++)
						try {
							cellMap.get(j).set(i, new Integer(1));
						} catch (Exception er) {
							cell.bottomIndex = (short) (cellMap.size() - r);
							break;
						}
			}
			r++;
		}

		// if same width
		if (count > 1) {
			for (LayoutElement element : tableElement.children) {
				LayoutElement tableData = element;

				if (!(tableData.children.isEmpty())) {
					LayoutElement last = tableData.children.lastElement();
					// When a row's last cell ends before max, its span grows by one for each slot
					// from the row's cell count up to max-1 that is still free in that cell's top
					// row.
					if (((last.leftIndex + last.rightIndex) < max)) {
						for (int i = tableData.children.size() + 1; i <= max; i++) {
							if (((Integer) (cellMap.get(last.topIndex).get(i - 1))).intValue() != 1)
								last.rightIndex++;
						}
					}
				}
			}
		}
	}

	private void processHeading(Node node, LayoutElement parentLayout, int styleIndex, AIObjectStyle parentAIObjectStyle) {
		trimTrailingEmptyLine(currentBlock);

		currentBlock = null;

		// The heading works on a copy of the parent style, so size and weight changes stay within
		// the heading.
		AIObjectStyle objectStyle = new AIObjectStyle(parentAIObjectStyle);

		if (flags != 0) {

			AICharShape charShape = new AICharShape(
					htmlBlock.styleInfo.getCharShape(objectStyle.getCharShape()));
			if ((flags & 4) == 4) {// font 크기 변환 설정시
				String label = node.nodeName();
				if (label.toUpperCase().equals("H1")) {
					// The arithmetic is integer, so the division truncates before rounding. With
					// deltaHeight 150, H2 gets 24*150/100 = 36; with deltaHeight 110, H3 gets
					// 1980/100 = 19.
					charShape.setHeight((int) Math.round(32 * deltaHeight / 100));
				} else if (label.toUpperCase().equals("H2")) {
					charShape.setHeight((int) Math.round(24 * deltaHeight / 100));
				} else if (label.toUpperCase().equals("H3")) {
					charShape.setHeight((int) Math.round(18 * deltaHeight / 100));
				} else if (label.toUpperCase().equals("H4")) {
					charShape.setHeight((int) Math.round(16 * deltaHeight / 100));
				} else if (label.toUpperCase().equals("H5")) {
					charShape.setHeight((int) Math.round(14 * deltaHeight / 100));
				} else {
					charShape.setHeight((int) Math.round(12 * deltaHeight / 100));
				}
			}
			if ((flags & 16) == 16) {
				charShape.setBold(true);
			}
			// The changed character shape is registered first, so CSS is applied on top of the
			// heading size and weight. The resulting object style then replaces styleIndex for
			// every child.
			objectStyle.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));

			applyCssStyle(null, node, objectStyle, false);
			int styleIndex2 = htmlBlock.styleInfo.addObjectStyle(objectStyle);
			styleIndex = styleIndex2;
		}

		String accumulatedText = "";

		List<Node> children = node.childNodes();
		for (Node node2 : children) {
			String label = node2.nodeName();
			
			String sbText = node2.toString();
			if (sbText.equals(" ") || ("#comment".equals(label)))
				continue;

			if (accumulatedText.length() != 0) {
				if (currentBlock == null) {
					currentBlock = new LayoutElement(styleIndex);
					currentBlock.data = "P";

					parentLayout.children.add(currentBlock);
				}

				TextRun run = getOrCreateTextRun(objectStyle, currentBlock);

				run.appendText(accumulatedText);
				accumulatedText = "";
			}
			// Unlike the list converter, this method clears currentBlock itself only before DT, LI
			// and DD. After other block children, later text joins whatever block the call leaves
			// in currentBlock.
			if (label.toUpperCase().equals("P")) {
				convertChildren(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("TABLE")) {
				convertTable(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("IMG")) {
				LayoutElement imageElement = new LayoutElement(styleIndex);
				imageElement.data = "IMG";

				boolean bOk = addImage(node2, imageElement, null);
				if (bOk)
					parentLayout.children.add(imageElement);
			} else if (label.toUpperCase().equals("DIV")) {
				convertNode(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("DL")) {
				processDefinitionList(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("OL")) {
				processOrderedList(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("UL")) {
				processUnorderedList(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("DT")) {
				currentBlock = null;

				convertDefinitionTerm(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("LI")) {
				currentBlock = null;

				convertListItem(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("DD")) {
				currentBlock = null;

				convertDefinitionDesc(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("H1") || label.toUpperCase().equals("H2")
					|| label.toUpperCase().equals("H3") || label.toUpperCase().equals("H4")
					|| label.toUpperCase().equals("H5") || label.toUpperCase().equals("H6")) {
				processHeading(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("FONT")) {
				convertFont(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("SPAN")) {
				convertSpan(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("BR")) {
				if(currentBlock == null) {
					currentBlock = new LayoutElement(styleIndex);
					currentBlock.data = "P";
					parentLayout.children.add(currentBlock);
				}
				if(currentBlock.elements.isEmpty()) {
					Paragraph paragraph = new Paragraph();
					currentBlock.elements.add(paragraph);
				}
				Paragraph paragraph = currentBlock.elements
				   		.get(currentBlock.elements.size() - 1);
				paragraph.setEnabled(true);
				currentBlock.elements.add(new Paragraph());
			} else if (label.toUpperCase().equals("SUB") || label.toUpperCase().equals("SUP")) {
				applySubSuperscript(node2, parentLayout, styleIndex, objectStyle);
			} else if (label.toUpperCase().equals("#TEXT")) {
				String value = textOf(node2);
				accumulatedText = accumulatedText + value;
			} else {
				processNode(node2, parentLayout, styleIndex, objectStyle);
			}
		}

		// Text after the last child has no later child to trigger the flush, so it is written out
		// here. The block opened for it is labelled "P", not "LI".
		if (accumulatedText.length() != 0) {
			if (currentBlock == null) {
				currentBlock = new LayoutElement(styleIndex);
				currentBlock.data = "P";
				parentLayout.children.add(currentBlock);
			}

			TextRun run = getOrCreateTextRun(objectStyle, currentBlock);

			run.appendText(accumulatedText);
		}
	}

	/**
	 * Returns the run that new text should go into. It uses the block's last paragraph, creating
	 * one if the block has none. A new run is added only when the paragraph is empty or its last
	 * run has a different character shape. For example, two texts with shape 5 share one run, and
	 * a third with shape 7 starts a new run.
	 */
	private static TextRun getOrCreateTextRun(AIObjectStyle objectStyle, LayoutElement currentBlock) {
		int charShapeIndex = objectStyle.getCharShape();

		Paragraph paragraph = null;

		if (currentBlock.elements.isEmpty()) {
			paragraph = new Paragraph();
			currentBlock.elements.add(paragraph);
		} else {
			paragraph = currentBlock.elements.get(currentBlock.elements.size() - 1);
		}

		if ((paragraph.size() == 0) || (charShapeIndex != paragraph.getRun(paragraph.size() - 1).getStyle())) {
			TextRun run = new TextRun();

			run.setStyle(charShapeIndex);
			// The new run's lineIndex is set from the object style's fill color.
			run.lineIndex = objectStyle.getFillColor();

			paragraph.addRun(run);
		}

		return paragraph.getRun(paragraph.size() - 1);
	}

	/**
	 * Each top-level element of a kind handled below adds rows to htmlBlock.vtDataRow. P, IMG and
	 * LI each add one row and a matching entry in vtRowType, and TABLE elements go to layoutRow.
	 * Elements of any other kind add no row.
	 */
	private void buildTableRows(LayoutElement element) {
		Iterator<LayoutElement> elementIt = element.children.iterator();
		AIObjectStyle objectStyle;
		AIParaShape paraShape;
		AICharShape charShape;

		while (elementIt.hasNext()) {
			LayoutElement curElement = elementIt.next();

			if (curElement.data.toUpperCase().equals("P")) {
				curElement.width = htmlBlock.designWidth;

				Vector<LayoutElement> newRow = new Vector<LayoutElement>();

				newRow.add(curElement);

				htmlBlock.vtDataRow.add(newRow);
				htmlBlock.vtRowType.add(new Integer(0));
			} else if (curElement.data.toUpperCase().equals("TABLE")) {

				layoutRow(curElement);
			} else if (curElement.data.toUpperCase().equals("IMG")) {
                // An image wider than the design width minus a margin on each side is scaled down,
                // keeping its aspect ratio. With designWidth 600 and margin 20 the limit is 560,
                // so 800 by 400 becomes 560 by 280.
                double marginoffset = htmlBlock.margin*2;
				if (curElement.width > htmlBlock.designWidth - marginoffset) {
					curElement.depth = (int) Math.round((double) curElement.depth
							* (htmlBlock.designWidth - marginoffset) / (double) curElement.width);
					curElement.width = (int) Math.round(htmlBlock.designWidth - marginoffset);
				}

				curElement.alignment = 1;
				Vector<LayoutElement> newRow = new Vector<LayoutElement>();

				newRow.add(curElement);

				htmlBlock.vtDataRow.add(newRow);
				htmlBlock.vtRowType.add(new Integer(2));
			} else if (curElement.data.toUpperCase().equals("LI")) {
				// A list item becomes a two-cell row. The first cell holds the bullet or number
				// and uses a derived style: paragraph align 2, no left margin, character height 9
				// and vertical align 1.
				objectStyle = new AIObjectStyle(
						htmlBlock.styleInfo.getObjectStyle(curElement.styleIndex));
				paraShape = new AIParaShape(htmlBlock.styleInfo
						.getParaShape(objectStyle.getParaShape()));
				charShape = new AICharShape(htmlBlock.styleInfo
						.getCharShape(objectStyle.getCharShape()));

				paraShape.setAlign(2);

				paraShape.setLeftMargin(0);

				charShape.setHeight(9);
				objectStyle.setVertAlign(1);

				objectStyle.setParaShape(htmlBlock.styleInfo.addParaShape(paraShape));

				objectStyle.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));

				// cell holding the bullet or number in front of the list item
				LayoutElement numberElement = new LayoutElement(htmlBlock.styleInfo.addObjectStyle(objectStyle));

				numberElement.width = htmlBlock.margin;

				curElement.width = htmlBlock.designWidth - htmlBlock.margin;

				// A non-empty pattern is written into the number cell, and that cell widens from
				// one margin to three. With designWidth 600 and margin 20, the cells are 60 and
				// 540 instead of 20 and 580.
				if (curElement.pattern.length() != 0) {
					// The pattern is written with objectStyle, whose character shape index was
					// just set to the height-9 copy.
					TextRun run = getOrCreateTextRun(objectStyle, numberElement);
					run.appendText(curElement.pattern);

					numberElement.width = htmlBlock.margin * 3;

					curElement.width = htmlBlock.designWidth - (htmlBlock.margin * 3);

				}

				Vector<LayoutElement> newRow = new Vector<LayoutElement>();

				newRow.add(numberElement);
				newRow.add(curElement);

				htmlBlock.vtDataRow.add(newRow);
				htmlBlock.vtRowType.add(new Integer(0));
			}
		}
	}

	private void computeRowHeights() {
		int cellHeight;
		int mergeHeight;
		int dummy;

		Iterator<Vector<LayoutElement>> rowIt = htmlBlock.vtDataRow.iterator();

		Vector<Integer> vecMerge = new Vector<Integer>();

		Vector<Integer> vecHeight = new Vector<Integer>();

		Vector<Integer> vecRow = new Vector<Integer>();

		// Starts every row at height zero, so row heights can only grow from the cells measured
		// below.
		for (int i = 0; i < htmlBlock.vtDataRow.size(); i++) {
			htmlBlock.vtRowHeight.add(new Integer(0));
		}

		for (int curRow = 0; rowIt.hasNext(); curRow++) {
			Vector curVector = (Vector) rowIt.next();

			if (htmlBlock.vtRowType.get(curRow).intValue() == 3) {
				// rows of type 3 take the margin as their height
				htmlBlock.vtRowHeight.set(curRow, new Integer(htmlBlock.margin));
				continue;
			}
			for (int i = 0; i < curVector.size(); i++) {
				// A preset depth, such as that of a scaled image, is used as it is. Only cells
				// with depth 0 are measured.
				if (((LayoutElement) curVector.get(i)).depth == 0) {
					cellHeight = measureElementHeight((LayoutElement) curVector.get(i));
				} else
					cellHeight = ((LayoutElement) curVector.get(i)).depth;

				// Single-row cells raise the row to the tallest cell. Cells spanning several rows
				// are queued with their start row, span and height, because their need can only be
				// judged after the plain rows are known.
				if (((LayoutElement) curVector.get(i)).bottomIndex < 2) {
					if (((Integer) (htmlBlock.vtRowHeight.get(curRow))).intValue() < cellHeight)
						htmlBlock.vtRowHeight.set(curRow, new Integer(cellHeight));
				}
				// if bottom index >= 2, do not need to set row size of row-span cell, but use like a
				// queue
				else {
					vecMerge.add(new Integer(curRow));
					vecRow.add(new Integer(((LayoutElement) curVector.get(i)).bottomIndex));
					vecHeight.add(new Integer(cellHeight));
				}
			}
		}
		// Queued spans are handled in row order, so height added for one span is already counted
		// when a later span sums its rows.
		for (int curMerge = 0; curMerge < vecMerge.size(); curMerge++) {
			mergeHeight = 0;
			for (int curRow = ((Integer) vecMerge.get(curMerge)).intValue(); // current row
					curRow < ((Integer) vecMerge.get(curMerge)).intValue() + vecRow.get(curMerge).intValue(); curRow++) {
				mergeHeight += htmlBlock.vtRowHeight.get(curRow).intValue(); // total height of merge
																	// cell
			}
			if (mergeHeight < vecHeight.get(curMerge).intValue()) {
				// The shortfall is split evenly with integer division, and the last spanned row
				// takes the remainder. A span of 3 that needs 100 over rows of 20 each is short by
				// 40: the first two rows get 13 each and the last gets 14, for a total of 100.
				dummy = (vecHeight.get(curMerge).intValue() - mergeHeight) / vecRow.get(curMerge).intValue();

				for (int curRow = ((Integer) vecMerge.get(curMerge)).intValue(); // current row
						curRow < ((Integer) vecMerge.get(curMerge)).intValue() + vecRow.get(curMerge).intValue(); curRow++) {
					if (curRow == ((Integer) vecMerge.get(curMerge)).intValue()
							+ vecRow.get(curMerge).intValue() - 1) { // last row
						htmlBlock.vtRowHeight.set(curRow, new Integer(htmlBlock.vtRowHeight.get(curRow)
								.intValue()
								+ (vecHeight.get(curMerge).intValue() - mergeHeight - dummy
										* (vecRow.get(curMerge).intValue() - 1))));
					} else { /* normal row */
						htmlBlock.vtRowHeight.set(curRow, new Integer(
								htmlBlock.vtRowHeight.get(curRow).intValue() + dummy));
					}
				}
			}
		}
		// no item case

		if (htmlBlock.vtDataRow.size() == 0) {
			Vector<LayoutElement> newRow = new Vector<LayoutElement>();
			LayoutElement cell = new LayoutElement(htmlBlock.styleIndex);
			cell.label = "";
			cell.width = htmlBlock.designWidth;
			newRow.add(cell);
			htmlBlock.vtRowType.add(new Integer(0));

			htmlBlock.vtDataRow.add(newRow);
			htmlBlock.vtRowHeight.add(new Integer(htmlBlock.designHeight));

			htmlBlock.printStartRow = 0;
			htmlBlock.printEndRow = 1;
		}
		// print all rows
		else {
			htmlBlock.printStartRow = 0;
			htmlBlock.printEndRow = htmlBlock.vtDataRow.size();
		}
	}

}
