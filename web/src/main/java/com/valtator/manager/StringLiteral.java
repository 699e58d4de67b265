/*
 * Format rule that appends one fixed string, ignoring the calendar; its length estimate is that
 * string's exact length.
 */
package com.valtator.manager;

import java.util.Calendar;

final class StringLiteral implements FormatRule
{
	private final String literal;

	StringLiteral(String literal)
	{
		this.literal = literal;
	}

	public final int estimateLength()
	{
		return this.literal.length();
	}

	public final void appendTo(StringBuffer buffer, Calendar calendar)
	{
		buffer.append(this.literal);
	}
}
