/*
 * Turns a parsed SQL template into runnable SQL using a map of string values keyed by parameter
 * name. Parameter i follows fragment i, and a null params array means fragments[0] is the whole
 * statement. toPreparedSql writes ? placeholders, and bindParameters must then be called with the
 * same map so the placeholder count matches the bound positions. toLiteralSql instead writes
 * values into the SQL text. A Param length of 1 marks a string value; any other length marks a
 * number.
 */
package com.valtator.manager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

final class SqlTemplate
{
	String[] fragments;
	Param[] params;
	/**
	 * Initial capacity for the output builder.
	 */
	int length;
	
	SqlTemplate()
	{};

	// 파라미터 자리에 '?'를 넣은 SQL을 만든다.
	static String toPreparedSql( SqlTemplate template, Map map )
	{
		if( template.params == null )  return template.fragments[0];

		int last = template.params.length - 1;
		StringBuilder builder = new StringBuilder( template.length );
		for( int i = 0; i < template.fragments.length; ++i )
		{
			builder.append( template.fragments[i] );
			// Fragments past the last parameter, such as a trailing one, get no placeholder.
			if( i <= last )
			{
				if( template.params[i] instanceof ListParam )
				{
					// 값에 들어있는 "<>" 구분자 수만큼 자리를 늘린다.
					int count = 1;
					String value;
					// Each <> in the value adds one placeholder, so a<>b<>c gives ?,?,? and a
					// missing value still gives a single ?.
					if( map != null && (value = (String) map.get( template.params[i].name )) != null )
					{
						int valueLength = value.length();
						int lastIndex = valueLength - 1;
						for( int k = 0; k < valueLength; ++k )
						{
							// The check k < lastIndex keeps charAt(k + 1) in range, and skipping k
							// past the > stops <>> from being counted twice.
							if( value.charAt( k ) == '<' && k < lastIndex && value.charAt( k + 1 ) == '>' )
							{
								++count;
								++k;
							}
						}
					}
					for( int k = 0; k < count; ++k )
					{
						if( k > 0 )  builder.append( ',' );
						builder.append( '?' );
					}
				}
				else
				{
					builder.append( '?' );
				}
			}
		}
		return builder.toString();
	}

	// 파라미터 값을 PreparedStatement에 설정한다.
	static void bindParameters( SqlTemplate template, PreparedStatement statement, Map map ) throws SQLException
	{
		if( template.params == null )  return;

		// JDBC positions start at 1 and advance once per bound value. A list param therefore uses
		// as many positions as split returns, and that count must equal the ? count toPreparedSql
		// wrote for it.
		int index = 1;
		for( int i = 0; i < template.params.length; ++i )
		{
			String value = map == null ? null : (String) map.get( template.params[i].name );
			// A null or empty value binds one SQL NULL, typed by the param kind. This matches the
			// single ? that toPreparedSql writes in that case.
			if( value != null && value.length() != 0 )
			{
				// Only string values go through verifyParameter. A numeric value that does not
				// parse throws NumberFormatException from parseDouble.
				if( template.params[i].length == 1 )  HttpParameterDecoder.verifyParameter( value );

				if( template.params[i] instanceof ListParam )
				{
					String[] values = ReportInitializer.split( value );
					for( int k = 0; k < values.length; ++k )
					{
						if( template.params[i].length == 1 )
							statement.setString( index++, values[k] );
						else
							statement.setDouble( index++, Double.parseDouble( values[k] ) );
					}
				}
				else if( template.params[i].length == 1 )
				{
					statement.setString( index++, value );
				}
				else
				{
					statement.setDouble( index++, Double.parseDouble( value ) );
				}
			}
			else if( template.params[i].length == 1 )
			{
				statement.setNull( index++, Types.VARCHAR );
			}
			else
			{
				statement.setNull( index++, Types.DOUBLE );
			}
		}
	}

	// 파라미터 값을 직접 넣은 SQL을 만든다.
	static String toLiteralSql( SqlTemplate template, Map map )
	{
		if( template.params == null )  return template.fragments[0];

		int last = template.params.length - 1;
		StringBuilder builder = new StringBuilder( (int) (template.length * 1.1) );
		for( int i = 0; i < template.fragments.length; ++i )
		{
			builder.append( template.fragments[i] );
			if( i <= last )
			{
				String value = map == null ? null : (String) map.get( template.params[i].name );
				if( value != null && value.length() != 0 )
				{
					if( template.params[i].length == 1 )  HttpParameterDecoder.verifyParameter( value );

					if( template.params[i] instanceof ListParam )
					{
						String[] values = ReportInitializer.split( value );
						for( int k = 0; k < values.length; ++k )
						{
							if( k > 0 )  builder.append( ',' );
							if( template.params[i].length == 1 )
							{
								// Single quotes inside a value are doubled, so O'Neil becomes
								// 'O''Neil'.
								builder.append( '\'' ).append( values[k].replace( "'", "''" ) ).append( '\'' );
							}
							else
							{
								// The parsed value is discarded; the call only rejects non-numeric
								// text before the raw text is written into the SQL.
								Double.parseDouble( values[k] );
								builder.append( values[k] );
							}
						}
					}
					else if( template.params[i].length == 1 )
					{
						builder.append( '\'' ).append( value.replace( "'", "''" ) ).append( '\'' );
					}
					else
					{
						Double.parseDouble( value );
						builder.append( value );
					}
				}
				else
				{
					// Missing or empty values become the literal null, for a single value or a
					// list alike.
					builder.append( "null" );
				}
			}
		}
		return builder.toString();
	}
}
