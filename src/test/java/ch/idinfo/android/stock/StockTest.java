/*
 * Drives the stock module end to end under Robolectric against an IdWebStub server that setUp
 * starts and tearDown stops for each test. Each test opens stock.Application through start, which
 * signs in and waits for the start sync, then acts as a user would: through the scan prompt, the
 * quantity dialog, and pickers started for a result whose chosen row choose hands back with
 * receiveResult. Outcomes are read in two places: the server store's records after OK (mvtsStock,
 * quantites) and the local movements table queried through StockContract.Mvts. The app field is
 * shared by the instance helpers, so a test must set it from start before calling any of them.
 */
package ch.idinfo.android.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ch.idinfo.android.Host;
import ch.idinfo.android.lib.util.NatifUtils;
import ch.idinfo.android.stock.articleslots.ArticlesLotsSearchActivity;
import ch.idinfo.android.stock.codes.CodesSearchActivity;
import ch.idinfo.android.stock.dossiers.DossiersSearchActivity;
import ch.idinfo.android.stock.magscas.MagasinsCasiersSearchActivity;
import ch.idinfo.android.stock.mvtsqueues.MvtsQueuesActivity;
import ch.idinfo.android.stock.provider.StockContract;
import ch.idinfo.idweb.stub.IdWebStub;

/** The jobs of the stock module, from stock.Application opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class StockTest {
	/**
	 * Server whose store the tests read and rewrite through idWeb.store(): stockConf, magscas,
	 * users, mvtsStock and quantites.
	 */
	private IdWebStub idWeb;
	/**
	 * Screen under test. Each test sets it, and scan, quantite, picker, choose, count and idServer
	 * all act on it.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server must run before anything signs in; start and the tests sign in against the
		// one returned here.
		idWeb = Host.start();
	}

	@After
	public void tearDown() {
		// JUnit runs @After even when the test failed, so the server started in setUp is stopped
		// in every case.
		idWeb.stop();
	}

	// ---------------------------------------------------------------------------------------- helpers

	/** stock.Application as the launcher starts it, once its start sync is done. */
	static ActivityController<Application> start(IdWebStub idWeb) {
		// setup() below runs create, start and resume in one call, so signing in first means the
		// activity already finds the account when it starts.
		Host.signIn(idWeb);
		// The component goes through NatifUtils.getComponentName, as the launcher's does, so the
		// activity gets the same intent it gets at a real start.
		final Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(NatifUtils.getComponentName(
				new ComponentName("ch.idinfo.android.stock", "ch.idinfo.android.stock.Application")));
		final ActivityController<Application> controller = Robolectric.buildActivity(Application.class, intent).setup();
		// The article field only exists once the start sync has built the screen, so waiting for
		// it is what makes later findViewById calls reliable.
		Host.waitFor(() -> controller.get().findViewById(R.id.articleLotText) != null);
		return controller;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a field declared on the object's own class by reflection; getDeclaredField does not
	 * look in superclasses, so inherited fields are not found. Any reflective failure becomes an
	 * AssertionError, so the test fails without callers declaring checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			final Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Depth-first search of the view tree: the root is tested first, then each child subtree in
	 * child order. Returns the first instance of type, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A barcode typed in the scan prompt. */
	void scan(String code) {
		// The scan menu item opens an AlertDialog. The latest dialog is taken, its first EditText
		// receives the code and the positive button submits it. Idling the main looper runs the
		// work the click posted before the caller looks at the screen.
		shadowOf(app).clickMenuItem(R.id.scan);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An article scan is resolved asynchronously, so the helper waits until the article field
	 * starts with the reference. For example, 7610000000501 ends with a text that starts with
	 * VIS-M6.
	 */
	void scanArticle(String code, String reference) {
		scan(code);
		Host.waitFor(() -> text(app, R.id.articleLotText).startsWith(reference));
	}

	/** The quantity dialog, and the type of use when use >= 0. */
	void quantite(String quantite, int use) {
		// A negative use leaves the spinner on its default entry. For example, quantite("4", 1)
		// picks the second entry, which an exit then shows as "4 pce / Tiers".
		app.findViewById(R.id.quantiteText).performClick();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(quantite);
		if (use >= 0) {
			((Spinner) dialog.findViewById(R.id.spinner)).setSelection(use);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a field and opens the picker that it starts for a result. */
	<T extends AppCompatActivity> T picker(int textId, Class<T> type) {
		// Only checks and builds the started picker; the result is delivered by choose. peek
		// leaves the request queued, so choose can later take it with
		// getNextStartedActivityForResult and answer that same request.
		app.findViewById(textId).performClick();
		final ShadowActivity.IntentForResult started = shadowOf(app).peekNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Clicks a row of the picker's list once it has it and hands the picker's result back. */
	void choose(AppCompatActivity picker, ListFragment list, int position) {
		// Lists fill from loaders, so the helper waits until the adapter holds more than position
		// rows before clicking.
		Host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > position);
		final ListAdapter adapter = list.getListAdapter();
		list.getListView().performItemClick(adapter.getView(position, null, list.getListView()), position, adapter.getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
		// Only a picker that finished has a result to give. A click that opens a sub-list, such as
		// an article by lot or a store, leaves the picker running, and nothing is handed back.
		if (picker.isFinishing()) {
			// Takes the request that picker() only peeked, so the result goes back under that
			// request's code.
			final ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
			shadowOf(app).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		}
	}

	/**
	 * Builds each row's view and reads its android.R.id.text1, so the rows must contain that view.
	 * The order is the adapter's.
	 */
	static List<String> labels(ListFragment list) {
		final List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			labels.add(((TextView) list.getListAdapter().getView(i, null, list.getListView()).findViewById(android.R.id.text1)).getText().toString());
		}
		return labels;
	}

	/** The code is mandatory (the server has codes): picked once, kept for the next movements. */
	void codeForAll() {
		((ToggleButton) app.findViewById(R.id.codeMulti)).setChecked(true);
		// Row 0 of the code list is PROD. With codeMulti turned on just above, the code stays for
		// the following drafts, which is why the movement test still reads "PROD - Production"
		// after five movements.
		final CodesSearchActivity codes = picker(R.id.codeText, CodesSearchActivity.class);
		choose(codes, (ListFragment) codes.getSupportFragmentManager().findFragmentById(android.R.id.content), 0);
	}

	/** OK, then waits until the stand-in holds that many booked movements. */
	void okAndBooked(int booked) {
		// booked is the running total of the server's mvtsStock list, not the number added by this
		// call. For example, the third OK waits for size 3.
		app.findViewById(R.id.ok).performClick();
		Host.waitFor(() -> idWeb.store().list("mvtsStock").size() == booked);
	}

	/**
	 * Finds the quantities record for this article, lot and location. A null lotId matches only
	 * records without a non-null lotId. Returns NaN when nothing matches, and assertEquals against
	 * any number then fails.
	 */
	double quantite(int articleId, Integer lotId, int magCasId) {
		for (JsonNode q : idWeb.store().list("quantites")) {
			if (q.path("articleId").asInt() == articleId && q.path("magCasId").asInt() == magCasId
					&& (lotId == null ? !q.hasNonNull("lotId") : q.path("lotId").asInt() == lotId)) {
				return q.path("quantite").asDouble();
			}
		}
		return Double.NaN;
	}

	/**
	 * Counts local movements that match a raw SQL selection on the provider's movements table,
	 * with no selection arguments.
	 */
	int count(String selection) {
		try (Cursor c = app.getContentResolver().query(StockContract.Mvts.CONTENT_URI, new String[] { "_id" }, selection, null, null)) {
			return c.getCount();
		}
	}

	// ---------------------------------------------------------------------------------------- jobs

	@Test
	public void startSyncsTheConfigurationAndShowsItsTypes() {
		app = start(idWeb).get();

		// Collects the text of every ToggleButton in the type fragment in tree order, with a
		// trailing * on the checked one; at start Entrée is the checked type.
		final List<String> types = new ArrayList<>();
		collectToggles(app.findViewById(R.id.typeFrag), types);
		assertEquals(List.of("Entrée*", "Sortie", "Retour", "Transfert", "Inventaire"), types);
		// topFrag stays gone until the configuration makes a dossier mandatory, as the second half
		// of the test shows.
		assertEquals(View.VISIBLE, app.findViewById(R.id.codeBand).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.topFrag).getVisibility());
		assertEquals("Définir la quantité entrante", text(app, R.id.quantiteText));

		// A new configuration from the server: a mandatory dossier, no inventory
		((ObjectNode) idWeb.store().value("stockConf")).put("dossierMandatory", true);
		((ObjectNode) idWeb.store().value("stockConf").get("typesMvtsCodesBarres")).remove("4");
		// The sync menu item reloads the configuration from the store just edited. The wait on
		// topFrag covers the time the sync takes.
		shadowOf(app).clickMenuItem(R.id.sync);
		Host.waitFor(() -> app.findViewById(R.id.topFrag).getVisibility() == View.VISIBLE);
		// Cleared, or the second collection would be appended to the first.
		types.clear();
		collectToggles(app.findViewById(R.id.typeFrag), types);
		assertEquals(List.of("Entrée*", "Sortie", "Retour", "Transfert"), types);
		assertEquals("Définir le dossier", text(app, R.id.dossierMandatoryText));
	}

	/**
	 * Recursive walk. A ToggleButton is a leaf and adds its label; a ViewGroup passes each child
	 * on in order; any other view adds nothing.
	 */
	private static void collectToggles(View view, List<String> names) {
		if (view instanceof ToggleButton) {
			names.add(((ToggleButton) view).getText() + (((ToggleButton) view).isChecked() ? "*" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectToggles(((ViewGroup) view).getChildAt(i), names);
			}
		}
	}

	@Test
	public void eachMovementTypeIsEnteredAndBookedByTheServer() {
		app = start(idWeb).get();
		// The code is picked first and kept, so every movement below carries one.
		codeForAll();

		// Without article the screen refuses the movement
		app.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The refusal is the last fragment added, a DialogFragment that keeps its message in its
		// arguments.
		final DialogFragment refusal = (DialogFragment) app.getSupportFragmentManager().getFragments().get(
				app.getSupportFragmentManager().getFragments().size() - 1);
		assertEquals("Scanner ou sélectionner l'article/lot", refusal.requireArguments().getString("message"));
		// Nothing was marked OK locally: the refused movement set no ok_time.
		assertEquals(0, count("ok_time is not null"));

		// Entry
		scanArticle("7610000000501", "VIS-M6");
		scan("CAS-A1");
		quantite("10", -1);
		// Entering 10 at CAS-A1 brings article 501, without lot, in location 11 to 50.
		okAndBooked(1);
		assertEquals(50, quantite(501, null, 11), 0);

		// Exit, for a third party
		scan("MVT-SORTIE");
		// The type was switched by the MVT-SORTIE scan just above. The article is scanned again
		// because the previous draft's article was not kept.
		scanArticle("7610000000501", "VIS-M6");
		scan("CAS-A1");
		quantite("4", 1);
		assertEquals("4 pce / Tiers", text(app, R.id.quantiteText));
		okAndBooked(2);
		// 50 − 4 = 46 after the exit.
		assertEquals(46, quantite(501, null, 11), 0);
		assertEquals(1, idWeb.store().list("mvtsStock").get(1).path("typeUtilisation").asInt());
		assertEquals(31, idWeb.store().list("mvtsStock").get(1).path("codeUsrId").asInt());

		// Return of a lot, scanned by its barcode
		scan("MVT-RETOUR");
		scanArticle("LOT-601", "COLLE-EPOXY");
		scan("CAS-A2");
		quantite("2", 0);
		okAndBooked(3);
		// The lot barcode resolves to article 502, lot 601; the return brings it to 14 in location
		// 12.
		assertEquals(14, quantite(502, 601, 12), 0);

		// Transfer: the second location scanned is the destination
		scan("MVT-TRANSFERT");
		scanArticle("7610000000501", "VIS-M6");
		scan("CAS-A1");
		scan("CAS-B1");
		// The second location scanned fills the destination field, not the source.
		assertEquals("Etagère B1", text(app, R.id.magasinCasierDestText));
		quantite("6", -1);
		okAndBooked(4);
		// The transfer moves 6: the source goes from 46 to 40, and location 21 reaches 11.
		assertEquals(40, quantite(501, null, 11), 0);
		assertEquals(11, quantite(501, null, 21), 0);

		// Inventory sets the quantity
		scan("MVT-INVENTAIRE");
		scanArticle("7610000000504", "VIS-M8");
		scan("CAS-B1");
		quantite("7", -1);
		okAndBooked(5);
		assertEquals(7, quantite(504, null, 21), 0);

		// All five local movements must be marked synced without an error message, the local side
		// of the five bookings on the server.
		Host.waitFor(() -> count("sync_time is not null and error_msg is null") == 5);
		// The next draft keeps the type and the code only
		assertEquals("Scanner ou sélectionner l'article/lot", text(app, R.id.articleLotText));
		assertEquals("PROD - Production", text(app, R.id.codeText));
	}

	@Test
	public void aLoneDecimalSignLeavesTheQuantityUnset() {
		app = start(idWeb).get();
		// A lone "." gives no number, so the label keeps the prompt that an entry shows when no
		// quantity is set.
		quantite(".", -1);
		assertEquals("Définir la quantité entrante", text(app, R.id.quantiteText));
	}

	@Test
	public void articleAndLotSearch() {
		app = start(idWeb).get();
		final ArticlesLotsSearchActivity search = picker(R.id.articleLotText, ArticlesLotsSearchActivity.class);
		final ListFragment articles = (ListFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// mSearchView is read by reflection from the list fragment and is only there once the
		// fragment has built its search, hence the wait.
		Host.waitFor(() -> field(articles, "mSearchView") != null);
		final SearchView searchView = field(articles, "mSearchView");
		// The view is expanded before the query is submitted, as a user opening the search would
		// do.
		searchView.setIconified(false);
		searchView.setQuery("colle", true);
		Host.waitFor(() -> articles.getListAdapter().getCount() == 1);
		assertEquals(List.of("COLLE-EPOXY"), labels(articles));

		// An article by lot goes on to its lots
		choose(search, articles, 0);
		// An article managed by lot does not finish the picker: it replaces the content fragment
		// with its lots, detected here by a change of fragment identity.
		Host.waitFor(() -> search.getSupportFragmentManager().findFragmentById(android.R.id.content) != articles);
		final ListFragment lots = (ListFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Host.waitFor(() -> lots.getListAdapter() != null && lots.getListAdapter().getCount() == 2);
		assertEquals(List.of("L2024-01", "L2024-02"), labels(lots));
		// Choosing a lot finishes the picker. choose hands the result back, and the field then
		// shows reference and name on one line and the lot on the next.
		choose(search, lots, 1);

		assertEquals("COLLE-EPOXY - Colle époxy bi-composant\nL2024-02", text(app, R.id.articleLotText));
	}

	@Test
	public void theLotOfAScannedArticleIsChosenAfterARotation() {
		app = start(idWeb).get();
		scanArticle("7610000000502", "COLLE-EPOXY");
		// The picker is built from the peeked intent, so choose can still take the pending request
		// and answer it.
		app.findViewById(R.id.articleLotText).performClick();
		final ActivityController<ArticlesLotsSearchActivity> controller = Robolectric.buildActivity(ArticlesLotsSearchActivity.class,
				shadowOf(app).peekNextStartedActivityForResult().intent).setup();
		// The lots of the scanned article show; the screen turns before one is chosen
		controller.recreate();
		// After recreate the controller holds a new activity instance, so the picker and its
		// fragment must be read again from it.
		final ArticlesLotsSearchActivity search = controller.get();
		choose(search, (ListFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content), 1);
		assertEquals("COLLE-EPOXY - Colle époxy bi-composant\nL2024-02", text(app, R.id.articleLotText));
	}

	@Test
	public void locationTreeWithQuantities() {
		app = start(idWeb).get();
		scanArticle("7610000000501", "VIS-M6");
		final MagasinsCasiersSearchActivity search = picker(R.id.magasinCasierText, MagasinsCasiersSearchActivity.class);

		// An entry opens on the usual locations of the article, with its quantities
		assertEquals(1, ((ViewPager) search.findViewById(R.id.pager)).getCurrentItem());
		// Page 1 is the usual-locations list. page finds ViewPager fragments by the tag their
		// adapter gives them.
		final ListFragment usual = page(search, 1);
		// An mTask of null marks the end of the fragment's own loading work; only then is its
		// loader restarted.
		Host.waitFor(() -> field(usual, "mTask") == null);
		// Android tells the observers of the join of one article (a descendant URI) of a change of
		// the join's base URI; Robolectric's content resolver does not, so the list reloads here.
		usual.getLoaderManager().restartLoader(0, null, (LoaderManager.LoaderCallbacks<Cursor>) usual);
		Host.waitFor(() -> usual.getListAdapter() != null && labels(usual).equals(List.of("Casier A1 (40)")));

		// All: the stores, a store opens on its locations
		((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(0);
		final ListFragment all = page(search, 0);
		// Also waits for mSearchItem, so the page's menu exists before a row is clicked.
		Host.waitFor(() -> all.getListAdapter() != null && all.getListAdapter().getCount() == 2 && field(all, "mSearchItem") != null);
		// in the order of their internal codes
		assertEquals(List.of("Atelier (0)", "Magasin central (0)"), labels(all));
		// Store row 1 opens in place: its two locations are appended under the stores, and the
		// picker stays open.
		choose(search, all, 1);
		Host.waitFor(() -> all.getListAdapter().getCount() == 4);
		assertEquals(List.of("Atelier (0)", "Magasin central (0)", "Casier A1 (40)", "Casier A2 (0)"), labels(all));
		assertFalse(search.isFinishing());

		((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(1);
		// A location row, unlike a store, finishes the picker, and choose hands it back.
		choose(search, usual, 0);
		assertEquals("Casier A1", text(app, R.id.magasinCasierText));
	}

	/**
	 * Pager fragments are tagged android:switcher:<pager id>:<position>; a page not yet created
	 * gives null.
	 */
	private static ListFragment page(MagasinsCasiersSearchActivity search, int position) {
		return (ListFragment) search.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	@Test
	public void codeAndDossierPickers() {
		app = start(idWeb).get();
		final CodesSearchActivity codes = picker(R.id.codeText, CodesSearchActivity.class);
		final ListFragment codesList = (ListFragment) codes.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Host.waitFor(() -> codesList.getListAdapter() != null && codesList.getListAdapter().getCount() == 2);
		assertEquals(List.of("PROD", "ENTR"), labels(codesList));
		choose(codes, codesList, 1);
		assertEquals("ENTR - Entretien", text(app, R.id.codeText));

		// An exit asks for a dossier, searched on the server
		scan("MVT-SORTIE");
		// The exit scanned just above brings the dossier field, still showing its prompt.
		assertEquals("Définir le dossier", text(app, R.id.dossierText));
		final DossiersSearchActivity dossiers = picker(R.id.dossierText, DossiersSearchActivity.class);
		final ListFragment dossiersList = (ListFragment) dossiers.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Host.waitFor(() -> field(dossiersList, "mSearchView") != null);
		((SearchView) field(dossiersList, "mSearchView")).setQuery("d-2024", true);
		// The query goes to the server, so a count of 3 is the sign that its answer arrived.
		Host.waitFor(() -> dossiersList.getListAdapter().getCount() == 3);
		assertEquals(List.of("D-2024-001", "D-2024-002", "D-2024-010"), labels(dossiersList));
		choose(dossiers, dossiersList, 1);
		assertEquals("D-2024-002 - Entretien annuel", text(app, R.id.dossierText));
	}

	@Test
	public void movementQueuesSendDeleteAndReenter() {
		// The controller is kept so the main screen can be paused and resumed once the queue
		// screen finishes.
		final ActivityController<Application> controller = start(idWeb);
		app = controller.get();
		codeForAll();
		((ToggleButton) app.findViewById(R.id.articleLotMulti)).setChecked(true);
		((ToggleButton) app.findViewById(R.id.magasinCasierMulti)).setChecked(true);
		((ToggleButton) app.findViewById(R.id.quantiteMulti)).setChecked(true);
		// With article, location and quantity all kept, each OK below sends the same movement
		// again without re-entering it.
		scanArticle("7610000000501", "VIS-M6");
		scan("CAS-B1");
		quantite("3", -1);

		// The server refuses a location it no longer knows: the movement is in error
		final JsonNode b1 = idWeb.store().find("magscas", 21);
		// The removed location record is kept so it can be put back once the errors have been
		// produced.
		idWeb.store().remove("magscas", 21);
		app.findViewById(R.id.ok).performClick();
		// Each send ends with a toast of its own, after the one that says it goes out
		Host.waitFor(() -> count("error_msg is not null") == 1
				&& !app.getString(R.string.EnvoiDuMouvement).equals(ShadowToast.getTextOfLatestToast()));
		// Two movements that cannot be sent (the server refuses the credentials) stay queued
		((ObjectNode) idWeb.store().find("users", 1)).put("password", "Autre-1");
		// Each of the two sends shows two toasts, one as it goes out and one at its end, so the
		// wait below is for toasts + 4.
		final int toasts = ShadowToast.shownToastCount();
		app.findViewById(R.id.ok).performClick();
		app.findViewById(R.id.ok).performClick();
		// Both sends are refused before the password is back: none is left to go out later
		Host.waitFor(() -> ShadowToast.shownToastCount() == toasts + 4 && count("ok_time is not null and sync_time is null") == 2);
		((ObjectNode) idWeb.store().find("users", 1)).put("password", Host.PASSWORD);
		idWeb.store().list("magscas").add(b1);

		// Other activities may have been started before; the loop skips them until it reaches the
		// queue screen's intent.
		shadowOf(app).clickMenuItem(R.id.showWaitingQueue);
		Intent started;
		do {
			started = shadowOf(app).getNextStartedActivity();
		} while (!MvtsQueuesActivity.class.getName().equals(started.getComponent().getClassName()));
		final MvtsQueuesActivity queues = Robolectric.buildActivity(MvtsQueuesActivity.class, started).setup().get();
		// Page 0 holds the queued movements, page 1 those in error.
		final ListFragment queued = (ListFragment) queues.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		final ListFragment errors = (ListFragment) queues.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		Host.waitFor(() -> queued.getListAdapter() != null && queued.getListAdapter().getCount() == 2
				&& errors.getListAdapter() != null && errors.getListAdapter().getCount() == 1);

		// Delete the newest queued one, send the other
		answer(queued, 0, AlertDialog.BUTTON_NEUTRAL);
		// The neutral button deletes, so the queue goes from 2 to 1.
		Host.waitFor(() -> queued.getListAdapter().getCount() == 1);
		// The positive button sends the remaining movement. With the credentials and the location
		// back, it is booked, and location 21 holds 8.
		answer(queued, 0, AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> idWeb.store().list("mvtsStock").size() == 1);
		assertEquals(8, quantite(501, null, 21), 0);

		// Re-enter the one in error: it is the draft again, sent with its server id once OK
		final long idServer = idServer("error_msg is not null");
		answer(errors, 0, AlertDialog.BUTTON_NEUTRAL);
		// Re-entering closes the queue screen.
		assertTrue(queues.isFinishing());
		// pause/resume lets the main screen reload the re-entered draft, as it does on return from
		// the queue.
		controller.pause().resume();
		assertEquals("VIS-M6 - Vis M6x20 inox", text(app, R.id.articleLotText));
		assertEquals(0, count("error_msg is not null"));
		okAndBooked(2);
		// The booked movement carries the id recorded while it was in error.
		assertEquals(idServer, idWeb.store().list("mvtsStock").get(1).path("id").asLong());
		// 8 + 3 = 11 in location 21 once the re-entered movement is booked.
		assertEquals(11, quantite(501, null, 21), 0);
	}

	/** Taps a row of a queue and answers its dialog. */
	private static void answer(ListFragment queue, int position, int button) {
		final ListAdapter adapter = queue.getListAdapter();
		queue.getListView().performItemClick(adapter.getView(position, null, queue.getListView()), position, adapter.getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
		final List<Fragment> dialogs = queue.getChildFragmentManager().getFragments();
		final AlertDialog dialog = (AlertDialog) ((DialogFragment) dialogs.get(dialogs.size() - 1)).getDialog();
		assertNotNull(dialog);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns id_server of the first matching local movement; an empty result fails the test on
	 * moveToFirst.
	 */
	private long idServer(String selection) {
		try (Cursor c = app.getContentResolver().query(StockContract.Mvts.CONTENT_URI, new String[] { "id_server" }, selection, null, null)) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}
}
