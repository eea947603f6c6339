/*
 * Stand-in for com.prolificinteractive:material-calendarview (the served 1.4.3 needs the
 * pre-AndroidX support library, which is not served here): a small working replacement of the
 * members that presence.Application calls. Months are 0-based, as in java.util.Calendar.
 */
package com.prolificinteractive.materialcalendarview;

import java.util.ArrayList;
import java.util.List;

/** Collects the spans a decorator puts on a day's label. */
public class DayViewFacade {
	final List<Object> mSpans = new ArrayList<>();

	DayViewFacade() {
	}

	public void addSpan(Object span) {
		mSpans.add(span);
	}
}
