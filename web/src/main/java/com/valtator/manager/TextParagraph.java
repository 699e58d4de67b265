/*
 * Represents a paragraph as an ordered list of text runs plus layout values: wrapping, alignment,
 * offset, indent, width and line spacing. getText joins the runs' text in list order. The copy
 * constructor builds a new TextRun for each source run, so later setStyle or setText calls on the
 * copy's runs leave the source's runs unchanged.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;

//문단
public final class TextParagraph {
    protected boolean wrapped;
    protected int align;	//가로 문단 정렬
    protected float offset;
    protected float width;	//문자열의 출력 길이
    
    protected float indent;
    protected float lineSpacing; //라인간 거리

    protected List<TextRun> runs;

    public TextParagraph() {
        wrapped = false;
        // Line spacing defaults to 1.4 and acts as a multiplier on width in getWidth.
        lineSpacing = 1.4f;	//라인간 기본 거리
        align = 0;
        offset = 0;
        indent = 0;
        width = 0f;
        runs = new ArrayList<TextRun>();
    }
    public TextParagraph(TextParagraph from) {
        wrapped = from.wrapped;
        align = from.align;
        width = from.width;
        indent = from.indent;
        lineSpacing = from.lineSpacing;
        offset = from.offset;
        runs = new ArrayList<TextRun>();

        int runCount = from.runs.size();
        for ( int loop = 0;  loop < runCount;  loop++) {
            // Each run is rebuilt through the TextRun copy constructor rather than shared.
            runs.add( new TextRun( from.runs.get( loop)));
        }
    }
    
    public final int getRunCount() {
        return (runs.size());
    }
    public final String getText()
    {
    	StringBuilder b = new StringBuilder();
    	for (TextRun r : runs) {
			b.append(r.getText());
		}
    	return b.toString();    	
    }
    
	/**
	 * When lineSpcae is true, the result is width times lineSpacing, for example 10 × 1.4 = 14;
	 * otherwise it is the raw width.
	 */
	public final float getWidth(boolean lineSpcae) {
		if (lineSpcae) {
			if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
				return (width * lineSpacing);
			}
			else {
				return (width * lineSpacing);
			}
		}
		else
			return width;
	}

	
    public final void addRuns( List<TextRun> additionalRuns) {
        // The runs are appended in order; the run objects themselves are shared with the caller's
        // list, not copied.
        runs.addAll( additionalRuns);
    }
    
    public final List<TextRun> getRuns() {
    	// This returns the live list, so changes made through it change the paragraph.
    	return runs;
    }
    
    public final void addRun(TextRun run) {
        runs.add( run);
    }
    
    public final TextRun getRun( int index) {
        return (runs.get( index));
    }
    
    public final void setWrapped( boolean wrapped) {
        this.wrapped = wrapped;
    }
    
    public final boolean isWrapped() {
        return (wrapped);
    }
    
    public final float getIndent() {
    	return indent;
    }
    
    public final float getOffset() {
    	return offset;
    }
}
