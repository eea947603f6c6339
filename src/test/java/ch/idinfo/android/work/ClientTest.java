/*
 * Drives the work app under Robolectric from a server search for a client through the client's
 * detail tabs, checking each list against the fake server store and the local provider, and
 * checking the intents that taps and menu items start. The steps depend on their order: the
 * dossier tapped on the dossiers tab becomes the target of the later bookmark and new bon menu
 * items, and the main activity's bookmarks page, still alive behind the detail screen, reacts to
 * the bookmark changes made there.
 */
package ch.idinfo.android.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.idinfo.android.Host;
import ch.idinfo.android.work.bon.BonDetailActivity;
import ch.idinfo.android.work.client.ClientDetailActivity;
import ch.idinfo.android.work.provider.WorkContract;

@RunWith(RobolectricTestRunner.class)
public class ClientTest extends WorkTestBase {

	@Test
	public void searchAClientThenItsContactsTelecomsDossiersAndBookmarks() {
		final Application app = startWork(1501);
		final ListFragment clients = page(app.getSupportFragmentManager(), R.id.pager, 0);
		// Server search of the clients (role "cl"), then the local list by the start of the name
		search(app, R.id.search, "boulangerie");
		// Results load in the background, so the test polls until the adapter holds the single
		// match instead of asserting at once.
		Host.waitFor(() -> clients.getListAdapter().getCount() == 1);
		assertEquals(Collections.singletonList("Boulangerie Favre SA"), texts(clients.getListView()));
		click(clients.getListView(), 0);

		final ClientDetailActivity detail = next(app, ClientDetailActivity.class);
		assertEquals("N° client 501", detail.getSupportActionBar().getSubtitle().toString());
		final ViewPager pager = detail.findViewById(R.id.pager2);
		// The detail tabs are child fragments of the fragment placed in the content view, so pages
		// must be looked up in its child manager, not the activity's.
		final FragmentManager tabs = detail.getSupportFragmentManager().findFragmentById(android.R.id.content).getChildFragmentManager();
		// Contacts (the page shown first), with their functions
		final ListFragment contacts = page(tabs, R.id.pager2, 1);
		// The contacts page may not have set its adapter yet, hence the null check before
		// counting.
		Host.waitFor(() -> contacts.getListAdapter() != null && contacts.getListAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Favre Claire", "Favre Jean"), texts(contacts.getListView()));

		// Telecoms of the client's address: a tap dials, mails or browses
		final ListFragment telecoms = page(tabs, R.id.pager2, 0);
		Host.waitFor(() -> telecoms.getListAdapter().getCount() == 3);
		// The server keeps the mutation time as an ISO string, while the provider stores epoch
		// milliseconds; parsing the same string here keeps the comparison independent of the
		// device time zone.
		assertEquals(idWeb.store().find("workTelecoms", 801).path("dateMutation").asText(), "2024-05-02T08:00:00Z");
		assertEquals(Arrays.asList(String.valueOf(org.joda.time.DateTime.parse("2024-05-02T08:00:00Z").getMillis())),
				rows(WorkContract.Telecoms.CONTENT_URI, new String[] {"date_mutation"}, "_id = 801").get(0));
		click(telecoms.getListView(), 0);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("+41215550101", intent.getData().getSchemeSpecificPart());
		click(telecoms.getListView(), 1);
		// The mail tap goes through a chooser, so the started intent wraps the real SENDTO intent
		// in its EXTRA_INTENT.
		intent = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto", intent.getScheme());
		assertEquals("info@favre.example", intent.getData().getSchemeSpecificPart());
		click(telecoms.getListView(), 2);
		intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.favre.example", intent.getData().toString());

		// A contact's own telecoms open in their screen
		click(contacts.getListView(), 1);
		// A missing extra would read as 0 and fail, so the contact's address id must really be
		// passed.
		assertEquals(611, shadowOf(detail).getNextStartedActivity().getIntExtra("adresseId", 0));

		// Dossiers: bookmark one, then the bookmarks page lists the client
		pager.setCurrentItem(2);
		// Idling lets the pager create the dossiers fragment before page() looks it up.
		idle();
		final ListFragment dossiers = page(tabs, R.id.pager2, 2);
		Host.waitFor(() -> dossiers.getListAdapter().getCount() == 2);
		assertEquals(Arrays.asList("01.02.24 - D-2024-002", "15.01.24 - D-2024-001"), texts(dossiers.getListView()));
		// Position 1 is the older dossier, id 901, which the bookmark and new bon actions below
		// act on.
		click(dossiers.getListView(), 1);
		shadowOf(detail).clickMenuItem(R.id.add_bookmark);
		assertEquals(Collections.singletonList(Arrays.asList("901")), rows(WorkContract.Dossiers.CONTENT_URI, new String[] {"_id"}, "bookmark = 1"));
		final ListFragment bookmarks = page(app.getSupportFragmentManager(), R.id.pager, 1);
		Host.waitFor(() -> bookmarks.getListAdapter().getCount() == 1);
		shadowOf(detail).clickMenuItem(R.id.remove_bookmark);
		// Removing the bookmark from the detail screen empties the main screen's bookmarks page
		// through the provider.
		Host.waitFor(() -> bookmarks.getListAdapter().getCount() == 0);

		// New bon from the selected dossier, over the last hour
		shadowOf(detail).clickMenuItem(R.id.new_bon);
		final Intent bon = shadowOf(detail).getNextStartedActivity();
		assertEquals(BonDetailActivity.class.getName(), bon.getComponent().getClassName());
		// The started intent's data is the new bon's URI, so its row is read back straight from
		// the provider.
		final java.util.List<String> row = rows(bon.getData(), new String[] {"dossier_id", "ordre_id", "date_debut", "date_fin"}, null).get(0);
		assertEquals(Arrays.asList("901", null), row.subList(0, 2));
		// The bon spans the last hour: end minus start is 3600000 ms.
		assertEquals(3600000, Long.parseLong(row.get(3)) - Long.parseLong(row.get(2)));
	}
}
