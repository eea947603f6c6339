/*
 * Gets a Custom Tabs session from an installed Chrome build and hands it to a caller once the
 * app's relationship to the root URI has been checked. launch binds the service, the connection
 * creates the session and requests validation, and the validation callback then invokes the
 * launcher. release unbinds and clears the cached session.
 */
package ch.idinfo.android.lib.util;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import ch.idinfo.android.lib.rest.UriUtils;

import java.util.Arrays;
import java.util.List;

public class DigitalAssetLinkBrowser {
	public interface DigitalAssetLinkVerified {
		void launch(final CustomTabsSession session);
	}

	/**
	 * Set when the service connects and reused by later launch calls until release clears it.
	 */
	private CustomTabsSession mSession;
	private CustomTabsServiceConnection mConnection;

	public void launch(final Context context, final DigitalAssetLinkVerified launcher) {
		if (mSession != null) {
			launcher.launch(mSession);
		} else {
			final CustomTabsCallback callback = new CustomTabsCallback() {
				@Override
				public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
					// Runs whatever the validation result is, so the launcher gets the session
					// whether it was verified or not.
					launcher.launch(mSession);
				}
			};

			mConnection = new CustomTabsServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {

				}

				@Override
				public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
					// The session is stored before validation is requested, so the callback above
					// always sees it set.
					mSession = client.newSession(callback);
					client.warmup(0);
					mSession.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, Uri.parse(UriUtils.strForRoot()), null);
				}
			};

			// List to store your supported browser package names in order of preference.
			final List<String> browserPackages = Arrays.asList(
					"com.google.android.apps.chrome",
					"com.chrome.canary",
					"com.chrome.dev",
					"com.chrome.beta",
					"com.android.chrome");

			// First ignores the default browser, then retries taking it into account
			String packageName = CustomTabsClient.getPackageName(context, browserPackages, true);
			if (packageName == null) {
				packageName = CustomTabsClient.getPackageName(context, browserPackages, false);
			}
			// With no supported browser installed, the launcher runs at once with a null session
			// and nothing is bound.
			if (packageName == null) {
				launcher.launch(mSession);
			} else {
				CustomTabsClient.bindCustomTabsService(context, packageName, mConnection);
			}
		}
	}

	public void release(final Context context) {
		// Without a session nothing was bound, so unbinding is skipped. After release, the next
		// launch binds again.
		if (mSession != null) {
			context.unbindService(mConnection);
			mConnection = null;
			mSession = null;
		}
	}
}
