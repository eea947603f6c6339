/*
 * Sets a drawable as the text cursor of the AutoCompleteTextView inside a SearchView. Below
 * Android 10 it writes TextView's private cursor resource field by reflection; from Android 10 on
 * it calls setTextCursorDrawable.
 */
package ch.idinfo.android.lib.ui;

import android.os.Build;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import ch.idinfo.android.lib.R;

import java.lang.reflect.Field;

public class Corporate {
	public static void applyOn(SearchView searchView, int autoCompleteViewId) {
		final AutoCompleteTextView editText = searchView.findViewById(autoCompleteViewId);
		// setTextCursorDrawable exists only from API 29, so older versions take the reflection
		// path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			try {
				Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
				mCursorDrawableRes.setAccessible(true);
				mCursorDrawableRes.set(editText, R.drawable.corporate_searchview_cursor);
			} catch (Exception ex) {
				// When reflection fails, the error is logged and the search view keeps its default
				// cursor.
				Log.e("moblib", "Cannot apply corporate on search view", ex);
			}
		} else {
			editText.setTextCursorDrawable(R.drawable.corporate_searchview_cursor);
		}
	}
}
