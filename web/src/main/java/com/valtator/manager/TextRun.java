/*
 * Holds one piece of text together with a style code, a spacing value and a background color;
 * TextParagraph joins these pieces in order.
 */
package com.valtator.manager;

//한개의 라인을 구성하고 있는 문자열 속성 묶음
public final class TextRun {
	protected String text;
    protected int style;
    
    protected float spacing;
    protected int backColor = -1;
    
    public TextRun() {
        text = "";
        style = 0;
        spacing = 0;
    }
    
    /**
     * The copy takes text, style and spacing. backColor is not copied and keeps its field default
     * of -1.
     */
    public TextRun(TextRun from) {
        style = from.style;
        text = from.text;
        spacing = from.spacing;
    }
    
    public final int getStyle() {
        return (style);
    }
    public final void setStyle(int style) {
        this.style = style;
    }
    
    public final String getText() {
        return (text);
    }
    
    public final void setText( String text) {
        this.text = text;
    }
    
    public final void appendText( String textExtra) {
        // Each call concatenates into a new String held in text.
        text += textExtra;
    }
}
