/*
 * Holds the texts, key name and visibility and enabled flags of one label as package-visible
 * fields; both flags start false.
 */
package com.valtator.manager;

public final class LabelEntry {

	protected String labelText;
	protected String valueText;
	protected String sourceText;
	protected String formatText;
	protected String unitText;
	protected String keyName;
	protected boolean visible	= false;
	protected boolean enabled	= false;

}
