package com.valtator.html;

import ai.org.jsoup.nodes.Node;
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
 * Converts jsoup nodes into ReportCell trees. currentBlock is shared by all the process methods,
 * so a nested call can add text to the paragraph cell its caller opened.
 */
public final class HtmlConverter {

	private Logger logger;

	private AIreqres reqres;

	/** cell 리스트 */
	private Vector<ReportCell> blocks;
	private String text;
	/** HTML 블록 */
	private AIHtmlBlock block;

	private Map<String, Integer> styleIndexes;

	private double scale;

	/** Style 지정 정보 */
	private int styleFlags;
	/** 본문 폰트사이즈 */
	private int baseFontSize;
	private int imageScalePercent;

	private int cellDepth;

	private String tagName;

	/** 현재 블럭 처리중인 셀 */
	private ReportCell currentBlock;

	private List<CssStyle> pending;

	private int counter = 0;

	/**
	 * Definition Term 블럭을 처리한다.
	 * @param node Definition Term 태그
	 * @param cell 부모셀
	 * @param styleIndex 스타일 INDEX
	 * @param styleIn 참조할 스타일
	 */

	private void processDefinitionTerm(Node node, ReportCell cell, int styleIndex, AIObjectStyle styleIn)
	{
		if (isHidden(node))
			return;

		// Works on a copy so that changes made for this node never reach the parent's style or its
		// siblings.
		AIObjectStyle style = new AIObjectStyle(styleIn);

		// A new object style is registered only when some style flag is set. Otherwise children
		// keep the caller's styleIndex.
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

			// A child whose whole text is one space is skipped, and it does not flush textBuffer
			// either.
			if (child.toString().equals(" "))
			{
				continue;
			}

			// Pending text is flushed before the next child is handled, so text keeps its order
			// relative to sibling elements. The paragraph cell is created lazily, only once there
			// is text to hold.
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
				// Block-level children clear currentBlock, so any text after them opens a new "P"
				// cell instead of joining the earlier paragraph.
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
				// FONT, SPAN, SUB/SUP and unknown tags leave currentBlock as is, so their text
				// continues the current paragraph.
				processFont(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("SPAN"))
			{
				processSpan(child, cell, styleIndex, style);
			} else if (tagName.toUpperCase().equals("BR"))
			{
				// A BR with no open paragraph still creates one. This way a leading BR produces an
				// empty first line.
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

				// The current last line is marked as wrapped and a new empty line is started. Text
				// that follows goes into that new line.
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

		// Clearing currentBlock on exit means text after the DT element does not join the DT
		// paragraph.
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
		if (isHidden(node))
			return;

		AIObjectStyle style = new AIObjectStyle(styleIn);

		if (styleFlags != 0)
		{
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		// Records where this element's cells begin, so the marker step below can find the first
		// cell it added.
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
			// The bullet is written only on the first added cell. applyListMarkers is then called
			// from that index with an empty marker.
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
		// FONT is not tested with isHidden, unlike the sibling handlers.
		AIObjectStyle style = new AIObjectStyle(styleIn);

		if (styleFlags != 0)
		{
			// The char shape is copied from the inherited one, so attributes this tag does not set
			// keep their inherited values.
			AICharShape charShape = new AICharShape(block.styleInfo.getCharShape(style.getCharShape()));

			// 글자 색 변환
			if ((styleFlags & 0x80) == 0x80)
			{
				String fontColor = node.attr("Color");
				charShape.setFontColor(parseColor(charShape.getFontColor(), fontColor));
			}

			// 글꼴 변환
			if ((styleFlags & 8) == 8)
			{
				String fontName = node.attr("face");
				if (!fontName.equals(""))
				{
					// Only a leading quote triggers quote removal, and then every quote in the
					// value is removed.
					if (fontName.substring(0, 1).equals("\""))
						fontName = fontName.replace("\"", "");
					// Only the first family is kept. For example, "Arial, sans-serif" becomes
					// "Arial". A value that starts with a comma ends up empty and is ignored
					// below.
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

				String fontSize = node.attr("Size");
				if (!fontSize.equals(""))
				{
					// The size attribute gets the "font" suffix before parsing, so parseLength can
					// read it as a font size and not as a plain length.
					int fontSizePt = parseLength(fontSize + "font");

					// The parsed value is scaled by baseFontSize / 100 in integer arithmetic. For
					// example, 120 with baseFontSize 1000 gives 1200. Any fraction is dropped
					// before Math.round is reached.
					charShape.setHeight(Math.round(fontSizePt * baseFontSize / 100));
				}
			}

			// The char shape is registered before applyStyle runs, so anything applyStyle sets on
			// the same style replaces what the FONT attributes set.
			style.setCharShape(block.styleInfo.addCharShape(charShape));

			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		// currentBlock is not cleared at the end of this method, so text after the closing tag
		// continues the same paragraph.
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
		if (isHidden(node))
			return;

		AIObjectStyle style = new AIObjectStyle(styleIn);

		if (styleFlags != 0)
		{
			applyStyle(node, style, false);
			styleIndex = block.styleInfo.addObjectStyle(style);
		}

		// lastTag is set only by IMG and is never reset. Once any image has been seen, trailing
		// whitespace-only text is dropped, even if other tags follow the image.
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

			if (tagName.toUpperCase().equals("P"))
			{
				// Unlike the other block tags here, P does not clear currentBlock before it is
				// handled.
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
				// In a span, tabs are also removed from text, along with line breaks.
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
			// Whitespace-only text at the end is kept unless an image appeared earlier in this
			// span. This matches the rule above that drops blank text before an image.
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
}
