/*
 * Stand-in for com.prolificinteractive:material-calendarview (the served 1.4.3 needs the
 * pre-AndroidX support library, which is not served here): a small working replacement of the
 * members that presence.Application calls. Months are 0-based, as in java.util.Calendar.
 */
package com.prolificinteractive.materialcalendarview.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/** A dot of the given radius and colour under the text. */
public class DotSpan implements LineBackgroundSpan {
	private final float mRadius;
	private final int mColor;

	public DotSpan(float radius, int color) {
		mRadius = radius;
		mColor = color;
	}

	@Override
	public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
			CharSequence text, int start, int end, int lineNumber) {
		final int color = paint.getColor();
		paint.setColor(mColor);
		canvas.drawCircle((left + right) / 2f, bottom + mRadius, mRadius, paint);
		paint.setColor(color);
	}
}
