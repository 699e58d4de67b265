package com.valtator.manager;

/**
 * SQL 파라미터
 * @param name : 파라미터 명
 * @param length : 값 형식 (1이면 문자열, 그 외 숫자)
 */
class Param
{
	final String name;
	/**
	 * A type flag, not a size: 1 means text, anything else is handled as a double.
	 */
	final int length;
	
	Param( String name, int length )
	{
		this.name = name;
		this.length = length;
	}
}
