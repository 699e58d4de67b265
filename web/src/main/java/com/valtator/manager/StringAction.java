package com.valtator.manager;

/**
 * String에 대한 콜백함수
 *
 */
public interface StringAction
{
	public abstract void execute( String result ) throws Exception;
}
