/*
 * Keeps the style pools of one report: object styles, character, border and paragraph shapes, font
 * names, paper infos, gradients and link infos, each addressed by its list index, plus binary data
 * keyed by name. Every add method looks an entry up with List.indexOf, which relies on equals. It
 * returns the matching index, or appends the entry and returns the new last index, so equal values
 * share one slot. The changeObjectProperty overloads that take a style index build new objects
 * from the stored style and the shapes it points to, apply name/value pairs to them, re-add each
 * shape and finally the style, and return the style index the caller must keep. Font names
 * carrying a character selector are only queued there; the InterObject overload later applies that
 * queue to single characters of an object's text and empties it, and isSubProperties reports
 * whether a queue is waiting.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 보고서를 구성하고 있는 각 객체의 속성정보의 집합.
 */

public class AIStyleInfo {

	// 객체 형태정보
	private List<AIObjectStyle>	objectStyles = new ArrayList<AIObjectStyle>();
	
	// 글꼴 속성정보
	List<AICharShape> charShapes = new ArrayList<AICharShape>();
	
	// 선 속성정보
	private List<AIBorderShape> borderShapes = new ArrayList<AIBorderShape>();
	
	// 문단 속성정보
	List<AIParaShape> paraShapes = new ArrayList<AIParaShape>();
	
	// 글꼴정보
	List<String> fontFaces = new ArrayList<String>();

	// 용지정보
	private List<AIPaperInfo> paperInfos = new ArrayList<AIPaperInfo>();
	
	// 객체 have binary data 인경우, binaryContent 정보 저장
	private Map<String, AIBinData> binDatas = new HashMap<String, AIBinData>();
	
	/**
	 * Font settings aimed at part of an object's text, queued in arrival order by the index-based
	 * changeObjectProperty overloads and consumed, then cleared, by
	 * changeObjectProperty(InterObject).
	 */
	private List<styleProperty> subProperties = new ArrayList<styleProperty>();
	
	/**
	 * Both constructors put a default gradient at index 0, so index 0 resolves even before any
	 * addGradient call.
	 */
	List<AIGradient> gradients = new ArrayList<AIGradient>();
	
	/**
	 * Seeded with a default entry at index 0; addLinkInfo returns 0 for a link that fails isValid,
	 * so such links point at that seeded entry.
	 */
	private List<AILinkInfo> linkInfos = new ArrayList<AILinkInfo>();
	
	/**
	 * Receives every "chartProperty" value from the '|' overload in arrival order; duplicates are
	 * kept and the list is not tied to any particular style.
	 */
	List<String> chartProperties = new ArrayList<String>();
	
	/**
	 * Name-to-style-index table, written only through setObjectStyleIndex and read by
	 * getObjectStyleIndex.
	 */
	private Map<String, Integer> objectStyleIndices = new HashMap<String, Integer>();
	
	boolean enabled = true;
	String text = "";

	int index;
	int count;
	protected ThemeSettings owner = null;
	public AIreqres request;
	public String label;
	Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Overwritten by each "ReportName" pair; the no-argument constructor sets it to "", while the
	 * request constructor leaves the Java default null.
	 */
	String reportName; 
	
	/**
	 * Seeds the object style, gradient and link pools with one default entry each, so index 0 of
	 * those three exists from the start. The character, paragraph and border pools start empty and
	 * must be filled before a style that refers to them is edited, because changeObjectProperty
	 * reads them with List.get.
	 */
	public AIStyleInfo(){
		AIObjectStyle os = new AIObjectStyle();
		objectStyles.add(os);
		gradients.add(new AIGradient());
		linkInfos.add(new AILinkInfo());
		
		request = null;
		label = null;
		
		reportName = "";
	}
	
	/**
	 * Same seeding as the no-argument constructor, keeping req so its logger can be used by the
	 * character-selector pass.
	 */
	public AIStyleInfo(AIreqres req){
		AIObjectStyle os = new AIObjectStyle();
		objectStyles.add(os);
		gradients.add(new AIGradient());
		linkInfos.add(new AILinkInfo());
		
		this.request = req;
		label = null;
	}
	
	/**
	 * 용지정보를 설정한다.
	 * 
	 * @param paperInfo 용지정보
	 * @return 설정된 용지정보의 index
	 */
	
	public int addPaperInfo(AIPaperInfo paperInfo) {
		// Lookup uses equals through indexOf. With three stored papers, one equal to entry 1
		// returns 1 and nothing is added, while a new distinct one is appended and returns 3.
		int index;
		
		if ((index =  paperInfos.indexOf(paperInfo)) != -1) {
			return index;
		}
		
		paperInfos.add(paperInfo);
		
		return paperInfos.size()-1;
	}
	
	/**
	 * 글꼴을 설정한다.
	 * 
	 * @param fontFace 글꼴
	 * @return 설정된 글꼴의 index
	 */
	
	public int addFontFace(String fontFace) {
		int index;
		
		// Font names compare with String.equals, so the match is case-sensitive and "Abc" and
		// "abc" get separate indexes.
		if ((index =  fontFaces.indexOf(fontFace)) != -1) {
			return index;
		}
		
		fontFaces.add(fontFace);
		
		return fontFaces.size()-1;
	}
	
	/**
	 * 글자 속성을 설정한다.
	 * 
	 * @param charShape 글자 속성
	 * @return 설정된 글자 속성의 index
	 */
	
	public int addCharShape(AICharShape charShape) {
		int index;
		
		// changeObjectProperty passes newly built shapes here, so whether an unchanged one reuses
		// its old index depends on AICharShape.equals; with the identity equals inherited from
		// Object every such shape would be appended as a new entry.
		if ((index =  charShapes.indexOf(charShape)) != -1) {
			return index;
		}
		
		charShapes.add(charShape);
		
		return charShapes.size()-1;
	}
	
	/**
	 * 선 속성을 설정한다.
	 * 
	 * @param borderShape 선 속성
	 * @return 설정된 선 속성의 index
	 */
	
	public int addBorderShape(AIBorderShape borderShape) {
		int index;
		
		// Same lookup-or-append rule; changeObjectProperty sends borders here only after zeroing
		// width and colour as its border type requires.
		if ((index =  borderShapes.indexOf(borderShape)) != -1) {
			return index;
		}
		
		borderShapes.add(borderShape);
		
		return borderShapes.size()-1;
	}
	
	/**
	 * 문단 속성을 설정한다.
	 * 
	 * @param paraShape 문단 속성
	 * @return 설정된 문단 속성의 index
	 */
	
	public int addParaShape(AIParaShape paraShape) {
		int index;
		
		// Same lookup-or-append rule as addCharShape; the paragraph shape edited by
		// changeObjectProperty is pooled through here after the property loop.
		if ((index =  paraShapes.indexOf(paraShape)) != -1) {
			return index;
		}
		
		paraShapes.add(paraShape);
		
		return paraShapes.size()-1;
	}

	/**
	 * 그라데이션 객체를 설정한다.
	 * 
	 * @param gradient 그라데이션
	 * @return 설정된 그라데이션 속성의 index
	 */
	
	public int addGradient(AIGradient gradient) {
		int index;
		
		// changeObjectProperty calls this in the middle of its property loop, right after a
		// gradient value is parsed, unlike the other shapes, which are re-added after the loop.
		if ((index =  gradients.indexOf(gradient)) != -1) {
			return index;
		}
		
		gradients.add(gradient);
		
		return gradients.size()-1;
	}
	
	/**
	 * 링크 속성을 설정한다.
	 * 
	 * @param linkInfo 링크 속성
	 * @return 설정된 링크 속성의 index
	 */
	
	public int addLinkInfo(AILinkInfo linkInfo) {
		// A link that fails isValid is not stored and 0 is returned, pointing at the default link
		// seeded by the constructors; only valid links are looked up or appended.
		if(linkInfo.isValid()){
			int index;
			
			if ((index =  linkInfos.indexOf(linkInfo)) != -1) {
				return index;
			}
			
			linkInfos.add(linkInfo);
			
			return linkInfos.size()-1;
		} else
			return 0;
	}
	
	
	/**
	 * 객체 형태정보를 설정한다.
	 * 
	 * @param objectStyle 객체 형태 정보
	 * @return 설정된 객체 형태정보의 index
	 */
	
	public int addObjectStyle(AIObjectStyle objectStyle) {
		int index;
		
		// changeObjectProperty calls this last, once the style's shape index fields have been
		// updated, so the lookup compares the finished style.
		if ((index =  objectStyles.indexOf(objectStyle)) != -1) {
			return index;
		}
		
		objectStyles.add(objectStyle);
		
		return objectStyles.size()-1;
	}
	
	/**
	 * 객체 BinData 정보를 설정한다.
	 * 
	 * @param binData 객체 BinData
	 * @return 저장된 BinData 개수 - 1
	 */
	
	public int addBinData(AIBinData binData) {
		int index = 0;
		
		// put replaces any earlier entry with the same name. The returned number is map size minus
		// one, a count rather than a position: a first name gives 0, a second name gives 1, and
		// re-adding the first name still gives 1.
		binDatas.put(binData.name, binData);
		index = binDatas.size()-1;

		return index;
	}
	
	/**
	 * 객체의 특성을 변경한다.
	 * 
	 * @param objectStyleIndex 객체의 형태 index
	 * @param property 변경할 property 이름들
	 * @param value property의 값들
	 * @param object 대상 객체
	 */
	public int changeObjectProperty(int objectStyleIndex, String property, String value, InterObject object) {
		// Starts from a new AIObjectStyle built from the stored one, or a fresh default when the
		// index is out of range, such as -1 from getObjectStyleIndex. property and value are
		// parallel '|'-separated lists, e.g. "fontSize|horAlign" with "12|center". Geometry keys
		// change the object argument directly, while style keys change the local shapes, which are
		// pooled after the loop. The returned index may differ from objectStyleIndex and must
		// replace it.
		AIObjectStyle objectStyle;
		
		if (objectStyleIndex >= 0 && objectStyleIndex < objectStyles.size()) {
			objectStyle = new AIObjectStyle(objectStyles.get(objectStyleIndex));
		}else 
			objectStyle = new AIObjectStyle();
		
		// 그리기객체에서는 문단속성도 없다.
		AICharShape charShape = null;
		AIParaShape paraShape = null;
		AIBorderShape borderShape = null;
		AIBorderShape leftBorderShape = null;
		AIBorderShape topBorderShape = null;
		AIBorderShape rightBorderShape = null;
		AIBorderShape bottomBorderShape = null;
		AIBorderShape slashBorderShape = null;
		AIBorderShape bslashBorderShape = null;
		AILinkInfo linkInfo = null;
		
		// The type decides which shapes are loaded. Types below 4 get character and paragraph
		// shapes; type 0 gets six separate borders while the other types below 5 get the single
		// borderShape; types 5 and 9 get four sides plus borderShape. Shapes not loaded stay null,
		// which is why most property branches test the type first.
		if(objectStyle.type < 5){
			if(objectStyle.type != 4){
				charShape = new AICharShape(charShapes.get(objectStyle.charShape));
				paraShape = new AIParaShape(paraShapes.get(objectStyle.paraShape));
			}
			if(objectStyle.type == 0){
				leftBorderShape = new AIBorderShape(borderShapes.get(objectStyle.leftBorder));
				topBorderShape = new AIBorderShape(borderShapes.get(objectStyle.topBorder));
				rightBorderShape = new AIBorderShape(borderShapes.get(objectStyle.rightBorder));
				bottomBorderShape = new AIBorderShape(borderShapes.get(objectStyle.bottomBorder));
				slashBorderShape = new AIBorderShape(borderShapes.get(objectStyle.slashBorder));
				bslashBorderShape = new AIBorderShape(borderShapes.get(objectStyle.bslashBorder));
			}else{
				borderShape = new AIBorderShape(borderShapes.get(objectStyle.borderShape));
			}
		}
		if(objectStyle.type == 5 || objectStyle.type == 9){
			leftBorderShape = new AIBorderShape(borderShapes.get(objectStyle.leftBorder));
			topBorderShape = new AIBorderShape(borderShapes.get(objectStyle.topBorder));
			rightBorderShape = new AIBorderShape(borderShapes.get(objectStyle.rightBorder));
			bottomBorderShape = new AIBorderShape(borderShapes.get(objectStyle.bottomBorder));
			borderShape = new AIBorderShape(borderShapes.get(objectStyle.borderShape));
		}
		
		// Links are loaded only for types below 4 and type 5, matching the type test on every
		// link_ branch.
		if(objectStyle.type < 4 || objectStyle.type == 5){
			linkInfo = new AILinkInfo(linkInfos.get(objectStyle.link));
		}
		
		// StringTokenizer drops empty tokens, so "a||b" yields two tokens and a value cannot
		// contain '|'; pairs are matched purely by position.
		StringTokenizer properties = new StringTokenizer(property, "|");
		StringTokenizer values = new StringTokenizer(value, "|");
		
		// The loop stops when either list runs out: properties "fontSize|fontBold" with value "12"
		// apply only fontSize, and surplus values are ignored.
		while (properties.hasMoreTokens() && values.hasMoreTokens()) {
			String nextToken;
			
			nextToken = properties.nextToken();
			
			String nextValue = values.nextToken();
			
			// The first matching branch wins. Exact names such as "fontName" are handled here, and
			// only names that merely start with a font prefix, like "fontName[@ALL]", fall through
			// to the queue at the end.
			if (objectStyle.type < 4 && nextToken.compareTo("fontName") == 0) {
				// The font name is pooled at once and only its index is stored on the character
				// shape.
				charShape.fontface = addFontFace(nextValue);
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("fontSize") == 0) {
				int fontSize = 0;
				
				// The absolute value is kept, so "-12" sets 12, and 0 leaves the height unchanged;
				// a non-numeric value throws NumberFormatException out of the method before
				// anything after the loop is re-added.
				if ((fontSize = Math.abs(Integer.parseInt(nextValue))) != 0) {
					charShape.height = fontSize;
				}
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("fontColor") == 0) {
				charShape.fontColor = AIFunction.getColorValue(nextValue);
			
			}else if (objectStyle.type < 4 && nextToken.compareTo("fontBold") == 0) {
				// Flags accept y or n in any case; any other value leaves the flag as it was.
				if (nextValue.compareToIgnoreCase("y") == 0) charShape.bold = true;
				else if (nextValue.compareToIgnoreCase("n") == 0) charShape.bold = false;
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("fontUnderline") == 0) {
				if (nextValue.compareToIgnoreCase("y") == 0) charShape.underline = true;
				else if (nextValue.compareToIgnoreCase("n") == 0) charShape.underline = false;
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("fontItalic") == 0) {
				if (nextValue.compareToIgnoreCase("y") == 0) charShape.italic = true;
				else if (nextValue.compareToIgnoreCase("n") == 0) charShape.italic = false;
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("horAlign") == 0) {
				// Horizontal alignment codes: left 0, center 1, right 2; unrecognised words are
				// ignored.
				if (nextValue.compareToIgnoreCase("center") == 0) paraShape.align = 1;
				else if (nextValue.compareToIgnoreCase("right") == 0) paraShape.align = 2;
				else if (nextValue.compareToIgnoreCase("left") == 0) paraShape.align = 0;
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("vertAlign") == 0) {
				// Vertical codes: top 0, vcenter 1, bottom 2; the plain word "center" matches none
				// of them and is ignored.
				if (nextValue.compareToIgnoreCase("top") == 0) objectStyle.vertAlign = 0;
				else if (nextValue.compareToIgnoreCase("bottom") == 0) objectStyle.vertAlign = 2;
				else if (nextValue.compareToIgnoreCase("vcenter") == 0) objectStyle.vertAlign = 1;
				
			}else if (((objectStyle.type < 6) || (objectStyle.type == 9)) && nextToken.compareTo("borderType") == 0) {
				// 네 변의 선을 따로 갖는 경우(외곽선 미지정 포함) 네 변을 모두 변경한다.
				if (nextValue.compareToIgnoreCase("solid") == 0) { 
					// Line type codes shared by every border branch: none 0, solid 1, dash 2, dot
					// 3, dashdot 4, dashdotdot 5, doubleslim 8. The four-side path covers type 0
					// and types 5 and 9 whose borderShape index is 0; types 1 to 4, and 5 or 9
					// with a nonzero borderShape index, change only the single borderShape.
					if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 1;
					}else{
						borderShape.type = 1;
					}
				} else if (nextValue.compareToIgnoreCase("none") == 0) {
					if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 0;
					}else{
						borderShape.type = 0;
					}
				}else if (nextValue.compareToIgnoreCase("dot") == 0) {
					if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 3;
					}else{
						borderShape.type = 3;
					}
					
				}else if (nextValue.compareToIgnoreCase("dashdot") == 0) {
					
					if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 4;
					}else{
						borderShape.type = 4;
					}
					
				}else if (nextValue.compareToIgnoreCase("dashdotdot") == 0) {
					if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 5;
					}else{
						borderShape.type = 5;
					}
					
				}else if (nextValue.compareToIgnoreCase("doubleslim") == 0) {
					if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 8;
					}else{
						borderShape.type = 8;
					}
					
				}else if (nextValue.compareToIgnoreCase("dash") == 0) {
					if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 2;
					}else{
						borderShape.type = 2;
					}
				}
				
			}else if (((objectStyle.type < 6) || objectStyle.type == 9) && nextToken.compareTo("borderWidth") == 0) {
				double borderWidth = 0;
				
				// Negative widths are ignored, so "-1" keeps the old width; fractional values such
				// as "0.5" are accepted.
				if ((borderWidth = Double.parseDouble(nextValue)) >= 0) {
					if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
						leftBorderShape.width = topBorderShape.width = rightBorderShape.width = bottomBorderShape.width = borderWidth;
					}else{
						borderShape.width = borderWidth;
					}
				}
				
			}else if (((objectStyle.type < 6)  || objectStyle.type == 9) && nextToken.compareTo("borderColor") == 0) {
				// The colour is parsed once and shared by whichever shapes the same four-side rule
				// selects.
				int colorValue = AIFunction.getColorValue(nextValue);
				
				if(objectStyle.type == 0 || ((objectStyle.type == 5 || objectStyle.type == 9) && objectStyle.borderShape == 0)){
					leftBorderShape.lineColor = topBorderShape.lineColor = rightBorderShape.lineColor = bottomBorderShape.lineColor = colorValue;
				}else{
					borderShape.lineColor = colorValue;
				}
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("displayFormat") == 0) {
				
				// "none" in any case stores "0/"; any other text is wrapped, so "#,##0" becomes
				// "5/#,##0*".
				String displayFormat = "0/"; // None
				
				if (nextValue.compareToIgnoreCase("none") != 0) {
					displayFormat = String.format("5/%s*", nextValue);
				}
				
				objectStyle.displayFormat = displayFormat;
			
			}else if (objectStyle.type < 4 && nextToken.compareTo("fillColor") == 0) {
				objectStyle.fillColor = AIFunction.getColorValue(nextValue);
			
			}else if (objectStyle.type < 4 && nextToken.compareTo("wordWrap") == 0) {
				// Word wrap codes: none 0, tr 1, xl 2; other values are ignored.
				if (nextValue.compareToIgnoreCase("xl") == 0) paraShape.wordWrap = 2;
				else if (nextValue.compareToIgnoreCase("tr") == 0) paraShape.wordWrap = 1;
				else if (nextValue.compareToIgnoreCase("none") == 0) paraShape.wordWrap = 0;
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("leftBorderType") == 0) {
				
				// Per-side keys skip the borderShape index test used by borderType. Pairs run in
				// order, so on a type 0 style "leftBorderType|borderType" with "dot|solid" ends
				// with a solid left side, while the reverse order leaves it dotted.
				if (nextValue.compareToIgnoreCase("solid") == 0) leftBorderShape.type = 1;
				else if (nextValue.compareToIgnoreCase("none") == 0) leftBorderShape.type = 0;
				else if (nextValue.compareToIgnoreCase("dot") == 0) leftBorderShape.type = 3;
				else if (nextValue.compareToIgnoreCase("dashdot") == 0) leftBorderShape.type = 4;
				else if (nextValue.compareToIgnoreCase("dashdotdot") == 0) leftBorderShape.type = 5;
				else if (nextValue.compareToIgnoreCase("doubleslim") == 0) leftBorderShape.type = 8;
				else if (nextValue.compareToIgnoreCase("dash") == 0) leftBorderShape.type = 2;
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("leftBorderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(nextValue)) >= 0) {
					leftBorderShape.width = borderWidth;
				}
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("leftBorderColor") == 0) {
				leftBorderShape.lineColor = AIFunction.getColorValue(nextValue);
			
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("topBorderType") == 0) {
				if (nextValue.compareToIgnoreCase("solid") == 0) topBorderShape.type = 1;
				else if (nextValue.compareToIgnoreCase("none") == 0) topBorderShape.type = 0;
				else if (nextValue.compareToIgnoreCase("dot") == 0) topBorderShape.type = 3;
				else if (nextValue.compareToIgnoreCase("dashdot") == 0) topBorderShape.type = 4;
				else if (nextValue.compareToIgnoreCase("dashdotdot") == 0) topBorderShape.type = 5;
				else if (nextValue.compareToIgnoreCase("doubleslim") == 0) topBorderShape.type = 8;
				else if (nextValue.compareToIgnoreCase("dash") == 0) topBorderShape.type = 2;
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("topBorderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(nextValue)) >= 0) {
					topBorderShape.width = borderWidth;
				}
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("topBorderColor") == 0) {
				topBorderShape.lineColor = AIFunction.getColorValue(nextValue);
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("rightBorderType") == 0) {
				if (nextValue.compareToIgnoreCase("solid") == 0) rightBorderShape.type = 1;
				else if (nextValue.compareToIgnoreCase("none") == 0) rightBorderShape.type = 0;
				else if (nextValue.compareToIgnoreCase("dot") == 0) rightBorderShape.type = 3;
				else if (nextValue.compareToIgnoreCase("dashdot") == 0) rightBorderShape.type = 4;
				else if (nextValue.compareToIgnoreCase("dashdotdot") == 0) rightBorderShape.type = 5;
				else if (nextValue.compareToIgnoreCase("doubleslim") == 0) rightBorderShape.type = 8;
				else if (nextValue.compareToIgnoreCase("dash") == 0) rightBorderShape.type = 2;
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("rightBorderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(nextValue)) >= 0) {
					rightBorderShape.width = borderWidth;
				}
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("rightBorderColor") == 0) {
				rightBorderShape.lineColor = AIFunction.getColorValue(nextValue);
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("bottomBorderType") == 0) {
				if (nextValue.compareToIgnoreCase("solid") == 0) bottomBorderShape.type = 1;
				else if (nextValue.compareToIgnoreCase("none") == 0) bottomBorderShape.type = 0;
				else if (nextValue.compareToIgnoreCase("dot") == 0) bottomBorderShape.type = 3;
				else if (nextValue.compareToIgnoreCase("dashdot") == 0) bottomBorderShape.type = 4;
				else if (nextValue.compareToIgnoreCase("dashdotdot") == 0) bottomBorderShape.type = 5;
				else if (nextValue.compareToIgnoreCase("doubleslim") == 0) bottomBorderShape.type = 8;
				else if (nextValue.compareToIgnoreCase("dash") == 0) bottomBorderShape.type = 2;
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("bottomBorderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(nextValue)) >= 0) {
					bottomBorderShape.width = borderWidth;
				}
				
			}else if ((objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9) && nextToken.compareTo("bottomBorderColor") == 0) {
				bottomBorderShape.lineColor = AIFunction.getColorValue(nextValue);

			}else if ((objectStyle.type == 0) && nextToken.compareTo("slashBorderType") == 0) {
				// Diagonal borders apply only to type 0, the only type that loads slash and
				// backslash shapes.
				if (nextValue.compareToIgnoreCase("solid") == 0) slashBorderShape.type = 1;
				else if (nextValue.compareToIgnoreCase("none") == 0) slashBorderShape.type = 0;
				else if (nextValue.compareToIgnoreCase("dot") == 0) slashBorderShape.type = 3;
				else if (nextValue.compareToIgnoreCase("dashdot") == 0) slashBorderShape.type = 4;
				else if (nextValue.compareToIgnoreCase("dashdotdot") == 0) slashBorderShape.type = 5;
				else if (nextValue.compareToIgnoreCase("doubleslim") == 0) slashBorderShape.type = 8;
				else if (nextValue.compareToIgnoreCase("dash") == 0) slashBorderShape.type = 2;
				
			}else if ((objectStyle.type == 0) && nextToken.compareTo("slashBorderWidth") == 0) {
				double slashWidth = 0;
				
				if ((slashWidth = Double.parseDouble(nextValue)) >= 0) {
					slashBorderShape.width = slashWidth;
				}
				
			}else if ((objectStyle.type == 0) && nextToken.compareTo("slashBorderColor") == 0) {
				slashBorderShape.lineColor = AIFunction.getColorValue(nextValue);
				
			}else if ((objectStyle.type == 0) && nextToken.compareTo("bslashBorderType") == 0) {
				if (nextValue.compareToIgnoreCase("solid") == 0) bslashBorderShape.type = 1;
				else if (nextValue.compareToIgnoreCase("none") == 0) bslashBorderShape.type = 0;
				else if (nextValue.compareToIgnoreCase("dot") == 0) bslashBorderShape.type = 3;
				else if (nextValue.compareToIgnoreCase("dashdot") == 0) bslashBorderShape.type = 4;
				else if (nextValue.compareToIgnoreCase("dashdotdot") == 0) bslashBorderShape.type = 5;
				else if (nextValue.compareToIgnoreCase("doubleslim") == 0) bslashBorderShape.type = 8;
				else if (nextValue.compareToIgnoreCase("dash") == 0) bslashBorderShape.type = 2;
				
			}else if ((objectStyle.type == 0) && nextToken.compareTo("bslashBorderWidth") == 0) {
				double slashWidth = 0;
				
				if ((slashWidth = Double.parseDouble(nextValue)) >= 0) {
					bslashBorderShape.width = slashWidth;
				}
				
			}else if ((objectStyle.type == 0) && nextToken.compareTo("bslashBorderColor") == 0) {
				bslashBorderShape.lineColor = AIFunction.getColorValue(nextValue);
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("lineWrap") == 0) {
				if (nextValue.compareToIgnoreCase("y") == 0) objectStyle.lineWrap = true;
				else if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.lineWrap = false;
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("editable") == 0) {
				if (nextValue.compareToIgnoreCase("y") == 0) objectStyle.editable = true;
				else if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.editable = false;
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("leftMargin") == 0) {
				// Margins are stored as parsed integers with no range check, so negative values
				// pass through.
				paraShape.leftMargin = Integer.parseInt(nextValue);
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("topMargin") == 0) {
				paraShape.topMargin = Integer.parseInt(nextValue);
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("rightMargin") == 0) {
				paraShape.rightMargin = Integer.parseInt(nextValue);
				
			}else if (objectStyle.type < 4 && nextToken.compareTo("bottomMargin") == 0) {
				paraShape.bottomMargin = Integer.parseInt(nextValue);
				
			}else if (nextToken.compareTo("width") == 0) {
				// Size is applied relative to the object's current left or top. With left 100, a
				// "width" of 50 sets right to 150. Because pairs run in order, "left|width" with
				// "10|50" gives right 60, but "width|left" gives right 150 and then moves only the
				// left edge.
				object.setRight(object.getLeft() + Integer.parseInt(nextValue));
				
			}else if (nextToken.compareTo("height") == 0) {
				object.setBottom(object.getTop() + Integer.parseInt(nextValue));
				
			}else if (nextToken.compareTo("left") == 0) {
				object.setLeft(Integer.parseInt(nextValue));
				
			}else if (nextToken.compareTo("right") == 0) {
				object.setRight(Integer.parseInt(nextValue));
				
			}else if (nextToken.compareTo("top") == 0) {
				object.setTop(Integer.parseInt(nextValue));
				
			}else if (nextToken.compareTo("bottom") == 0) {
				object.setBottom(Integer.parseInt(nextValue));
				
			}else if (nextToken.compareTo("moveOffset") == 0) {
				int destLeft, destTop;
				
				// The first and last characters are dropped as a wrapper and the rest is split at
				// commas: "(5,-3)" moves left and right by 5 and top and bottom by -3, keeping the
				// size.
				String strs[] = nextValue.substring(1, nextValue.length()-1).split(",");
				
				destLeft = Integer.parseInt(strs[0]);
				destTop = Integer.parseInt(strs[1]);

				object.setLeft(object.getLeft() + destLeft);
				object.setRight(object.getRight() + destLeft);
				object.setTop(object.getTop() + destTop);
				object.setBottom(object.getBottom() + destTop);

			}else if (nextToken.compareTo("show") == 0) {
				// Only "n" in any case hides the object; every other value, unlike the y/n flags
				// above, sets show to true.
				if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.show = false;
				else objectStyle.show = true;
				
			}else if (nextToken.compareTo("absoluteURL") == 0) {
				if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.absoluteURL = false;
				else objectStyle.absoluteURL = true;
				
			
			}else if (nextToken.compareTo("chartXyInterChange") == 0) {
				if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.chartXyInterChange = false;
				else objectStyle.chartXyInterChange = true;
			
			}else if (nextToken.compareTo("chartBackgroungImage") == 0) {
				objectStyle.chartBackgroundImageUrl = nextValue;
				
			}else if (nextToken.compareTo("imageSource") == 0) {
				objectStyle.imageSource = nextValue;
			
			}else if (nextToken.compareTo("imageZIndex") == 0) {
				// The text form is kept only when its integer value lies between -99 and 99; other
				// values leave the previous setting.
				if(AIFunction.atoi(nextValue) >= -99 && AIFunction.atoi(nextValue) <=99   ) {
					objectStyle.imageZIndex = nextValue;		
				}
			}else if (nextToken.compareTo("horMergeCnt") == 0) {
				if (nextValue != null && nextValue.length() != 0) { 
					objectStyle.horMergeCnt = Integer.parseInt(nextValue);
				}
			}else if (nextToken.compareTo("secondNumberAxisVisible") == 0) {
				if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.secondNumberAxisVisible = false;
				else objectStyle.secondNumberAxisVisible = true;
				
			}else if (nextToken.compareTo("gridlinesVisible") == 0) {
				if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.gridlinesVisible = false;
				else objectStyle.gridlinesVisible = true;
				
			}else if (nextToken.compareTo("secondNumberAxisRange") == 0) {
				objectStyle.secondNumberAxisRange = nextValue;
				
			}else if (nextToken.compareTo("seriesItemLabelsVisible") == 0) {
				objectStyle.seriesItemLabelsVisible = nextValue;
				
			}else if (nextToken.compareTo("gridlinePaint") == 0) {
				objectStyle.gridlinePaint = nextValue;
			
			}else if (nextToken.compareTo("chartProperty") == 0) {
				// Written to the shared chartProperties list, not to the style, so it has no
				// effect on the returned index.
				chartProperties.add(nextValue);
				
			}else if (nextToken.compareTo("lineSpacing") == 0) {
				paraShape.lineSpacing = Integer.parseInt(nextValue);
				
			}else if (nextToken.compareTo("gradient") == 0) {
				int startEnd = 0;
				// Parsing starts from the style's current gradient. The value is split at commas;
				// the first two colour entries become the start and end colours, and "hor" or
				// "vert" after them set type 0 or 1. An entry starting "RGB[" is joined again with
				// the next two tokens because it holds two commas: "RGB[1,2,3],RGB[4,5,6],vert"
				// gives two three-part colours and type 1.
				AIGradient gradient = new AIGradient(gradients.get(objectStyle.gradient));
				List tokens = new ArrayList();
				
				AIFunction.tokenizer(nextValue, 0, nextValue.length(), tokens, ",", "", "", "", "", true);
				
				int colorValue;
				for (int i=0; i<tokens.size(); i++) {
					if (startEnd == 0 || startEnd == 1) {
						if (((String)tokens.get(i)).indexOf("RGB[") == 0) {
							colorValue = AIFunction.getColorValue((String)tokens.get(i)+","+(String)tokens.get(i+1)+","+(String)tokens.get(i+2));
							i += 2;
						}else colorValue = AIFunction.getColorValue((String)tokens.get(i));
						
						if (startEnd == 0) gradient.startColor = colorValue;
						else if (startEnd == 1) gradient.endColor = colorValue;
						
						startEnd++;
					}else if (((String)tokens.get(i)).compareTo("hor") == 0) {
						gradient.type = 0;
						
					}else if (((String)tokens.get(i)).compareTo("vert") == 0) {
						gradient.type = 1;
					}
				}
				
				// Pooled right away so the style already points at the stored gradient when later
				// pairs run.
				objectStyle.gradient = addGradient(gradient);
			
			}else if (nextToken.compareTo("resizingHeaderCell") == 0) {
				objectStyle.resizingHeaderCell = Integer.parseInt(nextValue);
				
			}else if (nextToken.compareTo("highLightPlusColorCell") == 0) {
				objectStyle.highLightPlusColorCell = Integer.parseInt(nextValue);
				
			}else if (nextToken.compareTo("textFloat") == 0) {
				if (nextValue.compareToIgnoreCase("y") == 0) objectStyle.textFloat = true;
				else if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.textFloat = false;
				
			}else if (nextToken.compareTo("fixedCell") == 0) {
				if (nextValue.compareToIgnoreCase("y") == 0) objectStyle.fixedCell = true;
				else if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.fixedCell = false;
			
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_type") == 0) {
				// Link fields are plain strings set as given on the local link, which is committed
				// through addLinkInfo after the loop.
				linkInfo.type = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_url") == 0) {
				linkInfo.url = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_target") == 0) {
				linkInfo.target = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_title") == 0) {
				linkInfo.title = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_option") == 0) {
				linkInfo.option = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_style") == 0) {
				linkInfo.style = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_stream") == 0) {
				linkInfo.stream = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_method") == 0) {
				linkInfo.method = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_callbackfn") == 0) {
				linkInfo.callBackFunction = nextValue;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && nextToken.compareTo("link_params") == 0) {
				linkInfo.params = nextValue;
			
			}else if (nextToken.compareTo("imgConstRate") == 0) {
				if (nextValue.compareToIgnoreCase("y") == 0) objectStyle.imgConstRate = true;
				else if (nextValue.compareToIgnoreCase("n") == 0) objectStyle.imgConstRate = false;
				
			}else if (nextToken.compareTo("imgAlign") == 0) {
				// Unlike the other enumerations, an unknown value resets the alignment to 4 rather
				// than keeping the old one.
				if (nextValue.compareToIgnoreCase("left_top") == 0) objectStyle.imgAlign = 0; // left top
				else if (nextValue.compareToIgnoreCase("left_middle") == 0) objectStyle.imgAlign = 1; // left middle
				else if (nextValue.compareToIgnoreCase("left_bottom") == 0) objectStyle.imgAlign = 2; // left bottom
				else if (nextValue.compareToIgnoreCase("center_top") == 0) objectStyle.imgAlign = 3; // center top
				else if (nextValue.compareToIgnoreCase("center_middle") == 0) objectStyle.imgAlign = 4; // center middle
				else if (nextValue.compareToIgnoreCase("center_bottom") == 0) objectStyle.imgAlign = 5; // center bottom
				else if (nextValue.compareToIgnoreCase("right_top") == 0) objectStyle.imgAlign = 6; // right top
				else if (nextValue.compareToIgnoreCase("right_middle") == 0) objectStyle.imgAlign = 7; // right middle
				else if (nextValue.compareToIgnoreCase("right_bottom") == 0) objectStyle.imgAlign = 8; // right bottom
				else objectStyle.imgAlign = 4; // center middle

			}else if (nextToken.compareTo("rotation") == 0) {
				
				if (nextValue.equals("90") || nextValue.equals("-90")) {
					// Only the exact strings "90" and "-90" are accepted; "+90" or "180" are
					// ignored.
					paraShape.rotation = Integer.parseInt(nextValue);
				}
			}else if (nextToken.compareTo("ReportName") == 0) {
				// Stored on this object rather than on the style; the last such pair wins.
				reportName = nextValue;
			}else if ( (objectStyle.type < 4)
					&& ( (nextToken.indexOf("fontName") == 0) || (nextToken.indexOf("fontSize") == 0)
					|| (nextToken.indexOf("fontColor") == 0) || (nextToken.indexOf("fontBold") == 0)
					|| (nextToken.indexOf("fontUnderline") == 0) || (nextToken.indexOf("fontItalic") == 0)
					|| (nextToken.indexOf("fontBKColor") == 0) || (nextToken.indexOf("fontScript") == 0)) ) {
				// Font-prefixed names not matched exactly above are queued with their value for
				// changeObjectProperty(InterObject). Exact "fontBKColor" and "fontScript" also
				// land here, since no earlier branch handles them.
				styleProperty sp = new styleProperty(this, nextToken, nextValue);
				subProperties.add(sp);
			}
		}
		
		// Shapes are re-added before the style so that the style's index fields hold their final
		// pool positions when addObjectStyle compares it.
		if (charShape != null) objectStyle.charShape = addCharShape(charShape);
		if (paraShape != null) objectStyle.paraShape = addParaShape(paraShape);
		if (borderShape != null) {
			// A border of type 0 has width and colour zeroed, and any type other than solid (1)
			// has its width zeroed: a dot border of width 2 is stored with width 0 and keeps its
			// colour.
			if (borderShape.type == 0)
				borderShape.width = borderShape.lineColor = 0;
			if(borderShape.type != 1 && borderShape.width != 0)
				borderShape.width = 0;
			
			objectStyle.borderShape = addBorderShape(borderShape);
		}
		// A link that fails isValid becomes index 0.
		if(linkInfo!=null)
			objectStyle.link = addLinkInfo(linkInfo);
		
		// Side borders get the same normalisation as the single border before each is pooled;
		// slash and backslash exist only for type 0.
		if(objectStyle.type == 0 || objectStyle.type == 5 || objectStyle.type == 9){
			if (leftBorderShape.type == 0)
				leftBorderShape.width = leftBorderShape.lineColor = 0;
			if (topBorderShape.type == 0)
				topBorderShape.width = topBorderShape.lineColor = 0;
			if (rightBorderShape.type == 0)
				rightBorderShape.width = rightBorderShape.lineColor = 0;
			if (bottomBorderShape.type == 0)
				bottomBorderShape.width = bottomBorderShape.lineColor = 0;
			if(objectStyle.type == 0){
				if (slashBorderShape.type == 0)
					slashBorderShape.width = slashBorderShape.lineColor = 0;
				if (bslashBorderShape.type == 0)
					bslashBorderShape.width = bslashBorderShape.lineColor = 0;
			}
			if(leftBorderShape.type != 1 && leftBorderShape.width != 0)
				leftBorderShape.width = 0;
			if(topBorderShape.type != 1 && topBorderShape.width != 0)
				topBorderShape.width = 0;
			if(rightBorderShape.type != 1 && rightBorderShape.width != 0)
				rightBorderShape.width = 0;
			if(bottomBorderShape.type != 1 && bottomBorderShape.width != 0)
				bottomBorderShape.width = 0;
						
			if(objectStyle.type == 0){
				if(slashBorderShape.type != 1 && slashBorderShape.width != 0)
					slashBorderShape.width = 0;
				if(bslashBorderShape.type != 1 && bslashBorderShape.width != 0)
					bslashBorderShape.width = 0;
			}
			objectStyle.leftBorder = addBorderShape(leftBorderShape);
			objectStyle.topBorder = addBorderShape(topBorderShape);
			objectStyle.rightBorder = addBorderShape(rightBorderShape);
			objectStyle.bottomBorder = addBorderShape(bottomBorderShape);
			if(objectStyle.type == 0){
				objectStyle.slashBorder = addBorderShape(slashBorderShape);
				objectStyle.bslashBorder = addBorderShape(bslashBorderShape);
			}
		}
		
		// If an equal style already exists its index comes back; otherwise the style is appended
		// and gets the next index.
		objectStyleIndex = addObjectStyle(objectStyle);
		
		return objectStyleIndex;
	}
	
	/**
	 * Map form of the pass above: each key appears at most once and order follows the map's
	 * iteration. It has no object geometry, show, chart, imageSource, rotation, ReportName,
	 * link_method, link_callbackfn or link_params keys. Borders load only for types below 5, so
	 * types 5 and 9 get no border edits, and the image keys apply only to types 4 and above.
	 */
	public int changeObjectProperty(int objectStyleIndex,Map<String, String> contents) {
		AIObjectStyle objectStyle;
		
		if (objectStyleIndex >= 0 && objectStyleIndex < objectStyles.size()) {
			objectStyle = new AIObjectStyle(objectStyles.get(objectStyleIndex));
		}else 
			objectStyle = new AIObjectStyle();
		
		// 그리기객체에서는 문단속성도 없다.
		AICharShape charShape = null;
		AIParaShape paraShape = null;
		AIBorderShape borderShape = null;
		AIBorderShape leftBorderShape = null;
		AIBorderShape topBorderShape = null;
		AIBorderShape rightBorderShape = null;
		AIBorderShape bottomBorderShape = null;
		AIBorderShape slashBorderShape = null;
		AIBorderShape bslashBorderShape = null;
		AILinkInfo linkInfo = null;
		
		// Type 0 loads six side borders and the other types below 5 load borderShape; character
		// and paragraph shapes load for types below 5 except 4.
		if(objectStyle.type < 5){ 
			if(objectStyle.type != 4){
				//기본현재 정보들가져옴. 
				charShape = new AICharShape(charShapes.get(objectStyle.charShape));
				paraShape = new AIParaShape(paraShapes.get(objectStyle.paraShape));
			}
			if(objectStyle.type == 0){
				leftBorderShape = new AIBorderShape(borderShapes.get(objectStyle.leftBorder));
				topBorderShape = new AIBorderShape(borderShapes.get(objectStyle.topBorder));
				rightBorderShape = new AIBorderShape(borderShapes.get(objectStyle.rightBorder));
				bottomBorderShape = new AIBorderShape(borderShapes.get(objectStyle.bottomBorder));
				slashBorderShape = new AIBorderShape(borderShapes.get(objectStyle.slashBorder));
				bslashBorderShape = new AIBorderShape(borderShapes.get(objectStyle.bslashBorder));
			}else{
				borderShape = new AIBorderShape(borderShapes.get(objectStyle.borderShape));
			}
		}

		// Links load for types below 4 and type 5, although type 5 gets no border in this
		// overload.
		if(objectStyle.type < 4 || objectStyle.type == 5){
			linkInfo = new AILinkInfo(linkInfos.get(objectStyle.link));
		}
		
		for (String property: contents.keySet()) {
			// With a HashMap the application order is unspecified, so combining "borderType" with
			// a per-side key for the same side gives an order-dependent result; an ordered map
			// such as LinkedHashMap keeps the caller's order.
			String value = contents.get(property);   
     
			if (objectStyle.type < 4 && property.compareTo("fontName") == 0) {
				charShape.fontface = addFontFace(value);
				
			}else if (objectStyle.type < 4 && property.compareTo("fontSize") == 0) {
				int fontSize = 0;
				
				if ((fontSize = Math.abs(Integer.parseInt(value))) != 0) {
					charShape.height = fontSize;
				}
				
			}else if (objectStyle.type < 4 && property.compareTo("fontColor") == 0) {
				charShape.fontColor = AIFunction.getColorValue(value);
			
			}else if (objectStyle.type < 4 && property.compareTo("fontBold") == 0) {
				if (value.compareToIgnoreCase("y") == 0) charShape.bold = true;
				else if (value.compareToIgnoreCase("n") == 0) charShape.bold = false;
				
			}else if (objectStyle.type < 4 && property.compareTo("fontUnderline") == 0) {
				if (value.compareToIgnoreCase("y") == 0) charShape.underline = true;
				else if (value.compareToIgnoreCase("n") == 0) charShape.underline = false;
				
			}else if (objectStyle.type < 4 && property.compareTo("fontItalic") == 0) {
				if (value.compareToIgnoreCase("y") == 0) charShape.italic = true;
				else if (value.compareToIgnoreCase("n") == 0) charShape.italic = false;
				
			}else if (objectStyle.type < 4 && property.compareTo("horAlign") == 0) {
				if (value.compareToIgnoreCase("center") == 0) paraShape.align = 1;
				else if (value.compareToIgnoreCase("right") == 0) paraShape.align = 2;
				else if (value.compareToIgnoreCase("left") == 0) paraShape.align = 0;
				
			}else if (objectStyle.type < 4 && property.compareTo("vertAlign") == 0) {
				if (value.compareToIgnoreCase("top") == 0) objectStyle.vertAlign = 0;
				else if (value.compareToIgnoreCase("bottom") == 0) objectStyle.vertAlign = 2;
				else if (value.compareToIgnoreCase("vcenter") == 0) objectStyle.vertAlign = 1;
				
			}else if (objectStyle.type < 5 && property.compareTo("borderType") == 0) {
				if (value.compareToIgnoreCase("solid") == 0) {
					// Here only type 0 writes the four sides, and types 1 to 4 write borderShape;
					// the line type codes match the '|' variant.
					if(objectStyle.type == 0){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 1;
					}else{
						borderShape.type = 1;
					}
				}
				 else if (value.compareToIgnoreCase("none") == 0) {
					if(objectStyle.type == 0){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 0;
					}else{
						borderShape.type = 0;
					}
				}
				else if (value.compareToIgnoreCase("dot") == 0) {
					if(objectStyle.type == 0){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 3;
					}else{
						borderShape.type = 3;
					}
					
				}else if (value.compareToIgnoreCase("dashdot") == 0) {
					
					if(objectStyle.type == 0){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 4;
					}else{
						borderShape.type = 4;
					}
					
				}else if (value.compareToIgnoreCase("dashdotdot") == 0) {
					if(objectStyle.type == 0){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 5;
					}else{
						borderShape.type = 5;
					}
					
				}else if (value.compareToIgnoreCase("doubleslim") == 0) {
					if(objectStyle.type == 0){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 8;
					}else{
						borderShape.type = 8;
					}
					
				}else if (value.compareToIgnoreCase("dash") == 0) {
					if(objectStyle.type == 0){
						leftBorderShape.type = topBorderShape.type = rightBorderShape.type = bottomBorderShape.type = 2;
					}else{
						borderShape.type = 2;
					}
				}
				
			}else if (objectStyle.type < 5 && property.compareTo("borderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(value)) >= 0) {
					if(objectStyle.type == 0){
						leftBorderShape.width = topBorderShape.width = rightBorderShape.width = bottomBorderShape.width = borderWidth;
					}else{
						borderShape.width = borderWidth;
					}
				}
				
			}else if (objectStyle.type < 5 && property.compareTo("borderColor") == 0) {
				if(objectStyle.type == 0){
					int colorValue = AIFunction.getColorValue(value);
					leftBorderShape.lineColor = topBorderShape.lineColor = rightBorderShape.lineColor = bottomBorderShape.lineColor = colorValue;
				}else{
					borderShape.lineColor = AIFunction.getColorValue(value);
				}
				
			}else if (objectStyle.type < 4 && property.compareTo("displayFormat") == 0) {
				
				String displayFormat = "0/"; // None
				
				if (value.compareToIgnoreCase("none") != 0) {
					displayFormat = String.format("5/%s*", value);
				}
				
				objectStyle.displayFormat = displayFormat;
			
			}else if (objectStyle.type < 4 && property.compareTo("fillColor") == 0) {
				objectStyle.fillColor = AIFunction.getColorValue(value);
			
			}else if (objectStyle.type < 4 && property.compareTo("wordWrap") == 0) {
				if (value.compareToIgnoreCase("xl") == 0) paraShape.wordWrap = 2;
				else if (value.compareToIgnoreCase("tr") == 0) paraShape.wordWrap = 1;
				else if (value.compareToIgnoreCase("none") == 0) paraShape.wordWrap = 0;
				
			}else if (objectStyle.type == 0 && property.compareTo("leftBorderType") == 0) {
				
				if (value.compareToIgnoreCase("solid") == 0) leftBorderShape.type = 1;
				else if (value.compareToIgnoreCase("none") == 0) leftBorderShape.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0) leftBorderShape.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0) leftBorderShape.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0) leftBorderShape.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0) leftBorderShape.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0) leftBorderShape.type = 2;
				
			}else if (objectStyle.type == 0 && property.compareTo("leftBorderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(value)) >= 0) {
					leftBorderShape.width = borderWidth;
				}
				
			}else if (objectStyle.type == 0 && property.compareTo("leftBorderColor") == 0) {
				leftBorderShape.lineColor = AIFunction.getColorValue(value);
			
			}else if (objectStyle.type == 0 && property.compareTo("topBorderType") == 0) {
				if (value.compareToIgnoreCase("solid") == 0) topBorderShape.type = 1;
				else if (value.compareToIgnoreCase("none") == 0) topBorderShape.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0) topBorderShape.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0) topBorderShape.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0) topBorderShape.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0) topBorderShape.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0) topBorderShape.type = 2;
				
			}else if (objectStyle.type == 0 && property.compareTo("topBorderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(value)) >= 0) {
					topBorderShape.width = borderWidth;
				}
				
			}else if (objectStyle.type == 0 && property.compareTo("topBorderColor") == 0) {
				topBorderShape.lineColor = AIFunction.getColorValue(value);
				
			}else if (objectStyle.type == 0 && property.compareTo("rightBorderType") == 0) {
				if (value.compareToIgnoreCase("solid") == 0) rightBorderShape.type = 1;
				else if (value.compareToIgnoreCase("none") == 0) rightBorderShape.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0) rightBorderShape.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0) rightBorderShape.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0) rightBorderShape.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0) rightBorderShape.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0) rightBorderShape.type = 2;
				
			}else if (objectStyle.type == 0 && property.compareTo("rightBorderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(value)) >= 0) {
					rightBorderShape.width = borderWidth;
				}
				
			}else if (objectStyle.type == 0 && property.compareTo("rightBorderColor") == 0) {
				rightBorderShape.lineColor = AIFunction.getColorValue(value);
				
			}else if (objectStyle.type == 0 && property.compareTo("bottomBorderType") == 0) {
				if (value.compareToIgnoreCase("solid") == 0) bottomBorderShape.type = 1;
				else if (value.compareToIgnoreCase("none") == 0) bottomBorderShape.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0) bottomBorderShape.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0) bottomBorderShape.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0) bottomBorderShape.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0) bottomBorderShape.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0) bottomBorderShape.type = 2;
				
			}else if (objectStyle.type == 0 && property.compareTo("bottomBorderWidth") == 0) {
				double borderWidth = 0;
				
				if ((borderWidth = Double.parseDouble(value)) >= 0) {
					bottomBorderShape.width = borderWidth;
				}
				
			}else if (objectStyle.type == 0 && property.compareTo("bottomBorderColor") == 0) {
				bottomBorderShape.lineColor = AIFunction.getColorValue(value);

			}else if (objectStyle.type == 0 && property.compareTo("slashBorderType") == 0) {
				if (value.compareToIgnoreCase("solid") == 0) slashBorderShape.type = 1;
				else if (value.compareToIgnoreCase("none") == 0) slashBorderShape.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0) slashBorderShape.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0) slashBorderShape.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0) slashBorderShape.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0) slashBorderShape.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0) slashBorderShape.type = 2;
				
			}else if (objectStyle.type == 0 && property.compareTo("slashBorderWidth") == 0) {
				double slashWidth = 0;
				
				if ((slashWidth = Double.parseDouble(value)) >= 0) {
					slashBorderShape.width = slashWidth;
				}
				
			}else if (objectStyle.type == 0 && property.compareTo("slashBorderColor") == 0) {
				slashBorderShape.lineColor = AIFunction.getColorValue(value);
				
			}else if (objectStyle.type == 0 && property.compareTo("bslashBorderType") == 0) {
				if (value.compareToIgnoreCase("solid") == 0) bslashBorderShape.type = 1;
				else if (value.compareToIgnoreCase("none") == 0) bslashBorderShape.type = 0;
				else if (value.compareToIgnoreCase("dot") == 0) bslashBorderShape.type = 3;
				else if (value.compareToIgnoreCase("dashdot") == 0) bslashBorderShape.type = 4;
				else if (value.compareToIgnoreCase("dashdotdot") == 0) bslashBorderShape.type = 5;
				else if (value.compareToIgnoreCase("doubleslim") == 0) bslashBorderShape.type = 8;
				else if (value.compareToIgnoreCase("dash") == 0) bslashBorderShape.type = 2;
				
			}else if (objectStyle.type == 0 && property.compareTo("bslashBorderWidth") == 0) {
				double slashWidth = 0;
				
				if ((slashWidth = Double.parseDouble(value)) >= 0) {
					bslashBorderShape.width = slashWidth;
				}
				
			}else if (objectStyle.type == 0 && property.compareTo("bslashBorderColor") == 0) {
				bslashBorderShape.lineColor = AIFunction.getColorValue(value);
				
			}else if (objectStyle.type < 4 && property.compareTo("lineWrap") == 0) {
				if (value.compareToIgnoreCase("y") == 0) objectStyle.lineWrap = true;
				else if (value.compareToIgnoreCase("n") == 0) objectStyle.lineWrap = false;
				
			}else if (objectStyle.type < 4 && property.compareTo("editable") == 0) {
				if (value.compareToIgnoreCase("y") == 0) objectStyle.editable = true;
				else if (value.compareToIgnoreCase("n") == 0) objectStyle.editable = false;
				
			}else if (objectStyle.type < 4 && property.compareTo("leftMargin") == 0) {
				paraShape.leftMargin = Integer.parseInt(value);
				
			}else if (objectStyle.type < 4 && property.compareTo("topMargin") == 0) {
				paraShape.topMargin = Integer.parseInt(value);
				
			}else if (objectStyle.type < 4 && property.compareTo("rightMargin") == 0) {
				paraShape.rightMargin = Integer.parseInt(value);
				
			}else if (objectStyle.type < 4 && property.compareTo("bottomMargin") == 0) {
				paraShape.bottomMargin = Integer.parseInt(value);
				
			}else if (property.compareTo("lineSpacing") == 0) {
				paraShape.lineSpacing = Integer.parseInt(value);
				
			}else if (property.compareTo("gradient") == 0) {
				int startEnd = 0;
				AIGradient gradient = new AIGradient(gradients.get(objectStyle.gradient));
				List tokens = new ArrayList();
				
				AIFunction.tokenizer(value, 0, value.length(), tokens, ",", "", "", "", "", true);
				
				int colorValue;
				for (int i=0; i<tokens.size(); i++) {
					if (startEnd == 0 || startEnd == 1) {
						// As in the '|' variant, an "RGB[" token is rejoined with the next two.
						if (((String)tokens.get(i)).indexOf("RGB[") == 0) {
							colorValue = AIFunction.getColorValue((String)tokens.get(i)+","+(String)tokens.get(i+1)+","+(String)tokens.get(i+2));
							i += 2;
						}else colorValue = AIFunction.getColorValue((String)tokens.get(i));
						
						if (startEnd == 0) gradient.startColor = colorValue;
						else if (startEnd == 1) gradient.endColor = colorValue;
						
						startEnd++;
					}else if (((String)tokens.get(i)).compareTo("hor") == 0) {
						gradient.type = 0;
						
					}else if (((String)tokens.get(i)).compareTo("vert") == 0) {
						gradient.type = 1;
					}
				}
				
				objectStyle.gradient = addGradient(gradient);
			
			}else if (property.compareTo("resizingHeaderCell") == 0) {
				objectStyle.resizingHeaderCell = Integer.parseInt(value);
				
			}else if (property.compareTo("highLightPlusColorCell") == 0) {
				objectStyle.highLightPlusColorCell = Integer.parseInt(value);
				
			}else if (property.compareTo("textFloat") == 0) {
				if (value.compareToIgnoreCase("y") == 0) objectStyle.textFloat = true;
				else if (value.compareToIgnoreCase("n") == 0) objectStyle.textFloat = false;
				
			}else if (property.compareTo("fixedCell") == 0) {
				if (value.compareToIgnoreCase("y") == 0) objectStyle.fixedCell = true;
				else if (value.compareToIgnoreCase("n") == 0) objectStyle.fixedCell = false;
			
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && property.compareTo("link_type") == 0) {
				linkInfo.type = value;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && property.compareTo("link_url") == 0) {
				linkInfo.url = value;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && property.compareTo("link_target") == 0) {
				linkInfo.target = value;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && property.compareTo("link_title") == 0) {
				linkInfo.title = value;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && property.compareTo("link_option") == 0) {
				linkInfo.option = value;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && property.compareTo("link_style") == 0) {
				linkInfo.style = value;
				
			}else if ((objectStyle.type < 4 || objectStyle.type == 5) && property.compareTo("link_stream") == 0) {
				linkInfo.stream = value;
			
			}else if (objectStyle.type >= 4){
				
				// For types 4 and above only these two image keys are read. Every other key that
				// reaches this branch is dropped, including font-prefixed ones, since the queue
				// branch below needs a type below 4.
				if (property.compareTo("imgConstRate") == 0) {
					if (value.compareToIgnoreCase("y") == 0) objectStyle.imgConstRate = true;
					else if (value.compareToIgnoreCase("n") == 0) objectStyle.imgConstRate = false;
				}else if (property.compareTo("imgAlign") == 0) {
					if (value.compareToIgnoreCase("left_top") == 0) objectStyle.imgAlign = 0; // left top
					else if (value.compareToIgnoreCase("left_middle") == 0) objectStyle.imgAlign = 1; // left middle
					else if (value.compareToIgnoreCase("left_bottom") == 0) objectStyle.imgAlign = 2; // left bottom
					else if (value.compareToIgnoreCase("center_top") == 0) objectStyle.imgAlign = 3; // center top
					else if (value.compareToIgnoreCase("center_middle") == 0) objectStyle.imgAlign = 4; // center middle
					else if (value.compareToIgnoreCase("center_bottom") == 0) objectStyle.imgAlign = 5; // center bottom
					else if (value.compareToIgnoreCase("right_top") == 0) objectStyle.imgAlign = 6; // right top
					else if (value.compareToIgnoreCase("right_middle") == 0) objectStyle.imgAlign = 7; // right middle
					else if (value.compareToIgnoreCase("right_bottom") == 0) objectStyle.imgAlign = 8; // right bottom
					else objectStyle.imgAlign = 4; // center middle
				}
				
			}else if ( (objectStyle.type < 4)
					&& (( (property.indexOf("fontName") == 0) || (property.indexOf("fontSize") == 0)
					|| (property.indexOf("fontColor") == 0) || (property.indexOf("fontBold") == 0)
					|| (property.indexOf("fontUnderline") == 0) || (property.indexOf("fontItalic") == 0)
					|| (property.indexOf("fontBKColor") == 0) || (property.indexOf("fontScript") == 0)) ) ) {
				// Queued exactly as in the '|' variant, for the later per-character pass.
				styleProperty sp = new styleProperty(this, property, value);
				subProperties.add(sp);
			}
		}
		
		// Same commit order and border normalisation as the '|' variant.
		if (charShape != null) objectStyle.charShape = addCharShape(charShape);
		if (paraShape != null) objectStyle.paraShape = addParaShape(paraShape);
		if (borderShape != null) {
			if (borderShape.type == 0)
				borderShape.width = borderShape.lineColor = 0;
			if(borderShape.type != 1 && borderShape.width != 0)
				borderShape.width = 0;				
			objectStyle.borderShape = addBorderShape(borderShape);
		}
		if(linkInfo!=null)
			objectStyle.link = addLinkInfo(linkInfo);
		
		// In this overload only type 0 carries side borders, so only it pools them again.
		if(objectStyle.type == 0){
			if (leftBorderShape.type == 0)
				leftBorderShape.width = leftBorderShape.lineColor = 0;
			if (topBorderShape.type == 0)
				topBorderShape.width = topBorderShape.lineColor = 0;
			if (rightBorderShape.type == 0)
				rightBorderShape.width = rightBorderShape.lineColor = 0;
			if (bottomBorderShape.type == 0)
				bottomBorderShape.width = bottomBorderShape.lineColor = 0;
			if(objectStyle.type == 0){
				if (slashBorderShape.type == 0)
					slashBorderShape.width = slashBorderShape.lineColor = 0;
				if (bslashBorderShape.type == 0)
					bslashBorderShape.width = bslashBorderShape.lineColor = 0;
			}
			if(leftBorderShape.type != 1 && leftBorderShape.width != 0)
				leftBorderShape.width = 0;
			if(topBorderShape.type != 1 && topBorderShape.width != 0)
				topBorderShape.width = 0;
			if(rightBorderShape.type != 1 && rightBorderShape.width != 0)
				rightBorderShape.width = 0;
			if(bottomBorderShape.type != 1 && bottomBorderShape.width != 0)
				bottomBorderShape.width = 0;
						
			if(objectStyle.type == 0){
				if(slashBorderShape.type != 1 && slashBorderShape.width != 0)
					slashBorderShape.width = 0;
				if(bslashBorderShape.type != 1 && bslashBorderShape.width != 0)
					bslashBorderShape.width = 0;
			}
			objectStyle.leftBorder = addBorderShape(leftBorderShape);
			objectStyle.topBorder = addBorderShape(topBorderShape);
			objectStyle.rightBorder = addBorderShape(rightBorderShape);
			objectStyle.bottomBorder = addBorderShape(bottomBorderShape);
			if(objectStyle.type == 0){
				objectStyle.slashBorder = addBorderShape(slashBorderShape);
				objectStyle.bslashBorder = addBorderShape(bslashBorderShape);
			}
		}
		objectStyleIndex = addObjectStyle(objectStyle);
		return objectStyleIndex;
	}
	/**
	 * One queued name/value pair; the constructor keeps only n and v.
	 */
	class styleProperty {
		String name;
		String value;

		styleProperty(AIStyleInfo info, String n, String v) {
			this.name = n;
			this.value = v;
		}

	}
	
	public void changeObjectProperty(InterObject object){
		// Applies each queued font setting to the characters its selector picks, e.g.
		// "fontColor[@FIND:total]". subStyles holds one char shape index per character of the text
		// and is changed in place with add and set, so results reach the object only if
		// getSubCharShapes returns the object's own list.
		String objectText = object.getObjectText();	
		
		List<Integer> subStyles;
		// With no per-character styles yet, every character starts with the style's charShape
		// index: text "abc" on a style whose charShape is 4 gives [4, 4, 4].
		if((subStyles = object.getSubCharShapes()).isEmpty()){
			AIObjectStyle objectStyle = getObjectStyle(object.getStyle());
			int objlen = objectText.length();
			
			for(int i=0; i<objlen; i++){
				subStyles.add(objectStyle.charShape);
			}
		}
		
		List tokens = new ArrayList();
		int len = subProperties.size();
		for(int indx=0; indx<len; indx++){
			// property 에서 쓸모없는 부분 제거
			styleProperty sp = subProperties.get(indx);
			int findIndex1, findIndex2, indexIndex;
			// "[@FIND2:" does not contain "[@FIND:", so the FIND and FIND2 tests cannot both
			// match.
			findIndex1 = sp.name.indexOf("[@FIND:");
			findIndex2 = sp.name.indexOf("[@FIND2:");
			indexIndex = sp.name.indexOf("[@INDEX:");			
			if (findIndex1 != -1) {
				// For a FIND selector only the text up to "[@FIND" is split at '[', giving the
				// property and "@FIND". The search text between the colon and the last character
				// is added whole, so it may itself hold brackets or colons:
				// "fontColor[@FIND:a[1]]" gives fontColor, @FIND and "a[1]".
				String src = sp.name.substring(0, findIndex1
						+ "[@FIND".length());
				AIFunction.tokenizer(src, 0, src.length(), tokens, "[", "", "",
						"'\"", "\\", true);
				
				tokens.add(sp.name.substring(findIndex1 + "[@FIND:".length(),
						sp.name.length() - 1));
			} else if (findIndex2 != -1) {
				String src = sp.name.substring(0, findIndex2
						+ "[@FIND2".length());
				AIFunction.tokenizer(src, 0, src.length(), tokens, "[", "", "",
						"'\"", "\\", true);
				
				tokens.add(sp.name.substring(findIndex2 + "[@FIND2:".length(),
						sp.name.length() - 1));
			} else if (indexIndex != -1) {
				String src = sp.name.substring(0, indexIndex
						+ "[@INDEX".length());
				AIFunction.tokenizer(src, 0, src.length(), tokens, "[", "", "",
						"'\"", "\\", true);
				tokens.add(sp.name.substring(indexIndex + "[@INDEX:".length(),
						sp.name.length() - 1));
			} else {
				// Without a FIND or INDEX marker the name is split at '[', ']' and ':', so
				// "fontBold[@UPPER]" gives fontBold and @UPPER.
				AIFunction.tokenizer(sp.name, 0, sp.name.length(), tokens, "[]:", "", "",
						"'\"", "\\", true);
			}
			
			// A name without a bracketed selector is skipped; later queued sub-properties still
			// apply.
			if (tokens.size() < 2) continue;
			
			String p = (String) tokens.get(0);
			// mode records the single field to copy later, so every other attribute of each
			// character's existing shape is kept.
			int mode = 0; // 0: source, 1: fontface, 2: height, 4: fontColor, 8:
							// bold, 16: italic, 32: underline, 64: fontBkColor, 128: fontScript
			AICharShape cs = new AICharShape();
			
			
			if (p.compareTo("fontName") == 0) {
				// The font name is pooled here even when the selector ends up marking no
				// characters.
				cs.fontface = addFontFace(sp.value);
				mode = 1;
			} else if (p.compareTo("fontSize") == 0) {
				int fontSize = 0;
				
				if ((fontSize = Math.abs(Integer.parseInt(sp.value))) != 0) {
					cs.height = fontSize;
				}
				mode = 2;
			} else if (p.compareTo("fontColor") == 0) {
				cs.fontColor = AIFunction.getColorValue(sp.value);
				mode = 4;
			} else if (p.compareTo("fontBold") == 0) {
				// Only "y" sets bold; any other value, including "n", leaves the default of a new
				// AICharShape, and that default is what gets copied onto the selected characters.
				if (sp.value.compareToIgnoreCase("y") == 0)
					cs.bold = true;
				mode = 8;
			} else if (p.compareTo("fontUnderline") == 0) {
				if (sp.value.compareToIgnoreCase("y") == 0)
					cs.underline = true;
				mode = 32;
			} else if (p.compareTo("fontItalic") == 0) {
				if (sp.value.compareToIgnoreCase("y") == 0)
					cs.italic = true;
				mode = 16;
			} else if (p.compareTo("fontBKColor") == 0) {
				cs.fontBkColor = AIFunction.getColorValue(sp.value);
				mode = 64;
			} else if (p.compareTo("fontScript") == 0) {
				// Script names compare case-sensitively: subScript gives 1, superScript gives 2,
				// and anything else keeps the default.
				if (sp.value.equals("subScript")) {
					cs.fontScript = 1;
				} else if (sp.value.equals("superScript")) {
					cs.fontScript = 2;
				}
				mode = 128;
			}

			int startIndx, endIndx;
			List<Integer> chars = new ArrayList<Integer>();
			String n = (String) tokens.get(1);
			// Three tokens mean a FIND, FIND2 or INDEX selector with its argument; two tokens mean
			// a character-class selector such as @ALL.
			if (tokens.size() == 3) {
				String findPara = (String) tokens.get(2);
				if (n.equals("@FIND2")) {// 텍스트 치환. 감싼요소제외
					// Marks every occurrence, searching on from the end of the previous match: in
					// "aaaa", "aa" marks positions 0 to 3 from the matches at 0 and 2.
					int i=0, found=0;
					int findParaLen = findPara.length();
					while ((found = objectText.indexOf(findPara, i)) != -1) {
						i = found + findParaLen;
						for(int j=found; j<i; j++){
							chars.add(j);
						}
					}
				} else if (n.equals("@FIND")) {// 단어 치환
					String sep = " \t.,:;[{(<>)}]'\"-/!?";
					int i=0, found=0, findParaLen = findPara.length();
					boolean left, right;
					// Whole-word match: the occurrence must start the text or follow a character
					// from sep, and must end the text or precede one. In "a total, totals" the
					// search for "total" marks 2 to 6 (space before, comma after) and skips the
					// match at 9 because "s" follows it.
					while ((found = objectText.indexOf(findPara, i)) != -1) {
						left = right = false; // 왼쪽 구분자, 오른쪽 구분자 여부
						i = found + findParaLen;
						if (found == 0) // 문두
							left = true;
						else if (sep.indexOf(objectText.charAt(found - 1)) != -1) // 왼쪽
																				// 구분자
																				// 있음
							left = true;
						if (left) {
							if (i == objectText.length()) // 문미
								right = true;
							else if (sep.indexOf(objectText.charAt(i)) != -1)
								right = true; // 오른쪽 구분자 있음
						}
						if (left && right){ // 구분자가 앞뒤에 대칭되면 치환
							for(int j=found; j<i; j++){
								chars.add(j);
							}
						}
					}
				} else if (n.equals("@INDEX")) {// 인덱스 치환(~이상~미만)
					// Start is inclusive and end exclusive, so "2,5" marks 2, 3 and 4, and "3,3"
					// marks nothing. A failed check logs and returns from the whole method,
					// leaving later queued entries unapplied and the queue not cleared.
					String index[] = findPara.split(",");
					startIndx = AIFunction.atoi(index[0]);
					endIndx = AIFunction.atoi(index[1]);
					if (startIndx < 0 || endIndx < 0) {
						request.getLogger().error("AIStyleInfo changeObjectProperty #1101 숫자 범위 오류");
						return;
					}
					if (startIndx > objectText.length()) {
						request.getLogger().error("AIStyleInfo changeObjectProperty #1102 숫자 범위 오류");
						return;
					}
					if (endIndx > objectText.length()) {
						request.getLogger().error("AIStyleInfo changeObjectProperty #1103 숫자 범위 오류");
						return;
					}
					if (startIndx > endIndx) {
						request.getLogger().error("AIStyleInfo changeObjectProperty #1104 숫자 범위 오류");
						return;
					}
					for(int j=startIndx; j<endIndx; j++){
						chars.add(j);
					}
				}
			} else {
				int len2 = objectText.length();
				for (int i = 0; i < len2; i++) {
					char ch = objectText.charAt(i);
					// Class selectors test each character: ASCII upper or lower letters, both,
					// Hangul syllables and compatibility jamo, or digits. @NUM2 also takes '.' and
					// ',' lying between two digits, so "1,234.5" marks all seven characters while
					// the comma in "1, 2" is skipped. An unknown selector marks nothing.
					if (n.equals("@ALL")) {
						chars.add(i);
					} else if (n.equals("@UPPER") && 'A' <= ch && ch <= 'Z') {
						chars.add(i);
					} else if (n.equals("@LOWER") && 'a' <= ch && ch <= 'z') {
						chars.add(i);
					} else if (n.equals("@ENG")
							&& (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z'))) {
						chars.add(i);
					} else if (n.equals("@KOR") && (('가' <= ch && ch <= '힣')
							|| ('ㄱ' <= ch && ch <= 'ㅣ') || ('ㅥ' <= ch
							&& ch <= 'ㆌ'))) {
						chars.add(i);
					} else if ((n.equals("@NUM") || n.equals("@NUM2"))
							&& ('0' <= ch && ch <= '9')) {
						chars.add(i);
					} else if (n.equals("@NUM2")
							&& (ch == '.' || ch == ',') && i!=0 && i!=len2-1) {
						char before = objectText.charAt(i-1);
						char after = objectText.charAt(i+1);
						if('0' <= before && before <= '9' && '0' <= after && after <= '9'){
							chars.add(i);
						}
					}
				}
			}
			int size = chars.size();
			for (int j = 0; j < size; j++) {
				// Each selected character keeps its current shape except the one field chosen by
				// mode. A character on shape 2 receiving fontColor gets a copy of shape 2 with the
				// new colour, pooled through addCharShape, and its slot in subStyles is set to the
				// returned index. subStyles must have an entry for every selected position.
				AICharShape changeShape = new AICharShape(getCharShape(subStyles.get(chars.get(j))));
				if (mode == 1)
					changeShape.fontface = cs.fontface;
				else if (mode == 2)
					changeShape.height = cs.height;
				else if (mode == 4)
					changeShape.fontColor = cs.fontColor;
				else if (mode == 8)
					changeShape.bold = cs.bold;
				else if (mode == 16)
					changeShape.italic = cs.italic;
				else if (mode == 32)
					changeShape.underline = cs.underline;
				else if (mode == 64)
					changeShape.fontBkColor = cs.fontBkColor;
				else if(mode == 128)
					changeShape.fontScript = cs.fontScript;

				int tt = addCharShape(changeShape);
				subStyles.set(chars.get(j), tt);
			}
		}
		// Reached only when no @INDEX check returned early; emptying the queue means the next
		// object starts with no pending settings.
		subProperties.clear();
	}
	
	public boolean isSubProperties(){
		// True while queued settings are waiting for changeObjectProperty(InterObject).
		if(!subProperties.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * 용지정보를 반환한다.
	 * 
	 * @param index 용지정보 index
	 * @return 용지정보
	 */
	
	public AIPaperInfo getPaperInfo(int index) {
		// Unlike the other getters there is no range check, so a bad index throws
		// IndexOutOfBoundsException.
		return paperInfos.get(index);
	}
	
	/**
	 * 객체 형태정보를 반환한다.
	 * 
	 * @param index 객체 형태정보의 index
	 * @return 객체 형태정보
	 */
	
	public AIObjectStyle getObjectStyle(int index) {
		// Out-of-range indexes, including -1, get a new default style that is not stored, so
		// changes made to it are not kept.
		if (index >= 0 && index < objectStyles.size()) {
			return objectStyles.get(index);
		}else
			return new AIObjectStyle();
	}

	/**
	 * 객체 형태정보 index를 반환한다.
	 * 
	 * @param name 객체 형태정보명
	 * @return 객체 형태정보 index
	 */
	
	public int getObjectStyleIndex(String name) {
		Integer index;
		
		// -1 means no style was registered under the name; changeObjectProperty treats -1 as a
		// request to start from a default style.
		if ((index = objectStyleIndices.get(name)) != null) {
			return index;
		}
		
		return -1;
	}
	
	/**
	 * 객체 형태정보 index를 설정한다.
	 * 
	 * @param name 객체 이름
	 * @param index 객체 형태정보의 index
	 */
	
	public void setObjectStyleIndex(String name, int index) {
		// A later call with the same name replaces the earlier index.
		objectStyleIndices.put(name, index);
	}
	
	/**
	 * 객체 형태정보 개수를 반환한다.
	 * 
	 * @return 객체 형태정보 개수
	 */
	
	public int getObjectStyleSize() {
		return objectStyles.size();
	}
	
	public int getObjectType(int objectStyleIndex) {
		// -1 yields type 1 without a lookup; any other index is used directly, so out-of-range
		// values throw.
		if (objectStyleIndex != -1) return objectStyles.get(objectStyleIndex).type;
		else return 1;
	}

	/**
	 * 표시형식을 반환한다.
	 * 
	 * @param index 객체 형태정보의 index
	 * @return 표시형식
	 */
	
	public String getDisplayFormat(int index) {
		if (index >= 0 && index < objectStyles.size()) {
			// The fallback equals the "none" format that changeObjectProperty stores.
			return objectStyles.get(index).displayFormat;
		}else
			return "0/"; // None
	}

	/**
	 * 글꼴를 반환한다.
	 * 
	 * @param index 글꼴의 index
	 * @return 글꼴
	 */
	
	public String getFontFace(int index) {
		if (index >= 0 && index < fontFaces.size()) {
			// Out-of-range indexes fall back to a fixed default font name instead of throwing.
			return fontFaces.get(index);
		}else
			return "굴림";
	}
	
	/**
	 * 글자 속성을 반환한다.
	 * 
	 * @param index 글자 속성의 index
	 * @return 글자 속성
	 */
	
	public AICharShape getCharShape(int index) {
		if (index >= 0 && index < charShapes.size()) {
			// The fallback shapes in these getters are new default objects and are not added to
			// any pool.
			return charShapes.get(index);
		}else
			return new AICharShape();
	}
	
	/**
	 * 선 속성을 반환한다.
	 * 
	 * @param index 선 속성의 index
	 * @return 선 속성
	 */
	
	public AIBorderShape getBorderShape(int index) {
		if (index >= 0 && index < borderShapes.size()) {
			return borderShapes.get(index);
		}else
			return new AIBorderShape();
	}
	
	/**
	 * 문단 속성을 반환한다.
	 * 
	 * @param index 문단 속성의 index
	 * @return 문단 속성
	 */
	
	public AIParaShape getParaShape(int index) {
		if (index >= 0 && index < paraShapes.size()) {
			return paraShapes.get(index);
		}else
			return new AIParaShape();
	}
	

	/**
	 * 링크 속성을 반환한다.
	 * 
	 * @param index 링크 속성의 index
	 * @return 링크 속성
	 */
	
	public AILinkInfo getLinkInfo(int index) {
		if (index >= 0 && index < linkInfos.size()) {
			return linkInfos.get(index);
		}else
			return new AILinkInfo();
	}
	
	public AIBinData getBinData(String name){
		// Returns null for a name never passed to addBinData.
		return binDatas.get(name);
	}
	
	/**
	 * 객체의 Fill Color 반환한다.
	 * 
	 * @param objectStyleIndex 객체 형태정보의 index
	 * @return 객체의 Fill Color
	 */
	
	public int getFillColor(int objectStyleIndex) {
		if (objectStyleIndex >= 0 && objectStyleIndex < objectStyles.size()) {
			return objectStyles.get(objectStyleIndex).fillColor;
		}
		
		// -1 is returned for an out-of-range index.
		return -1;
	}
	
	/**
	 * 객체의 arc size를 반환한다.
	 * 
	 * @param objectStyleIndex 설정된 객체의 형태정보의 index
	 * @return 객체의 arc size
	 */
	
	public int getArcSize(int objectStyleIndex) {
		if (objectStyleIndex >= 0 && objectStyleIndex < objectStyles.size()) {
			return objectStyles.get(objectStyleIndex).arcSize;
		}
		
		return 0;
	}
	
	/**
	 * 객체의 좌우/상하 flip 설정 여부를 반환한다.
	 * 
	 * @param objectStyleIndex 설정된 객체의 형태정보의 index
	 * @return 좌우/상하 flip 설정 여부
	 */
	
	public boolean getFlip(int objectStyleIndex) {
		if (objectStyleIndex >= 0 && objectStyleIndex < objectStyles.size()) {
			return objectStyles.get(objectStyleIndex).flip;
		}
		
		return false;
	}

	public ListIterator<AIObjectStyle> getObjectStyleIterator() {
		// These iterators run over the live pools; removing or inserting through them shifts the
		// indexes that styles and objects already hold.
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

	public Map<String, AIBinData> getBinDatas() {
		// The live map is returned, so callers see entries added by later addBinData calls.
		return binDatas;
	}

	public List<String> getChartProperty() {
		// The live list is returned; it keeps growing with every call that supplies chartProperty.
		return chartProperties;
	}

	
}
