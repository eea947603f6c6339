/*
 * Stand-in for com.prolificinteractive:material-calendarview (the served 1.4.3 needs the
 * pre-AndroidX support library, which is not served here): a small working replacement of the
 * members that presence.Application calls. Months are 0-based, as in java.util.Calendar.
 */
package com.prolificinteractive.materialcalendarview;

/** Called when the user taps a day. */
public interface OnDateSelectedListener {
	void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
