package com.valtator.manager;

/**
 * 파라미터가 리스트일 경우
 * 값이 여러개로 나뉘어 쉼표로 나열된다.
 * @param name : 파라미터 명
 * @param length : 값 형식 (1이면 문자열, 그 외 숫자)
 */
final class ListParam extends Param
{
	/**
	 * SqlTemplate expands this into one placeholder per "<>"-separated value.
	 */
	ListParam( String name, int length )
	{
		super( name, length );
	}
}
