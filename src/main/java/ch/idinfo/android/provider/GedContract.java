/*
 * Builds the URIs, authorities, action strings and Intents that other code uses to reach the GED
 * provider, service and activity. Every name is prefixed by APPLICATION_ID, which is resolved
 * through NatifUtils. createSyncIntent and createPurgeIntent target the service; createViewIntent
 * targets the activity. SyncIntentBuilder packs several sync requests into one service Intent.
 */
package ch.idinfo.android.provider;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import ch.idinfo.android.lib.util.NatifUtils;

import java.util.ArrayList;

/**
 * Contract class for interacting with the GED application (provider, service and activity).
 */
public class GedContract {
	/**
	 * Root for AUTHORITY, AUTHORITY_FILE and both component names, so any change here moves every
	 * target at once.
	 */
	public static final String APPLICATION_ID = NatifUtils.getApplicationId("ch.idinfo.android.ged");

	/**
	 * Documents table contract
	 */
	public static final class Documents implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = new Uri.Builder().scheme(
				ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("documents").build();
	}


	/**
	 * Read by Documents.CONTENT_URI; the nested class is initialized only on first use, after this
	 * field has been set.
	 */
	public static final String AUTHORITY = APPLICATION_ID + ".geddata";

	public static final String AUTHORITY_FILE = APPLICATION_ID + ".gedfile";

	public static final String ACTION_SYNC = "ch.idinfo.android.ged.action.SYNC";

	public static final String EXTRA_FILENAME = "ch.idinfo.android.ged.extra.FILENAME";

	public static final String EXTRA_IDENTITE_ID = "ch.idinfo.android.ged.extra.IDENTITE_ID";

	public static final String EXTRA_CLASSEMENT_ID = "ch.idinfo.android.ged.extra.CLASSEMENT_ID";

	public static final String EXTRA_ELEMENT_ID = "ch.idinfo.android.ged.extra.ELEMENT_ID";

	public static final String EXTRA_SYNCS = "ch.idinfo.android.ged.extra.SYNCS";



	/**
	 * Each null argument is left out of the extras rather than stored, so the receiver must check
	 * with hasExtra. Ids are unboxed and stored as int extras.
	 */
	public static Intent createSyncIntent(Context context, String filename, Integer identiteId,
			Integer classementId, Integer elementId) {
		Intent intent = new Intent();
		intent.setComponent(getService());
		intent.setAction(ACTION_SYNC);
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (identiteId != null) {
			intent.putExtra(EXTRA_IDENTITE_ID, identiteId.intValue());
		}
		if (classementId != null) {
			intent.putExtra(EXTRA_CLASSEMENT_ID, classementId.intValue());
		}
		if (elementId != null) {
			intent.putExtra(EXTRA_ELEMENT_ID, elementId.intValue());
		}
		return intent;
	}


	public static final String ACTION_PURGE = "ch.idinfo.android.ged.action.PURGE";

	public static final String EXTRA_TIME_TO_IDLE = "ch.idinfo.android.ged.extra.TIME_TO_IDLE";


	/**
	 * The idle time is stored as a long extra, so it has to be read back with getLongExtra.
	 */
	public static Intent createPurgeIntent(long timeToIdle) {
		Intent intent = new Intent();
		intent.setComponent(getService());
		intent.setAction(ACTION_PURGE);
		intent.putExtra(EXTRA_TIME_TO_IDLE, timeToIdle);
		return intent;
	}

	public static final String ACTION_VIEW = "ch.idinfo.android.ged.action.VIEW";

	public static final String EXTRA_CHECK_LAST_VERSION = "ch.idinfo.android.ged.extra.CHECK_LAST_VERSION";


	/**
	 * Starts from the package's launch Intent and then retargets it at the GED activity with the
	 * VIEW action. Unlike the sync Intent, all five extras are always set.
	 */
	public static Intent createViewIntent(Context context, String filename, int identiteId, int classementId,
			int elementId, boolean checkLastVersion) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				NatifUtils.getApplicationId(APPLICATION_ID));
		// getLaunchIntentForPackage gives null when the package is not installed or has no
		// launcher entry, and that null is passed on to the caller.
		if (intent == null) {
			return null;
		}

		// Swapping LAUNCHER for DEFAULT and replacing the component turns the launch Intent into
		// an explicit VIEW request for GedActivity.
		intent.setComponent(getActivity());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.removeCategory(Intent.CATEGORY_LAUNCHER);
		intent.setAction(ACTION_VIEW);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_IDENTITE_ID, identiteId);
		intent.putExtra(EXTRA_CLASSEMENT_ID, classementId);
		intent.putExtra(EXTRA_ELEMENT_ID, elementId);
		intent.putExtra(EXTRA_CHECK_LAST_VERSION, checkLastVersion);

		return intent;
	}

	/**
	 * Helper class for formatting multiple {@link #ACTION_SYNC}
	 * requests.
	 */
	public static class SyncIntentBuilder {
		/**
		 * Holds one Bundle per put call, in call order. If put is never called, the Intent carries
		 * an empty list.
		 */
		ArrayList<Bundle> mSyncs = new ArrayList<Bundle>();

		public SyncIntentBuilder() {
		}

		/**
		 * Uses the same keys and null-skipping rules as createSyncIntent, but writes into a
		 * per-request Bundle instead of the Intent.
		 */
		public void put(String filename, Integer identiteId, Integer classementId, Integer elementId) {
			Bundle bundle = new Bundle();
			if (filename != null) {
				bundle.putString(EXTRA_FILENAME, filename);
			}
			if (identiteId != null) {
				bundle.putInt(EXTRA_IDENTITE_ID, identiteId.intValue());
			}
			if (classementId != null) {
				bundle.putInt(EXTRA_CLASSEMENT_ID, classementId.intValue());
			}
			if (elementId != null) {
				bundle.putInt(EXTRA_ELEMENT_ID, elementId.intValue());
			}

			this.mSyncs.add(bundle);
		}

		/**
		 * Only EXTRA_SYNCS is set; no single-request extras are added at the top level, so the
		 * service has to read the list.
		 */
		public Intent createIntent() {
			Intent intent = new Intent();
			intent.setComponent(GedContract.getService());
			intent.setAction(ACTION_SYNC);
			intent.putParcelableArrayListExtra(EXTRA_SYNCS, this.mSyncs);
			return intent;
		}
	}

	/**
	 * Pairs APPLICATION_ID with a fixed service class name, then passes the result through
	 * NatifUtils before use.
	 */
	private static ComponentName getService() {
		return NatifUtils.getComponentName(new ComponentName(APPLICATION_ID, "ch.idinfo.android.ged.GedService"));
	}

	private static ComponentName getActivity() {
		return NatifUtils.getComponentName(new ComponentName(APPLICATION_ID, "ch.idinfo.android.ged.GedActivity"));
	}
}
