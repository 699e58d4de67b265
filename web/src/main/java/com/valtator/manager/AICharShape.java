/*
 * Describes character formatting: font face index, height, colour, bold, italic, underline,
 * background colour, a useHeight flag and a script value. setInfo fills the fields from XML
 * attributes. equals and hashCode compare every field except background colour. getDifferenceFlag
 * compares background colour but not useHeight, so each check uses a different field set.
 */
package com.valtator.manager;

public class AICharShape 
{
	int fontface;
	int height;
	int fontColor;
	boolean italic;
	boolean bold;
	boolean underline;
	
	int fontBkColor;
	boolean useHeight;
	int fontScript;
	
	public AICharShape() {
		this.fontColor = 0;
		this.fontface = 0;
		this.underline = false;
		this.bold = false;
		this.italic = false;
		this.fontBkColor = 0xFFFFFFFF;		
		this.useHeight = false;
		this.fontScript = 0;
		// A new shape has height 11 with no bold, italic or underline.
		this.height = 11;
	}
	
	public AICharShape(AICharShape acs) {
		this.fontface = acs.fontface;
		this.height = acs.height;
		this.fontColor = acs.fontColor;
		this.italic = acs.italic;
		this.bold = acs.bold;
		this.underline = acs.underline;
		this.fontBkColor = acs.fontBkColor;		
		this.useHeight = acs.useHeight;
		this.fontScript = acs.fontScript;		
	}
	
	/**
	 * Shapes that differ only in fontBkColor are equal, so as hash keys they stand for one entry.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj instanceof AICharShape) {
			AICharShape ocs = (AICharShape)obj;
			if( this.fontface == ocs.fontface 		&& this.height == ocs.height 	&& 
					  this.fontColor == ocs.fontColor 	&&
					  this.italic == ocs.italic 		&&
					  this.bold == ocs.bold 			&&
					  this.underline == ocs.underline	&&
					  this.useHeight == ocs.useHeight	&&
					  this.fontScript == ocs.fontScript) return true;			
		}
		return false;
	}
	
	/**
	 * Uses the same fields as equals, so equal shapes always hash alike.
	 */
	@Override
	public int hashCode() {
		int h = fontface;
		h = 31 * h + height;
		h = 31 * h + fontColor;
		h = 31 * h + (italic ? 1 : 0);
		h = 31 * h + (bold ? 1 : 0);
		h = 31 * h + (underline ? 1 : 0);
		h = 31 * h + (useHeight ? 1 : 0);
		h = 31 * h + fontScript;
		return h;
	}
	
	/**
	 * Each differing field sets its own bit. Height and bold both differing gives 0x02 | 0x08 =
	 * 0x0A, and identical shapes give 0. A difference in useHeight alone gives 0.
	 */
	public int getDifferenceFlag(AICharShape ocs) {
		int flag = 0;
		if(this.fontface != ocs.fontface) flag |= 0x01;
		if(this.height != ocs.height) flag |= 0x02;
		if(this.fontColor != ocs.fontColor) flag |= 0x04;
		if(this.bold != ocs.bold) flag |= 0x08;
		if(this.italic != ocs.italic) flag |= 0x10;
		if(this.underline != ocs.underline) flag |= 0x20;
		if(this.fontBkColor != ocs.fontBkColor) flag |= 0x40;
		if(this.fontScript != ocs.fontScript) flag |= 0x80;
		return flag;
	}

	public boolean getItalic() {
		return this.italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean getBold() {
		return this.bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean getUnderline() {
		return this.underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public int getFontFace() {
		return this.fontface;
	}

	public void setFontFace(int fontface) {
		this.fontface = fontface;
	}

	public int getHeight() {
		return this.height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFontColor() {
		return this.fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public int getFontScript() {
		return this.fontScript;
	}

	public void setFontScript(int fontScript) {
		this.fontScript = fontScript;
	}
	
	/**
	 * Bold adds 1, italic 2 and underline 4, but underline counts only when bUnderline is false. A
	 * bold, underlined shape gives 5 for false and 1 for true.
	 */
	public int getStyle(boolean bUnderline) {
		int Style = 0;
		
		if(this.bold) Style |= 1;
		if(this.italic) Style |= 2;
		if(!bUnderline && this.underline) Style |= 4;
		return Style;
	}
	
	/**
	 * Only non-empty attributes overwrite fields. "y" in either case means true, and any other
	 * text means false. fontScript and fontBkColor are never read here, and a non-numeric fontFace
	 * or height throws NumberFormatException.
	 */
	public void setInfo(AIXmlStruct cs) {
		String value;
		if(((value = cs.getAttribValue("fontFace")) != null) && value.length() != 0) this.fontface = Integer.parseInt(value);
		if(((value = cs.getAttribValue("height")) != null) && value.length() != 0) this.height = Integer.parseInt(value);
		if(((value = cs.getAttribValue("fontColor")) != null) && value.length() != 0) this.fontColor = AIFunction.getColorValue(value);
		if(((value = cs.getAttribValue("bold")) != null) && value.length() != 0) this.bold = value.compareToIgnoreCase("y") == 0 ? true : false;
		if(((value = cs.getAttribValue("underline")) != null) && value.length() != 0) this.underline = value.compareToIgnoreCase("y") == 0 ? true : false;
		if(((value = cs.getAttribValue("italic")) != null) && value.length() != 0) this.italic = value.compareToIgnoreCase("y") == 0 ? true : false;
		if(((value = cs.getAttribValue("useHeight")) != null) && value.length() != 0) this.useHeight = value.compareToIgnoreCase("y") == 0 ? true : false;
	}
}
