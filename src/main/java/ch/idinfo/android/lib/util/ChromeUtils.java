/*
 * Opens a web address in a Chrome Custom Tab once DigitalAssetLinkBrowser supplies a session,
 * which is null when no supported browser is found. The tab intent is built and launched on a
 * one-shot background thread. The browser binding is then released, so the next call binds afresh.
 */
package ch.idinfo.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import ch.idinfo.android.lib.R;
import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ouverture par verified digital asset link
 */

public class ChromeUtils {

	public static void launchWebapp(Context context, boolean clearTask, boolean showTitle, String href) {
		final DigitalAssetLinkBrowser browser = new DigitalAssetLinkBrowser();

		browser.launch(context, session -> {
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(() -> {
			final CustomTabsIntent intent = new CustomTabsIntent.Builder(session)
					.setToolbarColor(context.getResources().getColor(R.color.corporate_bleu))
					.enableUrlBarHiding()
					.setShowTitle(showTitle)
					.build();

			GZipRestTemplate.putAuthBasicHeader(intent.intent);

			if (clearTask) {
				intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			intent.launchUrl(context, Uri.parse(UriUtils.strForApp(href)));

			browser.release(context);
			});
			// Queued work still runs after shutdown, then the thread ends.
			executor.shutdown();
		});
	}
}
