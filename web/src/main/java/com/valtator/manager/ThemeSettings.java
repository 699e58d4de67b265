/*
 * Holds theme values with built-in defaults: margin, border color, Wijmo theme name, and context
 * font name and size. readAttributes overrides each one from an XML config's attributes.
 */
package com.valtator.manager;

public final class ThemeSettings {
    protected int margin = 3;
    protected String borderColor = "#cc00ff";
    protected String wijmoTheme = "arctic";
	protected String contextFontName = "돋움";
	protected String contextFontSize = "11pt";

	public final void readAttributes(AIXmlStruct config) {
        String value;

        // Each attribute replaces the current value only when it is present and non-empty; missing
        // or empty attributes keep earlier values. A non-numeric margin makes Integer.parseInt
        // throw NumberFormatException.
        value = config.getAttribValue("margin");
        if (value != null && value.length() != 0) {
            margin = Integer.parseInt(value);
        }
        value = config.getAttribValue("borderColor");
        if (value != null && value.length() != 0) {
            borderColor = value;
        }
        value = config.getAttribValue("wijmoTheme");
        if (value != null && value.length() != 0) {
            wijmoTheme = value;
        }
        value = config.getAttribValue("contextFontName");
        if (value != null && value.length() != 0) {
        	contextFontName = value;
        }
        value = config.getAttribValue("contextFontSize");
        if (value != null && value.length() != 0) {
        	contextFontSize = value;
        }
    }
}
