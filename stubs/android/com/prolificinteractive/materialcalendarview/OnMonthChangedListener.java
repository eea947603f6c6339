/*
 * Stand-in for com.prolificinteractive:material-calendarview (the served 1.4.3 needs the
 * pre-AndroidX support library, which is not served here): a small working replacement of the
 * members that presence.Application calls. Months are 0-based, as in java.util.Calendar.
 */
package com.prolificinteractive.materialcalendarview;

/** Called when the calendar shows another month; date is its first day. */
public interface OnMonthChangedListener {
	void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
