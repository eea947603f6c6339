/*
 * Stand-in for com.prolificinteractive:material-calendarview (the served 1.4.3 needs the
 * pre-AndroidX support library, which is not served here): a small working replacement of the
 * members that presence.Application calls. Months are 0-based, as in java.util.Calendar.
 */
package com.prolificinteractive.materialcalendarview;

import java.util.Calendar;

/** One day of the calendar: year, month (0-11) and day of month. */
public final class CalendarDay {
	private final int mYear;
	private final int mMonth;
	private final int mDay;

	private CalendarDay(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	public static CalendarDay from(int year, int month, int day) {
		return new CalendarDay(year, month, day);
	}

	public static CalendarDay today() {
		final Calendar c = Calendar.getInstance();
		return from(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDay() {
		return mDay;
	}

	public boolean isAfter(CalendarDay other) {
		return mYear != other.mYear ? mYear > other.mYear
				: mMonth != other.mMonth ? mMonth > other.mMonth
				: mDay > other.mDay;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CalendarDay && ((CalendarDay) o).mYear == mYear
				&& ((CalendarDay) o).mMonth == mMonth && ((CalendarDay) o).mDay == mDay;
	}

	@Override
	public int hashCode() {
		return (mYear * 12 + mMonth) * 32 + mDay;
	}
}
