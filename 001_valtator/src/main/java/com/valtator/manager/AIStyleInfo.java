/*
 * Keeps a document's shared style tables (object styles, character, paragraph and border shapes,
 * font names, gradients, link infos, paper infos and binary data) and hands out positions in them
 * as indices. Except for binary data and invalid links, each add method first looks for an equal
 * entry and returns its index, appending only when none exists, so equal entries share one slot.
 * The changeObjectProperty overloads work on a style built by the copy constructor rather than on
 * the stored entry. They apply named property changes, re-register each edited shape, and return
 * the index of the resulting style. Font changes that target only some characters are queued in
 * subProperties by the value-based overloads, then applied per character and cleared by
 * changeObjectProperty(InterObject).
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Indices returned by the add methods are what styles and objects store: fields such as charShape,
 * paraShape, leftBorder, gradient or link in an AIObjectStyle are positions in the lists below, so
 * removing or reordering list entries would make them point at the wrong entry.
 */
public class AIStyleInfo {
	/**
	 * Both constructors seed this list with one default AIObjectStyle, so style index 0 exists
	 * from construction; getObjectStyle returns a fresh default for indices outside the list.
	 */
	private List<AIObjectStyle> objectStyles = new ArrayList<AIObjectStyle>();
	/**
	 * Package-visible, like paraShapes, fontFaces, gradients and chartProperties, so classes in
	 * com.valtator.manager can read or change these lists directly without going through the add
	 * methods.
	 */
	List<AICharShape> charShapes = new ArrayList<AICharShape>();
	private List<AIBorderShape> borderShapes = new ArrayList<AIBorderShape>();
	List<AIParaShape> paraShapes = new ArrayList<AIParaShape>();
	/**
	 * Indexed by the fontface values that changeObjectProperty writes into char shapes;
	 * getFontFace maps an index back to its name.
	 */
	List<String> fontFaces = new ArrayList<String>();
	private List<AIPaperInfo> paperInfos = new ArrayList<AIPaperInfo>();
	/**
	 * Keyed by each AIBinData's name; there is no position here, and getBinData looks entries up
	 * by that name.
	 */
	private Map<String, AIBinData> binDatas = new HashMap<String, AIBinData>();
	/**
	 * Pending font changes whose name starts with a font property name but is longer than it, such
	 * as fontColor followed by a bracketed selector; consumed and then cleared by
	 * changeObjectProperty(InterObject).
	 */
	private List<StyleEntry> subProperties = new ArrayList<StyleEntry>();
	List<AIGradient> gradients = new ArrayList<AIGradient>();
	private List<AILinkInfo> linkInfos = new ArrayList<AILinkInfo>();
	/**
	 * Raw chartProperty values appended in call order; they are not deduplicated and are not tied
	 * to any style index.
	 */
	List<String> chartProperties = new ArrayList<String>();

	/**
	 * Lookup from a caller-chosen string key to an object style index; in this class only
	 * setObjectStyleIndex writes to it.
	 */
	private Map<String, Integer> objectStyleIndices = new HashMap<String, Integer>();

	boolean enabled = true;
	String defaultText = "";

	Map<String, Object> attributes = new HashMap<String, Object>();
	protected StyleSettings extraData = null;

	public String name;
	String reportName;

	int reservedIndex = 0;
	int index = 0;

	public AIreqres reqres = null;

	/**
	 * Seeds objectStyles, gradients and linkInfos with one default entry each, so style, gradient
	 * and link index 0 are valid from the start; addLinkInfo returns link 0 for an invalid link.
	 */
	public AIStyleInfo() {
		AIObjectStyle objectStyle = new AIObjectStyle();

		objectStyles.add(objectStyle);

		AIGradient gradient = new AIGradient();
		gradients.add(gradient);

		AILinkInfo linkInfo = new AILinkInfo();
		linkInfos.add(linkInfo);

		reqres = null;
		name = null;

		reportName = "";
	}

	/**
	 * Same seeding as the no-argument constructor, but keeps the given AIreqres for logging.
	 */
	public AIStyleInfo(AIreqres reqres) {
		AIObjectStyle objectStyle = new AIObjectStyle();

		objectStyles.add(objectStyle);

		AIGradient gradient = new AIGradient();
		gradients.add(gradient);

		AILinkInfo linkInfo = new AILinkInfo();
		linkInfos.add(linkInfo);

		this.reqres = reqres;
		name = null;
	}

	/**
	 * List.indexOf compares with the element's equals method, so an equal entry already stored
	 * wins and its index is returned; otherwise the argument is appended. With two entries stored,
	 * a new one gets index 2, and a second call with an equal value also returns 2.
	 */
	public int addPaperInfo(AIPaperInfo paperInfo) {
		int i;
		if ((i = paperInfos.indexOf(paperInfo)) != -1)
			return i;

		paperInfos.add(paperInfo);

		return paperInfos.size() - 1;
	}

	/**
	 * Names are compared with String.equals, so the match is case-sensitive. With "A" stored at 0,
	 * addFontFace("B") returns 1, and a later addFontFace("A") returns 0 without growing the list.
	 */
	public int addFontFace(String fontName) {
		int i;
		if ((i = fontFaces.indexOf(fontName)) != -1)
			return i;

		fontFaces.add(fontName);

		return fontFaces.size() - 1;
	}

	/**
	 * Registered by List.indexOf, which compares with AICharShape's equals method; whether the
	 * copies made by changeObjectProperty fold onto existing entries depends on that method.
	 */
	public int addCharShape(AICharShape charShape) {
		int i;
		if ((i = charShapes.indexOf(charShape)) != -1)
			return i;

		charShapes.add(charShape);

		return charShapes.size() - 1;
	}

	/**
	 * Border shapes are registered the same way; changeObjectProperty adds up to six per call for
	 * a type 0 style: four sides plus slash and bslash.
	 */
	public int addBorderShape(AIBorderShape borderShape) {
		int i;
		if ((i = borderShapes.indexOf(borderShape)) != -1)
			return i;

		borderShapes.add(borderShape);

		return borderShapes.size() - 1;
	}

	/**
	 * Paragraph shapes follow the same equals-based lookup.
	 */
	public int addParaShape(AIParaShape paraShape) {
		int i;
		if ((i = paraShapes.indexOf(paraShape)) != -1)
			return i;

		paraShapes.add(paraShape);

		return paraShapes.size() - 1;
	}

	/**
	 * Gradients follow the same lookup; slot 0 holds the default gradient from the constructor.
	 */
	public int addGradient(AIGradient gradient) {
		int i;
		if ((i = gradients.indexOf(gradient)) != -1)
			return i;

		gradients.add(gradient);

		return gradients.size() - 1;
	}

	/**
	 * Only a link for which isValid returns true is looked up or appended; any other link is
	 * dropped and 0 is returned, pointing the style at the default link stored at index 0.
	 */
	public int addLinkInfo(AILinkInfo linkInfo) {
		if (linkInfo.isValid()) {
			int i;
			if ((i = linkInfos.indexOf(linkInfo)) != -1)
				return i;

			linkInfos.add(linkInfo);

			return linkInfos.size() - 1;
		} else {
			return 0;
		}
	}

	/**
	 * Final step of each value-based changeObjectProperty: an edited copy equal to a stored style
	 * yields that style's index instead of a new entry.
	 */
	public int addObjectStyle(AIObjectStyle objectStyle) {
		int i;
		if ((i = objectStyles.indexOf(objectStyle)) != -1)
			return i;

		objectStyles.add(objectStyle);

		return objectStyles.size() - 1;
	}

	/**
	 * Replaces any entry with the same name and returns the map size minus one, which is a count,
	 * not a position: after names x, y and z it returns 2, and adding x again replaces that entry
	 * and still returns 2.
	 */
	public int addBinData(AIBinData binData) {

		binDatas.put(binData.name, binData);

		return binDatas.size() - 1;
	}

	/**
	 * Applies pipe-separated names and values to a copy of style iStyle, or of a default style
	 * when iStyle is out of range, and returns the index of the resulting style; callers must
	 * switch to the returned index. Geometry names (width, height, left, right, top, bottom,
	 * moveOffset) change obj directly instead of the style, so obj must be non-null when one of
	 * them appears. Names that no branch recognises are ignored.
	 */
	public int changeObjectProperty(int iStyle, String szPropName, String szPropValue, InterObject obj) {
		AIObjectStyle tempStyle = null;
		// Working on a copy leaves the entry at iStyle as it is, so other objects that share that
		// index keep their look.
		if (iStyle >= 0 && iStyle < objectStyles.size()) {
			tempStyle = new AIObjectStyle(objectStyles.get(iStyle));
		} else {
			tempStyle = new AIObjectStyle();
		}

		AICharShape tempCharShape = null;
		AIParaShape tempParaShape = null;
		AIBorderShape tempBorderShape = null;
		AIBorderShape tempLeftBorder = null;
		AIBorderShape tempTopBorder = null;
		AIBorderShape tempRightBorder = null;
		AIBorderShape tempBottomBorder = null;
		AIBorderShape tempSlashBorder = null;
		AIBorderShape tempBslashBorder = null;

		AILinkInfo tempLinkInfo = null;

		// Copies only the shapes this type uses: types 0 to 3 get a char and para shape, type 0
		// gets six border shapes, and the other types below 5 get the single borderShape. The
		// stored indices must be valid for these tables, because List.get throws otherwise. Shapes
		// left null here are skipped when the results are registered at the end.
		if (tempStyle.type < 5) {
			if (tempStyle.type != 4) {
				tempCharShape = new AICharShape(charShapes.get(tempStyle.charShape));
				tempParaShape = new AIParaShape(paraShapes.get(tempStyle.paraShape));
			}

			if (tempStyle.type == 0) {
				tempLeftBorder = new AIBorderShape(borderShapes.get(tempStyle.leftBorder));
				tempTopBorder = new AIBorderShape(borderShapes.get(tempStyle.topBorder));
				tempRightBorder = new AIBorderShape(borderShapes.get(tempStyle.rightBorder));
				tempBottomBorder = new AIBorderShape(borderShapes.get(tempStyle.bottomBorder));
				tempSlashBorder = new AIBorderShape(borderShapes.get(tempStyle.slashBorder));
				tempBslashBorder = new AIBorderShape(borderShapes.get(tempStyle.bslashBorder));
			} else {
				tempBorderShape = new AIBorderShape(borderShapes.get(tempStyle.borderShape));
			}
		}

		// Types 5 and 9 get four side borders and the single borderShape, but no slash borders;
		// only type 0 has those.
		if (tempStyle.type == 5 || tempStyle.type == 9) {
			tempLeftBorder = new AIBorderShape(borderShapes.get(tempStyle.leftBorder));
			tempTopBorder = new AIBorderShape(borderShapes.get(tempStyle.topBorder));
			tempRightBorder = new AIBorderShape(borderShapes.get(tempStyle.rightBorder));
			tempBottomBorder = new AIBorderShape(borderShapes.get(tempStyle.bottomBorder));
			tempBorderShape = new AIBorderShape(borderShapes.get(tempStyle.borderShape));
		}

		// Link info is copied only for types 0 to 3 and 5; the link_ properties below use the same
		// condition, so tempLinkInfo is non-null whenever they run.
		if (tempStyle.type < 4 || tempStyle.type == 5) {
			tempLinkInfo = new AILinkInfo(linkInfos.get(tempStyle.link));
		}

		// String.split drops trailing empty strings, so a final empty value would vanish and
		// szValues would be shorter than szNames. Example: names "fontName|displayFormat" with
		// values "A|" split to only ["A"]; with the suffix the values are "A||dummy", which splits
		// to ["A", "", "dummy"], so index 1 exists. The extra element is never read because the
		// loop runs over szNames.
		szPropValue += "|dummy";

		// Names and values pair up by position, so a value cannot contain a pipe without shifting
		// every later pair.
		String szNames[] = szPropName.split("\\|");
		String szValues[] = szPropValue.split("\\|");
		// Pairs are applied in order, so a later name overrides an earlier one for the same field:
		// borderType solid followed by leftBorderType none on a type 0 style leaves the left side
		// none and the other three solid.
		for (int i = 0; i < szNames.length; i++) {
			String name = szNames[i];
			String value = szValues[i];
			// Char-shape properties are limited to types below 4, the only types for which
			// tempCharShape and tempParaShape were copied. Exact names are handled here; longer
			// names such as fontColor with a selector fall through to the StyleEntry branch at the
			// end.
			if (tempStyle.type < 4 && (name.compareTo("fontName") == 0)) {
				tempCharShape.fontface = addFontFace(value);
			} else if (tempStyle.type < 4 && (name.compareTo("fontSize") == 0)) {
				int tmp;
				// The sign is dropped and a zero size is ignored, keeping the old height: "-12"
				// sets 12 and "0" changes nothing. A non-numeric value throws
				// NumberFormatException out of this method.
				if ((tmp = Math.abs(Integer.parseInt(value))) != 0) {
					tempCharShape.height = tmp;
				}
			} else if (tempStyle.type < 4 && (name.compareTo("fontColor") == 0)) {
				tempCharShape.fontColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type < 4 && (name.compareTo("fontBold") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempCharShape.bold = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempCharShape.bold = false;
			} else if (tempStyle.type < 4 && (name.compareTo("fontUnderline") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempCharShape.underline = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempCharShape.underline = false;
			} else if (tempStyle.type < 4 && (name.compareTo("fontItalic") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempCharShape.italic = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempCharShape.italic = false;
			} else if (tempStyle.type < 4 && (name.compareTo("horAlign") == 0)) {
				// Alignment codes are left 0, center 1 and right 2; any other value leaves the
				// alignment unchanged.
				if (value.compareToIgnoreCase("center") == 0)
					tempParaShape.align = 1;
				else if (value.compareToIgnoreCase("right") == 0)
					tempParaShape.align = 2;
				else if (value.compareToIgnoreCase("left") == 0)
					tempParaShape.align = 0;
			} else if (tempStyle.type < 4 && (name.compareTo("vertAlign") == 0)) {
				// Vertical codes are top 0, vcenter 1 and bottom 2, stored on the style rather
				// than on the paragraph shape.
				if (value.compareToIgnoreCase("top") == 0)
					tempStyle.vertAlign = 0;
				else if (value.compareToIgnoreCase("bottom") == 0)
					tempStyle.vertAlign = 2;
				else if (value.compareToIgnoreCase("vcenter") == 0)
					tempStyle.vertAlign = 1;
			} else if ((tempStyle.type < 6 || tempStyle.type == 9) && (name.compareTo("borderType") == 0)) {
				// data cells, and images/barcodes without an own border shape, set all four side borders
				boolean useBorderShape = tempStyle.type != 0
						&& (tempStyle.type != 5 && tempStyle.type != 9 || tempStyle.borderShape != 0);
				// Border names map to codes none 0, solid 1, dash 2, dot 3, dashdot 4, dashdotdot
				// 5 and doubleslim 8. The same table is repeated for each side below; names match
				// ignoring case, and an unknown name changes nothing.
				if (value.compareToIgnoreCase("solid") == 0) {
					if (useBorderShape) {
						tempBorderShape.type = 1;
					} else {
						tempBottomBorder.type = 1;
						tempRightBorder.type = 1;
						tempTopBorder.type = 1;
						tempLeftBorder.type = 1;
					}
				} else if (value.compareToIgnoreCase("none") == 0) {
					if (useBorderShape) {
						tempBorderShape.type = 0;
					} else {
						tempBottomBorder.type = 0;
						tempRightBorder.type = 0;
						tempTopBorder.type = 0;
						tempLeftBorder.type = 0;
					}
				} else if (value.compareToIgnoreCase("dot") == 0) {
					if (useBorderShape) {
						tempBorderShape.type = 3;
					} else {
						tempBottomBorder.type = 3;
						tempRightBorder.type = 3;
						tempTopBorder.type = 3;
						tempLeftBorder.type = 3;
					}
				} else if (value.compareToIgnoreCase("dashdot") == 0) {
					if (useBorderShape) {
						tempBorderShape.type = 4;
					} else {
						tempBottomBorder.type = 4;
						tempRightBorder.type = 4;
						tempTopBorder.type = 4;
						tempLeftBorder.type = 4;
					}
				} else if (value.compareToIgnoreCase("dashdotdot") == 0) {
					if (useBorderShape) {
						tempBorderShape.type = 5;
					} else {
						tempBottomBorder.type = 5;
						tempRightBorder.type = 5;
						tempTopBorder.type = 5;
						tempLeftBorder.type = 5;
					}
				} else if (value.compareToIgnoreCase("doubleslim") == 0) {
					if (useBorderShape) {
						tempBorderShape.type = 8;
					} else {
						tempBottomBorder.type = 8;
						tempRightBorder.type = 8;
						tempTopBorder.type = 8;
						tempLeftBorder.type = 8;
					}
				} else if (value.compareToIgnoreCase("dash") == 0) {
					if (useBorderShape) {
						tempBorderShape.type = 2;
					} else {
						tempBottomBorder.type = 2;
						tempRightBorder.type = 2;
						tempTopBorder.type = 2;
						tempLeftBorder.type = 2;
					}
				}
			} else if ((tempStyle.type < 6 || tempStyle.type == 9) && (name.compareTo("borderWidth") == 0)) {
				double tmp;
				// A negative width is ignored and zero is accepted. The same type test as
				// useBorderShape chooses between the single borderShape and the four sides, and
				// the width may still be reset to 0 at the end for a border that is not solid.
				if ((tmp = Double.parseDouble(value)) >= 0.0) {
					if (tempStyle.type != 0 && (tempStyle.type != 5 && tempStyle.type != 9 || tempStyle.borderShape != 0)) {
						tempBorderShape.width = tmp;
					} else {
						tempBottomBorder.width = tmp;
						tempRightBorder.width = tmp;
						tempTopBorder.width = tmp;
						tempLeftBorder.width = tmp;
					}
				}
			} else if ((tempStyle.type < 6 || tempStyle.type == 9) && (name.compareTo("borderColor") == 0)) {
				// For the four sides the color string is converted once and the same int goes to
				// each side.
				if (tempStyle.type != 0 && (tempStyle.type != 5 && tempStyle.type != 9 || tempStyle.borderShape != 0)) {
					tempBorderShape.lineColor = AIFunction.getColorValue(value);
				} else {
					int color = AIFunction.getColorValue(value);
					tempBottomBorder.lineColor = color;
					tempRightBorder.lineColor = color;
					tempTopBorder.lineColor = color;
					tempLeftBorder.lineColor = color;
				}
			} else if (tempStyle.type < 4 && (name.compareTo("displayFormat") == 0)) {
				// Any value except none gets the 5/ prefix and a trailing asterisk: "#,##0"
				// becomes "5/#,##0*", while "none" in any case gives "0/", which is also what
				// getDisplayFormat returns for an unknown style.
				String displayFormat = "0/"; // key/format :: none
				if (value.compareToIgnoreCase("none") != 0) {
					displayFormat = String.format("5/%s*", value);
				}
				tempStyle.displayFormat = displayFormat;
			} else if (tempStyle.type < 4 && (name.compareTo("fillColor") == 0)) {
				tempStyle.fillColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type < 4 && (name.compareTo("wordWrap") == 0)) {
				// Wrap codes are none 0, tr 1 and xl 2; other values leave wordWrap as it was.
				if (value.compareToIgnoreCase("xl") == 0)
					tempParaShape.wordWrap = 2;
				else if (value.compareToIgnoreCase("tr") == 0)
					tempParaShape.wordWrap = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempParaShape.wordWrap = 0;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("leftBorderType") == 0)) {
				// Per-side border settings apply to types 0, 5 and 9, the types for which four
				// side borders were copied, and use the same name-to-code table as borderType.
				if (value.compareToIgnoreCase("solid") == 0)
					tempLeftBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempLeftBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempLeftBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempLeftBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempLeftBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempLeftBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempLeftBorder.type = 2;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("leftBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempLeftBorder.width = tmp;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("leftBorderColor") == 0)) {
				tempLeftBorder.lineColor = AIFunction.getColorValue(value);
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("topBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempTopBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempTopBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempTopBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempTopBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempTopBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempTopBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempTopBorder.type = 2;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("topBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempTopBorder.width = tmp;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("topBorderColor") == 0)) {
				tempTopBorder.lineColor = AIFunction.getColorValue(value);
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("rightBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempRightBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempRightBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempRightBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempRightBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempRightBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempRightBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempRightBorder.type = 2;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("rightBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempRightBorder.width = tmp;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("rightBorderColor") == 0)) {
				tempRightBorder.lineColor = AIFunction.getColorValue(value);
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("bottomBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempBottomBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempBottomBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempBottomBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempBottomBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempBottomBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempBottomBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempBottomBorder.type = 2;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("bottomBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempBottomBorder.width = tmp;
			} else if ((tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9)
					&& (name.compareTo("bottomBorderColor") == 0)) {
				tempBottomBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type == 0 && (name.compareTo("slashBorderType") == 0)) {
				// Slash borders were copied only for type 0, so these branches are limited to it.
				if (value.compareToIgnoreCase("solid") == 0)
					tempSlashBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempSlashBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempSlashBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempSlashBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempSlashBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempSlashBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempSlashBorder.type = 2;
			} else if (tempStyle.type == 0 && (name.compareTo("slashBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempSlashBorder.width = tmp;
			} else if (tempStyle.type == 0 && (name.compareTo("slashBorderColor") == 0)) {
				tempSlashBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type == 0 && (name.compareTo("bslashBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempBslashBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempBslashBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempBslashBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempBslashBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempBslashBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempBslashBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempBslashBorder.type = 2;
			} else if (tempStyle.type == 0 && (name.compareTo("bslashBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempBslashBorder.width = tmp;
			} else if (tempStyle.type == 0 && (name.compareTo("bslashBorderColor") == 0)) {
				tempBslashBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type < 4 && (name.compareTo("lineWrap") == 0)) {
				// Yes/no flags accept y or n in any case; any other value keeps the old setting.
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.lineWrap = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.lineWrap = false;
			} else if (tempStyle.type < 4 && (name.compareTo("editable") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.editable = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.editable = false;
			} else if (tempStyle.type < 4 && (name.compareTo("leftMargin") == 0)) {
				// Margins are parsed as plain integers with no range check; a non-numeric value
				// throws.
				tempParaShape.leftMargin = Integer.parseInt(value);
			} else if (tempStyle.type < 4 && (name.compareTo("topMargin") == 0)) {
				tempParaShape.topMargin = Integer.parseInt(value);
			} else if (tempStyle.type < 4 && (name.compareTo("rightMargin") == 0)) {
				tempParaShape.rightMargin = Integer.parseInt(value);
			} else if (tempStyle.type < 4 && (name.compareTo("bottomMargin") == 0)) {
				tempParaShape.bottomMargin = Integer.parseInt(value);
			} else if (name.compareTo("width") == 0) {
				// Width and height are measured from the current left or top: with left 100, width
				// "50" sets right to 150. Because pairs are applied in order, a width given before
				// left uses the old left.
				obj.setRight(obj.getLeft() + Integer.parseInt(value));
			} else if (name.compareTo("height") == 0) {
				obj.setBottom(obj.getTop() + Integer.parseInt(value));
			} else if (name.compareTo("left") == 0) {
				// Absolute edges overwrite one coordinate without adjusting the opposite edge.
				obj.setLeft(Integer.parseInt(value));
			} else if (name.compareTo("right") == 0) {
				obj.setRight(Integer.parseInt(value));
			} else if (name.compareTo("top") == 0) {
				obj.setTop(Integer.parseInt(value));
			} else if (name.compareTo("bottom") == 0) {
				obj.setBottom(Integer.parseInt(value));
			} else if (name.compareTo("moveOffset") == 0) {
				// The first and last characters are dropped as brackets, whatever they are, and
				// the rest is split on commas: "(10,-5)" adds 10 to left and right and -5 to top
				// and bottom. Fewer than two numbers throws.
				String[] offsets = value.substring(1, value.length() - 1).split(",");
				int dx = Integer.parseInt(offsets[0]);
				int dy = Integer.parseInt(offsets[1]);
				obj.setLeft(obj.getLeft() + dx);
				obj.setRight(obj.getRight() + dx);
				obj.setTop(obj.getTop() + dy);
				obj.setBottom(obj.getBottom() + dy);
			} else if (name.compareTo("show") == 0) {
				// For show and the flags that follow it, only n in any case means false; every
				// other value, including an empty one, means true.
				tempStyle.show = value.compareToIgnoreCase("n") != 0;
			} else if (name.compareTo("absoluteURL") == 0) {
				tempStyle.absoluteURL = value.compareToIgnoreCase("n") != 0;
			} else if (name.compareTo("chartXyInterChange") == 0) {
				tempStyle.chartXyInterChange = value.compareToIgnoreCase("n") != 0;
			} else if (name.compareTo("chartBackgroungImage") == 0) {
				tempStyle.chartBackgroundImageUrl = value;
			} else if (name.compareTo("imageSource") == 0) {
				tempStyle.imageSource = value;
			} else if (name.compareTo("imageZIndex") == 0) {
				// The z-index is kept as the given string, but only when AIFunction.atoi of it
				// lies between -99 and 99 inclusive; otherwise the old value stays.
				if (AIFunction.atoi(value) >= -99 && AIFunction.atoi(value) <= 99) {
					tempStyle.imageZIndex = value;
				}
			} else if (name.compareTo("horMergeCnt") == 0) {
				// An empty value leaves horMergeCnt unchanged instead of reaching
				// Integer.parseInt.
				if (value != null && value.length() != 0) {
					tempStyle.horMergeCnt = Integer.parseInt(value);
				}
			} else if (name.compareTo("secondNumberAxisVisible") == 0) {
				tempStyle.secondNumberAxisVisible = value.compareToIgnoreCase("n") != 0;
			} else if (name.compareTo("gridlinesVisible") == 0) {
				tempStyle.gridlinesVisible = value.compareToIgnoreCase("n") != 0;
			} else if (name.compareTo("secondNumberAxisRange") == 0) {
				tempStyle.secondNumberAxisRange = value;
			} else if (name.compareTo("seriesItemLabelsVisible") == 0) {
				tempStyle.seriesItemLabelsVisible = value;
			} else if (name.compareTo("gridlinePaint") == 0) {
				tempStyle.gridlinePaint = value;
			} else if (name.compareTo("chartProperty") == 0) {
				// Collected on this AIStyleInfo, not on the style, and returned by
				// getChartProperty; repeated calls keep appending.
				chartProperties.add(value);
			} else if (name.compareTo("lineSpacing") == 0) {
				tempParaShape.lineSpacing = Integer.parseInt(value);
			} else if (name.compareTo("gradient") == 0) {
				// Starts from a copy of the style's current gradient so parts not given keep their
				// values.
				AIGradient tempGradient = new AIGradient(gradients.get(tempStyle.gradient));

				List<String> arTok = new ArrayList<String>();
				AIFunction.tokenizer(value, 0, value.length(), arTok, ",", "", "", "", "", true);

				int type = 0;

				// The first two colours set startColor and endColor; each later token may set the
				// direction, with hor as 0 and vert as 1. A token starting with RGB[ is joined
				// with the next two tokens by commas into one colour. Example: tokens "RGB[1",
				// "2", "3]", "x", "vert" give a start colour from the first three, an end colour
				// from x, and type 1.
				for (int j = 0; j < arTok.size(); j++) {
					if (type == 0 || type == 1) {
						int c;
						if (arTok.get(j).indexOf("RGB[") == 0) {
							c = AIFunction.getColorValue(arTok.get(j) + "," + arTok.get(j + 1) + "," + arTok.get(j + 2));
							j += 2;
						} else {
							c = AIFunction.getColorValue(arTok.get(j));
						}
						if (type == 0)
							tempGradient.startColor = c;
						else
							tempGradient.endColor = c;

						type++;
					} else {
						if (arTok.get(j).compareTo("hor") == 0)
							tempGradient.type = 0;
						else if (arTok.get(j).compareTo("vert") == 0)
							tempGradient.type = 1;
					}
				}

				// The new gradient index is written to the style copy and saved when the style is
				// registered at the end.
				tempStyle.gradient = addGradient(tempGradient);
			} else if (name.compareTo("resizingHeaderCell") == 0) {
				tempStyle.resizingHeaderCell = Integer.parseInt(value);
			} else if (name.compareTo("highLightPlusColorCell") == 0) {
				tempStyle.highLightPlusColorCell = Integer.parseInt(value);
			} else if (name.compareTo("textFloat") == 0) {
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.textFloat = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.textFloat = false;
			} else if (name.compareTo("fixedCell") == 0) {
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.fixedCell = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.fixedCell = false;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_type") == 0)) {
				tempLinkInfo.type = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_url") == 0)) {
				tempLinkInfo.url = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_target") == 0)) {
				tempLinkInfo.target = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_title") == 0)) {
				tempLinkInfo.title = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_option") == 0)) {
				tempLinkInfo.option = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_style") == 0)) {
				tempLinkInfo.style = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_stream") == 0)) {
				tempLinkInfo.stream = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_method") == 0)) {
				tempLinkInfo.method = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_callbackfn") == 0)) {
				tempLinkInfo.callBackFunction = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (name.compareTo("link_params") == 0)) {
				tempLinkInfo.params = value;
			} else if (name.compareTo("imgConstRate") == 0) {
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.imgConstRate = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.imgConstRate = false;
			} else if (name.compareTo("imgAlign") == 0) {
				// Nine positions are numbered column by column (left 0 to 2, center 3 to 5, right
				// 6 to 8), each running top, middle, bottom; an unrecognised value falls back to
				// 4, center_middle, so this property never leaves the old value.
				if (value.compareToIgnoreCase("left_top") == 0)
					tempStyle.imgAlign = 0;
				else if (value.compareToIgnoreCase("left_middle") == 0)
					tempStyle.imgAlign = 1;
				else if (value.compareToIgnoreCase("left_bottom") == 0)
					tempStyle.imgAlign = 2;
				else if (value.compareToIgnoreCase("center_top") == 0)
					tempStyle.imgAlign = 3;
				else if (value.compareToIgnoreCase("center_middle") == 0)
					tempStyle.imgAlign = 4;
				else if (value.compareToIgnoreCase("center_bottom") == 0)
					tempStyle.imgAlign = 5;
				else if (value.compareToIgnoreCase("right_top") == 0)
					tempStyle.imgAlign = 6;
				else if (value.compareToIgnoreCase("right_middle") == 0)
					tempStyle.imgAlign = 7;
				else if (value.compareToIgnoreCase("right_bottom") == 0)
					tempStyle.imgAlign = 8;
				else
					tempStyle.imgAlign = 4;
			} else if (name.compareTo("rotation") == 0) {
				// Only the exact strings 90 and -90 are accepted; any other rotation is ignored.
				if (value.equals("90") || value.equals("-90"))
					tempParaShape.rotation = Integer.parseInt(value);
			} else if (name.compareTo("ReportName") == 0) {
				// Stored on this AIStyleInfo and shared by all styles, not on tempStyle.
				reportName = value;
			} else if ((tempStyle.type < 4)
					&& (name.indexOf("fontName") == 0 || name.indexOf("fontSize") == 0 || name.indexOf("fontColor") == 0
							|| name.indexOf("fontBold") == 0 || name.indexOf("fontUnderline") == 0 || name.indexOf("fontItalic") == 0
							|| name.indexOf("fontBKColor") == 0 || name.indexOf("fontScript") == 0)) {

				// A name that starts with a font property but did not equal it, for example
				// fontColor with a bracketed selector, is queued with its value;
				// changeObjectProperty(InterObject) later parses the suffix and applies the change
				// to selected characters. Other unrecognised names are dropped.
				StyleEntry styleEntry = new StyleEntry(this, name, value, (byte) 0);
				subProperties.add(styleEntry);
			}

		}

		// Each copied shape is registered and its index written into the style before the style
		// itself is registered, so the style registered last carries the final shape indices.
		if (tempCharShape != null) {
			tempStyle.charShape = addCharShape(tempCharShape);
		}

		if (tempParaShape != null) {
			tempStyle.paraShape = addParaShape(tempParaShape);
		}

		if (tempBorderShape != null) {
			// A border of type 0 is reset to width 0.0 and colour 0, and any type other than 1
			// loses its width, so only solid borders keep a width. Example: a dot border with
			// width 2.0 is stored with width 0, and a none border with width 1.5 and a colour is
			// stored with width 0 and colour 0.
			if (tempBorderShape.type == 0) {
				tempBorderShape.width = 0.0;
				tempBorderShape.lineColor = 0;
			}
			if (tempBorderShape.type != 1 && tempBorderShape.width != 0) {
				tempBorderShape.width = 0;
			}
			tempStyle.borderShape = addBorderShape(tempBorderShape);
		}

		if (tempLinkInfo != null) {
			tempStyle.link = addLinkInfo(tempLinkInfo);
		}

		// The same reset is applied to each side border of types 0, 5 and 9, and to the slash
		// borders of type 0, before they are registered in the order left, top, right, bottom.
		if (tempStyle.type == 0 || tempStyle.type == 5 || tempStyle.type == 9) {
			if (tempLeftBorder.type == 0) {
				tempLeftBorder.width = 0.0;
				tempLeftBorder.lineColor = 0;
			}
			if (tempTopBorder.type == 0) {
				tempTopBorder.width = 0.0;
				tempTopBorder.lineColor = 0;
			}
			if (tempRightBorder.type == 0) {
				tempRightBorder.width = 0.0;
				tempRightBorder.lineColor = 0;
			}
			if (tempBottomBorder.type == 0) {
				tempBottomBorder.width = 0.0;
				tempBottomBorder.lineColor = 0;
			}
			if (tempStyle.type == 0) {
				if (tempSlashBorder.type == 0) {
					tempSlashBorder.width = 0.0;
					tempSlashBorder.lineColor = 0;
				}
				if (tempBslashBorder.type == 0) {
					tempBslashBorder.width = 0.0;
					tempBslashBorder.lineColor = 0;
				}
			}

			if (tempLeftBorder.type != 1 && tempLeftBorder.width != 0) {
				tempLeftBorder.width = 0;
			}
			if (tempTopBorder.type != 1 && tempTopBorder.width != 0) {
				tempTopBorder.width = 0;
			}
			if (tempRightBorder.type != 1 && tempRightBorder.width != 0) {
				tempRightBorder.width = 0;
			}
			if (tempBottomBorder.type != 1 && tempBottomBorder.width != 0) {
				tempBottomBorder.width = 0;
			}
			if (tempStyle.type == 0) {
				if (tempSlashBorder.type != 1 && tempSlashBorder.width != 0) {
					tempSlashBorder.width = 0;
				}
				if (tempBslashBorder.type != 1 && tempBslashBorder.width != 0) {
					tempBslashBorder.width = 0;
				}
			}
			tempStyle.leftBorder = addBorderShape(tempLeftBorder);
			tempStyle.topBorder = addBorderShape(tempTopBorder);
			tempStyle.rightBorder = addBorderShape(tempRightBorder);
			tempStyle.bottomBorder = addBorderShape(tempBottomBorder);
			if (tempStyle.type == 0) {
				tempStyle.slashBorder = addBorderShape(tempSlashBorder);
				tempStyle.bslashBorder = addBorderShape(tempBslashBorder);
			}
		}

		// Returns the index of an equal stored style when one exists; otherwise the copy is
		// appended and gets the next index.
		return addObjectStyle(tempStyle);
	}

	/**
	 * Map-based variant with the same copy, edit and register flow but a narrower set of keys. It
	 * never changes geometry and has no show, image source, chart, z-index or report name keys. It
	 * uses the four side borders only for type 0, with every other type below 5 using borderShape,
	 * and it reads image keys only for types 4 and above. Returns the index of the registered
	 * style.
	 */
	public int changeObjectProperty(int iStyle, Map<String, String> tempMap) {
		AIObjectStyle tempStyle = null;
		if (iStyle >= 0 && iStyle < objectStyles.size()) {
			tempStyle = new AIObjectStyle(objectStyles.get(iStyle));
		} else {
			tempStyle = new AIObjectStyle();
		}

		AICharShape tempCharShape = null;
		AIParaShape tempParaShape = null;
		AIBorderShape tempBorderShape = null;
		AIBorderShape tempLeftBorder = null;
		AIBorderShape tempTopBorder = null;
		AIBorderShape tempRightBorder = null;
		AIBorderShape tempBottomBorder = null;
		AIBorderShape tempSlashBorder = null;
		AIBorderShape tempBslashBorder = null;

		AILinkInfo tempLinkInfo = null;

		// Copies shapes as the String overload does, except that types 5 and 9 get no border
		// copies here; border keys are limited to types below 5 and per-side keys to type 0, so
		// they only touch borders that were copied.
		if (tempStyle.type < 5) {
			if (tempStyle.type != 4) {
				tempCharShape = new AICharShape(charShapes.get(tempStyle.charShape));
				tempParaShape = new AIParaShape(paraShapes.get(tempStyle.paraShape));
			}

			if (tempStyle.type == 0) {
				tempLeftBorder = new AIBorderShape(borderShapes.get(tempStyle.leftBorder));
				tempTopBorder = new AIBorderShape(borderShapes.get(tempStyle.topBorder));
				tempRightBorder = new AIBorderShape(borderShapes.get(tempStyle.rightBorder));
				tempBottomBorder = new AIBorderShape(borderShapes.get(tempStyle.bottomBorder));
				tempSlashBorder = new AIBorderShape(borderShapes.get(tempStyle.slashBorder));
				tempBslashBorder = new AIBorderShape(borderShapes.get(tempStyle.bslashBorder));
			} else {
				tempBorderShape = new AIBorderShape(borderShapes.get(tempStyle.borderShape));
			}
		}

		if (tempStyle.type < 4 || tempStyle.type == 5) {
			tempLinkInfo = new AILinkInfo(linkInfos.get(tempStyle.link));
		}

		// Each key appears once, but a general border key and a per-side key both write the same
		// side, so the outcome follows the iteration order of the Map implementation passed in.
		for (String key : tempMap.keySet()) {
			String value = tempMap.get(key);

			if (tempStyle.type < 4 && (key.compareTo("fontName") == 0)) {
				tempCharShape.fontface = addFontFace(value);
			} else if (tempStyle.type < 4 && (key.compareTo("fontSize") == 0)) {
				int tmp;
				if ((tmp = Math.abs(Integer.parseInt(value))) != 0) {
					tempCharShape.height = tmp;
				}
			} else if (tempStyle.type < 4 && (key.compareTo("fontColor") == 0)) {
				tempCharShape.fontColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type < 4 && (key.compareTo("fontBold") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempCharShape.bold = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempCharShape.bold = false;
			} else if (tempStyle.type < 4 && (key.compareTo("fontUnderline") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempCharShape.underline = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempCharShape.underline = false;
			} else if (tempStyle.type < 4 && (key.compareTo("fontItalic") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempCharShape.italic = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempCharShape.italic = false;
			} else if (tempStyle.type < 4 && (key.compareTo("horAlign") == 0)) {
				if (value.compareToIgnoreCase("center") == 0)
					tempParaShape.align = 1;
				else if (value.compareToIgnoreCase("right") == 0)
					tempParaShape.align = 2;
				else if (value.compareToIgnoreCase("left") == 0)
					tempParaShape.align = 0;
			} else if (tempStyle.type < 4 && (key.compareTo("vertAlign") == 0)) {
				if (value.compareToIgnoreCase("top") == 0)
					tempStyle.vertAlign = 0;
				else if (value.compareToIgnoreCase("bottom") == 0)
					tempStyle.vertAlign = 2;
				else if (value.compareToIgnoreCase("vcenter") == 0)
					tempStyle.vertAlign = 1;
			} else if (tempStyle.type < 5 && (key.compareTo("borderType") == 0)) {
				// For type 0 the four side borders change; for types 1 to 4 the single borderShape
				// copied above.
				if (value.compareToIgnoreCase("solid") == 0) {
					if (tempStyle.type == 0) {
						tempBottomBorder.type = 1;
						tempRightBorder.type = 1;
						tempTopBorder.type = 1;
						tempLeftBorder.type = 1;
					} else {
						tempBorderShape.type = 1;
					}
				} else if (value.compareToIgnoreCase("none") == 0) {
					if (tempStyle.type == 0) {
						tempBottomBorder.type = 0;
						tempRightBorder.type = 0;
						tempTopBorder.type = 0;
						tempLeftBorder.type = 0;
					} else {
						tempBorderShape.type = 0;
					}
				} else if (value.compareToIgnoreCase("dot") == 0) {
					if (tempStyle.type == 0) {
						tempBottomBorder.type = 3;
						tempRightBorder.type = 3;
						tempTopBorder.type = 3;
						tempLeftBorder.type = 3;
					} else {
						tempBorderShape.type = 3;
					}
				} else if (value.compareToIgnoreCase("dashdot") == 0) {
					if (tempStyle.type == 0) {
						tempBottomBorder.type = 4;
						tempRightBorder.type = 4;
						tempTopBorder.type = 4;
						tempLeftBorder.type = 4;
					} else {
						tempBorderShape.type = 4;
					}
				} else if (value.compareToIgnoreCase("dashdotdot") == 0) {
					if (tempStyle.type == 0) {
						tempBottomBorder.type = 5;
						tempRightBorder.type = 5;
						tempTopBorder.type = 5;
						tempLeftBorder.type = 5;
					} else {
						tempBorderShape.type = 5;
					}
				} else if (value.compareToIgnoreCase("doubleslim") == 0) {
					if (tempStyle.type == 0) {
						tempBottomBorder.type = 8;
						tempRightBorder.type = 8;
						tempTopBorder.type = 8;
						tempLeftBorder.type = 8;
					} else {
						tempBorderShape.type = 8;
					}
				} else if (value.compareToIgnoreCase("dash") == 0) {
					if (tempStyle.type == 0) {
						tempBottomBorder.type = 2;
						tempRightBorder.type = 2;
						tempTopBorder.type = 2;
						tempLeftBorder.type = 2;
					} else {
						tempBorderShape.type = 2;
					}
				}
			} else if (tempStyle.type < 5 && (key.compareTo("borderWidth") == 0)) {
				double tmp;
				// Negative widths are ignored; zero or positive widths go to the sides for type 0
				// and to borderShape otherwise.
				if ((tmp = Double.parseDouble(value)) >= 0.0) {
					if (tempStyle.type == 0) {
						tempBottomBorder.width = tmp;
						tempRightBorder.width = tmp;
						tempTopBorder.width = tmp;
						tempLeftBorder.width = tmp;
					} else {
						tempBorderShape.width = tmp;
					}
				}
			} else if (tempStyle.type < 5 && key.compareTo("borderColor") == 0) {
				if (tempStyle.type == 0) {
					int i = AIFunction.getColorValue(value);
					tempBottomBorder.lineColor = i;
					tempRightBorder.lineColor = i;
					tempTopBorder.lineColor = i;
					tempLeftBorder.lineColor = i;
				} else {
					tempBorderShape.lineColor = AIFunction.getColorValue(value);
				}
			} else if (tempStyle.type < 4 && key.compareTo("displayFormat") == 0) {
				String displayFormat = "0/"; // key/format :: none
				if (value.compareToIgnoreCase("none") != 0) {
					displayFormat = String.format("5/%s*", value);
				}
				tempStyle.displayFormat = displayFormat;
			} else if (tempStyle.type < 4 && (key.compareTo("fillColor") == 0)) {
				tempStyle.fillColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type < 4 && (key.compareTo("wordWrap") == 0)) {
				if (value.compareToIgnoreCase("xl") == 0)
					tempParaShape.wordWrap = 2;
				else if (value.compareToIgnoreCase("tr") == 0)
					tempParaShape.wordWrap = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempParaShape.wordWrap = 0;
			} else if (tempStyle.type == 0 && (key.compareTo("leftBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempLeftBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempLeftBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempLeftBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempLeftBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempLeftBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempLeftBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempLeftBorder.type = 2;
			} else if (tempStyle.type == 0 && (key.compareTo("leftBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempLeftBorder.width = tmp;
			} else if (tempStyle.type == 0 && key.compareTo("leftBorderColor") == 0) {
				tempLeftBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type == 0 && key.compareTo("topBorderType") == 0) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempTopBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempTopBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempTopBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempTopBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempTopBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempTopBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempTopBorder.type = 2;
			} else if (tempStyle.type == 0 && (key.compareTo("topBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempTopBorder.width = tmp;
			} else if (tempStyle.type == 0 && (key.compareTo("topBorderColor") == 0)) {
				tempTopBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type == 0 && (key.compareTo("rightBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempRightBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempRightBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempRightBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempRightBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempRightBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempRightBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempRightBorder.type = 2;
			} else if (tempStyle.type == 0 && (key.compareTo("rightBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempRightBorder.width = tmp;
			} else if (tempStyle.type == 0 && (key.compareTo("rightBorderColor") == 0)) {
				tempRightBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type == 0 && (key.compareTo("bottomBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempBottomBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempBottomBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempBottomBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempBottomBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempBottomBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempBottomBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempBottomBorder.type = 2;
			} else if (tempStyle.type == 0 && (key.compareTo("bottomBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempBottomBorder.width = tmp;
			} else if (tempStyle.type == 0 && (key.compareTo("bottomBorderColor") == 0)) {
				tempBottomBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type == 0 && (key.compareTo("slashBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempSlashBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempSlashBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempSlashBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempSlashBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempSlashBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempSlashBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempSlashBorder.type = 2;
			} else if (tempStyle.type == 0 && (key.compareTo("slashBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempSlashBorder.width = tmp;
			} else if (tempStyle.type == 0 && (key.compareTo("slashBorderColor") == 0)) {
				tempSlashBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type == 0 && (key.compareTo("bslashBorderType") == 0)) {
				if (value.compareToIgnoreCase("solid") == 0)
					tempBslashBorder.type = 1;
				else if (value.compareToIgnoreCase("none") == 0)
					tempBslashBorder.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0)
					tempBslashBorder.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0)
					tempBslashBorder.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0)
					tempBslashBorder.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0)
					tempBslashBorder.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0)
					tempBslashBorder.type = 2;
			} else if (tempStyle.type == 0 && (key.compareTo("bslashBorderWidth") == 0)) {
				double tmp;
				if ((tmp = Double.parseDouble(value)) >= 0.0)
					tempBslashBorder.width = tmp;
			} else if (tempStyle.type == 0 && (key.compareTo("bslashBorderColor") == 0)) {
				tempBslashBorder.lineColor = AIFunction.getColorValue(value);
			} else if (tempStyle.type < 4 && (key.compareTo("lineWrap") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.lineWrap = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.lineWrap = false;
			} else if (tempStyle.type < 4 && (key.compareTo("editable") == 0)) {
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.editable = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.editable = false;
			} else if (tempStyle.type < 4 && (key.compareTo("leftMargin") == 0)) {
				tempParaShape.leftMargin = Integer.parseInt(value);
			} else if (tempStyle.type < 4 && (key.compareTo("topMargin") == 0)) {
				tempParaShape.topMargin = Integer.parseInt(value);
			} else if (tempStyle.type < 4 && (key.compareTo("rightMargin") == 0)) {
				tempParaShape.rightMargin = Integer.parseInt(value);
			} else if (tempStyle.type < 4 && (key.compareTo("bottomMargin") == 0)) {
				tempParaShape.bottomMargin = Integer.parseInt(value);
			} else if (key.compareTo("lineSpacing") == 0) {
				tempParaShape.lineSpacing = Integer.parseInt(value);
			} else if (key.compareTo("gradient") == 0) {
				AIGradient tempGradient = new AIGradient(gradients.get(tempStyle.gradient));

				List<String> arTok = new ArrayList<String>();
				AIFunction.tokenizer(value, 0, value.length(), arTok, ",", "", "", "", "", true);

				int type = 0;

				for (int i = 0; i < arTok.size(); i++) {
					if (type == 0 || type == 1) {
						int c;
						if (arTok.get(i).indexOf("RGB[") == 0) {
							c = AIFunction.getColorValue(arTok.get(i) + "," + arTok.get(i + 1) + "," + arTok.get(i + 2));
							i += 2;
						} else {
							c = AIFunction.getColorValue(arTok.get(i));
						}
						if (type == 0)
							tempGradient.startColor = c;
						else
							tempGradient.endColor = c;

						type++;
					} else {
						if (arTok.get(i).compareTo("hor") == 0)
							tempGradient.type = 0;
						else if (arTok.get(i).compareTo("vert") == 0)
							tempGradient.type = 1;
					}
				}

				tempStyle.gradient = addGradient(tempGradient);
			} else if (key.compareTo("resizingHeaderCell") == 0) {
				tempStyle.resizingHeaderCell = Integer.parseInt(value);
			} else if (key.compareTo("highLightPlusColorCell") == 0) {
				tempStyle.highLightPlusColorCell = Integer.parseInt(value);
			} else if (key.compareTo("textFloat") == 0) {
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.textFloat = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.textFloat = false;
			} else if (key.compareTo("fixedCell") == 0) {
				if (value.compareToIgnoreCase("y") == 0)
					tempStyle.fixedCell = true;
				else if (value.compareToIgnoreCase("n") == 0)
					tempStyle.fixedCell = false;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (key.compareTo("link_type") == 0)) {
				tempLinkInfo.type = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (key.compareTo("link_url") == 0)) {
				tempLinkInfo.url = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (key.compareTo("link_target") == 0)) {
				tempLinkInfo.target = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (key.compareTo("link_title") == 0)) {
				tempLinkInfo.title = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (key.compareTo("link_option") == 0)) {
				tempLinkInfo.option = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (key.compareTo("link_style") == 0)) {
				tempLinkInfo.style = value;
			} else if ((tempStyle.type < 4 || tempStyle.type == 5) && (key.compareTo("link_stream") == 0)) {
				tempLinkInfo.stream = value;
			} else if (tempStyle.type < 4) {
				if (key.indexOf("fontName") == 0 || key.indexOf("fontSize") == 0 || key.indexOf("fontColor") == 0
						|| key.indexOf("fontBold") == 0 || key.indexOf("fontUnderline") == 0 || key.indexOf("fontItalic") == 0
						|| key.indexOf("fontBKColor") == 0 || key.indexOf("fontScript") == 0) {

					StyleEntry styleEntry = new StyleEntry(this, key, value, (byte) 0);
					subProperties.add(styleEntry);
				}
			} else {
				// Image keys use the same yes/no rule and the same nine imgAlign codes, with
				// fallback 4, as the String overload.
				if (key.compareTo("imgConstRate") == 0) {
					if (value.compareToIgnoreCase("y") == 0)
						tempStyle.imgConstRate = true;
					else if (value.compareToIgnoreCase("n") == 0)
						tempStyle.imgConstRate = false;
				} else if (key.compareTo("imgAlign") == 0) {
					if (value.compareToIgnoreCase("left_top") == 0)
						tempStyle.imgAlign = 0;
					else if (value.compareToIgnoreCase("left_middle") == 0)
						tempStyle.imgAlign = 1;
					else if (value.compareToIgnoreCase("left_bottom") == 0)
						tempStyle.imgAlign = 2;
					else if (value.compareToIgnoreCase("center_top") == 0)
						tempStyle.imgAlign = 3;
					else if (value.compareToIgnoreCase("center_middle") == 0)
						tempStyle.imgAlign = 4;
					else if (value.compareToIgnoreCase("center_bottom") == 0)
						tempStyle.imgAlign = 5;
					else if (value.compareToIgnoreCase("right_top") == 0)
						tempStyle.imgAlign = 6;
					else if (value.compareToIgnoreCase("right_middle") == 0)
						tempStyle.imgAlign = 7;
					else if (value.compareToIgnoreCase("right_bottom") == 0)
						tempStyle.imgAlign = 8;
					else
						tempStyle.imgAlign = 4;
				}
			}
		}

		// Registration mirrors the String overload: shapes first, then borders reset so that only
		// solid ones keep a width, then the style itself.
		if (tempCharShape != null) {
			tempStyle.charShape = addCharShape(tempCharShape);
		}

		if (tempParaShape != null) {
			tempStyle.paraShape = addParaShape(tempParaShape);
		}

		if (tempBorderShape != null) {
			if (tempBorderShape.type == 0) {
				tempBorderShape.width = 0.0;
				tempBorderShape.lineColor = 0;
			}
			if (tempBorderShape.type != 1 && tempBorderShape.width != 0) {
				tempBorderShape.width = 0;
			}
			tempStyle.borderShape = addBorderShape(tempBorderShape);
		}

		if (tempLinkInfo != null) {
			tempStyle.link = addLinkInfo(tempLinkInfo);
		}

		// Only type 0 has side and slash borders in this overload; the reset rules are the same as
		// for borderShape.
		if (tempStyle.type == 0) {
			if (tempLeftBorder.type == 0) {
				tempLeftBorder.width = 0.0;
				tempLeftBorder.lineColor = 0;
			}
			if (tempTopBorder.type == 0) {
				tempTopBorder.width = 0.0;
				tempTopBorder.lineColor = 0;
			}
			if (tempRightBorder.type == 0) {
				tempRightBorder.width = 0.0;
				tempRightBorder.lineColor = 0;
			}
			if (tempBottomBorder.type == 0) {
				tempBottomBorder.width = 0.0;
				tempBottomBorder.lineColor = 0;
			}
			if (tempSlashBorder.type == 0) {
				tempSlashBorder.width = 0.0;
				tempSlashBorder.lineColor = 0;
			}
			if (tempBslashBorder.type == 0) {
				tempBslashBorder.width = 0.0;
				tempBslashBorder.lineColor = 0;
			}

			if (tempLeftBorder.type != 1 && tempLeftBorder.width != 0) {
				tempLeftBorder.width = 0;
			}
			if (tempTopBorder.type != 1 && tempTopBorder.width != 0) {
				tempTopBorder.width = 0;
			}
			if (tempRightBorder.type != 1 && tempRightBorder.width != 0) {
				tempRightBorder.width = 0;
			}
			if (tempBottomBorder.type != 1 && tempBottomBorder.width != 0) {
				tempBottomBorder.width = 0;
			}
			if (tempSlashBorder.type != 1 && tempSlashBorder.width != 0) {
				tempSlashBorder.width = 0;
			}
			if (tempBslashBorder.type != 1 && tempBslashBorder.width != 0) {
				tempBslashBorder.width = 0;
			}

			tempStyle.leftBorder = addBorderShape(tempLeftBorder);
			tempStyle.topBorder = addBorderShape(tempTopBorder);
			tempStyle.rightBorder = addBorderShape(tempRightBorder);
			tempStyle.bottomBorder = addBorderShape(tempBottomBorder);
			tempStyle.slashBorder = addBorderShape(tempSlashBorder);
			tempStyle.bslashBorder = addBorderShape(tempBslashBorder);
		}

		// The caller must store this index in place of iStyle.
		return addObjectStyle(tempStyle);
	}

	/**
	 * Applies the queued subProperties to object's text one character at a time. Each character
	 * has a char-shape index in the list returned by getSubCharShapes. For each selected character
	 * the current shape is copied, one field is changed, and the copy is registered and its index
	 * written back. The queue is cleared once the loop completes.
	 */
	public void changeObjectProperty(InterObject object) {
		String text = object.getObjectText();

		// CRLF pairs and lone CR are both turned into a single \n, so each line break counts as
		// one character and selected indices line up with the per-character list: "a\r\nb" becomes
		// "a\nb", three characters.
		if (text.indexOf("\r") != -1) {
			text = text.replaceAll("\r\n", "\n");
			text = text.replaceAll("\r", "\n");
		}

		List<Integer> subCharShapes = object.getSubCharShapes();
		// When the object has no per-character shapes yet, one entry per character is added, each
		// the char shape of the object's style, so indices 0 to length-1 exist before any are
		// replaced.
		if (subCharShapes.isEmpty()) {
			int iStyle = object.getStyle();
			AIObjectStyle tempStyle = getObjectStyle(iStyle);
			int textLength = text.length();
			for (int i = 0; i < textLength; i++) {
				subCharShapes.add(tempStyle.charShape);
			}
		}

		List<String> arTemp = new ArrayList<String>();
		// Entries are applied in queue order, so two entries touching the same character combine,
		// the second starting from the shape the first left.
		int size = subProperties.size();

		for (int i = 0; i < size; i++) {

			arTemp.clear();

			StyleEntry styleEntry2 = subProperties.get(i);

			// The property name carries its selector, as in fontColor[@FIND:text],
			// fontSize[@INDEX:2,5] or fontBold[@ALL]. For the three operators that take an
			// operand, only the part before the colon is tokenised, and everything after it minus
			// the final character is added as one token, so brackets, colons or commas in the
			// operand are not split apart.
			final int iOptr1 = styleEntry2.name.indexOf("[@FIND:");
			final int iOptr2 = styleEntry2.name.indexOf("[@FIND2:");
			final int iOptr3 = styleEntry2.name.indexOf("[@INDEX:");

			if (iOptr1 != -1) {
				int iOptring = iOptr1 + 1;
				AIFunction.tokenizer(styleEntry2.name.substring(0, iOptring + ("@FIND").length()), 0, styleEntry2.name.substring(0, iOptring + ("@FIND").length())
						.length(), arTemp, "[", "", "", "'\"", "\\", true);
				arTemp.add(styleEntry2.name.substring(iOptring + ("@FIND:").length(), styleEntry2.name.length() - 1));
			} else if (iOptr2 != -1) {
				int iOptring = iOptr2 + 1;
				AIFunction.tokenizer(styleEntry2.name.substring(0, iOptring + ("@FIND2").length()), 0, styleEntry2.name.substring(0, iOptring + ("@FIND2").length())
						.length(), arTemp, "[", "", "", "'\"", "\\", true);
				arTemp.add(styleEntry2.name.substring(iOptring + ("@FIND2:").length(), styleEntry2.name.length() - 1));
			} else if (iOptr3 != -1) {
				int iOptring = iOptr3 + 1;
				AIFunction.tokenizer(styleEntry2.name.substring(0, iOptring + ("@INDEX").length()), 0, styleEntry2.name.substring(0, iOptring + ("@INDEX").length())
						.length(), arTemp, "[", "", "", "'\"", "\\", true);
				arTemp.add(styleEntry2.name.substring(iOptring + ("@INDEX:").length(), styleEntry2.name.length() - 1));
			} else {
				// Plain selectors are split on brackets and colons; element 0 is then read as the
				// property and element 1 as the operator, such as @ALL.
				AIFunction.tokenizer(styleEntry2.name, 0, styleEntry2.name.length(), arTemp, "[]:", "", "", "'\"", "\\", true);
			}

			// An entry with fewer than two tokens is skipped, and it is cleared with the rest at
			// the end.
			if (arTemp.size() < 2) {
				continue;
			}

			int mode = 0;
			// mode records which single field this entry changes, as one of 1, 2, 4, 8, 16, 32, 64
			// or 128, and tempCharShape holds only the new value for that field. An unknown
			// property leaves mode 0: no field changes, but the selected characters are still
			// registered again.
			AICharShape tempCharShape = new AICharShape();

			String szProperty = arTemp.get(0);
			if (szProperty.compareTo("fontName") == 0) {
				tempCharShape.fontface = addFontFace(styleEntry2.value);
				mode = 1;
			} else if (szProperty.compareTo("fontSize") == 0) {
				int tmp;
				if ((tmp = Math.abs(Integer.parseInt(styleEntry2.value))) != 0) {
					tempCharShape.height = tmp;
				}
				mode = 2;
			} else if ((szProperty.compareTo("fontColor") == 0)) {
				tempCharShape.fontColor = AIFunction.getColorValue(styleEntry2.value);
				mode = 4;
			} else if (szProperty.compareTo("fontBold") == 0) {
				// Only y sets bold, underline or italic; for any other value the field keeps
				// whatever a new AICharShape holds, and that value is what gets copied onto the
				// characters.
				if (styleEntry2.value.compareToIgnoreCase("y") == 0)
					tempCharShape.bold = true;
				mode = 8;
			} else if (szProperty.compareTo("fontUnderline") == 0) {
				if (styleEntry2.value.compareToIgnoreCase("y") == 0)
					tempCharShape.underline = true;
				mode = 32;
			} else if (szProperty.compareTo("fontItalic") == 0) {
				if (styleEntry2.value.compareToIgnoreCase("y") == 0)
					tempCharShape.italic = true;
				mode = 16;
			} else if (szProperty.compareTo("fontBKColor") == 0) {
				tempCharShape.fontBkColor = AIFunction.getColorValue(styleEntry2.value);
				mode = 64;
			} else if (szProperty.compareTo("fontScript") == 0) {
				// fontScript is 1 for subScript and 2 for superScript, matched case-sensitively;
				// any other value copies the field of a new AICharShape.
				if (styleEntry2.value.equals("subScript"))
					tempCharShape.fontScript = 1;
				else if (styleEntry2.value.equals("superScript"))
					tempCharShape.fontScript = 2;
				mode = 128;
			}

			List<Integer> subIndeies = new ArrayList<Integer>();
			// Three tokens mean an operator with an operand (@FIND, @FIND2, @INDEX); two tokens
			// mean a character-class operator that scans the whole text.
			String szOperator = arTemp.get(1);
			if (arTemp.size() == 3) {
				String szOperand = arTemp.get(2);
				// @FIND2 selects every occurrence of the operand, searching on from the end of
				// each match so matches do not overlap: in "aaaa" the operand "aa" selects 0 to 3
				// as two matches, and in "banana" "ana" selects only 1 to 3.
				if (szOperator.equals("@FIND2")) {
					int offset = 0;
					int count = 0;
					int len = szOperand.length();
					while ((offset = text.indexOf(szOperand, offset)) != -1) {
						offset += len;

						for (int j = offset - len; j < offset; j++) {
							subIndeies.add(j);
						}
					}
				} else if (szOperator.equals("@FIND")) {
					// characters that delimit a whole-word match
					String delimiters = " \t.,:;[{(<>)}]'\"-/!?";

					int offset = 0;
					int count = 0;
					int len = szOperand.length();
					// A match counts only as a whole word: it must start the text or follow a
					// character in delimiters, and end the text or precede one. In "cat category",
					// "cat" selects only characters 0 to 2. A rejected match is still skipped
					// past, so matches never overlap.
					while ((offset = text.indexOf(szOperand, offset)) != -1) {
						boolean startMatch = false;
						boolean endMatch = false;

						offset += len;

						if (offset - len == 0) {
							startMatch = true;
						} else {
							if (delimiters.indexOf(text.charAt(offset - len - 1)) != -1) {
								startMatch = true;
							}
						}

						if (startMatch) {
							if (offset == text.length()) {
								endMatch = true;
							} else {
								if (delimiters.indexOf(text.charAt(offset)) != -1) {
									endMatch = true;
								}
							}
						}

						if (startMatch && endMatch) {
							for (int j = offset - len; j < offset; j++) {
								subIndeies.add(j);
							}
						}
					}
				} else if (szOperator.equals("@INDEX")) {
					// @INDEX takes "start,end" and selects from start up to end-1: "2,5" on
					// "abcdef" selects 2, 3 and 4. Without a comma, reading szNumbers[1] throws.
					int start, end;

					String szNumbers[] = szOperand.split(",");
					start = AIFunction.atoi(szNumbers[0]);
					end = AIFunction.atoi(szNumbers[1]);

					// A negative bound, a bound beyond the text length, or start after end is
					// logged through reqres and ends the whole method at once, so later entries
					// are not applied and subProperties is not cleared. start equal to end is
					// allowed and selects nothing.
					if (start < 0 || end < 0) {
						reqres.getLogger().error("AIStyleInfo changeObjectProperty #1101 숫자 범위 오류");
						return;
					}
					if (start > text.length()) {
						reqres.getLogger().error("AIStyleInfo changeObjectProperty #1102 숫자 범위 오류");
						return;
					}
					if (end > text.length()) {
						reqres.getLogger().error("AIStyleInfo changeObjectProperty #1103 숫자 범위 오류");
						return;
					}
					if (start > end) {
						reqres.getLogger().error("AIStyleInfo changeObjectProperty #1104 숫자 범위 오류");
						return;
					}

					for (int j = start; j < end; j++) {
						subIndeies.add(j);
					}
				}
			} else {
				// Character-class operators test each character: @ALL selects all of them, @UPPER
				// and @LOWER select ASCII letters of that case, @ENG selects any ASCII letter, and
				// @NUM selects ASCII digits. An unknown operator selects nothing.
				int len = text.length();
				for (int j = 0; j < len; j++) {
					char c = text.charAt(j);
					if (szOperator.equals("@ALL")) {
						subIndeies.add(j);
					} else if (szOperator.equals("@UPPER") && ('A' <= c && c <= 'Z')) {
						subIndeies.add(j);
					} else if (szOperator.equals("@LOWER") && ('a' <= c && c <= 'z')) {
						subIndeies.add(j);
					} else if (szOperator.equals("@ENG") && (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))) {
						subIndeies.add(j);
					} else if (szOperator.equals("@KOR") && (('\uac00' <= c && c <= '\ud7a3') || ('\u3131' <= c && c <= '\u3163') || ('\u3165' <= c && c <= '\u318c'))) {
						subIndeies.add(j);
					} else if ((szOperator.equals("@NUM") || szOperator.equals("@NUM2")) && ('0' <= c && c <= '9')) {
						subIndeies.add(j);
					} else if (szOperator.equals("@NUM2") && (c == '.' || c == ',')) {
						if (!(j == 0 || j == len - 1)) {
							char previous = text.charAt(j - 1);
							char next = text.charAt(j + 1);
							if (('0' <= previous && previous <= '9') && ('0' <= next && next <= '9')) {
								subIndeies.add(j);
							}
						}
					}
				}
			}

			int size2 = subIndeies.size();
			for (int j = 0; j < size2; j++) {
				// getCharShape returns a fresh default for an index outside charShapes. The shape
				// is rebuilt through the AICharShape copy constructor, and only the field chosen
				// by mode is overwritten on it.
				AICharShape charShape = new AICharShape(getCharShape(subCharShapes.get(subIndeies.get(j))));
				if (mode == 1) {
					charShape.fontface = tempCharShape.fontface;
				} else if (mode == 2) {
					charShape.height = tempCharShape.height;
				} else if (mode == 4) {
					charShape.fontColor = tempCharShape.fontColor;
				} else if (mode == 8) {
					charShape.bold = tempCharShape.bold;
				} else if (mode == 16) {
					charShape.italic = tempCharShape.italic;
				} else if (mode == 32) {
					charShape.underline = tempCharShape.underline;
				} else if (mode == 64) {
					charShape.fontBkColor = tempCharShape.fontBkColor;
				} else if (mode == 128) {
					charShape.fontScript = tempCharShape.fontScript;
				}
				// The edited shape is registered, so characters that end with equal shapes share
				// one index, and the character's entry is replaced with that index.
				subCharShapes.set(subIndeies.get(j), addCharShape(charShape));
			}
		} // for

		// Entries are used once; isSubProperties returns false afterwards until new selector
		// properties are queued.
		subProperties.clear();
	}

	/**
	 * Reports whether changeObjectProperty(InterObject) still has queued selector entries to
	 * apply.
	 */
	public boolean isSubProperties() {
		if (!subProperties.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * There is no bounds check here: an index outside paperInfos throws IndexOutOfBoundsException
	 * from List.get.
	 */
	public AIPaperInfo getPaperInfo(int iPaperInfo) {
		AIPaperInfo info = paperInfos.get(iPaperInfo);
		return info;
	}

	/**
	 * Out-of-range indices, including -1, get a new default style that is not stored, so changes
	 * made to it do not reach the table.
	 */
	public AIObjectStyle getObjectStyle(int iObjectStyle) {
		if (iObjectStyle >= 0 && iObjectStyle < objectStyles.size()) {
			return objectStyles.get(iObjectStyle);
		} else {
			return new AIObjectStyle();
		}
	}

	/**
	 * Returns -1 when the key was never set with setObjectStyleIndex.
	 */
	public int getObjectStyleIndex(String key) {
		Integer index;
		if ((index = objectStyleIndices.get(key)) != null) {
			return index;
		} else {
			return -1;
		}
	}

	/**
	 * Overwrites any earlier index for the same key.
	 */
	public void setObjectStyleIndex(String key, int value) {
		objectStyleIndices.put(key, value);
	}

	public int getObjectStyleSize() {
		return objectStyles.size();
	}

	/**
	 * -1 is reported as type 1; any other index is read without a range check, so an index beyond
	 * the list throws.
	 */
	public int getObjectType(int iObjectStyle) {
		if (iObjectStyle == -1) {
			return 1;
		} else {
			return objectStyles.get(iObjectStyle).type;
		}
	}

	/**
	 * Falls back to "0/", the same value changeObjectProperty stores for displayFormat none.
	 */
	public String getDisplayFormat(int iObjectStyle) {
		if (iObjectStyle >= 0 && iObjectStyle < objectStyles.size()) {
			return objectStyles.get(iObjectStyle).displayFormat;
		} else {
			return "0/"; // key/format :: none
		}
	}

	/**
	 * An index outside fontFaces yields a fixed default font name instead of failing.
	 */
	public String getFontFace(int iFontFace) {
		if (iFontFace >= 0 && iFontFace < fontFaces.size()) {
			return fontFaces.get(iFontFace);
		} else {
			return "굴림";
		}
	}

	/**
	 * Out-of-range indices return a new AICharShape that is not stored; getBorderShape,
	 * getParaShape and getLinkInfo below follow the same rule with their own types.
	 */
	public AICharShape getCharShape(int iCharShape) {
		if (iCharShape >= 0 && iCharShape < charShapes.size()) {
			return charShapes.get(iCharShape);
		} else {
			return new AICharShape();
		}
	}

	public AIBorderShape getBorderShape(int iBorderShape) {
		if (iBorderShape >= 0 && iBorderShape < borderShapes.size()) {
			return borderShapes.get(iBorderShape);
		} else {
			return new AIBorderShape();
		}
	}

	public AIParaShape getParaShape(int iParaShape) {
		if (iParaShape >= 0 && iParaShape < paraShapes.size()) {
			return paraShapes.get(iParaShape);
		} else {
			return new AIParaShape();
		}
	}

	public AILinkInfo getLinkInfo(int iLinkInfo) {
		if (iLinkInfo >= 0 && iLinkInfo < linkInfos.size()) {
			return linkInfos.get(iLinkInfo);
		} else {
			return new AILinkInfo();
		}
	}

	/**
	 * HashMap.get returns null when no entry has that name.
	 */
	public AIBinData getBinData(String id) {
		return binDatas.get(id);
	}

	/**
	 * The fallback 0xffffffff is -1 as a Java int, with every bit set.
	 */
	public int getFillColor(int iObjectStyle) {
		if (iObjectStyle >= 0 && iObjectStyle < objectStyles.size()) {
			return objectStyles.get(iObjectStyle).fillColor;
		} else {
			return 0xffffffff;
		}
	}

	/**
	 * getArcSize and getFlip use the same range rule, returning 0 and false for unknown styles.
	 */
	public int getArcSize(int iObjectStyle) {
		if (iObjectStyle >= 0 && iObjectStyle < objectStyles.size()) {
			return objectStyles.get(iObjectStyle).arcSize;
		} else {
			return 0;
		}
	}

	public boolean getFlip(int iObjectStyle) {
		if (iObjectStyle >= 0 && iObjectStyle < objectStyles.size()) {
			return objectStyles.get(iObjectStyle).flip;
		} else {
			return false;
		}
	}

	/**
	 * These iterators run over the live lists: set or remove through them changes the tables
	 * directly, and a removal shifts the indices that styles and objects already store.
	 */
	public ListIterator<AIObjectStyle> getObjectStyleIterator() {
		return objectStyles.listIterator();
	}
	public ListIterator<AICharShape> getCharShapesIterator() {
		return charShapes.listIterator();
	}
	public ListIterator<AIBorderShape> getBorderShapesIterator() {
		return borderShapes.listIterator();
	}
	public ListIterator<AIParaShape> getParaShapesIterator() {
		return paraShapes.listIterator();
	}
	public ListIterator<String> getFontFacesIterator() {
		return fontFaces.listIterator();
	}
	public ListIterator<AIPaperInfo> getPaperInfoIterator() {
		return paperInfos.listIterator();
	}
	public ListIterator<AIGradient> getGradientIterator() {
		return gradients.listIterator();
	}

	public ListIterator<AILinkInfo> getLinkInfoIterator() {
		return linkInfos.listIterator();
	}
	/**
	 * Returns the map itself, so changes the caller makes show up in getBinData.
	 */
	public Map<String, AIBinData> getBinDatas() {
		return binDatas;
	}
	/**
	 * Returns the live list of chartProperty values in the order they were added.
	 */
	public List<String> getChartProperty() {
		return chartProperties;
	}
}
