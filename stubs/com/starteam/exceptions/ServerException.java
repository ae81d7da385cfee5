// Stand-in for the SDK's ServerException, which can't be had here: an error reported by the server.
package com.starteam.exceptions;

public class ServerException extends Exception
{
	public ServerException(String message)
	{
		super(message);
	}

	public String getErrorMessage()
	{
		return getMessage();
	}
}
