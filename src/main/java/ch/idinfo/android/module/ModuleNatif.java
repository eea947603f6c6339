package ch.idinfo.android.module;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

/**
 * Native module: an activity of this APK (integrated) or of a module's own package (natif).
 */
public class ModuleNatif implements IModule {
	/**
	 * Entry activity of each native module, as flattened "package/class" of its own package.
	 * The launcher lists those whose package the server grants and maps them with NatifUtils.
	 */
	public static final String[] ACTIVITIES = {
			"ch.idinfo.android.ged/ch.idinfo.android.ged.Application",
			"ch.idinfo.android.presence/ch.idinfo.android.presence.Application",
			"ch.idinfo.android.osi/ch.idinfo.android.osi.activity.PlanifListActivity",
			"ch.idinfo.android.stock/ch.idinfo.android.stock.Application",
			"ch.idinfo.android.travdom/ch.idinfo.android.travdom.Application",
			"ch.idinfo.android.work/ch.idinfo.android.work.Application",
	};

	private final ComponentName mComponentName;
	private final ActivityInfo mActivityInfo;

	public ModuleNatif(ComponentName componentName, ActivityInfo activityInfo) {
		mComponentName = componentName;
		mActivityInfo = activityInfo;
	}

	@Override
	public void start(Context context) {
		context.startActivity(new Intent(Intent.ACTION_MAIN).setComponent(mComponentName));
	}

	@Override
	public CharSequence getLabel(Context context) {
		return mActivityInfo.loadLabel(context.getPackageManager());
	}

	@Override
	public Drawable getIcon(Context context) {
		return mActivityInfo.loadIcon(context.getPackageManager());
	}
}
