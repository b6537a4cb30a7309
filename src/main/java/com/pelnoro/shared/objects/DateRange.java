/*
 * Holds an optional start and end date and renders them as localized text from string resources.
 */
package com.pelnoro.shared.objects;

import com.pelnoro.mobileview.R;

import java.util.Date;

public class DateRange
{
	protected Date startDate;
	protected Date endDate;

	public DateRange(Date startDate, Date endDate)
	{
		this.startDate = startDate;
		this.endDate = endDate;
	}

	private String getString(int id)
	{
		return com.pelnoro.mobileview.objects.ApplicationEx.getInstance().getString(id);
	}

	/**
	 * Uses the both-ends, start-only or end-only template depending on which dates are set. With
	 * neither date it falls back to the plain DateRange string.
	 */
	public String toLocaleString()
	{
		if (startDate != null && endDate != null)
		{
			return String.format(getString(R.string.DateRangeStartEnd), DateEx.dateToLocaleString(startDate),
					DateEx.dateToLocaleString(endDate));
		}
		if (startDate != null)
		{
			return String.format(getString(R.string.DateRangeStart), DateEx.dateToLocaleString(startDate));
		}
		if (endDate != null)
		{
			return String.format(getString(R.string.DateRangeEnd), DateEx.dateToLocaleString(endDate));
		}
		return getString(R.string.DateRange);
	}
}
