/*
 * Wraps one stored web module as an IModule. The label is the stored name, the icon is decoded
 * from the stored image bytes, and starting it passes the flow name to ChromeUtils.launchWebapp.
 */
package ch.idinfo.android.module;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ch.idinfo.android.lib.util.ChromeUtils;

/**
 * Web module of the server, opened on ROOT/app/<flowName> in a Custom Tab.
 */
public class ModuleWeb implements IModule {
	private final String mFlowName;
	private final String mNom;
	private final byte[] mIcon48;

	public ModuleWeb(String flowName, String nom, byte[] icon48) {
		mFlowName = flowName;
		mNom = nom;
		mIcon48 = icon48;
	}

	@Override
	public void start(Context context) {
		ChromeUtils.launchWebapp(context, false, true, mFlowName);
	}

	@Override
	public CharSequence getLabel(Context context) {
		return mNom;
	}

	@Override
	public Drawable getIcon(Context context) {
		// Without stored icon bytes the module has no icon, and the caller gets a null Drawable.
		if (mIcon48 == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(mIcon48, 0, mIcon48.length));
	}
}
