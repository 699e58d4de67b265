/*
 * Holds one piece of text with a style number, a width and a line index that starts at -1; the
 * copy constructor copies all four fields and appendText concatenates onto the current text.
 */
package com.valtator.manager;

public final class TextRun {
	protected int style = 0;
	protected String text = "";
	protected float width = 0.0F;
	public int lineIndex = -1;

	public TextRun() {
	}

	public TextRun(TextRun other) {
		this.style = other.style;
		this.text = other.text;
		this.width = other.width;
		this.lineIndex = other.lineIndex;
	}

	public final int getStyle() {
		return this.style;
	}

	public final void setStyle(int newStyle) {
		this.style = newStyle;
	}

	public final String getText() {
		return this.text;
	}

	public final void setText(String newText) {
		this.text = newText;
	}

	public final void appendText(String addedText) {
		this.text += addedText;
	}
}
