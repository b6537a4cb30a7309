/*
 * Captures the year, month and day of a moment from a Calendar in its default time zone. The
 * fields let callers compare days without comparing times.
 */
package com.pelnoro.shared.objects;

import java.util.Calendar;
import java.util.Date;

public class DateComponents
{
	public long year;
	public long month;
	public long day;

	public DateComponents()
	{
	 this(Calendar.getInstance());
	}

	public DateComponents(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		this.year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January is stored as 0.
		this.month = calendar.get(Calendar.MONTH);
		this.day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public DateComponents(Calendar calendar)
	{
		this.year = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH);
		this.day = calendar.get(Calendar.DAY_OF_MONTH);
	}	
}
