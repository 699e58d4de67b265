/*
 * Holds a paragraph as a list of TextRun pieces, together with alignment, width, line spacing and
 * spacing before and after. The copy constructor gives the copy its own list of copied runs, so
 * editing the copy's runs leaves the original alone. addRun and addRuns, by contrast, store the
 * caller's run objects, and getRuns hands out the live list.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;

public final class Paragraph {
	protected boolean enabled = false;
	protected int align = 0;
	protected float baseWidth = 0.0F;
	protected float lineSpacing = 1.4F;
	protected float spacingBefore = 0.0F;
	protected float spacingAfter = 0.0F;
	protected List<TextRun> runs = new ArrayList();

	public Paragraph() {
	}

	public Paragraph(Paragraph other) {
		this.enabled = other.enabled;
		this.align = other.align;
		this.baseWidth = other.baseWidth;
		this.lineSpacing = other.lineSpacing;
		this.spacingBefore = other.spacingBefore;
		this.spacingAfter = other.spacingAfter;
		this.runs = new ArrayList();

		int len = other.runs.size();

		for (int ix = 0; ix < len; ix++)
			this.runs.add(new TextRun(other.runs.get(ix)));
	}

	public final int size() {
		return this.runs.size();
	}

	public final String getText() {
		StringBuilder builder = new StringBuilder();

		for (TextRun run : this.runs) {
			builder.append(run.getText());
		}

		return builder.toString();
	}

	/**
	 * With accurate set, the width is multiplied by line spacing on either branch of the WYSIWYG
	 * lookup (10 × 1.4 = 14); otherwise baseWidth is returned as is.
	 */
	public final float getWidth(boolean isAccurate) {
		if (isAccurate) {
			Object obj;

			return (obj = AIScriptManager.aiProps.getProperties("WYSIWYG")) != null
					? this.baseWidth * this.lineSpacing
					: this.baseWidth * this.lineSpacing;
		}

		return this.baseWidth;
	}

	public final void addRuns(List<TextRun> list) {
		this.runs.addAll(list);
	}

	public final List<TextRun> getRuns() {
		return this.runs;
	}

	public final void addRun(TextRun run) {
		this.runs.add(run);
	}

	public final TextRun getRun(int index) {
		return this.runs.get(index);
	}

	public final void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final float getSpacingBefore() {
		return this.spacingBefore;
	}

	public final float getSpacingAfter() {
		return this.spacingAfter;
	}
}
