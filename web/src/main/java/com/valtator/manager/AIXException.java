/*
 * Unchecked exception that carries a numeric error code along with its message and cause.
 */
package com.valtator.manager;

public class AIXException extends RuntimeException
{
	public final int errCode;
	
	public AIXException(String msg, int errCode, Throwable e)
	{
		super(msg, e);
		this.errCode = errCode;
	}
}
