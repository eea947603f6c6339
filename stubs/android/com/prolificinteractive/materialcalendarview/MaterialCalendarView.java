/*
 * Stand-in for com.prolificinteractive:material-calendarview (the served 1.4.3 needs the
 * pre-AndroidX support library, which is not served here): a small working replacement of the
 * members that presence.Application calls. Months are 0-based, as in java.util.Calendar.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month grid: a top bar (previous, month, next), the week days and one label a day, each with
 * the spans of the decorators that match it. A tap selects a day; a horizontal fling or the top
 * bar's buttons show another month.
 */
public class MaterialCalendarView extends LinearLayout {
	private final List<DayViewDecorator> mDecorators = new ArrayList<>();
	private final LinearLayout mTopbar;
	private final TextView mTitle;
	private final LinearLayout mGrid;
	private final GestureDetector mFling;
	private OnDateSelectedListener mDateListener;
	private OnMonthChangedListener mMonthListener;
	private CalendarDay mSelected;
	/** First day of the month shown. */
	private CalendarDay mMonth;

	public MaterialCalendarView(Context context) {
		this(context, null);
	}

	public MaterialCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		mTopbar = new LinearLayout(context);
		final Button previous = new Button(context);
		previous.setText("<");
		previous.setOnClickListener(v -> showMonth(-1));
		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER);
		final Button next = new Button(context);
		next.setText(">");
		next.setOnClickListener(v -> showMonth(1));
		mTopbar.addView(previous);
		mTopbar.addView(mTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		mTopbar.addView(next);
		addView(mTopbar);

		mGrid = new LinearLayout(context);
		mGrid.setOrientation(VERTICAL);
		addView(mGrid);

		mFling = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				showMonth(velocityX < 0 ? 1 : -1);
				return true;
			}
		});

		final CalendarDay today = CalendarDay.today();
		mMonth = CalendarDay.from(today.getYear(), today.getMonth(), 1);
		build();
	}

	public void setTopbarVisible(boolean visible) {
		mTopbar.setVisibility(visible ? VISIBLE : GONE);
	}

	public void addDecorator(DayViewDecorator decorator) {
		mDecorators.add(decorator);
		build();
	}

	/** Asks the decorators again for every day shown. */
	public void invalidateDecorators() {
		build();
	}

	public void setOnDateChangedListener(OnDateSelectedListener listener) {
		mDateListener = listener;
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener) {
		mMonthListener = listener;
	}

	public void setSelectedDate(CalendarDay date) {
		mSelected = date;
		build();
	}

	public CalendarDay getSelectedDate() {
		return mSelected;
	}

	/** Shows the month of that day. */
	public void setCurrentDate(CalendarDay day, boolean useSmoothScroll) {
		// useSmoothScroll is ignored in this stub, which swaps the month at once by rebuilding the
		// grid; the library passes it to its pager so the move to the new month scrolls smoothly.
		final CalendarDay month = CalendarDay.from(day.getYear(), day.getMonth(), 1);
		if (!month.equals(mMonth)) {
			mMonth = month;
			build();
			if (mMonthListener != null) {
				mMonthListener.onMonthChanged(this, mMonth);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mFling.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void showMonth(int delta) {
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mMonth.getYear(), mMonth.getMonth(), 1);
		c.add(Calendar.MONTH, delta);
		setCurrentDate(CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1), true);
	}

	private void build() {
		final Context context = getContext();
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mMonth.getYear(), mMonth.getMonth(), 1);
		mTitle.setText(new SimpleDateFormat("MMMM yyyy").format(c.getTime()));
		final int firstDayOfWeek = c.getFirstDayOfWeek();
		final int offset = (c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
		final int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);

		mGrid.removeAllViews();
		final String[] weekDays = new DateFormatSymbols().getShortWeekdays();
		final LinearLayout header = new LinearLayout(context);
		for (int i = 0; i < 7; i++) {
			final TextView label = new TextView(context);
			label.setGravity(Gravity.CENTER);
			label.setText(weekDays[(firstDayOfWeek - 1 + i) % 7 + 1]);
			header.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		mGrid.addView(header);

		final int padding = Math.round(8 * getResources().getDisplayMetrics().density);
		LinearLayout week = null;
		for (int cell = 0; cell < (offset + days + 6) / 7 * 7; cell++) {
			if (cell % 7 == 0) {
				week = new LinearLayout(context);
				mGrid.addView(week);
			}
			final TextView label = new TextView(context);
			label.setGravity(Gravity.CENTER);
			label.setPadding(0, padding / 2, 0, padding);
			final int dayOfMonth = cell - offset + 1;
			if (dayOfMonth >= 1 && dayOfMonth <= days) {
				final CalendarDay day = CalendarDay.from(mMonth.getYear(), mMonth.getMonth(), dayOfMonth);
				label.setText(decorated(day));
				if (day.equals(mSelected)) {
					label.setBackgroundColor(0x401565C0);
				}
				label.setOnClickListener(v -> {
					setSelectedDate(day);
					if (mDateListener != null) {
						mDateListener.onDateSelected(this, day, true);
					}
				});
			}
			week.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	private CharSequence decorated(CalendarDay day) {
		final SpannableString text = new SpannableString(Integer.toString(day.getDay()));
		for (DayViewDecorator decorator : mDecorators) {
			if (decorator.shouldDecorate(day)) {
				final DayViewFacade facade = new DayViewFacade();
				decorator.decorate(facade);
				for (Object span : facade.mSpans) {
					text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return text;
	}
}
