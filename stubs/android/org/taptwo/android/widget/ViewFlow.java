/*
 * Stand-in for org.taptwo.android.widget.ViewFlow of the android-viewflow library (outside UI code,
 * not served here): a small working replacement written from its callers (osi PlanifListActivity
 * and HistoMvtActivity). An AdapterView that shows one adapter view at a time, full size; a
 * horizontal fling shows the next or the previous one, and each switch is told to the
 * ViewSwitchListener. The view shown is handed back to the adapter as convertView for the next one,
 * and bound again when the adapter's data change.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private int mPosition = INVALID_POSITION;
	private View mView;
	private ViewSwitchListener mViewSwitchListener;
	private final GestureDetector mGestureDetector;
	/** A change of the adapter's data binds the view shown again. */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			show(mPosition);
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				final int next = mPosition + (velocityX < 0 ? 1 : -1);
				if (mAdapter == null || next < 0 || next >= mAdapter.getCount()) {
					return false;
				}
				setSelection(next);
				return true;
			}
		});
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/** Shows the adapter's view at initialPosition (kept within the adapter's items). */
	public void setAdapter(Adapter adapter, int initialPosition) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		mPosition = INVALID_POSITION;
		removeAllViewsInLayout();
		mView = null;
		show(initialPosition);
	}

	@Override
	public View getSelectedView() {
		return mView;
	}

	@Override
	public int getSelectedItemPosition() {
		return mPosition;
	}

	@Override
	public Object getSelectedItem() {
		return mPosition == INVALID_POSITION ? null : mAdapter.getItem(mPosition);
	}

	@Override
	public long getSelectedItemId() {
		return mPosition == INVALID_POSITION ? INVALID_ROW_ID : mAdapter.getItemId(mPosition);
	}

	/** Shows the view of that position and tells the listener. */
	@Override
	public void setSelection(int position) {
		if (show(position) && mViewSwitchListener != null) {
			mViewSwitchListener.onSwitched(mView, mPosition);
		}
	}

	private boolean show(int position) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		final View old = mView;
		mView = mAdapter.getView(position, old, this);
		mPosition = position;
		if (mView != old) {
			removeAllViewsInLayout();
			LayoutParams params = mView.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(mView, -1, params, true);
		}
		requestLayout();
		invalidate();
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mGestureDetector.onTouchEvent(ev) && ev.getActionMasked() != MotionEvent.ACTION_DOWN;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mGestureDetector.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mView != null) {
			mView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mView != null) {
			mView.layout(0, 0, right - left, bottom - top);
		}
	}
}
