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
 * Maps the CSS declarations of HTML nodes onto the character, paragraph, border and fill settings
 * of AIObjectStyle objects, registering the shapes in block.styleInfo.
 */
public final class HtmlConverter {
    private Vector<ReportCell> blocks;
    private Logger logger;
	private double scale;
	
	/**
	 * Bit mask that enables each property group: 1 vertical-align, 2 text-align, 4 font-size, 8
	 * font-family, 0x10 bold, 0x20 italic, 0x40 underline, 0x80 color, 0x100 background, 0x200
	 * borders, 0x400 padding, 0x800 line-height. display and the nowrap/overflow check are applied
	 * regardless of these bits.
	 */
	private int styleFlags;
	/**
	 * Percentage applied to every font size, so 150 makes all text 1.5 times the parsed size.
	 */
	private int baseFontSize;
	/**
	 * Compared case-sensitively against upper-case names; node.nodeName() is not used for this
	 * check.
	 */
	private String tagName;
	private AIreqres reqres;
	private AIHtmlBlock block;
	
	
	/**
	 * Collects the node's declarations into one map, applies them to copies of obj's current char
	 * and para shapes, and stores the registered copies back on obj at the end. Vertical
	 * alignment, fill, visibility and borders are written to obj directly.
	 */
	private void applyStyle(Node node, AIObjectStyle obj, boolean applyBorders) {
		if(node == null) return;
		
		Map<String, String> styleInfo = new HashMap<String, String>();
		String htmlStyle;
		if(tagName.equals("THEAD") || 
			tagName.equals("TFOOT") || 
			tagName.equals("TH")){
			// The defaults come after the node's own declarations, so they overwrite its
			// font-weight and background-color for header and footer cells.
			htmlStyle = node.attr("Style") + "font-weight:bold; background-color:#F9F9F9";
		} else {
			htmlStyle = node.attr("Style");
		}
		
		if (!htmlStyle.equals("")) {
			/* parse html style info */
			String[] arr = htmlStyle.split(";");

			for (int i = 0; i < arr.length; i++) {
				// A declaration must split into exactly two parts, so any value that itself
				// contains a colon is dropped. Keys are lower-cased but values are not, so later
				// case-sensitive comparisons see the original case.
				String[] a = arr[i].split(":");
				if (a.length != 2)
					continue;

				styleInfo.put(a[0].trim().toLowerCase(), a[1].trim());
			}
		}
		
		/* override with styles from the OLDSTYLE attribute */
		htmlStyle = node.attr("OLDSTYLE");
		if (!htmlStyle.equals("")) {
			/* parse html style info */
			String[] arr = htmlStyle.split(";");
			if(arr.length != 0){
				for (int i = 0; i < arr.length; i++) {
					String[] a = arr[i].split(":");
					if (a.length != 2)
						continue;
					styleInfo.put(a[0].trim().toLowerCase(), a[1].trim());
				}
			}
		}
		
		/* font shorthand */
		String f = styleInfo.get("font");
		if(f != null) {
			// Tokens are split on single spaces. A lone unquoted family such as Arial has no comma
			// or quote and is ignored. Because this runs after both attributes are merged, values
			// taken from font overwrite explicit font-size, font-weight and font-style.
			String[] arrF = f.split(" ");
			
			for(int i = 0; i < arrF.length; i++) {
				String s = arrF[i].trim();
				String lower = s.toLowerCase();
				
				if(lower.equals(""))
					continue;
				
				if(lower.equals("italic")){
					styleInfo.put("font-style", lower);
				}
				else if(lower.indexOf("px") != -1 || 
								lower.indexOf("pt") != -1 || 
								lower.indexOf("em") != -1){
					// A token like 12px/1.5 keeps only the size, 12px.
					s = lower.split("/")[0];  // ignore line-height
					styleInfo.put("font-size", s);
				}
				else if(lower.equals("bold")){
					styleInfo.put("font-weight", s);
				}
				else if(lower.equals("700") || lower.equals("800") || lower.equals("900")){
					// Heavy numeric weights collapse to "700" because the bold check below only
					// recognises "700" and "bold"; 600 and lighter are left out here.
					styleInfo.put("font-weight", "700");
				}
				else if(lower.equals("xx-small") || lower.equals("x-small") || lower.equals("small") ||
								lower.equals("medium") || lower.equals("large") || lower.equals("x-large") ||
								lower.equals("xx-large") || lower.equals("smaller") || lower.equals("larger")){
					styleInfo.put("font-size", lower);
				}
				else if(lower.equals("small-caps") || lower.equals("normal") || lower.equals("oblique") || lower.equals("inherit") ){
					// ignore style, variant, oblique	
				}
				else if(lower.indexOf(",") != -1 || lower.indexOf("\"") != -1 || lower.indexOf("'") != -1){
					styleInfo.put("font-family", s);
				}
			}
		}
		
		// Shapes are modified as copies and registered only at the end; line-height below reads
		// the height set by font-size, so font-size must be applied first.
		AICharShape copyCharShape = new AICharShape(block.styleInfo.getCharShape(obj.getCharShape()));
		AIParaShape copyParaShape = new AIParaShape(block.styleInfo.getParaShape(obj.getParaShape()));
		
		String key;
		String value;
		
		/* text align property */
		if (((styleFlags & 2) == 2 ) && ((key = styleInfo.get("text-align")) != null) && (key.equalsIgnoreCase("auto") == false)) {
			if (key.equalsIgnoreCase("left"))		copyParaShape.setAlign(0);
			else if (key.equalsIgnoreCase("center"))	copyParaShape.setAlign(1);
			else if (key.equalsIgnoreCase("right"))	copyParaShape.setAlign(2);
		}

		/* vertical align property */
		if (((styleFlags & 1) == 1 ) && ((key = styleInfo.get("vertical-align")) != null) && (key.equalsIgnoreCase("auto") == false)) {
			// Everything except the top and bottom forms, including middle, baseline and lengths,
			// becomes 1.
			if (key.equalsIgnoreCase("top") || key.equalsIgnoreCase("text-top"))				obj.setVertAlign(0);
			else if (key.equalsIgnoreCase("bottom") || key.equalsIgnoreCase("text-bottom"))	obj.setVertAlign(2);
			else																obj.setVertAlign(1);
		}
		
		/* font size property */
		if (((styleFlags & 4) == 4 ) && ((key = styleInfo.get("font-size")) != null)) {
			// Keywords map to fixed pixel sizes before scaling; smaller and larger are fixed too,
			// not relative to the parent. Keywords are matched case-sensitively, so other
			// spellings go to parseLength.
			if(key.equals("xx-small")) 	copyCharShape.setHeight(Math.round(parseLength("9px") * baseFontSize / 100));
			else if(key.equals("x-small"))	copyCharShape.setHeight(Math.round(parseLength("10px") * baseFontSize / 100));
			else if(key.equals("small"))	copyCharShape.setHeight(Math.round(parseLength("13px") * baseFontSize / 100));
			else if(key.equals("medium"))	copyCharShape.setHeight(Math.round(parseLength("16px") * baseFontSize / 100));
			else if(key.equals("large"))	copyCharShape.setHeight(Math.round(parseLength("18px") * baseFontSize / 100));
			else if(key.equals("x-large"))	copyCharShape.setHeight(Math.round(parseLength("24px") * baseFontSize / 100));
			else if(key.equals("xx-large"))	copyCharShape.setHeight(Math.round(parseLength("32px") * baseFontSize / 100));
			else if(key.equals("smaller"))	copyCharShape.setHeight(Math.round(parseLength("13px") * baseFontSize / 100));
			else if(key.equals("larger"))	copyCharShape.setHeight(Math.round(parseLength("16px") * baseFontSize / 100));
			else if(key.equals("initial"))	{} // do not change
			else 								copyCharShape.setHeight(Math.round(parseLength(key) * baseFontSize / 100));
		}

		/* font face property */
		if (((styleFlags & 8) == 8 ) && ((key = styleInfo.get("font-family")) != null) && !key.equals("")) {
			// Strips quotes only when the value starts with one, then keeps the first family:
			// "\"My Font\", serif" becomes My Font. A value such as ",serif" ends up empty and is
			// skipped below.
			if(key.substring(0, 1).equals("\"")) key = key.replaceAll("\"", "").replaceAll("'", "");
			if(key.substring(0, 1).equals("'")) key = key.replaceAll("'", "");
			if(key.indexOf(",") != -1) key = key.substring(0, key.indexOf(","));

			if(!key.equals("")) copyCharShape.setFontFace(block.styleInfo.addFontFace(key));
		}
		
		/* color property */
		if (((styleFlags & 0x80) == 0x80 ) && ((key = styleInfo.get("color")) != null)) {
			copyCharShape.setFontColor(parseColor(copyCharShape.getFontColor(), key));
		}
		
		/* background color property */
		if (((styleFlags & 0x100) == 0x100 ) && ((key = styleInfo.get("background-color")) != null)) {
			obj.setFillColor(parseColor(0xFFFFFFFF, key));
		}
		/* background property - may or may not contain a color */
		if (((styleFlags & 0x100) == 0x100 ) && ((key = styleInfo.get("background")) != null)) {
			// Runs after background-color, so when both are present the result from background is
			// what stays on obj.
			obj.setFillColor(parseColor(0xFFFFFFFF, key));
		}

		/* italic property */
		if (((styleFlags & 0x20) == 0x20 ) && ((key = styleInfo.get("font-style")) != null)) {
			if (key.equalsIgnoreCase("italic"))
				copyCharShape.setItalic(true);
			else if (key.equalsIgnoreCase("normal"))
				copyCharShape.setItalic(false);
		}
		

		/* bold property */
		if (((styleFlags & 0x10) == 0x10 ) && ((key = styleInfo.get("font-weight")) != null)) {
			// Any other weight, including bolder and 600, clears bold.
			if (key.equals("700"))
				copyCharShape.setBold(true);
			else if (key.equalsIgnoreCase("bold"))
				copyCharShape.setBold(true);
			else
				copyCharShape.setBold(false);
		}
		
		/* underline property? */
		if (((styleFlags & 0x40) == 0x40 ) && ((key = styleInfo.get("text-decoration")) != null)) {
			// Only the exact single value underline sets it; a combined value such as "underline
			// overline" clears it.
			if (key.equalsIgnoreCase("underline"))
				copyCharShape.setUnderline(true);
			else		
				copyCharShape.setUnderline(false);
		}
		
		/* show property */
		if ((key = styleInfo.get("display")) != null) {
			// This can only hide the object; no value sets it visible again.
			if (key.equalsIgnoreCase("none"))
				obj.setShow(false);
		}
		
		//line cutter
		if((("nowrap").equals(styleInfo.get("white-space")) &&
				("hidden").equals(styleInfo.get("overflow")))){
			value= styleInfo.get("text-overflow");

			if(("ellipsis").equals(value) || 	("clip").equals(value))
				copyParaShape.wordWrap = 1;
		}

		
		/* padding property */
		if (((styleFlags & 0x400) == 0x400 )) {
			
			String elementName = node.nodeName();
			boolean padding = false;
			
			// paddings of 0, 1 or 2 are ignored but still count as given
			if( (key= styleInfo.get("padding-right")) != null && !key.equals("0") && !key.equals("1") && !key.equals("2")) {
				copyParaShape.setRightMargin(parseLength(key));
				padding = true;

			} else if (key!=null && (key.equals("0") || key.equals("1") || key.equals("2"))){
				padding = true;
			}
			
			if(  (key= styleInfo.get("padding-left")) != null && !key.equals("0") && !key.equals("1") && !key.equals("2") ) {
				copyParaShape.setLeftMargin(parseLength(key));
				padding = true;

			} else if (key!=null && (key.equals("0") || key.equals("1") || key.equals("2"))){
				padding = true;
			}

			// An explicit padding-right or padding-left, even 0, 1 or 2, suppresses the whole
			// shorthand, including its top and bottom.
			if( (key = styleInfo.get("padding")) != null && !padding) {
				String flags = expandShorthand(key);
				
				String arr[] = flags.split(" ");
				// One value sets all four sides; two give top/bottom then left/right; three give
				// top, left/right, bottom. Any other count sets nothing.
				if(arr.length == 1) {
					styleInfo.put("padding-top", arr[0]);
					styleInfo.put("padding-right", arr[0]);
					styleInfo.put("padding-left", arr[0]);
					styleInfo.put("padding-bottom", arr[0]);
				} else if (arr.length == 2) {
					styleInfo.put("padding-top", arr[0]);
					styleInfo.put("padding-right", arr[1]);
					styleInfo.put("padding-left", arr[1]);
					styleInfo.put("padding-bottom", arr[0]);
				} else if (arr.length == 3) {
					styleInfo.put("padding-top", arr[0]);
					styleInfo.put("padding-right", arr[1]);
					styleInfo.put("padding-left", arr[1]);
					styleInfo.put("padding-bottom", arr[2]);
				} else if (arr.length == 4) {
					styleInfo.put("padding-top", arr[0]);
					styleInfo.put("padding-right", arr[1]);
					styleInfo.put("padding-left", arr[2]);
					styleInfo.put("padding-bottom", arr[3]);
				}

				if( (key= styleInfo.get("padding-right")) != null) {
					// For P and DIV the shorthand padding is added to the existing margin; other
					// elements have it replaced. Explicit padding-right and padding-left above
					// always replace.
					if( elementName.toUpperCase().equals("P") || elementName.toUpperCase().equals("DIV") )
						copyParaShape.setRightMargin(copyParaShape.getRightMargin() + parseLength(key));
					else
						copyParaShape.setRightMargin(parseLength(key));
				}
				if( (key= styleInfo.get("padding-left")) != null) {
					if( elementName.toUpperCase().equals("P") || elementName.toUpperCase().equals("DIV") )
						copyParaShape.setLeftMargin(copyParaShape.getLeftMargin() + parseLength(key));
					else
						copyParaShape.setLeftMargin(parseLength(key));
				}
				if( (key= styleInfo.get("padding-top")) != null)
					copyParaShape.setTopMargin(parseLength(key));
				if( (key= styleInfo.get("padding-bottom")) != null)
					copyParaShape.setBottomMargin(parseLength(key));
			}
		}
		/* border property */
		if (applyBorders && (((styleFlags & 0x200) == 0x200 )) ) {
			/*
			 * BORDER
			 */
			if( (key = styleInfo.get("border")) != null && !key.equals("0")) {
				styleInfo.put("border-left", key);
				styleInfo.put("border-top", key);
				styleInfo.put("border-right", key);
				styleInfo.put("border-bottom", key);
			}
			
			/*
			 * BORDER-WIDTH
			 */
			if( (key = styleInfo.get("border-width")) != null ) {
				String flags = expandShorthand(key);
				
				String arr[] = flags.split(" ");
				if(arr.length == 1) {
					styleInfo.put("border-top-width", arr[0]);
					styleInfo.put("border-left-width", arr[0]);
					styleInfo.put("border-right-width", arr[0]);
					styleInfo.put("border-bottom-width", arr[0]);
				} else if (arr.length == 2) {
					styleInfo.put("border-top-width", arr[0]);
					styleInfo.put("border-left-width", arr[1]);
					styleInfo.put("border-right-width", arr[1]);
					styleInfo.put("border-bottom-width", arr[0]);
				} else if (arr.length == 3) {
					styleInfo.put("border-top-width", arr[0]);
					styleInfo.put("border-left-width", arr[1]);
					styleInfo.put("border-right-width", arr[1]);
					styleInfo.put("border-bottom-width", arr[2]);
				} else if (arr.length == 4) {
					styleInfo.put("border-top-width", arr[0]);
					styleInfo.put("border-left-width", arr[1]);
					styleInfo.put("border-right-width", arr[2]);
					styleInfo.put("border-bottom-width", arr[3]);
				}
			}
			
			/*
			 * BORDER-STYLE
			 */
			if( (key = styleInfo.get("border-style")) != null ) {
				String flags = expandShorthand(key);
				
				String arr[] = flags.split(" ");
				if(arr.length == 1) {
					styleInfo.put("border-top-style", arr[0]);
					styleInfo.put("border-left-style", arr[0]);
					styleInfo.put("border-right-style", arr[0]);
					styleInfo.put("border-bottom-style", arr[0]);
				} else if (arr.length == 2) {
					styleInfo.put("border-top-style", arr[0]);
					styleInfo.put("border-left-style", arr[1]);
					styleInfo.put("border-right-style", arr[1]);
					styleInfo.put("border-bottom-style", arr[0]);
				} else if (arr.length == 3) {
					styleInfo.put("border-top-style", arr[0]);
					styleInfo.put("border-left-style", arr[1]);
					styleInfo.put("border-right-style", arr[1]);
					styleInfo.put("border-bottom-style", arr[2]);
				} else if (arr.length == 4) {
					styleInfo.put("border-top-style", arr[0]);
					styleInfo.put("border-left-style", arr[1]);
					styleInfo.put("border-right-style", arr[2]);
					styleInfo.put("border-bottom-style", arr[3]);
				}
			}
			
			/*
			 * BORDER-COLOR
			 */
			if( (key = styleInfo.get("border-color")) != null ) {
				String flags = expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				if(arr.length == 1) {
					styleInfo.put("border-top-color", arr[0]);
					styleInfo.put("border-left-color", arr[0]);
					styleInfo.put("border-right-color", arr[0]);
					styleInfo.put("border-bottom-color", arr[0]);
				} else if (arr.length == 2) {
					styleInfo.put("border-top-color", arr[0]);
					styleInfo.put("border-left-color", arr[1]);
					styleInfo.put("border-right-color", arr[1]);
					styleInfo.put("border-bottom-color", arr[0]);
				} else if (arr.length == 3) {
					styleInfo.put("border-top-color", arr[0]);
					styleInfo.put("border-left-color", arr[1]);
					styleInfo.put("border-right-color", arr[1]);
					styleInfo.put("border-bottom-color", arr[2]);
				} else if (arr.length == 4) {
					styleInfo.put("border-top-color", arr[0]);
					styleInfo.put("border-left-color", arr[1]);
					styleInfo.put("border-right-color", arr[2]);
					styleInfo.put("border-bottom-color", arr[3]);
				}
			}
			
			/*
			 * BORDER-LEFT
			 */
			//border-left : 1px dotted #A500A5
			if( (key = styleInfo.get("border-left")) != null ) {
				String flags = expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				String s;
				// Tokens starting with # are colors, tokens containing px, pt or em are widths,
				// known keywords are styles, and thin, medium and thick become 0.5pt, 1.0pt and
				// 2.0pt. Anything else, such as a named color, is taken as a color.
				for(int i = 0; i < arr.length; i++) {
					s = arr[i].trim().toLowerCase();
					
					if(s.substring(0, 1).equals("#")) {
						/* color */
						styleInfo.put("border-left-color", s);	
					} else if(s.indexOf("px") != -1 ||s.indexOf("pt") != -1 || s.indexOf("em") != -1){
						/* width -- numbers px, pt, etc */
						styleInfo.put("border-left-width", s);	
					} else if(s.equals("none") || 
										s.equals("hidden") ||
										s.equals("dotted") ||
										s.equals("dashed") ||
										s.equals("solid") ||
										s.equals("double") ||
										s.equals("groove") |
										s.equals("ridge") ||
										s.equals("inset") ||
										s.equals("outset") ||
										s.equals("inherit")
							){
						styleInfo.put("border-left-style", s);	
					} else if(s.equals("thin")) {
						styleInfo.put("border-left-width", "0.5pt");
					} else if(s.equals("medium")) {
						styleInfo.put("border-left-width", "1.0pt");
					} else if(s.equals("thick")) {
						styleInfo.put("border-left-width", "2.0pt");
					} else {
						/* border color */
						styleInfo.put("border-left-color", s);	
					}
				}
			}
			
			String borderLeftStyle = styleInfo.get("border-left-style");
			String borderLeftWidth = styleInfo.get("border-left-width");
			String borderLeftColor = styleInfo.get("border-left-color");
			
			// A side gets a border only with a style other than none; hidden is still passed on.
			// Width and color may be null here.
			if(borderLeftStyle != null && (borderLeftStyle.toLowerCase().equals("none") == false)) {
				AIBorderShape copyBorderShape = new AIBorderShape(block.styleInfo.getBorderShape(obj.getLeftBorderShape()));
				
				copyBorderShape.setType(parseBorderType(copyBorderShape.getType(), borderLeftStyle));
				copyBorderShape.setWidth(parseBorderType(copyBorderShape.getWidth(), borderLeftWidth));
				copyBorderShape.setColor(parseColor(copyBorderShape.getColor(), borderLeftColor));
				
				obj.setLeftBorderShape(block.styleInfo.addBorderShape(copyBorderShape));
			}
			
			/*
			 * BORDER-TOP
			 */
			//border-top : 1px dotted #A500A5
			String borderTopStyle = null;
			String borderTopWidth = null;
			String borderTopColor = null;
			
			if( (key = styleInfo.get("border-top")) != null) {
				String flags = expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				String s;
				for(int i = 0; i < arr.length; i++) {
					s = arr[i].trim().toLowerCase();
					
					if(s.substring(0, 1).equals("#")) {
						/* color */
						styleInfo.put("border-top-color", s);	
					} else if(s.indexOf("px") != -1 ||s.indexOf("pt") != -1 || s.indexOf("em") != -1){
						/* width -- numbers px, pt, etc */
						styleInfo.put("border-top-width", s);	
					} else if(s.equals("none") || 
										s.equals("hidden") ||
										s.equals("dotted") ||
										s.equals("dashed") ||
										s.equals("solid") ||
										s.equals("double") ||
										s.equals("groove") |
										s.equals("ridge") ||
										s.equals("inset") ||
										s.equals("outset") ||
										s.equals("inherit")
							){
						styleInfo.put("border-top-style", s);	
					} else if(s.equals("thin")) {
						styleInfo.put("border-top-width", "0.5pt");
					} else if(s.equals("medium")) {
						styleInfo.put("border-top-width", "1.0pt");
					} else if(s.equals("thick")) {
						styleInfo.put("border-top-width", "2.0pt");
					} else {
						/* border color */
						styleInfo.put("border-top-color", s);	
					}
				}
			}
			
			borderTopStyle = styleInfo.get("border-top-style");
			borderTopWidth = styleInfo.get("border-top-width");
			borderTopColor = styleInfo.get("border-top-color");

			if(borderTopStyle != null && (borderTopStyle.toLowerCase().equals("none") == false)) {
				AIBorderShape copyBorderShape = new AIBorderShape(block.styleInfo.getBorderShape(obj.getTopBorderShape()));
				
				copyBorderShape.setType(parseBorderType(copyBorderShape.getType(), borderTopStyle));
				copyBorderShape.setWidth(parseBorderType(copyBorderShape.getWidth(), borderTopWidth));
				copyBorderShape.setColor(parseColor(copyBorderShape.getColor(), borderTopColor));
				
				obj.setTopBorderShape(block.styleInfo.addBorderShape(copyBorderShape));
			}

			/*
			 * BORDER-RIGHT
			 */
			//border-right : 1px dotted #A500A5
			String borderRightStyle = null;
			String borderRightWidth = null;
			String borderRightColor = null;
			
			if( (key = styleInfo.get("border-right")) != null) {
				String flags= expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				String s;
				for(int i = 0; i < arr.length; i++) {
					s = arr[i].trim().toLowerCase();
					
					if(s.substring(0, 1).equals("#")) {
						/* color */
						styleInfo.put("border-right-color", s);	
					} else if(s.indexOf("px") != -1 ||s.indexOf("pt") != -1 || s.indexOf("em") != -1){
						/* width -- numbers px, pt, etc */
						styleInfo.put("border-right-width", s);	
					} else if(s.equals("none") || 
										s.equals("hidden") ||
										s.equals("dotted") ||
										s.equals("dashed") ||
										s.equals("solid") ||
										s.equals("double") ||
										s.equals("groove") |
										s.equals("ridge") ||
										s.equals("inset") ||
										s.equals("outset") ||
										s.equals("inherit")
							){
						styleInfo.put("border-right-style", s);	
					} else if(s.equals("thin")) {
						styleInfo.put("border-right-width", "0.5pt");
					} else if(s.equals("medium")) {
						styleInfo.put("border-right-width", "1.0pt");
					} else if(s.equals("thick")) {
						styleInfo.put("border-right-width", "2.0pt");
					} else {
						/* border color */
						styleInfo.put("border-right-color", s);	
					}
				}
			}

			borderRightStyle = styleInfo.get("border-right-style");
			borderRightWidth = styleInfo.get("border-right-width");
			borderRightColor = styleInfo.get("border-right-color");

			if(borderRightStyle != null && (borderRightStyle.toLowerCase().equals("none") == false)) {
				AIBorderShape copyBorderShape = new AIBorderShape(block.styleInfo.getBorderShape(obj.getRightBorderShape()));
				
				copyBorderShape.setType(parseBorderType(copyBorderShape.getType(), borderRightStyle));
				copyBorderShape.setWidth(parseBorderType(copyBorderShape.getWidth(), borderRightWidth));
				copyBorderShape.setColor(parseColor(copyBorderShape.getColor(), borderRightColor));
				
				obj.setRightBorderShape(block.styleInfo.addBorderShape(copyBorderShape));
			}
			
			/*
			 * BORDER-BOTTOM
			 */
			//border-bottom : 1px dotted #A500A5
			String borderBottomStyle = null;
			String borderBottomWidth = null;
			String borderBottomColor = null;
			
			if( (key = styleInfo.get("border-bottom")) != null) {
				String flags = expandShorthand(key);
				flags = normalizeCommaList(flags);
				
				String arr[] = flags.split(" ");
				String s;
				for(int i = 0; i < arr.length; i++) {
					s = arr[i].trim().toLowerCase();
					
					if(s.substring(0, 1).equals("#")) {
						/* color */
						styleInfo.put("border-bottom-color", s);	
					} else if(s.indexOf("px") != -1 ||s.indexOf("pt") != -1 || s.indexOf("em") != -1){
						/* width -- numbers px, pt, etc */
						styleInfo.put("border-bottom-width", s);	
					} else if(s.equals("none") || 
										s.equals("hidden") ||
										s.equals("dotted") ||
										s.equals("dashed") ||
										s.equals("solid") ||
										s.equals("double") ||
										s.equals("groove") |
										s.equals("ridge") ||
										s.equals("inset") ||
										s.equals("outset") ||
										s.equals("inherit")
							){
						styleInfo.put("border-bottom-style", s);	
					} else if(s.equals("thin")) {
						styleInfo.put("border-bottom-width", "0.5pt");
					} else if(s.equals("medium")) {
						styleInfo.put("border-bottom-width", "1.0pt");
					} else if(s.equals("thick")) {
						styleInfo.put("border-bottom-width", "2.0pt");
					} else {
						/* border color */
						styleInfo.put("border-bottom-color", s);	
					}
				}
			}

			borderBottomStyle = styleInfo.get("border-bottom-style");
			borderBottomWidth = styleInfo.get("border-bottom-width");
			borderBottomColor = styleInfo.get("border-bottom-color");
			
			if(borderBottomStyle != null && (borderBottomStyle.toLowerCase().equals("none") == false)) {
				AIBorderShape copyBorderShape = new AIBorderShape(block.styleInfo.getBorderShape(obj.getBottomBorderShape()));
				
				copyBorderShape.setType(parseBorderType(copyBorderShape.getType(), borderBottomStyle));
				copyBorderShape.setWidth(parseBorderType(copyBorderShape.getWidth(), borderBottomWidth));
				copyBorderShape.setColor(parseColor(copyBorderShape.getColor(), borderBottomColor));
				
				obj.setBottomBorderShape(block.styleInfo.addBorderShape(copyBorderShape));
			}
		}
		
		/* line height */
		if (((styleFlags & 0x800) == 0x800 ) && ((key = styleInfo.get("line-height")) != null)) {
			//line-height : 50px
			//line-height : 120%
			//line-height : normal
			if(key.indexOf("px") !=-1)
			{
				// Converts an absolute line height into a percentage of the character height: 12pt
				// over a height of 10 gives 120.
				copyParaShape.setLineSpacing((int)(Double.parseDouble(key.replace("px", ""))/scale / copyCharShape.getHeight()*100.0));
			}
			else if(key.indexOf("pt") !=-1)
			{
				copyParaShape.setLineSpacing((int)(Double.parseDouble(key.replace("pt", ""))/copyCharShape.getHeight()*100.0));
			
			}
			else if(key.indexOf("em") !=-1)
			{
				copyParaShape.setLineSpacing((int)(Double.parseDouble(key.replace("em", ""))*720.0/254.0/copyCharShape.getHeight()*100.0));
			}
			else if(key.indexOf("mm") !=-1)
			{
				// 2.83464566929134 is points per millimetre (72 / 25.4), after which it is handled
				// like the pt case.
				copyParaShape.setLineSpacing((int)(Double.parseDouble(key.replace("mm", ""))*2.83464566929134/copyCharShape.getHeight()*100.0));
			}
			else if(key.indexOf("%") !=-1)
			{
				copyParaShape.setLineSpacing(AIFunction.atoi(key));
			}
			else if(key.indexOf("normal") !=-1 || key.indexOf("initial") !=-1 || key.indexOf("inherit") !=-1)
			{
			}
			else // unitless multiplier, capped at 200%
			{
				// A unitless value is a multiplier: 1.5 gives 150 and 3 is capped at 200. It must
				// parse as a double or parseDouble throws NumberFormatException.
				int line_spacing = (int)(Double.parseDouble(key)*100.0);
				
				if(line_spacing > 200)
					line_spacing = 200;
				
				copyParaShape.setLineSpacing(line_spacing);
				
			}
		}
		// Only the values returned by the add calls reach obj; the modified copies themselves are
		// not kept.
		obj.setCharShape(block.styleInfo.addCharShape(copyCharShape));
		obj.setParaShape(block.styleInfo.addParaShape(copyParaShape));
	}
	
	
}
