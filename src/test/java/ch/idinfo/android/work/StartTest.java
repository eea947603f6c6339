/*
 * Launches the app for the first time with the launcher intent and checks what the startup setup
 * left: the config row, one logo, two rows in each reference table, two products with frais = 1,
 * and a periodic sync at the polled frequency. It then plays the machine chooser that the app
 * started for a result, picks its one machine and hands the result back to the app.
 */
package ch.idinfo.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.widget.AbsListView;
import android.widget.ViewSwitcher;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.idinfo.android.Host;
import ch.idinfo.android.work.ordre.ArticleUniqueSelectionActivity;
import ch.idinfo.android.work.provider.WorkContract;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends WorkTestBase {

	@Test
	public void firstStartFetchesTheSetupThenAsksTheMachine() {
		final Application app = Robolectric.buildActivity(Application.class, launcherIntent()).setup().get();
		// Host.waitFor polls until the pager exists, and the checks below assume the setup is done
		// by then.
		Host.waitFor(() -> app.findViewById(R.id.pager) != null);

		assertEquals(Arrays.asList(Arrays.asList("900", "1", "0", "1")), rows(WorkContract.Config.CONTENT_URI,
				new String[] {"download_ordres_poll_freq", "article_unique_identification", "ordre_only", "article_unique_ressource"}, null));
		assertEquals(1, rows(WorkContract.Logo.CONTENT_URI, new String[] {"date_mutation"}, null).size());
		assertEquals(2, count(WorkContract.LieuxPesage.CONTENT_URI, null));
		assertEquals(2, count(WorkContract.MentionsPrix.CONTENT_URI, null));
		assertEquals(2, count(WorkContract.CodeSuivi.CONTENT_URI, null));
		assertEquals(2, count(WorkContract.Produits.CONTENT_URI, "frais = 1"));
		final List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, WorkContract.AUTHORITY);
		// PeriodicSync.period is in seconds and matches the download_ordres_poll_freq of 900 read
		// above.
		assertEquals(900, syncs.get(0).period);
		assertTrue(ContentResolver.getSyncAutomatically(account, WorkContract.AUTHORITY));

		// The machine chooser: one tab a group, the machines planned for marie
		final Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
		final ArticleUniqueSelectionActivity selection = open(ArticleUniqueSelectionActivity.class, chooser);
		final ViewSwitcher loading = selection.findViewById(R.id.loading_switcher);
		Host.waitFor(() -> loading.getDisplayedChild() == 1 && count(WorkContract.Groupes.CONTENT_URI, null) == 2);
		final AbsListView machines = selection.findViewById(android.R.id.list);
		Host.waitFor(() -> machines.getAdapter().getCount() == 1);
		// The list itself is passed as the clicked view, unlike WorkTestBase.click, which builds
		// the row view.
		machines.performItemClick(machines, 0, machines.getAdapter().getItemId(0));

		assertTrue(selection.isFinishing());
		assertEquals(Arrays.asList(Arrays.asList("1501")), rows(WorkContract.ArticlesUniques.CONTENT_URI, new String[] {"_id"}, "current = 1"));
		// Robolectric does not deliver the chooser's result by itself; this call runs the app's
		// result handling, which the title check depends on.
		shadowOf(app).receiveResult(chooser, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
		assertEquals("M-01 | marie", app.getTitle().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
	}
}
