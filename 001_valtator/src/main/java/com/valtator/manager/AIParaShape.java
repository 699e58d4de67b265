/*
 * Holds one paragraph's layout settings as plain ints: an alignment code, a word-wrap code, line
 * spacing, four margins and a rotation. An instance starts from fixed defaults or as a copy of
 * another. setInfo then overwrites only the fields whose XML attribute is present and non-empty,
 * so a copied shape plus setInfo layers one element's overrides on top of an inherited shape.
 * equals treats two shapes as equal when all eight fields match.
 */
package com.valtator.manager;

import java.util.Vector;

public class AIParaShape {
	int align;
	public int wordWrap;
	public int lineSpacing;
	int leftMargin;
	int rightMargin;
	int topMargin;
	int bottomMargin;
	int rotation;
	
	/**
	 * Starting values used when no attribute overrides them: line spacing 140 and a margin of 2 on
	 * every side, with align and wordWrap at 0, a code that setInfo never assigns from text.
	 */
	public AIParaShape()
	{
		align = 0;
		wordWrap = 0;
		lineSpacing = 140;
		leftMargin = 2;
		rightMargin = 2;
		topMargin = 2;
		bottomMargin = 2;
		rotation = 0;
	}
	/**
	 * Copies all eight fields, so changes to the copy do not affect the source shape.
	 */
	public AIParaShape(AIParaShape other)
	{
		align = other.align;
		wordWrap = other.wordWrap;
		lineSpacing = other.lineSpacing;
		leftMargin = other.leftMargin;
		rightMargin = other.rightMargin;
		topMargin = other.topMargin;
		bottomMargin = other.bottomMargin;
		rotation = other.rotation;
	}
	/**
	 * Compares every layout field, including rotation, which has no getter or setter of its own.
	 */
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (!(o instanceof AIParaShape))
			return false;

		AIParaShape pt = (AIParaShape)o;
		if (align == pt.align 
				&& wordWrap == pt.wordWrap
				&& lineSpacing == pt.lineSpacing
				&& leftMargin == pt.leftMargin
				&& rightMargin == pt.rightMargin
				&& topMargin == pt.topMargin
				&& bottomMargin == pt.bottomMargin
				&& rotation == pt.rotation)
		{
			return true;
		}
	
		return false;
	}
	public int getAlign()
	{
		return align;
	}

	public int getLeftMargin()
	{
		return leftMargin;
	}

	public int getRightMargin()
	{
		return rightMargin;
	}

	public int getTopMargin()
	{
		return topMargin;
	}

	public int getBottomMargin()
	{
		return bottomMargin;
	}

	public void setAlign(int align)
	{
		this.align = align;
	}

	public void setRightMargin(int rightMargin)
	{
		this.rightMargin = rightMargin;
	}

	public void setLeftMargin(int leftMargin)
	{
		this.leftMargin = leftMargin;
	}

	public void setTopMargin(int topMargin)
	{
		this.topMargin = topMargin;
	}

	public void setBottomMargin(int bottomMargin)
	{
		this.bottomMargin = bottomMargin;
	}

	public void setLineSpacing(int lineSpacing)
	{
		this.lineSpacing = lineSpacing;
	}

	public void setInfo(AIXmlStruct xml)
	{
		String attr;
		// Only "center" (1) and "right" (2) are recognised, ignoring case; any other non-empty
		// value such as "left" leaves align unchanged instead of resetting it to 0.
		attr = xml.getAttribValue("align");
		if (attr != null && attr.length() != 0)
		{
			if (attr.compareToIgnoreCase("center") == 0)
			{
				align = 1;
			}
			else if (attr.compareToIgnoreCase("right") == 0)
			{
				align = 2;
			}
		}
		attr = xml.getAttribValue("wordWrap");
		if (attr != null && attr.length() != 0)
		{
			// "xl" maps to 2 and "tr" to 1, ignoring case; any other value keeps the current
			// wordWrap.
			if (attr.compareToIgnoreCase("xl") == 0)
			{
				wordWrap = 2;
			}
			else if (attr.compareToIgnoreCase("tr") == 0)
			{
				wordWrap = 1;
			}
		}
		attr = xml.getAttribValue("margin");
		if (attr != null && attr.length() != 0)
		{
			Vector <String> ob = new Vector <String> ();
			// The first four tokens are read in left, top, right, bottom order, so tokens
			// "3","4","5","6" give left 3, top 4, right 5 and bottom 6.
			AIFunction.tokenizer(attr, 0, attr.length(), ob, ",", "", "", "", "", true);
			// Fewer than four tokens make Vector.get throw ArrayIndexOutOfBoundsException, and a
			// non-numeric token makes parseInt throw NumberFormatException; either one leaves the
			// align and wordWrap already set and the rest unchanged.
			leftMargin = Integer.parseInt((String)ob.get(0));
			topMargin = Integer.parseInt((String)ob.get(1));
			rightMargin = Integer.parseInt((String)ob.get(2));
			bottomMargin = Integer.parseInt((String)ob.get(3));
		}
		attr = xml.getAttribValue("lineSpacing");
		if (attr != null && attr.length() != 0)
		{
			// A non-numeric value throws NumberFormatException out of setInfo, so rotation is then
			// not read.
			lineSpacing = Integer.parseInt(attr);
		}
		attr = xml.getAttribValue("rotation");
		if (attr != null && attr.length() != 0)
		{
			rotation = Integer.parseInt(attr);
		}
	}
}
