package com.valtator.manager;

/**
 * Holds a key, a value and a description.
 */
public final class ReportEntry {
	/**
	 * The class is final, so these protected fields are reachable only within this package.
	 */
	protected String key;
	protected String value;
	protected String description;
}
