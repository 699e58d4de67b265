/*
 * Holds display style values with built-in defaults; readAttributes overwrites each one only when
 * its attribute is present and non-empty.
 */
package com.valtator.manager;

public final class StyleSettings {
	protected int margin = 3;
	protected String borderColor = "#cc00ff";
	protected String wijmoTheme = "arctic";
	protected String contextFontName = "돋움";
	protected String contextFontSize = "11pt";

	public final void readAttributes(AIXmlStruct attrs) {
		String value = attrs.getAttribValue("margin");

		if ((value != null) && (value.length() != 0)) {
			// A non-numeric margin throws NumberFormatException before any other attribute is
			// read, so no field changes.
			this.margin = Integer.parseInt(value);
		}
		value = attrs.getAttribValue("borderColor");

		if ((value != null) && (value.length() != 0)) {
			this.borderColor = value;
		}
		value = attrs.getAttribValue("wijmoTheme");

		if ((value != null) && (value.length() != 0)) {
			this.wijmoTheme = value;
		}
		value = attrs.getAttribValue("contextFontName");

		if ((value != null) && (value.length() != 0)) {
			this.contextFontName = value;
		}
		value = attrs.getAttribValue("contextFontSize");

		if ((value != null) && (value.length() != 0))
			this.contextFontSize = value;
	}
}
