package ch.idinfo.android.lib.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Records the finger strokes drawn on it into a Bitmap the size of the view: black lines on a
 * transparent background. setBitmap puts an earlier drawing back, for example after a
 * configuration change.
 */
public class StrokeCaptureView extends View {

	private final Paint mPaint;
	private final Path mPath = new Path();
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private float mLastX;
	private float mLastY;

	public StrokeCaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	/**
	 * The drawing so far; null until the view has been laid out, unless setBitmap gave one.
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Replaces the drawing with a copy of bitmap. Once laid out, the copy is resized to the view by
	 * drawing it at the top left of a new bitmap. A null bitmap changes nothing.
	 */
	public void setBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			mCanvas = new Canvas(mBitmap);
			invalidate();
		}
	}

	/**
	 * Erases the drawing.
	 */
	public void clear() {
		if (mBitmap != null) {
			mBitmap.eraseColor(Color.TRANSPARENT);
		}
		mPath.reset();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}

		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		mBitmap = bitmap;
		mCanvas = canvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPath.reset();
				mPath.moveTo(x, y);
				break;

			case MotionEvent.ACTION_MOVE:
				// Points between two events are joined by a curve through their midpoint.
				mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
				break;

			case MotionEvent.ACTION_UP:
				// The stroke ends at the lift point and is then kept in the bitmap.
				mPath.lineTo(x, y);
				mCanvas.drawPath(mPath, mPaint);
				mPath.reset();
				break;

			default:
				return false;
		}

		mLastX = x;
		mLastY = y;
		invalidate();
		return true;
	}
}
