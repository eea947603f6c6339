package ch.idinfo.android.lib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the pop-up windows shown next to an anchor view. Subclasses give the content with
 * setContentView, call preShow and then place mWindow themselves. A touch outside the window
 * dismisses it.
 */
public class QuickActionPopUpWindow {

	protected final View mAnchor;
	protected final PopupWindow mWindow;
	protected final WindowManager mWindowManager;
	private View mRoot;

	public QuickActionPopUpWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		mWindowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Sets up the window before it is shown. The background is needed for the outside touch to
	 * dismiss the window.
	 */
	protected void preShow() {
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRoot);
	}

	public void setContentView(View root) {
		mRoot = root;
		mWindow.setContentView(root);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
