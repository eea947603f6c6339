/*
 * Draws the theme's list divider under every RecyclerView child, spanning the width between the
 * parent's left and right padding.
 */
package ch.idinfo.android.lib.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewDivider
        extends RecyclerView.ItemDecoration {

    /**
     * Resolved once from the context theme's listDivider attribute; both getItemOffsets and onDraw
     * dereference it.
     */
    private Drawable mDivider;

    public RecyclerViewDivider(final Context context) {
        // Retrieve list divider (from android framework attrs)
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(final Rect rect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        // Reserves the divider's intrinsic height (at least 1 px) under each item, matching what
        // onDraw draws.
        rect.bottom = Math.max(1, mDivider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        // onDraw of an ItemDecoration paints before the item views, so the divider is drawn into
        // the space reserved under each item.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // The divider starts below the child's bottom margin, and it follows layout bounds, so
            // a child's translation does not move it.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
    }
}
