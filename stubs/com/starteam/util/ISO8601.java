// Stand-in for the SDK's ISO8601, which can't be had here.
package com.starteam.util;

import java.time.OffsetDateTime;

public class ISO8601
{
	/** An ISO 8601 time with its offset, as milliseconds since the epoch. */
	public static long parse(String text)
	{
		return OffsetDateTime.parse(text).toInstant().toEpochMilli();
	}
}
