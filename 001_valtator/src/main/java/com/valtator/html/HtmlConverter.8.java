/*
 * Turns one CSS declaration string into HWP-side style changes. applyStyleString parses the
 * declaration into a key/value map and expands the font shorthand and the per-side border
 * shorthands. For each property whose bit is set in flags, it copies the current paragraph,
 * character or border shape from htmlBlock.styleInfo, changes the copy and stores the id returned
 * by the matching add call on the AIObjectStyle. The helper methods convert CSS lengths, colors
 * and border keywords into the numbers those shapes take, and they depend on colorMap, scale and
 * htmlBlock being set first.
 */
package com.valtator.html;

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

// Applies CSS style strings to character, paragraph and border shapes, and holds the helpers
// that parse lengths, colors, border types and lists.
public final class HtmlConverter {

	private AIreqres request;
	private Logger logger;
	private Vector<LayoutElement> blocks;			// DOM과 css 처리를 위한 class 리스트
	/**
	 * Source of styleInfo, the registry every shape is copied from and added back to, and of
	 * designWidth and margin, which parseLengthValue uses for percentages.
	 */
	private AIHtmlBlock htmlBlock;
	/**
	 * Maps color names to packed color values. parseColor looks a value up by its exact string
	 * only when it starts with neither '#' nor 'rgb', and it keeps the fallback color when the
	 * name is absent.
	 */
	private Map<String, Integer> colorMap;
	/**
	 * Divisor that turns pixel counts into shape units: parseLengthValue divides px and unit-less
	 * values by it, and parseBorderWidth divides px values by it.
	 */
	private double scale;
	/**
	 * Bits read in applyStyleString: 1 vertical-align, 2 text-align, 4 font-size, 8 font-family,
	 * 0x10 font-weight, 0x20 font-style, 0x40 text-decoration, 0x80 color, 0x200 border. A clear
	 * bit leaves that property untouched even when the declaration names it.
	 */
	private int flags;								// HWP에 반영할 모든 속성 bit
	/**
	 * Applied as parseLengthValue(size) * baseFontHeight / 100 in integer arithmetic, so a value
	 * of 100 keeps the parsed size unchanged.
	 */
	private int baseFontHeight;						// 글자 크기에 적용할 비율(%)
	
	/**
	 * Reads styleStr and updates hwpStyle's paragraph, vertical alignment, character and border
	 * settings in place. Paragraph and border shapes are replaced only when a matching property is
	 * present, but the character shape is always copied and registered again.
	 */
	private void applyStyleString(String styleStr, AIObjectStyle hwpStyle, boolean border) {
		AICharShape chsh;
		AIParaShape new_parsh = null;

		if(styleStr == null || styleStr.length() == 0) return;

		String[] styleList = null;
		Map<String,String> metaData = new HashMap<String, String>();
		
		// Only a string holding exactly one '=' produces an entry. 'color=#ff0000' stores key
		// 'color' with value '#ff0000'. A string with no '=' or with several leaves the map empty,
		// and no property below applies.
		styleList = styleStr.split("=");
		if(styleList.length == 2) {
			metaData.put(styleList[0].trim().toLowerCase(), styleList[1].trim());
		}
		// font 스타일 처리 (여러개로 묶어 입력하기 때문에 따로 처리)
		String value;
		String tempValue;
		if ((value = metaData.get("font")) != null) {
			// The font shorthand is split on single spaces, and each token is sorted into
			// font-style, font-size, font-weight or font-family. These derived keys overwrite any
			// entry with the same name.
			styleList = value.split(" ");
			for (int i = 0; i < styleList.length; i++) {
				if ((tempValue = styleList[i].trim().toLowerCase()).equals("")) continue; 					// 빈 리스트들 처리
				else if (tempValue.equals("italic")) metaData.put("font-style", tempValue); 				// italic 처리
				else if (tempValue.indexOf("px") != -1 || tempValue.indexOf("pt") != -1 || tempValue.indexOf("em") != -1) { // px, pt, em 처리
					// A size written with a line height, such as '12px/1.5', keeps only the part
					// before the slash.
					tempValue = tempValue.split("/")[0];
					metaData.put("font-size", tempValue);
				}
				// 폰트 두께 처리
				else if (tempValue.equals("bold")) metaData.put("font-weight", tempValue);
				else if (tempValue.equals("700") || tempValue.equals("800") || tempValue.equals("900")) {
					metaData.put("font-weight", "700");
				}
				else if (tempValue.equals("small-caps") || tempValue.equals("normal") || tempValue.equals("oblique") || tempValue.equals("xx-small")
						|| tempValue.equals("x-small") || tempValue.equals("small") || tempValue.equals("medium") || tempValue.equals("large")
						|| tempValue.equals("x-large") || tempValue.equals("xx-large") || tempValue.equals("smaller")
						|| tempValue.equals("larger") || tempValue.equals("inherit")
						|| (tempValue.indexOf(",") == -1 && tempValue.indexOf("\"") == -1 && tempValue.indexOf("'") == -1)) {
					// Keywords and any token without a comma or quote are skipped, so a bare name
					// like Arial is ignored. The first quoted or comma-bearing token starts
					// font-family, which runs to the end of the value.
					continue;
				} else {
					// Splitting with limit i + 1 leaves the rest of the original value in element
					// i, with its case and spaces kept. For 'bold 12px "My Font", serif', token 2
					// is '"my', so font-family becomes '"My Font", serif'.
					metaData.put("font-family", value.split(" ", i + 1)[i].trim());
					break;
				}

			}
		}
		// paragraph 수직/가로 정렬 설정
		if((flags & 2) == 2) {
			value = metaData.get("text-align");
			
			if(value != null && !value.equalsIgnoreCase("auto")) {
				// The current paragraph shape is copied rather than changed in place, and the copy
				// is registered as a new entry. Values other than left, center and right, such as
				// justify, still register an unchanged copy.
				new_parsh = new AIParaShape(htmlBlock.styleInfo.getParaShape(hwpStyle.getParaShape()));
				
				if(value.equalsIgnoreCase("left")) new_parsh.setAlign(0);
				else if(value.equalsIgnoreCase("center")) new_parsh.setAlign(1);
				else if(value.equalsIgnoreCase("right")) new_parsh.setAlign(2);
				
				hwpStyle.setParaShape(htmlBlock.styleInfo.addParaShape(new_parsh));
			}
		}

		if((flags & 1) == 1) {
			value = metaData.get("vertical-align");
			
			if(value != null && !value.equalsIgnoreCase("auto")) {
				// Sets 0 for top and text-top, 2 for bottom and text-bottom, and 1 for every other
				// value, such as middle or baseline.
				if(value.equalsIgnoreCase("top") || value.equalsIgnoreCase("text-top")) hwpStyle.setVertAlign(0);		// 글자 위로
				else if(value.equalsIgnoreCase("bottom") || value.equalsIgnoreCase("text-bottom")) hwpStyle.setVertAlign(2);	// 글자 아래로
				else hwpStyle.setVertAlign(1);	// 글자 중앙고정
			}
		}

		// character shape 설정
		chsh = new AICharShape(htmlBlock.styleInfo.getCharShape(hwpStyle.getCharShape()));
		
		// font-size 선언 해준다.
		if((flags & 4) == 4) {
			// For '12pt' with baseFontHeight 150, the height is 12 * 150 / 100 = 18. The division
			// is on ints, so 15 * 150 / 100 gives 22 before rounding.
			if((value = metaData.get("font-size")) != null)
				chsh.setHeight((int)Math.round(parseLengthValue(value) * baseFontHeight / 100));
		}

		if((flags & 8) == 8) {
			if((value = metaData.get("font-family")) != null) {
				// Quotes are stripped before the comma cut, so '"My Font", serif' becomes 'My
				// Font, serif' and then 'My Font'. Only the first family in the list is used, and
				// adding it to the font table yields the face id.
				if((tempValue = value.substring(0, 1)).equals("\"")) 
					value = value.replaceAll("\"", "");
					
				if(value.startsWith("'")) 
					value = value.replaceAll("'", "");
					
				if((value.indexOf(",")) != -1) 
					value = value.substring(0, value.indexOf(","));
					
				if(!value.equals("")) 
					chsh.setFontFace(htmlBlock.styleInfo.addFontFace(value));
			}
		}
		
		if((flags & 0x80) == 0x80) {
			// The current font color is passed as the fallback, so an empty value or an unknown
			// color name leaves it unchanged.
			if((value = metaData.get("color")) != null)
				chsh.setFontColor(parseColor(chsh.getFontColor(), value));
		}

		// italic
		if((flags & 0x20) == 0x20) {
			if((value = metaData.get("font-style")) != null) {
				if(value.equalsIgnoreCase("italic")) chsh.setItalic(true);
				else if(value.equalsIgnoreCase("normal")) chsh.setItalic(false);
			}
		}

		// bold체 설정
		if((flags & 0x10) == 0x10) {
			if((value = metaData.get("font-weight")) != null) {
				// '700' also covers 800 and 900, because the font shorthand maps them to it. Any
				// other weight, including 'normal' or '400', clears bold.
				if(value.equals("700")) chsh.setBold(true);
				else if(value.equalsIgnoreCase("bold")) chsh.setBold(true);
				else chsh.setBold(false);
			}
		}

		// 밑줄 설정
		if((flags & 0x40) == 0x40) {
			if((value = metaData.get("text-decoration")) != null) {
				// Only the exact value 'underline' sets it. Any other value, including 'none' or
				// 'underline overline', clears underline.
				if(value.equalsIgnoreCase("underline")) chsh.setUnderline(true);
				else chsh.setUnderline(false);
			}
		}

		// Registered whether or not any character property changed, so hwpStyle always ends up
		// with the id of a fresh copy.
		hwpStyle.setCharShape(htmlBlock.styleInfo.addCharShape(chsh));


		// table 혹은 img 셀
		if((flags & 0x200) == 0x200) {
			value = metaData.get("border");

			// 테두리가 없게 설정됐을 경우 좌/우/상/하 테두리를 없애서 테두리가 없는 것처럼 해준다.
			if("0".equals(value)) {
				hwpStyle.setLeftBorderShape(0);
				hwpStyle.setTopBorderShape(0);
				hwpStyle.setRightBorderShape(0);
				hwpStyle.setBottomBorderShape(0);
				return;
			}

			if(value != null) {
				// HWP 단의 border 값을 param으로 받은 CSS border값 적용
				metaData.put("border-left",		value + "px solid"	 		+ " black");
				metaData.put("border-top",		value + "px solid"	 		+ " black");
				metaData.put("border-right",	value + "px solid"	 		+ " black");
				metaData.put("border-bottom",	value + "px solid"	 		+ " black");
			}

			// border 왼쪽
			String borderStyle;
			String tmpBorderValue;
			if((value = metaData.get("border-left")) != null) {
				// Tokens are classified in this order: '#...' is a color, anything containing px,
				// pt or em is a width, and a CSS border-style keyword is the style. thin, medium
				// and thick map to 0.5pt, 1.0pt and 2.0pt, and any other token is taken as a color
				// name. '2px solid black' gives width '2px', style 'solid' and color 'black'.
				styleList = value.split(" ");
				for(int i=0; i<styleList.length; i++){
					if((tmpBorderValue = styleList[i].trim().toLowerCase()).equals("")) continue;
					else if(tmpBorderValue.startsWith("#")) metaData.put("border-left-color", tmpBorderValue);

					else if(tmpBorderValue.indexOf("px") != -1 || tmpBorderValue.indexOf("pt") != -1 || tmpBorderValue.indexOf("em") != -1) metaData.put("border-left-width", tmpBorderValue);
					else if(tmpBorderValue.equals("none") || tmpBorderValue.equals("hidden") || tmpBorderValue.equals("dotted") || tmpBorderValue.equals("dashed")
							|| tmpBorderValue.equals("solid") || tmpBorderValue.equals("double") || (tmpBorderValue.equals("groove") | tmpBorderValue.equals("ridge")) 
							|| tmpBorderValue.equals("inset") || tmpBorderValue.equals("outset") || tmpBorderValue.equals("inherit")) metaData.put("border-left-style", tmpBorderValue);

						else if(tmpBorderValue.equals("thin")) {
							metaData.put("border-left-width", "0.5pt");
						}
						else if(tmpBorderValue.equals("medium")) {
							metaData.put("border-left-width", "1.0pt");
						}
						else if(tmpBorderValue.equals("thick")) {
							metaData.put("border-left-width", "2.0pt");
						}
						else metaData.put("border-left-color", tmpBorderValue);
				}
			}

			// border-left-style 이 지정되어 있을 때만 테두리를 적용한다.
			borderStyle = metaData.get("border-left-style");				// border 타입
			String widthStr = metaData.get("border-left-width");	// border 두께
			tmpBorderValue = metaData.get("border-left-color");			// border 색상

			// A side changes only when a style is known; a width or color alone leaves it as it
			// was. The side's current shape is copied, and each part keeps its old value when
			// unset.
			if(borderStyle != null) {
				AIBorderShape new_borderShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(hwpStyle.getLeftBorderShape()));
				new_borderShape.setType(parseBorderType(new_borderShape.getType(), borderStyle));
				new_borderShape.setWidth(parseBorderWidth(new_borderShape.getWidth(), widthStr));
				new_borderShape.setColor(parseColor(new_borderShape.getColor(), tmpBorderValue));
				hwpStyle.setLeftBorderShape(htmlBlock.styleInfo.addBorderShape(new_borderShape));
			}

			// border 위쪽
			if((value = metaData.get("border-top")) != null) { 
				styleList = value.split(" ");
				for(int i=0; i<styleList.length; i++){
					if((tmpBorderValue = styleList[i].trim().toLowerCase()).equals("")) continue;
					else if(tmpBorderValue.startsWith("#")) metaData.put("border-top-color", tmpBorderValue);


						else if(tmpBorderValue.indexOf("px") != -1 || tmpBorderValue.indexOf("pt") != -1 || tmpBorderValue.indexOf("em") != -1) metaData.put("border-top-width", tmpBorderValue);
						else if(tmpBorderValue.equals("none") || tmpBorderValue.equals("hidden") || tmpBorderValue.equals("dotted") || tmpBorderValue.equals("dashed")
								|| tmpBorderValue.equals("solid") || tmpBorderValue.equals("double") || (tmpBorderValue.equals("groove") | tmpBorderValue.equals("ridge")) 
								|| tmpBorderValue.equals("inset") || tmpBorderValue.equals("outset") || tmpBorderValue.equals("inherit")) metaData.put("border-top-style", tmpBorderValue);

							else if(tmpBorderValue.equals("thin")) {
								metaData.put("border-top-width", "0.5pt");
							}
							else if(tmpBorderValue.equals("medium")) {
								metaData.put("border-top-width", "1.0pt");
							}
							else if(tmpBorderValue.equals("thick")) {
								metaData.put("border-top-width", "2.0pt");
							}
							else metaData.put("border-top-color", tmpBorderValue);

				}
			}		

			borderStyle = metaData.get("border-top-style");
			widthStr = metaData.get("border-top-width");
			tmpBorderValue = metaData.get("border-top-color");

			if(borderStyle != null) {
				AIBorderShape new_borderShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(hwpStyle.getTopBorderShape()));
				new_borderShape.setType(parseBorderType(new_borderShape.getType(), borderStyle));
				new_borderShape.setWidth(parseBorderWidth(new_borderShape.getWidth(), widthStr));
				new_borderShape.setColor(parseColor(new_borderShape.getColor(), tmpBorderValue));
				hwpStyle.setTopBorderShape(htmlBlock.styleInfo.addBorderShape(new_borderShape));			
			}	

			// border 오른쪽
			if((value = metaData.get("border-right")) != null) {	
				styleList = value.split(" ");
				for(int i=0; i<styleList.length; i++){
					if((tmpBorderValue = styleList[i].trim().toLowerCase()).equals("")) continue;
					else if(tmpBorderValue.startsWith("#")) metaData.put("border-right-color", tmpBorderValue);


						else if(tmpBorderValue.indexOf("px") != -1 || tmpBorderValue.indexOf("pt") != -1 || tmpBorderValue.indexOf("em") != -1) metaData.put("border-right-width", tmpBorderValue);
						else if(tmpBorderValue.equals("none") || tmpBorderValue.equals("hidden") || tmpBorderValue.equals("dotted") || tmpBorderValue.equals("dashed")
								|| tmpBorderValue.equals("solid") || tmpBorderValue.equals("double") || (tmpBorderValue.equals("groove") | tmpBorderValue.equals("ridge")) 
								|| tmpBorderValue.equals("inset") || tmpBorderValue.equals("outset") || tmpBorderValue.equals("inherit")) metaData.put("border-right-style", tmpBorderValue);

							else if(tmpBorderValue.equals("thin")) {
								metaData.put("border-right-width", "0.5pt");
							}
							else if(tmpBorderValue.equals("medium")) {
								metaData.put("border-right-width", "1.0pt");
							}
							else if(tmpBorderValue.equals("thick")) {
								metaData.put("border-right-width", "2.0pt");
							}
							else metaData.put("border-right-color", tmpBorderValue);

				}
			}	

			borderStyle = metaData.get("border-right-style");
			widthStr = metaData.get("border-right-width");
			tmpBorderValue = metaData.get("border-right-color");

			if(borderStyle != null) {
				AIBorderShape new_borderShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(hwpStyle.getRightBorderShape()));
				new_borderShape.setType(parseBorderType(new_borderShape.getType(), borderStyle));
				new_borderShape.setWidth(parseBorderWidth(new_borderShape.getWidth(), widthStr));
				new_borderShape.setColor(parseColor(new_borderShape.getColor(), tmpBorderValue));
				hwpStyle.setRightBorderShape(htmlBlock.styleInfo.addBorderShape(new_borderShape));			
			}	

			// border 아래쪽
			if((value = metaData.get("border-bottom")) != null) {
				styleList = value.split(" ");
				for(int i=0; i<styleList.length; i++){
					if((tmpBorderValue = styleList[i].trim().toLowerCase()).equals("")) continue;
					else if(tmpBorderValue.startsWith("#")) metaData.put("border-bottom-color", tmpBorderValue);


						else if(tmpBorderValue.indexOf("px") != -1 || tmpBorderValue.indexOf("pt") != -1 || tmpBorderValue.indexOf("em") != -1) metaData.put("border-bottom-width", tmpBorderValue);
						else if(tmpBorderValue.equals("none") || tmpBorderValue.equals("hidden") || tmpBorderValue.equals("dotted") || tmpBorderValue.equals("dashed")
								|| tmpBorderValue.equals("solid") || tmpBorderValue.equals("double") || (tmpBorderValue.equals("groove") | tmpBorderValue.equals("ridge")) 
								|| tmpBorderValue.equals("inset") || tmpBorderValue.equals("outset") || tmpBorderValue.equals("inherit")) metaData.put("border-bottom-style", tmpBorderValue);

							else if(tmpBorderValue.equals("thin")) {
								metaData.put("border-bottom-width", "0.5pt");
							}
							else if(tmpBorderValue.equals("medium")) {
								metaData.put("border-bottom-width", "1.0pt");
							}
							else if(tmpBorderValue.equals("thick")) {
								metaData.put("border-bottom-width", "2.0pt");
							}
							else metaData.put("border-bottom-color", tmpBorderValue);
				}
			}
			borderStyle = metaData.get("border-bottom-style");
			widthStr = metaData.get("border-bottom-width");
			tmpBorderValue = metaData.get("border-bottom-color");

			if(borderStyle != null) {
				AIBorderShape new_borderShape = new AIBorderShape(htmlBlock.styleInfo.getBorderShape(hwpStyle.getBottomBorderShape()));
				new_borderShape.setType(parseBorderType(new_borderShape.getType(), borderStyle));
				new_borderShape.setWidth(parseBorderWidth(new_borderShape.getWidth(), widthStr));
				new_borderShape.setColor(parseColor(new_borderShape.getColor(), tmpBorderValue));
				hwpStyle.setBottomBorderShape(htmlBlock.styleInfo.addBorderShape(new_borderShape));			
			}	
		}
	}

	/**
	 * Trims each comma-separated part and rejoins them with single commas, so ' a , b ' becomes
	 * 'a,b'. The final substring drops the comma added after the last part.
	 */
	private static String normalizeCommaList(String s) {
		String[] elements = s.split(",");
		StringBuffer sbuf = new StringBuffer();

		for (String split: elements) {
			sbuf.append(split.trim());
			sbuf.append(",");
		}
		return sbuf.toString().substring(0, sbuf.length() - 1);
	}

	/**
	 * Drops the empty pieces left by repeated spaces and rejoins the rest with one space, so 'a  b
	 * ' becomes 'a b'. The substring removes the trailing space.
	 */
	private static String normalizeSpaceList(String s) {
		String[] elements = s.split(" ");
		StringBuffer sbuf = new StringBuffer();

		for (String v : elements) {
			if (v.equals("")) continue;
			sbuf.append(v.trim());
			sbuf.append(" ");
		}
		return sbuf.toString().substring(0, sbuf.length() - 1);
	}

	/**
	 * Maps a CSS border style to a type code: none 0, dashed 2, dotted 3, double 8, and 1 for
	 * solid and every other keyword, including hidden, groove and inset. Null or empty input
	 * returns borderType unchanged.
	 */
	private static int parseBorderType(int borderType, String input) {
		if(input == null || input.equals("")) return borderType;	// 기존 값 적용. 즉 설정안됨;

		if(input.equals("none")) {borderType = 0;}
		else if(input.equals("dashed")) { borderType = 2;}
		else if(input.equals("dotted")) { borderType = 3;}
		else if(input.equals("double")) { borderType = 8;}
		// 그 외 스타일은 선 하나로 변경한다.
		else {borderType = 1;}

		return borderType;
	}

	/**
	 * pt values are used as given, em values are scaled by 720 / 254, and anything else is read by
	 * AIFunction.atoi as a pixel count and divided by scale.
	 */
	private double parseBorderWidth(double borderWidth, String input) {
		if(input != null && !input.equals("")) {
			if(input.indexOf("pt") != -1) {
				borderWidth = Double.parseDouble(input.replace("pt", ""));
			}
			else if(input.indexOf("em") != -1) {
				borderWidth = Double.parseDouble(input.replace("em", "")) * 720.0 / 254.0;
			}
			else borderWidth = AIFunction.atoi(input) / scale; 	 // 그 외는 px로 처리
		}

		// 올림한 값에서 1을 빼고, 0 미만이면 0으로 맞춘다.
		borderWidth = Math.round(borderWidth + 0.49999);
		if((borderWidth-1) < 0) borderWidth = 0;
		else borderWidth -= 1;

		return borderWidth;
	}


	/**
	 * Converts a CSS color into the packed value red | green << 8 | blue << 16. Null, empty or
	 * unknown names return backColor.
	 */
	private int parseColor(int backColor, String input) {	
		if(input == null || input.equals("")) return backColor;		// 기존 값 적용

		int red = 0;
		int green = 0;
		int blue = 0;

		// 16진수 값을 red/green/blue 값으로 변경한다.
		if(input.substring(0, 1).equals("#")) {
			// '#ff8000' gives red 255, green 128 and blue 0, which packs as 0x0080ff.
			if(input.length() == 7) {
				// red
				red = Integer.parseInt(input.substring(1, 3), 16); 		//0 - 255-0xff 
				// green
				green = Integer.parseInt(input.substring(3, 5), 16); 	//0 - 255-0xff
				// blue 
				blue = Integer.parseInt(input.substring(5), 16);		//0 - 255-0xff
			}
			else if(input.length() == 5) {
				// A five-character value fills green from the first two digits and blue from the
				// next two, leaving red at 0.
				green = Integer.parseInt(input.substring(1, 3), 16);
				blue  = Integer.parseInt(input.substring(3, 5), 16);
			}
			else if(input.length() == 4) {
				// Each digit of the short form is doubled, so '#f80' reads as ff, 88 and 00.
				String tmp_red 	= input.substring(1, 2).concat(input.substring(1, 2));
				String tmp_green = input.substring(2, 3).concat(input.substring(2, 3));
				String tmp_blue 	= input.substring(3).concat(input.substring(3));

				red = Integer.parseInt(tmp_red, 16);
				green = Integer.parseInt(tmp_green, 16);
				blue = Integer.parseInt(tmp_blue, 16);
			}
			else {
				// 16진수를 10진수 값으로 변경한다.
				blue = Integer.parseInt(input.substring(1), 16);
			}
			// For any other length, all digits after '#' went into blue, so '#ff' packs to
			// 0xff0000.
			backColor = (red | (green << 8) | (blue << 16));
		}
		else if(input.startsWith("rgb")) {
			// Parentheses are swapped for square brackets before the string is passed to
			// AIFunction.getColorValue.
			input = input.replace("(", "[");
			input = input.replace(")", "]");
			backColor = AIFunction.getColorValue(input);
		}
		else {
			// A named color must match a colorMap key exactly. The value is not lower-cased here,
			// so its case must already agree with the key.
			if( colorMap.get(input) == null ) {
				return backColor;
			}
			backColor = colorMap.get(input).intValue();
		}

		return backColor;
	}


	/**
	 * 넘어온 CSS 글자 크기(font-size)를 HWP 크기로 변경한다.
	 * @param input	CSS 글자 크기
	 * @return int	CSS input에 따른 hwp character shape의 font-height 값을 리턴한다.
	 */
	private int parseLengthValue(String input) {
		int size = 0;	
		if(input == null) return 0;

		// Units are tested in this order: px, pt, em, %, then 'font'; a value with none of them is
		// treated as pixels. For px, '18px' with scale 1.5 gives 12.
		if(input.indexOf("px") != -1) {
			size = (int)Math.round(AIFunction.atoi(input) / scale);
		}
		else if(input.indexOf("pt") != -1) size = AIFunction.atoi(input);
		else if(input.indexOf("em") != -1) size = AIFunction.atoi(input) * 12;
		else if(input.indexOf("%") != -1) {
			// A percentage is taken of the layout width minus both margins. designWidth 600,
			// margin 20 and '50%' give 560 * 50 / 100 = 280.
			int width = htmlBlock.designWidth - (htmlBlock.margin << 1);		// Layout 폭 - 좌/우 여백
			width *= AIFunction.atoi(input);
			width /= 100;
			size = Math.round(width);
		}
		else if(input.indexOf("font") != -1) {
			// A 'font' value carries an HTML-style size from 1 to 7, mapped to 8, 10, 12, 14, 18,
			// 24 and 36. 0 stays 0, and any other number falls back to 10.
			size = AIFunction.atoi(input);
			switch(size){
			case 0: size = 0; break;
			case 1: size = 8; break;
			case 2: size = 10; break;
			case 3: size = 12; break;
			case 4: size = 14; break;
			case 5: size = 18; break;
			case 6: size = 24; break;
			case 7: size = 36; break;
			default: size = 10;
			}
		}
		else size = (int)Math.round(AIFunction.atoi(input) / scale);

		return size;
	}
}
