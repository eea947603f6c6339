/*
 * Contract for a startable module that supplies a label and an icon from a context.
 */
package ch.idinfo.android.module;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface IModule {
	void start(Context context);

	CharSequence getLabel(Context context);

	Drawable getIcon(Context context);
}
