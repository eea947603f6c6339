package ch.idinfo.android.module;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ch.idinfo.android.core2.provider.CoreContract;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.sync.FileResponseExtractor;
import ch.idinfo.android.lib.sync.SyncUtils;
import ch.idinfo.rest.core.App;
import ch.idinfo.rest.core.AppVersion;
import ch.idinfo.rest.core.AppWeb;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import org.springframework.http.HttpMethod;

/**
 * Synchronise depuis IdWeb la version du serveur, les applications natives autorisées et les
 * modules web dans le CoreProvider; télécharge les mises à jour des modules natifs.
 */
public class IdWebRestSync {
	private static final GZipRestTemplate REST_TEMPLATE = GZipRestTemplate.getSharedInstance();

	private final Context mContext;
	private final AsyncTask<?, ?, ?> mAsyncTask;

	public IdWebRestSync(Context context, AsyncTask<?, ?, ?> asyncTask) {
		mContext = context;
		mAsyncTask = asyncTask;
	}

	/**
	 * HTTP errors (401 included) are not caught: they reach the caller.
	 */
	public void sync() {
		final long syncId = SyncUtils.begin(mContext, REST_TEMPLATE);
		try {
			version();
			apps();
			modules();
		} finally {
			SyncUtils.end(mContext, REST_TEMPLATE, syncId);
		}
	}

	/**
	 * Version du serveur (ex. "4301") dans la donnée utilisateur IdWebVersion du compte
	 */
	private void version() {
		final String version = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/core/version"), String.class);
		Log.i("idmobile", "IdWeb version " + version);
		AccountManager.get(mContext).setUserData(AuthUtils.getAccountSilently(mContext), "IdWebVersion", version);
	}

	/**
	 * Applications natives autorisées à l'utilisateur (noms courts, ex. "ged")
	 */
	private void apps() {
		final String[] apps = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/core/apps"), String[].class);
		checkCancelled();
		final ContentValues[] values = new ContentValues[apps.length];
		for (int i = 0; i < apps.length; i++) {
			values[i] = new ContentValues(1);
			values[i].put("package_name", App.PACKAGE + "." + apps[i]);
		}
		final ContentResolver resolver = mContext.getContentResolver();
		resolver.delete(CoreContract.Apps.CONTENT_URI, null, null);
		resolver.bulkInsert(CoreContract.Apps.CONTENT_URI, values);
	}

	/**
	 * Modules web configurés sur le serveur
	 */
	private void modules() {
		final AppWeb[] appWebs = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/core/appwebs"), AppWeb[].class);
		checkCancelled();
		final ContentValues[] values = new ContentValues[appWebs.length];
		for (int i = 0; i < appWebs.length; i++) {
			values[i] = new ContentValues(3);
			values[i].put("flow_name", appWebs[i].getFlowName());
			values[i].put("nom", appWebs[i].getNom());
			values[i].put("icon_48", appWebs[i].getIcon48());
		}
		final ContentResolver resolver = mContext.getContentResolver();
		resolver.delete(CoreContract.Modules.CONTENT_URI, null, null);
		resolver.bulkInsert(CoreContract.Modules.CONTENT_URI, values);
	}

	/**
	 * Dernières versions des applications qui ne sont pas installées ou dont la version installée
	 * est plus ancienne
	 */
	public ArrayList<AppVersion> appsForUpdate() {
		final AppVersion[] versions = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/core/appversions"), AppVersion[].class);
		final PackageManager packageManager = mContext.getPackageManager();
		final ArrayList<AppVersion> forUpdate = new ArrayList<>();
		for (AppVersion version : versions) {
			checkCancelled();
			try {
				if (packageManager.getPackageInfo(App.PACKAGE + "." + version.getApp(), 0).versionCode < version.getNum()) {
					forUpdate.add(version);
				}
			} catch (PackageManager.NameNotFoundException e) {
				forUpdate.add(version);
			}
		}
		return forUpdate;
	}

	/**
	 * Télécharge le paquet de chaque application dans dir/<app>.apk
	 */
	public void download(File dir, ArrayList<AppVersion> versions) {
		for (AppVersion version : versions) {
			checkCancelled();
			Log.i("idmobile", "Downloading " + version.getApp() + " " + version.getNum());
			REST_TEMPLATE.execute(UriUtils.strFor("/core/appversions/{app}/apk"), HttpMethod.GET, null,
					new FileResponseExtractor(new File(dir, version.getApp() + ".apk")), version.getApp());
		}
	}

	private void checkCancelled() {
		if (mAsyncTask != null && mAsyncTask.isCancelled()) {
			throw new CancellationException();
		}
	}
}
