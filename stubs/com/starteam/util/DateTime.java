// Stand-in for the SDK's DateTime, which can't be had here.
package com.starteam.util;

import java.text.DateFormat;
import java.util.Date;

public class DateTime
{
	private final long msec;

	private DateTime(long msec)
	{
		this.msec = msec;
	}

	public static DateTime fromJavaMsec(long msec)
	{
		return new DateTime(msec);
	}

	/** The moment in the local time zone; the styles are java.text.DateFormat's. */
	public String toLocalString(int dateStyle, int timeStyle)
	{
		return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(new Date(msec));
	}
}
