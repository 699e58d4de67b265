/*
 * Holds the style of one document object or table cell as mutable fields. The no-argument
 * constructor fills in defaults, the copy constructor duplicates another style field by field, and
 * setInfo overwrites fields from the attributes of one XML element. setInfo changes a field only
 * when its attribute is present and non-empty, and picks which attributes to read by whether the
 * element is named CellObjectStyle. equals compares every field, and hashCode mixes a subset of
 * them so that equal styles hash alike.
 */
package com.valtator.manager;

public class AIObjectStyle
{
    public int charShape;
    public int paraShape;
    /**
     * Cell styles read all six border values; non-cell styles read only the four side borders, and
     * only when type is 5 or 9.
     */
    public int leftBorder,topBorder,rightBorder,bottomBorder,slashBorder,bslashBorder;
    public int borderShape;
    /**
     * Package-private flags that setInfo sets to true only for a case-insensitive "y" value.
     */
    boolean lineWrap;
    boolean encrypt;
    boolean editable;
    int horMergeCnt;
    int arcSize;
    /**
     * 0 for "top", 2 for "bottom", 1 by default; setInfo leaves any other attribute value
     * unchanged.
     */
    int vertAlign;
    /**
     * Starts at -1; setInfo fills it through AIFunction.getColorValue.
     */
    int fillColor;
    String displayFormat;
    /**
     * Read only for non-cell elements; it decides the default imageZIndex and whether side borders
     * are read.
     */
    int type;
    boolean flip;
    boolean show;
    String binData;
    /**
     * setInfo never reads these fields, so they keep constructor defaults or copied values.
     */
    int resizingHeaderCell;
    int gradient;
    int highLightPlusColorCell;
    boolean textFloat;
    boolean fixedCell;
    int link;
    // start chart appearance
    boolean absoluteURL;
    boolean chartXyInterChange;
    String chartBackgroundImageUrl;
    String imageSource;
    /**
     * Kept as a string; setInfo sets a default from type and then lets an explicit attribute
     * replace it.
     */
    String imageZIndex;
    boolean secondNumberAxisVisible;
    boolean gridlinesVisible;
    String secondNumberAxisRange;
    String seriesItemLabelsVisible;
    String gridlinePaint;
    // end chart appearance
    boolean imgConstRate;
    /**
     * A 3-by-3 grid index, horizontal position times 3 plus vertical, so "right_middle" is 2*3+1 =
     * 7 and the default 4 is center_middle.
     */
    int imgAlign;
    
    public AIObjectStyle()
    {
        // Every string field starts non-null, since equals and hashCode call methods on them
        // without null checks.
        borderShape = 0;
        bslashBorder = slashBorder = 0;
        bottomBorder = rightBorder = topBorder = leftBorder = 0;
        paraShape = charShape = 0;
        editable = encrypt = lineWrap = false;
        horMergeCnt = arcSize = 0;
        vertAlign = 1;
        fillColor = -1;
        displayFormat = "0/";
        type = 0;
        flip = false;
        show = true;
        binData = "";
        absoluteURL = false;
        chartXyInterChange = false;
        chartBackgroundImageUrl = "";
        imageSource = "";
        imageZIndex = "";
        secondNumberAxisVisible = true;
        gridlinesVisible = false;
        secondNumberAxisRange = "";
        seriesItemLabelsVisible = "";
        gridlinePaint = "";
        resizingHeaderCell = 0;
        gradient = 0;
        highLightPlusColorCell = 1;
        fixedCell = false;
        textFloat = false;
        link = 0;
        imgConstRate = false;
        imgAlign = 4;
    }
    
	/**
	 * Copies every field, so the new style equals the source; strings are shared references, which
	 * is harmless because Java strings are immutable.
	 */
	public AIObjectStyle(AIObjectStyle os)
	{
		charShape = os.charShape;
		paraShape = os.paraShape;
		leftBorder = os.leftBorder;
		topBorder = os.topBorder;
		rightBorder = os.rightBorder;
		bottomBorder = os.bottomBorder;
		slashBorder = os.slashBorder;
		bslashBorder = os.bslashBorder;
		borderShape = os.borderShape;
		lineWrap = os.lineWrap;
		encrypt = os.encrypt;
		editable = os.editable;
		arcSize = os.arcSize;
		horMergeCnt = os.horMergeCnt;
		vertAlign = os.vertAlign;
		fillColor = os.fillColor;
		displayFormat = os.displayFormat;
		type = os.type;
		flip = os.flip;
		show = os.show;
		binData = os.binData;
            
        absoluteURL = os.absoluteURL;
        chartXyInterChange = os.chartXyInterChange;
        chartBackgroundImageUrl = os.chartBackgroundImageUrl;
        imageSource = os.imageSource;
        imageZIndex = os.imageZIndex;
        secondNumberAxisVisible = os.secondNumberAxisVisible;
        gridlinesVisible = os.gridlinesVisible;
        secondNumberAxisRange = os.secondNumberAxisRange;
        seriesItemLabelsVisible = os.seriesItemLabelsVisible;
        gridlinePaint = os.gridlinePaint;
        gradient = os.gradient;
        resizingHeaderCell = os.resizingHeaderCell;
        highLightPlusColorCell = os.highLightPlusColorCell;
        textFloat = os.textFloat;
        fixedCell = os.fixedCell;
        link = os.link;
        
        imgConstRate = os.imgConstRate;
        imgAlign = os.imgAlign;
	}
    
	public int getCharShape()
	{
		return charShape;
	}
	public void setCharShape(int v)
	{
		charShape = v;
	}
	
    public int getParaShape()
	{
		return paraShape;
	}
    public void setParaShape(int v)
	{
		paraShape = v;
	}
	
	/**
	 * The BorderShape accessors read and write the per-side border fields, not borderShape.
	 */
	public int getLeftBorderShape()
	{
		return leftBorder;
	}
	public void setLeftBorderShape(int s)
	{
		leftBorder = s;
	}
	
	public int getTopBorderShape()
	{
		return topBorder;
	}
	public void setTopBorderShape(int s)
	{
		topBorder = s;
	}
	
	public int getRightBorderShape()
	{
		return rightBorder;
	}
	public void setRightBorderShape(int s)
	{
		rightBorder = s;
	}
	
	public int getBottomBorderShape()
	{
		return bottomBorder;
	}
	public void setBottomBorderShape(int s)
	{
		bottomBorder = s;
	}
    
    public int getFillColor()
    {
        return fillColor;
    }
    public void setFillColor(int c)
    {
        fillColor = c;
    }
    
    public int getVertAlign()
    {
        return vertAlign;
    }
    public void setVertAlign(int va)
    {
        vertAlign = va;
    }
	
	public void setShow(boolean b)
	{
		show = b;
	}

	@Override
	public boolean equals(Object obj)
	{
	    // Identity short-circuits first; a non-AIObjectStyle argument, including null, fails
	    // instanceof and leaves the result false.
	    boolean bIsIdentical = false;

	     if( this == obj )
	    	 bIsIdentical = true;
	     else if( obj instanceof AIObjectStyle )
	     {
	      	 AIObjectStyle pObjStyle = (AIObjectStyle)obj;
	      	 
	         // The && chain stops at the first differing field, and it calls equals on this
	         // object's string fields, so those must be non-null.
	         bIsIdentical =
	   		charShape == pObjStyle.charShape &&
	   		paraShape == pObjStyle.paraShape &&
	   		leftBorder == pObjStyle.leftBorder &&
	   		topBorder == pObjStyle.topBorder &&
	   		rightBorder== pObjStyle.rightBorder &&
	   		bottomBorder == pObjStyle.bottomBorder &&
	   		slashBorder == pObjStyle.slashBorder &&
	   		bslashBorder == pObjStyle.bslashBorder &&
	   		borderShape == pObjStyle.borderShape &&
	   		lineWrap== pObjStyle.lineWrap &&
	   		encrypt == pObjStyle.encrypt &&
	   		editable == pObjStyle.editable &&
	   		binData.equals(pObjStyle.binData) &&
	   		arcSize == pObjStyle.arcSize &&
	   		horMergeCnt == pObjStyle.horMergeCnt &&
	   		vertAlign == pObjStyle.vertAlign &&
	   		fillColor == pObjStyle.fillColor &&
	   		type == pObjStyle.type &&
               displayFormat.equals(pObjStyle.displayFormat) &&
	   		flip == pObjStyle.flip &&
	   		show == pObjStyle.show &&
            absoluteURL == pObjStyle.absoluteURL &&
            chartXyInterChange == pObjStyle.chartXyInterChange &&
            chartBackgroundImageUrl.equals(pObjStyle.chartBackgroundImageUrl) &&
            imageSource.equals(pObjStyle.imageSource) &&
            imageZIndex.equals(pObjStyle.imageZIndex) &&
            secondNumberAxisVisible == pObjStyle.secondNumberAxisVisible &&
            seriesItemLabelsVisible.equals(pObjStyle.seriesItemLabelsVisible) &&
            secondNumberAxisRange.equals(pObjStyle.secondNumberAxisRange) &&
            gridlinesVisible == pObjStyle.gridlinesVisible &&
            gridlinePaint.equals(pObjStyle.gridlinePaint) &&
            gradient == pObjStyle.gradient && 
            resizingHeaderCell == pObjStyle.resizingHeaderCell &&
            link == pObjStyle.link &&
            highLightPlusColorCell == pObjStyle.highLightPlusColorCell && 
            textFloat == pObjStyle.textFloat && 
            fixedCell == pObjStyle.fixedCell && 
            imgConstRate == pObjStyle.imgConstRate && 
            imgAlign == pObjStyle.imgAlign;
	   	}

	    return bIsIdentical;
	}

	/**
	 * Uses a subset of the fields compared by equals, so equal styles give equal hash codes.
	 */
	@Override
	public int hashCode()
	{
		// Example with charShape 1, paraShape 2 and type 3: 1*31+2 = 33, then 33*31+3 = 1026, and
		// the remaining fields continue the same way; int overflow simply wraps.
		int h = charShape;
		h = h * 31 + paraShape;
		h = h * 31 + type;
		h = h * 31 + fillColor;
		h = h * 31 + borderShape;
		h = h * 31 + binData.hashCode();
		h = h * 31 + displayFormat.hashCode();
		h = h * 31 + imageSource.hashCode();
		return h;
	}
	
	/**
	 * Returns the element's name attribute unchanged; the style fields are updated in place, so
	 * one style can absorb attributes from several elements in turn.
	 */
	public String setInfo(AIXmlStruct pStruct)
	{
		String v, name;
		
		name = pStruct.getAttribValue("name");

		v = pStruct.getAttribValue("charShape");
		// Integer.parseInt throws NumberFormatException on non-numeric text, leaving any fields
		// assigned before it already changed.
		if(v!= null && v.length() != 0)
			charShape = Integer.parseInt(v);
		
		v = pStruct.getAttribValue("paraShape");
		if(v!= null && v.length() != 0)
			paraShape = Integer.parseInt(v);
        
        v = pStruct.getAttribValue("displayFormat");
        if(v != null && v.length() != 0)
            displayFormat = v;
        
        v = pStruct.getAttribValue("vertAlign");
        if(v != null && v.length() != 0)
        {
            // compareToIgnoreCase returning 0 means a case-insensitive match, so "TOP" also gives
            // 0; a value such as "middle" keeps the current vertAlign.
            if(v.compareToIgnoreCase("top") == 0)
                vertAlign = 0;
            else if(v.compareToIgnoreCase("bottom") == 0)
                vertAlign = 2;
        }
        
        v = pStruct.getAttribValue("fillColor");
        if(v != null && v.length() != 0)
        {
            fillColor = AIFunction.getColorValue(v);
        }

        v = pStruct.getAttribValue("lineWrap");
        if(v != null && v.length() != 0)
        {
            // Any non-empty value other than "y" or "Y" sets the flag to false, so an attribute
            // can switch a copied true back off.
            lineWrap = v.compareToIgnoreCase("y") == 0;
        }
        
        v = pStruct.getAttribValue("encrypt");
        if(v != null && v.length() != 0)
        {
            encrypt = v.compareToIgnoreCase("y") == 0;
        }
        
        v = pStruct.getAttribValue("editable");
        if(v != null && v.length() != 0)
        {
            editable = v.compareToIgnoreCase("y") == 0;
        }
        
        v = pStruct.getAttribValue("show");
        if(v != null && v.length() != 0)
        {
            show = v.compareToIgnoreCase("n") != 0; // 'n' 일때만 안보임처리 한다.
        }
        
		// The element-name check is case-sensitive, unlike the attribute value checks.
		if(pStruct.getElementName().compareTo("CellObjectStyle") == 0)
		{			
			v = pStruct.getAttribValue("leftBorder");
			if(v!= null && v.length() != 0)
				leftBorder = Integer.parseInt(v);		
			v = pStruct.getAttribValue("topBorder");
			if(v!= null && v.length() != 0)
				topBorder = Integer.parseInt(v);
			v = pStruct.getAttribValue("rightBorder");
			if(v!= null && v.length() != 0)
				rightBorder = Integer.parseInt(v);		
			v = pStruct.getAttribValue("bottomBorder");
			if(v!= null && v.length() != 0)
				bottomBorder = Integer.parseInt(v);
			v = pStruct.getAttribValue("slashBorder");
			if(v!= null && v.length() != 0)
				slashBorder = Integer.parseInt(v);		
			v = pStruct.getAttribValue("bslashBorder");
			if(v!= null && v.length() != 0)
				bslashBorder = Integer.parseInt(v);
			v = pStruct.getAttribValue("horMergeCnt");
			if(v!= null && v.length() != 0)
				horMergeCnt = Integer.parseInt(v);
		}
        else
		{
			// Non-cell objects: type, shape, image and flip attributes are read here instead of
			// the cell borders.
			v = pStruct.getAttribValue("borderShape");
			if(v!= null && v.length() != 0)
				borderShape = Integer.parseInt(v);
            
			v = pStruct.getAttribValue("type");
			if(v!= null && v.length() != 0)
				type = Integer.parseInt(v);
		
			v = pStruct.getAttribValue("arcSize");
			if(v!= null && v.length() != 0)
				arcSize = Integer.parseInt(v);			

			// The attribute is named "slash" but it sets flip.
			v = pStruct.getAttribValue("slash");
			if(v!= null && v.length() != 0)
				flip = v.compareToIgnoreCase("y") == 0;			
            
            v = pStruct.getAttribValue("binData");
            if(v!= null && v.length() != 0)
                binData = v;
            
            v = pStruct.getAttribValue("imgAbsoluteURL");
            if(v != null && v.length() != 0)
                absoluteURL = v.compareToIgnoreCase("y") == 0;
            
            v = pStruct.getAttribValue("imgConstRate");
            if(v != null && v.length() != 0)
                imgConstRate = v.compareToIgnoreCase("y") == 0;
            
            v = pStruct.getAttribValue("imgAlign");
            if(v != null && v.length() != 0)
            {
            	// These matches are case-sensitive, and an unrecognised non-empty value resets
            	// imgAlign to 4 rather than keeping the old value.
            	if(v.equals("left_top"))
            		imgAlign = 0;
            	else if(v.equals("left_middle"))
            		imgAlign = 1;
            	else if(v.equals("left_bottom"))
            		imgAlign = 2;
            	else if(v.equals("center_top"))
            		imgAlign = 3;
            	else if(v.equals("center_middle"))
            		imgAlign = 4;
            	else if(v.equals("center_bottom"))
            		imgAlign = 5;
            	else if(v.equals("right_top"))
            		imgAlign = 6;
            	else if(v.equals("right_middle"))
            		imgAlign = 7;
            	else if(v.equals("right_bottom"))
            		imgAlign = 8;
            	else
            		imgAlign = 4;
            }
            
            // these object types also read their own borders
            if(type == 5 || type == 9)
            {
                // type was parsed a few lines above in this branch; if the attribute is absent,
                // the type already held by the object decides this check.
                v = pStruct.getAttribValue("leftBorder");
                if(v!= null && v.length() != 0)
                    leftBorder = Integer.parseInt(v);		
                v = pStruct.getAttribValue("topBorder");
                if(v!= null && v.length() != 0)
                    topBorder = Integer.parseInt(v);
                v = pStruct.getAttribValue("rightBorder");
                if(v!= null && v.length() != 0)
                    rightBorder = Integer.parseInt(v);		
                v = pStruct.getAttribValue("bottomBorder");
                if(v!= null && v.length() != 0)
                    bottomBorder = Integer.parseInt(v);
            }
        }
        
        // default stacking order by object type; an explicit imageZIndex overrides it
        if(type == 0)
            imageZIndex = "0";
        else
        {
            // Example: type 6 gives "20"; type 8 or anything above 9 falls to "0". Cell elements
            // never read type, so they get the default for the type they already hold.
            if(type == 1 || type == 2 ||
               type == 3 || type == 4)
                imageZIndex = "40";
            else if(type == 5)
                imageZIndex = "10";
            else if(type == 6)
                imageZIndex = "20";
            else if(type == 7)
                imageZIndex = "30";
            else if(type == 9)
                imageZIndex = "-9";
            else
                imageZIndex = "0";
        }
        
        // Read after the type-based default so that an explicit value wins; without it, every call
        // resets imageZIndex from type.
        v = pStruct.getAttribValue("imageZIndex");
        if(v != null && v.length() != 0)
        {
            imageZIndex = v;
        }
        
        // Read for both cell and non-cell elements.
        v = pStruct.getAttribValue("imageSource");
        if(v != null && v.length() != 0)
        {
            imageSource = v;
        }
		return name;
	}
}
