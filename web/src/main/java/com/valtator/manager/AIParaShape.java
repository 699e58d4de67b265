/*
 * Describes how a paragraph is laid out: alignment, wrap mode, line spacing, four margins and
 * rotation. It starts from defaults or a copy of another shape, and setInfo overwrites fields from
 * XML attributes. equals compares all eight fields, so copies compare equal until one is changed.
 */
package com.valtator.manager;

import java.util.Vector;

public class AIParaShape {
	public int wordWrap;
	public int lineSpacing;
	int leftMargin;
	int rightMargin;
	int topMargin;
	int bottomMargin;
	int align;
 	int rotation;

	public AIParaShape(AIParaShape ps) {
    	align = ps.align;
		wordWrap = ps.wordWrap;
		lineSpacing = ps.lineSpacing;
		leftMargin = ps.leftMargin;
		rightMargin = ps.rightMargin;
		topMargin = ps.topMargin;
		bottomMargin = ps.bottomMargin;
		rotation = ps.rotation;
    }
	public AIParaShape() {
		wordWrap = 0;
		align = 0;
		// Defaults are left-aligned, wrap mode 0, line spacing 140 and margins of 2.
		lineSpacing = 140;
		leftMargin = rightMargin = topMargin = bottomMargin = 2;
		rotation = 0;
    }
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o instanceof AIParaShape) {
			AIParaShape ps = (AIParaShape)o;
			return align == ps.align && wordWrap == ps.wordWrap && lineSpacing == ps.lineSpacing
				&& leftMargin == ps.leftMargin && rightMargin == ps.rightMargin
				&& topMargin == ps.topMargin && bottomMargin == ps.bottomMargin && rotation == ps.rotation;
		}
		return false;
	}
	public int getAlign() {
		return align;
	}
	public int getLeftMargin() {
		return leftMargin;
	}
	public int getRightMargin() {
		return rightMargin;
	}
	public int getTopMargin() {
		return topMargin;
	}
	public int getBottomMargin() {
		return bottomMargin;
	}
	public void setAlign(int align) {
		this.align = align;
	}
	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}
	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}
	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}
	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}
	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	/**
	 * Each attribute is applied only when it is present and non-empty. An unrecognised align or
	 * wordWrap word leaves the current value in place.
	 */
	public void setInfo(AIXmlStruct struct) {
		String str;
		if( (str = struct.getAttribValue("align")) != null && str.length() != 0 )
		{
			// Align codes are 0 for left, 1 for center and 2 for right, matched without regard to
			// case.
			if( str.compareToIgnoreCase("left") == 0 )
				align = 0;
			else if( str.compareToIgnoreCase("center") == 0 )
				align = 1;
			else if( str.compareToIgnoreCase("right") == 0 )
				align = 2;
		}

		if( (str = struct.getAttribValue("wordWrap")) != null && str.length() != 0 )
		{
			// Only "xl" (2) and "tr" (1) change the wrap mode; nothing here sets it back to 0.
			if(str.compareToIgnoreCase("xl") == 0)
				wordWrap = 2;
			else if(str.compareToIgnoreCase("tr") == 0)
				wordWrap = 1;
		}
		if( (str = struct.getAttribValue("margin")) != null && str.length() != 0 )
		{
			Vector vt = new Vector();
			// Margins are comma-separated in the order left, top, right, bottom. Fewer than four
			// items, or a non-numeric one, throws.
			AIFunction.tokenizer(str, 0, str.length(), vt, ",", "", "", "", "", true);
			leftMargin = Integer.parseInt((String)vt.get(0));
			topMargin = Integer.parseInt((String)vt.get(1));
			rightMargin = Integer.parseInt((String)vt.get(2));
			bottomMargin = Integer.parseInt((String)vt.get(3));
		}
		if( (str = struct.getAttribValue("lineSpacing")) != null && str.length() != 0 )
		{
			// The value must be a plain integer; anything else makes parseInt throw and leaves the
			// spacing unchanged.
			lineSpacing = Integer.parseInt(str);
		}
	}
}
