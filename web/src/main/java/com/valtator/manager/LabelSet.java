/*
 * Groups a label with its caption and footer text.
 */
package com.valtator.manager;

public final class LabelSet
{
	protected String label;
	protected String caption;
	protected String footer;
}
