// Stand-in for the SDK's SDKRuntimeException, which can't be had here: an error in the command itself.
package com.starteam.exceptions;

public class SDKRuntimeException extends RuntimeException
{
	public SDKRuntimeException(String message)
	{
		super(message);
	}
}
