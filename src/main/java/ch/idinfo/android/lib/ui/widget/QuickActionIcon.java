/*
 * Holds one QuickActionBar row: an optional icon, a caption resource id (0 or less hides the
 * caption) and an optional click listener, set only in the constructor.
 */
package ch.idinfo.android.lib.ui.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

public class QuickActionIcon
{
    private int mTitleResId;
    private Drawable mIcon;
    private View.OnClickListener mListener;

    public QuickActionIcon(Drawable icon, int titleId, View.OnClickListener listener) {
		mIcon = icon;
		mTitleResId = titleId;
		mListener = listener;
	}

	public int getTitleResId() {
		return mTitleResId;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public View.OnClickListener getListener() {
		return mListener;
	}
}
