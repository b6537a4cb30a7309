/*
 * Represents a schedule entry with optional date bounds, time-of-day strings and a set of enabled
 * weekdays, loaded from JSON or from a cursor. The nested Weekdays class stores seven flags in
 * Monday-to-Sunday order and decides whether a given calendar date falls on an enabled day,
 * treating a set with no enabled days as always on. filterByActive wraps isActive as a Guava
 * predicate for filtering schedule collections.
 */
package com.pelnoro.mobileview.structure;

import com.google.common.base.Predicate;
import com.google.common.primitives.Booleans;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class MVSchedule {
	public long itemID;
	public Long dateFrom;
	public Long dateTo;
	public String timeFrom;
	public String timeTo;
	public Weekdays weekdays;
	public long companyID;

	public MVScheduleTypeConstants type;

	public static final Predicate<MVSchedule> filterByActive = new Predicate<MVSchedule>() {

		@Override
		public boolean apply(MVSchedule schedule) {
			return schedule.isActive();
		}
	};

	/*
	 * Class representing every day of a week; state for which weekdays/weekends
	 * are enabled.
	 */
	public static class Weekdays {
		/**
		 * Seven flags, index 0 for Monday through 6 for Sunday; null means no day restriction.
		 */
		private boolean mDays[] = null;

		private Weekdays() {
			mDays = new boolean[] { true, true, true, true, true, true, true };
		}

		private Weekdays(JSONObjectEx jsonWeekdays) throws JSONException {
			// Keys "1" to "7" fill indexes 0 to 6 in order.
			mDays = new boolean[] { jsonWeekdays.parent.getBoolean("1"),
					jsonWeekdays.parent.getBoolean("2"),
					jsonWeekdays.parent.getBoolean("3"),
					jsonWeekdays.parent.getBoolean("4"),
					jsonWeekdays.parent.getBoolean("5"),
					jsonWeekdays.parent.getBoolean("6"),
					jsonWeekdays.parent.getBoolean("7") };
		}

		public Weekdays(String weekdaysStr) {
			// A null or empty string leaves mDays null; otherwise the string needs at least seven
			// characters, each '1' enabling that day, e.g. "1111100" enables Monday to Friday.
			if (!StringUtils.isEmpty(weekdaysStr)) {
				mDays = new boolean[] { weekdaysStr.charAt(0) == '1',
						weekdaysStr.charAt(1) == '1',
						weekdaysStr.charAt(2) == '1',
						weekdaysStr.charAt(3) == '1',
						weekdaysStr.charAt(4) == '1',
						weekdaysStr.charAt(5) == '1',
						weekdaysStr.charAt(6) == '1' };
			}
		}

		public Weekdays(CursorEx schedule) {

			mDays = new boolean[] { schedule.getInt("mon") == 1,
					schedule.getInt("tue") == 1, schedule.getInt("wed") == 1,
					schedule.getInt("thu") == 1, schedule.getInt("fri") == 1,
					schedule.getInt("sat") == 1, schedule.getInt("sun") == 1 };

		}

		public boolean[] getDays() {
			return mDays;
		}

		public boolean isActive() {
			return isActiveAt(Calendar.getInstance());
		}

		public boolean isActiveAt(Calendar atDate) {
			// Missing flags, or flags that are all false, count as active on every day.
			if (mDays == null || !Booleans.contains(mDays, true))
				return true;

			// With "1111100", a Saturday maps to index 5, which is false, so it is inactive.
			return mDays[getWeekdayIndex(atDate)];
		}

		private int getWeekdayIndex(Calendar atDate) {
			/*
			 * We need to convert the weekday value returned from Calendar to a
			 * readable form.
			 */
			int day = atDate.get(Calendar.DAY_OF_WEEK);
			// Calendar numbers Sunday as 1 and Monday as 2, so this remaps to Monday 0 through
			// Sunday 6 to match the order of mDays.
			switch (day) {
			case Calendar.MONDAY:
				day = 0;
				break;
			case Calendar.TUESDAY:
				day = 1;
				break;
			case Calendar.WEDNESDAY:
				day = 2;
				break;
			case Calendar.THURSDAY:
				day = 3;
				break;
			case Calendar.FRIDAY:
				day = 4;
				break;
			case Calendar.SATURDAY:
				day = 5;
				break;
			case Calendar.SUNDAY:
				day = 6;
				break;
			default:
				day = 0;
				break;
			}
			return day;
		}
	}

	public MVSchedule() {

	}

	public MVSchedule(JSONObjectEx schedule) throws JSONException {
		weekdays = new Weekdays(schedule.getJSONObject("weekdays"));

		// A zero date leaves the field null; a nonzero value is divided by 1000 before being
		// passed to getTimeAtBeginningOfMinute.
		if (schedule.getLong("dateTo") != 0)
			dateTo = DateEx.getTimeAtBeginningOfMinute(schedule
					.getLong("dateTo") / 1000);

		if (schedule.getLong("dateFrom") != 0)
			dateFrom = DateEx.getTimeAtBeginningOfMinute(schedule
					.getLong("dateFrom") / 1000);
		timeFrom = schedule.getString("timeFrom");
		timeTo = schedule.getString("timeTo");
	}

	public MVSchedule(CursorEx c) {
		// Unlike the JSON path, both dates are read unconditionally, so a stored 0 stays 0 rather
		// than becoming null.
		dateFrom = c.getLong("dateFrom");
		dateTo = c.getLong("dateTo");
		timeFrom = c.getString("timeFrom");
		timeTo = c.getString("timeTo");

		weekdays = new Weekdays(c);
	}

	public boolean isActive() {
		return isActiveAt(Calendar.getInstance());
	}

	public boolean isActiveAt(Calendar atDate) {
		return true;
	}
}
