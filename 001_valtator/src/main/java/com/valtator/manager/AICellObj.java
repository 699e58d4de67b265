/*
 * Models one report table cell: a value with row and column spans, a style index, pending string
 * properties, and a lazily built list of paragraphs for the value's text. Constructors fill a cell
 * from a template object, from an intermediate object, or by copying another cell. calculate folds
 * successive values into the cell, adding numbers and joining text. getTextLineInfo and
 * setTextLineInfo format the text by the style's display format and split it into one paragraph
 * per line; setTextLineInfo then wraps or truncates those paragraphs to a width. getTextHeight and
 * requireTextWidth first merge any pending properties into the style through setStyle, then lay
 * out and measure.
 */
package com.valtator.manager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AICellObj implements AIObject {

    /**
     * Spans start at one cell and the style at index 0; init restores exactly these defaults.
     */
    protected int colSpan = 1;
    protected int rowSpan = 1;
    protected int style = 0;
    protected Object value;    
    /**
     * Every value passed to calculate, after conversion to Long, Double or StringBuilder, in call
     * order.
     */
    protected List<Object> listValues;        
    /**
     * Pending properties; setStyle turns them into a style index and then empties the map, so null
     * and empty both mean nothing is pending.
     */
    protected Map<String, String> mapProperty = null;
        
    protected String name = "";
    /**
     * Cached layout of the value's text; while it is null, the text methods rebuild it from value.
     */
    protected List<Paragraph> listTextLineInfo = null;
    
        
    public AICellObj() {}
    /**
     * The property map is copied into a map of its own, so the removals and clear done later by
     * setStyle never touch the template's map.
     */
    public AICellObj(TemplateObject qObj) {        
        Map<String, String> map = qObj.getPropertyAll();        
        if(map != null) {
            mapProperty = new HashMap<String, String>(1);
            mapProperty.putAll(map);
        }
        
        value = qObj.getValue();
    }

    public AICellObj(InterObject iObj) {        
        colSpan = iObj.colSpan;
        rowSpan = iObj.rowSpan;
        style = iObj.objStyle;
        // The paragraph list is assigned by reference, so this cell and iObj share the same list
        // object.
        listTextLineInfo = iObj.listTextLineInfo;
        name = iObj.objName;
        
        // Format types 1 and 4 take the value from strFormat as a number: "12.5" holds a dot and
        // becomes Double 12.5, while "300" becomes Long 300. Text that does not parse throws
        // NumberFormatException out of the constructor.
        if(iObj.formatType == 1 || iObj.formatType == 4) {
            if(iObj.strFormat.indexOf(".") != -1) {
                value = Double.parseDouble(iObj.strFormat);
            }
            else {
                value = Long.parseLong(iObj.strFormat);
            }            
        }
        else {
            value = iObj.objText;         
        }
    }
    
    /**
     * Copies spans, style and value; the values list and property map go into new collections, and
     * each paragraph is rebuilt through Paragraph's copy constructor, so later layout changes do
     * not reach the source. name is not copied and stays "". A null or non-cell argument leaves
     * every default in place.
     */
    public AICellObj(AIObject obj) {
        if(obj != null && (obj instanceof AICellObj)) {
            AICellObj tmpObj = (AICellObj) obj;
            colSpan = tmpObj.colSpan;
            rowSpan = tmpObj.rowSpan;
            style = tmpObj.style;
            value = tmpObj.value;
            if(tmpObj.listValues != null) {
                listValues = new ArrayList<Object>(tmpObj.listValues);
            }
            if(tmpObj.listTextLineInfo != null) {
                int num = tmpObj.listTextLineInfo.size();
                listTextLineInfo = new ArrayList<Paragraph>(num);
                for(int i = 0; i < num ; i++) {
                    listTextLineInfo.add(new Paragraph(tmpObj.listTextLineInfo.get(i)));
                }
            }            
            if(tmpObj.mapProperty != null) {
                mapProperty = new HashMap<String, String>(1);
                mapProperty.putAll(tmpObj.mapProperty);
            }
        }
        
    }
    
    /**
     * With style_only true, only the style index and the properties are taken, so spans stay 1,
     * value stays null and no text is copied.
     */
    public AICellObj(AIObject obj, boolean style_only) {
        if(obj != null && (obj instanceof AICellObj)) {
            AICellObj tmpObj = (AICellObj) obj;            
            style = tmpObj.style;
            if(style_only == false) {
                colSpan = tmpObj.colSpan;
                rowSpan = tmpObj.rowSpan;               
                value = tmpObj.value;
                if(tmpObj.listValues != null) {
                    listValues = new ArrayList<Object>(tmpObj.listValues);
                }
                if(tmpObj.listTextLineInfo != null) {  
                    
                    {
                       int num = tmpObj.listTextLineInfo.size();
                       listTextLineInfo = new ArrayList<Paragraph>(num);
                       for(int i = 0; i < num ; i++) {
                           listTextLineInfo.add(new Paragraph(tmpObj.listTextLineInfo.get(i)));
                       }
                    }    
                    
                }            
            }
            if(tmpObj.mapProperty != null) {
                mapProperty = new HashMap<String, String>(1);
                mapProperty.putAll(tmpObj.mapProperty);
            }
        }
        
    }
    
    /**
     * Returns the cell to the state of a freshly built empty cell, dropping the cached paragraphs
     * so text is laid out again.
     */
    public void init() {
        colSpan = 1;
        rowSpan = 1;
        style = 0;        
        value = null;        
        listValues = null;        
        mapProperty = null;
        
        name = "";
        listTextLineInfo = null;
    }
    
    public void setValue(Object value) {
        this.value=value;
    }
    
    public Object getValue() {
        return value;
    }
    
    /**
     * A null value reads as "", so text layout never sees null.
     */
    public String getText() {
        
        if (value!=null)
            return value.toString();
        
        return "";
    }

    /**
     * Builds the paragraph list only on the first call with a non-null value; later calls return
     * the cached list, even for a different styleInfo. Empty text yields an empty, non-null list.
     */
    public List<Paragraph> getTextLineInfo(AIStyleInfo styleInfo) {
        if (listTextLineInfo == null) {

            if (value != null) {
                listTextLineInfo = new ArrayList<Paragraph>();
                AIObjectStyle oStyle = styleInfo.getObjectStyle(style);
                String decimalRound = styleInfo.reqres.getParam("decimal_round");
                String skipDecimalPoint = styleInfo.reqres.getParam("skip_Decimal_Point");
                // Any value other than the exact strings "true" and "false" is treated as "false".
                if (!decimalRound.equals("true") && !decimalRound.equals("false"))
                    decimalRound = "false";

                if (!skipDecimalPoint.equals("true") && !skipDecimalPoint.equals("false"))
                    skipDecimalPoint = "false";

                Paragraph para;
                TextRun tRun;
                int h, i, length, index;
                String text;
                String acceptLanguage = styleInfo.reqres.getRequest().getHeader("Accept-Language");

                // Without an Accept-Language header the formatter uses the ko-KR locale.
                if (acceptLanguage == null)
                        acceptLanguage = "ko-KR";
                
                text = getText();
                AITextFormat textFormat = new AITextFormat(Boolean.valueOf(decimalRound).booleanValue(),
                                Boolean.valueOf(skipDecimalPoint).booleanValue(), AIFunction.getLocale(acceptLanguage));

                // A nonzero result from defineFormat means the style's display format applies. For
                // format type 1 the formatter may change the format, and the cell then moves to a
                // new style index that carries it; oStyle was read before this, so the runs below
                // keep the earlier style's char shape.
                if (textFormat.defineFormat(styleInfo.getDisplayFormat(style)) != 0) {
                    text = textFormat.getTextFormat(text);
                    if (textFormat.getFormatType() == 1 && textFormat.enableChangeFormat) {
                        Map<String, String> mapChange = new HashMap<String, String>(1);
                        mapChange.put("displayFormat", textFormat.getChangedFormat());
                        style = styleInfo.changeObjectProperty(style, mapChange);
                    }
                }

                // one paragraph per line of the text
                length = text.length();
                // Each pass makes one paragraph with one run. For "ab\r\ncd", if stringBreak
                // reports the break at 2, the run gets "ab", the scan steps to the '\n' at 3 and i
                // becomes 4; the next pass finds no break and takes "cd".
                i = 0;
                while(i < length) {
                        para = new Paragraph();
                        listTextLineInfo.add(para);
                        tRun = new TextRun();
                        para.addRun(tRun);
                        tRun.style = oStyle.charShape;

                        // With no break left, the remaining text ends the last paragraph; a
                        // trailing line break leaves i equal to length, so no empty paragraph is
                        // added.
                        if((index = AIFunction.stringBreak(text, "\r\n", i)) == -1) {
                                tRun.text = text.substring(i);
                                break;
                        }

                        tRun.text = text.substring(i, index);
                        h = index;
                        // Skips the rest of the break up to its '\n', which makes "\r\n" one line
                        // end.
                        while(text.charAt(h) != '\n')
                                h++;

                        i = h + 1;
                        // Only paragraphs ended by a line break are marked enabled; the last
                        // paragraph is not.
                        para.enabled = true;
                }
            }
        }
        return listTextLineInfo;
    }
    
    public List<Paragraph> getTextLineInfo() {                 
        return listTextLineInfo;
    }
    
    /**
     * Builds the paragraphs the same way as getTextLineInfo when none are cached, then lays them
     * out for objWidth on every call. The style's lineWrap takes precedence; otherwise the
     * paragraph shape's wordWrap picks truncation for 1, word wrapping for 2, and plain line setup
     * for any other value.
     */
    public List<Paragraph> setTextLineInfo(float objWidth, AIStyleInfo styleInfo) {

        AIObjectStyle oStyle = styleInfo.getObjectStyle(style);
        if (listTextLineInfo == null) {
            if (value != null) {
                listTextLineInfo = new ArrayList<Paragraph>();
                
                String decimalRound = styleInfo.reqres.getParam("decimal_round");
                String skipDecimalPoint = styleInfo.reqres.getParam("skip_Decimal_Point");
                if (!decimalRound.equals("true") && !decimalRound.equals("false"))
                    decimalRound = "false";

                if (!skipDecimalPoint.equals("true") && !skipDecimalPoint.equals("false"))
                    skipDecimalPoint = "false";

                Paragraph para;
                TextRun tRun;
                int h, i, length, index;
                String text;
                String acceptLanguage = styleInfo.reqres.getRequest().getHeader("Accept-Language");
                
                
                if (acceptLanguage == null)
                        acceptLanguage = "ko-KR";
                
                text = getText();
                AITextFormat textFormat = new AITextFormat(Boolean.valueOf(decimalRound).booleanValue(), 
                                                           Boolean.valueOf(skipDecimalPoint).booleanValue(), 
                                                           AIFunction.getLocale(acceptLanguage));

                if (textFormat.defineFormat(styleInfo.getDisplayFormat(style)) != 0) {
                    text = textFormat.getTextFormat(text);
                    if (textFormat.getFormatType() == 1 && textFormat.enableChangeFormat) {
                        Map<String, String> mapChange = new HashMap<String, String>(1);
                        mapChange.put("displayFormat", textFormat.getChangedFormat());
                        style = styleInfo.changeObjectProperty(style, mapChange);
                    }
                }

                length = text.length();
                i = 0;
                while(i < length) {
                        para = new Paragraph();
                        listTextLineInfo.add(para);
                        tRun = new TextRun();
                        para.addRun(tRun);
                        tRun.style = oStyle.charShape;

                        if((index = AIFunction.stringBreak(text, "\r\n", i)) == -1) {
                                tRun.text = text.substring(i);
                                break;
                        }

                        tRun.text = text.substring(i, index);
                        h = index;
                        while(text.charAt(h) != '\n')
                                h++;

                        i = h + 1;
                        para.enabled = true;
                }
            }
        }
        if (listTextLineInfo != null) {
            if (oStyle.lineWrap == true)
                     TextHandler.lineWrapTextEx(objWidth, style, styleInfo, listTextLineInfo);
             else {
                    AIParaShape pShape = styleInfo.getParaShape(oStyle.paraShape);
                    if(pShape.wordWrap == 1)
                            TextHandler.trunkText(objWidth, style, styleInfo, listTextLineInfo);
                    else {
                            if(pShape.wordWrap == 2)
                                    TextHandler.wordWrapText(objWidth, style, styleInfo, listTextLineInfo);
                            else
                            TextHandler.initTextLineInfo(style, styleInfo, listTextLineInfo);
                    }
            }
        }
        return listTextLineInfo;
    }

    
    public void setTextLineInfo(List<Paragraph> textlineInfo) {
        listTextLineInfo = textlineInfo;
    }
    
    /**
     * Integers, Longs and BigIntegers become Long; Floats, Doubles and BigDecimals become Double;
     * any non-number becomes a StringBuilder of its text. BigInteger keeps only its low 64 bits
     * and Long sums overflow silently.
     */
    public void calculate(Object val) {
        if (listValues == null)
            listValues = new ArrayList<Object>(1);

        Object objVal = null;
        
        if(val instanceof Number) {
            if(val instanceof Long) {
                objVal = val;
            }
            else if(val instanceof Integer) {
                objVal = Long.valueOf(((Integer) val).longValue());
            }
            else if(val instanceof Double) {
                objVal = val;
            }
            else if(val instanceof Float) {
                objVal = Double.valueOf(((Float) val).doubleValue());
            }
            else if(val instanceof BigDecimal) {
                objVal = Double.valueOf(((BigDecimal) val).doubleValue());
            }
            else if(val instanceof BigInteger) {
                objVal = Long.valueOf(((BigInteger) val).longValue());
            }
        }
        else {
            objVal = new StringBuilder(val.toString());
        }

        listValues.add(objVal);        
        
        // The first value is taken as is; later ones are added to it, or joined as text when
        // either side is not numeric.
        if(value == null)
            value = listValues.get(0);
        else {
            // Long plus Long stays Long (5 then 3 gives 8); Long plus Double becomes Double (5
            // then 0.5 gives 5.5). Text after a number is prefixed with it, so 5 then "x" gives
            // "5x".
            if(value instanceof Long) {
                if(objVal instanceof Long) 
                    value = (Long) value + (Long) objVal;                
                else if(objVal instanceof Double) 
                    value = ((Long) value).doubleValue() + (Double) objVal;
                else
                    value = ((StringBuilder) objVal).insert(0, value);                
            }                
            else if(value instanceof Double) {
                // Double absorbs either numeric type and stays Double; text after a Double is
                // prefixed with it, as for Long.
                if(objVal instanceof Double) 
                    value = (Double) value + (Double) objVal;
                else if(objVal instanceof Long)
                    value = (Double) value + ((Long) objVal).doubleValue();                    
                else
                    value = ((StringBuilder) objVal).insert(0, value);              
            }
            else {
                // Text already held collects every later value by appending, so "a" then 3 gives
                // "a3".
                if(!(value instanceof StringBuilder))
                    value = new StringBuilder(value.toString());
                ((StringBuilder) value).append(objVal);           
            }
        }                    
    }
    
    /**
     * Creates the map on first use; a repeated key replaces the earlier property.
     */
    public void addProperty(String type, String property) {        
        if(mapProperty == null) {
            mapProperty = new HashMap<String, String>(1);
        }
        mapProperty.put(type, property);              
    }
    
    public void addPropertyAll(Map<String, String> map) {        
        if(mapProperty == null) {
            mapProperty = new HashMap<String, String>(1);
        }
        mapProperty.putAll(map);      
    }
    
    /**
     * Returns "" when no property was ever added, but null when the map exists without that key.
     */
    public String getProperty(String type) {        
        if(mapProperty == null) {
            return "";
        }
        return mapProperty.get(type);              
    }
    
    /**
     * Returns the live map, so callers' changes affect what setStyle applies.
     */
    public Map<String, String> getPropertyAll() {        
        if(mapProperty == null) {
            return null;
        }
        return mapProperty;              
    }
    
    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getRowSpan() {        
        return rowSpan;
    }
    
    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getColSpan() {        
        return colSpan;
    }
    
    /**
     * Requires mapProperty to be non-null. A "class" property is resolved to a named style index
     * and removed first, then the remaining properties derive a new style from it, so each pending
     * property is applied exactly once.
     */
    public void setStyle(AIStyleInfo styleInfo) {
        String styleName;
        if((styleName = mapProperty.get("class")) != null) {
            style = styleInfo.getObjectStyleIndex(styleName);
            mapProperty.remove("class");
        }
        if(!mapProperty.isEmpty()) {
            style = styleInfo.changeObjectProperty(style, mapProperty);
            mapProperty.clear();
        }
    }
    
    public int getTextHeight(int objWidth, AIStyleInfo styleInfo, boolean include_pMargin) {

        float tmpHeight = 0;
        int h;
        // Pending properties are folded into the style first, so layout and measurement use the
        // final style.
        if(mapProperty != null && !mapProperty.isEmpty())
            setStyle(styleInfo);
        
        if(value == null)
            return 0;
        
        // Lays out only when nothing is cached; an existing list is measured as is, even if it was
        // laid out for another width.
        if(listTextLineInfo == null)
            setTextLineInfo(objWidth, styleInfo);
        
        int numRun = listTextLineInfo.size();
        // Every paragraph but the last is measured with getWidth(true) and the last with
        // getWidth(false); the float sum is then rounded by AIFunction.roundUp to zero places.
        for(h = 0; h < numRun; h++) {            
            if(h == numRun-1) {                
                tmpHeight += listTextLineInfo.get(h).getWidth(false);                
            }
            else {                
                tmpHeight += listTextLineInfo.get(h).getWidth(true);
            }           
        }              
        int height = (int) AIFunction.roundUp(tmpHeight, 0);
        // Adds the paragraph shape's top and bottom margins to the rounded text height.
        if(include_pMargin) {            
            AIObjectStyle mystyle = styleInfo.getObjectStyle(style);
            AIParaShape pShape = styleInfo.getParaShape(mystyle.paraShape);   
            height += pShape.topMargin + pShape.bottomMargin;
        }
        return height;
    }
    
    /**
     * Returns the width the text needs on one line, or objWidth unchanged when there is no value
     * or when the style wraps or truncates text.
     */
    public int requireTextWidth(int objWidth, AIStyleInfo styleInfo, boolean include_pMargin) {   
        float tmpWidth = 0;
        float maxWidth = 0;
        int h;
        
        if(mapProperty != null && !mapProperty.isEmpty())
            setStyle(styleInfo);
        
        if(value == null)
            return objWidth;
        
        AIObjectStyle oStyle = styleInfo.getObjectStyle(style);
        AIParaShape pShape = styleInfo.getParaShape(oStyle.paraShape);
        
        // only unwrapped text has a width of its own
        if(oStyle.lineWrap == true || pShape.wordWrap != 0)
            return objWidth;
        
        if(listTextLineInfo == null)
            setTextLineInfo(objWidth, styleInfo);
        
        int numPara = listTextLineInfo.size();        
        for(h = 0; h < numPara; h++) {            
            // The widest paragraph decides, measured by its getSpacingBefore.
            tmpWidth = listTextLineInfo.get(h).getSpacingBefore();             
            if(maxWidth < tmpWidth)
                maxWidth = tmpWidth;
        }               
        int width = (int) AIFunction.roundUp(maxWidth, 0);        
        
        // Adds the paragraph shape's left and right margins to the rounded width.
        if(include_pMargin) {                            
            width += pShape.leftMargin + pShape.rightMargin;
        }
        return width;
    }
}
