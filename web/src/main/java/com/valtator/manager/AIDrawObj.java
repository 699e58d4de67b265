/*
 * A drawable report element: position and size, a style index, a value, string properties and
 * cached text paragraphs. It can be built from an InterObject (edge coordinates become width and
 * height), from a TemplateObject (only properties and value), or as a copy of another AIDrawObj.
 * Both text methods format the value using request parameters and the client locale, then split it
 * into one paragraph per line break. The overload that takes a space argument also lays the
 * paragraphs out. The paragraph list is a cache: once it is non-null it is not rebuilt, so set it
 * to null or call init() before changing the value.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AIDrawObj implements AIObject {
    /**
     * Starts as 1, which is OBJECT_TYPE_BOX, the same type init() restores.
     */
    protected int type = 1;
    protected int left = 0;
    protected int top = 0;
    protected int width = 0;
    protected int height = 0;
    protected int style = 0;
    protected Object value = null;
    /**
     * Holds every argument passed to calculate(), in call order, while value holds the running
     * result.
     */
    protected List<Object> listValues = null;
    protected Map<String, String> mapProperty = null;
    protected Map<String, String> linkInfo = null;
    protected String name = "";
    /**
     * While this list is non-null, both text methods return or lay out the cached list instead of
     * reformatting the current value.
     */
    protected List<TextParagraph> listTextLineInfo = null;

    public AIDrawObj() {
    }

    /**
     * InterObject stores right and bottom edges, so they are turned into sizes: left 10 and right
     * 50 give width 40. The paragraph list is shared with the source, not copied.
     */
    public AIDrawObj(InterObject aInterObject) {
        type = aInterObject.objType;
        left = aInterObject.objLeft;
        top = aInterObject.objTop;
        width = aInterObject.objRight - left;
        height = aInterObject.objBottom - top;
        style = aInterObject.objStyle;
        listTextLineInfo = aInterObject.listTextLineInfo;
        name = aInterObject.objName;

        // Format type 1 means strFormat holds a number. "12.5" contains a dot and becomes Double
        // 12.5; "12" becomes Long 12. Text that is not numeric throws NumberFormatException.
        if (aInterObject.formatType == 1) {
            if (aInterObject.strFormat.indexOf(".") != -1) {
                value = Double.parseDouble(aInterObject.strFormat);
            } else {
                value = Long.parseLong(aInterObject.strFormat);
            }
        } else {
            value = aInterObject.objText;
        }
    }

    /**
     * Geometry, type, style and name keep their defaults here. The property map is copied into a
     * new map, so later puts on either side do not affect the other.
     */
    public AIDrawObj(TemplateObject aTemplateObject) {
        Map<String, String> map = aTemplateObject.getPropertyAll();

        if (map != null) {
            mapProperty = new HashMap<String, String>(1);
            mapProperty.putAll(map);
        }

        value = aTemplateObject.getValue();
    }

    /**
     * A null or non-AIDrawObj argument leaves every field at its default. The value object is
     * shared, listValues and mapProperty get new containers, and each paragraph goes through the
     * TextParagraph copy constructor. name and linkInfo are not taken from the source.
     */
    public AIDrawObj(AIObject aAIObject) {
        if (aAIObject != null && aAIObject instanceof AIDrawObj) {
            AIDrawObj tmpAIDrawObj = (AIDrawObj) aAIObject;
            type = tmpAIDrawObj.type;
            left = tmpAIDrawObj.left;
            top = tmpAIDrawObj.top;
            width = tmpAIDrawObj.width;
            height = tmpAIDrawObj.height;
            style = tmpAIDrawObj.style;
            value = tmpAIDrawObj.value;

            if (tmpAIDrawObj.listValues != null) {
                listValues = new ArrayList<Object>(tmpAIDrawObj.listValues);
            }

            if (tmpAIDrawObj.listTextLineInfo != null) {
                int objCount = tmpAIDrawObj.listTextLineInfo.size();
                listTextLineInfo = new ArrayList<TextParagraph>(objCount);

                for (int i = 0; i < objCount; ++i) {
                    listTextLineInfo.add(new TextParagraph(tmpAIDrawObj.listTextLineInfo.get(i)));
                }
            }

            if (tmpAIDrawObj.mapProperty != null) {
                mapProperty = new HashMap<String, String>(1);
                mapProperty.putAll(tmpAIDrawObj.mapProperty);
            }
        }
    }

    public void init() {
        type = AIDefines.OBJECT_TYPE_BOX;
        style = 0;
        height = 0;
        width = 0;
        top = 0;
        left = 0;
        value = null;
        listValues = null;
        mapProperty = null;
        linkInfo = null;
        name = "";
        listTextLineInfo = null;
    }

    public void setValue(Object aValue) {
        value = aValue;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Numbers come back unformatted here; display formatting happens only while building
     * paragraphs.
     */
    public String getText() {
        if (value != null) {
            return value.toString();
        }

        return "";
    }

    public List<TextParagraph> getTextLineInfo() {
        return listTextLineInfo;
    }

    /**
     * Builds paragraphs only when nothing is cached, the value is non-null and the type is below
     * STYLE_TYPE_LINE. Otherwise it returns the cached list, which may be null.
     */
    public List<TextParagraph> getTextLineInfo(AIStyleInfo aStyleInfo) {
        if (listTextLineInfo != null || value == null ||
            type >= AIDefines.STYLE_TYPE_LINE
            ) {
            return listTextLineInfo;
        }

        listTextLineInfo = new ArrayList<TextParagraph>();

        // Looked up with the style index before any format change below. Its character shape is
        // applied to every run.
        AIObjectStyle gus = aStyleInfo.getObjectStyle(style);

        AITextFormat tf = null;
        // This local shadows the value field and holds the display string that is actually split.
        String value = getText();
        String decimalRound =
            aStyleInfo.request.getParam("decimal_round");
        String skipDecimalPoint =
            aStyleInfo.request.getParam("skip_Decimal_Point");

        // Any parameter value other than exactly "true" or "false" is treated as "false".
        if ((decimalRound.equals("true") == false) &&
            (decimalRound.equals("false") == false)) {
            decimalRound = "false";
        }

        if ((skipDecimalPoint.equals("true") == false) &&
            (skipDecimalPoint.equals("false") == false)) {
            skipDecimalPoint = "false";
        }

        // The formatter's locale comes from the Accept-Language header, with "ko-KR" used when the
        // header is missing.
        String acceptLang = aStyleInfo.request.getRequest().getHeader("Accept-Language");

        if (acceptLang == null) {
            acceptLang = "ko-KR";
        }

        tf = new AITextFormat(Boolean.valueOf(decimalRound).booleanValue(),
                              Boolean.valueOf(skipDecimalPoint).booleanValue(), AIFunction.getLocale(acceptLang));

        // A non-zero result means the style's display format applies, so the text is reformatted.
        // For format type 1, when the formatter reports a changed format, the new display format
        // is stored under a new style index. That index replaces this object's style for all later
        // lookups.
        if (tf.defineFormat(aStyleInfo.getDisplayFormat(style)) != 0) {
            value = tf.getTextFormat(value);

            if (tf.getFormatType() == 1) {
                if (tf.enableChangeFormat) {
                    HashMap<String, String> map =
                        new HashMap<String, String>(1);
                    map.put("displayFormat", tf.getChangedFormat());
                    style = aStyleInfo.changeObjectProperty(style, map);
                }
            }
        }

        // Empty text never enters the loop, so an empty but non-null list is cached. Text ending
        // in a break, like "ab\n", stops once step reaches the length, so it gives one paragraph
        // "ab" and no empty trailing one.
        int next;
        int step = 0;
        int length = value.length();
        TextParagraph aLine = null;
        TextRun aSeg = null;
        String tmp = "";

        // split the text into one paragraph per line break
        while (step < length) {
            aLine = new TextParagraph();
            listTextLineInfo.add(aLine);
            aSeg = new TextRun();
            aLine.addRun(aSeg);
            aSeg.style = gus.charShape;

            // Returns the index of the next break character at or after step, or -1 when none
            // remains. In that case the rest of the text becomes the last paragraph.
            next = AIFunction.stringBreak(value, "\r\n", step);

            if (next == -1) {
                tmp = value.substring(step);
                aSeg.text = tmp;

                break;
            } else {
                tmp = value.substring(step, next);

                aSeg.text = tmp;

                // Steps over the '\n' of a "\r\n" so it counts as one break. For "ab\r\ncd", next
                // is 2 then 3, step becomes 4, and the paragraphs are "ab" and "cd".
                if (value.charAt(next) == '\r' && next + 1 < value.length() && value.charAt(next + 1) == '\n') {
                    ++next;
                }

                step = next + 1;
                // Marks paragraphs that ended at a break. The final paragraph, which has no
                // trailing break, keeps its default flag.
                aLine.wrapped = true;
            }
        }

        return listTextLineInfo;
    }

    public void setTextLineInfo(List<TextParagraph> aTextLineInfo) {
        listTextLineInfo = aTextLineInfo;
    }

    /**
     * Builds paragraphs the same way as getTextLineInfo when none are cached. It then lays out any
     * non-null list on every call, cached or new, passing aSpace to the chosen TextHandler
     * routine.
     */
    public List<TextParagraph> setTextLineInfo(float aSpace,
                                               AIStyleInfo aStyleInfo) {
        // Fetched before the format step may change style, so the wrap flags below come from the
        // original style while the TextHandler calls get the current index.
        AIObjectStyle gus = aStyleInfo.getObjectStyle(style);

        if (type < AIDefines.STYLE_TYPE_LINE && listTextLineInfo == null &&
            value != null) {
            listTextLineInfo = new ArrayList<TextParagraph>();
            AITextFormat tf = null;
            String value = getText();
            String decimalRound =
                aStyleInfo.request.getParam("decimal_round");
            String skipDecimalPoint =
                aStyleInfo.request.getParam("skip_Decimal_Point");

            if ((decimalRound.equals("true") == false) &&
                (decimalRound.equals("false") == false)) {
                decimalRound = "false";
            }

            if ((skipDecimalPoint.equals("true") == false) &&
                (skipDecimalPoint.equals("false") == false)) {
                skipDecimalPoint = "false";
            }

            String acceptLang = aStyleInfo.request.getRequest().getHeader("Accept-Language");

            if (acceptLang == null) {
                acceptLang = "ko-KR";
            }

            tf = new AITextFormat(Boolean.valueOf(decimalRound).booleanValue(),
                                  Boolean.valueOf(skipDecimalPoint).booleanValue()
                                  ,AIFunction.getLocale(acceptLang));

            if (tf.defineFormat(aStyleInfo.getDisplayFormat(style)) != 0) {
                value = tf.getTextFormat(value);

                if (tf.getFormatType() == 1) {
                    if (tf.enableChangeFormat) {
                        HashMap<String, String> map =
                            new HashMap<String, String>(1);
                        map.put("displayFormat", tf.getChangedFormat());
                        style = aStyleInfo.changeObjectProperty(style, map);
                    }
                }
            }

            int next;
            int step = 0;
            int length = value.length();
            TextParagraph aLine = null;
            TextRun aSeg = null;
            String tmp = "";

            // split the text into one paragraph per line break
            while (step < length) {
                aLine = new TextParagraph();
                listTextLineInfo.add(aLine);
                aSeg = new TextRun();
                aLine.addRun(aSeg);
                aSeg.style = gus.charShape;
                next = AIFunction.stringBreak(value, "\r\n", step);

                if (next == -1) {
                    tmp = value.substring(step);
                    aSeg.text = tmp;

                    break;
                } else {
                    tmp = value.substring(step, next);
                    aSeg.text = tmp;

                    // Same "\r\n" handling as in getTextLineInfo: the pair counts as one break.
                    if (value.charAt(next) == '\r' && next + 1 < value.length() && value.charAt(next + 1) == '\n') {
                        ++next;
                    }

                    step = next + 1;
                    aLine.wrapped = true;
                }
            }
        }

        // Still null for line, image and other non-text types, or when the value is null and
        // nothing was cached. In that case no layout runs and null is returned.
        if (listTextLineInfo != null) {
            // Line wrap on the object style takes priority. Otherwise the paragraph shape's
            // wordWrap picks the method: 1 truncates, 2 wraps at words, and any other value only
            // initialises line info.
            if (gus.lineWrap == true) {
                TextHandler.lineWrapTextEx(aSpace, style, aStyleInfo,
                                           listTextLineInfo);
            } else {
                AIParaShape fps = aStyleInfo.getParaShape(gus.paraShape);

                if (fps.wordWrap == 1) {
                    TextHandler.trunkText(aSpace, style, aStyleInfo,
                                          listTextLineInfo);
                } else if (fps.wordWrap == 2) {
                    TextHandler.wordWrapText(aSpace, style, aStyleInfo,
                                             listTextLineInfo);
                } else {
                    TextHandler.initTextLineInfo(style, aStyleInfo,
                                                 listTextLineInfo);
                }
            }
        }

        return listTextLineInfo;
    }

    /**
     * Accumulates: calculate(2) then calculate(5) leaves listValues [2, 5] and value 7. When value
     * was already set before the first call, for example by a constructor, the new value is added
     * to it rather than replacing it. The new value is cast to the current value's class, so
     * Integer 3 followed by Long 4 throws ClassCastException. Strings are concatenated, and value
     * types other than the five listed stay unchanged.
     */
    public void calculate(Object aValue) {
        if (listValues == null) {
            listValues = new ArrayList<Object>(1);
        }

        listValues.add(aValue);

        if (value == null) {
            value = listValues.get(0);
        } else {
            if (value instanceof Integer) {
                value = ((Integer) value).intValue() +
                        ((Integer) listValues.get(listValues.size() - 1)).intValue();
            } else if (value instanceof Long) {
                value = (Long) value +
                        (Long) listValues.get(listValues.size() - 1);
            } else if (value instanceof Double) {
                value = (Double) value +
                        (Double) listValues.get(listValues.size() - 1);
            } else if (value instanceof Float) {
                value = (Float) value +
                        (Float) listValues.get(listValues.size() - 1);
            } else if (value instanceof String) {
                value = (String) value +
                        (String) listValues.get(listValues.size() - 1);
            }
        }
    }

    public void addProperty(String key, String value) {
        if (mapProperty == null) {
            mapProperty = new HashMap<String, String>(1);
        }

        mapProperty.put(key, value);
    }

    public void addPropertyAll(Map<String, String> aMap) {
        if (mapProperty == null) {
            mapProperty = new HashMap<String, String>(1);
        }

        mapProperty.putAll(aMap);
    }

    /**
     * Returns "" when no properties exist, but null for a key that is absent from an existing map.
     */
    public String getProperty(String key) {
        if (mapProperty == null) {
            return "";
        }

        return mapProperty.get(key);
    }

    /**
     * Returns the live map, so callers' changes affect this object. Returns null when no property
     * was ever added.
     */
    public Map<String, String> getPropertyAll() {
        if (mapProperty == null) {
            return null;
        }

        return mapProperty;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int aleft) {
        left = aleft;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int atop) {
        top = atop;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int awidth) {
        width = awidth;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int aheight) {
        height = aheight;
    }
}
