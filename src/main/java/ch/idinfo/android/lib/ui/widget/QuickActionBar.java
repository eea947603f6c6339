/*
 * Popup anchored to a view that lists QuickActionIcon items as icon-and-caption rows, placed below
 * the anchor when there is room and above it otherwise. addItem only collects items; show turns
 * them into views. show measures the inflated root, picks a side, aligns the visible arrow with
 * the anchor's horizontal centre, picks the window animation, rebuilds the item rows and shows the
 * window centred horizontally on screen. mAnchor, mWindow and mWindowManager come from
 * QuickActionPopUpWindow.
 */
package ch.idinfo.android.lib.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.idinfo.android.lib.R;

import java.util.ArrayList;

/**
 * Popup window, shows action list as icon and text.
 */
public class QuickActionBar extends QuickActionPopUpWindow {

	private final View mRoot;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final LayoutInflater mInflater;
	private final Context mContext;
	/**
	 * Translation played on the item container on each show while mStartAnimation is true; the
	 * custom interpolator set below replaces any from the resource.
	 */
	private final Animation mLoadAnimation;

	private ViewGroup mItemArray;
	private ArrayList<QuickActionIcon> mItemList = new ArrayList<>();
	private boolean mStartAnimation;
	private int mAnimationStyle;
	
	/**
	 * Constructor.
	 *
	 * @param anchor Anchor view
     */
	public QuickActionBar(View anchor) {
		super(anchor);

        mContext = anchor.getContext();

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = mInflater.inflate(R.layout.lib_popupmenu, null);

		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);

		setContentView(mRoot);

		mLoadAnimation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.lib_translation);
		mLoadAnimation.setInterpolator(new Interpolator() {
			public float getInterpolation(float t) {

				// Overshoot
				float x = t * 1.55f - 1.1f;
				// Parabola peaking at 1.2 near t≈0.71, so the motion overshoots and settles back:
				// t=0 gives 1.2−1.21=−0.01, t=1 gives 1.2−0.2025≈0.998.
				t = 1.2f - x * x;
				return t;
			}
		});
		
		mItemArray = (ViewGroup) mRoot.findViewById(R.id.itemList);
		// Style 2 picks the Grow animations in setAnimationStyle; 1 picks PopUp/PopDown, and any
		// other value sets no window animation.
		mAnimationStyle = 2;
		mStartAnimation = true;
	}
	
	/**
	 * Add action item. 
     */
	public void addItem(QuickActionIcon action) {
		// The item is only stored; its view is built in setUpList on every show.
		mItemList.add(action);
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     */
	public void show() {
		preShow();

		int[] location = new int[2];

		mAnchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], 
								   location[1], 
								   location[0] + mAnchor.getWidth(), 
		                           location[1] + mAnchor.getHeight());

		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured before showing, so its width and height are known for positioning.
		mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = mRoot.getMeasuredWidth();
		int rootHeight = mRoot.getMeasuredHeight();

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// The popup is centred on the screen, not on the anchor; a screen 1080 wide and a root 600
		// wide give x=240.
		int x = (screenWidth - rootWidth) / 2;
		int y;

		// Display on bottom when there is enough room below the anchor
		boolean onTop = true;
		// Example: screen height 1920, anchor bottom 1800 and root height 200 leave 120, which is
		// not more than 200, so the popup goes above with y = anchor top − 200.
		if ((screenHeight - anchorRect.bottom) > rootHeight) {
			y = anchorRect.bottom;
			onTop = false;

		// Display on top
		} else {
			y = anchorRect.top - rootHeight;
		}

		// A popup above the anchor shows the down arrow, and one below shows the up arrow; both
		// point at the anchor's centre.
		displayDirectionChoice(onTop ? R.id.arrow_down : R.id.arrow_up, anchorRect.centerX());

		setAnimationStyle(onTop);
		setUpList();
		
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
		
		if (mStartAnimation) {
			mItemArray.startAnimation(mLoadAnimation);
		}
	}

	private void setAnimationStyle(boolean onTop) {
		switch (mAnimationStyle) {
		case 2:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_GrowFromTop : R.style.Animations_GrowFromBottom);
			break;

		case 1:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu : R.style.Animations_PopDownMenu);
			break;
		}
	}

	private void displayDirectionChoice(int direction, int center) {
		View showArrow = (direction == R.id.arrow_up ? mArrowUp : mArrowDown);
		View hideArrow = (direction == R.id.arrow_up ? mArrowDown : mArrowUp);

		// Both arrows use the up arrow's measured width; a centre of 540 and a width of 40 give
		// leftMargin 520.
		int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);
		
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		
		param.leftMargin = center - (arrowWidth / 2);
		
		// INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	private void setUpList() {

		// Walks backwards so that removals don't shift indexes still to be visited. Only views
		// tagged with a QuickActionIcon, added by earlier shows, are removed; other children stay.
		for (int i = mItemArray.getChildCount() - 1; i >= 0; i--) {
			if (mItemArray.getChildAt(i).getTag() instanceof QuickActionIcon) {
				mItemArray.removeViewAt(i);
			}
		}

		// Insertion starts at index 1, keeping the child at position 0 ahead of the items; this
		// needs the container to still hold at least one child after the removals.
		int index = 1;
		
		for (QuickActionIcon action : mItemList) {
			int actionTitleId = action.getTitleResId();
			Drawable icon = action.getIcon();
			View.OnClickListener listener = action.getListener();

			LinearLayout container = (LinearLayout) mInflater.inflate(R.layout.lib_quickactions, null);
			ImageView img = (ImageView) container.findViewById(R.id.image);
			TextView text = (TextView) container.findViewById(R.id.caption);

			if (icon != null) {
				img.setImageDrawable(icon);
			} else {
				img.setVisibility(View.GONE);
			}

			// A title id of 0 or less means no caption, so the text view is hidden.
			if (actionTitleId > 0) {
				text.setText(actionTitleId);
			} else {
				text.setVisibility(View.GONE);
			}

			if (listener != null) {
				container.setOnClickListener(listener);
			}

			container.setTag(action);
			container.setFocusable(true);
			container.setClickable(true);

			mItemArray.addView(container, index);

			index++;
		}
	}
}
