package ch.idinfo.android.lib.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Cursor adapter that puts a header row before each group of consecutive rows sharing the same
 * getGroup value. getItem returns the header text (a String) for a header row, and the cursor
 * moved to the row otherwise. Header rows are not enabled, so they cannot be clicked.
 */
public abstract class SectionCursorAdapter extends SimpleCursorAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;

	/**
	 * One entry per list position: a String for a header, an Integer cursor position for a row.
	 * Null until built, and reset whenever the data changes.
	 */
	private ArrayList<Object> mPositions;

	public SectionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}

	/**
	 * The group of the row the cursor is on; a header with this text starts each new group.
	 */
	protected abstract String getGroup(Cursor cursor);

	private ArrayList<Object> positions() {
		if (mPositions == null) {
			mPositions = new ArrayList<>();
			final Cursor cursor = getCursor();
			if (mDataValid && cursor != null) {
				String group = null;
				for (int i = 0; cursor.moveToPosition(i); i++) {
					final String rowGroup = getGroup(cursor);
					if (!rowGroup.equals(group)) {
						mPositions.add(rowGroup);
						group = rowGroup;
					}
					mPositions.add(i);
				}
			}
		}
		return mPositions;
	}

	@Override
	public void notifyDataSetChanged() {
		mPositions = null;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mPositions = null;
		super.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return positions().size();
	}

	@Override
	public Object getItem(int position) {
		final Object item = positions().get(position);
		return (item instanceof Integer) ? super.getItem((Integer) item) : item;
	}

	@Override
	public long getItemId(int position) {
		final Object item = positions().get(position);
		return (item instanceof Integer) ? super.getItemId((Integer) item) : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return (positions().get(position) instanceof Integer) ? TYPE_ROW : TYPE_HEADER;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return positions().get(position) instanceof Integer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object item = positions().get(position);
		if (item instanceof Integer) {
			return super.getView((Integer) item, convertView, parent);
		}

		final TextView header = (convertView != null) ? (TextView) convertView
				: new TextView(parent.getContext(), null, android.R.attr.listSeparatorTextViewStyle);
		header.setText((String) item);
		return header;
	}
}
