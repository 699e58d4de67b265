/*
 * Measures styled text with AWT font metrics so that text boxes can be word-wrapped, cut to one
 * line with an ellipsis, or shrunk onto one line, and maps AWT fonts to PDF base fonts. The Ex
 * layout methods share one pipeline. They pick a base font through createAwtFont, falling back to
 * defaultFontName, and split runs the font cannot fully display through checkDisplayGlyph. They
 * classify characters with wordBreakEx, then build a cumulative per-character x-position table
 * from glyph vectors. Results are written back into the caller's TextParagraph list, where align
 * holds a character count, indent the summed run width and width the tallest character height.
 * createAwtFont must run for a face and style before createPdfFont can find it in mapFontName.
 */
package com.valtator.manager;

import ai.com.lowagie.text.pdf.BaseFont;
import ai.com.lowagie.text.pdf.DefaultFontMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class TextHandler {

	/**
	 * Characters that may not start a line: wordBreak and wordBreakEx refuse a break before any of
	 * them except at index 0. Space and newline are included, so a single-space word segment is
	 * never a break point.
	 */
	public static String frontForbid = ".)]}?,!-”" + " \n";
	/**
	 * Opening brackets and quotes; after one of them the next character is glued to it, and a
	 * second one in a row is not a break point.
	 */
	public static String backForbid = "([{“‘";
	/**
	 * Quote marks that only allow a break when preceded by whitespace or at index 0; they also
	 * glue the following character.
	 */
	public static String quote = "’\'\"";

	/**
	 * Face substituted whenever createAwtFont returns null for the requested face, meaning no PDF
	 * base font was found for it.
	 */
	public static String defaultFontName = "굴림";
	/**
	 * Face given to run pieces whose characters the chosen font cannot display, as reported by
	 * checkDisplayGlyph.
	 */
	public static String arialFontName = "Arial Unicode MS";

	/**
	 * Keyed by face + "_" + style, with style taken after createAwtFont's bold adjustment; the
	 * value is the name that matched PDF base font parameters. The first value stored for a key is
	 * kept, and createPdfFont reads it back with the same key format.
	 */
	public static Map<String, String> mapFontName = new HashMap<String, String>();

	/**
	 * One plain 12-point Font per face name, reused by createAwtFont; sizes are applied later by
	 * callers through deriveFont. Only insertion is synchronized, and a face already present is
	 * not replaced.
	 */
	public static Map<String, Font> mapFontCache = new HashMap<String, Font>();
	
	private Logger logger = Logger.getLogger("com.valtator");

	/**
	 * Cuts text to fit width pixels at font size height, measuring only the first line, which ends
	 * at the index stringBreak returns for "\r\n" or at the end when it returns -1. If that line
	 * fits, the whole text is returned, later lines included. Otherwise a prefix plus "..." is
	 * returned, or just "..." when even the ellipsis leaves no room.
	 */
	public static String trunkText(int width, int height, String fontName, String text) {
		Font font = new Font(fontName, Font.PLAIN, height);
		AffineTransform at = font.getTransform();
		FontRenderContext frc = new FontRenderContext(at, true, true);
		String _text = "";
		String _line = "";
		int lineBreak = AIFunction.stringBreak(text, "\r\n");

		// 한 라인 내에서 결정된다.
		if (lineBreak == -1) {
			_line = text;
		}
		else {
			_line = text.substring(0, lineBreak);
		}
		// The ellipsis is measured in the same render context as the line, so both widths compare
		// on the same scale.
		Rectangle2D emillipse = font.getStringBounds("...", frc);
		Rectangle2D stringBound = font.getStringBounds(_line, frc);
		if (width >= stringBound.getWidth()) {
			return text;
		}
		if (width - emillipse.getWidth() <= 0) {
			return _text + "...";
		}

		GlyphVector gv = font.createGlyphVector(frc, _line);
		// A glyph's x position is the width of everything before it, so the first glyph from the
		// end whose start fits in width minus ellipsis marks where the kept prefix ends. Example:
		// width 50, ellipsis 10, glyph starts 0,12,24,36,48 gives i=3 (36 <= 40), so three
		// characters plus "..." are returned.
		for (int i = gv.getNumGlyphs() - 1; i >= 0; i--) {
			Point2D pos = gv.getGlyphPosition(i);
			if ((width - emillipse.getWidth()) >= pos.getX()) {
				_text = text.substring(0, i);
				return _text + "...";
			}
		}
		return _text;
	}

	/**
	 * Same cut as the four-argument trunkText, but with truncated false the ellipsis width is
	 * zeroed and no suffix is added, so the text is cut at the full width. The early return for a
	 * width of zero or less still yields "...".
	 */
	public static String trunkText(int width, int height, String fontName, String text, boolean truncated) {
		Font font = new Font(fontName, Font.PLAIN, height);
		AffineTransform at = font.getTransform();
		FontRenderContext frc = new FontRenderContext(at, true, true);
		String _text = "";
		String _line = "";
		int lineBreak = AIFunction.stringBreak(text, "\r\n");

		// 한 라인 내에서 결정된다.
		if (lineBreak == -1) {
			_line = text;
		}
		else {
			_line = text.substring(0, lineBreak);
		}
		Rectangle2D emillipse = font.getStringBounds("...", frc);
		// Zeroing the ellipsis box makes every later comparison use the full width.
		if (!truncated)
			emillipse.setRect(0, 0, 0, 0);
		Rectangle2D stringBound = font.getStringBounds(_line, frc);
		if (width >= stringBound.getWidth()) {
			return text;
		}
		if (width - emillipse.getWidth() <= 0) {
			return _text + "...";
		}

		GlyphVector gv = font.createGlyphVector(frc, _line);
		for (int i = gv.getNumGlyphs() - 1; i >= 0; i--) {
			Point2D pos = gv.getGlyphPosition(i);
			if ((width - emillipse.getWidth()) >= pos.getX()) {
				_text = text.substring(0, i);
				if (truncated) {
					_text += "...";
				}
				return _text;
			}
		}
		return _text;
	}

	/**
	 * Inserts soft breaks so each line fits width pixels at font size height. Each source line,
	 * delimited by stringBreak on "\r\n", is handled on its own. Soft breaks are written as
	 * "\r\r\n" and each original line end as "\n", so callers can tell the two apart.
	 */
	public static String wordWrapText(int width, int height, String fontName, String text) {
		StringBuffer result = new StringBuffer();
		Font font = new Font(fontName, Font.PLAIN, height);
		AffineTransform at = font.getTransform();
		FontRenderContext frc = new FontRenderContext(at, true, true);
		int start = 0;
		int length = text.length();
		while (start < length) {
			int lineBreak = AIFunction.stringBreak(text, "\r\n", start);
			String line = "";
			if (lineBreak == -1) {
				line = text.substring(start);
			}
			else {
				line = text.substring(start, lineBreak);
			}
			if (!line.equals("")) {
				Vector<String> lineVector = new Vector<String>();
				// The line is split on " "; the equals(" ") test below expects spaces to come back
				// as tokens in lineVector.
				AIFunction.tokenizer(line, 0, line.length(), lineVector, "", " ", "", "", "", true);
				double lineWidth = 0;
				for (int i = 0; i < lineVector.size(); i++) {
					String token = lineVector.get(i);
					Rectangle2D stringBound = font.getStringBounds(token, frc);
					// A token that fits in the remaining width is appended and its width
					// accumulated.
					if (lineWidth + stringBound.getWidth() <= width) {
						lineWidth += stringBound.getWidth();
						result.append(token);
					}
					else {
						// An overflowing space stays at the end of the current line and the line
						// is broken after it, so the next line starts at width 0.
						if (token.equals(" ")) {
							result.append(token + "\r\r\n");
							lineWidth = 0;
							continue;
						}
						// A token wider than the whole line may be split at any character;
						// otherwise splits are only tried before characters outside ASCII digits
						// and letters.
						boolean nonBreakable = false;
						if (stringBound.getWidth() > width)
							nonBreakable = true;
						GlyphVector gv = font.createGlyphVector(frc, token);
						// The scan runs from the last glyph backward, so the longest prefix ending
						// before an allowed split point is tried first.
						for (int j = gv.getNumGlyphs() - 1; j >= 0; j--) {
							char cur = token.charAt(j);
							// 너비 이상으로 잘라야하거나,
							// 특수 문자인 경우 잘라준다.
							if (nonBreakable || j == 0 || (!(47 < cur && cur < 58) && !(64 < cur && cur < 91) && !(96 < cur && cur < 123))) {
								// Reaching j == 0 means no usable split inside the token: it moves
								// whole to a new line and lineWidth becomes its full width, even
								// when that exceeds width.
								if (j == 0) {
									result.append("\r\r\n" + token);
									lineWidth = stringBound.getWidth();
								}
								else {
									Point2D pos = gv.getGlyphPosition(j);
									// The prefix before j is only taken when it fits after what
									// the line already holds; the remainder then becomes the token
									// being split.
									if (lineWidth + pos.getX() <= width) {
										result.append(token.substring(0, j) + "\r\r\n");
										token = token.substring(j);
										stringBound = font.getStringBounds(token, frc);
										// When the remainder fits on a fresh line it is appended
										// and the scan stops; otherwise the glyph vector is
										// rebuilt and j is set to the glyph count, so the loop's
										// j-- restarts at the remainder's last glyph with
										// lineWidth 0.
										if (stringBound.getWidth() <= width) {
											result.append(token);
											lineWidth = stringBound.getWidth();
											break;
										}
										gv = font.createGlyphVector(frc, token);
										j = gv.getNumGlyphs();
										lineWidth = 0;
									}
								}
							}
						}
					}
				}
			}
			// -1 means this was the last line and there is no break to consume.
			if (lineBreak == -1)
				break;
			// Moving to the '\n' consumes the whole "\r\n" pair, so the next line starts after it.
			while (text.charAt(lineBreak) != '\n')
				lineBreak++;
			start = lineBreak + 1;
			result.append("\n");
		}
		return result.toString();
	}

	/**
	 * Delegates to wordWrapTextEx with the same arguments.
	 */
	public static float wordWrapText(float width, int styleIndex, AIStyleInfo styleInfo, List<TextParagraph> textParagraphVector) {
		return wordWrapTextEx(width, styleIndex, styleInfo, textParagraphVector);
	}

	/**
	 * Delegates to initTextLineInfoEx with the same arguments.
	 */
	public static float initTextLineInfo(int styleIndex, AIStyleInfo styleInfo, List<TextParagraph> textParagraphVector) {
		return initTextLineInfoEx(styleIndex, styleInfo, textParagraphVector);
	}

	/**
	 * Returns the ascending character indices where a line may start, using English word segments
	 * from BreakIterator. One-character segments follow the punctuation rules of frontForbid,
	 * backForbid and quote, with isInQuote gluing a character to the opening mark before it. In
	 * longer segments every Hangul syllable may start a line, while any other run of characters
	 * may only break before its first character. Index 0 is always included for non-empty text.
	 * Example: "a (b)" gives [0, 2].
	 */
	public static List<Integer> wordBreak(String text, boolean isInSpace) {
		List<Integer> wordBreakVector = new ArrayList<Integer>();
		BreakIterator iterator = BreakIterator.getWordInstance(Locale.ENGLISH);

		iterator.setText(text);
		int start = iterator.first();
		int end;
		boolean isInQuote = false;
		char cur;

		// Segments cover the text end to end, so each character is judged exactly once.
		for (end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
			if (start + 1 == end) {
				boolean breakable = true;
				cur = text.charAt(start);

				if (frontForbid.indexOf(cur) != -1) {
					// 맨 앞이 아닌 frontForbid 문자 앞에서는 끊지 않는다.
					if (start != 0)
						breakable = false;
					isInQuote = false;
				}
				else if (backForbid.indexOf(cur) != -1) {
					// backForbid 문자가 연달아 오면 그 사이에서는 끊지 않는다.
					if (!isInQuote) {
						isInQuote = true;
					}
					else {
						breakable = false;
					}
				}
				else if (quote.indexOf(cur) != -1) {
					// quote 앞이 공백이 아니면 끊지 않는다.
					isInQuote = true;
					if (start != 0 && !Character.isWhitespace(text.charAt(start - 1))) {
						breakable = false;
					}
				}
				else if (isInQuote) {
					breakable = false;
					isInQuote = false;
				}
				else {
					isInQuote = false;
				}
				if (breakable)
					wordBreakVector.add(new Integer(start));
			}
			else {
				// isInNonAscii is set for any character that is neither a space, a tab nor a
				// Hangul syllable, ASCII letters included, so "hello" can only break before 'h'.
				boolean isInNonAscii = false;
				for (int i = start; i < end; i++) {
					boolean breakable = true;
					cur = text.charAt(i);
					Character.UnicodeBlock block = Character.UnicodeBlock.of(cur);
					// Spaces and tabs never break when isInSpace is false; when it is true, they
					// break only when the previous character is also a space or tab, so a space
					// run can break from its second character on.
					if (cur == ' ' || cur == '\t') {
						if (i != 0) {
							if (!isInSpace) {
								breakable = false;
							}
							else if (text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '\t') {
								breakable = false;
							}
						}
					}
					else if (block.equals(Character.UnicodeBlock.HANGUL_SYLLABLES)) {
						// unicode 한글은 글자마다 끊을 수 있다.
						if (isInQuote)
							breakable = false;
						isInNonAscii = false;
					}
					else {
						// 한글이 아닌 글자가 이어지면 첫 글자 앞에서만 끊는다.
						if (isInNonAscii || isInQuote)
							breakable = false;
						isInNonAscii = true;
					}
					// The quote effect lasts for one character only.
					isInQuote = false;
					if (breakable) {
						wordBreakVector.add(new Integer(i));
					}
				}
			}
		}
		return wordBreakVector;
	}

	/**
	 * Delegates to trunkTextEx with the same arguments.
	 */
	public static void trunkText(float width, int styleIndex, AIStyleInfo styleInfo, List<TextParagraph> textParagraphVector) {
		trunkTextEx(width, styleIndex, styleInfo, textParagraphVector);
	}

	/**
	 * Wraps paragraphs into lines of at most width, in points, or in pixels under WYSIWYG. Input
	 * entries are first merged into logical paragraphs at each entry with wrapped set. The
	 * caller's list is then cleared and refilled with one TextParagraph per output line. Each line
	 * holds run slices, align as its character count, indent as its summed run spacing and width
	 * as its tallest character height. Returns the sum of every line's getWidth(true).
	 */
	public static float wordWrapTextEx(float width, int styleIndex, AIStyleInfo styleInfo, List<TextParagraph> textParagraphVector) {
		float textBoxHeight = 0;
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(styleIndex);
		AICharShape tempCharShape = styleInfo.getCharShape(objectStyle.charShape);
		AIParaShape tempParaShape = styleInfo.getParaShape(objectStyle.paraShape);
		// text가 없는 경우
		if (textParagraphVector.isEmpty()) {
			// With no paragraphs at all, the height of one line in the base character shape is
			// returned.
			return tempCharShape.height;
		}

		// wrapped 단위로 문단을 합쳐 넣을 새로운 vector
		List<TextParagraph> tempTextParagraphVector = new ArrayList<TextParagraph>();
		TextParagraph tempTextParagraph;
		int index = 0;
		// Entries are concatenated until one with wrapped set, and that entry closes the group.
		// Example: [A, B(wrapped), C] becomes [A+B], [C].
		while (index < textParagraphVector.size()) {
			// wrapped된 문단이 나올 때까지의 run을 모두 합친다.
			tempTextParagraph = new TextParagraph();
			while (index < textParagraphVector.size()) {
				TextParagraph curTextParagraph = textParagraphVector.get(index);
				tempTextParagraph.addRuns(curTextParagraph.getRuns());
				if (curTextParagraph.wrapped) {
					break;
				}
				index++;
			}
			tempTextParagraphVector.add(tempTextParagraph);
			tempTextParagraph.getText();
			index++;
		}
		// The caller's list becomes the output, so the input entries are discarded here and only
		// the merged copies remain.
		textParagraphVector.clear();

		// 양쪽 margin 크기만큼 width를 감소시킨다.
		if (width > tempParaShape.leftMargin + tempParaShape.rightMargin) {
			// Margins are only removed when they leave a positive width; trunkTextEx and
			// lineWrapTextEx remove them unconditionally.
			width -= (tempParaShape.leftMargin + tempParaShape.rightMargin);
		}

		if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {

			// Each border takes (border width + 1) / 2; a border width of 1 removes 1.0 per side.
			// Then 96/72 converts points to pixels, so 72 pt becomes 96 px.
			if (objectStyle.type == 0) {
				// 좌우 테두리 두께만큼 width를 감소시킨다.
				AIBorderShape curLeftBorder = styleInfo.getBorderShape(objectStyle.leftBorder);
				AIBorderShape curRightBorder = styleInfo.getBorderShape(objectStyle.rightBorder);
				width = (float) (width - (curLeftBorder.width + 1.0) / 2.0);
				width = (float) (width - (curRightBorder.width + 1.0) / 2.0);
			}
			// pt 단위를 pixel 단위로 바꾼다.
			width = width * 96.0f / 72.0f;
		}

		// 기본 폰트를 구하고, 없으면 defaultFontName으로 대체한다.
		String fontFace = styleInfo.getFontFace(tempCharShape.fontface);
		// refineFontFace and useDefaultFont record the base-font fallback, so that runs using the
		// base face reuse the fallback font and get their style rewritten to it.
		String refineFontFace = fontFace;
		Font font = createAwtFont(fontFace, tempCharShape.getStyle(true));
		boolean useDefaultFont = false;
		if (font == null) {
			font = createAwtFont(defaultFontName, tempCharShape.getStyle(true));
			useDefaultFont = true;
			refineFontFace = defaultFontName;
		}

		float curIndent = 0;
		TextRun curTextRun;

		// 각 문단 별 계산한다.
		for (TextParagraph textParagraph : tempTextParagraphVector) {
			// Before a new logical paragraph starts, the last line produced so far is marked
			// wrapped, which keeps the hard break between paragraphs.
			if (textParagraphVector.size() != 0) {
				textParagraphVector.get(textParagraphVector.size() - 1).wrapped = true;
			}

			// An empty logical paragraph yields a single empty line of base height; curIndent
			// stays 0 throughout.
			if (textParagraph.runs.size() == 0) {
				// 빈 문장인 경우, 빈 문단 하나를 추가해준다.
				TextParagraph newTextParagraph = new TextParagraph();
				newTextParagraph.align = 0;
				newTextParagraph.width = tempCharShape.height;
				newTextParagraph.indent = curIndent;

				newTextParagraph.lineSpacing = tempParaShape.lineSpacing / 100.0f;
				textParagraphVector.add(newTextParagraph);
				continue;
			}
			String curText = textParagraph.getText();

			// 해당 스트링의 해당 위치가 단어의 경계인지 아닌지 판단
			List<Integer> charBreakList = new ArrayList<Integer>(curText.length());
			// charBreakList receives one 0/1 class per character, used below to cut measuring
			// segments. wordBreakList holds allowed line starts and contains 0 for non-empty text.
			List<Integer> wordBreakList = wordBreakEx(curText, false, charBreakList);

			// 각 문자 위치까지의 누적 pixel 위치를 저장
			List<Float> position = new ArrayList<Float>(curText.length() + 1);

			// position[i] becomes the x offset where character i starts, and the final entry the
			// paragraph's total width, when the font produces one glyph per character.
			position.add(new Float(0));
			int cumulativeMBCount = 0;		// 앞 run들까지 계산된 텍스트 길이(누적)
			int curMBCount = 0;
			List<TextRun> runVector = textParagraph.getRuns();
			// run 갯수가 도중에 변하므로 index로 순회한다.
			int runSize = runVector.size();
			// runSize is refreshed whenever a run is replaced by pieces, because the loop walks
			// runVector by index.
			TextRun checkRun = null;
			for (int k = 0; k < runSize; k++) {
				checkRun = runVector.get(k);
				if (checkRun.getText().length() == 0) {
					continue;
				}

				// 텍스트 스타일 정보를 가져와서 폰트와 스타일을 적용시킨다.
				AICharShape curCharShape = new AICharShape(styleInfo.getCharShape(checkRun.getStyle()));
				curMBCount += checkRun.getText().length();
				String curFontFace = styleInfo.getFontFace(curCharShape.fontface);
				boolean useCurDefaultFont = false;
				Font curCheckFont = null;

				// Same face and bold/italic as the base style reuses the base Font object; size is
				// not compared because it is applied later through deriveFont.
				if (fontFace.equals(curFontFace) && tempCharShape.bold == curCharShape.bold && tempCharShape.italic == curCharShape.italic) {
					curCheckFont = font;
					if (useDefaultFont) {
						curFontFace = refineFontFace;
						useCurDefaultFont = true;
					}
				}
				else {
					Font tempFont = createAwtFont(curFontFace, curCharShape.getStyle(true));
					if (tempFont == null) {
						tempFont = createAwtFont(defaultFontName, curCharShape.getStyle(true));
						curFontFace = defaultFontName;
						useCurDefaultFont = true;
					}
					curCheckFont = tempFont;
				}

				List<TextRun> tempRunVector = new ArrayList<TextRun>();
				List<Font> tempFontVector = new ArrayList<Font>();

				// 표시할 수 없는 글자가 있으면 Arial 유니코드 폰트를 쓰는 run으로 나눈다.
				List<Boolean> displayable = checkDisplayGlyph(curCheckFont, checkRun.getText(), true);
				// A non-null list means some character cannot be displayed, so the run is split
				// into maximal stretches of equal displayability.
				if (displayable != null) {
					// When the fallback face was used, the run's style is rewritten to a character
					// shape naming that face, so that rendering uses the same face that was
					// measured.
					if (useCurDefaultFont) {
						curCharShape.fontface = styleInfo.addFontFace(curFontFace);
						checkRun.setStyle(styleInfo.addCharShape(curCharShape));
					}

					Font tempArialFont = createAwtFont(arialFontName, curCharShape.getStyle(true));
					// curCharShape is changed to arialFontName only after it has been registered
					// for checkRun, so this order keeps the displayable pieces on their original
					// face.
					curCharShape.fontface = styleInfo.addFontFace(arialFontName);
					int arialStyleIndex = styleInfo.addCharShape(curCharShape);
					String text = checkRun.getText();
					int length = text.length();
					for (int l = 0; l < length;) {
						Boolean checkGlyph = displayable.get(l);
						int adjacentCount = AIFunction.adjacent_count(displayable, l, length, checkGlyph);
						// 생성한 TextRun의 문자열들은 checkRun에 있던 것들을 나누었을 뿐이다.
						TextRun tempRun = new TextRun(checkRun);
						tempRun.setText(text.substring(l, l + adjacentCount));
						if (checkGlyph) {
							tempFontVector.add(curCheckFont);
						} else {
							// Arial 폰트로 대체되었다.
							tempFontVector.add(tempArialFont);
							tempRun.setStyle(arialStyleIndex);
						}
						tempRunVector.add(tempRun);
						l += adjacentCount;
					}

					// 나누기 전의 run을 나눈 run들로 교체한다.
					runVector.remove(k);
					runVector.addAll(k, tempRunVector);
					runSize = runVector.size();
					// Adding size-1, plus the loop's k++, moves k past all inserted pieces.
					// Example: a run at k=2 split into 3 pieces leaves k at 4, and the next pass
					// reads index 5.
					k += (tempRunVector.size() - 1);
				}
				else {
					if (useCurDefaultFont) {
						curCharShape.fontface = styleInfo.addFontFace(curFontFace);
						checkRun.setStyle(styleInfo.addCharShape(curCharShape));
					}

					tempFontVector.add(curCheckFont);
					tempRunVector.add(checkRun);
				}

				int tempVectorSize = tempRunVector.size();
				// cumulativeMBCount is the offset of this run's first character in curText;
				// skipped empty runs add nothing to it.
				int textIndex = cumulativeMBCount;
				for (int j = 0; j < tempVectorSize; j++) {
					curTextRun = tempRunVector.get(j);	// 각각의 Run에 스타일넘버가 다를 수 있기 때문에 확인한다.
					AICharShape tempCharShape2 = styleInfo.getCharShape(curTextRun.getStyle());
					String fontFace2 = styleInfo.getFontFace(tempCharShape2.fontface);
					float height;
					if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
						height = tempCharShape2.height;
					}
					else {
						// pt를 pixel로 바꾸어 반올림한다.
						height = Math.round(tempCharShape2.height * 96.0f / 72.0f);
						// Example: a height of 10 pt rounds to 13 px, and because 13 is odd it
						// becomes 14 for a matching face name.
						if (fontFace2.indexOf("체") != -1 && (height % 2 == 1)) {
							// 이름에 '체'가 들어간 폰트는 크기가 홀수이면 1을 더한다.
							height = height + 1;
						}
					}
					// tempMBCount2 is the end offset of this piece in curText, where measuring of
					// the piece stops.
					int tempMBCount2 = textIndex + curTextRun.getText().length();
					Font curFont = tempFontVector.get(j);
					Font tempFont2 = curFont.deriveFont(height);
					int charNextDiffStart;
					for (; textIndex < tempMBCount2; textIndex = charNextDiffStart) {
						// 오른쪽 방향으로 같은 값을 갖는 문자열이 어디까지인지 구한다.
						charNextDiffStart = textIndex + AIFunction.adjacent_count(charBreakList, textIndex, tempMBCount2, charBreakList.get(textIndex));
						// Each segment of characters sharing one charBreakList value is measured
						// as one glyph vector, so spacing within the segment is kept but a new
						// segment starts where the class changes.
						GlyphVector gv = null;

						if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
							gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), true, true), curText.substring(textIndex, charNextDiffStart));
						}
						else {
							// Under WYSIWYG, class-0 segments are measured without antialiasing or
							// fractional metrics, and other segments with antialiasing only.
							if (charBreakList.get(textIndex) == 0) {
								gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), false, false), curText.substring(textIndex, charNextDiffStart));
							}
							else {
								gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), true, false), curText.substring(textIndex, charNextDiffStart));
							}
						}

						float curPos = position.get(textIndex);

						int gvSize = gv.getNumGlyphs();
						// Glyph l's x plus the segment start gives the start of character
						// textIndex+l, and the logical width gives the segment end. Example: a
						// segment starting at 30 with glyph x values 0,7,14 and width 21 appends
						// 37, 44 and 51.
						for (int l = 1; l < gvSize; l++) {
							position.add(new Float((float) gv.getGlyphPosition(l).getX() + curPos));
						}
						Rectangle2D lb = gv.getLogicalBounds();
						position.add(new Float((float) lb.getWidth() + curPos));
					}
				}
				cumulativeMBCount = curMBCount;
			}

			TextParagraph newTextParagraph;
			// 텍스트 문단을 라인 단위로 나눈다.
			int start = 0;
			int end = curText.length();
			ListIterator<TextRun> iter = runVector.listIterator();

			if (iter.hasNext()) {
				curTextRun = iter.next();
			}
			else {
				// If the paragraph has no runs left, 0 is returned at once and the remaining
				// paragraphs and the height sum are skipped.
				return 0;
			}

			while (start < end) {
				// limitWidth is the x position where the current line would reach the available
				// width.
				float limitWidth = position.get(start) + width;
				int limited = -1;

				// limit 이하로 최대로 사용할 수 있는 위치를 binarySearch 한다.
				int pivot = Collections.binarySearch(position, limitWidth);
				// binarySearch over the ascending positions yields the last index whose x is at
				// most limitWidth. Example: positions [0,10,20,30,40] with limit 25 return -4, so
				// limited = 2 and two characters fit.
				if (pivot >= 0) {
					limited = pivot;
				}
				else {
					limited = -(pivot + 2);
				}
				if (limited < end) {
					// If the cut falls on whitespace, all following whitespace is pulled onto this
					// line, even past the width, so the next line does not start with a space.
					if (Character.isWhitespace(curText.charAt(limited))) {
						// 공백 부분은 오른쪽으로 이동한다.
						limited++;
						while (limited < end) {
							if (Character.isWhitespace(curText.charAt(limited))) {
								limited++;
							}
							else {
								break;
							}
						}
					}
					else {
						// 단어의 경계가 아니면 왼쪽 단어의 경계로 제한해준다.
						pivot = Collections.binarySearch(wordBreakList, new Integer(limited));
						// Otherwise the cut moves back to the nearest allowed line start at or
						// before limited; since wordBreakList starts with 0, the index -(pivot+2)
						// is at least 0 for limited >= 1.
						if (pivot < 0)
							limited = wordBreakList.get(-(pivot + 2)).intValue();
					}
				}

				// runCount is zero or negative when that backoff lands at or before start, which
				// happens when one word is wider than the whole line.
				int runCount = limited - start;
				// 한 줄에 최소 한 글자는 넣어줘야 한다.
				if (runCount <= 0) {
					// In that case the cut is redone at the width limit, ignoring word starts, and
					// if not even one character fits a single character is forced so the loop
					// always advances.
					pivot = Collections.binarySearch(position, limitWidth);
					if (pivot >= 0) {
						limited = pivot;
					}
					else {
						limited = -(pivot + 2);
					}
					if (start == limited) {
						limited++;
					}
					runCount = limited - start;
				}

				newTextParagraph = new TextParagraph();
				// Assigning start = limited below also makes start the line end used when the
				// runs' slice widths are computed.
				newTextParagraph.align = runCount;	// 줄 단위 길이
				newTextParagraph.lineSpacing = tempParaShape.lineSpacing / 100.0f;
				start = limited;
				textParagraphVector.add(newTextParagraph);

				// The line's character count is distributed over runs in order; curTextRun carries
				// over across lines and is trimmed as its text is used.
				while (runCount != 0) {
					// 현재 run 안에서 줄이 끝나는 경우
					if (runCount <= curTextRun.getText().length()) {
						TextRun newRun = new TextRun(curTextRun);
						newRun.setText(newRun.getText().substring(0, runCount));
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
							// Slice width is read from the position table, from the line's start
							// to the slice's end.
							newRun.spacing = (float) position.get(start) - position.get(start - runCount);
						}
						else {
							// Under WYSIWYG, trailing spaces are left out of the width and the
							// result is converted back to points. Example: for the slice "ab  ",
							// trimRight has length 2, so the width ends two positions before
							// start.
							newRun.spacing = (float) (position.get(start - (newRun.getText().length() - AIFunction.trimRight(newRun.getText()).length())) - position.get(start - runCount)) * 72.0f / 96.0f;
						}
						// The rest of the run stays in curTextRun for the next line.
						curTextRun.setText(curTextRun.getText().substring(runCount));
						newTextParagraph.addRun(newRun);
						newTextParagraph.indent += newRun.spacing;
						AICharShape charShape = styleInfo.getCharShape(curTextRun.getStyle());
						if (newTextParagraph.width < charShape.height) {
							newTextParagraph.width = charShape.height;
						}

						// An exhausted run is replaced by the next one; the last run is kept even
						// when empty.
						if (curTextRun.getText().length() == 0 && iter.hasNext()) {
							// 해당 run을 다 사용한 경우 다음 run을 가져온다.
							curTextRun = iter.next();
						}
						runCount = 0;
					}
					else {
						// 줄이 다음 run까지 이어지는 경우
						TextRun newRun = new TextRun(curTextRun);

						// When the line continues past this run, the run's entire remaining text
						// goes into the slice and the run is not trimmed, because the iterator
						// moves on to the next run.
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
							newRun.spacing = (float) position.get(start - runCount + curTextRun.getText().length()) - position.get(start - runCount);
						}
						else {
							int index2 = start - runCount + curTextRun.getText().length();
							// When the line ends exactly at this run's end, its trailing spaces
							// are left out of the WYSIWYG width, as in the single-run case.
							if (runCount - curTextRun.getText().length() == 0) {
								int offset = newRun.getText().length() - AIFunction.trimRight(newRun.getText()).length();
								index2 = start - runCount + curTextRun.getText().length() - offset;
								newRun.spacing = (float) (position.get(index2) - position.get(start - runCount)) * 72.0f / 96.0f;
							}
							else {
								newRun.spacing = (float) (position.get(index2) - position.get(start - runCount)) * 72.0f / 96.0f;
							}
						}
						runCount -= curTextRun.getText().length();
						newTextParagraph.addRun(newRun);
						newTextParagraph.indent += newRun.spacing;
						AICharShape charShape = styleInfo.getCharShape(curTextRun.getStyle());
						if (newTextParagraph.width < charShape.height) {
							newTextParagraph.width = charShape.height;
						}
						curTextRun = iter.next();
					}
				}
			}
		}

		textBoxHeight = 0;
		int tempParaSize = textParagraphVector.size();
		for (int i = 0; i < tempParaSize; i++) {
			// getWidth(true) is used for every line, the last one included; lineWrapTextEx and
			// initTextLineInfoEx use getWidth(false) for the last paragraph.
			textBoxHeight += textParagraphVector.get(i).getWidth(true);
		}
		return textBoxHeight;
	}
	
	/**
	 * Lays out only the first line of the first logical paragraph: characters are cut where the
	 * width runs out, with no regard to word starts. When characters are cut and styleInfo.enabled
	 * is set, "..." is appended to that line. The caller's list is replaced by that single line,
	 * or by one empty line for an empty paragraph.
	 */
	public static void trunkTextEx(float width, int styleIndex, AIStyleInfo styleInfo, List<TextParagraph> textParagraphVector) {
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(styleIndex);
		AICharShape tempCharShape = styleInfo.getCharShape(objectStyle.charShape);
		AIParaShape tempParaShape = styleInfo.getParaShape(objectStyle.paraShape);
		// text가 없는 경우
		if (textParagraphVector.isEmpty()) {
			return;
		}

		// 첫 wrapped 단위까지의 문단만 합친다.
		List<TextParagraph> tempTextParagraphVector = new ArrayList<TextParagraph>();
		int index = 0;
		// Only entries up to and including the first one with wrapped set are merged; everything
		// after it is dropped when the list is cleared.
		if (0 < textParagraphVector.size()) {
			TextParagraph tempTextParagraph = new TextParagraph();
			for (; index < textParagraphVector.size(); index++) {
				TextParagraph curTextParagraph = textParagraphVector.get(index);
				tempTextParagraph.addRuns(curTextParagraph.getRuns());
				if (curTextParagraph.wrapped) {
					break;
				}
			}
			tempTextParagraphVector.add(tempTextParagraph);
		}
		// The caller's list is reused as the output.
		textParagraphVector.clear();

		// 양쪽 margin 크기만큼 width를 감소시킨다.
		width -= (tempParaShape.leftMargin + tempParaShape.rightMargin);

		if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {

			if (objectStyle.type == 0) {
				// 좌우 테두리 두께만큼 width를 감소시킨다.
				AIBorderShape curLeftBorder = styleInfo.getBorderShape(objectStyle.leftBorder);
				AIBorderShape curRightBorder = styleInfo.getBorderShape(objectStyle.rightBorder);
				width = (float) (width - (curLeftBorder.width + 1.0) / 2.0);
				width = (float) (width - (curRightBorder.width + 1.0) / 2.0);
			}
			// pt 단위를 pixel 단위로 바꾼다.
			width = width * 96.0f / 72.0f;
		}

		// 기본 폰트를 구하고, 없으면 defaultFontName으로 대체한다.
		String fontFace = styleInfo.getFontFace(tempCharShape.fontface);
		String refineFontFace = fontFace;
		Font font = createAwtFont(fontFace, tempCharShape.getStyle(true));
		boolean useDefaultFont = false;
		if (font == null) {
			font = createAwtFont(defaultFontName, tempCharShape.getStyle(true));
			useDefaultFont = true;
			refineFontFace = defaultFontName;
		}

		// The ellipsis uses the object style's character shape, unless the base face fell back, in
		// which case it uses a copy naming the fallback face.
		int ellipsisStyleIndex = objectStyle.charShape;
		float ellipsisLength = 0;
		if (styleInfo.enabled) {
			// 생략 부호("...")의 폭만큼 width를 줄인다.
			if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
				// The ellipsis is measured in the base font at the base height, and the usable
				// width is reduced by it, so the cut leaves room for "...".
				ellipsisLength = (float) font.deriveFont((float) tempCharShape.height).getStringBounds("...", new FontRenderContext(font.getTransform(), true, true)).getWidth();
			}
			else {
				ellipsisLength = (float) font.deriveFont((float) tempCharShape.height).getStringBounds("...", new FontRenderContext(font.getTransform(), false, false)).getWidth();
			}
			width -= ellipsisLength;
			if (useDefaultFont) {
				AICharShape tempCharShape2 = new AICharShape(tempCharShape);
				tempCharShape2.fontface = styleInfo.addFontFace(refineFontFace);
				ellipsisStyleIndex = styleInfo.addCharShape(tempCharShape2);
			}
		}

		float curIndent = 0;
		TextRun curTextRun;
		boolean truncated = false;

		for (TextParagraph textParagraph : tempTextParagraphVector) {

			if (textParagraph.runs.size() == 0) {
				// 빈 문장인 경우, 빈 문단 하나만 추가한다.
				TextParagraph newTextParagraph = new TextParagraph();
				newTextParagraph.align = 0;
				newTextParagraph.width = tempCharShape.height;
				newTextParagraph.indent = curIndent;

				newTextParagraph.lineSpacing = tempParaShape.lineSpacing / 100.0f;
				textParagraphVector.add(newTextParagraph);
				// An empty paragraph yields one empty line, and the loop ends because only one
				// line is produced.
				break;
			}
			String curText = textParagraph.getText();
			// 해당 스트링의 해당 위치가 단어의 경계인지 아닌지 판단
			List<Integer> charBreakList = new ArrayList<Integer>(curText.length());
			// Only charBreakList is needed here; the word boundaries are not used because the cut
			// is by character.
			wordBreakEx(curText, false, charBreakList);
			// 각 문자 위치까지의 누적 pixel 위치를 저장
			List<Float> position = new ArrayList<Float>(curText.length() + 1);

			position.add(new Float(0));
			int cumulativeMBCount = 0;		// 앞 run들까지 계산된 텍스트 길이(누적)
			int curMBCount = 0;
			List<TextRun> runVector = textParagraph.getRuns();
			// run 갯수가 도중에 변하므로 index로 순회한다.
			int runSize = runVector.size();
			TextRun checkRun = null;
			for (int k = 0; k < runSize; k++) {
				checkRun = runVector.get(k);
				if (checkRun.getText().length() == 0) {
					continue;
				}

				// 텍스트 스타일 정보를 가져와서 폰트와 스타일을 적용시킨다.
				AICharShape curCharShape = new AICharShape(styleInfo.getCharShape(checkRun.getStyle()));
				curMBCount += checkRun.getText().length();
				String curFontFace = styleInfo.getFontFace(curCharShape.fontface);
				boolean useCurDefaultFont = false;
				Font curCheckFont = null;

				if (fontFace.equals(curFontFace) && tempCharShape.bold == curCharShape.bold && tempCharShape.italic == curCharShape.italic) {
					curCheckFont = font;
					if (useDefaultFont) {
						curFontFace = refineFontFace;
						useCurDefaultFont = true;
					}
				}
				else {
					Font tempFont = createAwtFont(curFontFace, curCharShape.getStyle(true));
					if (tempFont == null) {
						tempFont = createAwtFont(defaultFontName, curCharShape.getStyle(true));
						curFontFace = defaultFontName;
						useCurDefaultFont = true;
					}
					curCheckFont = tempFont;
				}

				List<TextRun> tempRunVector = new ArrayList<TextRun>();
				List<Font> tempFontVector = new ArrayList<Font>();

				// 표시할 수 없는 글자가 있으면 Arial 유니코드 폰트를 쓰는 run으로 나눈다.
				List<Boolean> displayable = checkDisplayGlyph(curCheckFont, checkRun.getText(), true);
				if (displayable != null) {
					if (useCurDefaultFont) {
						curCharShape.fontface = styleInfo.addFontFace(curFontFace);
						checkRun.setStyle(styleInfo.addCharShape(curCharShape));
					}

					Font tempArialFont = createAwtFont(arialFontName, curCharShape.getStyle(true));
					curCharShape.fontface = styleInfo.addFontFace(arialFontName);
					int arialStyleIndex = styleInfo.addCharShape(curCharShape);
					String text = checkRun.getText();
					int length = text.length();
					for (int l = 0; l < length;) {
						Boolean checkGlyph = displayable.get(l);
						int adjacentCount = AIFunction.adjacent_count(displayable, l, length, checkGlyph);
						// 생성한 TextRun의 문자열들은 checkRun에 있던 것들을 나누었을 뿐이다.
						TextRun tempRun = new TextRun(checkRun);
						tempRun.setText(text.substring(l, l + adjacentCount));
						if (checkGlyph) {
							tempFontVector.add(curCheckFont);
						} else {
							// Arial 폰트로 대체되었다.
							tempFontVector.add(tempArialFont);
							tempRun.setStyle(arialStyleIndex);
						}
						tempRunVector.add(tempRun);
						l += adjacentCount;
					}

					// 나누기 전의 run을 나눈 run들로 교체한다.
					runVector.remove(k);
					runVector.addAll(k, tempRunVector);
					runSize = runVector.size();
					k += (tempRunVector.size() - 1);
				}
				else {
					if (useCurDefaultFont) {
						curCharShape.fontface = styleInfo.addFontFace(curFontFace);
						checkRun.setStyle(styleInfo.addCharShape(curCharShape));
					}

					tempFontVector.add(curCheckFont);
					tempRunVector.add(checkRun);
				}

				int tempVectorSize = tempRunVector.size();
				int textIndex = cumulativeMBCount;
				for (int j = 0; j < tempVectorSize; j++) {
					curTextRun = tempRunVector.get(j);	// 각각의 Run에 스타일넘버가 다를 수 있기 때문에 확인한다.
					AICharShape tempCharShape2 = styleInfo.getCharShape(curTextRun.getStyle());
					String fontFace2 = styleInfo.getFontFace(tempCharShape2.fontface);
					float height;
					if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
						height = tempCharShape2.height;
					}
					else {
						// pt를 pixel로 바꾸어 반올림한다.
						height = Math.round(tempCharShape2.height * 96.0f / 72.0f);
						if (fontFace2.indexOf("체") != -1 && (height % 2 == 1)) {
							// 이름에 '체'가 들어간 폰트는 크기가 홀수이면 1을 더한다.
							height = height + 1;
						}
					}
					int tempMBCount2 = textIndex + curTextRun.getText().length();
					Font curFont = tempFontVector.get(j);
					Font tempFont2 = curFont.deriveFont(height);
					int charNextDiffStart;
					for (; textIndex < tempMBCount2; textIndex = charNextDiffStart) {
						// 오른쪽 방향으로 같은 값을 갖는 문자열이 어디까지인지 구한다.
						charNextDiffStart = textIndex + AIFunction.adjacent_count(charBreakList, textIndex, tempMBCount2, charBreakList.get(textIndex));
						GlyphVector gv = null;

						if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
							gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), true, true), curText.substring(textIndex, charNextDiffStart));
						}
						else {
							if (charBreakList.get(textIndex) == 0) {
								gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), false, false), curText.substring(textIndex, charNextDiffStart));
							}
							else {
								gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), true, false), curText.substring(textIndex, charNextDiffStart));
							}
						}

						float curPos = position.get(textIndex);

						int gvSize = gv.getNumGlyphs();
						for (int l = 1; l < gvSize; l++) {
							position.add(new Float((float) gv.getGlyphPosition(l).getX() + curPos));
						}
						Rectangle2D lb = gv.getLogicalBounds();
						position.add(new Float((float) lb.getWidth() + curPos));
					}
				}
				cumulativeMBCount = curMBCount;
			}

			int end = curText.length();
			ListIterator<TextRun> iter = runVector.listIterator();

			if (iter.hasNext()) {
				curTextRun = iter.next();
			}
			else {
				return;
			}

			if (end > 0) {
				// 첫 줄에 들어갈 수 있는 최대 위치를 binarySearch 한다.
				int limited = Collections.binarySearch(position, position.get(0) + width);
				// limited is the number of characters that fit on the first line. Example:
				// positions [0,8,16,24] with width 20 give 2.
				if (limited < 0) {
					limited = -(limited + 2);
				}
				int runCount = limited;
				TextParagraph newTextParagraph = new TextParagraph();
				newTextParagraph.align = runCount;	// 줄 단위 길이
				newTextParagraph.lineSpacing = tempParaShape.lineSpacing / 100.0f;
				textParagraphVector.add(newTextParagraph);
				// lineEnd stays fixed while slices are taken, because each run is copied and never
				// trimmed here.
				int lineEnd = limited;

				while (runCount != 0) {
					// 현재 run 안에서 줄이 끝나는 경우
					if (runCount <= curTextRun.getText().length()) {
						TextRun newRun = new TextRun(curTextRun);
						newRun.setText(newRun.getText().substring(0, runCount));
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
							// The slice width is the span of the position table from its start to
							// lineEnd.
							newRun.spacing = (float) position.get(lineEnd) - position.get(lineEnd - runCount);
						}
						else {
							// Under WYSIWYG, the trailing spaces of the final slice are left out
							// before converting to points.
							newRun.spacing = (float) (position.get(lineEnd - (newRun.getText().length() - AIFunction.trimRight(newRun.getText()).length())) - position.get(lineEnd - runCount)) * 72.0f / 96.0f;
						}
						newTextParagraph.addRun(newRun);
						newTextParagraph.indent += newRun.spacing;
						AICharShape charShape = styleInfo.getCharShape(curTextRun.getStyle());
						if (newTextParagraph.width < charShape.height) {
							newTextParagraph.width = charShape.height;
						}
						runCount = 0;
					}
					else {
						// 줄이 다음 run까지 이어지는 경우
						TextRun newRun = new TextRun(curTextRun);

						if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
							newRun.spacing = (float) position.get(lineEnd - runCount + curTextRun.getText().length()) - position.get(lineEnd - runCount);
						}
						else if (runCount - curTextRun.getText().length() == 0) {
							// A run ending exactly at lineEnd is measured without its trailing
							// spaces under WYSIWYG.
							int offset = newRun.getText().length() - AIFunction.trimRight(newRun.getText()).length();
							newRun.spacing = (float) (position.get(lineEnd - runCount + curTextRun.getText().length() - offset) - position.get(lineEnd - runCount)) * 72.0f / 96.0f;
						}
						else {
							newRun.spacing = (float) (position.get(lineEnd - runCount + curTextRun.getText().length()) - position.get(lineEnd - runCount)) * 72.0f / 96.0f;
						}
						runCount -= curTextRun.getText().length();
						newTextParagraph.addRun(newRun);
						newTextParagraph.indent += newRun.spacing;
						AICharShape charShape = styleInfo.getCharShape(curTextRun.getStyle());
						if (newTextParagraph.width < charShape.height) {
							newTextParagraph.width = charShape.height;
						}
						curTextRun = iter.next();
					}
				}
				// Characters beyond the cut mean the text was truncated and the ellipsis is due.
				if (limited < end) {
					truncated = true;
				}
			}
		}

		// 잘린 경우 첫 줄 끝에 생략 부호를 붙인다.
		if (styleInfo.enabled && !textParagraphVector.isEmpty() && truncated) {
			// The ellipsis counts as 3 characters in align and adds its measured width to indent.
			TextParagraph textParagraph = textParagraphVector.get(0);
			textParagraph.align += 3;
			textParagraph.indent += ellipsisLength;
			if (textParagraph.runs.isEmpty()) {
				TextRun ellipsisTextRun = new TextRun();
				ellipsisTextRun.style = ellipsisStyleIndex;
				ellipsisTextRun.text = "...";
				textParagraph.runs.add(ellipsisTextRun);
			} else {
				// "..." joins the last run when that run already uses the ellipsis style;
				// otherwise it becomes a new run.
				TextRun ellipsisTextRun = textParagraph.runs.get(textParagraph.runs.size() - 1);
				if (ellipsisTextRun.style != ellipsisStyleIndex) {
					ellipsisTextRun = new TextRun();
					ellipsisTextRun.style = ellipsisStyleIndex;
					ellipsisTextRun.text = "...";
					textParagraph.runs.add(ellipsisTextRun);
				} else {
					ellipsisTextRun.text += "...";
				}
			}
		}
	}

	/**
	 * Fits each paragraph on one line by shrinking every run's font size one step at a time.
	 * Paragraphs are updated in place, with no merging and no splitting into lines, and each run's
	 * style is replaced by a character shape carrying the final size. Returns the summed paragraph
	 * heights, using getWidth(false) for the last paragraph.
	 */
	public static float lineWrapTextEx(float width, int styleIndex, AIStyleInfo styleInfo, List<TextParagraph> textParagraphVector) {
		Logger logger = Logger.getLogger("com.valtator");
		float textBoxHeight = 0;
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(styleIndex);
		AICharShape tempCharShape = styleInfo.getCharShape(objectStyle.charShape);
		AIParaShape tempParaShape = styleInfo.getParaShape(objectStyle.paraShape);
		// text가 없는 경우
		if (textParagraphVector.isEmpty()) {
			return tempCharShape.height;
		}
		
		// 양쪽 margin 크기만큼 width를 감소시킨다.
		width -= (tempParaShape.leftMargin + tempParaShape.rightMargin);

		// Same reduction as wordWrapTextEx: each border removes (width + 1) / 2, then points
		// become pixels at 96/72.
		if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {

			if (objectStyle.type == 0) {
				// 좌우 테두리 두께만큼 width를 감소시킨다.
				AIBorderShape curLeftBorder = styleInfo.getBorderShape(objectStyle.leftBorder);
				AIBorderShape curRightBorder = styleInfo.getBorderShape(objectStyle.rightBorder);
				width = (float) (width - (curLeftBorder.width + 1.0) / 2.0);
				width = (float) (width - (curRightBorder.width + 1.0) / 2.0);
			}
			// pt 단위를 pixel 단위로 바꾼다.
			width = width * 96.0f / 72.0f;
		}

		// 기본 폰트를 구하고, 없으면 defaultFontName으로 대체한다.
		String fontFace = styleInfo.getFontFace(tempCharShape.fontface);
		String refineFontFace = fontFace;
		Font font = createAwtFont(fontFace, tempCharShape.getStyle(true));
		boolean useDefaultFont = false;
		if (font == null) {
			font = createAwtFont(defaultFontName, tempCharShape.getStyle(true));
			useDefaultFont = true;
			refineFontFace = defaultFontName;
		}

		// 각 문단 별 계산한다.
		for (TextParagraph textParagraph: textParagraphVector) {
			TextParagraph curTextParagraph = textParagraph;
			// An empty paragraph gets base height and zero width and is skipped.
			if (curTextParagraph.runs.size() == 0) {
				curTextParagraph.align = 0;
				curTextParagraph.width = tempCharShape.height;
				curTextParagraph.indent = 0;

				curTextParagraph.lineSpacing = tempParaShape.lineSpacing / 100;
				continue;
			}
			String curText = curTextParagraph.getText();

			// 해당 스트링의 해당 위치가 단어의 경계인지 아닌지 판단
			List<Integer> charBreakList = new ArrayList<Integer>(curText.length());
			wordBreakEx(curText, false, charBreakList);

			// charShapeStyle, fontVector and runWidthVector run parallel to runVector, so they
			// must gain exactly one entry per final run.
			List<Float> position = new ArrayList<Float>(curText.length() + 1);
			// run 별 글자 모양
			List<AICharShape> charShapeStyle = new ArrayList<AICharShape>();
			// run 별 폰트
			List<Font> fontVector = new ArrayList<Font>();
			// run 별 폭
			List<Float> runWidthVector = new ArrayList<Float>();
			position.add(new Float(0));

			List<TextRun> runVector = curTextParagraph.getRuns();
			// run 갯수가 도중에 변하므로 index로 순회한다.
			TextRun checkRun = null;
			int runSize = runVector.size();
			for (int i = 0; i < runSize; i++) {
				checkRun = runVector.get(i);
				// Empty runs are removed rather than skipped, which keeps runVector indices
				// aligned with the parallel lists.
				if (checkRun.getText().length() == 0) {
					runVector.remove(i);
					runSize = runVector.size();
					i--;
					continue;
				}

				// 텍스트 스타일 정보를 가져와서 폰트와 스타일을 적용시킨다.
				AICharShape curCharShape = new AICharShape(styleInfo.getCharShape(checkRun.getStyle()));

				String curFontFace = styleInfo.getFontFace(curCharShape.fontface);
				boolean useCurDefaultFont = false;
				Font curCheckFont = null;

				if (fontFace.equals(curFontFace) && tempCharShape.bold == curCharShape.bold && tempCharShape.italic == curCharShape.italic) {
					curCheckFont = font;
					if (useDefaultFont) {
						curFontFace = refineFontFace;
						useCurDefaultFont = true;
					}
				}
				else {
					Font tempFont = createAwtFont(curFontFace, curCharShape.getStyle(true));
					if (tempFont == null) {
						tempFont = createAwtFont(defaultFontName, curCharShape.getStyle(true));
						curFontFace = defaultFontName;
						useCurDefaultFont = true;
					}
					curCheckFont = tempFont;
				}
				// The fallback face is only recorded on the copy here; the run gets its new style
				// in the final loop.
				if (useCurDefaultFont) {
					curCharShape.fontface = styleInfo.addFontFace(curFontFace);
				}

				// 표시할 수 없는 글자가 있으면 Arial 유니코드 폰트를 쓰는 run으로 나눈다.
				List<Boolean> displayable = checkDisplayGlyph(curCheckFont, checkRun.getText(), true);
				if ( displayable != null ) {
					Font tempArialFont = createAwtFont(arialFontName, curCharShape.getStyle(true));
					// A separate copy for the fallback pieces, so each piece's character shape can
					// shrink on its own.
					AICharShape tempCharShape2 = new AICharShape(curCharShape);
					tempCharShape2.fontface = styleInfo.addFontFace(arialFontName);
					List<TextRun> tempRunVector = new ArrayList<TextRun>();
					String text = checkRun.getText();
					int length = text.length();
					for (int l = 0; l < length; ) {
						Boolean checkGlyph = displayable.get(l);
						int adjacentCount = AIFunction.adjacent_count(displayable, l, length, checkGlyph);
						// 생성한 TextRun의 문자열들은 checkRun에 있던 것들을 나누었을 뿐이다.
						TextRun tempRun = new TextRun(checkRun);
						tempRun.setText(text.substring(l, l + adjacentCount));
						if (checkGlyph) {
							fontVector.add(curCheckFont);
							charShapeStyle.add(new AICharShape(curCharShape));
						} else {
							// Arial 폰트로 대체되었다.
							fontVector.add(tempArialFont);
							charShapeStyle.add(new AICharShape(tempCharShape2));
						}
						tempRunVector.add(tempRun);
						l += adjacentCount;
					}

					// 나누기 전의 run을 나눈 run들로 교체한다.
					runVector.remove(i);
					runVector.addAll(i, tempRunVector);
					runSize = runVector.size();
					i += (tempRunVector.size() - 1);
				}
				else {
					fontVector.add(curCheckFont);
					charShapeStyle.add(curCharShape);
				}
			}

			// 한 줄에 들어갈 때까지 글자 크기를 1씩 줄이며 폭을 계산한다.
			float lineWidth;
			// Each pass measures every run at its current height and lowers the stored height for
			// the next pass. The loop stops when the total fits or some run has reached height 1.
			while (true) {
				lineWidth = 0;
				boolean minimumHeight = false;
				int textIndex = 0;
				for (int j = 0; j < runSize; j++) {
					TextRun curTextRun = runVector.get(j);
					AICharShape curCharShape = charShapeStyle.get(j);
					float height;
					if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
						// The post-decrement measures with the current value while leaving the
						// stored height one lower. Example: if 12 and 11 are too wide but 10 fits,
						// the passes measure 12, 11 and 10, and the stored height ends at 9.
						height = curCharShape.height--;
					} else {
						// pt를 pixel로 바꾸어 반올림한다.
						height = Math.round(curCharShape.height-- * 96.0f / 72.0f);
						if (styleInfo.getFontFace(curCharShape.fontface).indexOf("체") != -1 && (height % 2 == 1)) {
							// 이름에 '체'가 들어간 폰트는 크기가 홀수이면 1을 더한다.
							height = height + 1;
						}
					}

					// Under WYSIWYG the test is on the rounded pixel height, so a run stops
					// shrinking once that reaches 1.
					if ( height == 1 ) {
						minimumHeight = true;
					}

					// 마지막 run은 오른쪽 공백을 제외한다.
					int nextTextIndex;
					// The last run is measured without trailing whitespace, unless it is all
					// whitespace.
					if (j == runSize - 1) {
						int length = AIFunction.trimRight(curTextRun.getText()).length();
						if (length == 0) {
							nextTextIndex = textIndex + curTextRun.getText().length();
						}
						else {
							nextTextIndex = textIndex + AIFunction.trimRight(curTextRun.getText()).length();
						}
					}
					else {
						nextTextIndex = textIndex + curTextRun.getText().length();
					}
					Font tempFont2 = fontVector.get(j).deriveFont(height);
					int charNextDiffStart;
					for (; textIndex < nextTextIndex; textIndex = charNextDiffStart) {
						// Measuring segments are cut at charBreakList class changes, as in the
						// other layout methods.
						charNextDiffStart = textIndex + AIFunction.adjacent_count(charBreakList, textIndex, nextTextIndex, charBreakList.get(textIndex));
						GlyphVector gv = null;
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
							gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), true, true), curText.substring(textIndex, charNextDiffStart));
						}
						else if (charBreakList.get(textIndex) == 0) {
							gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), false, false), curText.substring(textIndex, charNextDiffStart));
						}
						else {
							gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), true, false), curText.substring(textIndex, charNextDiffStart));
						}
						// The first segment of run j adds its entry, and later segments accumulate
						// into it.
						if (runWidthVector.size() == j) {
							runWidthVector.add(new Float((float) gv.getLogicalBounds().getWidth()));
						}
						else {
							runWidthVector.set(j, runWidthVector.get(j) + (float) gv.getLogicalBounds().getWidth());
						}
					}
					lineWidth += runWidthVector.get(j);
					textIndex = nextTextIndex;
				}
				if (lineWidth <= width || minimumHeight) {
					break;
				}
				// A failed pass clears the widths, so the next pass measures from scratch.
				runWidthVector.clear();
			}

			// 마지막으로 계산에 쓴 글자 크기로 되돌려 적용한다.
			for (int j = 0; j < runSize; j++) {
				TextRun curTextRun = runVector.get(j);
				AICharShape charShape = charShapeStyle.get(j);
				// Adding 1 restores the height last measured; in the example above, 9 becomes 10.
				charShape.height++;
				curTextRun.setStyle(styleInfo.addCharShape(charShape));
			}

			// 문단은 항상 한 줄이다.
			curTextParagraph.align = curText.length();
			// align is the paragraph's whole text length, since it stays one line; indent is the
			// measured total width, in points under WYSIWYG.
			if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
				curTextParagraph.indent = lineWidth;
			}
			else {
				curTextParagraph.indent = lineWidth * 72.0f / 96.0f;
			}
			curTextParagraph.lineSpacing = tempParaShape.lineSpacing / 100;
			for (ListIterator<TextRun> iter = runVector.listIterator(); iter.hasNext(); ) {
				TextRun curTextRun = iter.next();
				if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
					// Each run's spacing is its own measured width from the final pass.
					curTextRun.spacing = runWidthVector.get(iter.previousIndex());
				}
				else {
					curTextRun.spacing = runWidthVector.get(iter.previousIndex()) * 72.0f / 96.0f;
				}
				AICharShape charShape = charShapeStyle.get(iter.previousIndex());
				if ( curTextParagraph.width < charShape.height ) {
					curTextParagraph.width = charShape.height;
				}
			}
		}
		
		textBoxHeight = 0;
		int tempParaSize = textParagraphVector.size();
		for (int i = 0; i < tempParaSize; i++) {
			if ( i == tempParaSize -1 ) {
				textBoxHeight += textParagraphVector.get(i).getWidth(false);
			}
			else {
				textBoxHeight += textParagraphVector.get(i).getWidth(true);
			}
		}
		return textBoxHeight;
	}

	/**
	 * Measures each paragraph as a single line at its given sizes, with no wrapping or shrinking.
	 * It fills align, indent, width and lineSpacing in place, splitting runs with undisplayable
	 * characters the same way as wordWrapTextEx. Returns the summed heights, using getWidth(false)
	 * for the last paragraph.
	 */
	public static float initTextLineInfoEx(int styleIndex, AIStyleInfo styleInfo, List<TextParagraph> textParagraphVector) {
		Logger logger = Logger.getLogger("com.valtator");
		float textBoxHeight = 0;
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(styleIndex);
		AICharShape tempCharShape = styleInfo.getCharShape(objectStyle.charShape);
		AIParaShape tempParaShape = styleInfo.getParaShape(objectStyle.paraShape);
		// text가 없는 경우
		if (textParagraphVector.isEmpty()) {
			return tempCharShape.height;
		}

		// 기본 폰트를 구하고, 없으면 defaultFontName으로 대체한다.
		String fontFace = styleInfo.getFontFace(tempCharShape.fontface);
		String refineFontFace = fontFace;
		Font font = createAwtFont(fontFace, tempCharShape.getStyle(true));
		boolean useDefaultFont = false;
		if (font == null) {
			font = createAwtFont(defaultFontName, tempCharShape.getStyle(true));
			useDefaultFont = true;
			refineFontFace = defaultFontName;
		}

		TextRun curTextRun;

		// 각 문단 별 계산한다.
		for (TextParagraph textParagraph: textParagraphVector) {
			TextParagraph curTextParagraph = textParagraph;
			// An empty paragraph gets base height and zero width, then measuring moves to the next
			// paragraph.
			if (curTextParagraph.runs.size() == 0) {
				curTextParagraph.align = 0;
				curTextParagraph.width = tempCharShape.height;
				curTextParagraph.indent = 0;

				curTextParagraph.lineSpacing = tempParaShape.lineSpacing / 100.0f;
				continue;
			}
			String curText = curTextParagraph.getText();

			// 해당 스트링의 해당 위치가 단어의 경계인지 아닌지 판단
			List<Integer> charBreakList = new ArrayList<Integer>(curText.length());
			wordBreakEx(curText, false, charBreakList);
			
			// 각 문자 위치까지의 누적 pixel 위치를 저장
			List<Float> position = new ArrayList<Float>(curText.length() + 1);

			position.add(new Float(0));
			int cumulativeMBCount = 0;		// 앞 run들까지 계산된 텍스트 길이(누적)
			int curMBCount = 0;
			List<TextRun> runVector = curTextParagraph.getRuns();
			int runSize = runVector.size();
			TextRun checkRun  = null;
			// Runs are split and measured exactly as in wordWrapTextEx, filling the same position
			// table.
			for (int k = 0; k < runSize; k++) {
				checkRun = runVector.get(k);
				if (checkRun.getText().length() == 0) {
					continue;
				}
				// 텍스트 스타일 정보를 가져와서 폰트와 스타일을 적용시킨다.
				AICharShape curCharShape = new AICharShape(styleInfo.getCharShape(checkRun.getStyle()));
				curMBCount += checkRun.getText().length();
				String curFontFace = styleInfo.getFontFace(curCharShape.fontface);
				boolean useCurDefaultFont = false;
				Font curCheckFont = null;

				if ( fontFace.equals(curFontFace) && tempCharShape.bold == curCharShape.bold && tempCharShape.italic == curCharShape.italic ) {
					curCheckFont = font;
					if (useDefaultFont) {
						curFontFace = refineFontFace;
						useCurDefaultFont = true;
					}
				}
				else {
					Font tempFont = createAwtFont(curFontFace, curCharShape.getStyle(true));
					if (tempFont == null) {
						tempFont = createAwtFont(defaultFontName, curCharShape.getStyle(true));
						curFontFace = defaultFontName;
						useCurDefaultFont = true;
					}
					curCheckFont = tempFont;
				}
				List<TextRun> tempRunVector = new ArrayList<TextRun>();
				List<Font> tempFontVector = new ArrayList<Font>();
	
				// 표시할 수 없는 글자가 있으면 Arial 유니코드 폰트를 쓰는 run으로 나눈다.
				List<Boolean> displayable = checkDisplayGlyph(curCheckFont, checkRun.getText(), true);
				if ( displayable != null ) {
					if ( useCurDefaultFont ) {
						// 기본 폰트로 대체한 정보를 반영해 놓는다.
						curCharShape.fontface = styleInfo.addFontFace(curFontFace);
						checkRun.setStyle(styleInfo.addCharShape(curCharShape));
					}
					Font tempArialFont = createAwtFont(arialFontName, curCharShape.getStyle(true));
					curCharShape.fontface = styleInfo.addFontFace(arialFontName);
					int arialStyleIndex = styleInfo.addCharShape(curCharShape);
					String text = checkRun.getText();
					int length = text.length();
					for ( int l = 0;  l < length;  ) {
						Boolean checkGlyph = displayable.get(l);
						int adjacentCount = AIFunction.adjacent_count(displayable, l, length, checkGlyph);
						// 생성한 TextRun의 문자열들은 checkRun에 있던 것들을 나누었을 뿐이다.
						TextRun tempRun = new TextRun(checkRun);
						tempRun.setText(text.substring(l, l + adjacentCount));
						if (checkGlyph) {
							tempFontVector.add(curCheckFont);
						} else {
							// Arial 폰트로 대체되었다.
							tempFontVector.add(tempArialFont);
							tempRun.setStyle(arialStyleIndex);
						}
						tempRunVector.add(tempRun);
						l += adjacentCount;
					}

					// 나누기 전의 run을 나눈 run들로 교체한다.
					runVector.remove(k);
					runVector.addAll(k, tempRunVector);
					runSize = runVector.size();
					k += (tempRunVector.size() - 1);
				}
				else {
					if (useCurDefaultFont) {
						curCharShape.fontface = styleInfo.addFontFace(curFontFace);
						checkRun.setStyle(styleInfo.addCharShape(curCharShape));
					}

					tempFontVector.add(curCheckFont);
					tempRunVector.add(checkRun);
				}

				int tempVectorSize = tempRunVector.size();
				int textIndex = cumulativeMBCount;
				for ( int n = 0; n < tempVectorSize; n++ ) {
					curTextRun = tempRunVector.get(n);
					AICharShape tempCharShape2 = styleInfo.getCharShape(curTextRun.getStyle());
					String glyphFontName = styleInfo.getFontFace(tempCharShape2.fontface);
					float tempHeight = 0;
					if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
						tempHeight = tempCharShape2.height;
					} else {
						// pt를 pixel로 바꾸어 반올림한다.
						tempHeight = Math.round(tempCharShape2.height * 96.0f / 72.0f);
						if (glyphFontName.indexOf("체") != -1 && (tempHeight % 2 == 1)) {
							// 이름에 '체'가 들어간 폰트는 크기가 홀수이면 1을 더한다.
							tempHeight = tempHeight + 1;
						}
					}
					int tempMBCount2 = textIndex + curTextRun.getText().length();

					Font curFont = tempFontVector.get(n);
					Font tempFont2 = curFont.deriveFont(tempHeight);
					int charNextDiffStart;
					for ( ; textIndex < tempMBCount2; textIndex = charNextDiffStart ) {
						charNextDiffStart = textIndex + AIFunction.adjacent_count(charBreakList, textIndex, tempMBCount2, charBreakList.get(textIndex));
						GlyphVector gv = null;
						if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
							gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), true, true), curText.substring(textIndex, charNextDiffStart));
						}
						else {
							if (charBreakList.get(textIndex) == 0) {
								gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), false, false), curText.substring(textIndex, charNextDiffStart));
							}
							else {
								gv = tempFont2.createGlyphVector(new FontRenderContext(tempFont2.getTransform(), true, false), curText.substring(textIndex, charNextDiffStart));
							}
						}
						float curWidth = position.get(textIndex);
						int gvSize = gv.getNumGlyphs();
						for (int l = 1; l < gvSize; l++) {
							position.add(new Float((float) gv.getGlyphPosition(l).getX() + curWidth));
						}
						Rectangle2D lb = gv.getLogicalBounds();
						position.add(new Float((float) lb.getWidth() + curWidth));
					}
				}
				cumulativeMBCount = curMBCount;
			}

			int start = 0;
			// The paragraph is not split, so align is its whole text length.
			curTextParagraph.align = curText.length();		// 문단은 항상 한줄이다.
			curTextParagraph.lineSpacing = tempParaShape.lineSpacing / 100.0f;
			int runIndex = 0;
			// 각 run의 폭을 적용한다.
			for (ListIterator<TextRun> iter1 = runVector.listIterator(); iter1.hasNext(); ) {
				TextRun newRun = iter1.next();
				// runIndex is the end offset of this run; start is the end of the previous run.
				runIndex += newRun.getText().length();
				if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
					// Spacing is the position-table span of the run; an empty run gets 0 because
					// both ends coincide.
					newRun.spacing = (float) position.get(runIndex) - position.get(start);
				}
				else {
					// 오른쪽 공백을 제외한 폭을 사용한다.
					newRun.spacing = (float) (
							position.get(runIndex - (newRun.getText().length() - AIFunction.trimRight(newRun.getText()).length()))
							- position.get(start)
					) * 72.0f / 96.0f;
				}
				// indent accumulates every run's spacing into the paragraph width.
				curTextParagraph.indent += newRun.spacing;
				start = runIndex;
				AICharShape charShape = styleInfo.getCharShape(newRun.getStyle());
				if ( curTextParagraph.width < charShape.height ) {
					curTextParagraph.width = charShape.height;
				}
			}
		}

		textBoxHeight = 0;
		int tempParaSize = textParagraphVector.size();
		for (int i = 0; i < tempParaSize; i++) {
			if ( i == tempParaSize -1 ) {
				textBoxHeight += textParagraphVector.get(i).getWidth(false);
			}
			else {
				textBoxHeight += textParagraphVector.get(i).getWidth(true);
			}
		}
		return textBoxHeight;
	}

	/**
	 * Applies the same break rules as wordBreak and also appends exactly one class per character
	 * to charBreakList. The class is 0 for codes below 127 and 1 otherwise, except that a space
	 * following a class-1 character also gets 1. The list must be empty on entry, because earlier
	 * classes are read back by character index. Example: one Hangul syllable, a space and 'a' give
	 * [1, 1, 0].
	 */
	public static List<Integer> wordBreakEx(String text, boolean isInSpace, List<Integer> charBreakList) {
		List<Integer> wordBreakVector = new ArrayList<Integer>();
		BreakIterator iterator = BreakIterator.getWordInstance(Locale.ENGLISH);

		iterator.setText(text);
		int start = iterator.first();
		int end;
		boolean isInQuote = false;
		char cur;

		for (end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
			if (start + 1 == end) {
				boolean breakable = true;
				cur = text.charAt(start);
				if (cur < 127) {
					// The space inherits class 1 so that it stays in the same measuring segment as
					// the preceding character.
					if ( cur == ' ' && !charBreakList.isEmpty() && charBreakList.get(start - 1) == 1 ) {
						// 앞 문자가 ASCII가 아니면 공백도 같은 값으로 둔다.
						charBreakList.add(1);
					}
					else {
						charBreakList.add(0);
					}
				}
				else {
					charBreakList.add(1);
				}
				if (frontForbid.indexOf(cur) != -1) {
					// 맨 앞이 아닌 frontForbid 문자 앞에서는 끊지 않는다.
					if (start != 0)
						breakable = false;
					isInQuote = false;
				}
				else if (backForbid.indexOf(cur) != -1) {
					// backForbid 문자가 연달아 오면 그 사이에서는 끊지 않는다.
					if (!isInQuote) {
						isInQuote = true;
					}
					else {
						breakable = false;
					}
				}
				else if (quote.indexOf(cur) != -1) {
					// quote 앞이 공백이 아니면 끊지 않는다.
					isInQuote = true;
					if (start != 0 && !Character.isWhitespace(text.charAt(start - 1))) {
						breakable = false;
					}
				}
				else if (isInQuote) {
					breakable = false;
					isInQuote = false;
				}
				else {
					isInQuote = false;
				}
				if (breakable)
					wordBreakVector.add(new Integer(start));
			}
			else {
				boolean isInNonAscii = false;
				// Longer segments are classified character by character, with the same space,
				// Hangul and quote rules as wordBreak.
				for (int i = start; i < end; i++) {
					boolean breakable = true;
					cur = text.charAt(i);
					if (cur < 127) {
						if ( cur == ' ' && !charBreakList.isEmpty() && charBreakList.get(i - 1) == 1 ) {
							// 앞 문자가 ASCII가 아니면 공백도 같은 값으로 둔다.
							charBreakList.add(1);
						}
						else {
							charBreakList.add(0);
						}
					}
					else {
						charBreakList.add(1);
					}
					
					Character.UnicodeBlock block = Character.UnicodeBlock.of(cur);
					if (cur == ' ' || cur == '\t') {
						if (i != 0) {
							if (!isInSpace) {
								breakable = false;
							}
							else if (text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '\t') {
								breakable = false;
							}
						}
					}
					else if (block.equals(Character.UnicodeBlock.HANGUL_SYLLABLES)) {
						// unicode 한글은 글자마다 끊을 수 있다.
						if (isInQuote)
							breakable = false;
						isInNonAscii = false;
					}
					else {
						// 한글이 아닌 글자가 이어지면 첫 글자 앞에서만 끊는다.
						if (isInNonAscii || isInQuote)
							breakable = false;
						isInNonAscii = true;
					}
					isInQuote = false;
					if (breakable) {
						wordBreakVector.add(new Integer(i));
					}
				}
			}
		}
		return wordBreakVector;
	}

	/**
	 * Returns null when canDisplayUpTo reports that the whole string can be displayed. Otherwise,
	 * with allCheck, it returns one Boolean per character: true before the first failure, false at
	 * it, then canDisplay for each later character. Spaces copy the previous value so they stay in
	 * the same piece. Example: with a failure at index 2 and a space at 3, entries 2 and 3 are
	 * both false. Without allCheck, an empty list is returned.
	 */
	public static List<Boolean> checkDisplayGlyph(Font font, String str, boolean allCheck) {
		List<Boolean> displayable = null;
		int length = str.length();
		int i = font.canDisplayUpTo(str);
		if (i != -1) {
			displayable = new ArrayList<Boolean>(length);
			if (allCheck) {
				for (int k = 0; k < i; k++) {
					displayable.add(new Boolean(true));
				}
				displayable.add(new Boolean(false));
				for (int k = i + 1; k < length; k++) {
					char toCheckChar = str.charAt(k);
					if (toCheckChar == ' ') {
						// 공백은 앞 글자의 결과를 따른다.
						displayable.add(displayable.get(k - 1));
					}
					else {
						displayable.add(new Boolean(font.canDisplay(toCheckChar)));
					}
				}
			}
		}
		return displayable;
	}

	/**
	 * Returns a Font of the requested style only when the font mapper has PDF base font parameters
	 * for its name; otherwise null, which callers treat as a signal to fall back. The Font is
	 * derived from the cached 12-point base, so callers apply the real size with deriveFont. The
	 * name that matched is recorded in mapFontName.
	 */
	public static Font createAwtFont(String fontFace, int fontStyle) {
		Font tempJavaFont = null;
		if (mapFontCache != null) {
			tempJavaFont = mapFontCache.get(fontFace);
		}
		if (tempJavaFont == null) {
			tempJavaFont = new Font(fontFace, Font.PLAIN, 12);
			if ( mapFontCache != null ) {
				// The second lookup inside the lock keeps an entry stored by another thread from
				// being replaced.
				synchronized (mapFontCache) {
					if (mapFontCache.get(fontFace) == null) {
						mapFontCache.put(fontFace, tempJavaFont);
					}
				}
			}
		}

		// Without WYSIWYG, bold is dropped, so both the measuring font and the mapFontName key are
		// non-bold; createPdfFont drops bold in the same case.
		if (AIScriptManager.aiProps.getProperties("WYSIWYG") == null) {
			fontStyle &= ~Font.BOLD;
		}

		Font defaultAwtFont;
		String _fontFace;
		String deriveFontFace;
		if (fontFace.indexOf("나눔고딕") == -1 && fontFace.indexOf("나눔명조") == -1) {
			defaultAwtFont = tempJavaFont.deriveFont(fontStyle);
			_fontFace = defaultAwtFont.getFontName();
			deriveFontFace = defaultAwtFont.getPSName();
		}
		else {
			// 나눔 폰트는 bold를 뺀 스타일로 만든다.
			defaultAwtFont = tempJavaFont.deriveFont(fontStyle & ~Font.BOLD);
			// For the two face names tested above, the font is derived without bold. If bold was
			// requested and the face is exactly one of those names, the lookup uses the PS name;
			// otherwise it uses the requested face string.
			if ((fontStyle & Font.BOLD) == Font.BOLD && (fontFace.equals("나눔고딕") || fontFace.equals("나눔명조"))) {
				_fontFace = defaultAwtFont.getPSName();
			}
			else {
				_fontFace = fontFace;
			}
			deriveFontFace = _fontFace;
		}
		DefaultFontMapper.BaseFontParameters baseFontParameters = AIScriptManager.fontMapper.getBaseFontParameters(_fontFace);
		// The font name is tried first, then the derived name; _fontFace ends up holding whichever
		// name was tried last.
		if (baseFontParameters == null) {
			baseFontParameters = AIScriptManager.fontMapper.getBaseFontParameters(deriveFontFace);
			_fontFace = deriveFontFace;
		}
		if (baseFontParameters != null) {
			// pdf 폰트를 찾을 수 있도록 이름을 기록해 둔다.
			String key = fontFace + "_" + fontStyle;
			// The key uses fontStyle after the bold adjustment, and the first name stored for a
			// key is kept.
			if (mapFontName.get(key) == null) {
				mapFontName.put(key, _fontFace);
			}
		}
		else {
			// pdf에 없는 폰트
			defaultAwtFont = null;
		}
		return defaultAwtFont;
	}

	@SneakyThrows
	public static ai.com.lowagie.text.Font createPdfFont(String fontFace, float fontSize, int fontStyle, Color color) {

		ai.com.lowagie.text.Font newPdfFont = null;
		int tempFontStyle = 0;

		if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null && (fontStyle & Font.BOLD) == Font.BOLD) {
			tempFontStyle |= Font.BOLD;
		}

		if ( (fontStyle & Font.ITALIC) == Font.ITALIC ) {
			tempFontStyle |= Font.ITALIC;
		}

		String _fontFace = mapFontName.get(fontFace + "_" + tempFontStyle);
		DefaultFontMapper.BaseFontParameters baseFontParameters = _fontFace != null ? AIScriptManager.fontMapper.getBaseFontParameters(_fontFace) : null;
		if (baseFontParameters == null) {
			return newPdfFont;
		}
		// The PDF font is requested embedded, with the Identity-H encoding, and cached by the PDF
		// library.
		baseFontParameters.embedded = true;
		baseFontParameters.encoding = BaseFont.IDENTITY_H;
		baseFontParameters.cached = true;
		try {
			// 폰트 이름에 이미 굵게/기울임이 있으면 스타일에서 뺀다.
			_fontFace = _fontFace.toLowerCase();
			// If the mapped name already contains a bold or italic word, that bit is removed from
			// the requested style, so the style is not requested on top of a face that already
			// carries it.
			if (_fontFace.indexOf("bold") != -1 || _fontFace.indexOf("heavy") != -1) {
				fontStyle &= ~Font.BOLD;
			}
			if (_fontFace.indexOf("italic") != -1 || _fontFace.indexOf("oblique") != -1) {
				fontStyle &= ~Font.ITALIC;
			}
			newPdfFont = new ai.com.lowagie.text.Font(BaseFont.createFont(baseFontParameters.fontName, baseFontParameters.encoding,
					baseFontParameters.embedded, baseFontParameters.cached, baseFontParameters.ttfAfm, baseFontParameters.pfb), fontSize,
					fontStyle, color);
		} catch (Exception e) {
			throw new Exception("[TextHandler::createPdfFont(...)][E][" + fontFace + " font fail]");
		}
		return newPdfFont;
	}

	/**
	 * Builds a tab- and CRLF-separated report of each installed font family with the PDF font name
	 * it maps to, or "null". Bold, italic and bold-italic variants get their own lines only when
	 * the plain family mapped and the variant's AWT name differs. Each name is looked up first by
	 * font name, then by PS name.
	 */
	public static String getAvailableFontNames() {
		StringBuilder fontNames = new StringBuilder();
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fonts = environment.getAvailableFontFamilyNames();
		for (int i = 0; i < fonts.length; i++) {
			Font awtFont = new Font(fonts[i], Font.PLAIN, 10);
			Font boldFont = awtFont.deriveFont(Font.BOLD);
			Font italicFont = awtFont.deriveFont(Font.ITALIC);
			Font imageFont = awtFont.deriveFont(Font.BOLD | Font.ITALIC);
			String fontName = awtFont.getFontName();
			// 나눔 폰트는 패밀리 이름을 사용한다.
			if (fontName.indexOf("나눔고딕") != -1 || fontName.indexOf("나눔명조") != -1) {
				fontName = fonts[i];
			}

			String boldFontName = boldFont.getFontName();
			String italicFontName = italicFont.getFontName();
			String imageFontName = imageFont.getFontName();

			fontNames.append(fonts[i] + "\t");
			DefaultFontMapper.BaseFontParameters baseFontParameters = AIScriptManager.fontMapper.getBaseFontParameters(fontName);
			if (baseFontParameters == null) {
				baseFontParameters = AIScriptManager.fontMapper.getBaseFontParameters(awtFont.getPSName());
			}
			if (baseFontParameters != null) {
				fontNames.append(baseFontParameters.fontName + "\r\n");
				// 스타일별 폰트 이름이 다를 때만 추가한다.
				if (!fontName.equals(boldFontName)) {
					fontNames.append(fonts[i] + "\t");
					DefaultFontMapper.BaseFontParameters baseFontParameters2 = null;
					baseFontParameters2 = AIScriptManager.fontMapper.getBaseFontParameters(boldFontName);
					if (baseFontParameters2 == null) {
						baseFontParameters2 = AIScriptManager.fontMapper.getBaseFontParameters(boldFont.getPSName());
					}
					if (baseFontParameters2 != null) {
						fontNames.append(baseFontParameters2.fontName + "\r\n");
					}
					else {
						fontNames.append("null\r\n");
					}
				}
				if (!fontName.equals(italicFontName)) {
					fontNames.append(fonts[i] + "\t");
					DefaultFontMapper.BaseFontParameters baseFontParameters2 = null;
					baseFontParameters2 = AIScriptManager.fontMapper.getBaseFontParameters(italicFontName);
					if (baseFontParameters2 == null) {
						baseFontParameters2 = AIScriptManager.fontMapper.getBaseFontParameters(italicFont.getPSName());
					}
					if (baseFontParameters2 != null) {
						fontNames.append(baseFontParameters2.fontName + "\r\n");
					}
					else {
						fontNames.append("null\r\n");
					}
				}
				// Bold-italic is listed only when its name differs from both the bold and the
				// italic names.
				if (!boldFontName.equals(imageFontName) && !italicFontName.equals(imageFontName)) {
					fontNames.append(fonts[i] + "\t");
					DefaultFontMapper.BaseFontParameters baseFontParameters2 = null;
					baseFontParameters2 = AIScriptManager.fontMapper.getBaseFontParameters(imageFontName);
					if (baseFontParameters2 == null) {
						baseFontParameters2 = AIScriptManager.fontMapper.getBaseFontParameters(imageFont.getPSName());
					}
					if (baseFontParameters2 != null) {
						fontNames.append(baseFontParameters2.fontName + "\r\n");
					}
					else {
						fontNames.append("null\r\n");
					}
				}
			}
			else {
				fontNames.append("null\r\n");
			}
		}
		return fontNames.toString();
	}
	
	/**
	 * Splits plain text into one paragraph per line in the object style's character shape and
	 * wraps it with wordWrapTextEx. Returns the wrapped height plus the top and bottom paragraph
	 * margins, rounded. CR and CRLF are normalized to LF first.
	 */
	public static float wordWrapTextEx(float width, String text, String objectStyleName, AIStyleInfo styleInfo) {
	    if ( text.indexOf("\r") != -1 ) {
	        text = text.replaceAll("\r\n", "\n");
	        text = text.replaceAll("\r", "\n");
	    }
        int length = text.length();

        List<TextParagraph> textParagraphVector = new ArrayList<TextParagraph>();
        int objectStyleIndex = styleInfo.getObjectStyleIndex(objectStyleName);
        AIObjectStyle objectStyle = styleInfo.getObjectStyle(objectStyleIndex);

        int index = 0;
        while (index < length) {
            TextParagraph tempTextParagraph = new TextParagraph();
            textParagraphVector.add(tempTextParagraph);
    
            TextRun textRun = new TextRun();
            textRun.style = objectStyle.charShape;
    
            // After normalization only '\n' remains, and the loop below still consumes it as the
            // break.
            int lineBreak = AIFunction.stringBreak(text, "\r\n", index);
            if (lineBreak != -1) {
                textRun.text = text.substring(index, lineBreak);
                // An empty line gets no run, which wordWrapTextEx turns into one empty line of
                // base height.
                if (textRun.text.length() != 0)
                    tempTextParagraph.addRun(textRun);
                while (text.charAt(lineBreak) != '\n') {
                    lineBreak++;
                }
                index = lineBreak + 1;
                // wrapped marks a hard break, so wordWrapTextEx treats this line as the end of a
                // logical paragraph.
                tempTextParagraph.wrapped = true;
            }
            else {
                textRun.text = text.substring(index);
                if (textRun.text.length() != 0)
                    tempTextParagraph.addRun(textRun);
                break;
            }
        }    
        // Text ending in a newline produces no trailing empty paragraph, because the loop stops
        // when index reaches length. Example: "a\n" yields one paragraph "a" with wrapped set.
        float resultWidth = wordWrapTextEx(width, objectStyleIndex, styleInfo, textParagraphVector);

        AIParaShape paragraphShape = styleInfo.getParaShape(objectStyle.paraShape);

        // Adding 0.4 before rounding pushes a fraction of 0.1 or more up. Example: 20.15 becomes
        // 20.55, which rounds to 21.
        return Math.round((float)(resultWidth + (paragraphShape.topMargin + paragraphShape.bottomMargin)) + 0.4);
	}

	/**
	 * Wraps text like the three-argument overload, then splits the wrapped lines by height. Lines
	 * whose summed heights fit in trunkWidth go to result[0] and the rest go to result[1], so
	 * result needs at least two slots. Returns the kept height plus the paragraph margins, rounded
	 * up from a fraction of 0.1. When every line fits, neither slot is written.
	 */
	public static float wordWrapTextEx(float width, float trunkWidth, String text, String[] result, String objectStyleName, AIStyleInfo styleInfo) {
		if ( text.indexOf("\r") != -1 ) {
			text = text.replaceAll("\r\n", "\n");
			text = text.replaceAll("\r", "\n");
		}
        int length = text.length();

		List<TextParagraph> textParagraphVector = new ArrayList<TextParagraph>();
		int objectStyleIndex = styleInfo.getObjectStyleIndex(objectStyleName);
		AIObjectStyle objectStyle = styleInfo.getObjectStyle(objectStyleIndex);
		
		int index = 0;
		while (index < length) {
			TextParagraph tempTextParagraph = new TextParagraph();
			textParagraphVector.add(tempTextParagraph);
	
			TextRun textRun = new TextRun();
			textRun.style = objectStyle.charShape;
	
			int lineBreak = AIFunction.stringBreak(text, "\r\n", index);
			if (lineBreak != -1) {
                textRun.text = text.substring(index, lineBreak);
                if (textRun.text.length() != 0)
                	tempTextParagraph.addRun(textRun);
				while (text.charAt(lineBreak) != '\n') {
					lineBreak++;
				}
				index = lineBreak + 1;
				tempTextParagraph.wrapped = true;
			}
			else {
                textRun.text = text.substring(index);
                if (textRun.text.length() != 0)
                	tempTextParagraph.addRun(textRun);
				break;
			}
		}

		wordWrapTextEx(width, objectStyleIndex, styleInfo, textParagraphVector);
		StringBuilder trunkedTextBuffer = new StringBuilder();

		float trunkedTextBoxHeight = 0;
		// wrapped remembers whether the previously kept line ended a source line, which decides
		// whether a "\n" separates it from the next.
		boolean wrapped = false;
		int tempParaSize = textParagraphVector.size();
		int p = 0;
		while (p < tempParaSize) {
			TextParagraph tempTextParagraph = textParagraphVector.get(p);
			float fontHeight;
			// The last line is measured with getWidth(false) and all other lines with
			// getWidth(true).
			if (p == tempParaSize - 1) {
				fontHeight = tempTextParagraph.getWidth(false);
			}
			else {
				fontHeight = tempTextParagraph.getWidth(true);
			}
			if (!(trunkedTextBoxHeight + fontHeight > trunkWidth)) {
				trunkedTextBoxHeight += fontHeight;
				if (wrapped) {
					trunkedTextBuffer.append("\n");
				}
				trunkedTextBuffer.append(tempTextParagraph.getText());
				// Soft-wrapped lines are joined with no separator, so result[0] rebuilds the
				// original text up to the cut.
				wrapped = tempTextParagraph.isWrapped();
				p++;
				continue;
			}
			// 높이를 넘는 줄부터는 result[1]로 나눈다.
			if (p == 0) {
				// If the first line does not fit with getWidth(true), it is retried with
				// getWidth(false). If it still does not fit, result[0] becomes " " and the kept
				// height stays 0.
				float paragraphFontHeight = tempTextParagraph.getWidth(false);
				if (paragraphFontHeight <= trunkWidth) {
					trunkedTextBoxHeight = paragraphFontHeight;
					result[0] = tempTextParagraph.getText();
					p++;
				}
				else {
					result[0] = " ";
				}
			}
			else {
				TextParagraph tempTextParagraph2 = textParagraphVector.get(p - 1);
				// The last kept line is now the final line, so its getWidth(true) is replaced by
				// getWidth(false) by subtracting the difference.
				trunkedTextBoxHeight -= (tempTextParagraph2.getWidth(true) - tempTextParagraph2.getWidth(false));
				result[0] = trunkedTextBuffer.toString();
				trunkedTextBuffer.delete(0, trunkedTextBuffer.length());
			}
			// The remaining lines go to result[1], with "\n" after each line that ended a source
			// line.
			for (int q = p; q < tempParaSize; q++) {
				TextParagraph tempTextParagraph2 = textParagraphVector.get(q);
				trunkedTextBuffer.append(tempTextParagraph2.getText());
				if (tempTextParagraph2.isWrapped()) {
					trunkedTextBuffer.append("\n");
				}
			}
			result[1] = trunkedTextBuffer.toString();
			break;
		}
		AIParaShape tempParaShape = styleInfo.getParaShape(objectStyle.paraShape);
		// The same 0.4 rounding as the three-argument overload, applied to the kept height only.
		return Math.round(trunkedTextBoxHeight + (tempParaShape.topMargin + tempParaShape.bottomMargin) + 0.4);
	}
}
