package ch.idinfo.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ch.idinfo.android.Host;
import ch.idinfo.android.work.bon.BonDetailActivity;
import ch.idinfo.android.work.ordre.OrdreDetailActivity;
import ch.idinfo.android.work.provider.WorkContract;

@RunWith(RobolectricTestRunner.class)
public class BonTest extends WorkTestBase {

	/** The bon that order 1801, fetched by the orders page and started, makes (its menu "new bon"). */
	protected Intent bonOfOrdre() {
		final Application app = startWork(1501);
		((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		final ListFragment ordres = page(app.getSupportFragmentManager(), R.id.pager, 2);
		Host.waitFor(() -> ordres.getListAdapter().getCount() == 1);
		final OrdreDetailActivity ordre = open(OrdreDetailActivity.class, new Intent(app, OrdreDetailActivity.class).putExtra("ordreId", 1801));
		idle();
		shadowOf(ordre).clickMenuItem(R.id.start);
		shadowOf(ordre).clickMenuItem(R.id.new_bon);
		assertTrue(ordre.isFinishing());
		final Intent bon = shadowOf(ordre).getNextStartedActivity();
		assertEquals(BonDetailActivity.class.getName(), bon.getComponent().getClassName());
		return bon;
	}

	protected static <T extends Fragment> T tab(BonDetailActivity bon, int position) {
		((ViewPager) bon.findViewById(R.id.pager)).setCurrentItem(position);
		idle();
		return page(bon.getSupportFragmentManager(), R.id.pager, position);
	}

	@Test
	public void aBonOfAnOrderIsEditedThenSentOnceItsMailIsValid() {
		final Intent intent = bonOfOrdre();
		final Uri uri = intent.getData();
		// The order's products and planned tasks are the bon's first lines (durations in minutes)
		assertEquals(Arrays.asList(Arrays.asList("1901", "20")), rows(WorkContract.BonProduits.CONTENT_URI,
				new String[] {"ordre_produit_id", "quantite"}, "bon_id = " + uri.getLastPathSegment()));
		assertEquals(Arrays.asList(Arrays.asList("2001", "90")), rows(WorkContract.BonActivites.CONTENT_URI,
				new String[] {"ordre_tache_id", "duree_reelle"}, "bon_id = " + uri.getLastPathSegment()));

		final BonDetailActivity bon = open(BonDetailActivity.class, intent);
		assertEquals("OT-0001", bon.getTitle().toString());
		final Fragment general = tab(bon, 1);
		final ViewSwitcher loading = general.getView().findViewById(R.id.loading_switcher);
		final TextView numero = general.getView().findViewById(R.id.numero);
		Host.waitFor(() -> loading.getDisplayedChild() == 1 && numero.getText().length() > 0);
		// The voucher number is reserved on the server
		assertEquals("BT-00101", numero.getText().toString());
		assertEquals("Boulangerie Favre SA", ((TextView) general.getView().findViewById(R.id.client)).getText().toString());

		((EditText) general.getView().findViewById(R.id.remarque)).setText("Porte réparée");
		((RadioGroup) general.getView().findViewById(R.id.interventionRadios)).check(R.id.intervSite);
		final EditText mailTo = general.getView().findViewById(R.id.mailTo);
		mailTo.setText("jean.favre@favre.example; pas une adresse");
		shadowOf(bon).clickMenuItem(R.id.send);
		idle();
		// Refused: the user is told, nothing is sent
		assertEquals(bon.getString(R.string.LAdresseEMailX1EstInvalide, "jean.favre@favre.example; pas une adresse"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertNull(rows(uri, new String[] {"complete_since"}, null).get(0).get(0));

		mailTo.setText("jean.favre@favre.example; claire.favre@favre.example");
		shadowOf(bon).clickMenuItem(R.id.send);
		idle();
		// Send and terminate the order
		final AlertDialog keepOrTerminate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OT-0001 Réparation du four", shadowOf(keepOrTerminate).getTitle().toString());
		keepOrTerminate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(bon.isFinishing());
		Host.waitFor(() -> rows(uri, new String[] {"sync_time"}, null).get(0).get(0) != null);
		assertEquals(Arrays.asList("6", "1"), rows(ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, 1801),
				new String[] {"status", "bon_count"}, null).get(0));

		final JsonNode sent = idWeb.store().list("workBons").get(0);
		assertEquals(1, idWeb.store().list("workBons").size());
		assertEquals("BT-00101", sent.path("numero").asText());
		assertEquals(1801, sent.path("ordreId").asInt());
		assertEquals("Porte réparée", sent.path("remarque").asText());
		assertEquals(0, sent.path("intervention").asInt());
		assertEquals("jean.favre@favre.example; claire.favre@favre.example", sent.path("copyByMailTo").asText());
		assertEquals(1901, sent.path("ordreProduits").get(0).path("ordreProduitLinkId").asInt());
		assertEquals(20.0, sent.path("ordreProduits").get(0).path("quantite").asDouble(), 0);
		assertEquals(1101, sent.path("activites").get(0).path("tacheId").asInt());
		assertEquals(5400, sent.path("activites").get(0).path("dureeReelle").asInt());
	}
}
