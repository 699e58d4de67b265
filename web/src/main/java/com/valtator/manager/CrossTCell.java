/*
 * Holds one cell of a cross table: a value and its text, a span, a header address and index, a
 * summary flag, and style and merge details. setCellValue starts a value and calculate folds
 * further values into it; both keep the object text equal to the value's string form. Style
 * property names and values collect in two parallel "|"-joined builders through setStyleProperty,
 * addStyleProperty and linkInfo. setStyleName(AIStyleInfo) then turns these, together with the
 * style name set earlier, into objStyle.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CrossTCell extends InterObject {
	private Object cellValue = null;
	/**
	 * Every value given to setCellValue or calculate since the last setCellValue, in arrival
	 * order.
	 */
	private List<Object> valueContainer = new ArrayList<Object>();
	/**
	 * Number of positions the cell covers; a new cell covers one.
	 */
	private int span = 1;
	private int[] headerAddress=null;
	String headerIndex = "";
	private boolean isSummary = false;
	private StringBuilder property=null, propValue=null;
	private String defaultValue = "";
    /**
     * -1 until a merge state is set through either setMergeState overload.
     */
    private int mergeState = -1;
	private int mergeReferHeader = -1, mergeReferIndex = -1;
	private String styleName="";
    /**
     * Maps full style property names to short codes; names not in the map pass through unchanged.
     */
    private static HashMap<String, String> shortenProperty=null;

    static {
        shortenProperty = new HashMap<String, String>();
        shortenProperty.put("fontName", "fN");
        shortenProperty.put("fontSize", "fS");
        shortenProperty.put("fontColor", "fC");
        shortenProperty.put("fontBold", "fB");
        shortenProperty.put("fontUnderline", "fU");
        shortenProperty.put("fontItalic", "fI");
        shortenProperty.put("horAlign", "hA");
        shortenProperty.put("vertAlign", "vA");
        shortenProperty.put("borderType", "bT");
        shortenProperty.put("borderWidth", "bW");
        shortenProperty.put("borderColor", "bC");
        shortenProperty.put("displayFormat", "dF");
        shortenProperty.put("fillColor", "fillC");
        shortenProperty.put("wordWrap", "wW");
        shortenProperty.put("lineSpacing", "lS");
        shortenProperty.put("leftBorderType", "lBT");
        shortenProperty.put("leftBorderWidth", "lBW");
        shortenProperty.put("leftBorderColor", "lBC");
        shortenProperty.put("topBorderType", "tBT");
        shortenProperty.put("topBorderWidth", "tBW");
        shortenProperty.put("topBorderColor", "tBC");
        shortenProperty.put("rightBorderType", "rBT");
        shortenProperty.put("rightBorderWidth", "rBW");
        shortenProperty.put("rightBorderColor", "rBC");
        shortenProperty.put("bottomBorderType", "bBT");
        shortenProperty.put("bottomBorderWidth", "bBW");
        shortenProperty.put("bottomBorderColor", "bBC");
        shortenProperty.put("slashBorderType", "sBT");
        shortenProperty.put("slashBorderWidth", "sBW");
        shortenProperty.put("slashBorderColor", "sBC");
        shortenProperty.put("bslashBorderType", "bsBT");
        shortenProperty.put("bslashBorderWidth", "bsBW");
        shortenProperty.put("bslashBorderColor", "bsBC");
        shortenProperty.put("gradient", "g");
        shortenProperty.put("lineWrap", "lW");
        shortenProperty.put("editable", "e");
        shortenProperty.put("horMergeCnt", "hMC");
        shortenProperty.put("left", "l");
        shortenProperty.put("top", "t");
        shortenProperty.put("right", "r");
        shortenProperty.put("bottom", "b");
        shortenProperty.put("width", "w");
        shortenProperty.put("height", "h");
        shortenProperty.put("moveOffset", "mO");
        shortenProperty.put("drillTrigger", "dT");
        shortenProperty.put("fixedCell", "fixC");
        shortenProperty.put("resizingHeaderCell", "rHC");
        shortenProperty.put("highLightPlusColorCell", "hLPCC");
    }

    /**
     * Tokenizes the "|"-joined list, swaps each mapped name for its code and joins the results
     * again with "|". For example, "fontName|foo|width" becomes "fN|foo|w".
     */
    private static String getShortenProperty(String property) {
        StringBuilder retValue = new StringBuilder();
        List<String> propertyList = new ArrayList<String>();

        AIFunction.tokenizer(property, 0, property.length(), propertyList, "|", "", "", "", "", false);
        for (String p: propertyList) {
            final String pv;
            if ((pv = shortenProperty.get(p)) != null) {
                if (retValue.length() == 0) {
                    retValue.append(pv);
                } else {
                    retValue.append("|" + pv);
                }
            }
            else {
                if (retValue.length() == 0) {
                    retValue.append(p);
                } else {
                    retValue.append("|" + p);
                }
            }
        }
        return retValue.toString();
    }

	public CrossTCell() {
		super(0, 0, 0, 0, 0, 0, "", "");
	}

	/**
	 * Copies only the text, header index and summary flag. Value, span, style properties, style
	 * name and merge fields start at their defaults.
	 */
	public CrossTCell(CrossTCell ctCell) {
		super(0, 0, 0, 0, 0, 0, "", "");
		this.setObjectText(ctCell.getObjectText());
		this.headerIndex = ctCell.headerIndex;
		this.isSummary = ctCell.isSummary;
	}

	public void setHeaderIndex(String headerIndex) {
		this.headerIndex = headerIndex;
	}
	
	public String getHeaderIndex() {
		return headerIndex;
	}
	
	public void setIsSummary(boolean value){
		isSummary = value;
	}
	
	public boolean getIsSummary(){
		return isSummary;
	}
	
	/**
	 * Style lookup uses the name given to setStyleName(String), so that must be called first;
	 * otherwise the empty name is looked up.
	 */
	public void setStyleName(AIStyleInfo styleInfo)
	{		
		if(linkInfo != null) {
			if(property == null) {
				property = new StringBuilder();
				propValue = new StringBuilder();
			}
			// linkInfo entries are appended after any pairs already added, keeping names and
			// values at matching positions in the two builders.
			for(String prop: linkInfo.keySet()) {
				String protoValue = linkInfo.get(prop);
				if(property.length() ==0) {
					property.append(prop);
					propValue.append(protoValue);
				} else {
					property.append("|" + prop);
					propValue.append("|" + protoValue);
				}
			}
		}
		// With no collected properties, objStyle is just the index of the named style; otherwise
		// that style is changed by the pairs.
		if(property != null && property.length() != 0) {
			objStyle = styleInfo.changeObjectProperty(styleInfo.getObjectStyleIndex(styleName), property.toString(), propValue.toString(), this);
		} else {
			objStyle = styleInfo.getObjectStyleIndex(styleName);
		}
	}
	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public int[] getHeaderAddress() {
		return headerAddress;
	}

	public void setHeaderAddress(int[] headerAddress) {
		this.headerAddress = headerAddress;
	}

	public int getSpan() {
		return span;
	}

	public void setSpan(int span) {
		this.span = span;
	}

	/**
	 * Replaces any earlier pairs, reusing the builders, whereas addStyleProperty appends.
	 */
	public void setStyleProperty(String property, String propValue) {
		if(this.property == null) {
			this.property = new StringBuilder();
			this.propValue = new StringBuilder();
		} else {
			this.property.delete(0, this.property.length());
			this.propValue.delete(0, this.propValue.length());
		}
		this.property.append(property);
		this.propValue.append(propValue);
	}

	/**
	 * Callers must pass matching "|"-separated counts in property and propValue, or the two lists
	 * drift apart.
	 */
	public void addStyleProperty(String property, String propValue) {
		if(this.property == null) {
			this.property = new StringBuilder();
			this.propValue = new StringBuilder();
		}
		if(this.property.length() ==0) {
			this.property.append(property);
			this.propValue.append(propValue);
		} else {
			this.property.append("|" + property);
			this.propValue.append("|" + propValue);
		}
	}
	
	public void setMergeState(int mergeState) {
	    this.mergeState = mergeState;
	}

	/**
	 * Sets the referred header, the referred index and the state in one call.
	 */
	public void setMergeState(int mergeRefHeader, int mergeReferIndex, int mergeState) {
		this.mergeReferHeader = mergeRefHeader;
		this.mergeReferIndex = mergeReferIndex;
	    this.mergeState = mergeState;
	}
	
	public int getMergeState() {
	    return mergeState;
	}

	public void setMergeReferHeader(int mergeReferHeader) {
		this.mergeReferHeader = mergeReferHeader;
	}

	public int getMergeReferHeader() {
		return mergeReferHeader;
	}

	public void setMergeReferIndex(int mergeReferIndex) {
		this.mergeReferIndex = mergeReferIndex;
	}

	public int getMergeReferIndex() {
		return mergeReferIndex;
	}
	
	/**
	 * Fills the text only when the given default is non-empty and the cell has no text yet;
	 * existing text is never overwritten.
	 */
	public void setDefaultValue(String defaultValue) {
		if(defaultValue.equals("") || getObjectText().equals("") == false)
			return;
		setObjectText(defaultValue);
	}
	
	/**
	 * Discards earlier accumulated values, so a later calculate adds onto this value. A null
	 * argument throws NullPointerException at toString.
	 */
	public void setCellValue(Object o) {
		valueContainer.clear();
		valueContainer.add(o);
		if(o instanceof Integer) {
			// Integers, longs and doubles keep their numeric type; any other object is stored as
			// its string form.
			cellValue = new Integer(((Integer)o).intValue());
		} else if(o instanceof Long) {
			cellValue = new Long(((Long)o).longValue());
		} else if(o instanceof Double) {
			cellValue = new Double(((Double)o).doubleValue());
		} else {
		    cellValue = new String(o.toString());
		}
		setObjectText(cellValue.toString());
	}

	/**
	 * Returns a new object of the stored type, or null before any value is set.
	 */
	public Object getCellValue() {
		if(cellValue == null)
			return null;
		else if(cellValue instanceof Integer) {
			return new Integer(((Integer)cellValue).intValue());
		} else if(cellValue instanceof Long) {
			return new Long(((Long)cellValue).longValue());
		} else if(cellValue instanceof Double) {
			return new Double(((Double)cellValue).doubleValue());
		} else {
		    return new String(cellValue.toString());
		}
	}
	/**
	 * The first value becomes the start value. Each later value is added using the running total's
	 * type, so calculate(2) then calculate(3) gives 5, and "a" then "b" gives "ab". A value of
	 * another type throws ClassCastException, and int sums wrap on overflow.
	 */
	public void calculate(Object o) {
		valueContainer.add(o);
		if(cellValue == null) {
			Object firstValue = valueContainer.get(0);
			if(firstValue instanceof Integer) {
				cellValue = new Integer(((Integer)firstValue).intValue());
			} else if(firstValue instanceof Long) {
				cellValue = new Long(((Long)firstValue).longValue());
			} else if(firstValue instanceof Double) {
				cellValue = new Double(((Double)firstValue).doubleValue());
			} else {
			    cellValue = new String(firstValue.toString());
			}
		} else {
			if(cellValue instanceof Integer) {
				Integer val = (Integer)cellValue;
				cellValue = val.intValue() + ((Integer)valueContainer.get(valueContainer.size()-1)).intValue();
			} else if(cellValue instanceof Long) {
				Long val = (Long)cellValue;
				cellValue = val + ((Long)valueContainer.get(valueContainer.size()-1)).longValue();
			} else if(cellValue instanceof Double) {
				Double val = (Double)cellValue;
				cellValue = val + ((Double)valueContainer.get(valueContainer.size()-1)).doubleValue();
			} else {
				String temp = (String)cellValue;
				cellValue = temp + (String)valueContainer.get(valueContainer.size()-1);
			}
		}
		setObjectText(cellValue.toString());
	}
	public void reCalculate() {
	}
	public String getScript(int relaX, int relaY, int cellWidth, int cellHeight) {
		String script="";
		return "";
	}

}
