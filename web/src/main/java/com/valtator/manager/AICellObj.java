/*
 * Holds one table cell: its row and column span, an index into the style table of an AIStyleInfo,
 * a value, a property map and the paragraphs built to draw the value. Cells are built empty, from
 * a template object, from an InterObject, or as a copy of another cell. Copying rebuilds the lists
 * and the map but shares the value object. getTextLineInfo(sInfo) and setTextLineInfo(width,
 * sInfo) format the value, split it into paragraphs and cache them in listTextLineInfo, and
 * setTextLineInfo then lays the lines out for a width. calculate folds successive values into a
 * running sum or concatenation, and setStyle turns pending properties into a new style index.
 */
package com.valtator.manager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AICellObj implements AIObject {
	
	protected int colSpan;
	protected int rowSpan;
	
	/**
	 * Index passed to AIStyleInfo.getObjectStyle. The text builders and setStyle may replace it
	 * with the index that changeObjectProperty returns.
	 */
	protected int style;
	protected Object value;	
	/**
	 * Every value passed to calculate, held as a Long, a Double or a StringBuilder.
	 */
	protected List<Object> listValues;
	protected Map<String, String> mapProperty;
	protected String name;
	
	/**
	 * Cached paragraphs. While this is non-null, getTextLineInfo(sInfo) returns it as is and does
	 * no formatting.
	 */
	protected List<TextParagraph> listTextLineInfo;
	
	public AICellObj() {
		this.colSpan = 1;
		this.rowSpan = 1;
		this.style = 0;
		this.name = "";
	}

	/**
	 * The template's properties go into a map owned by this cell, so later addProperty calls
	 * change only this cell's map.
	 */
	public AICellObj(TemplateObject cobj) {
		this.colSpan = 1;
		this.rowSpan = 1;
		this.style = 0;
		this.name = "";
		Map<String, String> map = cobj.getPropertyAll();
		if(map != null) {
			this.mapProperty = new HashMap<String, String>(1);
			this.mapProperty.putAll(map);
		}
		this.value = cobj.getValue();
	}
	
	/**
	 * The paragraph list is shared with obj and is not copied. For format types 1 and 4 the value
	 * is parsed from strFormat: "12.5" gives the Double 12.5 and "42" gives the Long 42. Text that
	 * is not a number throws NumberFormatException.
	 */
	public AICellObj(InterObject obj) {
		this.colSpan = obj.colSpan;
		this.rowSpan = obj.rowSpan;
		this.style = obj.objStyle;
		this.listTextLineInfo = obj.listTextLineInfo;
		this.name = obj.objName;
		int formatType = obj.formatType;
		if(formatType == 1 || formatType == 4) {
			if(obj.strFormat.indexOf(".") != -1) this.value = Double.parseDouble(obj.strFormat);
			else this.value = Long.parseLong(obj.strFormat);
		} else this.value = obj.objText;
	}	

	/**
	 * A null argument, or one that is not an AICellObj, leaves a default cell with span 1, style 0
	 * and no value. The name is never copied. Each paragraph is duplicated through the
	 * TextParagraph copy constructor.
	 */
	public AICellObj(AIObject aiObj) {
		this.colSpan = 1;
		this.rowSpan = 1;
		this.style = 0;
		this.name = "";
		if(!(aiObj!=null && aiObj instanceof AICellObj)) return;
		AICellObj obj = (AICellObj)aiObj;
		this.colSpan = obj.colSpan;
		this.rowSpan = obj.rowSpan;
		this.style = obj.style;
		this.value = obj.value;
		if(obj.listValues != null) this.listValues = new ArrayList<Object>(obj.listValues);
		if(obj.listTextLineInfo != null) {
			int cnt = obj.listTextLineInfo.size();
			this.listTextLineInfo = new ArrayList<TextParagraph>(cnt);
			for(int i=0; i<cnt; i++) {
				this.listTextLineInfo.add(new TextParagraph(obj.listTextLineInfo.get(i)));
			}
		}
		if(obj.mapProperty != null) {
			this.mapProperty = new HashMap<String, String>(1);
			this.mapProperty.putAll(obj.mapProperty);
		}		
	}

	/**
	 * When onlyStyle is true, only the style index and the properties are copied. The spans stay 1
	 * and the value stays null.
	 */
	public AICellObj(AIObject aiObj, boolean onlyStyle) {
		this.colSpan = 1;
		this.rowSpan = 1;
		this.style = 0;
		this.name = "";
		if(!(aiObj!=null && aiObj instanceof AICellObj)) return;
		AICellObj obj = (AICellObj)aiObj;
		this.style = obj.style;
		if(!onlyStyle) {
			this.colSpan = obj.colSpan;
			this.rowSpan = obj.rowSpan;
			this.value = obj.value;
			if(obj.listValues != null) this.listValues = new ArrayList<Object>(obj.listValues);
			if(obj.listTextLineInfo != null) {
				int cnt = obj.listTextLineInfo.size();
				this.listTextLineInfo = new ArrayList<TextParagraph>(cnt);
				for(int i=0; i<cnt; i++) {
					this.listTextLineInfo.add(new TextParagraph(obj.listTextLineInfo.get(i)));
				}
			}
		}
		if(obj.mapProperty != null) {
			this.mapProperty = new HashMap<String, String>(1);
			this.mapProperty.putAll(obj.mapProperty);
		}		
	}
	
	/**
	 * Returns the cell to the state of the no-argument constructor and drops every cache.
	 */
	public void init() {
		this.colSpan = 1;
		this.rowSpan = 1;
		this.style = 0;
		this.value = null;
		this.listValues = null;
		this.mapProperty = null;
		this.name = "";
		this.listTextLineInfo = null;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return this.value;
	}
	
	public String getText() {
		if(value == null) return "";
		return value.toString();
	}	
	
	/**
	 * Returns null when the value is null and nothing is cached. Otherwise it builds the
	 * paragraphs once; after that the result is the cached list until init or
	 * setTextLineInfo(list) replaces it.
	 */
	public List<TextParagraph> getTextLineInfo(AIStyleInfo sInfo) {
		if(listTextLineInfo != null) return listTextLineInfo;
		if(value == null) return listTextLineInfo;
		
		listTextLineInfo = new ArrayList<TextParagraph>();
		AIObjectStyle os = sInfo.getObjectStyle(style);		
		
		String ssDecimalRound = sInfo.request.getParam("decimal_round");
		String ssSkipDecimalPoint = sInfo.request.getParam("skip_Decimal_Point");
		// Any parameter value other than "true" or "false" is treated as "false".
		if(!(ssDecimalRound.equals("true") || ssDecimalRound.equals("false"))) ssDecimalRound = "false";
		if(!(ssSkipDecimalPoint.equals("true") || ssSkipDecimalPoint.equals("false"))) ssSkipDecimalPoint = "false";
		
		// When the request has no Accept-Language header, the locale for "ko-KR" is used.
		String slng = sInfo.request.getRequest().getHeader("Accept-Language");
		if(slng  == null){
			slng = "ko-KR";
		}
		
		String t = getText();
		AITextFormat tformat = new AITextFormat(Boolean.valueOf(ssDecimalRound).booleanValue(), Boolean.valueOf(ssSkipDecimalPoint).booleanValue(), AIFunction.getLocale(slng) );
		// Only a nonzero code causes reformatting. For format type 1 with enableChangeFormat set,
		// the cell then moves to a style derived from the old one with displayFormat replaced, so
		// later layout sees the changed format.
		int code = tformat.defineFormat(sInfo.getDisplayFormat(style));
		if(code != 0) {
			t = tformat.getTextFormat(t);
			if( tformat.getFormatType() == 1	&&
				tformat.enableChangeFormat						) {
				Map<String, String> prop = new HashMap<String, String>(1);
				prop.put("displayFormat", tformat.getChangedFormat());
				style = sInfo.changeObjectProperty(style, prop);
			}
		}		
		
		// Each piece of text becomes one paragraph holding one run in the style's character shape.
		// If the break is found at index 1 of "A\r\nB", idx moves to 2 and pos to 3, which gives
		// "A" and "B". Empty text gives an empty list. "A\r\n" gives only "A", because pos reaches
		// len and the loop ends.
		int pos = 0;
		int len = t.length();
		
		while(pos < len) {
			TextParagraph tpi = new TextParagraph();
			listTextLineInfo.add(tpi);
			TextRun tri = new TextRun();
			tpi.addRun(tri);
			tri.style = os.charShape;
			
			int idx = AIFunction.stringBreak(t, "\r\n", pos);
			if(idx == -1){
				tri.text = t.substring(pos);
				break;
			}
			
			tri.text = t.substring(pos, idx);
			
			// skip the break; "\r\n" counts as one
			if(t.charAt(idx) == '\r' && idx+1 < len && t.charAt(idx+1) == '\n') idx++;
			pos = idx+1;
			// Only paragraphs that end at a break are marked wrapped. The final piece keeps its
			// default.
			tpi.wrapped = true;
		}
		
		return listTextLineInfo;
	}
	
	public List<TextParagraph> getTextLineInfo() {
		return listTextLineInfo;
	}

	/**
	 * Builds paragraphs the same way as getTextLineInfo(sInfo), but only when none are cached and
	 * the value is non-null. The layout step below runs on every call, cached or not.
	 */
	public List<TextParagraph> setTextLineInfo(float width, AIStyleInfo sInfo) {
		AIObjectStyle os = sInfo.getObjectStyle(style);
		if(listTextLineInfo == null && value != null) {
			listTextLineInfo = new ArrayList<TextParagraph>();
			
			String ssDecimalRound = sInfo.request.getParam("decimal_round");
			String ssSkipDecimalPoint = sInfo.request.getParam("skip_Decimal_Point");
			if(!(ssDecimalRound.equals("true") || ssDecimalRound.equals("false"))) ssDecimalRound = "false";
			if(!(ssSkipDecimalPoint.equals("true") || ssSkipDecimalPoint.equals("false"))) ssSkipDecimalPoint = "false";
			
			String slng = sInfo.request.getRequest().getHeader("Accept-Language");
			if(slng  == null){
				slng = "ko-KR";
			}
			
			String t = getText();
			AITextFormat tformat = new AITextFormat(Boolean.valueOf(ssDecimalRound).booleanValue(), Boolean.valueOf(ssSkipDecimalPoint).booleanValue(), AIFunction.getLocale(slng) );
			int code = tformat.defineFormat(sInfo.getDisplayFormat(style));
			if(code != 0) {
				t = tformat.getTextFormat(t);
				if( tformat.getFormatType() == 1	&&
					tformat.enableChangeFormat						) {
					Map<String, String> prop = new HashMap<String, String>(1);
					prop.put("displayFormat", tformat.getChangedFormat());
					style = sInfo.changeObjectProperty(style, prop);
				}
			}
			
			int pos = 0;
			int len = t.length();
			
			while(pos < len) {
				TextParagraph tpi = new TextParagraph();
				listTextLineInfo.add(tpi);
				TextRun tri = new TextRun();
				tpi.addRun(tri);
				tri.style = os.charShape;
				
				int idx = AIFunction.stringBreak(t, "\r\n", pos);
				if(idx == -1){
					tri.text = t.substring(pos);
					break;
				}
				
				tri.text = t.substring(pos, idx);
				
				// skip the break; "\r\n" counts as one
				if(t.charAt(idx) == '\r' && idx+1 < len && t.charAt(idx+1) == '\n') idx++;
				pos = idx+1;
				tpi.wrapped = true;
			}		
		}

		if(listTextLineInfo != null) {
			// With lineWrap on, lines wrap to the width. Otherwise the paragraph shape's wordWrap
			// chooses: 1 truncates, 2 wraps by word, and any other value only initialises the
			// lines.
			if(os.lineWrap) TextHandler.lineWrapTextEx(width, style, sInfo, listTextLineInfo);
			else {
				AIParaShape ps = sInfo.getParaShape(os.paraShape);
				if(ps.wordWrap == 1) TextHandler.trunkText(width, style, sInfo, listTextLineInfo);
				else if(ps.wordWrap == 2) TextHandler.wordWrapText(width, style, sInfo, listTextLineInfo);
				else TextHandler.initTextLineInfo(style, sInfo, listTextLineInfo);
			}
		}
		return listTextLineInfo;
	}
	
	public void setTextLineInfo(List<TextParagraph> listTextLineInfo) {
		this.listTextLineInfo = listTextLineInfo;
	}

	/**
	 * Integer and BigInteger become Long; Float and BigDecimal become Double. Any other Number
	 * subtype adds null. A null obj throws NullPointerException at obj.toString().
	 */
	public void calculate(Object obj) {
		if(this.listValues == null) this.listValues = new ArrayList<Object>(1);
		Object o = null;
		if(obj instanceof Number) {
			if(obj instanceof Long) o = obj;
			else if(obj instanceof Integer) o = Long.valueOf(((Integer)obj));
			else if(obj instanceof Double) o = obj;
			else if(obj instanceof Float) o = Double.valueOf(((Float)obj).doubleValue());
			else if(obj instanceof BigDecimal) o = ((BigDecimal)obj).doubleValue();
			else if(obj instanceof BigInteger) o = ((BigInteger)obj).longValue();
		} else {
			o = new StringBuilder(obj.toString());
		}
		
		this.listValues.add(o);
		// The first value is stored as is. After that, numbers add up: 3L then 2L gives 5L, and 3L
		// then 0.5 gives 3.5. A string after a number yields a builder with the number in front:
		// 3L then "x" gives "3x".
		if(this.value == null) this.value = this.listValues.get(0);
		else {
			if(value instanceof Long) {
				if(o instanceof Long) this.value = ((Long)value) + ((Long)o);
				else if(o instanceof Double) this.value = ((Long)value).doubleValue() + ((Double)o);
				else this.value = ((StringBuilder)o).insert(0, this.value);
			} else if(value instanceof Double) {
				if(o instanceof Double) this.value = ((Double)value) + ((Double)o);
				else if(o instanceof Long) this.value = ((Double)value) + ((Long)o).doubleValue();
				else this.value = ((StringBuilder)o).insert(0, this.value);
			} else {
				// A non-numeric current value is turned into a builder and appended to: "a" then
				// 5L gives "a5".
				if(!(this.value instanceof StringBuilder)) this.value = new StringBuilder(this.value.toString());
				((StringBuilder)this.value).append(o);
			}
		}
	}
	
	public void addProperty(String key, String value) {
		if(this.mapProperty == null) this.mapProperty = new HashMap<String, String>(1);
		this.mapProperty.put(key, value);
	}
	
	public void addPropertyAll(Map<String, String> mapProperty) {
		if(this.mapProperty == null) this.mapProperty = new HashMap<String, String>(1);
		this.mapProperty.putAll(mapProperty);
	}

	/**
	 * Returns "" when there is no map at all, but null when the map exists and lacks the key.
	 */
	public String getProperty(String key) {
		if(this.mapProperty == null) return "";
		return this.mapProperty.get(key);
	}
	
	public Map<String, String> getPropertyAll() {
		if(this.mapProperty == null) return null;
		return this.mapProperty;
	}	

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getRowSpan() {
		return this.rowSpan;
	}
	
	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}
	
	public int getColSpan() {
		return this.colSpan;
	}

	/**
	 * mapProperty must be non-null here. The "class" entry names a style that sets the index; the
	 * remaining entries derive a new style index from it. The map is then emptied so a second call
	 * does not apply them again.
	 */
	public void setStyle(AIStyleInfo sInfo) {
		String style = this.mapProperty.get("class");
		if(style != null) {
			this.style = sInfo.getObjectStyleIndex(style);
			this.mapProperty.remove("class");
		}
		
		if(!this.mapProperty.isEmpty()) {
			this.style = sInfo.changeObjectProperty(this.style, this.mapProperty);
			this.mapProperty.clear();
		}
	}
}
