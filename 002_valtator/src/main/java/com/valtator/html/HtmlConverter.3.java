package com.valtator.html;
import ai.org.jsoup.nodes.Node;

import com.valtator.manager.AIBorderShape;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIreqres;
import com.valtator.manager.TextParagraph;
import com.valtator.manager.TextRun;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Converts parsed HTML nodes into ReportCell rows appended to a caller's cell, registering styles
 * in the block's style table.
 */
public final class HtmlConverter {
	private AIreqres reqres;
	private Logger logger;
	private Vector<ReportCell> blocks;
	private String text;
	private AIHtmlBlock block;
	private Map<String, Integer> styleIndexes;
	private double scale;
	private int styleFlags, baseFontSize, imageScalePercent, cellDepth;
	private String tagName;
	/**
	 * This is the paragraph that loose text and inline elements currently append to, shared across
	 * the recursive calls. Null means the next text opens a new paragraph. Block-level children
	 * reset it, so text after them starts fresh.
	 */
	private ReportCell currentBlock;
	private List<CssStyle> pending;
	private int counter = 0;
	
	private void renderDefinitionList(Node node, ReportCell cell, int styleIndex, AIObjectStyle parentStyle) {
		// Hidden nodes are skipped together with all their children.
		if (isHidden(node)) {
			return;
		}

		AIObjectStyle style = new AIObjectStyle(parentStyle);
		// The node's own style is parsed and registered only when styleFlags is nonzero. Otherwise
		// the parent's styleIndex is kept, and the copied style still feeds the runs.
		if (styleFlags != 0) {
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}
		
		String textBuffer = "";
		for (Node child : node.childNodes()) {
			String nodeName = child.nodeName();
			
			// A child whose string form is a single space is skipped entirely, so it neither
			// flushes nor adds text.
			if (!child.toString().equals(" ")) {
				// Buffered text is flushed before the next child is handled, so text and elements
				// keep their document order.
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
					processFont(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("SPAN")) {
					processSpan(child, cell, styleIndex, style);
				}
				else if (nodeName.toUpperCase().equals("BR")) {
					// BR needs an open paragraph. It marks the last text as wrapped and opens a
					// new empty text after it, which becomes the line after the break.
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
					
					// Line breaks inside text nodes are dropped rather than kept, so only BR
					// starts a new line.
					textBuffer = (textBuffer + tmp).replaceAll("&deg;", "°").replaceAll("&middot;", "·").replaceAll("\n", "").replaceAll("\r", "");
				}
				else {
					convertInline(child, cell, styleIndex, style);
				}
			}
		}
		
		// Unlike the list methods, this always appends a run at the end, even when the buffer is
		// empty. It then closes the paragraph for the caller.
		if (currentBlock == null) {
			currentBlock = new ReportCell(styleIndex);
			currentBlock.note = "P";
			cell.children.add(currentBlock);
		}
		
		TextRun textRun = appendCharRun(style, currentBlock);
		textRun.appendText(textBuffer);
		currentBlock = null;
	}

	private void renderOrderedList(Node node, ReportCell cell, int styleIndex, AIObjectStyle parentStyle) {
		if (isHidden(node)) {
			return;
		}

		AIObjectStyle style = new AIObjectStyle(parentStyle);
		if (styleFlags != 0) {
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		int number = 1;
		String type = node.attr("type");
		String keyword;
		if (!type.equals("")) {
			keyword = type;
		}
		else {
			keyword = "1";
		}
		// A non-numeric start attribute makes Integer.parseInt throw NumberFormatException, which
		// is not caught here. Without the attribute, numbering starts at 1.
		String valueString = node.attr("start");
		if (!valueString.equals("")) {
			number = Integer.parseInt(valueString);
		}
		// Rows appended from this index onwards belong to this list and receive markers
		// afterwards.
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
		
		// Trailing text is flushed only if any remains, so an empty list adds no extra row.
		if (textBuffer.length() != 0) {
			if (currentBlock == null) {
				currentBlock = new ReportCell(styleIndex);
				currentBlock.note = "LI";
				cell.children.add(currentBlock);
			}
			TextRun textRun = appendCharRun(style, currentBlock);
			textRun.appendText(textBuffer);
		}

		// Markers are applied only when the list appended at least one row.
		if (sourceRow < cell.children.size()) {
			applyListMarkers(sourceRow, number, keyword, cell);
		}
		currentBlock = null;
	}

	private void applyListMarkers(int sourceRow, int number, String keyword, ReportCell cell) {
		// Marker cells use a style derived from the block's base style, with character height 5
		// and border type 0. One shared border index is used on all four sides.
		AIObjectStyle style = new AIObjectStyle(block.styleInfo.getObjectStyle(block.styleIndex));

		AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(style.getCharShape()));
		charShape.setHeight(5);

		AIBorderShape borderShape = new AIBorderShape(block.styleInfo.getBorderShape(style.getLeftBorderShape()));
		borderShape.setType(0);
		
		style.setCharShape(block.styleInfo.addCharShape(charShape));
		int borderIndex = block.styleInfo.addBorderShape(borderShape);
		style.setLeftBorderShape(borderIndex);
		style.setTopBorderShape(borderIndex);
		style.setRightBorderShape(borderIndex);
		style.setBottomBorderShape(borderIndex);

		int styleIndex = block.styleInfo.addObjectStyle(style);

		// Only rows this list appended, from sourceRow on, are marked. Rows already turned into
		// "LI" by a nested list are skipped here.
		for (int i=sourceRow ; i<cell.children.size() ; i++) {
			ReportCell item = cell.children.get(i);
			if (item.note.toUpperCase().equals("P")) {
				item.note = "LI";

				// A marker is written, and the ordinal advanced, only when the row's format has
				// two or more characters. Other "P" rows are relabelled "LI" but keep their
				// format.
				if (item.format.length() != 0) {
					if (item.format.length() != 1) {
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
							listMarker = String.format("%d. ", ordinal);
						}
						else if (keyword.equals("A")) {
							// Bijective base-26 lettering with no zero digit: a remainder of 0
							// becomes 26 and borrows one from the next place. For example, 26
							// gives "Z", 27 gives "AA" and 52 gives "AZ". Adding 64 to 1..26
							// yields 'A'..'Z'.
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
							// Same bijective base-26 scheme as the "A" branch, but adding 96 to
							// 1..26 yields 'a'..'z'.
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
							listMarker = toRomanOrAlpha(ordinal, true) + ". ";
						}
						else if (keyword.equals("i")) {
							listMarker = toRomanOrAlpha(ordinal, false) + ". ";
						}
						item.format = listMarker;
					}
				}
			}
			else if (item.note.toUpperCase().equals("TABLE")) {
				// shift every row's cells right and insert a marker cell at the front
				int col = 0;
				for (ReportCell tableRow : item.children) {
					for (ReportCell tableItem : tableRow.children) {
						tableItem.sortKey++;
					}

					ReportCell marker = new ReportCell(styleIndex);
					marker.note = "TD";
					marker.sortKey = 0;
					marker.startCol = (short)col++;
					marker.endRow = 1;
					marker.endCol = 1;
					// Marker cells get a left offset of 1.6 times the block font size; a font size
					// of 10 gives 16.
					marker.leftOffset = (int)Math.round(block.fontSize * 1.6);

					tableRow.children.add(0, marker);
				}
			}
		}
	}

	/**
	 * Returns a Roman numeral in upper or lower case.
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
		
		// Each decimal place maps to its own one, five and ten symbols, and thousands are repeated
		// M's. For example, 1994 becomes M, CM, XC and IV, giving "MCMXCIV".
		String digitStr = String.format("%d", number);
		for (int i=0 ; i<digitStr.length() ; i++) {
			int digit = Integer.parseInt(digitStr.substring(i, i+1));
			int floor = digitStr.length()-i-1;
			
			if (floor > 2) {
				// At floor 3 the loop runs digit times, because 10^0 is 1.
				for (int j=0 ; j<digit*Math.pow(10, floor-3) ; j++) {
					result += romanNumbers.get(2).substring(2, 3);
				}
			}
			else {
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

	private void renderUnorderedList(Node node, ReportCell cell, int styleIndex, AIObjectStyle parentStyle) {
		if (isHidden(node)) {
			return;
		}

		AIObjectStyle style = new AIObjectStyle(parentStyle);
		if (styleFlags != 0) {
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		String type = node.attr("type");
		String keyword;
		if (!type.equals("")) {
			keyword = type;
		}
		else {
			keyword = "disc";
		}
		// Rows appended from this index onwards belong to this list and receive bullets
		// afterwards.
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

		if (sourceRow < cell.children.size()) {
			// The ordinal passed is 0, since the bullet keywords ignore it.
			applyListMarkers(sourceRow, 0, keyword, cell);
		}
		currentBlock = null;
	}
	
	/**
	 * Removes the empty text left by a trailing BR and clears the wrap flag on the text before it.
	 * For example, ["abc" wrapped, ""] becomes ["abc"]. Cells with fewer than two texts, or null,
	 * are left unchanged.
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
}
