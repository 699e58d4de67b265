/*
 * Turns the inline CSS of one HTML node into the formatting objects of an AIObjectStyle. The Style
 * and OLDSTYLE attribute strings are merged into one map of lowercase property names. Shorthands
 * such as font, padding and the border forms are then expanded into their longhand keys. Copies of
 * the style's character and paragraph shapes are edited under the bit mask in flags, and per-side
 * border shapes are built the same way. Each edited shape is registered through
 * htmlBlock.styleInfo, and what the add call returns is stored back on the style. The fields
 * htmlBlock, flags, baseFontHeight, scale and bulletStyle must be set before applyCssStyle runs,
 * because the method reads them but never assigns them.
 */
package com.valtator.html;
import ai.org.jsoup.nodes.Node;

import com.valtator.manager.AIBorderShape;
import com.valtator.manager.AICharShape;
import com.valtator.manager.AIFunction;
import com.valtator.manager.AIObjectStyle;
import com.valtator.manager.AIParaShape;
import com.valtator.manager.AIreqres;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Unchecked warnings are suppressed because cssStyle is a raw Map, and every read casts its value
 * back to String.
 */
@SuppressWarnings("unchecked")
public final class HtmlConverter {
	private AIreqres request;
	private Logger logger;
	private Vector<LayoutElement> blocks;
	private String source;
	/**
	 * Holds styleInfo, the registry that resolves the shape ids kept on a style and issues ids for
	 * newly added char, para, border and font-face entries.
	 */
	private AIHtmlBlock htmlBlock;
	/**
	 * Divisor applied only to px line heights, before they are turned into a percentage of the
	 * character height.
	 */
	private double scale;
	/**
	 * Bit mask that decides which CSS groups applyCssStyle honours: 0x0001 vertical-align, 0x0002
	 * text-align, 0x0004 font-size, 0x0008 font-family, 0x0010 font-weight, 0x0020 font-style,
	 * 0x0040 text-decoration, 0x0080 color, 0x0100 backgrounds, 0x0200 borders, 0x0400 padding and
	 * indent, 0x0800 line-height.
	 */
	private int flags;
	/**
	 * Percentage factor for every font-size result: height = parseLengthValue(size) *
	 * baseFontHeight / 100, so a value of 100 keeps the parsed length unchanged.
	 */
	private int baseFontHeight;
	private int indent;
	/**
	 * Compared with "TH" in applyCssStyle, so it must not be null when that method runs.
	 */
	private String bulletStyle;

	/**
	 * Mutates style in place and returns nothing; a null node leaves style untouched. Border sides
	 * are only handled when applyBorder is true, and element.data is read only when a side's
	 * border style is "none", so element must be non-null on that path.
	 */
	private void applyCssStyle(LayoutElement element, Node node,
			AIObjectStyle style, boolean applyBorder) {
		if (node == null)
			return;

		// 1. CSS Style 처리하기.
		String text;
		// Keys are trimmed and lowercased, while values are only trimmed. For a TH element
		// "font-weight:bold;" is appended after the Style text, so it replaces any weight that
		// Style gave.
		Map cssStyle = new HashMap();

		// th 태그에 대한 추가 처리
		if (bulletStyle.equals("TH"))
			text = node.attr("Style") + "font-weight:bold;";
		else
			text = node.attr("Style");
		if (!text.equals("")) {
			String cssAttrs[] = text.split(";");
			for (int i = 0; i < cssAttrs.length; i++) {
				String[] cssAttr = cssAttrs[i].split(":");
				// Only entries with exactly one colon are kept, so a value that contains a colon
				// itself, such as a url with a scheme, splits into three parts and is dropped.
				if (cssAttr.length == 2)
					cssStyle.put(cssAttrs[i].split(":")[0].trim().toLowerCase(),
							cssAttrs[i].split(":")[1].trim());
			}
		}
		// OLDSTYLE is parsed second, so on a duplicate key its value replaces the one taken from
		// Style.
		text = node.attr("OLDSTYLE");
		if (!text.equals("")) {
			String cssAttrs[] = text.split(";");
			for (int i = 0; i < cssAttrs.length; i++) {
				String[] cssAttr = cssAttrs[i].split(":");
				if (cssAttr.length == 2)
					cssStyle.put(cssAttrs[i].split(":")[0].trim().toLowerCase(),
							cssAttrs[i].split(":")[1].trim());
			}
		}
		// The font shorthand is expanded only after both attributes are merged, so its parts
		// overwrite longhand font-size, font-weight and font-style set in either attribute. Tokens
		// are split on single spaces. A size token keeps only the part before '/', so "12px/1.5"
		// gives font-size "12px" and the line height is discarded. The family starts at the first
		// token that contains a comma or a quote and runs to the end of the value, so a bare
		// unquoted family name is ignored.
		String style_font = (String) cssStyle.get("font");
		if (style_font != null) {
			String cssAttrs[] = style_font.split(" ");
			for (int i = 0; i < cssAttrs.length; i++) {
				String cssAttr = cssAttrs[i].trim();
				String cssAttr_lcase = cssAttr.toLowerCase();

				// Empty tokens come from runs of consecutive spaces in the shorthand and are
				// skipped.
				if (cssAttr_lcase.equals(""))
					continue;
				else if (cssAttr_lcase.equals("italic"))
					cssStyle.put("font-style", cssAttr_lcase);
				else if (cssAttr_lcase.indexOf("px") != -1
						|| cssAttr_lcase.indexOf("pt") != -1
						|| cssAttr_lcase.indexOf("em") != -1)
					cssStyle.put("font-size", cssAttr_lcase.split("/")[0]);
				else if (cssAttr_lcase.equals("bold"))
					cssStyle.put("font-weight", cssAttr);
				else if (cssAttr_lcase.equals("700")
						|| cssAttr_lcase.equals("800")
						|| cssAttr_lcase.equals("900"))
					cssStyle.put("font-weight", "700");
				else if (cssAttr_lcase.equals("xx-small")
						|| cssAttr_lcase.equals("x-small")
						|| cssAttr_lcase.equals("small")
						|| cssAttr_lcase.equals("medium")
						|| cssAttr_lcase.equals("large")
						|| cssAttr_lcase.equals("x-large")
						|| cssAttr_lcase.equals("xx-large")
						|| cssAttr_lcase.equals("smaller")
						|| cssAttr_lcase.equals("larger"))
					cssStyle.put("font-size", cssAttr_lcase);
				else if (!(cssAttr_lcase.equals("small-caps")
						|| cssAttr_lcase.equals("normal")
						|| cssAttr_lcase.equals("oblique")
						|| cssAttr_lcase.equals("inherit"))) {
					if (cssAttr_lcase.indexOf(",") != -1
							|| cssAttr_lcase.indexOf("\"") != -1
							|| cssAttr_lcase.indexOf("'") != -1) {
						// split(" ", i + 1)[i] returns the original text from token i to the end,
						// with its case and spaces kept. For "bold 12px 'My Font', serif" the
						// token 'my is index 2, so the family becomes "'My Font', serif".
						cssStyle.put("font-family", style_font.split(" ", i + 1)[i].trim());
						break;
					}
				}
			}
		}
		// 2. 공통 Char/Para Shape 복제
		AICharShape charShape = new AICharShape(htmlBlock.styleInfo
				.getCharShape(style.getCharShape()));
		AIParaShape paraShape = new AIParaShape(htmlBlock.styleInfo
				.getParaShape(style.getParaShape()));

		// 3. css Style 처리하기.
		String cssAttr;
		// Justify is mapped to the same value as left. An unknown alignment or "auto" leaves the
		// copied alignment unchanged.
		if ((flags & 0x0002) == 0x0002) {
			if ((cssAttr = (String) cssStyle.get("text-align")) != null
					&& !cssAttr.equalsIgnoreCase("auto")) {
				if (cssAttr.equalsIgnoreCase("left")
						|| cssAttr.equalsIgnoreCase("justify"))
					paraShape.setAlign(0);
				else if (cssAttr.equalsIgnoreCase("center"))
					paraShape.setAlign(1);
				else if (cssAttr.equalsIgnoreCase("right"))
					paraShape.setAlign(2);
			}
		}
		// Vertical alignment is written to the style itself, not to the paragraph shape. Any value
		// other than the top and bottom forms, such as "middle" or "baseline", becomes 1.
		if ((flags & 0x0001) == 0x0001) {
			if ((cssAttr = (String) cssStyle.get("vertical-align")) != null
					&& !cssAttr.equalsIgnoreCase("auto")) {
				if (cssAttr.equalsIgnoreCase("top")
						|| cssAttr.equalsIgnoreCase("text-top"))
					style.setVertAlign(0);
				else if (cssAttr.equalsIgnoreCase("bottom")
						|| cssAttr.equalsIgnoreCase("text-bottom"))
					style.setVertAlign(2);
				else
					style.setVertAlign(1);
			}
		}
		// Each keyword is turned into a fixed px length and then uses the same formula as explicit
		// sizes. "smaller" and "larger" map to the small and medium sizes rather than being
		// relative to the parent. "initial" keeps the copied height. For example, "large" with
		// baseFontHeight 100 gives Math.round(parseLengthValue("18px")).
		if ((flags & 0x0004) == 0x0004) {
			if ((cssAttr = (String) cssStyle.get("font-size")) != null) {
				if (cssAttr.equals("xx-small"))
					charShape.setHeight(Math.round(parseLengthValue("9px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("x-small"))
					charShape.setHeight(Math.round(parseLengthValue("10px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("small"))
					charShape.setHeight(Math.round(parseLengthValue("13px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("medium"))
					charShape.setHeight(Math.round(parseLengthValue("16px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("large"))
					charShape.setHeight(Math.round(parseLengthValue("18px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("x-large"))
					charShape.setHeight(Math.round(parseLengthValue("24px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("xx-large"))
					charShape.setHeight(Math.round(parseLengthValue("32px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("smaller"))
					charShape.setHeight(Math.round(parseLengthValue("13px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("larger"))
					charShape.setHeight(Math.round(parseLengthValue("16px")
							* baseFontHeight / 100));
				else if (cssAttr.equals("initial"))
					;
				else
					charShape.setHeight(Math.round(parseLengthValue(cssAttr)
							* baseFontHeight / 100));
			}
		}
		// Quotes are stripped, hyphens become spaces and only the first family in the list is
		// kept, so "'Times-New', serif" registers "Times New". An empty result registers no font
		// face.
		if ((flags & 0x0008) == 0x0008) {
			if ((cssAttr = (String) cssStyle.get("font-family")) != null
					&& !cssAttr.equals("")) {
				cssAttr = cssAttr.replaceAll("\"", "");
				cssAttr = cssAttr.replaceAll("'", "");
				cssAttr = cssAttr.replaceAll("-", " ");
				if (cssAttr.indexOf(",") != -1)
					cssAttr = cssAttr.substring(0, cssAttr.indexOf(","));

				if (!cssAttr.equals("")) {
					// One English family name is swapped for its Korean form before it is
					// registered.
					cssAttr = cssAttr.replace("Malgun Gothic", "맑은 고딕");
					charShape.setFontFace(htmlBlock.styleInfo
							.addFontFace(cssAttr));
				}
			}
		}
		if ((flags & 0x0080) == 0x0080) {
			// The current font color is passed as the first argument to parseColor, whereas the
			// background rules pass -1.
			if ((cssAttr = (String) cssStyle.get("color")) != null)
				charShape.setFontColor(parseColor(charShape.getFontColor(),
						cssAttr));
		}
		if ((flags & 0x0100) == 0x0100) {
			if ((cssAttr = (String) cssStyle.get("background-color")) != null)
				style.setFillColor(parseColor(-1, cssAttr));
		}
		// The background rule runs after background-color, so when both are present the whole
		// background value decides the fill color.
		if ((flags & 0x0100) == 0x0100) {
			if ((cssAttr = (String) cssStyle.get("background")) != null)
				style.setFillColor(parseColor(-1, cssAttr));
		}
		if ((flags & 0x0020) == 0x0020) {
			// Only italic and normal change the flag, so "oblique" keeps the copied setting.
			if ((cssAttr = (String) cssStyle.get("font-style")) != null) {
				if (cssAttr.equalsIgnoreCase("italic"))
					charShape.setItalic(true);
				else if (cssAttr.equalsIgnoreCase("normal"))
					charShape.setItalic(false);
			}
		}
		if ((flags & 0x0010) == 0x0010) {
			// Only "700" and "bold" set bold; any other value, including "bolder" or a longhand
			// "800", clears it.
			if ((cssAttr = (String) cssStyle.get("font-weight")) != null) {
				if (cssAttr.equals("700"))
					charShape.setBold(true);
				else if (cssAttr.equalsIgnoreCase("bold"))
					charShape.setBold(true);
				else
					charShape.setBold(false);
			}
		}
		if ((flags & 0x0040) == 0x0040) {
			// Any value other than exactly "underline" (case ignored), including "underline
			// overline", clears underline.
			if ((cssAttr = (String) cssStyle.get("text-decoration")) != null) {
				if (cssAttr.equalsIgnoreCase("underline"))
					charShape.setUnderline(true);
				else
					charShape.setUnderline(false);
			}
		}
		// Display is applied whatever the flags are. Only "none" changes anything, and no path
		// here sets show back to true.
		if ((cssAttr = (String) cssStyle.get("display")) != null) {
			if (cssAttr.equalsIgnoreCase("none")) // 숨는다.
				style.setShow(false);
		}
		// This check ignores the flags and compares case-sensitively. All three properties must
		// match: nowrap, hidden, and then ellipsis or clip, before wordWrap is set to 1.
		if ("nowrap".equals((String) cssStyle.get("white-space"))
				&& "hidden".equals((String) cssStyle.get("overflow"))) {
			cssAttr = (String) cssStyle.get("text-overflow");
			if ("ellipsis".equals(cssAttr)) {
				paraShape.wordWrap = 1;
			} else if ("clip".equals(cssAttr)) {
				paraShape.wordWrap = 1;
			}
		}
		if ((flags & 0x0400) == 0x0400) {
			String tagName = node.nodeName();
			// count records whether padding-right or padding-left appeared on its own, either
			// applied or given as the bare values "0", "1" or "2", which are counted but not
			// applied. The padding shorthand is used only when count stays 0.
			int count = 0;

			// 1. padding, padding-top/right/left/bottom 처리하기
			if ((cssAttr = (String) cssStyle.get("padding-right")) != null
					&& !cssAttr.equals("0") && !cssAttr.equals("1")
					&& !cssAttr.equals("2")) {
				paraShape.setRightMargin(parseLengthValue(cssAttr));
				count++;
			} else if (cssAttr != null) {
				if (cssAttr.equals("0") || cssAttr.equals("1")
						|| cssAttr.equals("2"))
					count++;
			}

			if ((cssAttr = (String) cssStyle.get("padding-left")) != null
					&& !cssAttr.equals("0") && !cssAttr.equals("1")
					&& !cssAttr.equals("2")) {
				paraShape.setLeftMargin(parseLengthValue(cssAttr));
				count++;
			} else if (cssAttr != null) {
				if (cssAttr.equals("0") || cssAttr.equals("1")
						|| cssAttr.equals("2"))
					count++;
			}

			if ((cssAttr = (String) cssStyle.get("padding")) != null
					&& (count == 0)) {
				cssAttr = normalizeSpaceList(cssAttr);

				// One to four values expand in CSS order; for example, "4px 8px" gives top and
				// bottom 4px and right and left 8px. With five or more values no side key is
				// written here.
				String[] cssAttrs = cssAttr.split(" ");
				if (cssAttrs.length == 1) {
					cssStyle.put("padding-top", cssAttrs[0]);
					cssStyle.put("padding-right", cssAttrs[0]);
					cssStyle.put("padding-left", cssAttrs[0]);
					cssStyle.put("padding-bottom", cssAttrs[0]);
				} else if (cssAttrs.length == 2) {
					cssStyle.put("padding-top", cssAttrs[0]);
					cssStyle.put("padding-right", cssAttrs[1]);
					cssStyle.put("padding-left", cssAttrs[1]);
					cssStyle.put("padding-bottom", cssAttrs[0]);
				} else if (cssAttrs.length == 3) {
					cssStyle.put("padding-top", cssAttrs[0]);
					cssStyle.put("padding-right", cssAttrs[1]);
					cssStyle.put("padding-left", cssAttrs[1]);
					cssStyle.put("padding-bottom", cssAttrs[2]);
				} else if (cssAttrs.length == 4) {
					cssStyle.put("padding-top", cssAttrs[0]);
					cssStyle.put("padding-right", cssAttrs[1]);
					cssStyle.put("padding-left", cssAttrs[3]);
					cssStyle.put("padding-bottom", cssAttrs[2]);
				}

				if ((cssAttr = (String) cssStyle.get("padding-right")) != null) {
					// For P and DIV, horizontal padding is added to the margin already in the
					// copied shape, so a left margin of 10 plus "8px" adds the parsed 8px to 10.
					// Other tags replace the margin.
					if (tagName.toUpperCase().equals("P")||tagName.toUpperCase().equals("DIV"))
						paraShape.setRightMargin(paraShape.getRightMargin()
								+ parseLengthValue(cssAttr));
					else
						paraShape.setRightMargin(parseLengthValue(cssAttr));
				}

				if ((cssAttr = (String) cssStyle.get("padding-left")) != null) {
					if (tagName.toUpperCase().equals("P")||tagName.toUpperCase().equals("DIV"))
						paraShape.setLeftMargin(paraShape.getLeftMargin()
								+ parseLengthValue(cssAttr));
					else
						paraShape.setLeftMargin(parseLengthValue(cssAttr));
				}

				// Top and bottom padding are read only inside the shorthand branch, so a lone
				// padding-top without the padding shorthand has no effect.
				if ((cssAttr = (String) cssStyle.get("padding-top")) != null) {
					paraShape.setTopMargin(parseLengthValue(cssAttr));
				}

				if ((cssAttr = (String) cssStyle.get("padding-bottom")) != null) {
					paraShape.setBottomMargin(parseLengthValue(cssAttr));
				}
			}

			// 2. text-indent 처리하기.
			if ((cssAttr = (String) cssStyle.get("text-indent")) != null) {
				// text-indent runs after the padding steps and replaces whatever left margin they
				// set.
				paraShape.setLeftMargin(parseLengthValue(cssAttr));
			}
		}
		if (applyBorder && (flags & 0x0200) == 0x0200) {
			// The border shorthand overwrites all four side shorthands unless it is exactly "0".
			// The width, style and color shorthands are expanded next, before the side shorthands.
			// Because of that order, a side token wins over them: "border-color:red;
			// border-left:1px solid blue" leaves the left color blue.
			if ((cssAttr = (String) cssStyle.get("border")) != null
					&& !cssAttr.equals("0")) {
				cssStyle.put("border-left", cssAttr);
				cssStyle.put("border-top", cssAttr);
				cssStyle.put("border-right", cssAttr);
				cssStyle.put("border-bottom", cssAttr);
			}

			// 1. 모든 번들형 속성을 단위 속성으로 풀어냅니다.

			// 1.1 border-width 속성 풀어내기
			if ((cssAttr = (String) cssStyle.get("border-width")) != null) {
				cssAttr = normalizeSpaceList(cssAttr);

				String[] cssAttrs = cssAttr.split(" ");
				// The two-value and three-value forms reuse the second value for both left and
				// right; with four values the order is top, right, bottom, left.
				if (cssAttrs.length == 1) {
					cssStyle.put("border-top-width", cssAttrs[0]);
					cssStyle.put("border-left-width", cssAttrs[0]);
					cssStyle.put("border-right-width", cssAttrs[0]);
					cssStyle.put("border-bottom-width", cssAttrs[0]);
				} else if (cssAttrs.length == 2) {
					cssStyle.put("border-top-width", cssAttrs[0]);
					cssStyle.put("border-left-width", cssAttrs[1]);
					cssStyle.put("border-right-width", cssAttrs[1]);
					cssStyle.put("border-bottom-width", cssAttrs[0]);
				} else if (cssAttrs.length == 3) {
					cssStyle.put("border-top-width", cssAttrs[0]);
					cssStyle.put("border-left-width", cssAttrs[1]);
					cssStyle.put("border-right-width", cssAttrs[1]);
					cssStyle.put("border-bottom-width", cssAttrs[2]);
				} else if (cssAttrs.length == 4) {
					cssStyle.put("border-top-width", cssAttrs[0]);
					cssStyle.put("border-right-width", cssAttrs[1]);
					cssStyle.put("border-bottom-width", cssAttrs[2]);
					cssStyle.put("border-left-width", cssAttrs[3]);
				}
			}

			// 1.2 border-style 속성 풀어내기
			if ((cssAttr = (String) cssStyle.get("border-style")) != null) {
				cssAttr = normalizeSpaceList(cssAttr);

				String[] cssAttrs = cssAttr.split(" ");
				if (cssAttrs.length == 1) {
					cssStyle.put("border-top-style", cssAttrs[0]);
					cssStyle.put("border-left-style", cssAttrs[0]);
					cssStyle.put("border-right-style", cssAttrs[0]);
					cssStyle.put("border-bottom-style", cssAttrs[0]);
				} else if (cssAttrs.length == 2) {
					cssStyle.put("border-top-style", cssAttrs[0]);
					cssStyle.put("border-left-style", cssAttrs[1]);
					cssStyle.put("border-right-style", cssAttrs[1]);
					cssStyle.put("border-bottom-style", cssAttrs[0]);
				} else if (cssAttrs.length == 3) {
					cssStyle.put("border-top-style", cssAttrs[0]);
					cssStyle.put("border-left-style", cssAttrs[1]);
					cssStyle.put("border-right-style", cssAttrs[1]);
					cssStyle.put("border-bottom-style", cssAttrs[2]);
				} else if (cssAttrs.length == 4) {
					cssStyle.put("border-top-style", cssAttrs[0]);
					cssStyle.put("border-right-style", cssAttrs[1]);
					cssStyle.put("border-bottom-style", cssAttrs[2]);
					cssStyle.put("border-left-style", cssAttrs[3]);
				}
			}

			// 1.3 border-color 속성 풀어내기
			if ((cssAttr = (String) cssStyle.get("border-color")) != null) {
				cssAttr = normalizeSpaceList(cssAttr);
				// Color lists also pass through normalizeCommaList before being split on spaces.
				cssAttr = normalizeCommaList(cssAttr);

				String[] cssAttrs = cssAttr.split(" ");
				if (cssAttrs.length == 1) {
					cssStyle.put("border-top-color", cssAttrs[0]);
					cssStyle.put("border-left-color", cssAttrs[0]);
					cssStyle.put("border-right-color", cssAttrs[0]);
					cssStyle.put("border-bottom-color", cssAttrs[0]);
				} else if (cssAttrs.length == 2) {
					cssStyle.put("border-top-color", cssAttrs[0]);
					cssStyle.put("border-left-color", cssAttrs[1]);
					cssStyle.put("border-right-color", cssAttrs[1]);
					cssStyle.put("border-bottom-color", cssAttrs[0]);
				} else if (cssAttrs.length == 3) {
					cssStyle.put("border-top-color", cssAttrs[0]);
					cssStyle.put("border-left-color", cssAttrs[1]);
					cssStyle.put("border-right-color", cssAttrs[1]);
					cssStyle.put("border-bottom-color", cssAttrs[2]);
				} else if (cssAttrs.length == 4) {
					cssStyle.put("border-top-color", cssAttrs[0]);
					cssStyle.put("border-right-color", cssAttrs[1]);
					cssStyle.put("border-bottom-color", cssAttrs[2]);
					cssStyle.put("border-left-color", cssAttrs[3]);
				}
			}

			// 1.4 border-left 속성 풀어내기
			if ((cssAttr = (String) cssStyle.get("border-left")) != null) {
				cssAttr = normalizeSpaceList(cssAttr);
				cssAttr = normalizeCommaList(cssAttr);

				String[] cssAttrs = cssAttr.split(" ");

				for (int i = 0; i < cssAttrs.length; i++) {
					String cssAttr_lcase = cssAttrs[i].trim().toLowerCase();
					// A token starting with # is a color, and a token containing px, pt or em is a
					// width. Style keywords go to the style key, and thin, medium and thick become
					// 0.5pt, 1.0pt and 2.0pt. Anything else, such as "red", is taken as a color. A
					// later token of the same kind replaces an earlier one.
					if (cssAttr_lcase.substring(0, 1).equals("#"))
						cssStyle.put("border-left-color", cssAttr_lcase);
					else if (cssAttr_lcase.indexOf("px") != -1
							|| cssAttr_lcase.indexOf("pt") != -1
							|| cssAttr_lcase.indexOf("em") != -1)
						cssStyle.put("border-left-width", cssAttr_lcase);
					else if (cssAttr_lcase.equals("none")
							|| cssAttr_lcase.equals("hidden")
							|| cssAttr_lcase.equals("dotted")
							|| cssAttr_lcase.equals("dashed")
							|| cssAttr_lcase.equals("solid")
							|| cssAttr_lcase.equals("double")
							|| cssAttr_lcase.equals("groove")
							| cssAttr_lcase.equals("ridge")
							|| cssAttr_lcase.equals("inset")
							|| cssAttr_lcase.equals("outset")
							|| cssAttr_lcase.equals("inherit"))
						cssStyle.put("border-left-style", cssAttr_lcase);
					else if (cssAttr_lcase.equals("thin"))
						cssStyle.put("border-left-width", "0.5pt");
					else if (cssAttr_lcase.equals("medium"))
						cssStyle.put("border-left-width", "1.0pt");
					else if (cssAttr_lcase.equals("thick"))
						cssStyle.put("border-left-width", "2.0pt");
					else
						cssStyle.put("border-left-color", cssAttr_lcase);
				}
			}

			// 1.5 border-left 속성 적용하기.
			if ((cssAttr = (String) cssStyle.get("border-left-style")) != null
					&& !cssAttr.toLowerCase().equals("none")) {
				// A side style other than none builds a new border shape from the style's current
				// left border. The parse helpers receive the current type, width and color with
				// the CSS text, which is null when that property was not given, and the shape is
				// registered and its id stored.
				AIBorderShape borderShape = new AIBorderShape(
						htmlBlock.styleInfo.getBorderShape(style
								.getLeftBorderShape()));

				// 1. 테두리의 종류 설정하기.
				borderShape.setType(parseBorderType(borderShape.getType(),
						cssAttr));
				// 2. 테두리의 폭 설정하기.
				cssAttr = (String) cssStyle.get("border-left-width");
				borderShape.setWidth(parseBorderWidth(borderShape.getWidth(),
						cssAttr));
				// 3. 테두리의 색상 설정하기.
				cssAttr = (String) cssStyle.get("border-left-color");
				borderShape.setColor(parseColor(borderShape.getColor(), cssAttr));
				// 4. 최종결과를 스타일에 적용하기.
				style.setLeftBorderShape(htmlBlock.styleInfo
						.addBorderShape(borderShape));

			} else if (cssAttr != null && cssAttr.toLowerCase().equals("none")) {
				// For a TABLE element, a "none" style clears the border only when the node has no
				// border attribute. Otherwise type 0 and width 0.0 are always registered. A
				// "hidden" style goes through parseBorderType instead.
				if (element.data.equals("TABLE")) {
					cssAttr = node.attr("border");
					if (cssAttr.equals("")) {
						AIBorderShape borderShape = new AIBorderShape(
								htmlBlock.styleInfo.getBorderShape(style
										.getLeftBorderShape()));
						borderShape.setType(0);
						borderShape.setWidth(0.0);
						style.setLeftBorderShape(htmlBlock.styleInfo
								.addBorderShape(borderShape));
					}
				} else {
					AIBorderShape borderShape = new AIBorderShape(
							htmlBlock.styleInfo.getBorderShape(style
									.getLeftBorderShape()));
					borderShape.setType(0);
					borderShape.setWidth(0.0);
					style.setLeftBorderShape(htmlBlock.styleInfo
							.addBorderShape(borderShape));
				}
			}

			// 1.6 border-top 속성 풀어내기
			if ((cssAttr = (String) cssStyle.get("border-top")) != null) {
				cssAttr = normalizeSpaceList(cssAttr);
				cssAttr = normalizeCommaList(cssAttr);

				String[] cssAttrs = cssAttr.split(" ");

				for (int i = 0; i < cssAttrs.length; i++) {
					String cssAttr_lcase = cssAttrs[i].trim().toLowerCase();
					if (cssAttr_lcase.substring(0, 1).equals("#"))
						cssStyle.put("border-top-color", cssAttr_lcase);
					else if (cssAttr_lcase.indexOf("px") != -1
							|| cssAttr_lcase.indexOf("pt") != -1
							|| cssAttr_lcase.indexOf("em") != -1)
						cssStyle.put("border-top-width", cssAttr_lcase);
					else if (cssAttr_lcase.equals("none")
							|| cssAttr_lcase.equals("hidden")
							|| cssAttr_lcase.equals("dotted")
							|| cssAttr_lcase.equals("dashed")
							|| cssAttr_lcase.equals("solid")
							|| cssAttr_lcase.equals("double")
							|| cssAttr_lcase.equals("groove")
							| cssAttr_lcase.equals("ridge")
							|| cssAttr_lcase.equals("inset")
							|| cssAttr_lcase.equals("outset")
							|| cssAttr_lcase.equals("inherit"))
						cssStyle.put("border-top-style", cssAttr_lcase);
					else if (cssAttr_lcase.equals("thin"))
						cssStyle.put("border-top-width", "0.5pt");
					else if (cssAttr_lcase.equals("medium"))
						cssStyle.put("border-top-width", "1.0pt");
					else if (cssAttr_lcase.equals("thick"))
						cssStyle.put("border-top-width", "2.0pt");
					else
						cssStyle.put("border-top-color", cssAttr_lcase);
				}
			}

			// 1.7 border-top 속성 적용하기.
			if ((cssAttr = (String) cssStyle.get("border-top-style")) != null
					&& !cssAttr.toLowerCase().equals("none")) {
				AIBorderShape borderShape = new AIBorderShape(
						htmlBlock.styleInfo.getBorderShape(style
								.getTopBorderShape()));

				// 1. 테두리의 종류 설정하기.
				borderShape.setType(parseBorderType(borderShape.getType(),
						cssAttr));
				// 2. 테두리의 폭 설정하기.
				cssAttr = (String) cssStyle.get("border-top-width");
				borderShape.setWidth(parseBorderWidth(borderShape.getWidth(),
						cssAttr));
				// 3. 테두리의 색상 설정하기.
				cssAttr = (String) cssStyle.get("border-top-color");
				borderShape.setColor(parseColor(borderShape.getColor(), cssAttr));
				// 4. 최종결과를 스타일에 적용하기.
				style.setTopBorderShape(htmlBlock.styleInfo
						.addBorderShape(borderShape));

			} else if (cssAttr != null && cssAttr.toLowerCase().equals("none")) {
				// The same TABLE rule as on the left: a border attribute on the node keeps the top
				// border when its style is none.
				if (element.data.equals("TABLE")) {
					cssAttr = node.attr("border");
					if (cssAttr.equals("")) {
						AIBorderShape borderShape = new AIBorderShape(
								htmlBlock.styleInfo.getBorderShape(style
										.getTopBorderShape()));
						borderShape.setType(0);
						borderShape.setWidth(0.0);
						style.setTopBorderShape(htmlBlock.styleInfo
								.addBorderShape(borderShape));
					}
				} else {
					AIBorderShape borderShape = new AIBorderShape(
							htmlBlock.styleInfo.getBorderShape(style
									.getTopBorderShape()));
					borderShape.setType(0);
					borderShape.setWidth(0.0);
					style.setTopBorderShape(htmlBlock.styleInfo
							.addBorderShape(borderShape));
				}
			}

			// 1.8 border-right 속성 풀어내기
			if ((cssAttr = (String) cssStyle.get("border-right")) != null) {
				cssAttr = normalizeSpaceList(cssAttr);
				cssAttr = normalizeCommaList(cssAttr);

				String[] cssAttrs = cssAttr.split(" ");

				for (int i = 0; i < cssAttrs.length; i++) {
					String cssAttr_lcase = cssAttrs[i].trim().toLowerCase();
					if (cssAttr_lcase.substring(0, 1).equals("#"))
						cssStyle.put("border-right-color", cssAttr_lcase);
					else if (cssAttr_lcase.indexOf("px") != -1
							|| cssAttr_lcase.indexOf("pt") != -1
							|| cssAttr_lcase.indexOf("em") != -1)
						cssStyle.put("border-right-width", cssAttr_lcase);
					else if (cssAttr_lcase.equals("none")
							|| cssAttr_lcase.equals("hidden")
							|| cssAttr_lcase.equals("dotted")
							|| cssAttr_lcase.equals("dashed")
							|| cssAttr_lcase.equals("solid")
							|| cssAttr_lcase.equals("double")
							|| cssAttr_lcase.equals("groove")
							| cssAttr_lcase.equals("ridge")
							|| cssAttr_lcase.equals("inset")
							|| cssAttr_lcase.equals("outset")
							|| cssAttr_lcase.equals("inherit"))
						cssStyle.put("border-right-style", cssAttr_lcase);
					else if (cssAttr_lcase.equals("thin"))
						cssStyle.put("border-right-width", "0.5pt");
					else if (cssAttr_lcase.equals("medium"))
						cssStyle.put("border-right-width", "1.0pt");
					else if (cssAttr_lcase.equals("thick"))
						cssStyle.put("border-right-width", "2.0pt");
					else
						cssStyle.put("border-right-color", cssAttr_lcase);
				}
			}

			// 1.9 border-right 속성 적용하기.
			if ((cssAttr = (String) cssStyle.get("border-right-style")) != null
					&& !cssAttr.toLowerCase().equals("none")) {
				AIBorderShape borderShape = new AIBorderShape(
						htmlBlock.styleInfo.getBorderShape(style
								.getRightBorderShape()));

				// 1. 테두리의 종류 설정하기.
				borderShape.setType(parseBorderType(borderShape.getType(),
						cssAttr));
				// 2. 테두리의 폭 설정하기.
				cssAttr = (String) cssStyle.get("border-right-width");
				borderShape.setWidth(parseBorderWidth(borderShape.getWidth(),
						cssAttr));
				// 3. 테두리의 색상 설정하기.
				cssAttr = (String) cssStyle.get("border-right-color");
				borderShape.setColor(parseColor(borderShape.getColor(), cssAttr));
				// 4. 최종결과를 스타일에 적용하기.
				style.setRightBorderShape(htmlBlock.styleInfo
						.addBorderShape(borderShape));

			} else if (cssAttr != null && cssAttr.toLowerCase().equals("none")) {
				// Right side: the TABLE border attribute again blocks the reset.
				if (element.data.equals("TABLE")) {
					cssAttr = node.attr("border");
					if (cssAttr.equals("")) {
						AIBorderShape borderShape = new AIBorderShape(
								htmlBlock.styleInfo.getBorderShape(style
										.getRightBorderShape()));
						borderShape.setType(0);
						borderShape.setWidth(0.0);
						style.setRightBorderShape(htmlBlock.styleInfo
								.addBorderShape(borderShape));
					}
				} else {
					AIBorderShape borderShape = new AIBorderShape(
							htmlBlock.styleInfo.getBorderShape(style
									.getRightBorderShape()));
					borderShape.setType(0);
					borderShape.setWidth(0.0);
					style.setRightBorderShape(htmlBlock.styleInfo
							.addBorderShape(borderShape));
				}
			}

			// 1.10 border-bottom 속성 풀어내기
			if ((cssAttr = (String) cssStyle.get("border-bottom")) != null) {
				cssAttr = normalizeSpaceList(cssAttr);
				cssAttr = normalizeCommaList(cssAttr);

				String[] cssAttrs = cssAttr.split(" ");

				for (int i = 0; i < cssAttrs.length; i++) {
					String cssAttr_lcase = cssAttrs[i].trim().toLowerCase();
					if (cssAttr_lcase.substring(0, 1).equals("#"))
						cssStyle.put("border-bottom-color", cssAttr_lcase);
					else if (cssAttr_lcase.indexOf("px") != -1
							|| cssAttr_lcase.indexOf("pt") != -1
							|| cssAttr_lcase.indexOf("em") != -1)
						cssStyle.put("border-bottom-width", cssAttr_lcase);
					else if (cssAttr_lcase.equals("none")
							|| cssAttr_lcase.equals("hidden")
							|| cssAttr_lcase.equals("dotted")
							|| cssAttr_lcase.equals("dashed")
							|| cssAttr_lcase.equals("solid")
							|| cssAttr_lcase.equals("double")
							|| cssAttr_lcase.equals("groove")
							| cssAttr_lcase.equals("ridge")
							|| cssAttr_lcase.equals("inset")
							|| cssAttr_lcase.equals("outset")
							|| cssAttr_lcase.equals("inherit"))
						cssStyle.put("border-bottom-style", cssAttr_lcase);
					else if (cssAttr_lcase.equals("thin"))
						cssStyle.put("border-bottom-width", "0.5pt");
					else if (cssAttr_lcase.equals("medium"))
						cssStyle.put("border-bottom-width", "1.0pt");
					else if (cssAttr_lcase.equals("thick"))
						cssStyle.put("border-bottom-width", "2.0pt");
					else
						cssStyle.put("border-bottom-color", cssAttr_lcase);
				}
			}

			// 1.11 border-bottom 속성 적용하기.
			if ((cssAttr = (String) cssStyle.get("border-bottom-style")) != null
					&& !cssAttr.toLowerCase().equals("none")) {
				AIBorderShape borderShape = new AIBorderShape(
						htmlBlock.styleInfo.getBorderShape(style
								.getBottomBorderShape()));

				// 1. 테두리의 종류 설정하기.
				borderShape.setType(parseBorderType(borderShape.getType(),
						cssAttr));
				// 2. 테두리의 폭 설정하기.
				cssAttr = (String) cssStyle.get("border-bottom-width");
				borderShape.setWidth(parseBorderWidth(borderShape.getWidth(),
						cssAttr));
				// 3. 테두리의 색상 설정하기.
				cssAttr = (String) cssStyle.get("border-bottom-color");
				borderShape.setColor(parseColor(borderShape.getColor(), cssAttr));
				// 4. 최종결과를 스타일에 적용하기.
				style.setBottomBorderShape(htmlBlock.styleInfo
						.addBorderShape(borderShape));

			} else if (cssAttr != null && cssAttr.toLowerCase().equals("none")) {
				// Bottom side: the TABLE border attribute again blocks the reset.
				if (element.data.equals("TABLE")) {
					cssAttr = node.attr("border");
					if (cssAttr.equals("")) {
						AIBorderShape borderShape = new AIBorderShape(
								htmlBlock.styleInfo.getBorderShape(style
										.getBottomBorderShape()));
						borderShape.setType(0);
						borderShape.setWidth(0.0);
						style.setBottomBorderShape(htmlBlock.styleInfo
								.addBorderShape(borderShape));
					}
				} else {
					AIBorderShape borderShape = new AIBorderShape(
							htmlBlock.styleInfo.getBorderShape(style
									.getBottomBorderShape()));
					borderShape.setType(0);
					borderShape.setWidth(0.0);
					style.setBottomBorderShape(htmlBlock.styleInfo
							.addBorderShape(borderShape));
				}
			}
		}

		if ((flags & 0x0800) == 0x0800) {
			// This runs after font-size, so relative line heights divide by the updated character
			// height. The unit checks are substring tests made in the order px, pt, em, mm, %, and
			// results are truncated to int. For example, "18px" with scale 1.5 and height 12 gives
			// 100, "12pt" with height 12 gives 100, and "1.5em" gives 150.
			if ((cssAttr = (String) cssStyle.get("line-height")) != null) {
				if (cssAttr.indexOf("px") != -1)
					paraShape.setLineSpacing((int) (Double.parseDouble(cssAttr
							.replace("px", "")) / scale
							/ charShape.getHeight() * 100.0));
				else if (cssAttr.indexOf("pt") != -1)
					paraShape.setLineSpacing((int) ((Double.parseDouble(cssAttr
							.replace("pt", "")) / charShape.getHeight()) * 100.0));
				else if (cssAttr.indexOf("em") != -1)
					paraShape.setLineSpacing((int) (Double
							.parseDouble(cssAttr.replace("em", "")) * 100.0));
				else if (cssAttr.indexOf("mm") != -1)
					paraShape.setLineSpacing((int) (Double
							.parseDouble(cssAttr.replace("mm", "")) * 2.83464566929134
							/ charShape.getHeight() * 100.0));
				else if (cssAttr.indexOf("%") != -1)
					paraShape.setLineSpacing(AIFunction.atoi(cssAttr));
				else if (cssAttr.indexOf("normal") != -1)
					;
				else if (cssAttr.indexOf("initial") != -1)
					;
				else if (cssAttr.indexOf("inherit") != -1)
					;
				else {
					// A unitless number is a multiplier: "1.2" gives 120, and "3" gives 300, which
					// is capped at 200. Text that parseDouble cannot read throws
					// NumberFormatException out of this method.
					int percent = (int) (Double.parseDouble(cssAttr) * 100.0);
					if (percent > 200)
						percent = 200;
					paraShape.setLineSpacing(percent);
				}
			}
		}

		// 4. 최종 결과를 스타일에 적용하기.
		style.setCharShape(htmlBlock.styleInfo.addCharShape(charShape));
		// Both shapes are registered and assigned even when no flag bit is set, so the style
		// always ends up with the ids returned by these add calls.
		style.setParaShape(htmlBlock.styleInfo.addParaShape(paraShape));
	}

}
